// Stand-in, written from the project's callers, for a user's session with the services library:
// it logs on to the metadata server; the user's context gives an OMIServer on that connection as
// the authentication server. destroy() on that server ends the session.
package com.ralnoro.services.session;

import java.rmi.RemoteException;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactoryImpl;
import com.ralnoro.services.information.OMIServer;
import com.ralnoro.services.user.UserContextInterface;

public class SessionContext implements SessionContextInterface
{
	private final OMIServer server;

	/** Logs on; a failed log-on is the MdException of MdOMRConnection.makeOMRConnection. */
	public SessionContext(String host, String port, String user, String password) throws MdException, RemoteException
	{
		MdFactoryImpl factory = new MdFactoryImpl(false);
		factory.getConnection().makeOMRConnection(host, port, user, password);
		server = new OMIServer(factory, host, port, user, password);
	}

	public UserContextInterface getUserContext()
	{
		return () -> server;
	}
}
