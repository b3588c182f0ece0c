package com.ralnoro.management.metadata.tools;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.OMIServer;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.FolderAdminInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.RootFolderInterface;

/**
 * The folder queries and repairs of the FolderStructure tool. A repository's folder tree hangs
 * from its root folder component: the SoftwareComponent with the class identifier
 * ROOT_CLASS_IDENTIFIER, whose SoftwareTrees are the top-level folders. Folders are Trees; a
 * folder's subfolders are its SubTrees (their parent folders ParentTrees) and the other objects
 * in it its Members. The maps have the shapes FolderStructure reads.
 */
public class FolderStructureUtil
{
	/** The class identifier of a repository's root folder component. */
	static final String ROOT_CLASS_IDENTIFIER = "E5F27790-2149-11D6-8828-AA0004006D06";

	/** The name of the folder that misplaced objects are moved into. */
	static final String REPAIR_FOLDER = "Repaired Objects";

	/**
	 * Static helpers only; no instances are made.
	 */
	private FolderStructureUtil()
	{
	}

	/** The root software components of the repository. */
	public static List getRootFolders(String reposId, MdFactory factory, MdObjectStore store) throws MdException, RemoteException
	{
		// The store comes from the caller and is not disposed here, so the objects returned stay
		// usable. The 128 is the same value that object() passes.
		return factory.getOMIUtil().getMetadataObjectsSubset(store, reposId, "SoftwareComponent", 128,
			"<XMLSelect search=\"*[@ClassIdentifier='" + ROOT_CLASS_IDENTIFIER + "']\"/>", false);
	}

	/** "SoftwareTrees": the top-level folders of a root software component, as maps with "Id". */
	public static Map getTopLevelFolders(MdFactory factory, String softwareComponentId) throws ServiceException, MdException, RemoteException
	{
		// Each query uses its own store and disposes of it in finally, so only maps of ids and
		// strings leave the method.
		MdObjectStore store = factory.createObjectStore();
		try
		{
			SoftwareComponent component = (SoftwareComponent) object(factory, store, "SoftwareComponent", softwareComponentId);
			Map map = new HashMap();
			// A missing component gives an empty SoftwareTrees list rather than null.
			map.put("SoftwareTrees", ids(component == null ? new ArrayList() : component.getSoftwareTrees()));
			return map;
		}
		finally
		{
			store.dispose();
		}
	}

	/** A folder with its subfolders and members, as nested maps. */
	public static Map getFolderContents(MdFactory factory, String folderId) throws ServiceException, MdException, RemoteException
	{
		MdObjectStore store = factory.createObjectStore();
		try
		{
			Tree folder = (Tree) object(factory, store, "Tree", folderId);
			// An unknown folder id gives an empty map, without SubTrees or Members keys.
			return folder == null ? new HashMap() : contents(folder, new HashSet());
		}
		finally
		{
			store.dispose();
		}
	}

	/** A folder's map; one already on the path (a folder in itself) is given without its contents. */
	private static Map contents(Tree folder, Set path) throws RemoteException
	{
		Map map = entry(folder);
		List subTrees = new ArrayList();
		List members = new ArrayList();
		// path holds the FQIDs of the folders now being descended. add fails when the folder is
		// already an ancestor, which stops a cycle from recursing forever; that entry still gets
		// empty SubTrees and Members.
		if (path.add(folder.getFQID()))
		{
			for (Object t : folder.getSubTrees())
				subTrees.add(contents((Tree) t, path));
			// Members are listed as flat entries and are not expanded.
			for (Object o : folder.getMembers(false))
				members.add(entry((Root) o));
			// The id is removed on the way back, so a folder reached through two parents is
			// expanded under both; only a cycle is cut.
			path.remove(folder.getFQID());
		}
		map.put("SubTrees", subTrees);
		map.put("Members", members);
		return map;
	}

	/**
	 * Every entry has the same four keys: Id, MetadataObjectType, Name and PublicType.
	 */
	private static Map entry(Root object) throws RemoteException
	{
		Map map = new HashMap();
		map.put("Id", object.getFQID());
		map.put("MetadataObjectType", object.getCMetadataType());
		map.put("Name", object.getName());
		map.put("PublicType", object.getPublicType());
		return map;
	}

	/** Every folder of the repository, as maps with "Id". */
	public static List getAllFolders(MdFactory factory, String reposId) throws MdException, RemoteException
	{
		MdObjectStore store = factory.createObjectStore();
		try
		{
			// Type Tree with 0 and an empty search: every Tree of the repository, in the order
			// returned.
			return ids(factory.getOMIUtil().getMetadataObjectsSubset(store, reposId, "Tree", 0, "", false));
		}
		finally
		{
			store.dispose();
		}
	}

