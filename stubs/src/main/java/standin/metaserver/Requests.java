// Stand-in metadata server (not the real product): answers the IOMI requests from the store.
//
// Flags, as the project's use of them implies (section "Flag values" of the reference):
//   4    use the Templates of the options: each object comes with the attributes its type's
//        template element names;
//   128  apply the XMLSelect search of the options (without it every object of the type
//        answers);
//   256, 8192  incremental retrieval and the foundation-wide search: the stand-in answers from
//        the one repository named, in one reply, and ignores them.
//   1    GetMetadata: every attribute of the object (and of the partners it lists);
//   2    GetMetadata: also every association role the object holds partners in;
//   16   GetMetadataObjects: objects of the subtypes of the type too (SUBTYPES);
// GetMetadata with flags 0 answers with the attributes the request element names; a child
// element of the request (or of a type's template) names an association role: the reply lists
// the partners in it, each with the attributes its own type's template names.
// UpdateMetadata and DeleteMetadata take a <Metadata> element or a run of object elements; an
// object is named by Id (or ID). DeleteMetadata with flag 4 applies the delete template given as
// the options (<Template> or <Templates> of type elements): the partners in each role the
// object's type element names are deleted with it, and only disconnected when the partner's
// type element under the role says TemplateExpand="connect" or "no".
// DoRequest: ExtractMetadata is answered by Extract, DeployMetadata and DeleteMetadata by Deploy,
// ReplicateMetadata (and GetMetadata of the RepositoryMgrBase) by Replicate, the requests of the
// Assoc and Files tools by VerifyRequests.
package standin.metaserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

final class Requests
{
	static final String REPOS_NS = "REPOS";
	/** The subtypes of the types the project asks for with flag 16. */
	private static final Map<String, List<String>> SUBTYPES = Map.of("Identity", List.of("Person", "IdentityGroup"));

	private final Store store;

	Requests(Store store)
	{
		this.store = store;
	}

	/**
	 * The object named by the request element's type and Id, with the attributes the element
	 * names (Id first, then Name). An object that is not there is answered with a comment and an
	 * empty element of the type: the client reads a reply whose first node is not an element as
	 * "not found".
	 */
	String getMetadata(String in, String ns, int flags, String options) throws RequestException
	{
		Element req = Xml.parse(in);
		String type = req.getTagName(), id = req.getAttribute("Id");
		if (REPOS_NS.equals(ns) && type.equals("RepositoryMgrBase"))
			return Replicate.manager(store, req);
		MdObj o = store.find(id);
		if (o == null || !o.type.equals(type))
			return "<!-- No " + type + " with Id " + id.replace("--", "") + " --><" + type + "/>";
		if ((flags & 2) != 0)
			for (Map.Entry<String, List<String>> a : o.assocs.entrySet())
				if (!a.getValue().isEmpty() && Xml.child(req, a.getKey()) == null)
					req.appendChild(req.getOwnerDocument().createElement(a.getKey()));
		StringBuilder sb = new StringBuilder();
		write(sb, o, req, (flags & 1) != 0, null, new ArrayList<>());
		return sb.toString();
	}

	/**
	 * The objects of a type in a repository (namespace REPOS: the RepositoryBase objects of the
	 * repository manager) as {@code <Objects>}, or {@code <Objects/>} when none matches. Each object
	 * starts a line with Id directly followed by Name; its other attributes follow on the next
	 * line, inside the tag, so that the reply has no text between elements.
	 */
	String getMetadataObjects(String reposId, String type, String ns, int flags, String options) throws RequestException
	{
		Collection<MdObj> pool;
		if (REPOS_NS.equals(ns) && Store.MANAGER_ID.equals(reposId))
			pool = store.repositories.values();
		else
		{
			Map<String, MdObj> objs = store.objects(reposId);
			if (objs == null)
				throw new RequestException("No repository " + reposId);
			pool = objs.values();
		}
		Element opts = Xml.parse("<Options>" + (options == null ? "" : options) + "</Options>");
		Element select = Xml.child(opts, "XMLSelect");
		String search = (flags & 128) == 0 || select == null ? null
			: select.hasAttribute("search") ? select.getAttribute("search") : select.getAttribute("Search");
		Element template = (flags & 4) == 0 ? null : Xml.child(Xml.child(opts, "Templates"), type);
		StringBuilder sb = new StringBuilder();
		Element templates = Xml.child(opts, "Templates");
		for (MdObj o : pool)
			if ((o.type.equals(type) || (flags & 16) != 0 && SUBTYPES.getOrDefault(type, List.of()).contains(o.type)) && Select.matches(search, o, store))
				write(sb, o, template, false, templates, new ArrayList<>());
		return sb.length() == 0 ? "<Objects/>" : "<Objects>" + sb + "</Objects>";
	}

