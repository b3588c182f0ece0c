package com.ralnoro.management.metadata;

import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;

import com.ralnoro.management.deployment.MetadataDeployment;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.workspace.WorkspaceFile;
import com.ralnoro.workspace.mgmt.RepositoryUtil;

/**
 * Helpers shared by the metadata programs: messages, command-line values, the connected user.
 */
public class MetaUtility
{
	private MetaUtility()
	{
	}

	/**
	 * Writes one message line through the factory's output. A null message writes nothing; without
	 * a factory the line goes to standard output.
	 */
	public static void MessageSet(MdFactory factory, String msg)
	{
		if (msg == null)
			return;
		try
		{
			if (factory != null)
			{
				// The line goes through the remote factory; a RemoteException falls through to
				// standard output.
				factory.getUtil().printOutputln(msg);
				return;
			}
		}
		catch (RemoteException e)
		{
			// the line is shown on standard output instead
		}
		System.out.println(msg);
	}

	/** The argument at index, or null when there is none. */
	public static String getArgumentValue(int index, int argc, String[] args)
	{
		// Bounded by argc, not args.length, so a caller can stop the search before the end of
		// args.
		return index < argc ? args[index] : null;
	}

	/** Sends the factory's messages to the named file, which is written anew. */
	public static void setOutputStream(MdFactory factory, String fileName)
	{
		try
		{
			// FileOutputStream truncates the file. On failure, the message goes through the output
			// the factory has at that moment.
			factory.getUtil().setOutputStream(new FileOutputStream(fileName));
		}
		catch (IOException e)
		{
			MessageSet(factory, "The log file " + fileName + " cannot be written: " + e.getMessage());
		}
	}

	/** Turns the debugging of the factory and of the program's log on or off. */
	public static void setDebugOn(MdFactory factory, boolean on) throws RemoteException
	{
		// When the factory throws, the program's log keeps its old debug setting.
		factory.setDebug(on);
		Log.setDebugEnabled(on);
	}

	/** Reads the value that follows the option on standard input, as MetadataDeployment does. */
	public static String readValueFromStandardIn(String optionName, String promptMessage, String charsetName) throws IOException
	{
		return MetadataDeployment.readValueFromStandardIn(optionName, promptMessage, charsetName);
	}

	/** Whether the user the factory is connected as is an unrestricted user. */
	public static boolean isUnrestricted(MdFactory factory) throws RemoteException, MdException
	{
		// A substring test: any user class containing "Unrestricted" counts.
		return new RepositoryUtil.ConnectedIdentityInfo(factory).m_UserClass.indexOf("Unrestricted") != -1;
	}

	/** The workspace file of that name, or null when there is none, as MetadataDeployment finds it. */
	public static WorkspaceFile getWorkspaceFile(String name)
	{
		return MetadataDeployment.getWorkspaceFile(name);
	}
}
