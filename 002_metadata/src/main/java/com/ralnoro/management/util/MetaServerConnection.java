package com.ralnoro.management.util;

import java.rmi.RemoteException;

import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdOMRConnection;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;
import com.ralnoro.workspace.WorkspaceFile;

/**
 * Connects a factory's own connection to a metadata server, from connection values or from a
 * workspace file, so that the factory's later getConnection().getCMRHandle() is connected.
 */
public class MetaServerConnection
{
	private final MdFactory factory;

	/**
	 * Taken from the factory once, at construction. connect and getConnection work on this same
	 * object, which is why the factory's handle ends up connected.
	 */
	private final MdOMRConnection connection;

	private final boolean fromWorkspaceFile;

	private final WorkspaceFile workspaceFile;

	private String host;

	private String port;

	private String user;

	private String password;

	/**
	 * The values are stored as given; a null one is rejected only when connect() runs.
	 */
	public MetaServerConnection(MdFactory factory, String host, String port, String user, String password, Object unused) throws RemoteException
	{
		this.factory = factory;
		this.connection = factory.getConnection();
		this.fromWorkspaceFile = false;
		this.workspaceFile = null;
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	/** Connects with the host, port, userid and password of a workspace file (null: none). */
	public MetaServerConnection(MdFactory factory, WorkspaceFile ws) throws RemoteException
	{
		this.factory = factory;
		this.connection = factory.getConnection();
		this.fromWorkspaceFile = true;
		this.workspaceFile = ws;
	}

	/**
	 * Logs on. A workspace file's password is decrypted by the factory utility and then encoded,
	 * as the deployment programs do. A failed log-on throws MdException.
	 */
	public void connect() throws MdException, RemoteException, SasPasswordEncodingException
	{
		// Workspace values are read on each connect, not in the constructor.
		if (fromWorkspaceFile)
		{
			if (workspaceFile == null)
				throw new MdException("No workspace file");
			host = workspaceFile.getPropertyString("host");
			port = workspaceFile.getPropertyString("port");
			user = workspaceFile.getPropertyString("userid");
			password = SasPasswordString.encode("sas001", factory.getUtil().decrypt(workspaceFile.getPropertyString("password")));
		}
		// This check applies to both sources, before any log-on is tried.
		if (host == null || port == null || user == null || password == null)
			throw new MdException("Incomplete connection information");
		connection.makeOMRConnection(host, port, user, password);
	}

	/** The connection's IOMI handle, or null when not connected. */
	public IOMI getConnection()
	{
		return connection.getCMRHandle();
	}

	/**
	 * Never throws: a RemoteException on close is dropped.
	 */
	public void disconnect()
	{
		try
		{
			connection.closeOMRConnection();
		}
		catch (RemoteException e)
		{
			// the connection is gone either way
		}
	}
}
