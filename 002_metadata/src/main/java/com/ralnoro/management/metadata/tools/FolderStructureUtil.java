package com.ralnoro.management.metadata.tools;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;

/**
 * The folder queries and repairs of the FolderStructure tool.
 */
public class FolderStructureUtil
{
	private FolderStructureUtil()
	{
	}

	/** The root software components of the repository. */
	public static List getRootFolders(String reposId, MdFactory factory, MdObjectStore store) throws MdException, RemoteException
	{
		throw new UnsupportedOperationException("FolderStructureUtil.getRootFolders is not written yet");
	}

	/** "SoftwareTrees": the top-level folders of a root software component, as maps with "Id". */
	public static Map getTopLevelFolders(MdFactory factory, String softwareComponentId) throws ServiceException, MdException, RemoteException
	{
		throw new UnsupportedOperationException("FolderStructureUtil.getTopLevelFolders is not written yet");
	}

	/** A folder with its subfolders and members, as nested maps. */
	public static Map getFolderContents(MdFactory factory, String folderId) throws ServiceException, MdException, RemoteException
	{
		throw new UnsupportedOperationException("FolderStructureUtil.getFolderContents is not written yet");
	}

	/** Every folder of the repository, as maps with "Id". */
	public static List getAllFolders(MdFactory factory, String reposId) throws MdException, RemoteException
	{
		throw new UnsupportedOperationException("FolderStructureUtil.getAllFolders is not written yet");
	}

	/** A folder's name, parent folders and software components. */
	public static Map getFolderDetails(MdFactory factory, String folderId) throws MdException, RemoteException
	{
		throw new UnsupportedOperationException("FolderStructureUtil.getFolderDetails is not written yet");
	}

	/** Makes the component's public type RootFolder. */
	public static void repairInvalidRootFolderType(SoftwareComponent component) throws ServiceException, MdException, RemoteException
	{
		throw new UnsupportedOperationException("FolderStructureUtil.repairInvalidRootFolderType is not written yet");
	}

	/** The folder into which misplaced objects are moved, made when missing; may be null. */
	public static FolderInterface makeRepairObjectFolder(OMIRepositoryInterface repository) throws Exception
	{
		throw new UnsupportedOperationException("FolderStructureUtil.makeRepairObjectFolder is not written yet");
	}
}
