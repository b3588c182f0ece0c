// Stand-in metadata server (not the real product), written from the requests the project
// sends. It listens on loopback only, over Java RMI on the given port, and keeps its
// repositories in text files under the data directory.
//
//   java -jar stubs/target/stubs.jar -port 8561 -data <dir> -user <u> -password <p> [-userClass <c>]
//
// -user/-password/-userClass may be repeated to define more users; the user class (default
// Unrestricted) is what the clients read as the logged-on user's class.
package standin.metaserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

public final class MetaServer implements Logon
{
	/** Binds server sockets to the loopback address only. */
	static final class LoopbackSockets implements RMIServerSocketFactory, RMIClientSocketFactory, java.io.Serializable
	{
		public ServerSocket createServerSocket(int port) throws IOException
		{
			return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}

		public Socket createSocket(String host, int port) throws IOException
		{
			return new Socket(InetAddress.getLoopbackAddress(), port);
		}

		public int hashCode()
		{
			return 1;
		}

		public boolean equals(Object o)
		{
			return o instanceof LoopbackSockets;
		}
	}

	/** A user given at start: name, password and user class. */
	static final class User
	{
		final String name, password, userClass;

		User(String name, String password, String userClass)
		{
			this.name = name;
			this.password = password;
			this.userClass = userClass;
		}
	}

	/** The server's model version; a new repository's RepositoryFormat is its major number. */
	static final String MODEL_VERSION = "12.0";
	/** The platform version the server reports (Status <PlatformVersion/>). */
	static final int PLATFORM_VERSION = 9400;

	final Store store;
	final int port;
	/** The folder that relative repository paths resolve against. */
	final Path dataDir;
	private final List<User> users;
	private final LoopbackSockets sockets = new LoopbackSockets();
	private Registry registry;
	private boolean paused;

	public MetaServer(int port, Path dataDir, List<User> users) throws IOException
	{
		this.port = port;
		this.users = users;
		this.dataDir = dataDir;
		this.store = new Store(dataDir);
	}

	/** Starts listening; returns this server. */
	public MetaServer start() throws RemoteException
	{
		registry = LocateRegistry.createRegistry(port, null, sockets);
		registry.rebind(NAME, UnicastRemoteObject.exportObject(this, port, null, sockets));
		return this;
	}

	/** Stops listening. */
	public void stop() throws RemoteException
	{
		UnicastRemoteObject.unexportObject(this, true);
		UnicastRemoteObject.unexportObject(registry, true);
	}

	/** Starts a server in this JVM (used by tests): users as name, password, class triples. */
	public static MetaServer start(int port, Path dataDir, String... users) throws IOException
	{
		List<User> list = new ArrayList<>();
		for (int i = 0; i + 2 < users.length; i += 3)
			list.add(new User(users[i], users[i + 1], users[i + 2]));
		return new MetaServer(port, dataDir, list).start();
	}

	public synchronized Session logon(String user, String password) throws RemoteException
	{
		String plain = Passwords.decode(password);
		for (User u : users)
			if (u.name.equals(user) && u.password.equals(plain))
			{
				SessionImpl s = new SessionImpl(this, u);
				UnicastRemoteObject.exportObject(s, port, null, sockets);
				return s;
			}
		return null;
	}

	synchronized boolean paused()
	{
		return paused;
	}

	synchronized void setPaused(boolean p)
	{
		paused = p;
	}

	public static void main(String[] args) throws Exception
	{
		int port = 8561;
		String data = "metadata-server";
		List<User> users = new ArrayList<>();
		for (int i = 0; i < args.length; i++)
		{
			String a = args[i];
			String v = i + 1 < args.length ? args[++i] : null;
			if (v == null)
				throw new IllegalArgumentException(a + " needs a value");
			switch (a.toLowerCase())
			{
			case "-port":
				port = Integer.parseInt(v);
				break;
			case "-data":
				data = v;
				break;
			case "-user":
				users.add(new User(v, "", "Unrestricted"));
				break;
			case "-password":
			case "-userclass":
				if (users.isEmpty())
					throw new IllegalArgumentException(a + " must follow -user");
				User u = users.remove(users.size() - 1);
				users.add(a.equalsIgnoreCase("-password") ? new User(u.name, v, u.userClass) : new User(u.name, u.password, v));
				break;
			default:
				throw new IllegalArgumentException("unknown option " + a);
			}
		}
		new MetaServer(port, Path.of(data), users).start();
		System.out.println("Metadata server stand-in listening on 127.0.0.1:" + port + ", data in " + Path.of(data).toAbsolutePath());
	}
}
