package com.ralnoro.management.deployment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ReferencePoint represents one metadata object. A reference point contains an Id qname and access to the deployment objects in 
 * the metadata source that have a reference to the reference point component.  Conversely, one reference point can refer to multiple
 * other reference points. This helps to depict the relationship between objects in different source locations and specify their Id paths, 
 * as well as the opposite direction, or the object dependencies.
 */
public class ReferencePoint extends BaseDeploymentObject{

	/**
	 * The constructor for the ReferencePoint type.
	 * @param objectType The object type of the ReferencePoint being created.
	 * @param objectName The name of the ReferencePoint being created.
	 */
	public ReferencePoint(String objectType, String objectName){
		super(objectType, null, objectName); 
	}
	
	/**
	 * The constructor for the ReferencePoint type.
	 * @param pathID The path ID of the ReferencePoint.
	 */
	public ReferencePoint(String pathID){
		// A ReferencePoint built from a path has no type, id or name; it is identified only by
		// _path.
		super(null,null,null); 
		_path = pathID;
	} 
	
	/**
	 * Returns the path ID associated with the ReferencePoint.
	 * @return The path ID of the reference point.
	 */
	public String getPath(){
		return _path;
	}
	
	/** 
	 * Returns a boolean indicating whether or not the ReferencePoint object exists only once on the target. 
	 * @return True if the object exists only once on the target. False otherwise.
	 */
	public boolean objectExistsOnceOnTarget(){
		// The count starts at 0, so both checks are false until setObjectExistsOnTargetCount is
		// called.
		return _objectCountOnTarget == 1;
	}
	
	/**
	 * Returns a boolean indicating if the ReferencePoint object has multiple occurrences on the target. 
	 * @return True if the object has more than one occurrence on the target. False otherwise.
	 */
	public boolean objectExistsMultipleTimesOnTarget(){
		return _objectCountOnTarget > 1;
	}
	
	public void setObjectExistsOnTargetCount(int count){
		_objectCountOnTarget = count;
	} 
	
	/** 
	 * Gets all the references the ReferencePoint has to other ReferencePoints.
	 * @return The references this ReferencePoint has to other ReferencePoints.
	 */
	public Map getAllReferences(){
		// May return null when no reference was ever added, since the map is created lazily.
		return _referenceMap;
	}
	
	/**
	 * Gets the references the ReferencePoint has to other ReferencePoints with the specified association. 
	 * @param associationName The association name for the references.
	 * @return A <code>List</code> object containing the references for the association, or an empty list if there are none. 
	 */
	public List getReferenceList(String associationName){
		if (_referenceMap != null && _referenceMap.containsKey(associationName)){
			return (List) _referenceMap.get(associationName);
		}
		// A new empty list is returned each time, so adding to it does not record a reference; use
		// addReference.
		return new ArrayList();
	} 
	
	/**
	 * Adds a reference from this ReferencePoint to another ReferencePoint, or with the specified association. 
	 * @param associationName The association name for the reference.
	 * @param ref The ReferencePoint that was referenced.
	 */
	public void addReference(String associationName, ReferencePoint ref){
		if(_referenceMap == null){
			_referenceMap = new HashMap();
		}
		List refs = (List) _referenceMap.get(associationName);
		if (refs == null){
			refs = new ArrayList();
			// Duplicate references are kept, since each association holds a List rather than a
			// Set.
			_referenceMap.put(associationName, refs);
		}
		refs.add(ref);
	}
	
	/**
	 * Returns the name of the target object that will be generated for this ReferencePoint, if it does not yet exist on the target.
	 * @return The name of the target object.
	 */
	public String getTargetObjectName(){
		return _targetName;
	} 
	
	/**
	 * Sets the name that will be used for the target object that will be generated for this ReferencePoint, if it does not yet exist on the target.
	 * @param name The name of the target object.
	 */
	public void setTargetObjectName(String name){
		 _targetName = name;
	}	
	
	/**
	 * Gets all the deployment objects that contain references to this ReferencePoint object. In other words, the DeploymentObjects indirectly contain
	 * pointers to this ReferencePoint
	 * @return A <code>List</code> object of DeploymentObjects that contain a reference to this ReferencePoint.
	 */
	public List getAssociatedObjects(){
		// Returns null, not an empty list, until an associated object has been added.
		return _associatedObjectsList;
	}
		
