// Stand-in, written from the project's callers, for the Document metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Document extends Root
{
	AssociationList getExtensions() throws RemoteException;

	AssociationList getNotes() throws RemoteException;

	AssociationList getObjects() throws RemoteException;

	String getPublicType() throws RemoteException;

	AssociationList getResponsibleParties() throws RemoteException;

	String getURI() throws RemoteException;

	void setDesc(String desc) throws RemoteException;

	void setName(String name) throws RemoteException;

	void setPublicType(String type) throws RemoteException;

	void setTextRole(String role) throws RemoteException;

	void setURI(String uri) throws RemoteException;

	void setURIType(String type) throws RemoteException;
}
