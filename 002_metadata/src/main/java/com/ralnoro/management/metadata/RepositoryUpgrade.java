package com.ralnoro.management.metadata;

import com.ralnoro.metadata.remote.MdFactory;

/**
 * The physical repository upgrade that UpgradeDriver runs. The setters take the values of the
 * command-line switches; a switch that was absent leaves its value null.
 */
public class RepositoryUpgrade
{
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

	/** Runs the upgrade; true on success. */
	public boolean runUpgrade()
	{
		throw new UnsupportedOperationException("The physical repository upgrade is not written yet");
	}
}
