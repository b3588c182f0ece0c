// Stand-in metadata server (not the real product), written from the project's callers: the
// repository manager that UpgradeUtility.getRepositoryMgrInfo reads, and the DoRequest
// ReplicateMetadata request that UpgradeUtility.buildUpgradeXMLRequest builds and
// RepositoryUpgrade sends (the physical upgrade of UpgradeDriver).
//
// Format versions: the RepositoryFormat attribute of a RepositoryBase, and of the repository
// manager, is the major version of the model its storage is in; unset means the major part of
// MetaServer.MODEL_VERSION. The manager's own attributes are those of the RepositoryMgrBase object
// A0000001.A0000001 in repositories.txt, when the seed has one; GetMetadata RepositoryMgrBase
// answers every attribute (the flags change nothing), with RepositoryPath "." (the data folder),
// RepositoryEngine BASE and Name REPOSMGR where the seed gives none.
//
// ReplicateMetadata: each <RepositoryBase ID=".."> of <Metadata> names a registered repository
// (or the manager) and in <CopyTarget><RepositoryBase Name Path Options/> where it goes:
//  - without LoginTarget, an in-place upgrade: the path must be the repository's own Path (the
//    manager's RepositoryPath); its RepositoryFormat becomes the model version's major part;
//  - with <LoginTarget><Login userid password/>, a copy to another stand-in server, whose address
//    the request's <Options><TargetServer Host Port/> gives (RepositoryUpgrade adds it: the request
//    names no address). This server logs on to that server over RMI as a client with the Login's
//    user and password, and hands each repository over through that session
//    (Session.receiveRepository): its RepositoryBase with the CopyTarget's Name, Path and Options and
//    its objects in the seed file format. The target registers it under the same id, at its own
//    model version. The manager is not copied: the target has its own.
// Refused, before anything changes, with an error the client reports: an id that is not
// registered, a database target (Options with a DRIVER= connect string: the stand-in keeps
// repositories in files only), an in-place target at another path, a copy without the target's
// address. Refused during a copy: a target that refuses the log-on, that is this server, or that
// already holds the repository's id or name or a repository at its path.
// The Flags (268435456) and the kind in Options (INPLACEUPGRADE, UPGRADE, ...) change nothing.
// Answer: <ReplicateMetadata><Metadata><RepositoryBase Id Name Path RepositoryFormat/>...
// </Metadata></ReplicateMetadata>, one element for each repository upgraded or copied.
package standin.metaserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

final class Replicate
{
	/** The stores that are copying repositories out: such a server cannot take a copy meanwhile. */
	private static final Set<Store> SENDING = Collections.synchronizedSet(new HashSet<>());

	private final Store store;
	private final Element request;

	Replicate(Store store, Element request)
	{
		this.store = store;
		this.request = request;
	}

	/** The major part of the model version: the format a repository is upgraded to. */
	static String modelFormat()
	{
		return MetaServer.MODEL_VERSION.substring(0, MetaServer.MODEL_VERSION.indexOf('.'));
	}

	/** The GetMetadata answer for the repository manager, or the not-found answer for another id. */
	static String manager(Store store, Element req)
	{
		if (!Store.MANAGER_ID.equals(req.getAttribute("Id")))
			return "<!-- No RepositoryMgrBase with Id " + req.getAttribute("Id").replace("--", "") + " --><RepositoryMgrBase/>";
		MdObj m = store.reposManager;
		StringBuilder sb = new StringBuilder("<RepositoryMgrBase");
		Xml.attr(sb, "Id", m.id);
		Xml.attr(sb, "Name", m.attrs.getOrDefault("Name", "REPOSMGR"));
		Xml.attr(sb, "RepositoryPath", path(m));
		Xml.attr(sb, "RepositoryOptions", m.attr("RepositoryOptions"));
		Xml.attr(sb, "RepositoryEngine", m.attrs.getOrDefault("RepositoryEngine", "BASE"));
		Xml.attr(sb, "RepositoryFormat", m.attr("RepositoryFormat"));
		return sb.append("/>").toString();
	}

	String replicate() throws RequestException
	{
		List<Element> entries = Xml.children(Xml.child(request, "Metadata"));
		Element address = Xml.child(Xml.child(request, "Options"), "TargetServer");
		List<Element> copies = new ArrayList<>();
		for (Element e : entries)
		{
			String id = e.getAttribute("ID");
			MdObj r = Store.MANAGER_ID.equals(id) ? store.reposManager : store.repository(id);
			Element target = Xml.child(Xml.child(e, "CopyTarget"), "RepositoryBase");
			if (r == null || target == null)
				throw new RequestException(r == null ? "No repository " + id : "No CopyTarget for repository " + id);
			if (target.getAttribute("Options").contains("DRIVER="))
				throw new RequestException("The stand-in server keeps repositories in files only; it cannot copy " + id + " to a database (" + target.getAttribute("Options") + ")");
			if (Xml.child(e, "LoginTarget") != null)
				copies.add(e);
			else if (!target.getAttribute("Path").equals(path(r)))
				throw new RequestException("Repository " + id + " is upgraded in place: the target path must be its own path " + path(r));
		}
		if (!copies.isEmpty() && address == null)
			throw new RequestException("The request names no target server address (Options/TargetServer Host and Port)");
		StringBuilder reply = new StringBuilder("<ReplicateMetadata><Metadata>");
		for (Element e : entries)
			if (!copies.contains(e))
			{
				MdObj r = Store.MANAGER_ID.equals(e.getAttribute("ID")) ? store.reposManager : store.repository(e.getAttribute("ID"));
				r.attrs.put("RepositoryFormat", modelFormat());
				answer(reply, r);
			}
		store.commit(null);
		if (!copies.isEmpty())
			copy(copies, address, reply);
		return reply.append("</Metadata></ReplicateMetadata>").toString();
	}

