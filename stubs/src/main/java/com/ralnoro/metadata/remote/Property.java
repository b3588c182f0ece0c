// Stand-in, written from the project's callers, for the Property metadata type.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface Property extends Root
{
	void delete() throws RemoteException;

	String getDefaultValue() throws RemoteException;

	String getDelimiter() throws RemoteException;

	String getDesc() throws RemoteException;

	PropertyType getOwningType() throws RemoteException;

	AssociationList getOwningTypes() throws RemoteException;

	String getPropertyName() throws RemoteException;

	String getPropertyRole() throws RemoteException;

	int getSQLType() throws RemoteException;

	void setDefaultValue(String value) throws RemoteException;

	void setDelimiter(String delimiter) throws RemoteException;

	void setDesc(String desc) throws RemoteException;

	void setPropertyName(String name) throws RemoteException;

	void setSQLType(int type) throws RemoteException;

	void updateMetadataAll() throws RemoteException;
}
