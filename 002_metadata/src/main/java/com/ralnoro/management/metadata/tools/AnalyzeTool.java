package com.ralnoro.management.metadata.tools;

import com.ralnoro.management.metadata.Log;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;

/**
 * An analyze/repair tool run by ToolHandler on one repository. A tool made by its class's
 * getInstance() has no repository and serves to make working instances (newInstance).
 */
public interface AnalyzeTool
{
	String getName();

	String getDescription();

	String getMnemonic();

	String getGroup();

	/**
	 * Null for a tool made by getInstance(); set for the tools newInstance makes.
	 */
	OMIRepositoryInterface getRepository();

	/** A new tool of this kind for the repository, logging to the Log. */
	AnalyzeTool newInstance(OMIRepositoryInterface repository, Log log);

	void analyze() throws ServiceException;

	void repair() throws ServiceException;

	boolean isRepairNeeded();

	boolean isRepairSupported();

	/** -1 never ran, 0 OK, 2 warning or repair needed, 8 failed (bits may combine). */
	int getReturnCode();

	/** Marks the tool as failed. */
	void fail();

	/** Releases what the tool holds; called before the tool is dropped. */
	void release();
}
