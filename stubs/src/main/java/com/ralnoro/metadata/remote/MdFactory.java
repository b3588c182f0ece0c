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

	void setDebug(boolean debug) throws RemoteException;

	void setLoggingEnabled(boolean enabled) throws RemoteException;

	/** Makes a new object of a type in the store, under the repository's short id. */
	CMetadata createComplexMetadataObject(MdObjectStore store, Object unused, String name, String type, String reposShortId) throws RemoteException;

	CMetadata createComplexMetadataObject(MdObjectStore store, String name, String type, String reposShortId) throws RemoteException;

	MdObjectStore createObjectStore(Object unused, String name) throws RemoteException;

	void deleteMetadataObjects(AssociationList objects) throws RemoteException, MdException;

	void deleteMetadataObjects(CMetadata object, String template) throws RemoteException, MdException;
}
