// Stand-in metadata server (not the real product), written from the project's callers: the names
// the server keeps unique. An UpdateMetadata that gives an AuthenticationDomain (a new one, or one
// whose Name it sets) a name that another AuthenticationDomain of the server, in any repository,
// or of the same request has, is refused before anything is written.
package standin.metaserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

final class UniqueNames
{
	private static final String TYPE = "AuthenticationDomain";

	private UniqueNames()
	{
	}

	static void check(Store store, List<Element> objects) throws RequestException
	{
		Map<String, String> named = new HashMap<>();
		for (Element e : objects)
			if (e.getTagName().equals(TYPE) && e.hasAttribute("Name"))
			{
				String name = e.getAttribute("Name"), id = e.getAttribute("Id");
				String other = named.put(name, id);
				for (Map<String, MdObj> objs : store.allContents())
					for (MdObj o : objs.values())
						if (other == null && o.type.equals(TYPE) && !o.id.equals(id) && o.attr("Name").equals(name))
							other = o.id;
				if (other != null)
					throw new RequestException("The AuthenticationDomain name " + name + " is taken (" + other + ")");
			}
	}
}
