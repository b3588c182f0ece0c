// Stand-in, written from the project's callers, for the workspace library's resource-template
// wizard.
package com.ralnoro.workspace.mgmt.visuals;

import com.ralnoro.metadata.remote.MdFactory;

public class PrototypeWizard
{
	/** Adds the generic resource templates to the repository with that id. */
	public static void addAll(MdFactory factory, String reposId)
	{
		throw new UnsupportedOperationException("PrototypeWizard.addAll is not handled by the stand-in yet");
	}
}
