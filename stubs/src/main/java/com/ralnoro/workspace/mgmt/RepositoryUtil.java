// Stand-in, written from the project's callers, for the workspace library's repository
// management utility.
//
// The upgrade members make the plainest change their names imply in the repository they are
// given, each adding only what is not there yet (looked up by name), so that what one adds is
// what the others find:
//   default permissions     Permission ReadMetadata, WriteMetadata, CheckInMetadata, Read, Write
//                           and Administer, each with Type GRANT and with Type DENY;
//   default identity groups IdentityGroup Public, Users and Administrators;
//   default policies        Property "Store User Definitions" (DefaultValue Y) and "Path to Users
//                           Root Folder" (no value yet), PropertyName as the Name;
//   access control templates AccessControlTemplate "Default ACT" (the repository ACT),
//                           "Administrators ACT" (also among the AccessControls of the group
//                           Administrators) and "Private User Folder ACT";
//   folder tree             Tree "BIP Tree" (PublicType Folder) holding the folders Users and
//                           Channels (Members); its tree types set TreeType "BIP Folder"; the
//                           Channels folder gets the Default ACT (AccessControls);
//   inheritance rules       SecurityRuleScheme "Default Inheritance Rules";
//   type dictionary         TypeDefinition objects for the public types the upgrade sets.
// The upgrade level and the format version are attributes of the repository's RepositoryBase:
// UpgradeLevel (release.fixpack, for example 9.2.0.19) and RepositoryFormat.
package com.ralnoro.workspace.mgmt;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.omg.CORBA.StringHolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.meta.SASOMI.OMIClient;
import com.ralnoro.metadata.remote.Identity;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Permission;
import com.ralnoro.metadata.remote.SecurityRuleScheme;
import com.ralnoro.workspace.Repository;

public class RepositoryUtil
{
	private static final String FOLDER_TREE = "BIP Tree";
	private static final String INHERITANCE_RULES = "Default Inheritance Rules";
	/** The public types the upgrade sets (PublicObjectRules.xml, the dashboard folders, public notes). */
	private static final String[] PUBLIC_TYPES = { "Table", "Job", "Library", "Dashboard", "Indicator", "IndicatorData", "Note" };

	/** The identity the factory's connection is logged on as, as the server reports it. */
	public static class ConnectedIdentityInfo
	{
		public String m_Name;
		/** The identity's metadata type: a logged-on user is a Person. */
		public String m_Type;
		/** The user class: Unrestricted, Administrator, Operator or another. */
		public String m_UserClass;
		/** Where the unrestricted status comes from; the stand-in server names none (null). */
		public String m_UnrestrictedSource;

		public ConnectedIdentityInfo(MdFactory factory) throws RemoteException, MdException
		{
			IOMI omi = factory.getConnection().getCMRHandle();
			if (!(omi instanceof OMIClient))
				throw new MdException("Not connected to a metadata server");
			String[] identity = ((OMIClient) omi).getSession().identity();
			m_Name = identity[0];
			m_UserClass = identity[1];
			m_Type = "Person";
		}
	}

	public static void addAdditionalFoundationRepositoryACTs(MdFactory factory, Repository repos) throws RemoteException, MdException
	{
		ensure(factory, repos.getFQID(), "AccessControlTemplate", "Administrators ACT", "", "");
		ensure(factory, repos.getFQID(), "AccessControlTemplate", "Private User Folder ACT", "", "");
	}

	/** Adds the type definitions; a failure is added to errors before it is thrown. */
	public static void addTypeDictionaryDefinitions(MdFactory factory, String reposId, ArrayList errors, boolean unused) throws RemoteException, MdException
	{
		for (String type : PUBLIC_TYPES)
			try
			{
				ensure(factory, reposId, "TypeDefinition", type, "", "");
			}
			catch (RemoteException | MdException e)
			{
				errors.add("TypeDefinition " + type + ": " + e.getMessage());
				throw e;
			}
	}

