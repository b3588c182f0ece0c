// Stand-in, written from the project's callers: the metadata client's request utilities, built
// on the connection's IOMI handle.
package com.ralnoro.metadata.remote;

import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.omg.CORBA.StringHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.ralnoro.meta.SASOMI.IOMI;

public class MdOMIUtil
{
	/** The objects namespace of the server. */
	static final String NAMESPACE = "SAS";

	private final MdFactory factory;

	MdOMIUtil(MdFactory factory)
	{
		this.factory = factory;
	}

	/** The connection's IOMI handle; not connected is an MdException. */
	public IOMI handle() throws MdException, RemoteException
	{
		IOMI omi = factory.getConnection().getCMRHandle();
		if (omi == null)
			throw new MdException("Not connected to a metadata server");
		return omi;
	}

	/** Parses an XML string into a DOM document. */
	public Document parseXML(String xml) throws MdException, RemoteException
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}
		catch (Exception e)
		{
			throw new MdException(e);
		}
	}

	/**
	 * Makes a string safe inside an XML attribute: quotes, ampersand, angle brackets, CR, LF,
	 * TAB and backslash become numeric character references.
	 */
	public String cleanStringForXML(String s) throws RemoteException
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
		{
			if ("\"'&<>\r\n\t\\".indexOf(c) >= 0)
				sb.append("&#").append((int) c).append(';');
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Asks the server for the objects of a type in a repository (options carry the XMLSelect
	 * search and the templates) and loads them into the store.
	 */
	public List getMetadataObjectsSubset(MdStore store, String reposId, String type, int flags, String options, boolean unused) throws RemoteException, MdException
	{
		StringHolder out = new StringHolder();
		handle().GetMetadataObjects(reposId, type, out, NAMESPACE, flags, options == null ? "" : options);
		List<CMetadata> list = new ArrayList<>();
		Element root = parseXML(out.value).getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add(((MdObjectStore) store).load((Element) n));
		return list;
	}

	/** The objects of a type in a repository, as getMetadataObjectsSubset with six arguments. */
	public List getMetadataObjectsSubset(MdStore store, String reposId, String type, int flags, String options) throws RemoteException, MdException
	{
		return getMetadataObjectsSubset(store, reposId, type, flags, options, false);
	}

	/** Sends a DoRequest request to the server and parses its reply. */
	public Document DoRequest(String request) throws RemoteException, MdException
	{
		StringHolder out = new StringHolder();
		handle().DoRequest(request, out);
		return parseXML(out.value);
	}

	/** Deletes an object; the list holds the ids deleted, empty when the server holds no such object. */
	public List deleteMetadataObject(String type, String id) throws RemoteException, MdException
	{
		return deleteMetadataObject(type, id, null);
	}

	/** Deletes an object and, by the delete template (when not null), what belongs to it. */
	public List deleteMetadataObject(String type, String id, String template) throws RemoteException, MdException
	{
		return delete("<" + type + " Id=\"" + id + "\"/>", template);
	}

	/** Deletes the objects of a map of id to type. */
	public List deleteMetadataObjects(Map idToType) throws RemoteException, MdException
	{
		StringBuilder sb = new StringBuilder();
		for (Object e : idToType.entrySet())
			sb.append('<').append(((Map.Entry) e).getValue()).append(" Id=\"").append(((Map.Entry) e).getKey()).append("\"/>");
		return delete(sb.toString(), null);
	}

	/** Deletes objects of a store (written as they are on the server) and forgets them there. */
	List deleteObjects(List<?> objects, String template) throws RemoteException, MdException
	{
		StringBuilder sb = new StringBuilder();
		for (Object o : new ArrayList<>(objects))
		{
			MdObjectHandler h = MdObjectHandler.of(o);
			if (!h.deleted)
				h.store.delete((CMetadata) o);
			if (!h.isNew())
				sb.append('<').append(h.type).append(" Id=\"").append(h.id).append("\"/>");
		}
		return sb.length() == 0 ? new ArrayList<>() : delete(sb.toString(), template);
	}

	/**
	 * DeleteMetadata of the objects given as elements; with a template, flag 4 and the template as
	 * options: the server also deletes the partners the template names for each object's type
	 * (a partner whose type element says TemplateExpand="connect" or "no" is only disconnected).
	 */
	private List delete(String objects, String template) throws RemoteException, MdException
	{
		StringHolder out = new StringHolder();
		boolean t = template != null && !template.isEmpty();
		handle().DeleteMetadata("<Metadata>" + objects + "</Metadata>", out, NAMESPACE, MdObjectStore.UPDATE_FLAGS | (t ? 4 : 0), t ? template : "");
		List<String> ids = new ArrayList<>();
		for (Node n = parseXML(out.value).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				ids.add(((Element) n).getAttribute("Id"));
		return ids;
	}

	/** The id of the repository registered as the Foundation, or null when there is none. */
	public String getFoundationReposID() throws RemoteException, MdException
	{
		StringHolder out = new StringHolder();
		handle().GetMetadataObjects("A0000001.A0000001", "RepositoryBase", out, "REPOS", 128, "<XMLSelect search=\"*[@RepositoryType='FOUNDATION']\"/>");
		Node n = parseXML(out.value).getDocumentElement().getFirstChild();
		return n instanceof Element ? ((Element) n).getAttribute("Id") : null;
	}

	/**
	 * Loads an object into the store with every attribute and the association roles that the list
	 * and the template's element for the type name; null when the server holds no such object.
	 */
	public CMetadata getMetadataAllDepths(MdObjectStore store, String type, String id, List attributes, List associations, String template, int flags) throws RemoteException, MdException
	{
		StringBuilder in = new StringBuilder("<").append(type).append(" Id=\"").append(id).append("\">");
		for (Object role : associations == null ? List.of() : associations)
			in.append('<').append(role).append("/>");
		Element t = template == null || template.isEmpty() ? null : parseXML(template).getDocumentElement();
		for (Node n = t == null ? null : t.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeName().equals(type))
				for (Node r = n.getFirstChild(); r != null; r = r.getNextSibling())
					if (r instanceof Element)
						in.append('<').append(r.getNodeName()).append("/>");
		StringHolder out = new StringHolder();
		handle().GetMetadata(in.append("</").append(type).append('>').toString(), out, NAMESPACE, 1, "");
		Node reply = parseXML(out.value).getFirstChild();
		return reply instanceof Element ? store.load((Element) reply) : null;
	}

	/**
	 * The objects of a map of id to type as maps, kept in no store: Id, Name, MetadataObjectType
	 * and the attributes the template's element for the type names (as strings), and each
	 * association role it names as a list of the partners' maps. With no template (flag 1) every
	 * attribute and every association the object holds. One GetMetadata per object; an object the
	 * server does not hold is left out. Flag 16384 (all repositories) changes nothing: the server
	 * always answers the partners in every repository.
	 */
	public List getMetadataNoCache(Map idToType, String template, int flags) throws RemoteException, MdException
	{
		Element templates = template == null || template.isEmpty() ? null : parseXML(template).getDocumentElement();
		List<Map<String, Object>> list = new ArrayList<>();
		for (Object o : idToType.entrySet())
		{
			String id = (String) ((Map.Entry) o).getKey(), type = (String) ((Map.Entry) o).getValue();
			StringBuilder in = new StringBuilder("<").append(type).append(" Id=\"").append(id).append('"');
			StringBuilder roles = new StringBuilder();
			for (Node t = templates == null ? null : templates.getFirstChild(); t != null; t = t.getNextSibling())
				if (t.getNodeName().equals(type))
				{
					NamedNodeMap attrs = t.getAttributes();
					for (int i = 0; i < attrs.getLength(); i++)
						in.append(' ').append(attrs.item(i).getNodeName()).append("=\"\"");
					for (Node r = t.getFirstChild(); r != null; r = r.getNextSibling())
						if (r instanceof Element)
							roles.append('<').append(r.getNodeName()).append("/>");
				}
			StringHolder out = new StringHolder();
			handle().GetMetadata(in.append('>').append(roles).append("</").append(type).append('>').toString(), out, NAMESPACE, templates == null ? 3 : 0, "");
			Node reply = parseXML(out.value).getFirstChild();
			if (reply instanceof Element)
				list.add(map((Element) reply));
		}
		return list;
	}

	/** An object element of a reply as a map: its attributes, MetadataObjectType and its roles as lists of maps. */
	private static Map<String, Object> map(Element e)
	{
		Map<String, Object> m = new HashMap<>();
		m.put("MetadataObjectType", e.getTagName());
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			m.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		for (Node r = e.getFirstChild(); r != null; r = r.getNextSibling())
			if (r instanceof Element)
			{
				List<Map<String, Object>> partners = new ArrayList<>();
				for (Node p = r.getFirstChild(); p != null; p = p.getNextSibling())
					if (p instanceof Element)
						partners.add(map((Element) p));
				m.put(r.getNodeName(), partners);
			}
		return m;
	}

	/**
	 * The objects of a type in a repository that the options select, as maps holding Id, Name and
	 * MetadataObjectType; nothing is kept in a store.
	 */
	public List getMetadataObjectsNoCache(String type, String reposId, String options, int flags) throws RemoteException, MdException
	{
		StringHolder out = new StringHolder();
		handle().GetMetadataObjects(reposId, type, out, NAMESPACE, flags, options == null ? "" : options);
		List<Map<String, String>> list = new ArrayList<>();
		Element root = parseXML(out.value).getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
			{
				Map<String, String> m = new HashMap<>();
				m.put("Id", ((Element) n).getAttribute("Id"));
				m.put("Name", ((Element) n).getAttribute("Name"));
				m.put("MetadataObjectType", n.getNodeName());
				list.add(m);
			}
		return list;
	}

	/** "/" and the names of the folders down to the folder (its first ParentTrees each); a folder met twice ends it. */
	public String getObjectPath(MdObjectStore store, Tree folder, boolean unused) throws RemoteException
	{
		StringBuilder path = new StringBuilder();
		Set<String> seen = new HashSet<>();
		for (Tree t = folder; t != null && seen.add(t.getFQID()); t = t.getParentTrees().isEmpty() ? null : (Tree) t.getParentTrees().get(0))
			path.insert(0, "/" + t.getName());
		return path.toString();
	}

	/** The ids of the repositories registered on the server (the RepositoryBase objects of its manager). */
	public List getRepositories() throws RemoteException, MdException
	{
		StringHolder out = new StringHolder();
		handle().GetMetadataObjects("A0000001.A0000001", "RepositoryBase", out, "REPOS", 0, "");
		List<String> ids = new ArrayList<>();
		for (Node n = parseXML(out.value).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				ids.add(((Element) n).getAttribute("Id"));
		return ids;
	}

	/**
	 * Fills the maps with the attributes (name to "String") and the association roles (name to
	 * the partner types) of a type, as the server knows them (DoRequest GetTypeProperties).
	 */
	public void getTypeProperties(String type, Map attributes, Map associations) throws RemoteException, MdException
	{
		StringHolder out = new StringHolder();
		handle().DoRequest("<GetTypeProperties Type=\"" + type + "\"/>", out);
		Element root = parseXML(out.value).getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				(n.getNodeName().equals("Attribute") ? attributes : associations).put(((Element) n).getAttribute("Name"), ((Element) n).getAttribute("Type"));
	}

	/** Writes the attributes of the objects given as elements (UpdateMetadata). */
	public void updateMetadata(String xml) throws RemoteException, MdException
	{
		handle().UpdateMetadata(xml, new StringHolder(), NAMESPACE, MdObjectStore.UPDATE_FLAGS, "");
	}
}
