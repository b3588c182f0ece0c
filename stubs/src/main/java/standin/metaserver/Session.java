// Stand-in metadata server (not the real product): the remote session a client gets after
// logging on. Written from the calls the project makes through IOMI and IServer.
package standin.metaserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Session extends Remote
{
	String getMetadata(String in, String ns, int flags, String options) throws RemoteException, RequestException;

	String getMetadataObjects(String reposId, String type, String ns, int flags, String options) throws RemoteException, RequestException;

	String updateMetadata(String in, String ns, int flags, String options) throws RemoteException, RequestException;

	String deleteMetadata(String in, String ns, int flags, String options) throws RemoteException, RequestException;

	String doRequest(String in) throws RemoteException, RequestException;

	/** IServer operations: Status, Pause, Refresh, Resume. */
	String serverControl(String op, String in, String options) throws RemoteException, RequestException;

	/** The server's model version (MetaServer.MODEL_VERSION). */
	String modelVersion() throws RemoteException;

	/** The logged-on user: { name, user class }. */
	String[] identity() throws RemoteException;

	void logoff() throws RemoteException;
}
