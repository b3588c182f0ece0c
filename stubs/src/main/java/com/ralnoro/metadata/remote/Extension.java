// Stand-in, written from the project's callers, for the Extension metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Extension extends AbstractExtension
{
	String getValue() throws RemoteException;

	void setValue(String value) throws RemoteException;
}