	public static void applyAdminACT(MdFactory factory, Repository repos) throws RemoteException, MdException
	{
		ensure(factory, repos.getFQID(), "AccessControlTemplate", "Administrators ACT", "", "");
	}

	/** Makes the identity the owner of the project repository (its RepositoryBase's Owner). */
	public static void associateIdentityToProjectRepos(MdFactory factory, String reposId, Identity owner) throws RemoteException, MdException
	{
		updateRepositoryBase(factory, reposId, "Owner", owner.getFQID());
	}

	public static int createDefaultIdentityGroups(MdFactory factory, String reposId) throws RemoteException, MdException
	{
		for (String group : new String[] { "Public", "Users", "Administrators" })
			ensure(factory, reposId, "IdentityGroup", group, "", "");
		return 0;
	}

	public static int createDefaultPermissions(MdFactory factory, String reposId) throws RemoteException, MdException
	{
		for (String name : new String[] { "ReadMetadata", "WriteMetadata", "CheckInMetadata", "Read", "Write", "Administer" })
			for (String type : new String[] { "GRANT", "DENY" })
				if (find(factory, reposId, "Permission", "*[@Name='" + name + "' and @Type='" + type + "']").isEmpty())
					add(factory, reposId, "Permission", name, " Type=\"" + type + "\"", "");
		return 0;
	}

	/** Adds the repository's Default ACT; true when it was added. */
	public static boolean createRepositoryACTs(MdFactory factory, Repository repos) throws RemoteException, MdException
	{
		if (defaultRepositoryACTExists(factory, repos.getFQID()))
			return false;
		add(factory, repos.getFQID(), "AccessControlTemplate", "Default ACT", "", "");
		return true;
	}

	/** Records the repository's upgrade level, release "." fixpack, in the UpgradeLevel attribute of its RepositoryBase. */
	public static void createUpdateRecord(MdFactory factory, Repository repos, String release, String fixpack) throws RemoteException, MdException
	{
		updateRepositoryBase(factory, repos.getFQID(), "UpgradeLevel", release + "." + fixpack);
	}

	public static boolean defaultRepositoryACTExists(MdFactory factory, String reposId) throws RemoteException, MdException
	{
		return !find(factory, reposId, "AccessControlTemplate", "*[@Name='Default ACT']").isEmpty();
	}

	/** Deletes the given (old) inheritance rule scheme; false when the server held none to delete. */
	public static boolean deleteInheritanceRules(MdFactory factory, String reposId, SecurityRuleScheme scheme) throws RemoteException, MdException
	{
		return !factory.getOMIUtil().deleteMetadataObject("SecurityRuleScheme", scheme.getFQID()).isEmpty();
	}

	/** The repository's default inheritance rule scheme, or null. */
	public static SecurityRuleScheme findDefaultInheritanceRule(MdFactory factory, String reposId) throws RemoteException, MdException
	{
		List list = factory.getOMIUtil().getMetadataObjectsSubset(factory.createObjectStore(), reposId, "SecurityRuleScheme", 128,
			"<XMLSelect search=\"*[@Name='" + INHERITANCE_RULES + "']\"/>");
		return list.isEmpty() ? null : (SecurityRuleScheme) list.get(0);
	}

	/**
	 * The recorded upgrade level (UpgradeLevel of the RepositoryBase, for example 9.2.0.19):
	 * "RELEASE" gives the part before the last dot (9.2.0), "FIXPACK" the part after it (19).
	 * A repository with no recorded level is an MdException.
	 */
	public static String getCurrentRepositoryUpgradeLevel(MdFactory factory, String reposId, String part) throws MdException, RemoteException
	{
		String level = repositoryAttribute(factory, reposId, "UpgradeLevel");
		int dot = level.lastIndexOf('.');
		if (dot < 0)
			throw new MdException("No upgrade level is recorded for the repository " + reposId);
		if (part.equals("RELEASE"))
			return level.substring(0, dot);
		if (part.equals("FIXPACK"))
			return level.substring(dot + 1);
		throw new MdException("Unknown part of the upgrade level: " + part);
	}

