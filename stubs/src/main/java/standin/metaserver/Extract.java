// Stand-in metadata server (not the real product), written from the project's callers: the
// extract document for a DoRequest ExtractMetadata request, in the form the deployment program
// reads it (DeploymentMapping, DeployMetadata, DeleteMetadata, the validation handler):
//
//   <ExtractMetadata><Metadata><DeployMap>
//       <ReposMap><RepositoryBase Id Name Deploy_Id="" Deploy_Name=""/>...</ReposMap>
//       <Objects><Type Id Name [PublicType] ExtractTemplate TLObjN="n" Search="*[@Name='..']"/>...</Objects>
//       <Connections><Type Id Name Search TLObjN="n" or "[n m]" Deploy_Id=""/>...</Connections>
//       <Substitutions><Type Id Name TLObjN="n"/>...</Substitutions>
//     </DeployMap><TransportXml PlatformVersion="..">objects, then MdAssoc elements</TransportXml>
//   </Metadata><ReposId>..</ReposId><Ns>..</Ns><Flags>..</Flags><Options>..</Options></ExtractMetadata>
//
// The top-level objects are the elements of the request's Metadata, found by Id and numbered 1,
// 2, ... (TLObjN) in that order. Each names by TemplateName (or ExtractTemplate) an
// Options/ExtractTemplates/ExtractTemplate by its Type. Every element of that template is a type
// whose child elements name the roles to follow; the objects reached are transported too and
// followed by the template's element for their own type. Without a template only the object goes
// (its ExtractTemplate is then "Default"). The objects associated with a transported object but
// not transported are the connection points. One MdAssoc is written per transported object, role
// and associated object, with the transported object as successor (SuccRole is its role,
// PredRole the inverse), so an association between two transported objects appears twice.
// The request's Flags (4 from the program's built requests, or what a user's file holds) do not
// change the extract, which always follows the templates; the value is copied into the extract.
// ReposId, Ns and Options are copied from the request too.
package standin.metaserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Extract
{
	/** The version the stand-in reports; the program asks for 9.1.3.3 or later. */
	static final String PLATFORM_VERSION = "9.1.3.3";

	private final Store store;
	private final Element req;
	/** The transported objects by id, each with the top-level numbers whose templates reach it. */
	private final Map<String, Set<Integer>> transported = new LinkedHashMap<>();

	Extract(Store store, Element req)
	{
		this.store = store;
		this.req = req;
	}

	String build() throws RequestException
	{
		Map<String, Element> templates = templates(req);
		List<MdObj> top = new ArrayList<>();
		List<String> topTemplates = new ArrayList<>();
		for (Element e : Xml.children(Xml.child(req, "Metadata")))
		{
			String id = e.hasAttribute("Id") ? e.getAttribute("Id") : e.getAttribute("id");
			MdObj o = store.find(id);
			if (o == null || !o.type.equals(e.getTagName()))
				throw new RequestException("ExtractMetadata: no " + e.getTagName() + " with Id " + id);
			if (top.contains(o))
				continue;
			String t = e.hasAttribute("TemplateName") ? e.getAttribute("TemplateName") : e.getAttribute("ExtractTemplate");
			top.add(o);
			topTemplates.add(t.isEmpty() ? "Default" : t);
			Set<String> reached = new LinkedHashSet<>();
			reach(store::find, o, templates.get(t), reached);
			for (String r : reached)
				transported.computeIfAbsent(r, k -> new TreeSet<>()).add(top.size());
		}
		if (top.isEmpty())
			throw new RequestException("ExtractMetadata: the Metadata names no object");

		Map<String, Set<Integer>> connections = new LinkedHashMap<>();
		Set<String> repos = new LinkedHashSet<>();
		for (Map.Entry<String, Set<Integer>> t : transported.entrySet())
		{
			repos.add("A0000001." + t.getKey().substring(0, t.getKey().indexOf('.')));
			for (List<String> ids : store.find(t.getKey()).assocs.values())
				for (String id : ids)
					if (!transported.containsKey(id) && store.find(id) != null)
					{
						connections.computeIfAbsent(id, k -> new TreeSet<>()).addAll(t.getValue());
						repos.add("A0000001." + id.substring(0, id.indexOf('.')));
					}
		}

		StringBuilder sb = new StringBuilder("<ExtractMetadata><Metadata><DeployMap><ReposMap>");
		for (String r : repos)
		{
			MdObj rb = store.repository(r);
			Xml.attr(Xml.attr(Xml.attr(Xml.attr(sb.append("<RepositoryBase"), "Id", r), "Name", rb == null ? "" : rb.attr("Name")), "Deploy_Id", ""), "Deploy_Name", "").append("/>");
		}
		sb.append("</ReposMap><Objects>");
		for (int i = 0; i < top.size(); i++)
		{
			MdObj o = top.get(i);
			start(sb, o);
			if (!o.attr("PublicType").isEmpty())
				Xml.attr(sb, "PublicType", o.attr("PublicType"));
			Xml.attr(Xml.attr(Xml.attr(sb, "ExtractTemplate", topTemplates.get(i)), "TLObjN", "" + (i + 1)), "Search", search(o)).append("/>");
		}
		sb.append("</Objects><Connections>");
		for (Map.Entry<String, Set<Integer>> c : connections.entrySet())
		{
			Set<Integer> n = c.getValue();
			String numbers = n.size() == 1 ? "" + n.iterator().next() : n.toString().replace(",", "");
			Xml.attr(Xml.attr(Xml.attr(start(sb, store.find(c.getKey())), "Search", search(store.find(c.getKey()))), "TLObjN", numbers), "Deploy_Id", "").append("/>");
		}
		sb.append("</Connections><Substitutions>");
		for (int i = 0; i < top.size(); i++)
			Xml.attr(start(sb, top.get(i)), "TLObjN", "" + (i + 1)).append("/>");
		Xml.attr(sb.append("</Substitutions></DeployMap><TransportXml"), "PlatformVersion", PLATFORM_VERSION).append('>');
		for (String id : transported.keySet())
		{
			MdObj o = store.find(id);
			start(sb, o);
			for (Map.Entry<String, String> a : o.attrs.entrySet())
				if (!a.getKey().equals("Name"))
					Xml.attr(sb, a.getKey(), a.getValue());
			sb.append("/>");
		}
		for (String id : transported.keySet())
		{
			MdObj o = store.find(id);
			for (Map.Entry<String, List<String>> a : o.assocs.entrySet())
				for (String pid : a.getValue())
				{
					MdObj p = store.find(pid);
					if (p != null)
						Xml.attr(Xml.attr(Xml.attr(Xml.attr(Xml.attr(Xml.attr(sb.append("<MdAssoc"), "PredType", p.type), "PredId", p.id),
							"PredRole", Roles.inverse(a.getKey())), "SuccType", o.type), "SuccId", o.id), "SuccRole", a.getKey()).append("/>");
				}
		}
		sb.append("</TransportXml></Metadata>");
		sb.append("<ReposId>").append(text(Xml.text(req, "ReposId", "A0000001." + top.get(0).reposShortId()))).append("</ReposId>");
		sb.append("<Ns>").append(text(Xml.text(req, "Ns", "SAS"))).append("</Ns>");
		Element flags = Xml.child(req, "Flags");
		String tag = flags == null ? "Flags" : flags.getTagName();
		sb.append('<').append(tag).append('>').append(text(Xml.text(req, "Flags", "0"))).append("</").append(tag).append('>');
		Element options = Xml.child(req, "Options");
		sb.append(options == null ? "<Options/>" : Xml.write(options));
		return sb.append("</ExtractMetadata>").toString();
	}

	/** The templates of a request's Options/ExtractTemplates, by Type. */
	static Map<String, Element> templates(Element req)
	{
		Map<String, Element> templates = new HashMap<>();
		for (Element t : Xml.children(Xml.child(Xml.child(req, "Options"), "ExtractTemplates")))
			templates.put(t.getAttribute("Type"), t);
		return templates;
	}

	/** Adds to seen the object and the objects reached from it by the roles its template names. */
	static void reach(Function<String, MdObj> find, MdObj o, Element template, Set<String> seen)
	{
		if (!seen.add(o.id))
			return;
		for (Element role : Xml.children(Xml.child(template, o.type)))
			for (String id : o.assocs.getOrDefault(role.getTagName(), List.of()))
				if (find.apply(id) != null)
					reach(find, find.apply(id), template, seen);
	}

	private static StringBuilder start(StringBuilder sb, MdObj o)
	{
		return Xml.attr(Xml.attr(sb.append('<').append(o.type), "Id", o.id), "Name", o.attr("Name"));
	}

	private static String search(MdObj o)
	{
		return "*[@Name='" + o.attr("Name") + "']";
	}

	private static String text(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;");
	}
}
