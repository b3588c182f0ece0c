// Stand-in, written from the project's callers, for the metadata server's server-control
// interface (IServer). Results come back in the StringHolder; the int result is 0.
package com.ralnoro.meta.SASOMI;

import java.rmi.RemoteException;

import org.omg.CORBA.StringHolder;

import com.ralnoro.metadata.remote.MdException;

public interface IServer extends org.omg.CORBA.Object
{
	int Pause(String options) throws RemoteException, MdException;

	int Refresh(String options) throws RemoteException, MdException;

	int Resume(String options) throws RemoteException, MdException;

	int Status(String inXML, StringHolder outXML, String options) throws RemoteException, MdException;
}