	/** A folder's name, parent folders and software components. */
	public static Map getFolderDetails(MdFactory factory, String folderId) throws MdException, RemoteException
	{
		MdObjectStore store = factory.createObjectStore();
		try
		{
			Tree folder = (Tree) object(factory, store, "Tree", folderId);
			Map map = new HashMap();
			if (folder != null)
			{
				map.put("Name", folder.getName());
				map.put("ParentTree", ids(folder.getParentTrees()));
				map.put("SoftwareComponents", ids(folder.getSoftwareComponents()));
			}
			return map;
		}
		finally
		{
			store.dispose();
		}
	}

	/** Makes the component's public type RootFolder. */
	public static void repairInvalidRootFolderType(SoftwareComponent component) throws ServiceException, MdException, RemoteException
	{
		component.setPublicType("RootFolder");
		component.getObjectStore().updatedMetadataAll();
	}

	/**
	 * The folder into which misplaced objects are moved, made when missing: the repository's
	 * folder named REPAIR_FOLDER, or a new one, at the top level or, in a custom repository (which
	 * has one top-level folder), in its top-level folder. Null when the repository has no root
	 * folder component.
	 */
	public static FolderInterface makeRepairObjectFolder(OMIRepositoryInterface repository) throws Exception
	{
		ServerInterface server = repository.getServer();
		String reposId = repository.getDefaultRepositoryId();
		// An existing Folder named REPAIR_FOLDER is reused, so repeated repairs share one folder;
		// when there are several, the first one found is taken.
		List found = server.search(filter(reposId, "*[@Name='" + REPAIR_FOLDER + "' and @PublicType='Folder']"));
		if (null != found && found.size() > 0)
			return (FolderInterface) found.get(0);

		RootFolderInterface root = server.getRootFolder();
		// Creating a top-level folder needs the root folder's admin interface; without it nothing
		// is created.
		if (!(root instanceof FolderAdminInterface))
			return null;
		FolderInterface folder = ((FolderAdminInterface) root).createTopLevelFolder(repository, REPAIR_FOLDER);
		if (null == folder)
			return null;
		if ("CUSTOM".equalsIgnoreCase(repository.getRepositoryType()))
		{
			MdFactory factory = ((OMIServer) server).getMdFactory();
			Tree tree = (Tree) folder.getRepositoryEntity();
			// The root folder component is the new folder's first software component, and its
			// SoftwareTrees are the top-level folders.
			List top = (List) getTopLevelFolders(factory, ((CMetadata) tree.getSoftwareComponents().get(0)).getFQID()).get("SoftwareTrees");
			if (top.size() > 0)
			{
				List parent = server.search(filter(reposId, "*[@Id='" + ((Map) top.get(0)).get("Id") + "']"));
				// Clearing the software components takes the folder off the top level before it is
				// added under the first top-level folder, so it sits in one place only.
				tree.getSoftwareComponents().clear();
				((FolderInterface) parent.get(0)).addChild(folder);
			}
		}
		// A single update saves the folder, whether it stayed at the top level or was moved.
		folder.update();
		return folder;
	}

	private static Filter filter(String reposId, String search)
	{
		Filter filter = new Filter();
		// Every search here is limited to the Trees of this repository; callers pass only the
		// select expression.
		filter.setOMRRepository(reposId);
		filter.setType("Tree");
		filter.setExplicitSearchString("omi", "<XMLSelect search=\"" + search + "\"/>");
		return filter;
	}

	/** The object of that type and id, read into the store, or null. */
	private static CMetadata object(MdFactory factory, MdObjectStore store, String type, String id) throws MdException, RemoteException
	{
		// The repository id is built from the part of the FQID before the dot: id
		// A5TJRDIT.PE000001 is read from A0000001.A5TJRDIT. An id without a dot throws
		// StringIndexOutOfBoundsException.
		List list = factory.getOMIUtil().getMetadataObjectsSubset(store, "A0000001." + id.substring(0, id.indexOf('.')), type, 128,
			"<XMLSelect search=\"*[@Id='" + id + "']\"/>", false);
		// No match gives null; when there are several matches, the first is taken.
		return list.isEmpty() ? null : (CMetadata) list.get(0);
	}

	/** Maps with "Id" of the objects listed. */
	private static List ids(List objects) throws RemoteException
	{
		// Keeps the input order; each map holds only the Id key.
		List list = new ArrayList();
		for (Object o : objects)
		{
			Map map = new HashMap();
			map.put("Id", ((CMetadata) o).getFQID());
			list.add(map);
		}
		return list;
	}
}
