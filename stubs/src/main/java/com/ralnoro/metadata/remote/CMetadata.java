// Stand-in, written from the project's callers: the base type of metadata objects.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.Map;

public interface CMetadata
{
	/** The object's attributes, name to string value. */
	Map getAttrs() throws RemoteException;

	String getFQID() throws RemoteException;

	String getName() throws RemoteException;

	String getCMetadataType() throws RemoteException;

	MdObjectStore getObjectStore() throws RemoteException;
}
