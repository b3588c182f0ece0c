// Stand-in, written from the project's callers, for the workspace library's repository wizard:
// the starting content of a new (Foundation or Custom) repository, as the project's code later
// reads it:
//  - the policy Properties "Store User Definitions" (DefaultValue N) and "Path to Users Root
//    Folder" (DefaultValue empty), Name and PropertyName alike, which RepositoryInitialization
//    then sets;
//  - its root folder object (the SoftwareComponent "BIP Service" with PublicType RootFolder and
//    the root folder ClassIdentifier FolderStructureUtil looks for), which in a Foundation holds
//    the top-level folder Tree "Users" under SoftwareTrees;
//  - for a Foundation, the generic resource templates (PrototypeWizard.addAll).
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
				sb.append("<SoftwareComponent Id=\"").append(s).append("3\" Name=\"BIP Service\" PublicType=\"RootFolder\" ClassIdentifier=\"E5F27790-2149-11D6-8828-AA0004006D06\">");
				if (foundation)
				{
					sb.append("<SoftwareTrees><Tree ObjectRef=\"").append(s).append("4\"/></SoftwareTrees></SoftwareComponent>");
					sb.append("<Tree Id=\"").append(s).append("4\" Name=\"Users\" PublicType=\"Folder\"/>");
				}
				else
					sb.append("</SoftwareComponent>");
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
