package com.ralnoro.management.metadata;

import java.util.Map;

import org.omg.CORBA.StringHolder;

import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.meta.SASOMI.IServer;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdOMRConnection;
import com.ralnoro.workspace.Repository;
import com.ralnoro.workspace.WAdminResource;

/**
 * The physical repository upgrade that UpgradeDriver runs. The setters take the values of the
 * command-line switches; a switch that was absent leaves its value null.
 * <p>
 * runUpgrade picks the repositories below the server's model version that are not offline
 * (UpgradeUtility.getUpgradeableRepositories), has UpgradeUtility.buildUpgradeXMLRequest build one
 * ReplicateMetadata request for them and the repository manager, and sends it with
 * IOMI.DoRequest. In MVA mode on the same server that is an in-place upgrade (INPLACEUPGRADE);
 * with a target host, or in a database mode, the repositories are copied (UPGRADE).
 */
public class RepositoryUpgrade
{
	/**
	 * Static, so every upgrade shares one bundle and one logger, which opens the log file when the
	 * class is loaded.
	 */
	protected static WAdminResource bundle = new WAdminResource(RepositoryUpgrade.class);

	private static Log _log = Log.getInstance(RepositoryUpgrade.class.getName());

	private final MdFactory factory;

	private String upgradeMode;

	private String databaseEngine;

	private String databaseUserId;

	private String databasePassword;

	private String databaseDSN;

	private String targetHost;

	private String targetPort;

	private String targetUser;

	private String targetPassword;

	public RepositoryUpgrade(MdFactory factory)
	{
		this.factory = factory;
	}

	public void setUpgradeMode(String mode)
	{
		upgradeMode = mode;
	}

	public void setDatabaseEngine(String engine)
	{
		databaseEngine = engine;
	}

	public void setDatabaseUserId(String userId)
	{
		databaseUserId = userId;
	}

	public void setDatabasePassword(String password)
	{
		databasePassword = password;
	}

	public void setDatabaseDSN(String dsn)
	{
		databaseDSN = dsn;
	}

	public void setTargetHost(String host)
	{
		targetHost = host;
	}

	public void setTargetPort(String port)
	{
		targetPort = port;
	}

	public void setTargetUser(String user)
	{
		targetUser = user;
	}

	public void setTargetPassword(String password)
	{
		targetPassword = password;
	}

	/** Runs the upgrade; true on success. Every failure is logged and gives false. */
	public boolean runUpgrade()
	{
		try
		{
			MdOMRConnection metaWorkspace = factory.getConnection();
			IOMI omi = metaWorkspace.getCMRHandle();
			IServer server = metaWorkspace.MakeIServerConnection(omi);
			// A target host makes it a cross-host upgrade: the repositories are copied to that server.
			boolean crossHost = targetHost != null;
			// The target is checked before anything is read or sent, so an unusable target changes
			// nothing.
			if (crossHost && !UpgradeUtility.validateTargetServerisUpgradeable(targetHost, targetPort, targetUser, targetPassword))
			{
				_log.error(bundle.formatString("RepositoryUpgrade.TargetServerNotUsable.txt", targetHost, targetPort));
				return false;
			}
			Repository[] repositories = UpgradeUtility.getUpgradeableRepositories(factory, metaWorkspace, server, Repository.getRepositories(factory));
			// Null means the server's model version could not be found.
			if (repositories == null)
			{
				_log.error(bundle.getString("RepositoryUpgrade.ModelVersionUnknown.txt"));
				return false;
			}
			// getRepositoryMgrInfo logs why it failed
			Map managerInfo = UpgradeUtility.getRepositoryMgrInfo(factory);
			if (managerInfo == null)
				return false;
			// 1 is the in-place upgrade and 3 the copy. "MVA" ignores case; a null mode always
			// gives 3.
			int upgradeType = "MVA".equalsIgnoreCase(upgradeMode) && !crossHost ? 1 : 3;
			StringBuffer request = new StringBuffer();
			if (!UpgradeUtility.buildUpgradeXMLRequest(factory, request, managerInfo, repositories, server, upgradeType, upgradeMode, databaseEngine,
				crossHost, targetHost, targetPort, targetUser, targetPassword, null, databaseUserId, databasePassword, databaseDSN))
				return false;
			if (crossHost)
			{
				// The request names the target server's user and password (LoginTarget) but not
				// where that server listens: the address goes in as an option of the request.
				int options = request.lastIndexOf("<Options>") + "<Options>".length();
				request.insert(options, "<TargetServer Host=\"" + factory.getOMIUtil().cleanStringForXML(targetHost)
					+ "\" Port=\"" + factory.getOMIUtil().cleanStringForXML(targetPort) + "\"/>");
			}
			// the request is not logged: it holds the target and database passwords
			StringHolder reply = new StringHolder();
			omi.DoRequest(request.toString(), reply);
			// The reply is shown only at debug level.
			_log.debug(reply.value);
			// One message per repository, worded as copied or upgraded by the mode.
			for (int i = 0; i < repositories.length; i++)
				_log.info(bundle.formatString(crossHost ? "RepositoryUpgrade.Copied.txt" : "RepositoryUpgrade.Upgraded.txt", repositories[i].getName(), repositories[i].getFQID()));
			return true;
		}
		catch (Exception e)
		{
			// Some exceptions have no message, so the exception's toString is shown instead.
			_log.error(bundle.formatString("RepositoryUpgrade.Failed.txt", e.getMessage() == null ? e.toString() : e.getMessage()));
			return false;
		}
	}
}
