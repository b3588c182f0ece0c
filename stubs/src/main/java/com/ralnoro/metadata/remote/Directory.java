// Stand-in, written from the project's callers, for the Directory metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.Map;

public interface Directory extends Root
{
	String getDirectoryName() throws RemoteException;

	String getDirectoryRole() throws RemoteException;

	AssociationList getFiles() throws RemoteException;

	int getIsRelative() throws RemoteException;

	AssociationList getNotes() throws RemoteException;

	Map getPopulatedAssocs() throws RemoteException;

	AssociationList getProperties() throws RemoteException;

	AssociationList getReferencedObjects() throws RemoteException;

	AssociationList getUsedByPackages() throws RemoteException;

	void setDirectoryName(String name) throws RemoteException;

	void setDirectoryRole(String role) throws RemoteException;

	void setIsRelative(int relative) throws RemoteException;
}
