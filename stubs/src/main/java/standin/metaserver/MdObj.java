// Stand-in metadata server (not the real product): one stored metadata object.
package standin.metaserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MdObj
{
	final String id;
	final String type;
	final Map<String, String> attrs = new LinkedHashMap<>();
	final Map<String, List<String>> assocs = new LinkedHashMap<>();

	MdObj(String id, String type)
	{
		this.id = id;
		this.type = type;
	}

	String attr(String name)
	{
		String v = attrs.get(name);
		return v == null ? "" : v;
	}

	List<String> assoc(String role)
	{
		return assocs.computeIfAbsent(role, r -> new ArrayList<>());
	}

	/** The short id of the repository that holds this object: the part before the dot. */
	String reposShortId()
	{
		return id.substring(0, id.indexOf('.'));
	}
}
