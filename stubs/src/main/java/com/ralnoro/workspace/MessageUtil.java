// Stand-in, written from the project's callers, for the workspace library's message display.
package com.ralnoro.workspace;

public class MessageUtil
{
	/** Shows a message to the user: on a command line, a line on standard error. */
	public static void displayMessage(String message)
	{
		System.err.println(message);
	}
}
