// Stand-in, written from the project's callers, for the ServerComponent metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface ServerComponent extends Root
{
	AssociationList getSourceConnections() throws RemoteException;
}
