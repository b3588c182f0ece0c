// Stand-in, written from the project's callers, for the workspace library's repository
// management utility.
package com.ralnoro.workspace.mgmt;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.omg.CORBA.StringHolder;

import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.meta.SASOMI.OMIClient;
import com.ralnoro.metadata.remote.Identity;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.SecurityRuleScheme;
import com.ralnoro.workspace.Repository;

public class RepositoryUtil
{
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

	public static void addAdditionalFoundationRepositoryACTs(MdFactory factory, Repository repos)
	{
		throw new UnsupportedOperationException("RepositoryUtil.addAdditionalFoundationRepositoryACTs is not handled by the stand-in yet");
	}

	public static void addTypeDictionaryDefinitions(MdFactory factory, String reposId, ArrayList errors, boolean unused)
	{
		throw new UnsupportedOperationException("RepositoryUtil.addTypeDictionaryDefinitions is not handled by the stand-in yet");
	}

	public static void applyAdminACT(MdFactory factory, Repository repos)
	{
		throw new UnsupportedOperationException("RepositoryUtil.applyAdminACT is not handled by the stand-in yet");
	}

	/** Makes the identity the owner of the project repository (its RepositoryBase's Owner). */
	public static void associateIdentityToProjectRepos(MdFactory factory, String reposId, Identity owner) throws RemoteException, MdException
	{
		updateRepositoryBase(factory, reposId, "Owner", owner.getFQID());
	}

	public static int createDefaultIdentityGroups(MdFactory factory, String reposId)
	{
		throw new UnsupportedOperationException("RepositoryUtil.createDefaultIdentityGroups is not handled by the stand-in yet");
	}

	public static int createDefaultPermissions(MdFactory factory, String reposId)
	{
		throw new UnsupportedOperationException("RepositoryUtil.createDefaultPermissions is not handled by the stand-in yet");
	}

	public static boolean createRepositoryACTs(MdFactory factory, Repository repos)
	{
		throw new UnsupportedOperationException("RepositoryUtil.createRepositoryACTs is not handled by the stand-in yet");
	}

	public static void createUpdateRecord(MdFactory factory, Repository repos, String release, String fixpack)
	{
		throw new UnsupportedOperationException("RepositoryUtil.createUpdateRecord is not handled by the stand-in yet");
	}

	public static boolean defaultRepositoryACTExists(MdFactory factory, String reposId)
	{
		throw new UnsupportedOperationException("RepositoryUtil.defaultRepositoryACTExists is not handled by the stand-in yet");
	}

	public static boolean deleteInheritanceRules(MdFactory factory, String reposId, SecurityRuleScheme keep)
	{
		throw new UnsupportedOperationException("RepositoryUtil.deleteInheritanceRules is not handled by the stand-in yet");
	}

	public static SecurityRuleScheme findDefaultInheritanceRule(MdFactory factory, String reposId)
	{
		throw new UnsupportedOperationException("RepositoryUtil.findDefaultInheritanceRule is not handled by the stand-in yet");
	}

	public static String getCurrentRepositoryUpgradeLevel(MdFactory factory, String reposId, String part) throws MdException, RemoteException
	{
		throw new UnsupportedOperationException("RepositoryUtil.getCurrentRepositoryUpgradeLevel is not handled by the stand-in yet");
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

	public static int getRepositoryFormatVersion(MdFactory factory, String reposId)
	{
		throw new UnsupportedOperationException("RepositoryUtil.getRepositoryFormatVersion is not handled by the stand-in yet");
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

	public static boolean setChannelsFolderPermissioninBIPTree(MdFactory factory, Repository repos)
	{
		throw new UnsupportedOperationException("RepositoryUtil.setChannelsFolderPermissioninBIPTree is not handled by the stand-in yet");
	}

	public static boolean updateTreeTypesinBIPTree(MdFactory factory, Repository repos)
	{
		throw new UnsupportedOperationException("RepositoryUtil.updateTreeTypesinBIPTree is not handled by the stand-in yet");
	}

	public static void upgradeBIPTree(MdFactory factory, Repository repos)
	{
		throw new UnsupportedOperationException("RepositoryUtil.upgradeBIPTree is not handled by the stand-in yet");
	}

	public static void upgradeCustomBIPTree(MdFactory factory, Repository repos)
	{
		throw new UnsupportedOperationException("RepositoryUtil.upgradeCustomBIPTree is not handled by the stand-in yet");
	}

	public static void upgradeDefaultInheritanceRules(MdFactory factory, String reposId)
	{
		throw new UnsupportedOperationException("RepositoryUtil.upgradeDefaultInheritanceRules is not handled by the stand-in yet");
	}

	public static void upgradePrivateUserFolderACT(MdFactory factory, String reposId)
	{
		throw new UnsupportedOperationException("RepositoryUtil.upgradePrivateUserFolderACT is not handled by the stand-in yet");
	}

	public static void upgradeRepositoryACT(MdFactory factory, Repository repos)
	{
		throw new UnsupportedOperationException("RepositoryUtil.upgradeRepositoryACT is not handled by the stand-in yet");
	}

	public static void upgradeSASAdminACT(MdFactory factory, String reposId)
	{
		throw new UnsupportedOperationException("RepositoryUtil.upgradeSASAdminACT is not handled by the stand-in yet");
	}

	public static void upgradeSASAdminGroupRoleAssociations(MdFactory factory, String reposId, boolean unused)
	{
		throw new UnsupportedOperationException("RepositoryUtil.upgradeSASAdminGroupRoleAssociations is not handled by the stand-in yet");
	}

	public static void upgradeSecurityDisplayNamesAndDescriptions(MdFactory factory, Repository repos)
	{
		throw new UnsupportedOperationException("RepositoryUtil.upgradeSecurityDisplayNamesAndDescriptions is not handled by the stand-in yet");
	}

	public static int upgradeToDefaultPolicies(MdFactory factory, String reposId)
	{
		throw new UnsupportedOperationException("RepositoryUtil.upgradeToDefaultPolicies is not handled by the stand-in yet");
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
		factory.getConnection().getCMRHandle().UpdateMetadata(xml, new StringHolder(), "REPOS", 268435456, "");
	}
}
