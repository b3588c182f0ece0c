// Stand-in, written from the project's callers, for the password library's exception.
package com.ralnoro.util;

public class SasPasswordEncodingException extends Exception
{
	public SasPasswordEncodingException(String message)
	{
		super(message);
	}
}
