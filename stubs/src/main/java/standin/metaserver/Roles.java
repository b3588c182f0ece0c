// Stand-in metadata server (not the real product), written from the project's callers: the
// association roles it knows, each paired with the inverse role on the other object. The names
// come from the project's code and requests and from the sample seed under stubs/sample-data.
// An association stored under one role is mirrored under its inverse (Store.link). A role whose
// inverse depends on the type that holds it (Objects of a TextStore, Document or ResponsibleParty)
// is listed with that type.
package standin.metaserver;

import java.util.HashMap;
import java.util.Map;

final class Roles
{
	private static final Map<String, String> INVERSE = new HashMap<>();
	/** Inverses by "<type>.<role>", for the roles whose inverse depends on the holding type. */
	private static final Map<String, String> TYPED = new HashMap<>();

	static
	{
		pair("JobActivities", "OwningJob");
		pair("Steps", "Activities");
		pair("Tables", "Jobs");
		pair("Members", "Trees");
		pair("Successors", "Predecessors");
		pair("SubTrees", "ParentTrees");
		pair("Associations", "OwningPrototype");
		pair("SoftwareTrees", "SoftwareComponents");
		pair("Notes", "Objects");
		typed("TextStore", "Objects", "Notes");
		pair("Documents", "Objects");
		typed("Document", "Objects", "Documents");
		pair("ResponsibleParties", "Objects");
		typed("ResponsibleParty", "Objects", "ResponsibleParties");
		pair("Responsibilities", "Persons");
		pair("Extensions", "OwningObject");
		pair("UsedByPackages", "UsingPackages");
		pair("SourceConnections", "Source");
		pair("Libraries", "LibraryConnection");
		pair("Properties", "AssociatedObject");
		pair("AccessControls", "Objects");
		typed("AccessControlTemplate", "Objects", "AccessControls");
		pair("SubPropertyGroups", "ParentGroups");
		pair("AssociatedObjects", "PropertyGroups");
		pair("GroupedProperties", "PrimaryPropertyGroup");
		// a new Property's owning type is added through OwningTypes; OwningType stays the inverse
		pair("OwningTypes", "TypedProperties");
		pair("OwningType", "TypedProperties");
		pair("Groups", "GroupedTypes");
		pair("ArrayTypes", "ElementTypes");
		pair("StoredConfigurations", "ConfiguredObjects");
		pair("AccessControlEntries", "Permissions");
		pair("Logins", "Domain");
	}

	private Roles()
	{
	}

	private static void pair(String role, String inverse)
	{
		INVERSE.put(role, inverse);
		INVERSE.put(inverse, role);
	}

	private static void typed(String type, String role, String inverse)
	{
		TYPED.put(type + "." + role, inverse);
	}

	/** The inverse of a role held by an object of the type, or null for a role the table does not hold. */
	static String inverse(String type, String role)
	{
		String t = TYPED.get(type + "." + role);
		return t != null ? t : inverse(role);
	}

	/** The inverse of a role, or null for a role the table does not hold. */
	static String inverse(String role)
	{
		return INVERSE.get(role);
	}
}
