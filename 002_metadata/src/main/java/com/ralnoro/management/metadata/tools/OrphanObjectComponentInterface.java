package com.ralnoro.management.metadata.tools;

import java.rmi.RemoteException;
import java.util.Map;

import com.ralnoro.metadata.remote.MdException;

/**
 * One kind of orphaned object that an AbstractOrphanObjectTool looks for and deletes.
 */
public interface OrphanObjectComponentInterface
{
	/**
	 * The text naming this kind of orphan; the other methods say how candidates are found, tested
	 * and deleted.
	 */
	String getLabel();

	/** The metadata type of the objects. */
	String getMetadataType();

	/** The XMLSelect search that picks the candidates, or null for all objects of the type. */
	String getXMLSelectString();

	/** The template that reads what isOrphan looks at, or null. */
	String getAnalyzeTemplate();

	/** The delete template of an orphan, or null. */
	String getRepairTemplate();

	/** Whether the object the map describes is an orphan. */
	boolean isOrphan(Map objectMap) throws MdException, RemoteException;
}
