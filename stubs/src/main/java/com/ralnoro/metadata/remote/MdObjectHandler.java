// Stand-in, written from the project's callers: the one implementation behind all metadata
// object interfaces. getX()/setX(v) read and write the attribute X (unset attributes read "");
// a getter returning a list gives the live association list of role X, one returning a metadata
// type the first object of that association (or null); a setter taking a metadata object sets the
// association to that one object. Changes stay in the object until the store writes them.
package com.ralnoro.metadata.remote;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MdObjectHandler implements InvocationHandler
{
	final MdObjectStore store;
	final String type;
	/** The server id; a new object has a "$" id until the store writes it. */
	String id;
	final Map<String, String> attrs = new LinkedHashMap<>();
	/** True once every attribute has been read from the server (or the object is new). */
	boolean complete;
	/** Attributes set since the object was last written. */
	final Set<String> changed = new LinkedHashSet<>();
	/** The associations loaded so far, by role, and the ids each held when last read or written. */
	final Map<String, AssociationList> assocs = new LinkedHashMap<>();
	final Map<String, List<String>> saved = new HashMap<>();
	boolean deleted;

	MdObjectHandler(MdObjectStore store, String type, String id)
	{
		this.store = store;
		this.type = type;
		this.id = id;
	}

	static MdObjectHandler of(Object proxy)
	{
		return (MdObjectHandler) Proxy.getInvocationHandler(proxy);
	}

	boolean isNew()
	{
		return id.startsWith("$");
	}

	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
	{
		String name = m.getName();
		switch (name)
		{
		case "equals":
			return proxy == args[0];
		case "hashCode":
			return System.identityHashCode(proxy);
		case "toString":
			return type + "[" + id + "]";
		case "getFQID":
		case "getId":
			return id;
		case "getCMetadataType":
			return type;
		case "getObjectStore":
			return store;
		case "getAttrs":
			loadAttributes();
			return attrs;
		case "delete":
			store.delete((CMetadata) proxy);
			return null;
		case "updateMetadataAll":
			store.write(List.of((CMetadata) proxy));
			return null;
		case "getPopulatedAssocs":
			return store.populatedAssocs(this);
		default:
		}
		Class<?> r = m.getReturnType();
		if (name.startsWith("get") && r != void.class)
		{
			String prop = name.substring(3);
			if (List.class.isAssignableFrom(r))
				return association(prop);
			if (CMetadata.class.isAssignableFrom(r))
			{
				AssociationList l = association(prop);
				return l.isEmpty() ? null : l.get(0);
			}
			String v = attribute(prop);
			if (r == int.class)
				return v.isEmpty() ? 0 : Integer.parseInt(v);
			if (r == boolean.class)
				return v.equals("1") || v.equalsIgnoreCase("true");
			return v;
		}
		if (name.startsWith("set") && m.getParameterCount() == 1)
		{
			String prop = name.substring(3);
			if (CMetadata.class.isAssignableFrom(m.getParameterTypes()[0]))
			{
				AssociationList l = association(prop);
				l.clear();
				if (args[0] != null)
					l.add(args[0]);
			}
			else
			{
				attrs.put(prop, args[0] == null ? "" : args[0] instanceof Boolean ? ((Boolean) args[0] ? "1" : "0") : String.valueOf(args[0]));
				changed.add(prop);
			}
			return null;
		}
		throw new UnsupportedOperationException(type + "." + name + " is not part of the stand-in");
	}

	private String attribute(String prop) throws RemoteException, MdException
	{
		if (!attrs.containsKey(prop))
			loadAttributes();
		String v = attrs.get(prop);
		return v == null ? "" : v;
	}

	/** Reads the attributes the object does not hold yet from the server. */
	private void loadAttributes() throws RemoteException, MdException
	{
		if (!complete && !isNew())
			store.fetch(this, null);
		complete = true;
	}

	/** The live list of an association, read from the server on first use. */
	AssociationList association(String role) throws RemoteException, MdException
	{
		AssociationList l = assocs.get(role);
		if (l == null)
		{
			if (!isNew())
				store.fetch(this, role);
			l = assocs.get(role);
			if (l == null)
				setAssociation(role, l = new AssociationList());
		}
		return l;
	}

	/** Sets an association as read from or written to the server. */
	void setAssociation(String role, AssociationList l)
	{
		assocs.put(role, l);
		saved.put(role, ids(l));
	}

	static List<String> ids(List<?> objects)
	{
		List<String> ids = new ArrayList<>();
		for (Object o : objects)
			ids.add(of(o).id);
		return ids;
	}

	/** True when the object has something to write. */
	boolean dirty()
	{
		if (isNew() || !changed.isEmpty())
			return true;
		for (Map.Entry<String, AssociationList> a : assocs.entrySet())
			if (!ids(a.getValue()).equals(saved.get(a.getKey())))
				return true;
		return false;
	}
}
