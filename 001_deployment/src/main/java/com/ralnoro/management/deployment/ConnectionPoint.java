package com.ralnoro.management.deployment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ConnectionPoint class represents a connection in the metadata model. Each object in the
 * metadata model can have a list of connections that gives it the ability to be linked to other
 * metadata objects. If the link is broken the model becomes invalid and can cause errors when
 * attempting to run the model on the SAS/MS.
 * 
 */
public class ConnectionPoint extends BaseDeploymentObject
{
	// The constants dealing with the actions of connections
	// Invalid actions for connections
	public static final char CONNECTION_FAILURE = 'F';
	// Warning message for connections
	public static final char CONNECTION_WARNING = 'W';
	// Default action for connections
	public static final char CONNECTION_DEFAULT = 'D';
	
	// The search information for the connection
	private String _searchAttribute = null;
	// The ID of the target of this connection
	private String _targetID = null;
	// List of all the associated objects for this connection, that is, the list of all metadata
	// objects involved in this connection
	private List _associatedObjectsList = null;
	// Message to be outputted to the user for any information regarding this connection
	private String _connectionMessage = null;
	// The action type of this connection, i.e. failure, warning or default
	private char _connectionAction = CONNECTION_DEFAULT;
	
	// Whether this connection is active
	private boolean _active = true;
	
	// If true then the connection has been auto/automatically mapped to an object in the target repository
	private boolean _autoMapConnection = false;
	
	// When true the connection is made to be reset.
	private boolean _reset = false;
	
	// Constructor. Must call super method of BaseDeploymentObject.
	public ConnectionPoint(String objectType, String objectID, String objectName)
	{
		// Type, ID and name are kept by BaseDeploymentObject; this class adds only the connection
		// state.
		super(objectType, objectID, objectName);
	}
	
	public void setTargetObjectID(String id)
	{
		_targetID = id;
	}
	
	// Determines whether any connection has been set for this connection.
	public boolean hasConnectionBeenSet()
	{
		return _targetID != null;
	}
	
	public void setSearchAttribute(String search)
	{
		_searchAttribute = search;
	}
	
	public void addAssociatedObject(DeploymentObject obj)
	{
		addAssociatedObject(obj, true);
	}
	
	public void addAssociatedObject(DeploymentObject obj, boolean addOppositeSide)
	{
		if (_associatedObjectsList == null)
			_associatedObjectsList = new ArrayList();
		// Duplicates are not checked, so adding the same object twice lists it twice.
		_associatedObjectsList.add(obj);
		//When this flag is true it indicates that the object also needs to be added on the opposite
		//side of this connection. While this may result in duplicate work it ensures that the
		//objects in this list are consistent.
		if (addOppositeSide)
			obj.addConnectionPoint(this, false);
	}
	
	public void addAssociatedObjects(List objects)
	{
		addAssociatedObjects(objects, true);
	}
	
	public void addAssociatedObjects(List objects, boolean addOppositeSide)
	{
		// A null list argument throws NullPointerException here or in addAll.
		if (_associatedObjectsList == null)
			_associatedObjectsList = new ArrayList(objects.size());
		_associatedObjectsList.addAll(objects);
		
		if (addOppositeSide)
		{
			int size = objects.size();
			for (int i = 0; i < size; i++)
			{
				DeploymentObject obj = (DeploymentObject)objects.get(i);
				// Each object must be a DeploymentObject, otherwise the cast fails after the whole
				// list has already been added.
				obj.addConnectionPoint(this, false);
			}
		}
	}
	
	public void setConnectionMessage(String message)
	{
		_connectionMessage = message;
	}
	
	public void setConnectionAction(char action)
	{
		// Only the uppercase constants are accepted; lowercase 'f' or 'w', or any other character,
		// falls back to the default action.
		if (action != CONNECTION_FAILURE && action != CONNECTION_WARNING && action != CONNECTION_DEFAULT)
		{
			action = CONNECTION_DEFAULT;
		}
		_connectionAction = action;
	}
	
	public String getSearchAttribute()
	{
		return _searchAttribute;
	}
	
	public List getAssociatedObjects()
	{
		return _associatedObjectsList;
	}
	
	public String getConnectionMessage()
	{
		return _connectionMessage;
	}
	
	public char getConnectionAction()
	{
		return _connectionAction;
	}
	
	public String getTargetObjectID()
	{
		return _targetID;
	}
	
	// Returns true if this connection is active and one of its associated objects has the given
	// object ID; false otherwise, including when there are no associated objects.
	public boolean isActiveConnectionForImportItem(String logicalObjectID)
	{
		if (_active && _associatedObjectsList != null)
		{
			Iterator iter = _associatedObjectsList.iterator();
			while (iter.hasNext())
			{
				DeploymentObject deployObj = (DeploymentObject)iter.next();
				// Throws NullPointerException if an associated object has a null ID.
				if (deployObj.getObjectID().equals(logicalObjectID))
					return true;
			}
		}
		return false;
	}
	
	// Returns true if this connection is active and one of its associated objects has the given
	// logical type; false otherwise, including when there are no associated objects.
	public boolean isActiveConnectionForImportType(String logicalType)
	{
		if (_active && _associatedObjectsList != null)
		{
			Iterator iter = _associatedObjectsList.iterator();
			while (iter.hasNext())
			{
				DeploymentObject deployObj = (DeploymentObject)iter.next();
				// Throws NullPointerException if an associated object has a null logical type.
				if (deployObj.getLogicalObjectType().equals(logicalType))
					return true;
			}
		}
		return false;
	}
	
	// To determine whether the model is setup to automatically connect to the target repository object upon merge
	public boolean isConnectionAutoMapped()
	{
		return _autoMapConnection;
	}
	
	// To determine whether the connection associates multiple source objects with the same target object.
	public boolean isSharedConnection()
	{
		// A single associated object, or none, does not count as shared.
		return _associatedObjectsList != null && _associatedObjectsList.size() > 1;
	}
	
	public void setConnectionAutoMapped(boolean automap)
	{
		_autoMapConnection = automap;
	}
	
	// Returns the active status of this connection
	public boolean isActive()
	{
		return _active;
	}
	
	public void setActive(boolean active)
	{
		_active = active;
	}
	
	public void resetConnection(boolean reset)
	{
		_reset = reset;
	}
	
	public boolean isResetConnection()
	{
		return _reset;
	}
	
	// Shows a more complete representation of ConnectionPoint object.
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("ConnectionPoint (");
		sb.append(getType());
		sb.append("): Name=\"");
		sb.append(getName());
		sb.append("\", Id=\"");
		sb.append(getObjectID());
		sb.append("\"");
		return sb.toString();
	}
}
