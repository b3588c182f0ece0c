// Stand-in, written from the project's callers, for the metadata client's store utility.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public class MdStoreUtil
{
	/** Makes the object with that id, held in one store, available in another. */
	public static void refreshMetaObject(MdStore from, MdStore to, String fqid) throws RemoteException
	{
		throw new UnsupportedOperationException("MdStoreUtil.refreshMetaObject is not handled by the stand-in yet");
	}
}
