// Stand-in, written from the project's callers, for the workspace library's project repository
// wizard. Nothing the project's code reads is kept in a project repository (its owner is set on
// its RepositoryBase when it is created), so a project repository starts empty.
package com.ralnoro.workspace.mgmt.visuals;

import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.workspace.Repository;

public class NewProjectReposWizard
{
	/** Populates a newly registered project repository: nothing to add; true. */
	public static boolean initializeProjectRepository(MdFactory factory, Repository repos)
	{
		return true;
	}
}
