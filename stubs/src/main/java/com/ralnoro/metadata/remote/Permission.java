// Stand-in, written from the project's callers, for the Permission metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Permission extends Root
{
	AssociationList getAccessControlEntries() throws RemoteException;

	String getDesc() throws RemoteException;

	String getId() throws RemoteException;

	String getType() throws RemoteException;

	void setDesc(String desc) throws RemoteException;

	void setType(String type) throws RemoteException;
}
