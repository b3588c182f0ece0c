// Stand-in, written from the project's callers, for the Tree (folder) metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Tree extends Root
{
	AssociationList getDocuments() throws RemoteException;

	AssociationList getMembers(boolean load) throws RemoteException;

	AssociationList getParentTrees() throws RemoteException;

	AssociationList getSoftwareComponents() throws RemoteException;

	AssociationList getSubTrees() throws RemoteException;

	void setPublicType(String type) throws RemoteException;
}
