// Stand-in, written from the project's callers: the client side of IOMI. Each call is
// forwarded to the stand-in server's session over RMI; a request the server rejects comes back
// as MdException.
package com.ralnoro.meta.SASOMI;

import java.rmi.RemoteException;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.StringHolder;

import com.ralnoro.metadata.remote.MdException;

import standin.metaserver.RequestException;
import standin.metaserver.Session;

public class OMIClient extends LocalObject implements IOMI
{
	private final Session session;

	public OMIClient(Session session)
	{
		this.session = session;
	}

	public Session getSession()
	{
		return session;
	}

	public org.omg.CORBA.Object _duplicate()
	{
		return this;
	}

	public int GetMetadata(String in, StringHolder out, String ns, int flags, String options) throws RemoteException, MdException
	{
		try
		{
			out.value = session.getMetadata(in, ns, flags, options);
		}
		catch (RequestException e)
		{
			throw new MdException(e.getMessage());
		}
		return 0;
	}

	public int GetMetadataObjects(String reposId, String type, StringHolder out, String ns, int flags, String options) throws RemoteException, MdException
	{
		try
		{
			out.value = session.getMetadataObjects(reposId, type, ns, flags, options);
		}
		catch (RequestException e)
		{
			throw new MdException(e.getMessage());
		}
		return 0;
	}

	public int UpdateMetadata(String in, StringHolder out, String ns, int flags, String options) throws RemoteException, MdException
	{
		try
		{
			out.value = session.updateMetadata(in, ns, flags, options);
		}
		catch (RequestException e)
		{
			throw new MdException(e.getMessage());
		}
		return 0;
	}

	public int DeleteMetadata(String in, StringHolder out, String ns, int flags, String options) throws RemoteException, MdException
	{
		try
		{
			out.value = session.deleteMetadata(in, ns, flags, options);
		}
		catch (RequestException e)
		{
			throw new MdException(e.getMessage());
		}
		return 0;
	}

	public int DoRequest(String in, StringHolder out) throws RemoteException, MdException
	{
		try
		{
			out.value = session.doRequest(in);
		}
		catch (RequestException e)
		{
			throw new MdException(e.getMessage());
		}
		return 0;
	}
}
