// Stand-in, written from the project's callers: a resource bundle for a class, read from
// <package of the class>/res/<SimpleClassName>.properties.
package com.ralnoro.metadata.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.Properties;

public class MetadataResource
{
	private final Properties texts = new Properties();
	private final Class<?> owner;

	public MetadataResource(Class<?> owner)
	{
		this.owner = owner;
		try (InputStream in = owner.getResourceAsStream("res/" + owner.getSimpleName() + ".properties"))
		{
			if (in != null)
				texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new MissingResourceException(e.toString(), owner.getName(), "");
		}
	}

	/** The text of a key; a missing key throws MissingResourceException. */
	public String getString(String key)
	{
		String s = texts.getProperty(key);
		if (s == null)
			throw new MissingResourceException("No text for " + key, owner.getName(), key);
		return s;
	}

	/** The text of a key, or null when the bundle has none. */
	public String getRawString(String key)
	{
		return texts.getProperty(key);
	}

	public String formatString(String key, Object... args)
	{
		return MessageFormat.format(getString(key), args);
	}

	public String messageString(String key, Object... args)
	{
		return formatString(key, args);
	}

	protected Class<?> getOwner()
	{
		return owner;
	}
}
