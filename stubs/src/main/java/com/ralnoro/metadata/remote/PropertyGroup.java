// Stand-in, written from the project's callers, for the PropertyGroup metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface PropertyGroup extends Root
{
	AssociationList getAssociatedObjects(boolean load) throws RemoteException;

	String getId() throws RemoteException;

	AssociationList getParentGroups(boolean load) throws RemoteException;
}