	/** Logs on to the target server and hands it each repository of the copies (not the manager). */
	private void copy(List<Element> copies, Element address, StringBuilder reply) throws RequestException
	{
		Element login = Xml.child(Xml.child(copies.get(0), "LoginTarget"), "Login");
		if (login == null)
			throw new RequestException("LoginTarget names no Login (userid and password)");
		Session target;
		try
		{
			Logon logon = (Logon) LocateRegistry.getRegistry(address.getAttribute("Host"), Integer.parseInt(address.getAttribute("Port"))).lookup(Logon.NAME);
			target = logon.logon(login.getAttribute("userid"), login.getAttribute("password"));
		}
		catch (RemoteException | NotBoundException | NumberFormatException e)
		{
			throw new RequestException("No metadata server at " + address.getAttribute("Host") + ":" + address.getAttribute("Port") + ": " + e);
		}
		if (target == null)
			throw new RequestException("The target server refuses the user " + login.getAttribute("userid"));
		SENDING.add(store);
		try
		{
			for (Element e : copies)
			{
				MdObj r = store.repository(e.getAttribute("ID"));
				if (r == null)
					continue;
				Element to = Xml.child(Xml.child(e, "CopyTarget"), "RepositoryBase");
				Map<String, String> attrs = new LinkedHashMap<>(r.attrs);
				for (String a : new String[] { "Name", "Path", "Options" })
					if (!to.getAttribute(a).isEmpty())
						attrs.put(a, to.getAttribute(a));
				store.save(Store.shortId(r.id));
				Path file = store.reposFile(r);
				reply.append(target.receiveRepository(r.id, attrs, Files.exists(file) ? Files.readString(file) : ""));
			}
		}
		catch (IOException e)
		{
			throw new RequestException("The copy to " + address.getAttribute("Host") + ":" + address.getAttribute("Port") + " failed: " + e.getMessage());
		}
		finally
		{
			SENDING.remove(store);
			try
			{
				target.logoff();
			}
			catch (RemoteException e)
			{
			}
		}
	}

	/**
	 * Registers a repository copied from another server (Session.receiveRepository): its
	 * RepositoryBase attributes, at this server's model version, and its objects in the seed file
	 * format. Associations with objects this server does not hold stay as broken ones.
	 */
	static String receive(Store store, String id, Map<String, String> attrs, String objects) throws RequestException
	{
		// checked before waiting for the store, which a server copying out holds until it is done
		if (SENDING.contains(store))
			throw new RequestException("A server cannot copy repositories to itself");
		synchronized (store)
		{
			return store(store, id, attrs, objects);
		}
	}

	private static String store(Store store, String id, Map<String, String> attrs, String objects) throws RequestException
	{
		MdObj r = new MdObj(id, "RepositoryBase");
		r.attrs.putAll(attrs);
		r.attrs.put("RepositoryFormat", modelFormat());
		Path file = store.reposFile(r);
		if (store.repository(id) != null || store.repositoryByName(r.attr("Name")) != null || Files.exists(file))
			throw new RequestException("The target server already holds a repository " + r.attr("Name") + " (" + id + ") or one at " + r.attr("Path"));
		try
		{
			Files.createDirectories(file.getParent());
			Files.writeString(file, objects);
			store.addRepository(r);
		}
		catch (IOException e)
		{
			throw new RequestException("Repository " + id + " could not be stored: " + e.getMessage());
		}
		return answer(new StringBuilder(), r).toString();
	}

	private static StringBuilder answer(StringBuilder sb, MdObj r)
	{
		sb.append("<").append(r.type);
		Xml.attr(sb, "Id", r.id);
		Xml.attr(sb, "Name", r.attrs.getOrDefault("Name", "REPOSMGR"));
		Xml.attr(sb, "Path", path(r));
		Xml.attr(sb, "RepositoryFormat", r.attr("RepositoryFormat"));
		return sb.append("/>");
	}

	/** A repository's Path, or the manager's RepositoryPath. */
	private static String path(MdObj r)
	{
		return r.type.equals("RepositoryBase") ? r.attr("Path") : r.attrs.getOrDefault("RepositoryPath", ".");
	}
}
