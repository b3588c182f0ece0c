// Stand-in, written from the project's callers, for the information server of a metadata
// server connection (the user's authentication server and its child transactions).
package com.ralnoro.services.information;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.StringHolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdFactoryImpl;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.RootFolderInterface;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;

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
			StringHolder out = new StringHolder();
			factory.getConnection().getCMRHandle().GetMetadataObjects("A0000001.A0000001", "RepositoryBase", out, "REPOS", 4,
				"<Templates><RepositoryBase RepositoryType=\"\"/></Templates>");
			for (Node n = factory.getOMIUtil().parseXML(out.value).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (!(n instanceof Element))
					continue;
				Element e = (Element) n;
				String type = e.getAttribute("RepositoryType").toUpperCase();
				list.add(new OMIRepository(this, e.getAttribute("Id"), e.getAttribute("Name"), type.isEmpty() ? null : type));
			}
		}
		catch (MdException e)
		{
			throw new ServiceException(e);
		}
		return list;
	}

	public RootFolderInterface getRootFolder()
	{
		throw new UnsupportedOperationException("OMIServer.getRootFolder is not handled by the stand-in yet");
	}

	public TypeDescriptorInterface getTypeDescriptor(String publicType)
	{
		throw new UnsupportedOperationException("OMIServer.getTypeDescriptor is not handled by the stand-in yet");
	}

	public List search(Filter filter)
	{
		throw new UnsupportedOperationException("OMIServer.search is not handled by the stand-in yet");
	}
}