	/**
	 * An object's element: Id and Name, then each attribute named (every one with all) on a line
	 * of its own; then, for each child element of attrs, that association role with the partners,
	 * written with their own type's element of templates (an object already on the path is
	 * written with Id and Name only).
	 */
	private void write(StringBuilder sb, MdObj o, Element attrs, boolean all, Element templates, List<String> path)
	{
		sb.append('<').append(o.type);
		Xml.attr(sb, "Id", o.id);
		Xml.attr(sb, "Name", o.attr("Name"));
		NamedNodeMap names = attrs == null ? null : attrs.getAttributes();
		for (int i = 0; names != null && i < names.getLength(); i++)
		{
			String name = ((Attr) names.item(i)).getName();
			if (!name.equals("Id") && !name.equals("Name") && !all)
				Xml.attr(sb.append('\n'), name, o.attr(name));
		}
		if (all)
			for (Map.Entry<String, String> a : o.attrs.entrySet())
				if (!a.getKey().equals("Name"))
					Xml.attr(sb.append('\n'), a.getKey(), a.getValue());
		List<Element> roles = Xml.children(attrs);
		if (roles.isEmpty())
		{
			sb.append("\n/>");
			return;
		}
		sb.append('>');
		path.add(o.id);
		for (Element role : roles)
		{
			sb.append("\n<").append(role.getTagName()).append('>');
			for (String id : o.assoc(role.getTagName()))
			{
				MdObj p = store.find(id);
				if (p != null)
					write(sb.append('\n'), p, path.contains(p.id) ? null : Xml.child(templates, p.type), all, templates, path);
			}
			sb.append("</").append(role.getTagName()).append('>');
		}
		path.remove(path.size() - 1);
		sb.append("</").append(o.type).append('>');
	}

	/** The object elements of an UpdateMetadata or DeleteMetadata request. */
	private static List<Element> objects(String in) throws RequestException
	{
		String t = in.strip();
		return Xml.children(Xml.parse(t.startsWith("<Metadata") ? t : "<Metadata>" + t + "</Metadata>"));
	}

	private static String id(Element e)
	{
		return e.hasAttribute("Id") ? e.getAttribute("Id") : e.hasAttribute("ObjectRef") ? e.getAttribute("ObjectRef") : e.getAttribute("ID");
	}

	/**
	 * Writes objects: in the REPOS namespace the attributes of RepositoryBase objects; otherwise
	 * new objects (id "$<repository short id>.<n>", answered with their real id as
	 * <Type Id="..." ObjectRef="$..."/>), attributes, and each association role given with
	 * Replace="Y", which then holds exactly the partners listed (the inverse roles follow).
	 */
	String updateMetadata(String in, String ns, int flags, String options) throws RequestException
	{
		List<Element> list = objects(in);
		StringBuilder reply = new StringBuilder("<Metadata>");
		if (REPOS_NS.equals(ns))
		{
			for (Element e : list)
			{
				MdObj r = store.repository(id(e));
				if (r == null)
					throw new RequestException("No repository " + id(e));
				setAttributes(r, e);
			}
			store.commit(null);
			return reply.append("</Metadata>").toString();
		}
		UniqueNames.check(store, list);
		Map<String, MdObj> created = new LinkedHashMap<>();
		for (Element e : list)
			if (id(e).startsWith("$"))
			{
				String shortId = id(e).substring(1, id(e).indexOf('.'));
				if (store.objects(shortId) == null)
					throw new RequestException("No repository " + shortId);
				MdObj o = new MdObj(store.newId(shortId), e.getTagName());
				store.objects(shortId).put(o.id, o);
				created.put(id(e), o);
				Xml.attr(reply.append('<').append(o.type), "Id", o.id);
				Xml.attr(reply, "ObjectRef", id(e)).append("/>");
			}
		Set<String> changed = new LinkedHashSet<>();
		for (Element e : list)
		{
			MdObj o = created.containsKey(id(e)) ? created.get(id(e)) : store.find(id(e));
			if (o == null)
				throw new RequestException("No " + e.getTagName() + " with Id " + id(e));
			setAttributes(o, e);
			changed.add(o.reposShortId());
			for (Element role : Xml.children(e))
			{
				String name = role.getTagName();
				if (Roles.inverse(name) == null)
					throw new RequestException("Unknown association " + name + " of " + o.type);
				List<MdObj> partners = new ArrayList<>();
				for (Element p : Xml.children(role))
				{
					MdObj other = created.containsKey(id(p)) ? created.get(id(p)) : store.find(id(p));
					if (other == null)
						throw new RequestException("No " + p.getTagName() + " with Id " + id(p));
					partners.add(other);
					changed.add(other.reposShortId());
				}
				if (role.getAttribute("Replace").equals("Y"))
					for (String old : new ArrayList<>(o.assoc(name)))
						if (store.find(old) != null)
						{
							Store.unlink(o, name, store.find(old));
							changed.add(store.find(old).reposShortId());
						}
				for (MdObj other : partners)
					Store.link(o, name, other);
			}
		}
		for (String s : changed)
			store.commit(s);
		return reply.append("</Metadata>").toString();
	}

