// Stand-in, written from the project's callers, for the metadata client's factory.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface MdFactory
{
	MdOMRConnection getConnection() throws RemoteException;

	MdOMIUtil getOMIUtil() throws RemoteException;

	MdUtil getUtil() throws RemoteException;

	MdRepositoryUtil getRepositoryUtil() throws RemoteException;

	MdObjectStore createObjectStore() throws RemoteException;

	void dispose() throws RemoteException;
}
