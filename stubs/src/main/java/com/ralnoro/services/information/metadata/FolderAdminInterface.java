// Stand-in, written from the project's callers, for a folder that can create top-level folders.
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;

public interface FolderAdminInterface
{
	/** A new top-level folder of the repository, not saved until update(), or null. */
	FolderInterface createTopLevelFolder(OMIRepositoryInterface repository, String name) throws ServiceException, RemoteException, MdException;
}
