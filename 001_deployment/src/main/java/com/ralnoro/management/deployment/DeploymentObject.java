package com.ralnoro.management.deployment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  An object that represents a deployment object created for a 
 *  SAS METADATA element.  This object is used as a part of a deployment
 *  tree.  This object is never called upon to delete or create a metadata
 *  object.  In fact, it isn't even attached to a METADATA server.  This
 *  object is essentially a generic representation.
 *
 *  This object must contain the methods for determining which attributes contain
 *  association information that we are interested in.  In the case of a Cube, we need 
 *  to know if it contains an association to a CubeDimension.  If so, the 
 *  metadata default attribute containing this object id would need to be obtained.
 *  Then, we would need to recursively call deploy for that object.
 *
 *  @see DeploymentTree
 */
public class DeploymentObject extends BaseDeploymentObject {

    // These are the values for the member variable _importState.  If ADD_STATE
    // is designated for the import of an object, then the object is written
    // to the deployed repository whether or not another object with the same
    // id exists.  If UPDATE_STATE is specified, then the object will only
    // be written to the deployed repository if another object with the same
    // id exists.  If OFF_STATE is specified, then no importing of objects 
    // occur.  If REPLACE_STATE is specified, then the existing object in the
    // deployed repository is deleted and a new object with the same id is created.
    public static final int OFF_STATE = 0; /**< do not substitute new object */
    /**
     * The four states are plain ints with no range check, so setImportState accepts any value and
     * callers must pass one of these constants.
     */
    public static final int ADD_STATE = 1;  /**< add new object to deployed repository */
    public static final int UPDATE_STATE = 2;  /**< update object in deployed repository only if it exists */
    public static final int REPLACE_STATE = 3;  /**< remove original object from deployed repos, and add the new one */
    
    /**
     * Defaults to 0 until setOrderNumber is called, so objects that were never ordered all share
     * order 0.
     */
    private int _orderNum = 0;              /**< Order number assigned to each element of the deployment tree */
    private String _searchAttribute = null; /**< the default search attribute that for this object in a search */
    private Map _connectionPointsMap = null; /**< the collection of objects that this object has associations with 
                                                   but that do not require this objects attributes to set those objects */
    private List _referencePointList = null; /**< the collection of objects that this object has associations with 
                                                  and that do require this objects attributes to set those objects */
    private boolean _isTopLevel = false;  /**< indicates what type of Object this is */
    private String _logicalType = null;   /**< the logical method used to represent an object */
    /**
     * Starts as ADD_STATE (1), and non top level objects keep this value because setImportState
     * ignores them.
     */
    private int _importState = ADD_STATE;   /**< indicates the state of how the deployment should add in the objects */
    private String _targetID = null;        /**< the id used in the deployed repos for this object */
    private double _usageVersion = 0.0;     /**< the Usage Version of the XML document */

    /**
     *  Constructor.  This Object is used as a part of the DeploymentTree.
     *
     *  @param objectType The type of this object
     *  @param objectID the metadata object id of this object
     *  @param objectName the name of this object
     *  @param topLevel  flag to indicate if this is a top level object
     */
    public DeploymentObject(String objectType, String objectID, String objectName, boolean topLevel) {
        // Only the connection point map is created here; the reference point list stays null until
        // the first addReferencePoint call.
        super(objectType, objectID, objectName);
        this._isTopLevel = topLevel;
        this._connectionPointsMap = new HashMap();
    }

    /**
     *  Boolean flag to indicate if this is a top level object or not.
     *
     *  @return true if this is a TopLevelObject
     */
    public boolean isTopLevelObject() {
        return this._isTopLevel;
    }

    /**
     *  Sets the type of the metadata object this deployment object represents.
     *
     *  @param type the JMI type of the object this deployment object represents
     */
    public void setLogicalObjectType(String type) {
        this._logicalType = type;
    }

    /**
     *  Returns the type of the metadata object this deployment object
     *  represents.
     *
     *  @return the JMI type of the object this deployment object represents
     */
    public String getLogicalObjectType() {
        return _logicalType;
    }

    /**
     *  This is the default attribute to consult when the 
     *  metadata object is searching for that type of deployment object.
     *
     *  @param search the search string that encapsulates the default attribute and name used to search for objects of the type in this object
     */
    public void setSearchAttribute(String search) {
        this._searchAttribute = search;
    }

    /**
     *  Sets the order of this object in a collection of objects.  This
     *  order is used when resolving the dependency of objects in a deployment 
     *  tree.
     *
     *  @param id the number indicating this objects order within an
     *               object collection
     */
    protected void setOrderNumber(int id) {
        this._orderNum = id;
    }

    /**
     *  Add a connection point to this object.  A connection point is METADATA
     *  object that this object contains an association with, but for
     *  which this object's values are not used to set that objects values.
     *
     *  @param conn the connection point to add to this objects collection
     */
    public void addConnectionPoint(ConnectionPoint conn) {
        // Defaults to registering both sides, so the connection point also records this object.
        addConnectionPoint(conn, true);
    }

    /**
     *  Add a connection point to this object.  A connection point is METADATA
     *  object that this object contains an association with, but for
     *  which this objects values are not used to set that objects values.
     *
     *  @param conn the connection point to add to this objects collection
     *  @param addOppositeSide indicates if this objects names need to be added to the objects connection points collection.
     */
    public void addConnectionPoint(ConnectionPoint conn, boolean addOppositeSide) {
        // for completeness sake, I will add this connection point
        // to the hidden 'side' of this object.  At least, in case
        // I will need to find connection points for this object later
        // from another object.
        this._connectionPointsMap.put(conn.getObjectID(), conn);
        // The opposite side is registered with addOppositeSide false, which stops the two objects
        // from calling back into each other forever.
        if (addOppositeSide) {
            conn.addAssociatedObject(this, false);
        }
    }

