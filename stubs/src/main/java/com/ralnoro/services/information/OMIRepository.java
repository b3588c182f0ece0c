// Stand-in, written from the project's callers, for a repository as the information server lists
// it (OMIServer.getRepositories): its id, name and type are those of its RepositoryBase object.
package com.ralnoro.services.information;

import java.rmi.RemoteException;
import java.util.List;

import com.ralnoro.services.ServiceException;

final class OMIRepository implements OMIRepositoryInterface
{
	private final OMIServer server;
	private final String id;
	private final String name;
	private final String type;

	OMIRepository(OMIServer server, String id, String name, String type)
	{
		this.server = server;
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public String getDefaultRepositoryId()
	{
		return id;
	}

	public String getDefaultRepositoryName()
	{
		return name;
	}

	public List getRepositories() throws ServiceException, RemoteException
	{
		return server.getRepositories(true);
	}

	public String getRepositoryType()
	{
		return type;
	}

	public ServerInterface getServer()
	{
		return server;
	}
}
