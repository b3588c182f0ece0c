// Stand-in, written from the project's callers: a factory with one connection to the stand-in
// metadata server and the utilities that work through it.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public class MdFactoryImpl implements MdFactory
{
	private final MdOMRConnection connection = new MdOMRConnection();
	private final MdOMIUtil omiUtil = new MdOMIUtil(this);
	private final MdUtil util = new MdUtil();
	private final MdRepositoryUtil repositoryUtil = new MdRepositoryUtil(this);

	/** The flag chooses how the real factory is built; the stand-in builds one kind. */
	public MdFactoryImpl(boolean unused) throws RemoteException
	{
	}

	public MdOMRConnection getConnection()
	{
		return connection;
	}

	public MdOMIUtil getOMIUtil()
	{
		return omiUtil;
	}

	public MdUtil getUtil()
	{
		return util;
	}

	public MdRepositoryUtil getRepositoryUtil()
	{
		return repositoryUtil;
	}

	public MdObjectStore createObjectStore()
	{
		return new MdObjectStore(this);
	}

	public void dispose() throws RemoteException
	{
		connection.closeOMRConnection();
	}
}