	/**
	 * The Person identities a repository sees, each paired with the repository that holds it: its
	 * own and, for a repository that is not a Foundation, those of the Foundation (where identities
	 * are kept).
	 */
	public static Vector getIdentityObjects(MdObjectStore store, MdFactory factory, String reposId) throws RemoteException, MdException
	{
		List<String> ids = new ArrayList<>();
		ids.add(reposId);
		Repository[] all = Repository.getRepositories(factory);
		for (Repository r : all)
			if (r.getFQID().equals(reposId) && !"FOUNDATION".equals(r.getType()))
				for (Repository f : all)
					if ("FOUNDATION".equals(f.getType()))
						ids.add(f.getFQID());
		Vector pairs = new Vector();
		for (String id : ids)
			for (Object person : factory.getOMIUtil().getMetadataObjectsSubset(store, id, "Person", 0, ""))
				pairs.add(new IdentityReposPair((Identity) person, id));
		return pairs;
	}

	/** The id of the registered repository with that name, or null. */
	public static String getReposIdForName(MdFactory factory, String name) throws RemoteException, MdException
	{
		return factory.getRepositoryUtil().getRepositoryIDFromName(name);
	}

	/** The repository's format version: RepositoryFormat of its RepositoryBase; unset, the major part of the server's model version. */
	public static int getRepositoryFormatVersion(MdFactory factory, String reposId) throws RemoteException, MdException
	{
		String format = repositoryAttribute(factory, reposId, "RepositoryFormat");
		if (format.isEmpty())
			format = factory.getConnection().getServerModelVersion().split("\\.")[0];
		return Integer.parseInt(format);
	}

	/** An attribute of a repository's RepositoryBase (of the repository manager's RepositoryMgrBase for A0000001.A0000001) on the server, "" when unset. */
	private static String repositoryAttribute(MdFactory factory, String reposId, String name) throws RemoteException, MdException
	{
		StringHolder out = new StringHolder();
		factory.getOMIUtil().handle().GetMetadata("<" + ("A0000001.A0000001".equals(reposId) ? "RepositoryMgrBase" : "RepositoryBase") + " Id=\"" + reposId + "\" " + name + "=\"\"/>", out, "REPOS", 0, "");
		Element e = factory.getOMIUtil().parseXML(out.value).getDocumentElement();
		if (!e.hasAttribute("Id"))
			throw new MdException("No repository " + reposId);
		return e.getAttribute(name);
	}

	/**
	 * Refuses, by throwing, a connected user who may not change the platform's service
	 * configuration: every user class but Unrestricted and Administrator.
	 */
	public static void isConnectedUserAuthorizedOnBIPService(MdFactory factory) throws RemoteException, MdException
	{
		ConnectedIdentityInfo user = new ConnectedIdentityInfo(factory);
		if (!user.m_UserClass.contains("Unrestricted") && !user.m_UserClass.contains("Administrator"))
			throw new MdException("The user " + user.m_Name + " (" + user.m_UserClass + ") is not authorized on the BIP Service.");
	}

	/**
	 * Whether the connected user may act for the identity: Unrestricted and Administrator users for
	 * every identity, other users for their own only.
	 */
	public static boolean isConnectedUserAuthorizedOnIdentity(MdFactory factory, Identity identity) throws RemoteException, MdException
	{
		ConnectedIdentityInfo user = new ConnectedIdentityInfo(factory);
		return user.m_UserClass.contains("Unrestricted") || user.m_UserClass.contains("Administrator") || user.m_Name.equals(identity.getName());
	}

	/** Turns change management on for the repository. */
	public static void setChangeManaged(MdFactory factory, String reposId) throws RemoteException, MdException
	{
		updateRepositoryBase(factory, reposId, "IsChangeManaged", "1");
	}

