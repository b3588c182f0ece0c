// Stand-in, written from the project's callers: a factory with one connection to the stand-in
// metadata server and the utilities that work through it.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.List;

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

	/** With debugging on, the connection reports its log-on on the util's output. */
	public void setDebug(boolean debug)
	{
		connection.debugOutput = debug ? util : null;
	}

	/** With logging off, the util's lines are not copied to its log stream. */
	public void setLoggingEnabled(boolean enabled)
	{
		util.loggingEnabled = enabled;
	}

	/** A new object, written to the server by the store's next updatedMetadataAll(). */
	public CMetadata createComplexMetadataObject(MdObjectStore store, Object unused, String name, String type, String reposShortId)
	{
		return store.createNew(name, type, reposShortId);
	}

	public CMetadata createComplexMetadataObject(MdObjectStore store, String name, String type, String reposShortId)
	{
		return store.createNew(name, type, reposShortId);
	}

	public MdObjectStore createObjectStore(Object unused, String name)
	{
		return new MdObjectStore(this);
	}

	public void deleteMetadataObjects(AssociationList objects) throws RemoteException, MdException
	{
		omiUtil.deleteObjects(objects, null);
	}

	/** Deletes the object and, by the delete template, what belongs to it. */
	public void deleteMetadataObjects(CMetadata object, String template) throws RemoteException, MdException
	{
		omiUtil.deleteObjects(List.of(object), template);
	}
}
