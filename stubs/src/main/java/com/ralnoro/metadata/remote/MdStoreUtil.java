// Stand-in, written from the project's callers, for the metadata client's store utility.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

import org.omg.CORBA.StringHolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MdStoreUtil
{
	/**
	 * Reads the object with that id, held in one store, afresh from the server into another (or
	 * the same) store: to.getObject(fqid) then gives it. A refusal of the server comes as a
	 * RemoteException.
	 */
	public static void refreshMetaObject(MdStore from, MdStore to, String fqid) throws RemoteException
	{
		CMetadata o = from.getObject(fqid);
		if (o == null)
			return;
		MdObjectStore target = (MdObjectStore) to;
		try
		{
			MdOMIUtil util = target.getFactory().getOMIUtil();
			StringHolder out = new StringHolder();
			util.handle().GetMetadata("<" + o.getCMetadataType() + " Id=\"" + fqid + "\"/>", out, MdOMIUtil.NAMESPACE, 1, "");
			Node reply = util.parseXML(out.value).getFirstChild();
			if (reply instanceof Element)
				target.load((Element) reply);
		}
		catch (MdException e)
		{
			throw new RemoteException(e.getMessage(), e);
		}
	}
}
