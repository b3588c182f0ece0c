// Stand-in metadata server (not the real product), written from the project's callers: the
// DoRequest DeployMetadata and DeleteMetadata requests of the deployment program.
//
// DeployMetadata is the extract document (see Extract) with its root renamed, <ToReposId> naming
// the target repository and the DeployMap filled in by the program. Each object of TransportXml is
// created in the target repository with a new id and its attributes; then
//  - Deploy_Action of a top-level object (DeployMap/Objects): "No" leaves out the object and the
//    transported objects its ExtractTemplate reaches (unless a deployed top-level object reaches
//    them too); "Update" writes the attributes onto the target object that Deploy_Id names, which
//    keeps its id and associations; "Replace" does the same after clearing that object's
//    attributes and deleting the objects its template reaches in the target; none or "" creates;
//  - Substitutions: each element's attributes other than Id, TLObjN and DirTLObjN (so Name too)
//    are set on the deployed copy of the object with that Id;
//  - MdAssoc: associates the deployed successor under SuccRole with the predecessor: the deployed
//    copy of a transported object, or the Deploy_Id object of the connection point with that Id.
//    A connection point without Deploy_Id, or with Deploy_Action="Ignore", gets no association.
//    An association listed from both sides is made once (Store.link).
// The request's Flags (what the extract holds, or'ed with 524288, leave out security objects, when
// the caller asks for it) change nothing: the stand-in holds no security objects.
// Answer: each deployed object with its new Id, Name and the Source_Id it came from:
//   <DeployMetadata><Metadata><Objects><Job Id="new" Name=".." Source_Id="old"/>...</Objects>
//   </Metadata><ToReposId>..</ToReposId></DeployMetadata>
//
// DeleteMetadata names the objects in Metadata (<Type Id=".." [TemplateName=".."]/>) and their
// repository in ReposId; each is deleted with its associations. Flags: 4 (template) also deletes
// the objects of that repository that the Options/ExtractTemplates template named by TemplateName
// reaches from it; 268435456, 134217728 and 1024 come with every delete the program sends and
// change nothing here. An object that is not in that repository fails the request before anything
// is deleted. Answer: <DeleteMetadata><Metadata><Objects><Job Id=".." Name=".."/>...</Objects>
// </Metadata><ReposId>..</ReposId></DeleteMetadata>.
package standin.metaserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

final class Deploy
{
	private final Store store;
	private final Element req;

	Deploy(Store store, Element req)
	{
		this.store = store;
		this.req = req;
	}

