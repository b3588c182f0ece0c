// Stand-in, written from the project's callers: the one implementation behind all metadata
// object interfaces. getX()/setX(v) read and write the attribute X; unset attributes read "".
package com.ralnoro.metadata.remote;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

final class MdObjectHandler implements InvocationHandler
{
	final MdObjectStore store;
	final String type;
	final String id;
	final Map<String, String> attrs = new LinkedHashMap<>();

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

	public Object invoke(Object proxy, Method m, Object[] args)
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
			return attrs;
		default:
		}
		if (name.startsWith("get") && m.getParameterCount() == 0 && m.getReturnType() == String.class)
		{
			String v = attrs.get(name.substring(3));
			return v == null ? "" : v;
		}
		if (name.startsWith("set") && m.getParameterCount() == 1)
		{
			attrs.put(name.substring(3), String.valueOf(args[0]));
			return null;
		}
		throw new UnsupportedOperationException(type + "." + name + " is not part of the stand-in");
	}
}
