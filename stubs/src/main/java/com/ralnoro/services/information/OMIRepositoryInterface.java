// Stand-in, written from the project's callers, for a repository of an information server.
package com.ralnoro.services.information;

import java.rmi.RemoteException;
import java.util.List;

public interface OMIRepositoryInterface
{
	/** The repository's id, "A0000001." and its short id, or null. */
	String getDefaultRepositoryId();

	String getDefaultRepositoryName() throws RemoteException;

	List getRepositories();

	/** FOUNDATION, CUSTOM or PROJECT, or null. */
	String getRepositoryType();

	ServerInterface getServer();
}