	String deploy() throws RequestException
	{
		String reposId = Xml.text(req, "ToReposId", null);
		Map<String, MdObj> target = store.objects(reposId);
		if (target == null || store.repository(reposId) == null)
			throw new RequestException("DeployMetadata: no target repository " + reposId);
		Element metadata = Xml.child(req, "Metadata"), map = Xml.child(metadata, "DeployMap");
		// the transport as objects under their source ids, associated as the MdAssoc elements say
		Map<String, MdObj> transport = new LinkedHashMap<>();
		List<Element> assocs = new ArrayList<>();
		for (Element e : Xml.children(Xml.child(metadata, "TransportXml")))
			if (e.getTagName().equals("MdAssoc"))
				assocs.add(e);
			else
				transport.put(e.getAttribute("Id"), attrs(new MdObj(e.getAttribute("Id"), e.getTagName()), e, "Id"));
		for (Element a : assocs)
		{
			if (Roles.inverse(a.getAttribute("SuccRole")) == null)
				throw new RequestException("DeployMetadata: unknown role " + a.getAttribute("SuccRole"));
			MdObj succ = transport.get(a.getAttribute("SuccId"));
			if (succ != null)
				succ.assoc(a.getAttribute("SuccRole")).add(a.getAttribute("PredId"));
		}
		// the plan: objects left out, existing targets of Update and Replace, connection targets
		Map<String, Element> templates = Extract.templates(req);
		Set<String> kept = new LinkedHashSet<>(), left = new LinkedHashSet<>();
		Map<String, Element> tops = new HashMap<>();
		Map<String, MdObj> existing = new HashMap<>();
		for (Element top : Xml.children(Xml.child(map, "Objects")))
		{
			MdObj o = transport.get(top.getAttribute("Id"));
			if (o == null)
				throw new RequestException("DeployMetadata: the top-level object " + top.getAttribute("Id") + " is not in the TransportXml");
			String action = top.getAttribute("Deploy_Action");
			Set<String> reached = new LinkedHashSet<>();
			Extract.reach(transport::get, o, templates.get(top.getAttribute("ExtractTemplate")), reached);
			(action.equalsIgnoreCase("No") ? left : kept).addAll(reached);
			tops.put(o.id, top);
			if (action.equalsIgnoreCase("Update") || action.equalsIgnoreCase("Replace"))
			{
				MdObj t = target.get(top.getAttribute("Deploy_Id"));
				if (t == null || !t.type.equals(o.type))
					throw new RequestException("DeployMetadata: " + action + " of " + o.id + " needs the Deploy_Id of a " + o.type + " in " + reposId);
				existing.put(o.id, t);
			}
		}
		left.removeAll(kept);
		Map<String, MdObj> connections = new HashMap<>();
		for (Element c : Xml.children(Xml.child(map, "Connections")))
			if (!c.getAttribute("Deploy_Id").isEmpty() && !c.getAttribute("Deploy_Action").equalsIgnoreCase("Ignore"))
			{
				MdObj t = store.find(c.getAttribute("Deploy_Id"));
				if (t == null)
					throw new RequestException("DeployMetadata: the connection point " + c.getAttribute("Id") + " maps to " + c.getAttribute("Deploy_Id") + ", which is not there");
				connections.put(c.getAttribute("Id"), t);
			}

		Map<String, MdObj> made = new LinkedHashMap<>();
		for (MdObj s : transport.values())
		{
			if (left.contains(s.id))
				continue;
			MdObj t = existing.get(s.id);
			if (t == null)
				target.put((t = new MdObj(store.newId(Store.shortId(reposId)), s.type)).id, t);
			else if (tops.get(s.id).getAttribute("Deploy_Action").equalsIgnoreCase("Replace"))
			{
				Set<String> old = new LinkedHashSet<>();
				Extract.reach(target::get, t, templates.get(tops.get(s.id).getAttribute("ExtractTemplate")), old);
				old.remove(t.id);
				for (String id : old)
					store.remove(target.get(id));
				t.attrs.clear();
			}
			t.attrs.putAll(s.attrs);
			made.put(s.id, t);
		}
		for (Element sub : Xml.children(Xml.child(map, "Substitutions")))
			if (made.containsKey(sub.getAttribute("Id")))
				attrs(made.get(sub.getAttribute("Id")), sub, "Id", "TLObjN", "DirTLObjN");
		for (Element a : assocs)
		{
			MdObj succ = made.get(a.getAttribute("SuccId"));
			MdObj pred = transport.containsKey(a.getAttribute("PredId")) ? made.get(a.getAttribute("PredId")) : connections.get(a.getAttribute("PredId"));
			if (succ != null && pred != null)
				Store.link(succ, a.getAttribute("SuccRole"), pred);
		}
		save();

		StringBuilder sb = new StringBuilder("<DeployMetadata><Metadata><Objects>");
		for (Map.Entry<String, MdObj> m : made.entrySet())
			Xml.attr(Xml.attr(Xml.attr(sb.append('<').append(m.getValue().type), "Id", m.getValue().id), "Name", m.getValue().attr("Name")), "Source_Id", m.getKey()).append("/>");
		return sb.append("</Objects></Metadata><ToReposId>").append(reposId).append("</ToReposId></DeployMetadata>").toString();
	}

	String delete() throws RequestException
	{
		String reposId = Xml.text(req, "ReposId", null);
		Map<String, MdObj> objs = store.objects(reposId);
		if (objs == null || store.repository(reposId) == null)
			throw new RequestException("DeleteMetadata: no repository " + reposId);
		int flags;
		try
		{
			flags = Integer.parseInt(Xml.text(req, "Flags", "0"));
		}
		catch (NumberFormatException e)
		{
			throw new RequestException("DeleteMetadata: Flags is not a number");
		}
		Map<String, Element> templates = Extract.templates(req);
		Set<String> gone = new LinkedHashSet<>();
		for (Element e : Xml.children(Xml.child(req, "Metadata")))
		{
			MdObj o = objs.get(e.getAttribute("Id"));
			if (o == null || !o.type.equals(e.getTagName()))
				throw new RequestException("DeleteMetadata: no " + e.getTagName() + " with Id " + e.getAttribute("Id") + " in " + reposId);
			Extract.reach(objs::get, o, (flags & 4) == 0 ? null : templates.get(e.getAttribute("TemplateName")), gone);
		}
		StringBuilder sb = new StringBuilder("<DeleteMetadata><Metadata><Objects>");
		for (String id : gone)
		{
			MdObj o = objs.get(id);
			Xml.attr(Xml.attr(sb.append('<').append(o.type), "Id", o.id), "Name", o.attr("Name")).append("/>");
			store.remove(o);
		}
		save();
		return sb.append("</Objects></Metadata><ReposId>").append(reposId).append("</ReposId></DeleteMetadata>").toString();
	}

	/** Sets on o the attributes of e, except those named. */
	private static MdObj attrs(MdObj o, Element e, String... except)
	{
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			if (!List.of(except).contains(attrs.item(i).getNodeName()))
				o.attrs.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		return o;
	}

	private void save() throws RequestException
	{
		try
		{
			store.saveAll();
		}
		catch (IOException e)
		{
			throw new RequestException("The repositories could not be saved: " + e.getMessage());
		}
	}
}
