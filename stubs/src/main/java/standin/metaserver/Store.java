// Stand-in metadata server (not the real product): the repository manager and the objects of
// each repository, kept in text files (format in README.md, "Seed file format").
//
// The repository manager file is <data>/repositories.txt and holds RepositoryBase objects
// (namespace REPOS, ids A0000001.XXXXXXXX). Each repository's objects live in
// <Path>/repository.txt, where Path is the RepositoryBase's Path attribute (a relative path
// resolves against the data directory). Object ids are XXXXXXXX.YYYYYYYY, the first part being
// the short id of the repository.
package standin.metaserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store
{
	static final String MANAGER_ID = "A0000001.A0000001";
	static final String MANAGER_FILE = "repositories.txt";
	static final String REPOSITORY_FILE = "repository.txt";

	private final Path dataDir;
	/** RepositoryBase objects by id. */
	final Map<String, MdObj> repositories = new LinkedHashMap<>();
	/** The repository manager's own attributes: its object in the manager file, if any (see Replicate). */
	final MdObj reposManager = new MdObj(MANAGER_ID, "RepositoryMgrBase");
	/** Objects of each repository, by repository short id, then object id. */
	private final Map<String, Map<String, MdObj>> contents = new LinkedHashMap<>();
	private int counter;

	Store(Path dataDir) throws IOException
	{
		this.dataDir = dataDir;
		Files.createDirectories(dataDir);
		Path manager = dataDir.resolve(MANAGER_FILE);
		if (Files.exists(manager))
			for (MdObj r : read(manager))
				if (r.id.equals(MANAGER_ID))
					reposManager.attrs.putAll(r.attrs);
				else
					repositories.put(r.id, r);
		List<MdObj> all = new ArrayList<>();
		for (MdObj r : repositories.values())
		{
			contents.put(shortId(r.id), readContents(r));
			all.addAll(contents.get(shortId(r.id)).values());
		}
		mirror(all);
	}

	/** The objects of a repository's file, by id; none when there is no file. */
	private Map<String, MdObj> readContents(MdObj repos) throws IOException
	{
		Map<String, MdObj> objects = new LinkedHashMap<>();
		Path file = reposFile(repos);
		if (Files.exists(file))
			for (MdObj o : read(file))
				objects.put(o.id, o);
		return objects;
	}

	/**
	 * A seed may name an association on one side only: each one is mirrored here. One whose other
	 * end does not exist stays as it is (a broken association, see VerifyRequests). An unknown
	 * role is refused before anything is linked.
	 */
	private void mirror(Collection<MdObj> objs) throws IOException
	{
		for (MdObj o : objs)
			for (String role : o.assocs.keySet())
				if (Roles.inverse(role) == null)
					throw new IOException(o.type + " " + o.id + ": unknown role " + role);
		for (MdObj o : objs)
			for (Map.Entry<String, List<String>> a : new ArrayList<>(o.assocs.entrySet()))
				for (String id : new ArrayList<>(a.getValue()))
					if (find(id) != null)
						link(o, a.getKey(), find(id));
	}

	/** Associates b with a under role, and a with b under the inverse role, each once. */
	static void link(MdObj a, String role, MdObj b)
	{
		if (!a.assoc(role).contains(b.id))
			a.assoc(role).add(b.id);
		List<String> back = b.assoc(Roles.inverse(a.type, role));
		if (!back.contains(a.id))
			back.add(a.id);
	}

	/** Ends the association of a and b under role (and its inverse). */
	static void unlink(MdObj a, String role, MdObj b)
	{
		a.assoc(role).remove(b.id);
		b.assoc(Roles.inverse(a.type, role)).remove(a.id);
	}

	/** Removes an object from its repository, and its associations from the partners' side. */
	void remove(MdObj o)
	{
		contents.get(o.reposShortId()).remove(o.id);
		for (Map.Entry<String, List<String>> a : o.assocs.entrySet())
			for (String id : a.getValue())
				if (find(id) != null)
					find(id).assoc(Roles.inverse(o.type, a.getKey())).remove(o.id);
	}

	static String shortId(String reposId)
	{
		return reposId.substring(reposId.indexOf('.') + 1);
	}

	Path reposFile(MdObj repos)
	{
		return dataDir.resolve(repos.attr("Path")).resolve(REPOSITORY_FILE);
	}

	/** The objects of a repository given by full or short id, or null. */
	Map<String, MdObj> objects(String reposId)
	{
		return reposId == null ? null : contents.get(shortId(reposId));
	}

	MdObj repository(String reposId)
	{
		return repositories.get(reposId);
	}

	MdObj repositoryByName(String name)
	{
		for (MdObj r : repositories.values())
			if (r.attr("Name").equals(name))
				return r;
		return null;
	}

	/** Finds an object of any repository (or a RepositoryBase) by id. */
	MdObj find(String id)
	{
		if (id == null || id.indexOf('.') < 0)
			return null;
		MdObj r = repositories.get(id);
		if (r != null)
			return r;
		Map<String, MdObj> objs = contents.get(id.substring(0, id.indexOf('.')));
		return objs == null ? null : objs.get(id);
	}

	Collection<Map<String, MdObj>> allContents()
	{
		return contents.values();
	}

	/** Makes a new object id in the given repository. */
	String newId(String reposShortId)
	{
		Map<String, MdObj> objs = contents.get(reposShortId);
		String id;
		do
			id = reposShortId + "." + String.format("%08X", 0xB0000000L + (++counter));
		while (objs.containsKey(id));
		return id;
	}

	/**
	 * Adds a repository to the manager with the objects its file holds (none when there is no file
	 * yet) and saves the store; a file with an unknown role is refused and nothing is added.
	 */
	MdObj addRepository(MdObj repos) throws IOException
	{
		Map<String, MdObj> objs = readContents(repos);
		repositories.put(repos.id, repos);
		contents.put(shortId(repos.id), objs);
		try
		{
			mirror(objs.values());
		}
		catch (IOException e)
		{
			removeRepository(repos.id);
			throw e;
		}
		saveAll();
		return repos;
	}

	/** Takes a repository and its objects out of the manager (its file stays). */
	void removeRepository(String reposId)
	{
		repositories.remove(reposId);
		contents.remove(shortId(reposId));
	}

	void saveManager() throws IOException
	{
		List<MdObj> all = new ArrayList<>(repositories.values());
		if (!reposManager.attrs.isEmpty())
			all.add(0, reposManager);
		write(dataDir.resolve(MANAGER_FILE), all);
	}

	/** Rewrites the content file of a repository (short id). */
	void save(String reposShortId) throws IOException
	{
		MdObj repos = repositories.get("A0000001." + reposShortId);
		if (repos == null)
			return;
		Path file = reposFile(repos);
		Files.createDirectories(file.getParent());
		write(file, contents.get(reposShortId).values());
	}

	/** As save, or saveManager for null; a failure refuses the request that made the change. */
	void commit(String reposShortId) throws RequestException
	{
		try
		{
			if (reposShortId == null)
				saveManager();
			else
				save(reposShortId);
		}
		catch (IOException e)
		{
			throw new RequestException("The change could not be saved: " + e.getMessage());
		}
	}

	void saveAll() throws IOException
	{
		saveManager();
		for (String s : contents.keySet())
			save(s);
	}

	// ---- the seed file format ----
	// object <Type> <Id>        starts an object
	// <Attribute>=<value>       a string attribute (\n, \r, \t and \\ escaped)
	// @<Role>=<id> <id> ...     an association by role, to the objects listed
	// lines starting with # and blank lines are ignored

	static List<MdObj> read(Path file) throws IOException
	{
		List<MdObj> list = new ArrayList<>();
		MdObj cur = null;
		int n = 0;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
		{
			n++;
			String t = line.strip();
			if (t.isEmpty() || t.startsWith("#"))
				continue;
			if (t.startsWith("object "))
			{
				String[] p = t.split("\\s+");
				if (p.length != 3)
					throw new IOException(file + ":" + n + ": expected 'object <Type> <Id>'");
				cur = new MdObj(p[2], p[1]);
				list.add(cur);
				continue;
			}
			int eq = t.indexOf('=');
			if (cur == null || eq < 1)
				throw new IOException(file + ":" + n + ": expected 'object', 'Name=value' or '@Role=ids'");
			String key = t.substring(0, eq).strip();
			String value = t.substring(eq + 1).strip();
			if (key.startsWith("@"))
			{
				List<String> ids = cur.assoc(key.substring(1));
				for (String id : value.split("\\s+"))
					if (!id.isEmpty())
						ids.add(id);
			}
			else
				cur.attrs.put(key, unescape(value));
		}
		return list;
	}

	static void write(Path file, Collection<MdObj> objects) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (MdObj o : objects)
		{
			sb.append("object ").append(o.type).append(' ').append(o.id).append('\n');
			for (Map.Entry<String, String> a : o.attrs.entrySet())
				sb.append(a.getKey()).append('=').append(escape(a.getValue())).append('\n');
			for (Map.Entry<String, List<String>> a : o.assocs.entrySet())
				if (!a.getValue().isEmpty())
					sb.append('@').append(a.getKey()).append('=').append(String.join(" ", a.getValue())).append('\n');
			sb.append('\n');
		}
		Files.writeString(file, sb, StandardCharsets.UTF_8);
	}

	private static String escape(String s)
	{
		return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	private static String unescape(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
			{
				char e = s.charAt(++i);
				sb.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e);
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
