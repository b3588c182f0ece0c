// Stand-in, written from the project's callers, for the SASLibrary metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface SASLibrary extends Root
{
	String getEngine() throws RemoteException;

	AssociationList getProperties() throws RemoteException;

	AssociationList getUsingPackages() throws RemoteException;
}
