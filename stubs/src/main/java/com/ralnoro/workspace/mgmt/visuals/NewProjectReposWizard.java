// Stand-in, written from the project's callers, for the workspace library's repository wizard.
package com.ralnoro.workspace.mgmt.visuals;

import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.workspace.Repository;

public class NewProjectReposWizard
{
	/** Populates a newly registered repository; true on success. */
	public static boolean initializeProjectRepository(MdFactory factory, Repository repos)
	{
		throw new UnsupportedOperationException("NewProjectReposWizard.initializeProjectRepository is not handled by the stand-in yet");
	}
}
