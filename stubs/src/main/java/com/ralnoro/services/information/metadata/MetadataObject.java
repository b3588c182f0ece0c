// Stand-in, written from the project's callers, for an information-service object (the services
// library's smart object) that wraps a metadata object of its server's object store. Folders
// (Tree) are Folder objects. A folder's parents are its ParentTrees, another object's its Trees;
// a top-level folder (one with SoftwareComponents) is in the root folder.
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.OMIServer;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;

public class MetadataObject implements MetadataInterface
{
	final OMIServer server;
	final Root entity;

	MetadataObject(OMIServer server, Root entity)
	{
		this.server = server;
		this.entity = entity;
	}

	/** The object of the server for a metadata object: a Folder for a Tree. */
	public static MetadataObject of(OMIServer server, CMetadata entity)
	{
		return entity instanceof Tree ? new Folder(server, (Tree) entity) : new MetadataObject(server, (Root) entity);
	}

	/** The id of the repository holding an object: "A0000001." and the first part of its id. */
	static String reposId(String objectId)
	{
		return "A0000001." + objectId.substring(0, objectId.indexOf('.'));
	}

	public String getName() throws RemoteException
	{
		return entity.getName();
	}

	public void setName(String name) throws RemoteException
	{
		entity.setName(name);
	}

	public FolderInterface getParent() throws ServiceException, RemoteException
	{
		List parents = entity instanceof Tree ? ((Tree) entity).getParentTrees() : entity.getTrees();
		if (!parents.isEmpty())
			return new Folder(server, (Tree) parents.get(0));
		if (entity instanceof Tree && !((Tree) entity).getSoftwareComponents().isEmpty())
			return server.getRootFolder();
		return null;
	}

	public PathUrl getPathUrl()
	{
		return this::path;
	}

	/** "/" and the names of the folders down to this object; a folder met twice ends the path. */
	String path() throws ServiceException, RemoteException
	{
		StringBuilder sb = new StringBuilder();
		Set<String> seen = new HashSet<>();
		for (MetadataObject o = this; o != null && o.entity != null && seen.add(o.entity.getFQID()); o = (MetadataObject) o.getParent())
			sb.insert(0, "/" + o.getName());
		return sb.length() == 0 ? "/" : sb.toString();
	}

	/** The repository of the server that holds the object, or null. */
	public Object getRepository() throws ServiceException, RemoteException
	{
		String id = reposId(entity.getFQID());
		for (Object r : server.getRepositories(true))
			if (id.equals(((OMIRepositoryInterface) r).getDefaultRepositoryId()))
				return r;
		return null;
	}

	public Object getRepositoryEntity()
	{
		return entity;
	}

	public TypeDescriptorInterface getTypeDescriptor() throws RemoteException
	{
		return server.getTypeDescriptor(entity.getPublicType());
	}

	/** Writes the pending changes of the server's object store (this object's among them). */
	public void update() throws RemoteException, MdException
	{
		entity.getObjectStore().updatedMetadataAll();
	}
}
