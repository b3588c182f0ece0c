// Stand-in, written from the project's callers: the store that holds the metadata objects a
// client has loaded. Objects of one store share it. Changes to its objects (new objects,
// attributes, association lists, deletions) are written to the server by updatedMetadataAll().
//
// Requests it sends (answered by the stand-in server):
//   GetMetadata, flags 1: <Type Id="..."><Role/>...</Type>, every attribute of the object and
//     the associations named, each partner with its attributes;
//   UpdateMetadata, namespace SAS: <Metadata> of <Type Id="..." Attr="...">, with
//     <Role Replace="Y"><Type ObjectRef="..."/>...</Role> for each association list that changed;
//     a new object has the id "$<repository short id>.<n>", and the reply maps it to the real id
//     as <Type Id="real id" ObjectRef="$..."/>;
//   DeleteMetadata, namespace SAS: <Metadata> of <Type Id="..."/>.
package com.ralnoro.metadata.remote;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.StringHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MdObjectStore implements MdStore
{
	/** The flag word of UpdateMetadata and DeleteMetadata, as the project sends it. */
	static final int UPDATE_FLAGS = 268435456;

	private final MdFactory factory;
	private final Map<String, CMetadata> objects = new LinkedHashMap<>();
	private final List<CMetadata> deleted = new ArrayList<>();
	private int newIds;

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
		deleted.clear();
	}

	/**
	 * Returns the object of this store for an element of a server reply, with its attributes;
	 * each child element is an association role holding the partner objects' elements.
	 */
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
			if (!a.getNodeName().equals("Id") && !h.changed.contains(a.getNodeName()))
				h.attrs.put(a.getNodeName(), a.getNodeValue());
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
			{
				AssociationList l = new AssociationList();
				for (Node p = n.getFirstChild(); p != null; p = p.getNextSibling())
					if (p instanceof Element)
						l.add(load((Element) p));
				h.setAssociation(n.getNodeName(), l);
			}
		return obj;
	}

	private CMetadata create(String type, String id)
	{
		Class<?> itf = Root.class;
		try
		{
			Class<?> c = Class.forName(CMetadata.class.getPackageName() + "." + type);
			if (c.isInterface() && CMetadata.class.isAssignableFrom(c))
				itf = c;
		}
		catch (ClassNotFoundException e)
		{
			// a type the client has no interface for is held as Root
		}
		return (CMetadata) Proxy.newProxyInstance(CMetadata.class.getClassLoader(), new Class<?>[] { itf }, new MdObjectHandler(this, type, id));
	}

	/** A new object in a repository (short id), written to the server by the next update. */
	CMetadata createNew(String name, String type, String reposShortId)
	{
		CMetadata obj = create(type, "$" + reposShortId + "." + (++newIds));
		MdObjectHandler h = MdObjectHandler.of(obj);
		h.complete = true;
		h.attrs.put("Name", name == null ? "" : name);
		objects.put(h.id, obj);
		return obj;
	}

	/** Reads an object's attributes, and the association role if one is given, from the server. */
	void fetch(MdObjectHandler h, String role) throws RemoteException, MdException
	{
		StringHolder out = new StringHolder();
		String in = "<" + h.type + " Id=\"" + h.id + "\">" + (role == null ? "" : "<" + role + "/>") + "</" + h.type + ">";
		factory.getOMIUtil().handle().GetMetadata(in, out, MdOMIUtil.NAMESPACE, 1, "");
		Node reply = factory.getOMIUtil().parseXML(out.value).getFirstChild();
		if (!(reply instanceof Element))
			throw new MdException("The server holds no " + h.type + " with the id " + h.id);
		load((Element) reply);
	}

	/** The association roles in which the server holds partners of the object: role to partner count. */
	Map<String, Integer> populatedAssocs(MdObjectHandler h) throws RemoteException, MdException
	{
		Map<String, Integer> roles = new LinkedHashMap<>();
		if (h.isNew())
			return roles;
		StringHolder out = new StringHolder();
		factory.getOMIUtil().handle().GetMetadata("<" + h.type + " Id=\"" + h.id + "\"/>", out, MdOMIUtil.NAMESPACE, 2, "");
		Node reply = factory.getOMIUtil().parseXML(out.value).getFirstChild();
		for (Node n = reply == null ? null : reply.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				roles.put(n.getNodeName(), ((Element) n).getElementsByTagName("*").getLength());
		return roles;
	}

	/** Marks an object deleted; it leaves the association lists of this store at once. */
	void delete(CMetadata obj)
	{
		MdObjectHandler h = MdObjectHandler.of(obj);
		h.deleted = true;
		objects.remove(h.id);
		if (!h.isNew())
			deleted.add(obj);
		for (CMetadata o : objects.values())
			for (AssociationList l : MdObjectHandler.of(o).assocs.values())
				l.remove(obj);
	}

	/** Forgets the objects loaded so far. */
	public void clearObjectsFromStore() throws RemoteException
	{
		objects.clear();
		deleted.clear();
	}

	/** Deletes the object from the server with the next update. */
	public void removeObjectFromStore(CMetadata object, Object unused) throws RemoteException
	{
		delete(object);
	}

	/** Writes every pending change of the store to the server. */
	public void updatedMetadataAll() throws RemoteException, MdException
	{
		write(new ArrayList<>(objects.values()));
		if (!deleted.isEmpty())
		{
			factory.getOMIUtil().deleteObjects(deleted, null);
			deleted.clear();
		}
	}

	/**
	 * Writes the pending changes of the given objects, and the new objects they refer to, in one
	 * UpdateMetadata request. A request the server refuses leaves the changes pending.
	 */
	void write(Collection<CMetadata> list) throws RemoteException, MdException
	{
		List<MdObjectHandler> todo = new ArrayList<>();
		for (CMetadata o : list)
			collect(MdObjectHandler.of(o), todo);
		if (todo.isEmpty())
			return;
		MdOMIUtil util = factory.getOMIUtil();
		StringBuilder sb = new StringBuilder("<Metadata>");
		for (MdObjectHandler h : todo)
		{
			sb.append('<').append(h.type).append(" Id=\"").append(h.id).append('"');
			for (Map.Entry<String, String> a : h.attrs.entrySet())
				if (h.isNew() || h.changed.contains(a.getKey()))
					sb.append(' ').append(a.getKey()).append("=\"").append(util.cleanStringForXML(a.getValue())).append('"');
			sb.append('>');
			for (Map.Entry<String, AssociationList> a : h.assocs.entrySet())
			{
				List<String> ids = MdObjectHandler.ids(a.getValue());
				if (ids.equals(h.saved.get(a.getKey())))
					continue;
				sb.append('<').append(a.getKey()).append(" Replace=\"Y\">");
				for (Object p : a.getValue())
					sb.append('<').append(MdObjectHandler.of(p).type).append(" ObjectRef=\"").append(MdObjectHandler.of(p).id).append("\"/>");
				sb.append("</").append(a.getKey()).append('>');
			}
			sb.append("</").append(h.type).append('>');
		}
		StringHolder out = new StringHolder();
		util.handle().UpdateMetadata(sb.append("</Metadata>").toString(), out, MdOMIUtil.NAMESPACE, UPDATE_FLAGS, "");
		for (Node n = util.parseXML(out.value).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).hasAttribute("ObjectRef"))
			{
				CMetadata o = objects.remove(((Element) n).getAttribute("ObjectRef"));
				if (o != null)
				{
					MdObjectHandler.of(o).id = ((Element) n).getAttribute("Id");
					objects.put(MdObjectHandler.of(o).id, o);
				}
			}
		for (MdObjectHandler h : todo)
		{
			h.changed.clear();
			for (Map.Entry<String, AssociationList> a : h.assocs.entrySet())
				h.saved.put(a.getKey(), MdObjectHandler.ids(a.getValue()));
		}
	}

	/** Adds an object with pending changes, and the new objects its associations name, once. */
	private static void collect(MdObjectHandler h, List<MdObjectHandler> todo)
	{
		if (h.deleted || todo.contains(h) || !h.dirty())
			return;
		todo.add(h);
		for (AssociationList l : h.assocs.values())
			for (Object p : l)
				if (MdObjectHandler.of(p).isNew())
					collect(MdObjectHandler.of(p), todo);
	}
}
