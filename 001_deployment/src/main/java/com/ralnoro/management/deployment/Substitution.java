/*
 * Holds an attribute name and value for a substituted deployment object, tracking whether the
 * value changed after construction and which top-level object it belongs to.
 */
package com.ralnoro.management.deployment;

/**
 * Represents objects that will be substituted in a top-level deployment object
 * (i.e., deployment package, plug-in).
 */
public class Substitution extends BaseDeploymentObject {

    private String _attribute;
    private String _attributeValue;
    /**
     * Stays false through every constructor; only the two setters below can set it.
     */
    private boolean _valueHasChanged = false;
    private DeploymentObject _associatedTopLevelObject;

    public Substitution(String type, String id) {
        super(type, id, null);
    }

    public Substitution(String type, String id, String attr, String attrValue) {
        super(type, id, null);
        _attribute = attr;
        _attributeValue = attrValue;
    }

    public Substitution(String type, String id, String name, String attr, String attrValue) {
        super(type, id, name);
        _attribute = attr;
        _attributeValue = attrValue;
    }

    /**
     * Replaces both name and value and always marks the attribute modified, even if the old value
     * was null.
     */
    public void setAttribute(String attributeName, String attributeValue) {
        _attribute = attributeName;
        _attributeValue = attributeValue;
        _valueHasChanged = true;
    }

    public String getAttribute() {
        return _attribute;
    }

    public String getAttributeValue() {
        return _attributeValue;
    }

    /**
     * Flags a change only when a non-null value was already present, so null then "x" leaves the
     * flag false, while "x" then "y" sets it true; nothing resets it.
     */
    public void setAttributeValue(String value) {
        if (_valueHasChanged == false && _attributeValue != null) {
            _valueHasChanged = true;
        }
        _attributeValue = value;
    }

    public boolean hasAttributeBeenModified() {
        return _valueHasChanged;
    }

    public DeploymentObject getTopLevelObjectForSubstitution() {
        return _associatedTopLevelObject;
    }

    /**
     * No constructor sets this, so the getter returns null until it is called.
     */
    public void setTopLevelObjectForSubstitution(DeploymentObject obj) {
        _associatedTopLevelObject = obj;
    }

}
