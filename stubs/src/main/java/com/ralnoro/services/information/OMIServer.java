// Stand-in, written from the project's callers, for the information server of a metadata
// server connection (the user's authentication server and its child transactions).
package com.ralnoro.services.information;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdFactoryImpl;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataObject;
import com.ralnoro.services.information.metadata.RootFolder;
import com.ralnoro.services.information.metadata.RootFolderInterface;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;
import com.ralnoro.workspace.Repository;

public class OMIServer implements ChildServerInterface
{
	private final MdFactory factory;
	/** Host, port, user and password: a child server logs on with them. */
	private final String[] logon;
	private MdObjectStore store;

	/** A server on a factory that has logged on with these host, port, user and password. */
	public OMIServer(MdFactory factory, String... logon)
	{
		this.factory = factory;
		this.logon = logon;
	}

	public MdFactory getMdFactory()
	{
		return factory;
	}

	/** The object store of this server (of this transaction, for a child), made on first use. */
	public MdObjectStore getObjectStore() throws RemoteException
	{
		if (store == null)
			store = factory.createObjectStore();
		return store;
	}

	/**
	 * A detached transaction: a child server with a connection of its own, logged on as this one.
	 * The stand-in's children are always detached.
	 */
	public ChildServerInterface newChild(boolean detached) throws ServiceException, RemoteException
	{
		MdFactoryImpl child = new MdFactoryImpl(false);
		try
		{
			child.getConnection().makeOMRConnection(logon[0], logon[1], logon[2], logon[3]);
		}
		catch (MdException e)
		{
			throw new ServiceException(e);
		}
		return new OMIServer(child, logon);
	}

	/** Ends this server: its object store is released and its connection logged off. */
	public void destroy() throws RemoteException
	{
		if (store != null)
			store.dispose();
		store = null;
		factory.dispose();
	}

	/**
	 * Every repository registered on the server (its RepositoryBase objects), project ones
	 * included, in the server's order. The project asks with all=true only.
	 */
	public List getRepositories(boolean all) throws ServiceException, RemoteException
	{
		List list = new ArrayList();
		try
		{
			for (Repository r : Repository.getRepositories(factory))
				list.add(new OMIRepository(this, r.getFQID(), r.getName(), r.getType().isEmpty() ? null : r.getType().toUpperCase()));
		}
		catch (MdException e)
		{
			throw new ServiceException(e);
		}
		return list;
	}

	/** The root folder: the top-level folders of every repository. */
	public RootFolderInterface getRootFolder() throws RemoteException
	{
		return new RootFolder(this, getObjectStore());
	}

	/** A descriptor whose type and label are the public type; null for no public type. */
	public TypeDescriptorInterface getTypeDescriptor(String publicType)
	{
		if (publicType == null || publicType.isEmpty())
			return null;
		return new TypeDescriptorInterface()
		{
			public String getLabel()
			{
				return publicType;
			}

			public String getType()
			{
				return publicType;
			}
		};
	}

	/**
	 * The objects of the filter's type in its repository that its XMLSelect search finds (flag
	 * 128), read into this server's object store with the filter's templates (flag 4).
	 */
	public List search(Filter filter) throws ServiceException, RemoteException
	{
		List list = new ArrayList();
		int flags = (filter.search == null ? 0 : 128) | (filter.template == null ? 0 : 4);
		String options = (filter.search == null ? "" : filter.search) + (filter.template == null ? "" : filter.template);
		try
		{
			for (Object o : factory.getOMIUtil().getMetadataObjectsSubset(getObjectStore(), filter.repository, filter.type, flags, options, false))
				list.add(MetadataObject.of(this, (CMetadata) o));
		}
		catch (MdException e)
		{
			throw new ServiceException(e);
		}
		return list;
	}
}
