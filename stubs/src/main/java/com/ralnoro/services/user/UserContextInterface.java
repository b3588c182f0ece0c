// Stand-in, written from the project's callers, for the context of a logged-on user.
package com.ralnoro.services.user;

import java.rmi.RemoteException;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.ServerInterface;

public interface UserContextInterface
{
	/** The user's authentication server (an OMIServer). */
	ServerInterface getAuthServer() throws ServiceException, RemoteException;
}
