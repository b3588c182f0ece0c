// Stand-in, written from the project's callers, for a folder of an information server.
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;

import com.ralnoro.services.ServiceException;

public interface FolderInterface extends MetadataInterface
{
	/** Puts the object into this folder; its update() saves that. */
	void addChild(MetadataInterface child) throws ServiceException, RemoteException;

	/** Whether the folder holds a subfolder of that name (case ignored). */
	boolean hasDuplicateSubfolder(String name) throws ServiceException, RemoteException;
}
