// Stand-in metadata server (not the real product), written from the project's callers: how a
// delete template (DeleteMetadata, flag 4) reaches partners, beyond Requests.collect:
//  - a role the template names in the singular is the role the object holds in the plural, as
//    the client's list getters name it (StoredConfiguration: getStoredConfigurations);
//  - of the partner type elements under a role, the first of the partner's type whose match
//    search (XMLSelect, through the store) the partner satisfies, or that has no match, applies.
//    In the PropertyCleanup template <OwningType><PropertyType match="..." TemplateExpand="no"/>
//    <PropertyType TemplateExpand="yes"/></OwningType> keeps the property types the match names
//    and deletes the others.
package standin.metaserver;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

final class DeleteTemplates
{
	private DeleteTemplates()
	{
	}

	/** The ids of the partners the object holds in a role the template names. */
	static List<String> partners(MdObj o, String role)
	{
		List<String> ids = o.assocs.get(role);
		if ((ids == null || ids.isEmpty()) && o.assocs.containsKey(role + "s"))
			ids = o.assocs.get(role + "s");
		return ids == null ? new ArrayList<>() : new ArrayList<>(ids);
	}

	/** The partner type element under the role that applies to the partner, or null. */
	static Element partnerElement(Store store, Element role, MdObj p) throws RequestException
	{
		for (Element t : Xml.children(role))
			if (t.getTagName().equalsIgnoreCase(p.type) && (!t.hasAttribute("match") || Select.matches(t.getAttribute("match"), p, store)))
				return t;
		return null;
	}
}
