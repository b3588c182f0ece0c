// Stand-in (not the real product's scheme): the reversible password encoding shared by the
// client util classes and the server. Encoded form: "{sas001}" + Base64 of the UTF-8 text.
package standin.metaserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Passwords
{
	public static final String MARKER = "{sas001}";

	private Passwords()
	{
	}

	public static String encode(String plain)
	{
		return MARKER + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
	}

	/** Decodes an encoded password; a value without the marker is returned as it is. */
	public static String decode(String text)
	{
		if (text == null || !text.startsWith(MARKER))
			return text;
		return new String(Base64.getDecoder().decode(text.substring(MARKER.length())), StandardCharsets.UTF_8);
	}
}
