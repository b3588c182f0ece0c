// Stand-in, written from the project's callers, for an information-service object that wraps a
// metadata object.
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;

public interface MetadataInterface
{
	String getName() throws ServiceException, RemoteException;

	void setName(String name) throws ServiceException, RemoteException;

	/** The folder holding the object, or null for an orphan. */
	FolderInterface getParent() throws ServiceException, RemoteException;

	/** The object's path, or null. */
	PathUrl getPathUrl() throws ServiceException, RemoteException;

	/** The repository of the object (an OMIRepositoryInterface). */
	Object getRepository() throws ServiceException, RemoteException;

	/** The metadata object itself (a CMetadata; a Tree for folders). */
	Object getRepositoryEntity();

	/** The type descriptor, or null. */
	TypeDescriptorInterface getTypeDescriptor() throws ServiceException, RemoteException;

	/** Saves the pending changes of the object and its metadata object. */
	void update() throws ServiceException, RemoteException, MdException;
}
