// Stand-in, written from the project's callers, for the CustomAssociation metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface CustomAssociation extends Root
{
	AssociationList getAssociatedObjects() throws RemoteException;

	AssociationList getOwningObjects(boolean load) throws RemoteException;

	void setisOwned(int owned) throws RemoteException;
}
