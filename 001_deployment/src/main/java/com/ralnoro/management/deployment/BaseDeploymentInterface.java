package com.ralnoro.management.deployment;

/**
 * This is the base interface required by the deployment package.
 */
public interface BaseDeploymentInterface
{
	/**
	 * Identifies the object within the metadata; the same value is compared in ConnectionPoint
	 * lookups.
	 */
	public String getObjectID();
	public String getName();
	public String getType();
	public String getDescription();
	public Object getUserObject();
	public void setUserObject(Object obj);
}
