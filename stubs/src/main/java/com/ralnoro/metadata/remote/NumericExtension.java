// Stand-in, written from the project's callers, for the NumericExtension metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface NumericExtension extends AbstractExtension
{
	String getNumericValue() throws RemoteException;

	void setNumericValue(String value) throws RemoteException;
}
