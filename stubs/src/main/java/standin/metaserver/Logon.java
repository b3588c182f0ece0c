// Stand-in metadata server (not the real product): the object a client finds in the RMI
// registry and logs on through.
package standin.metaserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Logon extends Remote
{
	String NAME = "MetadataServer";

	/** Returns a session, or null when the user or password is refused. */
	Session logon(String user, String password) throws RemoteException;
}
