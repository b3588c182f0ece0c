// Stand-in metadata server (not the real product), written from the project's callers: the
// repository manager. It registers, creates and removes repositories (DoRequest AddRepository and
// DeleteRepository, sent by the workspace stand-in's Repository.persist and deleteRepository) and
// answers the IServer Status requests.
//
// RepositoryBase attributes (repositories.txt): Name, Desc, Path, Engine, Options, Access (0
// online, 1 read-only, 2 administration, 3 offline; 0 when unset), RepositoryType (FOUNDATION,
// CUSTOM or PROJECT), IsChangeManaged (1 or 0), RepositoryFormat (the major number of the model
// version the repository was registered with), Owner (the id of a project repository's owner).
//
// <AddRepository Name=".." Path=".." [Desc Engine Options Access RepositoryType IsChangeManaged]
//   [CreatePath="Yes"]/> registers the repository at Path (relative to the data folder): its
//   objects are read from <Path>/repository.txt when that file is there (their ids give the
//   repository's id), else it starts empty with a new id. A missing Path folder is made only with
//   CreatePath="Yes". Refused: a name, id or path already registered, a missing path, a
//   repository file holding ids of several repositories, an unknown role or an association to a
//   missing object. Answer: <RepositoryBase Id=".." Name=".."/>.
// <DeleteRepository Id=".." Flags=".."/> removes the repository from the manager; flag 32 also
//   deletes its repository file. Answer: <RepositoryBase Id=".." Name=".."/>.
//
// IServer Status, by the input element:
//   <ReposId Path=".." Engine=".." Options=".."/>: Exists="Yes" or "No" (whether the folder is
//     there) and ReposId: the repository registered at that path, else the one whose file the
//     folder holds (registered or not, its id taken from its objects' ids), else "".
//   <State/>: each <Log text=".."/> of the options is written to the server's output; the answer
//     is <State>1</State> while the server runs, <State>2</State> while it is paused.
//   <PlatformVersion/>: <PlatformVersion>n</PlatformVersion> (MetaServer.PLATFORM_VERSION).
package standin.metaserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

final class Repositories
{
	private final MetaServer server;
	private final Store store;

	Repositories(MetaServer server)
	{
		this.server = server;
		this.store = server.store;
	}

	/** Answers AddRepository and DeleteRepository; null for any other request. */
	String doRequest(String in) throws RequestException
	{
		Element req = Xml.parse(in);
		if (req.getTagName().equals("AddRepository"))
			return add(req);
		if (req.getTagName().equals("DeleteRepository"))
			return delete(req);
		return null;
	}

	/** Answers the Status requests above; null for any other input. */
	String status(String in, String options) throws RequestException
	{
		Element req = Xml.parse(in);
		switch (req.getTagName())
		{
		case "ReposId":
			Path dir = folder(req.getAttribute("Path"));
			MdObj r = registeredAt(dir);
			StringBuilder sb = Xml.attr(new StringBuilder("<ReposId"), "Path", req.getAttribute("Path"));
			Xml.attr(sb, "Exists", Files.isDirectory(dir) ? "Yes" : "No");
			return Xml.attr(sb, "ReposId", r != null ? r.id : fileId(dir)).append("/>").toString();
		case "State":
			Element opts = Xml.parse("<Options>" + (options == null ? "" : options) + "</Options>");
			for (Element log : Xml.children(opts))
				if (log.getTagName().equals("Log"))
					System.out.println("Log: " + log.getAttribute("text"));
			return "<State>" + (server.paused() ? 2 : 1) + "</State>";
		case "PlatformVersion":
			return "<PlatformVersion>" + MetaServer.PLATFORM_VERSION + "</PlatformVersion>";
		default:
			return null;
		}
	}

