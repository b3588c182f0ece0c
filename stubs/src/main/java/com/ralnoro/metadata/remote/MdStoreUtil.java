// Stand-in, written from the project's callers, for the metadata client's store utility.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public class MdStoreUtil
{
	/**
	 * Reads the object with that id, held in one store, afresh from the server into another (or
	 * the same) store: to.getObject(fqid) then gives it. A refusal of the server comes as a
	 * RemoteException (so does an object the server no longer holds).
	 */
	public static void refreshMetaObject(MdStore from, MdStore to, String fqid) throws RemoteException
	{
		CMetadata o = from.getObject(fqid);
		if (o == null)
			return;
		try
		{
			((MdObjectStore) to).fetch(MdObjectHandler.of(o), null);
		}
		catch (MdException e)
		{
			throw new RemoteException(e.getMessage(), e);
		}
	}
}
