// Stand-in, written from the project's callers, for the AuthenticationDomain metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface AuthenticationDomain extends Root
{
	AssociationList getConnections() throws RemoteException;

	String getDesc() throws RemoteException;

	String getId() throws RemoteException;

	AssociationList getLogins() throws RemoteException;

	void setDesc(String desc) throws RemoteException;

	void setName(String name) throws RemoteException;

	void setPublicType(String type) throws RemoteException;

	void setUsageVersion(double version) throws RemoteException;

	void updateMetadataAll() throws RemoteException, MdException;
}