    /**
     *  Adds a reference point to this object.  A reference point is a
     *  METADATA object that has an association with this object and the
     *  attributes are set based on this objects attributes.
     *
     *  @param ref the reference point to add to this object's collection
     */
    public void addReferencePoint(ReferencePoint ref) {
        // Defaults to linking both directions, the same as addConnectionPoint does.
        addReferencePoint(ref, true);
    }

    /**
     *  Adds a reference point to this object.  A reference point is a
     *  METADATA object that has an association with this object and the
     *  attributes are set based on this objects attributes.
     *
     *  @param ref the reference point to add to this object's collection
     *  @param addOppositeSide flag to indicate if the reference point needs to have this objects data added to it.
     */
    protected void addReferencePoint(ReferencePoint ref, boolean addOppositeSide) {
        // The list is created lazily, so getReferencePoints returns null, not an empty list, for
        // an object with no reference points.
        if (this._referencePointList == null) {
            this._referencePointList = new ArrayList();
        }
        // Duplicates are kept here, unlike connection points, which are keyed by object id.
        this._referencePointList.add(ref);
        if (addOppositeSide) {
            // Passing false stops the reference point from adding this object back again, which
            // would recurse.
            ref.addAssociatedObject(this, false);
        }
    }

    /**
     *  Returns the name of the default attribute used to search for this type of object.
     *
     *  @return the name of the default attribute used to search for this type of object.
     */
    public String getSearchAttribute() {
        return this._searchAttribute;
    }

    /**
     *  Gets the connection points that have an association with this object.
     *
     *  @return the connection points that have an association with this object.
     */
    public Map getConnectionPoints() {
        // Returns the live map, so changes made by the caller alter this object's connection
        // points.
        return _connectionPointsMap;
    }

    /**
     *  Gets the connection points of a specific type that have an association
     *  with this object.
     *
     *  @param metadataType the type of connection point that needs to be returned
     *
     *  @return the connection points of the specified type.
     */
    public List getConnectionPointsByType(String metadataType) {
        // A new list is built on each call, so an unmatched type gives an empty list, not null.
        List returnValue = new ArrayList();
        Map cxPointMap = getConnectionPoints();
        // get the connection points
        Collection values = cxPointMap.values();
        Iterator iter = values.iterator();

        // Map values come back in hash order, so the result order is not the order the points were
        // added in.
        while (iter.hasNext()) {
            ConnectionPoint cPoint = (ConnectionPoint) iter.next();
            // see if the connection point has the correct type
            if (cPoint.getType().equals(metadataType)) {
                returnValue.add(cPoint);
            }
        }//end while
        return returnValue;
    }

    /**
     *  Gets the reference points that this object has directly referenced and set the attribute values for.
     *
     *  @return the collection of objects that this object has set the attribute values for
     */
    public List getReferencePoints() {
        // Null until a reference point has been added; callers must check before iterating.
        return this._referencePointList;
    }

    /**
     *  Gets the order number of the object.  This order number represents the
     *  objects order in a collection of objects.
     *
     *  @return the objects order number within the collection of objects.
     */
    public int getOrderNumber() {
        return this._orderNum;
    }

    /**
     *  Sets the integer value indicating the state of how the object
     *  will be added to the deployed repository.  Valid values for this 
     *  integer are:
     *  DeploymentObject.ADD_STATE - if the object does not exist, add it, \n
     *  DeploymentObject.UPDATE_STATE - if the object does exist, update it,\n
     *  DeploymentObject.REPLACE_STATE - if the object does exist, delete it and create it anew,\n
     *  DeploymentObject.OFF_STATE - ignore this object,\n
     *
     *  @param state the state of how the object should be imported in the deployed repository.
     */
    public void setImportState(int state) {
        // For objects that are not top level the call is silently ignored and the state stays at
        // ADD_STATE.
        if (this._isTopLevel) {
            this._importState = state;
        }
    }

    /**
     *  Gets the importState of this DeploymentObject.
     *
     *  @return the importState of this object.
     *
     *  @see <a href=\"#setImportState\">setImportState</a>
     */
    public int getImportState() {
        return this._importState;
    }

    /**
     *  Designates in the DeploymentObject an id to be used for
     *  this object.  This id will override any id that is already
     *  assigned in the deployment file.  This method designates an id
     *  to be used when the object is added to the deployed repository.
     *
     *  @param id the id to use when creating this DeploymentObject
     */
    public void setTargetID(String id) {
        // Ignored unless this is a top level object, so getTargetID returns null for child
        // objects.
        if (this._isTopLevel) {
            this._targetID = id;
        }
    }

    /**
     *  Gets the targetID of this DeploymentObject.
     *
     *  @return the targetID of this object.
     *
     *  @see <a href=\"#setTargetID\">setTargetID</a>
     */
    public String getTargetID() {
        return this._targetID;
    }

    /**
     *  Sets the usage version number of the XML document.
     *
     *  @param version the usage version number of the XML document
     */
    protected void setUsageVersion(double version) {
        _usageVersion = version;
    }

    /**
     *  Returns the usage version number of the XML document.
     *
     *  @return the usage version number of the document this object was created from
     */
    public double getUsageVersion() {
        return _usageVersion;
    }

    @Override
    public String toString() {
        // Example output: Cube: Name="Sales", Id="A1".
        StringBuffer sb = new StringBuffer();
        sb.append(this.getType());
        sb.append(": Name=\"");
        sb.append(this.getName());
        sb.append("\", Id=\"");
        sb.append(this.getObjectID());
        sb.append("\"");
        return sb.toString();
    }
}//end DeploymentObject
