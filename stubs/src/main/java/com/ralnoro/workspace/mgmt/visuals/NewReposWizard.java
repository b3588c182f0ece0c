// Stand-in, written from the project's callers, for the workspace library's repository wizard:
// the starting content of a new (Foundation or Custom) repository, as the project's code later
// reads it:
//  - the policy Properties "Store User Definitions" (DefaultValue N) and "Path to Users Root
//    Folder" (DefaultValue empty), Name and PropertyName alike, which RepositoryInitialization
//    then sets;
//  - for a Foundation, its root folder objects (the SoftwareComponent "BIP Service" with
//    PublicType RootFolder, holding the top-level folder Tree "Users" under SoftwareTrees) and
//    the generic resource templates (PrototypeWizard.addAll).
// A repository that already holds the policy Properties is given only the templates it lacks.
package com.ralnoro.workspace.mgmt.visuals;

import java.rmi.RemoteException;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.workspace.MessageUtil;
import com.ralnoro.workspace.Repository;

public class NewReposWizard
{
	/** Populates a newly registered repository; true on success, else a message and false. */
	public static boolean initializeRepository(MdFactory factory, Repository repos)
	{
		try
		{
			String id = repos.getFQID(), s = "$" + repos.getShortRepositoryID() + ".";
			boolean foundation = "FOUNDATION".equalsIgnoreCase(repos.getType());
			if (factory.getOMIUtil().getMetadataObjectsSubset(factory.createObjectStore(), id, "Property", 128,
				"<XMLSelect search=\"*[@Name='Store User Definitions']\"/>").isEmpty())
			{
				StringBuilder sb = new StringBuilder();
				sb.append("<Property Id=\"").append(s).append("1\" Name=\"Store User Definitions\" PropertyName=\"Store User Definitions\" DefaultValue=\"N\"/>");
				sb.append("<Property Id=\"").append(s).append("2\" Name=\"Path to Users Root Folder\" PropertyName=\"Path to Users Root Folder\" DefaultValue=\"\"/>");
				if (foundation)
				{
					sb.append("<SoftwareComponent Id=\"").append(s).append("3\" Name=\"BIP Service\" PublicType=\"RootFolder\">");
					sb.append("<SoftwareTrees><Tree ObjectRef=\"").append(s).append("4\"/></SoftwareTrees></SoftwareComponent>");
					sb.append("<Tree Id=\"").append(s).append("4\" Name=\"Users\" PublicType=\"Folder\"/>");
				}
				PrototypeWizard.add(factory, sb.toString());
			}
			if (foundation)
				PrototypeWizard.addAll(factory, id);
			return true;
		}
		catch (RemoteException | MdException e)
		{
			MessageUtil.displayMessage(e.getMessage());
			return false;
		}
	}
}