	/** Gives the Channels folder of the folder tree the repository's Default ACT; false when there is no such folder. */
	public static boolean setChannelsFolderPermissioninBIPTree(MdFactory factory, Repository repos) throws RemoteException, MdException
	{
		List<String> channels = find(factory, repos.getFQID(), "Tree", "*[@Name='Channels' and ParentTrees/Tree[@Name='" + FOLDER_TREE + "']]");
		if (channels.isEmpty())
			return false;
		String act = ensure(factory, repos.getFQID(), "AccessControlTemplate", "Default ACT", "", "");
		update(factory, "<Tree Id=\"" + channels.get(0) + "\"><AccessControls><AccessControlTemplate ObjectRef=\"" + act + "\"/></AccessControls></Tree>");
		return true;
	}

	/** Sets TreeType "BIP Folder" on the folder tree and its folders; false when there is no folder tree. */
	public static boolean updateTreeTypesinBIPTree(MdFactory factory, Repository repos) throws RemoteException, MdException
	{
		List<String> roots = find(factory, repos.getFQID(), "Tree", "*[@Name='" + FOLDER_TREE + "']");
		if (roots.isEmpty())
			return false;
		StringBuilder sb = new StringBuilder();
		for (String root : roots)
		{
			List<String> trees = find(factory, repos.getFQID(), "Tree", "*[ParentTrees/*[@Id='" + root + "']]");
			trees.add(root);
			for (String id : trees)
				sb.append("<Tree Id=\"").append(id).append("\" TreeType=\"BIP Folder\"/>");
		}
		update(factory, sb.toString());
		return true;
	}

	/** The folder tree of a foundation repository: its root and the folders Users and Channels. */
	public static void upgradeBIPTree(MdFactory factory, Repository repos) throws RemoteException, MdException
	{
		String root = ensure(factory, repos.getFQID(), "Tree", FOLDER_TREE, " PublicType=\"Folder\"", "");
		for (String folder : new String[] { "Users", "Channels" })
			if (find(factory, repos.getFQID(), "Tree", "*[@Name='" + folder + "' and ParentTrees/*[@Id='" + root + "']]").isEmpty())
				add(factory, repos.getFQID(), "Tree", folder, " PublicType=\"Folder\"", "<ParentTrees><Tree ObjectRef=\"" + root + "\"/></ParentTrees>");
	}

	/** The folder tree of a custom repository: its root. */
	public static void upgradeCustomBIPTree(MdFactory factory, Repository repos) throws RemoteException, MdException
	{
		ensure(factory, repos.getFQID(), "Tree", FOLDER_TREE, " PublicType=\"Folder\"", "");
	}

	/** Adds a new default inheritance rule scheme; the caller deletes the old one afterwards. */
	public static void upgradeDefaultInheritanceRules(MdFactory factory, String reposId) throws RemoteException, MdException
	{
		add(factory, reposId, "SecurityRuleScheme", INHERITANCE_RULES, "", "");
	}

	public static void upgradePrivateUserFolderACT(MdFactory factory, String reposId) throws RemoteException, MdException
	{
		ensure(factory, reposId, "AccessControlTemplate", "Private User Folder ACT", "", "");
	}

	public static void upgradeRepositoryACT(MdFactory factory, Repository repos) throws RemoteException, MdException
	{
		ensure(factory, repos.getFQID(), "AccessControlTemplate", "Default ACT", "", "");
	}

	public static void upgradeSASAdminACT(MdFactory factory, String reposId) throws RemoteException, MdException
	{
		ensure(factory, reposId, "AccessControlTemplate", "Administrators ACT", "", "");
	}

	/** The administrators' group, with the Administrators ACT among its AccessControls. */
	public static void upgradeSASAdminGroupRoleAssociations(MdFactory factory, String reposId, boolean unused) throws RemoteException, MdException
	{
		String group = ensure(factory, reposId, "IdentityGroup", "Administrators", "", "");
		String act = ensure(factory, reposId, "AccessControlTemplate", "Administrators ACT", "", "");
		update(factory, "<IdentityGroup Id=\"" + group + "\"><AccessControls><AccessControlTemplate ObjectRef=\"" + act + "\"/></AccessControls></IdentityGroup>");
	}

