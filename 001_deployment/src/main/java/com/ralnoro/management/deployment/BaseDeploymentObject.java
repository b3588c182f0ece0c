package com.ralnoro.management.deployment;

/**
 * An abstract class that provides the basic characteristics and functionality of all deployment
 * objects. It is best not to call this constructor, it should be attached to a subclass to create
 * the implementation object.
 * 
 */
public abstract class BaseDeploymentObject implements BaseDeploymentInterface
{
	private String _objectID = null;
	private String _name = null;
	private String _type = null;
	private String _description = null;
	/**
	 * -1 means no index has been assigned.
	 */
	private int _documentIndex = -1;
	//Allows the ability to set an object onto the tree node. This may not have any common type, so
	//it will have to be cast to the appropriate type.
	private Object _userObject = null;
	
	/**
	 * Constructor. The object's type and its object ID must be set when instantiating objects of
	 * this type.
	 * 
	 * @param objectType
	 * @param objectID
	 * @param objectName
	 */
	public BaseDeploymentObject(String objectType, String objectID, String objectName)
	{
		// No checks are made, so type, ID and name may be null despite the constructor note.
		_type = objectType;
		_objectID = objectID;
		_name = objectName;
	}
	
	public void setDescription(String desc)
	{
		_description = desc;
	}
	
	public void setUserObject(Object obj)
	{
		_userObject = obj;
	}
	
	// Access Methods
	public String getObjectID()
	{
		return _objectID;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public String getType()
	{
		return _type;
	}
	
	public String getDescription()
	{
		return _description;
	}
	
	/**
	 * Allow setting a user object on a deployment object so that it can be viewed in a tree node
	 * @return The userObject associated with this deployment object
	 */
	public Object getUserObject()
	{
		return _userObject;
	}
	
	protected void setDocumentIndex(int index)
	{
		_documentIndex = index;
	}
	
	public int getDocumentIndex()
	{
		return _documentIndex;
	}
}
