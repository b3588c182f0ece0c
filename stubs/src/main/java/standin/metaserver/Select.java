// Stand-in metadata server (not the real product), written from the project's callers: the
// XMLSelect searches the project sends, and no more. A search is "*" or a type name, followed by
// any number of [conditions]; a condition is @Attr='value' (spaces around = allowed), several
// joined by "and", each optionally in parentheses. Examples: *[@Name='x'], *[@Id='A0000001.X'],
// Job[@Name='x'], *[@Libref='s' and @Name='x'], *[(@Name='x') and @PublicType='Job'].
// @Id compares the object's id; an unset attribute compares as "".
// A search may also be conditions alone, and conditions may be joined by "or" (applied left to
// right with "and", no precedence): @Name = 'x' OR @Name = 'y'. Also @Attr ne 'value' (or NE),
// and, with the store, an association path Role/Type, Role/* or Role/Type[conditions], going on
// with /Role/...: true when some partner in the role matches (*[UsedByPackages/SASLibrary],
// *[Files/File/AssociatedCube/*], Role/*[@Id='x']).
package standin.metaserver;

import java.util.List;

final class Select
{
	private final String search;
	private final MdObj obj;
	private final Store store;
	private int pos;

	private Select(String search, MdObj obj, Store store)
	{
		this.search = search;
		this.obj = obj;
		this.store = store;
	}

	/** True when the object matches; a null or blank search matches every object. */
	static boolean matches(String search, MdObj obj) throws RequestException
	{
		return matches(search, obj, null);
	}

	/** As matches(search, obj), following association paths through the store. */
	static boolean matches(String search, MdObj obj, Store store) throws RequestException
	{
		if (search == null || search.isBlank())
			return true;
		Select s = new Select(search.strip(), obj, store);
		if (s.search.startsWith("@") || s.search.startsWith("("))
			return s.conditionsAlone();
		boolean ok = s.eat("*") || s.name().equals(obj.type);
		while (s.eat("["))
		{
			ok &= s.condition();
			s.expect("]");
		}
		if (s.pos < s.search.length())
			throw s.error();
		return ok;
	}

	/** A search that is conditions alone, with no type and no brackets. */
	private boolean conditionsAlone() throws RequestException
	{
		boolean ok = condition();
		if (pos < search.length())
			throw error();
		return ok;
	}

	private boolean condition() throws RequestException
	{
		boolean ok = term();
		while (true)
		{
			skip();
			if (or())
			{
				ok |= term();
				continue;
			}
			if (!search.regionMatches(true, pos, "and", 0, 3))
				return ok;
			pos += 3;
			ok &= term();
		}
	}

	private boolean term() throws RequestException
	{
		if (eat("("))
		{
			boolean ok = condition();
			expect(")");
			return ok;
		}
		if (!eat("@"))
			return path();
		String attr = name();
		boolean equal = eat("=");
		if (!equal)
		{
			skip();
			if (!search.regionMatches(true, pos, "ne", 0, 2))
				throw error();
			pos += 2;
		}
		expect("'");
		int end = search.indexOf('\'', pos);
		if (end < 0)
			throw error();
		String value = search.substring(pos, end);
		pos = end + 1;
		return obj != null && (attr.equals("Id") ? obj.id : obj.attr(attr)).equals(value) == equal;
	}

	/** Role/step: true when a partner of the object in the role matches the step. */
	private boolean path() throws RequestException
	{
		String role = name();
		expect("/");
		Select skip = new Select(search, null, store);
		skip.pos = pos;
		skip.step();
		boolean found = false;
		for (String id : obj == null || store == null ? List.<String>of() : obj.assocs.getOrDefault(role, List.of()))
		{
			Select s = new Select(search, store.find(id), store);
			s.pos = pos;
			found |= s.obj != null && s.step();
		}
		pos = skip.pos;
		return found;
	}

	/** A step of a path on this object: Type or *, any [conditions], then /Role/... if it goes on. */
	private boolean step() throws RequestException
	{
		boolean ok = eat("*") || name().equals(obj == null ? null : obj.type);
		while (eat("["))
		{
			ok &= condition();
			expect("]");
		}
		if (eat("/"))
			ok &= path();
		return ok && obj != null;
	}

	/** Reads the word "or" (any case) when it comes next. */
	private boolean or()
	{
		if (!search.regionMatches(true, pos, "or", 0, 2) || pos + 2 >= search.length() || " (".indexOf(search.charAt(pos + 2)) < 0)
			return false;
		pos += 2;
		return true;
	}

	private String name() throws RequestException
	{
		skip();
		int start = pos;
		while (pos < search.length() && (Character.isLetterOrDigit(search.charAt(pos)) || search.charAt(pos) == '_'))
			pos++;
		if (start == pos)
			throw error();
		return search.substring(start, pos);
	}

	private void skip()
	{
		while (pos < search.length() && Character.isWhitespace(search.charAt(pos)))
			pos++;
	}

	private boolean eat(String token)
	{
		skip();
		if (!search.startsWith(token, pos))
			return false;
		pos += token.length();
		return true;
	}

	private void expect(String token) throws RequestException
	{
		if (!eat(token))
			throw error();
	}

	private RequestException error()
	{
		return new RequestException("XMLSelect search not understood at position " + pos + ": " + search);
	}
}
