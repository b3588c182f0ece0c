// Stand-in, written from the project's callers, for the workspace library's resource-template
// utility.
package com.ralnoro.workspace.mgmt.visuals;

import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.workspace.Repository;

public class PrototypeUtil
{
	/** Deletes the repository's resource templates ("All": every one). */
	public static void deleteTemplates(MdFactory factory, Repository repos, String which)
	{
		throw new UnsupportedOperationException("PrototypeUtil.deleteTemplates is not handled by the stand-in yet");
	}
}
