// Stand-in, written from the project's callers, for the workspace library's error handling.
package com.ralnoro.workspace;

import java.rmi.RemoteException;

public class Workspace
{
	/** Reports a failed remote call to the user (a line on standard error) and returns. */
	public static void handleRemoteException(RemoteException e)
	{
		MessageUtil.displayMessage("Remote error: " + e.getMessage());
	}
}
