// Stand-in, written from the project's callers, for the SoftwareComponent metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface SoftwareComponent extends Root
{
	String getId() throws RemoteException;

	String getPublicType() throws RemoteException;

	AssociationList getSoftwareTrees() throws RemoteException;

	void setClassIdentifier(String id) throws RemoteException;

	void setPublicType(String type) throws RemoteException;
}
