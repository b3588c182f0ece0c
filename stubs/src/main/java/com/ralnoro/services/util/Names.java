// Stand-in, written from the project's callers, for the services library's name checks.
package com.ralnoro.services.util;

public class Names
{
	/** Whether a name is a valid metadata object name. */
	public static boolean validateOMRObjectName(String name, boolean unused)
	{
		throw new UnsupportedOperationException("Names.validateOMRObjectName is not handled by the stand-in yet");
	}
}
