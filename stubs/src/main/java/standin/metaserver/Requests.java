// Stand-in metadata server (not the real product): answers the IOMI requests from the store.
//
// Flags, as the project's use of them implies (section "Flag values" of the reference):
//   4    use the Templates of the options: each object comes with the attributes its type's
//        template element names;
//   128  apply the XMLSelect search of the options (without it every object of the type
//        answers);
//   256, 8192  incremental retrieval and the foundation-wide search: the stand-in answers from
//        the one repository named, in one reply, and ignores them.
// GetMetadata with flags 0 answers with the attributes the request element names.
// DoRequest: ExtractMetadata is answered by Extract, DeployMetadata and DeleteMetadata by Deploy.
package standin.metaserver;

import java.util.Collection;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

final class Requests
{
	static final String REPOS_NS = "REPOS";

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
		MdObj o = store.find(id);
		if (o == null || !o.type.equals(type))
			return "<!-- No " + type + " with Id " + id.replace("--", "") + " --><" + type + "/>";
		return object(o, req) + "/>";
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
		for (MdObj o : pool)
			if (o.type.equals(type) && Select.matches(search, o))
				sb.append(object(o, template)).append("\n/>");
		return sb.length() == 0 ? "<Objects/>" : "<Objects>" + sb + "</Objects>";
	}

	/** The start of an object's element: Id and Name, then each attribute named on a line of its own. */
	private static String object(MdObj o, Element attrs)
	{
		StringBuilder sb = new StringBuilder("<").append(o.type);
		Xml.attr(sb, "Id", o.id);
		Xml.attr(sb, "Name", o.attr("Name"));
		NamedNodeMap names = attrs == null ? null : attrs.getAttributes();
		for (int i = 0; names != null && i < names.getLength(); i++)
		{
			String name = ((Attr) names.item(i)).getName();
			if (!name.equals("Id") && !name.equals("Name"))
				Xml.attr(sb.append('\n'), name, o.attr(name));
		}
		return sb.toString();
	}

	String updateMetadata(String in, String ns, int flags, String options) throws RequestException
	{
		throw new RequestException("UpdateMetadata is not handled yet");
	}

	String deleteMetadata(String in, String ns, int flags, String options) throws RequestException
	{
		throw new RequestException("DeleteMetadata is not handled yet");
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
		throw new RequestException(req.getTagName() + " is not handled yet");
	}
}
