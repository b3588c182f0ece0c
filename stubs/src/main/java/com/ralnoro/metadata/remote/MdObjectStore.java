// Stand-in, written from the project's callers: the store that holds the metadata objects a
// client has loaded. Objects of one store share it.
package com.ralnoro.metadata.remote;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MdObjectStore implements MdStore
{
	private final MdFactory factory;
	private final Map<String, CMetadata> objects = new LinkedHashMap<>();

	MdObjectStore(MdFactory factory)
	{
		this.factory = factory;
	}

	public MdFactory getFactory()
	{
		return factory;
	}

	public CMetadata getObject(String fqid)
	{
		return objects.get(fqid);
	}

	public void dispose() throws RemoteException
	{
		objects.clear();
	}

	/** Returns the object of this store for an element of a server reply, with its attributes. */
	CMetadata load(Element e)
	{
		String id = e.getAttribute("Id");
		CMetadata obj = objects.get(id);
		if (obj == null)
		{
			obj = create(e.getTagName(), id);
			objects.put(id, obj);
		}
		MdObjectHandler h = MdObjectHandler.of(obj);
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Node a = attrs.item(i);
			if (!a.getNodeName().equals("Id"))
				h.attrs.put(a.getNodeName(), a.getNodeValue());
		}
		return obj;
	}

	private CMetadata create(String type, String id)
	{
		Class<?> itf = CMetadata.class;
		try
		{
			Class<?> c = Class.forName(CMetadata.class.getPackageName() + "." + type);
			if (c.isInterface() && CMetadata.class.isAssignableFrom(c))
				itf = c;
		}
		catch (ClassNotFoundException e)
		{
			// a type the client has no interface for is held as CMetadata
		}
		return (CMetadata) Proxy.newProxyInstance(CMetadata.class.getClassLoader(), new Class<?>[] { itf }, new MdObjectHandler(this, type, id));
	}

	/** Forgets the objects loaded so far. */
	public void clearObjectsFromStore() throws RemoteException
	{
		objects.clear();
	}

	public void removeObjectFromStore(CMetadata object, Object unused) throws RemoteException
	{
		throw new UnsupportedOperationException("MdObjectStore.removeObjectFromStore is not handled by the stand-in yet");
	}

	public void updatedMetadataAll() throws RemoteException
	{
		throw new UnsupportedOperationException("MdObjectStore.updatedMetadataAll is not handled by the stand-in yet");
	}
}
