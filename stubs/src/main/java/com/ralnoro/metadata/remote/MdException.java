// Stand-in, written from the project's callers, for the metadata client's checked exception.
package com.ralnoro.metadata.remote;

public class MdException extends Exception
{
	public MdException(String message)
	{
		super(message);
	}

	public MdException(Throwable cause)
	{
		super(cause);
	}

	/** The server's message severity; the stand-in server sends none. */
	public String getSASMessageSeverity()
	{
		return null;
	}

	public String getSASMessage()
	{
		return getMessage();
	}
}