	/**
	 * Adds a DeploymentObject that contains a reference to this ReferencePoint.
	 * @param obj The DeploymentObject that contains the reference. 
	 */
	public void addAssociatedObject(DeploymentObject obj){
		addAssociatedObject(obj, true);
	}
	
	/**
	 * Adds a DeploymentObject that contains a reference to this ReferencePoint.
	 * @param obj The DeploymentObject that contains the reference. 
	 * @param addOppositeSide Set to true if you want to add this object's reference to the DeploymentObject. 
	 */
	protected void addAssociatedObject(DeploymentObject obj, boolean addOppositeSide){
		if (_associatedObjectsList == null){
			_associatedObjectsList = new ArrayList();
		}
		_associatedObjectsList.add(obj);
		if (addOppositeSide){
			// Passing false stops the other side from calling back here, which would recurse
			// without end.
			obj.addReferencePoint(this, false);  // Register this ReferencePoint on the DeploymentObject without linking back again
		}
	}
	
	/**
	 * Adds all the DeploymentObjects that contain a reference to this ReferencePoint.
	 * @param objects The DeploymentObjects that contain the reference. 
	 */
	public void addAssociatedObjects(List objects){
		addAssociatedObjects(objects, true);
	}
	
	/**
	 * Same as the single-object version for a whole list; objects must be non-null and hold only
	 * DeploymentObject instances.
	 */
	protected void addAssociatedObjects(List objects, boolean addOppositeSide){
		if (_associatedObjectsList == null){
			_associatedObjectsList = new ArrayList(objects.size());
		}
		_associatedObjectsList.addAll(objects);
		if (addOppositeSide){
			int size = objects.size();
			for (int i = 0; i < size; i++){
				DeploymentObject obj = (DeploymentObject) objects.get(i);
				obj.addReferencePoint(this, false);  // Register this ReferencePoint on the DeploymentObject without linking back again				
			}
		}
	}
	
	/**
	 * Adds a specified, unique attribute to the ReferencePoint.  This method is
	 * useful for finding a particular type of ReferencePoint when there is more than one path, or when trying to determine
	 * whether or not this ReferencePoint is the same one that exists on the target.
	 * @param attrName The name of the specified attribute's key (for example, name or Id).
	 * @param attrValue The name of the specified attribute's value.
	 */
	public void addAttribute(String attrName, String attrValue){
		// A second value for the same attribute name replaces the first.
		if(_attributeMap == null){
			_attributeMap = new HashMap();
		}
		_attributeMap.put(attrName, attrValue);
	}
	
	/**
	 * Gets the values for a specified attribute associated with this ReferencePoint.
	 * @param attrName The name of the attribute key.
	 * @return The value associated with the attribute.
	 */
	public String getAttributeValue(String attrName){
		// Null means either no attributes were added or this name has none.
		return _attributeMap == null ? null : (String) _attributeMap.get(attrName);
	}
	
	/**
	 * Gets the Object that was created on the target to deploy this ReferencePoint.  Null is returned if no object was set.
	 */
	public Object getTargetObject(){
		return _targetObject;
	}
	
	/**
	 * Sets the object created on the target for this ReferencePoint.
	 * @param obj The object created on the target.  
	 */
	public void setTargetObject(Object obj){
		_targetObject = obj;
	}
	
	// _path the path ID associated with the ReferencePoint
	private String _path;
	// _targetName the target object name. 
	private String _targetName;  
	// _referenceMap the map of references from the ReferencePoint to other ReferencePoints 
	private Map _referenceMap;   
	// _associatedObjectsList the list of DeploymentObjects indirectly pointing to this ReferencePoint.
	// That is, the objects have one or more references to this object
	private List _associatedObjectsList;  
	// _attributeMap supplements the attributes in the path Id that may not be unique
	private Map _attributeMap;
	// _objectCountOnTarget an int value indicating how many times the object represented by the ReferencePoint occurs on the target system
	private int _objectCountOnTarget = 0;
	// _targetObject the object on the target server created as a result of deploying this ReferencePoint
	private Object _targetObject;
}
