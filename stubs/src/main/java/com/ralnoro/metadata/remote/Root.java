// Stand-in, written from the project's callers, for the common base of the typed metadata objects.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.List;

public interface Root extends CMetadata
{
	List getTrees() throws RemoteException;

	String getPublicType() throws RemoteException;

	void setName(String name) throws RemoteException;
}
