// Stand-in, written from the project's callers, for the File metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface File extends Root
{
	AssociationList getAssociatedCubes(boolean load) throws RemoteException;

	AssociationList getDirectories() throws RemoteException;

	String getPublicType() throws RemoteException;

	void setPublicType(String type) throws RemoteException;

	void setUsageVersion(double version) throws RemoteException;
}
