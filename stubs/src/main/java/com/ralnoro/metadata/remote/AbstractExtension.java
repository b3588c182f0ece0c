// Stand-in, written from the project's callers, for the common base of the extension metadata types.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface AbstractExtension extends Root
{
	String getDesc() throws RemoteException;

	String getExtensionType() throws RemoteException;

	void setDesc(String desc) throws RemoteException;

	void setExtensionType(String type) throws RemoteException;
}
