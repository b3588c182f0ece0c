// Stand-in, written from the project's callers, for the SASClientConnection metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface SASClientConnection extends Root
{
	AssociationList getLibraries() throws RemoteException;

	AssociationList getProperties() throws RemoteException;
}
