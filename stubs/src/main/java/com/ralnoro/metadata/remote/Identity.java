// Stand-in, written from the project's callers, for the Identity metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Identity extends Root
{
	AssociationList getResponsibilities() throws RemoteException;
}
