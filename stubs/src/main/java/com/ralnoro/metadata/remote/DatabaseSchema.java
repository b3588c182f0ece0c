// Stand-in, written from the project's callers, for the DatabaseSchema metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.Map;

public interface DatabaseSchema extends Root
{
	AssociationList getDeployedComponents() throws RemoteException;

	AssociationList getDeployedComponents(boolean load) throws RemoteException;

	Map getPopulatedAssocs() throws RemoteException;

	String getSchemaName() throws RemoteException;

	AssociationList getUsedByPackages() throws RemoteException;

	void setSchemaName(String name) throws RemoteException;
}
