// Stand-in, written from the project's callers: a store of metadata objects.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface MdStore
{
	/** The object with that id held in this store, or null. */
	CMetadata getObject(String fqid) throws RemoteException;
}
