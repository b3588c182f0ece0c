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
				repositories.put(r.id, r);
		for (MdObj r : repositories.values())
		{
			Map<String, MdObj> objects = new LinkedHashMap<>();
			Path file = reposFile(r);
			if (Files.exists(file))
				for (MdObj o : read(file))
					objects.put(o.id, o);
			contents.put(shortId(r.id), objects);
		}
		// A seed may name an association on one side only: each one is mirrored here.
		for (Map<String, MdObj> objs : contents.values())
			for (MdObj o : objs.values())
				for (Map.Entry<String, List<String>> a : new ArrayList<>(o.assocs.entrySet()))
					for (String id : new ArrayList<>(a.getValue()))
					{
						MdObj other = find(id);
						if (other == null || Roles.inverse(a.getKey()) == null)
							throw new IOException(o.type + " " + o.id + ": " + (other == null ? "no object " + id : "unknown role " + a.getKey()));
						link(o, a.getKey(), other);
					}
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

	private Path reposFile(MdObj repos)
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

	/** Adds a repository to the manager and gives it an empty content file. */
	MdObj addRepository(MdObj repos) throws IOException
	{
		repositories.put(repos.id, repos);
		contents.put(shortId(repos.id), new LinkedHashMap<>());
		saveManager();
		save(shortId(repos.id));
		return repos;
	}

	void saveManager() throws IOException
	{
		write(dataDir.resolve(MANAGER_FILE), repositories.values());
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
