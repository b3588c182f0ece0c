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

	/**
	 * Hands back this same handle, whereas LocalObject's own _duplicate throws NO_IMPLEMENT.
	 */
	public org.omg.CORBA.Object _duplicate()
	{
		return this;
	}

	/** One call to the server session. */
	private interface Call
	{
		String run() throws RemoteException, RequestException;
	}

	/** Runs a call, puts its answer in the holder; a request the server rejects is an MdException. */
	private static int answer(StringHolder out, Call call) throws RemoteException, MdException
	{
		try
		{
			out.value = call.run();
		}
		catch (RequestException e)
		{
			throw new MdException(e.getMessage());
		}
		return 0;
	}

	public int GetMetadata(String in, StringHolder out, String ns, int flags, String options) throws RemoteException, MdException
	{
		return answer(out, () -> session.getMetadata(in, ns, flags, options));
	}

	public int GetMetadataObjects(String reposId, String type, StringHolder out, String ns, int flags, String options) throws RemoteException, MdException
	{
		return answer(out, () -> session.getMetadataObjects(reposId, type, ns, flags, options));
	}

	public int UpdateMetadata(String in, StringHolder out, String ns, int flags, String options) throws RemoteException, MdException
	{
		return answer(out, () -> session.updateMetadata(in, ns, flags, options));
	}

	public int DeleteMetadata(String in, StringHolder out, String ns, int flags, String options) throws RemoteException, MdException
	{
		return answer(out, () -> session.deleteMetadata(in, ns, flags, options));
	}

	public int DoRequest(String in, StringHolder out) throws RemoteException, MdException
	{
		return answer(out, () -> session.doRequest(in));
	}
}
