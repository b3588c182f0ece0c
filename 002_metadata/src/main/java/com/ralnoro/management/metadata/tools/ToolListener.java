package com.ralnoro.management.metadata.tools;

import java.util.EventListener;

/** 
 * Listener interface for listening for started and finished events on 
 * a ToolHandler.
 */
public interface ToolListener extends EventListener {
	/**
	 * Called after each tool finishes, whether it succeeded or failed.
	 */
	public void updateToolStatus(AnalyzeTool tool);
	/**
	 * Called just before a tool runs, so the listener can show which tool and repository are
	 * active.
	 */
	public void setToolStartedInfo(AnalyzeTool tool);
	/**
	 * Called from ToolHandler.stop(). The running tool still finishes before the loop exits.
	 */
	public void stopTools();
}
