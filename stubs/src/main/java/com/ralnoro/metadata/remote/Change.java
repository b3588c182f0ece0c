// Stand-in, written from the project's callers, for the Change metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Change extends Root
{
	void delete() throws RemoteException;

	Identity getChangeIdentity() throws RemoteException;

	String getChangeState() throws RemoteException;

	void setChangeState(String state) throws RemoteException;
}
