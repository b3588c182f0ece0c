// Stand-in, written from the project's callers: the connection of a factory to the stand-in
// metadata server. getCMRHandle() is null until makeOMRConnection succeeds.
package com.ralnoro.metadata.remote;

import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.UnknownHostException;
import java.rmi.registry.LocateRegistry;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.StringHolder;

import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.meta.SASOMI.IServer;
import com.ralnoro.meta.SASOMI.IServerHelper;
import com.ralnoro.meta.SASOMI.OMIClient;

import standin.metaserver.Logon;
import standin.metaserver.Session;

public class MdOMRConnection
{
	private OMIClient handle;

	/**
	 * Logs on to the server. A failure is an MdException whose cause tells why: COMM_FAILURE
	 * (nothing answers), NumberFormatException (the port is not a number), NO_PERMISSION (user
	 * or password refused) or INV_OBJREF (no metadata server at that address).
	 */
	public void makeOMRConnection(String host, String port, String user, String password) throws MdException, RemoteException
	{
		int portNumber;
		try
		{
			portNumber = Integer.parseInt(port.trim());
		}
		catch (NumberFormatException e)
		{
			throw new MdException(e);
		}
		Session session;
		try
		{
			Logon logon = (Logon) LocateRegistry.getRegistry(host, portNumber).lookup(Logon.NAME);
			session = logon.logon(user, password);
		}
		catch (ConnectException | ConnectIOException | UnknownHostException e)
		{
			throw new MdException(new COMM_FAILURE(e.getMessage()));
		}
		catch (NotBoundException | ClassCastException e)
		{
			throw new MdException(new INV_OBJREF(e.getMessage()));
		}
		if (session == null)
			throw new MdException(new NO_PERMISSION("The user " + user + " could not log on"));
		handle = new OMIClient(session);
		if (debugOutput != null)
			debugOutput.printOutputln("Connected to the metadata server at " + host + ":" + portNumber + " as " + user);
	}

	public IOMI getCMRHandle()
	{
		return handle;
	}

	public void closeOMRConnection() throws RemoteException
	{
		if (handle != null)
		{
			OMIClient h = handle;
			handle = null;
			h.getSession().logoff();
		}
	}

	/** Where the log-on is reported while the factory's debugging is on, or null. */
	MdUtil debugOutput;

	/** The server's platform version, as its Status answers <PlatformVersion/> (for example 9400). */
	public int getPlatformVersion() throws MdException, RemoteException
	{
		if (handle == null)
			throw new MdException("Not connected to a metadata server");
		StringHolder out = new StringHolder();
		MakeIServerConnection(handle).Status("<PlatformVersion/>", out, "");
		String v = out.value;
		return Integer.parseInt(v.substring(v.indexOf('>') + 1, v.lastIndexOf('<')));
	}

	/** The model version of the server this connection is logged on to, for example "12.0"; null when not connected. */
	public String getServerModelVersion() throws RemoteException
	{
		return handle == null ? null : handle.getSession().modelVersion();
	}

	/** As getServerModelVersion(): the stand-in's IServer is always that of this connection's server. */
	public String getServerModelVersion(IServer server) throws RemoteException
	{
		return getServerModelVersion();
	}

	/** The server-control interface of the server that an IOMI handle is connected to. */
	public IServer MakeIServerConnection(IOMI omi) throws RemoteException
	{
		return IServerHelper.narrow(omi);
	}
}
