// Stand-in, written from the project's callers, for a folder (a Tree) of an information server.
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIServer;

public class Folder extends MetadataObject implements FolderInterface
{
	Folder(OMIServer server, Tree entity)
	{
		super(server, entity);
	}

	/** Adds this folder to the child's parent folders (ParentTrees of a folder, else Trees). */
	public void addChild(MetadataInterface child) throws RemoteException
	{
		Root e = (Root) child.getRepositoryEntity();
		(e instanceof Tree ? ((Tree) e).getParentTrees() : e.getTrees()).add(entity);
	}

	public boolean hasDuplicateSubfolder(String name) throws ServiceException, RemoteException
	{
		for (String[] c : children(true))
			if (c[1].equalsIgnoreCase(name))
				return true;
		return false;
	}

	/** Id, name and public type of each subfolder (or member) as the server holds them now. */
	List<String[]> children(boolean folders) throws ServiceException, RemoteException
	{
		List<String[]> list = new ArrayList<>();
		MdObjectStore store = server.getMdFactory().createObjectStore();
		try
		{
			String id = entity.getFQID();
			for (Object t : server.getMdFactory().getOMIUtil().getMetadataObjectsSubset(store, reposId(id), "Tree", 128, "<XMLSelect search=\"@Id='" + id + "'\"/>", false))
				for (Object c : folders ? ((Tree) t).getSubTrees() : ((Tree) t).getMembers(false))
					list.add(new String[] { ((Root) c).getFQID(), ((Root) c).getName(), ((Root) c).getPublicType() });
		}
		catch (MdException e)
		{
			throw new ServiceException(e);
		}
		finally
		{
			store.dispose();
		}
		return list;
	}
}
