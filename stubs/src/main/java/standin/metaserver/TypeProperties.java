// Stand-in metadata server (not the real product), written from the project's callers: the
// DoRequest <GetTypeProperties Type="T"/> that the client's getTypeProperties sends. The answer
// is computed from the stored objects of that type in every repository: each attribute one of
// them has, and each association role one of them holds partners in, with the partners' types:
//   <GetTypeProperties Type="T"><Attribute Name="Name" Type="String"/>...
//     <Association Name="Objects" Type="Document,Job"/>...</GetTypeProperties>
package standin.metaserver;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Element;

final class TypeProperties
{
	private TypeProperties()
	{
	}

	static String answer(Store store, Element req)
	{
		String type = req.getAttribute("Type");
		TreeSet<String> attrs = new TreeSet<>();
		Map<String, TreeSet<String>> roles = new TreeMap<>();
		for (Map<String, MdObj> objs : store.allContents())
			for (MdObj o : objs.values())
				if (o.type.equals(type))
				{
					attrs.addAll(o.attrs.keySet());
					for (Map.Entry<String, List<String>> a : o.assocs.entrySet())
						for (String id : a.getValue())
							if (store.find(id) != null)
								roles.computeIfAbsent(a.getKey(), r -> new TreeSet<>()).add(store.find(id).type);
				}
		StringBuilder sb = Xml.attr(new StringBuilder("<GetTypeProperties"), "Type", type).append('>');
		for (String a : attrs)
			Xml.attr(Xml.attr(sb.append("<Attribute"), "Name", a), "Type", "String").append("/>");
		for (Map.Entry<String, TreeSet<String>> r : roles.entrySet())
			Xml.attr(Xml.attr(sb.append("<Association"), "Name", r.getKey()), "Type", String.join(",", r.getValue())).append("/>");
		return sb.append("</GetTypeProperties>").toString();
	}
}
