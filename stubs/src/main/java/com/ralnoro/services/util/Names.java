// Stand-in, written from the project's callers, for the services library's name checks.
package com.ralnoro.services.util;

public class Names
{
	/** Characters a metadata object name may not hold (besides control characters): the path separators. */
	static final String INVALID = "/\\";

	/**
	 * Whether a name is a valid metadata object name: not blank, no leading or trailing blanks, no
	 * path separator and no control character.
	 */
	public static boolean validateOMRObjectName(String name, boolean unused)
	{
		if (name == null || name.isBlank() || !name.equals(name.strip()))
			return false;
		for (char c : name.toCharArray())
			if (Character.isISOControl(c) || INVALID.indexOf(c) >= 0)
				return false;
		return true;
	}
}
