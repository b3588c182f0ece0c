// Stand-in, written from the project's callers, for the services library's information server.
package com.ralnoro.services.information;

import java.rmi.RemoteException;
import java.util.List;

import com.ralnoro.services.ServiceException;

import com.ralnoro.services.information.metadata.RootFolderInterface;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;

public interface ServerInterface
{
	void destroy() throws RemoteException;

	/** Every repository of the server, project repositories included. */
	List getRepositories(boolean all) throws ServiceException, RemoteException;

	RootFolderInterface getRootFolder() throws ServiceException, RemoteException;

	/** The type descriptor of a public type, or null. */
	TypeDescriptorInterface getTypeDescriptor(String publicType);

	/** The objects the filter finds, or null. */
	List search(Filter filter) throws ServiceException, RemoteException;
}