	private static void setAttributes(MdObj o, Element e)
	{
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			String name = attrs.item(i).getNodeName();
			if (!name.equals("Id") && !name.equals("ID") && !name.equals("ObjectRef"))
				o.attrs.put(name, attrs.item(i).getNodeValue());
		}
	}

	/**
	 * Deletes the objects listed (one the store does not hold is skipped) and answers with an
	 * element for each object deleted; with flag 4 the options' delete template applies.
	 */
	String deleteMetadata(String in, String ns, int flags, String options) throws RequestException
	{
		Element template = (flags & 4) == 0 || options == null || options.isBlank() ? null : Xml.parse(options);
		Set<MdObj> doomed = new LinkedHashSet<>();
		for (Element e : objects(in))
		{
			MdObj o = store.find(id(e));
			if (o != null && !store.repositories.containsKey(o.id))
				collect(o, template, doomed);
		}
		StringBuilder reply = new StringBuilder("<Metadata>");
		Set<String> changed = new LinkedHashSet<>();
		for (MdObj o : doomed)
		{
			for (List<String> ids : o.assocs.values())
				for (String id : ids)
					if (store.find(id) != null)
						changed.add(store.find(id).reposShortId());
			store.remove(o);
			changed.add(o.reposShortId());
			Xml.attr(reply.append('<').append(o.type), "Id", o.id).append("/>");
		}
		for (String s : changed)
			store.commit(s);
		return reply.append("</Metadata>").toString();
	}

	/** The object and, by the delete template, the partners deleted with it. */
	private void collect(MdObj o, Element template, Set<MdObj> doomed) throws RequestException
	{
		if (!doomed.add(o))
			return;
		for (Element role : Xml.children(Xml.child(template, o.type)))
			for (String id : DeleteTemplates.partners(o, role.getTagName()))
			{
				MdObj p = store.find(id);
				if (p == null)
					continue;
				List<Element> types = Xml.children(role);
				Element t = DeleteTemplates.partnerElement(store, role, p);
				if (types.isEmpty() || t != null && !t.getAttribute("TemplateExpand").matches("connect|no"))
					collect(p, template, doomed);
			}
	}

	/** DoRequest: the request's root element names it. */
	String doRequest(String in) throws RequestException
	{
		Element req = Xml.parse(in);
		if (req.getTagName().equals("ExtractMetadata"))
			return new Extract(store, req).build();
		if (req.getTagName().equals("DeployMetadata"))
			return new Deploy(store, req).deploy();
		if (req.getTagName().equals("DeleteMetadata"))
			return new Deploy(store, req).delete();
		if (req.getTagName().equals("ReplicateMetadata"))
			return new Replicate(store, req).replicate();
		if (req.getTagName().equals("GetTypeProperties"))
			return TypeProperties.answer(store, req);
		if (VerifyRequests.NAMES.contains(req.getTagName()))
			return new VerifyRequests(store, req).answer();
		throw new RequestException(req.getTagName() + " is not handled yet");
	}
}
