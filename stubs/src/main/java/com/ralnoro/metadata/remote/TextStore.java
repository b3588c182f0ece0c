// Stand-in, written from the project's callers, for the TextStore metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface TextStore extends Root
{
	String getDesc() throws RemoteException;

	AssociationList getExtensions() throws RemoteException;

	AssociationList getObjects() throws RemoteException;

	AssociationList getResponsibleParties() throws RemoteException;

	void setStoredText(String text) throws RemoteException;
}
