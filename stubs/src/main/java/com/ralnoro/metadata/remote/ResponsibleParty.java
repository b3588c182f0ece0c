// Stand-in, written from the project's callers, for the ResponsibleParty metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface ResponsibleParty extends Root
{
	void delete() throws RemoteException;

	AssociationList getObjects() throws RemoteException;

	AssociationList getPersons() throws RemoteException;

	String getRole() throws RemoteException;

	void setRole(String role) throws RemoteException;
}
