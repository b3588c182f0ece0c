// Stand-in, written from the project's callers, for a repository of an information server.
package com.ralnoro.services.information;

import java.rmi.RemoteException;
import java.util.List;

import com.ralnoro.services.ServiceException;

public interface OMIRepositoryInterface
{
	/** The repository's id, "A0000001." and its short id, or null. */
	String getDefaultRepositoryId();

	String getDefaultRepositoryName() throws RemoteException;

	/** The repositories of the server this repository is on. */
	List getRepositories() throws ServiceException, RemoteException;

	/** FOUNDATION, CUSTOM or PROJECT, or null. */
	String getRepositoryType();

	ServerInterface getServer();
}
