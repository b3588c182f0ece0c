// Stand-in, written from the project's callers: the factory's utility (MdFactory.getUtil()).
package com.ralnoro.metadata.remote;

import java.io.OutputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;

import standin.metaserver.Passwords;

public class MdUtil
{
	private OutputStream output = System.out;
	private OutputStream log;

	/** Decrypts a password kept in a workspace file (the stand-in's encoding, see Passwords). */
	public String decrypt(String password) throws RemoteException
	{
		return Passwords.decode(password);
	}

	public void setLogStream(OutputStream stream)
	{
		log = stream;
	}

	public void setOutputStream(OutputStream stream)
	{
		output = stream;
	}

	public void printOutputln(String line) throws RemoteException
	{
		PrintStream out = new PrintStream(output, true);
		out.println(line);
		if (loggingEnabled && log != null && log != output)
			new PrintStream(log, true).println(line);
	}

	/** Set by the factory's setLoggingEnabled: whether lines are copied to the log stream. */
	boolean loggingEnabled = true;
}
