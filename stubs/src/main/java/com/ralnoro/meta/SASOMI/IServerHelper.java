// Stand-in, written from the project's callers, for the CORBA helper that narrows a server
// reference to IServer.
package com.ralnoro.meta.SASOMI;

public class IServerHelper
{
	/** The IServer of the server an IOMI handle of the stand-in is connected to, else null. */
	public static IServer narrow(org.omg.CORBA.Object obj)
	{
		if (obj instanceof OMIClient)
			return new ServerClient(((OMIClient) obj).getSession());
		return null;
	}
}
