// Stand-in, written from the project's callers, for the workspace library's resource bundle: the
// texts of a class, read from <package of the class>/res/<SimpleClassName>.properties.
package com.ralnoro.workspace;

import java.net.URL;
import java.util.MissingResourceException;

import javax.swing.ImageIcon;

import com.ralnoro.metadata.remote.MetadataResource;

public class WAdminResource extends MetadataResource
{
	public WAdminResource(Class<?> owner)
	{
		super(owner);
	}

	/** The image whose resource name, relative to the bundle's res folder, the key gives. */
	public ImageIcon getImageIcon(String key)
	{
		String name = getString(key);
		URL url = getOwner().getResource("res/" + name);
		if (url == null)
			throw new MissingResourceException("No image " + name, getOwner().getName(), key);
		return new ImageIcon(url);
	}
}
