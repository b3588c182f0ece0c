// Stand-in, written from the project's callers, for the root folder of an information server: it
// holds the top-level folders of every repository, the SoftwareTrees of each repository's root
// folder component (the SoftwareComponent whose ClassIdentifier is ROOT_CLASS_IDENTIFIER).
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.OMIServer;

public class RootFolder extends Folder implements RootFolderInterface, FolderAdminInterface
{
	/** The class identifier of a repository's root folder component. */
	static final String ROOT_CLASS_IDENTIFIER = "E5F27790-2149-11D6-8828-AA0004006D06";

	private final MdObjectStore store;

	/** The root folder of a server; new folders are made in the server's object store. */
	public RootFolder(OMIServer server, MdObjectStore store)
	{
		super(server, null);
		this.store = store;
	}

	/** The root folder component of a repository, or null. */
	private SoftwareComponent component(MdObjectStore in, String reposId) throws RemoteException, MdException
	{
		List list = server.getMdFactory().getOMIUtil().getMetadataObjectsSubset(in, reposId, "SoftwareComponent", 128,
			"<XMLSelect search=\"*[@ClassIdentifier='" + ROOT_CLASS_IDENTIFIER + "']\"/>", false);
		return list.isEmpty() ? null : (SoftwareComponent) list.get(0);
	}

	/** The top-level folders of every repository (the root folder has no members). */
	List<String[]> children(boolean folders) throws ServiceException, RemoteException
	{
		List<String[]> list = new ArrayList<>();
		MdObjectStore in = server.getMdFactory().createObjectStore();
		try
		{
			for (Object r : folders ? server.getRepositories(true) : List.of())
			{
				SoftwareComponent sc = component(in, ((OMIRepositoryInterface) r).getDefaultRepositoryId());
				for (Object t : sc == null ? List.of() : sc.getSoftwareTrees())
					list.add(new String[] { ((Root) t).getFQID(), ((Root) t).getName(), ((Root) t).getPublicType() });
			}
		}
		catch (MdException e)
		{
			throw new ServiceException(e);
		}
		finally
		{
			in.dispose();
		}
		return list;
	}

	/**
	 * A new folder (public type Folder) in the repository's root folder component; null when the
	 * repository has none.
	 */
	public FolderInterface createTopLevelFolder(OMIRepositoryInterface repository, String name) throws RemoteException, MdException
	{
		String reposId = repository.getDefaultRepositoryId();
		SoftwareComponent sc = component(store, reposId);
		if (sc == null)
			return null;
		Tree t = (Tree) server.getMdFactory().createComplexMetadataObject(store, null, name, "Tree", reposId.substring(reposId.indexOf('.') + 1));
		t.setPublicType("Folder");
		t.getSoftwareComponents().add(sc);
		return new Folder(server, t);
	}
}
