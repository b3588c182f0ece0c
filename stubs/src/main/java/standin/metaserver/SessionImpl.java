// Stand-in metadata server (not the real product): one logged-on client. Every request is
// answered by Requests from the stored objects.
package standin.metaserver;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

final class SessionImpl implements Session
{
	private final MetaServer server;
	private final MetaServer.User user;
	private final Requests requests;

	SessionImpl(MetaServer server, MetaServer.User user)
	{
		this.server = server;
		this.user = user;
		this.requests = new Requests(server.store);
	}

	public String getMetadata(String in, String ns, int flags, String options) throws RequestException
	{
		synchronized (server.store)
		{
			return requests.getMetadata(in, ns, flags, options);
		}
	}

	public String getMetadataObjects(String reposId, String type, String ns, int flags, String options) throws RequestException
	{
		synchronized (server.store)
		{
			return requests.getMetadataObjects(reposId, type, ns, flags, options);
		}
	}

	public String updateMetadata(String in, String ns, int flags, String options) throws RequestException
	{
		synchronized (server.store)
		{
			return requests.updateMetadata(in, ns, flags, options);
		}
	}

	public String deleteMetadata(String in, String ns, int flags, String options) throws RequestException
	{
		synchronized (server.store)
		{
			return requests.deleteMetadata(in, ns, flags, options);
		}
	}

	public String doRequest(String in) throws RequestException
	{
		synchronized (server.store)
		{
			String answer = new Repositories(server).doRequest(in);
			return answer != null ? answer : requests.doRequest(in);
		}
	}

	public String serverControl(String op, String in, String options) throws RequestException
	{
		switch (op)
		{
		case "Pause":
			server.setPaused(true);
			return "";
		case "Resume":
			server.setPaused(false);
			return "";
		case "Refresh":
			return "";
		default:
			synchronized (server.store)
			{
				String answer = new Repositories(server).status(in, options);
				if (answer != null)
					return answer;
			}
			return "<Status><Server State=\"" + (server.paused() ? "PAUSED" : "ONLINE") + "\"/></Status>";
		}
	}

	public String modelVersion()
	{
		return MetaServer.MODEL_VERSION;
	}

	public String[] identity()
	{
		return new String[] { user.name, user.userClass };
	}

	public void logoff() throws RemoteException
	{
		UnicastRemoteObject.unexportObject(this, true);
	}
}