	/** Gives each Permission without a description the description "<Type> <Name>". */
	public static void upgradeSecurityDisplayNamesAndDescriptions(MdFactory factory, Repository repos) throws RemoteException, MdException
	{
		MdObjectStore store = factory.createObjectStore();
		for (Object o : factory.getOMIUtil().getMetadataObjectsSubset(store, repos.getFQID(), "Permission", 128, "<XMLSelect search=\"*[@Desc='']\"/>"))
			((Permission) o).setDesc(((Permission) o).getType() + " " + ((Permission) o).getName());
		store.updatedMetadataAll();
		store.dispose();
	}

	public static int upgradeToDefaultPolicies(MdFactory factory, String reposId) throws RemoteException, MdException
	{
		ensure(factory, reposId, "Property", "Store User Definitions", " PropertyName=\"Store User Definitions\" DefaultValue=\"Y\"", "");
		ensure(factory, reposId, "Property", "Path to Users Root Folder", " PropertyName=\"Path to Users Root Folder\"", "");
		return 0;
	}

	/**
	 * A repository name (of any type) is valid when it is not blank, has no leading or trailing
	 * space and no control character, and no registered repository has it. A failed lookup is an
	 * IllegalStateException.
	 */
	public static boolean validateRepositoryName(MdFactory factory, String name, String type)
	{
		if (name.isBlank() || !name.equals(name.strip()) || name.chars().anyMatch(Character::isISOControl))
			return false;
		try
		{
			for (Repository r : Repository.getRepositories(factory))
				if (r.getName().equals(name))
					return false;
		}
		catch (RemoteException | MdException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
		return true;
	}

	/** Sets one attribute of a RepositoryBase (UpdateMetadata in the REPOS namespace). */
	private static void updateRepositoryBase(MdFactory factory, String reposId, String attr, String value) throws RemoteException, MdException
	{
		String xml = "<RepositoryBase Id=\"" + reposId + "\" " + attr + "=\"" + factory.getOMIUtil().cleanStringForXML(value) + "\"/>";
		factory.getOMIUtil().handle().UpdateMetadata(xml, new StringHolder(), "REPOS", 268435456, "");
	}

	/** The id of the object of the type with that Name in the repository, added (with attrs and children) when there is none. */
	private static String ensure(MdFactory factory, String reposId, String type, String name, String attrs, String children) throws RemoteException, MdException
	{
		List<String> ids = find(factory, reposId, type, "*[@Name='" + name + "']");
		return ids.isEmpty() ? add(factory, reposId, type, name, attrs, children) : ids.get(0);
	}

	/** Adds an object to the repository: attrs are written after its Name, children inside its element; its new id. */
	private static String add(MdFactory factory, String reposId, String type, String name, String attrs, String children) throws RemoteException, MdException
	{
		String reply = update(factory, "<" + type + " Id=\"$" + reposId.substring(reposId.indexOf('.') + 1) + ".1\" Name=\"" + name + "\"" + attrs + ">" + children + "</" + type + ">");
		return ((Element) factory.getOMIUtil().parseXML(reply).getDocumentElement().getElementsByTagName(type).item(0)).getAttribute("Id");
	}

	/** The ids of the objects of a type in the repository that the XMLSelect search selects. */
	private static List<String> find(MdFactory factory, String reposId, String type, String search) throws RemoteException, MdException
	{
		StringHolder out = new StringHolder();
		factory.getOMIUtil().handle().GetMetadataObjects(reposId, type, out, "SAS", 128, "<XMLSelect search=\"" + search + "\"/>");
		List<String> ids = new ArrayList<>();
		for (Node n = factory.getOMIUtil().parseXML(out.value).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				ids.add(((Element) n).getAttribute("Id"));
		return ids;
	}

	/** UpdateMetadata of object elements in the objects namespace; the server's reply. */
	private static String update(MdFactory factory, String objects) throws RemoteException, MdException
	{
		StringHolder out = new StringHolder();
		factory.getOMIUtil().handle().UpdateMetadata("<Metadata>" + objects + "</Metadata>", out, "SAS", 268435456, "");
		return out.value;
	}
}
