// Stand-in, written from the project's callers, for the PropertyType metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface PropertyType extends Root
{
	AssociationList getArrayTypes(boolean load) throws RemoteException;

	AssociationList getElementTypes(boolean load) throws RemoteException;

	AssociationList getGroups(boolean load) throws RemoteException;

	String getId() throws RemoteException;

	AssociationList getStoredConfigurations(boolean load) throws RemoteException;

	AssociationList getTypedAttProperties(boolean load) throws RemoteException;

	AssociationList getTypedProperties(boolean load) throws RemoteException;
}
