// Stand-in, written from the project's callers, for the path of an information-service object.
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;

import com.ralnoro.services.ServiceException;

public interface PathUrl
{
	/** "/" and the names of the folders down to the object, "/" between them ("/" for the root folder). */
	String getDisplayPath() throws ServiceException, RemoteException;
}