	private String add(Element req) throws RequestException
	{
		String name = req.getAttribute("Name"), path = req.getAttribute("Path");
		if (name.isBlank() || path.isBlank())
			throw new RequestException("AddRepository: Name and Path are required");
		if (store.repositoryByName(name) != null)
			throw new RequestException("A repository named " + name + " is already registered");
		Path dir = folder(path);
		if (registeredAt(dir) != null)
			throw new RequestException("A repository is already registered at " + path);
		boolean create = "Yes".equalsIgnoreCase(req.getAttribute("CreatePath"));
		if (!Files.isDirectory(dir) && !create)
			throw new RequestException("The path " + path + " does not exist");
		List<MdObj> objs = read(dir);
		String shortId = objs.isEmpty() ? newShortId() : objs.get(0).reposShortId();
		check(objs, shortId);

		MdObj r = new MdObj("A0000001." + shortId, "RepositoryBase");
		NamedNodeMap attrs = req.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			if (!attrs.item(i).getNodeName().equals("CreatePath"))
				r.attrs.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		r.attrs.putIfAbsent("Access", "0");
		r.attrs.putIfAbsent("IsChangeManaged", "0");
		r.attrs.put("RepositoryFormat", MetaServer.MODEL_VERSION.substring(0, MetaServer.MODEL_VERSION.indexOf('.')));
		try
		{
			Files.createDirectories(dir);
			store.addRepository(r);
		}
		catch (IOException e)
		{
			throw new RequestException("The repository could not be saved: " + e.getMessage());
		}
		return Xml.attr(Xml.attr(new StringBuilder("<RepositoryBase"), "Id", r.id), "Name", name).append("/>").toString();
	}

	private String delete(Element req) throws RequestException
	{
		String id = req.getAttribute("Id");
		MdObj r = store.repository(id);
		if (r == null)
			throw new RequestException("DeleteRepository: no repository " + id);
		int flags;
		try
		{
			flags = Integer.parseInt(req.getAttribute("Flags").isEmpty() ? "0" : req.getAttribute("Flags"));
		}
		catch (NumberFormatException e)
		{
			throw new RequestException("DeleteRepository: Flags is not a number");
		}
		try
		{
			store.removeRepository(id);
			store.saveManager();
			if ((flags & 32) != 0)
				Files.deleteIfExists(folder(r.attr("Path")).resolve(Store.REPOSITORY_FILE));
		}
		catch (IOException e)
		{
			throw new RequestException("The repository could not be deleted: " + e.getMessage());
		}
		return Xml.attr(Xml.attr(new StringBuilder("<RepositoryBase"), "Id", id), "Name", r.attr("Name")).append("/>").toString();
	}

	/** The objects of the repository file in a folder; none when there is no file. */
	private static List<MdObj> read(Path dir) throws RequestException
	{
		Path file = dir.resolve(Store.REPOSITORY_FILE);
		try
		{
			return Files.exists(file) ? Store.read(file) : new ArrayList<>();
		}
		catch (IOException e)
		{
			throw new RequestException("The repository file could not be read: " + e.getMessage());
		}
	}

	/** Refuses a repository file that does not fit in the store as the repository with that id. */
	private void check(List<MdObj> objs, String shortId) throws RequestException
	{
		if (store.repository("A0000001." + shortId) != null)
			throw new RequestException("The repository A0000001." + shortId + " is already registered");
		Map<String, MdObj> byId = new LinkedHashMap<>();
		for (MdObj o : objs)
		{
			if (!o.reposShortId().equals(shortId))
				throw new RequestException("The repository file holds ids of several repositories: " + o.id);
			byId.put(o.id, o);
		}
		for (MdObj o : objs)
			for (Map.Entry<String, List<String>> a : o.assocs.entrySet())
				for (String id : a.getValue())
					if (Roles.inverse(a.getKey()) == null || (!byId.containsKey(id) && store.find(id) == null))
						throw new RequestException(o.type + " " + o.id + ": " + (Roles.inverse(a.getKey()) == null ? "unknown role " + a.getKey() : "no object " + id));
	}

	/** The id of the repository whose file the folder holds, or "". */
	private static String fileId(Path dir) throws RequestException
	{
		List<MdObj> objs = read(dir);
		return objs.isEmpty() ? "" : "A0000001." + objs.get(0).reposShortId();
	}

	private MdObj registeredAt(Path dir)
	{
		for (MdObj r : store.repositories.values())
			if (folder(r.attr("Path")).equals(dir))
				return r;
		return null;
	}

	private Path folder(String path)
	{
		return server.dataDir.resolve(path).toAbsolutePath().normalize();
	}

	private String newShortId()
	{
		for (int n = 1;; n++)
		{
			String id = String.format("A5%06X", n);
			if (store.objects(id) == null)
				return id;
		}
	}
}
