// Stand-in, written from the project's callers, for the metadata server's IOMI interface.
// Results come back in the StringHolder; the int result is 0.
package com.ralnoro.meta.SASOMI;

import java.rmi.RemoteException;

import org.omg.CORBA.StringHolder;

import com.ralnoro.metadata.remote.MdException;

public interface IOMI extends org.omg.CORBA.Object
{
	int GetMetadata(String inMetadata, StringHolder outMetadata, String ns, int flags, String options) throws RemoteException, MdException;

	int GetMetadataObjects(String reposId, String type, StringHolder objects, String ns, int flags, String options) throws RemoteException, MdException;

	int UpdateMetadata(String inMetadata, StringHolder outMetadata, String ns, int flags, String options) throws RemoteException, MdException;

	int DeleteMetadata(String inMetadata, StringHolder outMetadata, String ns, int flags, String options) throws RemoteException, MdException;

	int DoRequest(String inRequest, StringHolder outRequest) throws RemoteException, MdException;
}
