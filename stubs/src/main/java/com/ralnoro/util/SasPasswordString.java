// Stand-in, written from the project's callers, for the password library. It uses the
// stand-in's own reversible encoding (standin.metaserver.Passwords): "{sas001}" + Base64.
package com.ralnoro.util;

import standin.metaserver.Passwords;

public class SasPasswordString
{
	/** Encodes a plain password with the scheme named (only "sas001" is known). */
	public static String encode(String scheme, String plain) throws SasPasswordEncodingException
	{
		if (!("{" + scheme + "}").equals(Passwords.MARKER))
			throw new SasPasswordEncodingException("Unknown password encoding " + scheme);
		if (plain == null)
			throw new SasPasswordEncodingException("No password to encode");
		return Passwords.encode(plain);
	}

	public static String decode(String encoded) throws SasPasswordEncodingException
	{
		if (encoded == null || !encoded.startsWith(Passwords.MARKER))
			throw new SasPasswordEncodingException("The password is not encoded");
		try
		{
			return Passwords.decode(encoded);
		}
		catch (IllegalArgumentException e)
		{
			throw new SasPasswordEncodingException(e.getMessage());
		}
	}
}
