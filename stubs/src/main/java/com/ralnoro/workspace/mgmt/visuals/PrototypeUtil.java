// Stand-in, written from the project's callers, for the workspace library's resource-template
// utility.
package com.ralnoro.workspace.mgmt.visuals;

import java.rmi.RemoteException;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.workspace.Repository;

public class PrototypeUtil
{
	/**
	 * Deletes the repository's resource templates ("All": every one): each Prototype with the
	 * AssociationProperty objects it holds under Associations (PrototypeWizard.addAll adds them).
	 */
	public static void deleteTemplates(MdFactory factory, Repository repos, String which) throws RemoteException, MdException
	{
		MdObjectStore store = factory.createObjectStore();
		for (Object p : factory.getOMIUtil().getMetadataObjectsSubset(store, repos.getFQID(), "Prototype", 0, null))
			factory.deleteMetadataObjects((CMetadata) p, "<Templates><Prototype><Associations/></Prototype></Templates>");
		store.dispose();
	}
}
