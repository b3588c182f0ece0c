// Stand-in, written from the project's callers: the client side of IServer. Each call is
// forwarded to the stand-in server's session over RMI; a request the server rejects comes back
// as MdException.
package com.ralnoro.meta.SASOMI;

import java.rmi.RemoteException;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.StringHolder;

import com.ralnoro.metadata.remote.MdException;

import standin.metaserver.RequestException;
import standin.metaserver.Session;

class ServerClient extends LocalObject implements IServer
{
	private final Session session;

	ServerClient(Session session)
	{
		this.session = session;
	}

	private String control(String op, String in, String options) throws RemoteException, MdException
	{
		try
		{
			return session.serverControl(op, in, options);
		}
		catch (RequestException e)
		{
			throw new MdException(e.getMessage());
		}
	}

	public int Pause(String options) throws RemoteException, MdException
	{
		control("Pause", "", options);
		return 0;
	}

	public int Refresh(String options) throws RemoteException, MdException
	{
		control("Refresh", "", options);
		return 0;
	}

	public int Resume(String options) throws RemoteException, MdException
	{
		control("Resume", "", options);
		return 0;
	}

	public int Status(String inXML, StringHolder outXML, String options) throws RemoteException, MdException
	{
		outXML.value = control("Status", inXML, options);
		return 0;
	}
}
