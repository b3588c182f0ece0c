// Stand-in metadata server (not the real product), written from the project's callers: the
// DoRequest requests of the analyze/repair tools VerifyAssociations (Assoc) and
// VerifyMetadataFiles (Files). Their bundles (VerifyAssociations.properties,
// VerifyMetadataFiles.properties) hold the request fragments:
//   <AnalyzeAssociations|RepairAssociations|AnalyzeMetadataFiles|RepairMetadataFiles>
//     <Metadata><Statistics .../></Metadata><ReposId>A0000001.XXXXXXXX</ReposId>
//     <Flags>..</Flags><Ns>SAS</Ns><Options/>
//   </...>
// The answer is the request with the attributes of its Statistics element filled in.
//
// Associations: every association held by the repository's objects counts in Total. Broken: its
// other end no longer exists. Suspect: its other end exists but does not hold the inverse
// association. Repair deletes the broken ones (Deleted) and rewrites the repository's file.
// Metadata files: the repository's file (<Path>/repository.txt) is compared with the objects the
// server holds. Errors: the file is missing or cannot be read (one each), an object of the
// repository the file lacks, or an object in the file the repository does not hold (one each).
// Warnings: an object held in both with another type, other attributes or other associations
// (associations written on one side in the file count for both sides, as when the server loads
// it). Repairs: the files a repair rewrites (analyze) or rewrote (repair) from the server's objects.
// Flags: 268435456 (trusted client) comes with every repair request the tools send and changes
// nothing here; 0 with every analyze request.
package standin.metaserver;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

final class VerifyRequests
{
	static final Set<String> NAMES = Set.of("AnalyzeAssociations", "RepairAssociations", "AnalyzeMetadataFiles", "RepairMetadataFiles");

	private final Store store;
	private final Element req;

	VerifyRequests(Store store, Element req)
	{
		this.store = store;
		this.req = req;
	}

	String answer() throws RequestException
	{
		String reposId = Xml.text(req, "ReposId", null);
		MdObj repos = store.repository(reposId);
		Element stats = Xml.child(Xml.child(req, "Metadata"), "Statistics");
		if (repos == null)
			throw new RequestException("No repository " + reposId);
		if (stats == null)
			throw new RequestException(req.getTagName() + " names no Metadata/Statistics");
		if (req.getTagName().endsWith("Associations"))
			associations(repos, stats, req.getTagName().startsWith("Repair"));
		else
			files(repos, stats, req.getTagName().startsWith("Repair"));
		return Xml.write(req);
	}

	private void associations(MdObj repos, Element stats, boolean repair) throws RequestException
	{
		int total = 0, broken = 0, suspect = 0;
		for (MdObj o : store.objects(repos.id).values())
			for (Map.Entry<String, List<String>> a : o.assocs.entrySet())
			{
				total += a.getValue().size();
				for (String id : List.copyOf(a.getValue()))
				{
					MdObj other = store.find(id);
					if (other == null)
					{
						broken++;
						if (repair)
							a.getValue().remove(id);
					}
					else if (!other.assocs.getOrDefault(Roles.inverse(o.type, a.getKey()), List.of()).contains(o.id))
						suspect++;
				}
			}
		if (repair)
		{
			if (broken > 0)
				store.commit(Store.shortId(repos.id));
			stats.setAttribute("Deleted", "" + broken);
		}
		else
		{
			stats.setAttribute("Broken", "" + broken);
			stats.setAttribute("Suspect", "" + suspect);
		}
		stats.setAttribute("Total", "" + total);
	}

	private void files(MdObj repos, Element stats, boolean repair) throws RequestException
	{
		int errors = 0, warnings = 0;
		Map<String, MdObj> held = store.objects(repos.id);
		Path file = store.reposFile(repos);
		Map<String, MdObj> stored = new HashMap<>();
		try
		{
			for (MdObj o : Store.read(file))
				stored.put(o.id, o);
		}
		catch (IOException e)
		{
			errors++;
			stored = null;
		}
		if (stored != null)
		{
			// associations written on one side count for both, as when the server loads the file
			for (MdObj o : stored.values())
				for (Map.Entry<String, List<String>> a : new ArrayList<>(o.assocs.entrySet()))
					for (String id : List.copyOf(a.getValue()))
						if (stored.containsKey(id) && Roles.inverse(o.type, a.getKey()) != null)
							Store.link(o, a.getKey(), stored.get(id));
			for (MdObj o : held.values())
			{
				MdObj s = stored.remove(o.id);
				if (s == null)
					errors++;
				else if (!s.type.equals(o.type) || !s.attrs.equals(o.attrs) || !sameAssociations(o, s, held))
					warnings++;
			}
			errors += stored.size();
		}
		int repairs = errors + warnings > 0 ? 1 : 0;
		if (repair && repairs > 0)
			store.commit(Store.shortId(repos.id));
		stats.setAttribute("Errors", "" + errors);
		stats.setAttribute("Warnings", "" + warnings);
		stats.setAttribute("Repairs", "" + repairs);
	}

	/**
	 * True when the file's object holds the associations the server holds. An association the
	 * server holds with an object of another repository may be written in that repository's file
	 * only.
	 */
	private static boolean sameAssociations(MdObj held, MdObj stored, Map<String, MdObj> repository)
	{
		Set<String> inFile = pairs(stored);
		for (String p : pairs(held))
			if (!inFile.remove(p) && repository.containsKey(p.substring(p.indexOf(' ') + 1)))
				return false;
		return inFile.isEmpty();
	}

	/** "Role Id" of each association of an object. */
	private static Set<String> pairs(MdObj o)
	{
		Set<String> set = new HashSet<>();
		for (Map.Entry<String, List<String>> a : o.assocs.entrySet())
			for (String id : a.getValue())
				set.add(a.getKey() + " " + id);
		return set;
	}
}
