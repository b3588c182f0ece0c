package com.ralnoro.management.metadata.tools;

import com.ralnoro.management.metadata.Log;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.ChildServerInterface;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.OMIServer;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.workspace.WAdminResource;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

/**
 * Provides a way to run analyze/repair tools for the currently specified 
 * group of repositories. 
 * 
 * First select a <code>List</code> of repositories to operate on, e.g.:
 * 
 * <pre>
 * toolHandler.setRepositorySelectedList(reposList);
 * </pre>
 * 
 * Then select a <code>List</code> of analyze/repair tools to run, e.g.:
 * <pre>
 * toolsUtility = ToolsUtility.getInstance();
 * toolsList = toolsUtility.getToolsList();
 * toolHandler.setToolSelectedList(toolsList);
 * </pre>
 * 
 * Then call to analyze or repair all of the selected repositories using the 
 * selected tools, e.g.:
 * <pre>
 * toolHandler.setAction(ToolHandler.ANALYZE);
 * toolHandler.analyzeMetadata( );
 * </pre>
 * ... or ...
 * <pre>
 * toolHandler.setAction(ToolHandler.REPAIR);
 * toolHandler.repairMetadata( );
 * </pre>
 */
public class ToolHandler {

	private static WAdminResource bundle = new WAdminResource(ToolHandler.class);
	
	public static final String ANALYZE = "Analyze";
	public static final String REPAIR = "Repair";
	
	private EventListenerList _toolListenerList = new EventListenerList();	

	protected Log _log;
	protected List _selectedReposList;
	protected List _selectedToolList;
	
	private SessionContextInterface _session = null; 
	private ServerInterface _server = null;
	private boolean _useDetachedTransaction = false;
	
	private boolean _repairNeeded = false;
	private List _repairTools = null;
	private String _action = ANALYZE;
	
	protected Map _availableRepairObjectsMap = null;	// Not used yet
	protected Map _selectedRepairObjectsMap = null;	// Not used yet
	protected List _selectedRepairToolList = null;	// Not used yet
	protected List _tools = null;
	
	protected boolean _repairImmediately = false;	

	protected boolean _stopButtonPressed = false;
	
	
	/**
	 * No-argument constructor.  Creates <code>Log</code> instance.
	 */
	public ToolHandler() {
		// The Log is obtained under this class's name; dispose() destroys it, so a handler is not
		// reusable after disposal.
		_log = Log.getInstance(ToolHandler.class.getName());
	}
	
	
	/**
	 * Constructor taking a <code>SessionContextInteface</code> reference.  Creates 
	 * <code>Log</code> instance.
	 * 
	 * @param session (<code>SessionContextInterface</code>) The current 
	 * 		authenticated WAdmin session. 
	 */
	public ToolHandler(SessionContextInterface session) {
		_log = Log.getInstance(ToolHandler.class.getName());
		_session = session;
	}
	
	
	/**
	 * Sets up the necessary underpinnings for the analyze/repair process.  Note 
	 * this method must be called before calling <code>analyzeMetadata()</code> 
	 * or <code>repairMetadata()</code>.
	 * 
	 * @param useDetachedTransaction (<code>boolean</code>) Flag as to whether 
	 * 		or not to use a detached transaction (child server) for the utility.
	 * @throws ServiceException 
	 * @throws RemoteException 
	 */
	public void initialize(boolean useDetachedTransaction) throws ServiceException, RemoteException {
		// Get a child server to use while updating the metadata
		_useDetachedTransaction = useDetachedTransaction;
		
		// With no session or no user context, _server stays null and getServer() returns null.
		if (_session != null) {
			UserContextInterface user = _session.getUserContext();
			if (user != null) {
				if (_useDetachedTransaction) {
					if (_log != null && _log.isDebugEnabled()) _log.debug("Starting detached transaction");
					ServerInterface parentServer = user.getAuthServer();
					// The cast assumes the auth server is an OMIServer; any other implementation
					// throws ClassCastException here. The child is what dispose() later destroys.
					_server = ((OMIServer)parentServer).newChild(true);
				} else {
					_server = user.getAuthServer();
				}
			}
		}
	}

	
	/**
	 * Returns the current WAdmin session context.
	 * 
	 * @return (<code>SessionContextInterface</code>) The WAdmin session context.
	 */
	public SessionContextInterface getSessionContext() {
		return _session;
	}
	
	
	/**
	 * Get the server reference being used.  The server may be the same one used 
	 * to log onto the metadata server or it may be a "detached" child server.  It
	 * depends on the value of <code>useDetachedTransaction</code> passed into 
	 * the <code>initialize()</code> method.
	 * 
	 * @return (<code>ServerInterface</code>)  The reference to the server.
	 */
	public ServerInterface getServer() {
		return _server;
	}


	/**
	 * Set the action (operation) for the tools. The <code>action</code> parameter 
	 * should be one of the string constants <code>ANALYZE</code> or 
	 * <code>REPAIR</code> from this class.
	 * 
	 * @param action (<code>String</code>) the current action to be performed (analyze or repair).
	 */
	public void setAction(String action) {
		// Values are compared with equals, so case matters: "analyze" is rejected. A rejected
		// value leaves the previous action in place.
		if (action == null || !(action.equals(ANALYZE) || action.equals(REPAIR))) {
			throw new IllegalArgumentException("Invalid argument to ToolHandler.setAction(): "+ action);
		}
		
		_action = action;
	}
	
	
	/**
	 * Get the action (operation) for the tools.
	 * 
	 * @return (<code>String</code>) the current action to be performed (analyze or repair).
	 */
	public String getAction() {
		return _action;
	}
	
	
	/**
	 * Get the <code>boolean</code> flag indicating whether the analyze of the 
	 * metadata encountered objects in need of repair.
	 * 
	 * @return (<code>boolean</code>) <code>true</code> if some objects were 
	 * 		encountered that could be repaired, <code>false</code> if not.
	 */
	public boolean isRepairNeeded() {
		return _repairNeeded;
	}
	
	
	/**
	 * Get the <code>Log</code> instance.
	 * 
	 * @return (<code>Log</code>) The <code>Log</code> instance.
	 */
	public Log getLogger() {
		return _log;
	}
	
	
	/**
	 * Disposal method to do needed clean up when utility is complete.
	 */
	public void dispose() {
		// _log is dereferenced here without a null check, unlike the guarded calls below, so this
		// method needs a live Log.
		_log.debug(bundle.getString("ToolHandler.Disposal.txt"));
		
		// Get rid of the child server if there is one 
		if (_useDetachedTransaction) {
			try {
				// Only a child server is destroyed; the shared authenticated server is never
				// destroyed, even when detached mode was requested.
				if (_server instanceof ChildServerInterface) {
					_server.destroy();
				}
			}
			catch (Exception e) {
				if (_log != null && _log.isDebugEnabled()) _log.debug("Error destroying server reference");
			}
		}
		
		// Clear all the tools used within the handler
		resetTools();
		if (_tools != null) _tools.clear();
		if (_repairTools != null) _repairTools.clear();
		if (_selectedToolList != null) _selectedToolList.clear();
		
		// The Log is destroyed last, so every debug call above still has a live logger.
		if (_log != null) _log.destroy();
	}
	
	
	/**
	 * Set the list of repositories selected, always a <code>List</code>
	 * of zero or more (life of the current dialog) objects to analyze 
	 * or repair.
	 * 
	 * @param selectedReposList (<code>List</code>)  A <code>List</code> of zero 
	 * 		or more repository objects to operate on.
	 */
	public void setRepositorySelectedList(List selectedReposList) {
		_selectedReposList = selectedReposList;
	}

	
	/**
	 * Get the list of repositories selected, always a <code>List</code>
	 * of zero or more (life of the current dialog) objects to analyze 
	 * or repair.
	 *  
	 * @return (<code>List</code>) The <code>List</code>
	 *		of zero or more selected repository objects.
	 */
	public List getRepositorySelectedList() {
		return _selectedReposList;
	}

	
	/**
	 * Set the list of tools selected.
	 * 
	 * @param selectedToolList (<code>List</code>) A <code>List</code> of 
	 * 		the concrete instances of analyze/repair tools to be used.
	 */
	public void setToolSelectedList(List selectedToolList) {
		_selectedToolList = selectedToolList;
	}

	
	/**
	 * Get the list of tools selected.
	 * 
	 * @return (<code>List</code>) A <code>List</code> of the concrete 
	 * 		instances of analyze/repair tools to be used.
	 */
	public List getToolSelectedList() {
		return _selectedToolList;
	}

	
	/**
	 * Remove prior pass tools.
	 */
	public void resetTools() {
		if (_tools != null) {
			Iterator iter = _tools.iterator();
			while (iter.hasNext()) {
				AnalyzeTool tool = (AnalyzeTool)iter.next();
				// Each tool is released before the list is cleared; the list is then nulled so the
				// next newToolInstance starts a fresh one.
				if (_log.isDebugEnabled()) {
					_log.debug("Disposing: " + tool.getName());
				}
				tool.release();
			}
			_tools.clear();
			_tools = null;
		}
	}

	
	/**
	 * Get a new instance of a tool.
	 * 
	 * @param tool (<code>AnalyzeTool</code>) A reference used to generate a new 
	 * 		instance of this AnalyzeTool.
	 * @param repository (<code>OMIRepositoryInterface</code>) 
	 * @return (<code>AnalyzeTool</code>) The new instance of the tool.
	 */
	public AnalyzeTool newToolInstance(AnalyzeTool tool, OMIRepositoryInterface repository) {
		// The list is created lazily. Every instance made here is tracked so resetTools() and
		// dispose() can release it later.
		if (_tools == null) _tools = new ArrayList(40);
				
		AnalyzeTool toolInstance = tool.newInstance(repository, _log);
		_tools.add(toolInstance);
		return toolInstance;
	}
	
	
	/**
	 * Set whether (true) or not (false) to repair metadata right after the analysis finds errors.
	 * 
	 * @param value (<code>boolean</code>) <code>true</code> if all found errors should be 
	 * 		repaired immediately, <code>false</code> if not.
	 */
	public void setRepairImmediately(boolean value) {
		_repairImmediately = value;
	}

	
	/**
	 * Get whether metadata is to be repaired after the discovery of each error.
	 * 
	 * @return (<code>boolean</code>) <code>true</code> if all found errors should be 
	 * 		repaired immediately, <code>false</code> if not.
	 */
	public boolean getRepairImmediately() {
		return _repairImmediately;
	}

	
	/**
	 * Perform the specified analyze tools set up for each repository.
	 */
	public void analyzeMetadata() {
		// Both flags and the repair tools are cleared at the start of each pass, so a stop or
		// repair need from an earlier pass never carries over.
		_stopButtonPressed = false;
		_repairNeeded = false;
		_repairTools = null;
		
		// Without instances made through newToolInstance, one is made for each selected
		// repository and tool.
		if (_tools == null) {
			Iterator reposIter = getRepositorySelectedList().iterator();
			while (reposIter.hasNext()) {
				OMIRepositoryInterface repository = (OMIRepositoryInterface) reposIter.next();
				Iterator toolIter = getToolSelectedList().iterator();
				while (toolIter.hasNext())
					newToolInstance((AnalyzeTool) toolIter.next(), repository);
			}
		}
		
		// Write the names/descriptions of the analyze tools to the log file once
		if (_log.isInfoEnabled()) {			
			// Several instances of one tool (one for each repository) share a name, so the set
			// logs each name only once.
			Set toolNames = new HashSet();			
			_log.info(bundle.getString("ToolHandler.AnalyzeTools.log.txt"));
			Iterator logIter = _tools.iterator();			
			while (logIter.hasNext()) {
				AnalyzeTool tool = (AnalyzeTool)logIter.next();
				String name = tool.getName();
				if (!toolNames.contains(name)) {
					String toolInfo = bundle.formatString("ToolHandler.AnalyzeTool.log.fmt.txt", name, tool.getDescription());
					_log.info(toolInfo);
					toolNames.add(name);
				}
			}
		}
		
		// Now run each tool
		Iterator iter = _tools.iterator();
		while (iter.hasNext()) {			
			try {
			AnalyzeTool tool = (AnalyzeTool) iter.next();
			String reposName = tool.getRepository().getDefaultRepositoryName();
			
			if (_log.isInfoEnabled()) {				
				_log.info(bundle.formatString("ToolHandler.AnalyzeBegin.Log.txt", reposName, tool.getName()));
			}
			
			fireToolStartedEvent(tool);
			try {
				tool.analyze();
			} catch (Throwable t) { // analyze failure
				_log.error(bundle.formatString("ToolHandler.AnalyzeError.Log.txt", reposName, tool.getName()));
				// When there is a cause, its message is logged instead, since the wrapper's
				// message often only names the cause.
				if (t.getCause() == null) {
					_log.error(bundle.formatString("ToolHandler.Error.Msg.txt", t.getLocalizedMessage()));
				} else {
					_log.error(bundle.formatString("ToolHandler.Error.Msg.txt", t.getCause().getLocalizedMessage()));
				}
				if (_log.isDebugEnabled()) _log.debug("Analyze failed", t);
				tool.fail();
			}

			// if a repair is needed, run it immediately or note its need
			if (tool.isRepairNeeded() && tool.isRepairSupported()) {
				if (_repairImmediately) {
					try {
						tool.repair();
					} catch (Throwable t) { // repair failure
						_log.error(bundle.formatString("ToolHandler.RepairError.Log.txt", reposName, tool.getName()));
						if (t.getCause() == null) {
							_log.error(bundle.formatString("ToolHandler.Error.Msg.txt", t.getLocalizedMessage()));
						} else {
							_log.error(bundle.formatString("ToolHandler.Error.Msg.txt", t.getCause().getLocalizedMessage()));
						}
						tool.fail();
					}
					
				} else {
					_repairNeeded = true;
				}
			} else {
				// release the tool if there is no repair needed
				tool.release();
			}			
			
			fireToolFinishedEvent(tool);
			
			// The stop flag is checked only after a tool finishes, so a running tool always
			// completes first.
			if (_stopButtonPressed) break;
			
			} catch (RemoteException e) {
				// skip this tool and go on with the next one
				_log.error(bundle.formatString("ToolHandler.Error.Msg.txt", e.getLocalizedMessage()));
			}
		}		
	}
	

	/**
	 * Build the list of tools to be used for repairing the metadata.
	 * 
	 * @return (<code>List</code>) A <code>List</code> of the concrete instances
	 * 		of repair tools to be used.
	 */
	public List getRepairTools() {

		// In immediate mode a fresh instance is built for every selected repository and tool pair.
		// For example, 3 repositories and 4 tools give 12 instances.
		if (_repairImmediately) {

			// repairTools specifies which objects/repositories/tools to use for repair
			_repairNeeded = false;

			// The capacity is a sizing hint only; the list grows to repositories times tools.
			_repairTools = new ArrayList(getToolSelectedList().size());
			
			Iterator reposIter = getRepositorySelectedList().iterator();
			while (reposIter.hasNext()) {
				OMIRepositoryInterface repository = (OMIRepositoryInterface) reposIter.next();
				
				Iterator toolIter = getToolSelectedList().iterator();
				while (toolIter.hasNext()) {
					AnalyzeTool tool = (AnalyzeTool) toolIter.next();
					AnalyzeTool toolInstance = newToolInstance(tool, repository);
					_repairTools.add(toolInstance);
				}
			}

		} else if (_repairTools == null && _repairNeeded) { // if repair tools were not already built
			// Collect the analyzed tools whose repositories have items that 
			// need repair and that support repairing them.
			_repairTools = new ArrayList(_tools.size());
			Iterator iter = _tools.iterator();
			while (iter.hasNext()) {
				AnalyzeTool tool = (AnalyzeTool)iter.next();
				if (tool.isRepairNeeded() && tool.isRepairSupported()) {
					_repairTools.add(tool);
				}
			}
		}		
		
		return _repairTools;
	}

	
	/**
	 * Set the repair tools to be used.
	 * 
	 * @param repairTools (<code>List</code>) A <code>List</code> of 
	 * 		the concrete instances of repair tools to be used.
	 */
	public void setRepairTools(List repairTools) {
		_repairTools = repairTools;
	}
	
	
	/**
	 * Repair the metadata based on errors found.  If listeners are added, they 
	 * are notified of the start and finish of each tool through the 
	 * <code>ToolListener</code> interface.
	 */
	public void repairMetadata()  {
		
		_stopButtonPressed = false;
		// This builds the list only when an analyze pass reported a need and no list has been set
		// yet.
		if (_repairTools == null && _repairNeeded) {
			// repairTools specifies which objects/repositories/tools to use for repair
			getRepairTools();
		}
		// A null list means there is nothing to repair, so no events fire.
		if (_repairTools == null) return;
		

		// Write the names/descriptions of the repair tools to the log file once
		if (_repairImmediately) {
			_log.info(bundle.getString("ToolHandler.RepairTools.log.txt"));
			// This iterates over _tools, not _repairTools; in immediate mode getRepairTools added
			// the repair instances to _tools as well.
			Iterator logIter = _tools.iterator();
			while (logIter.hasNext()) {
				AnalyzeTool tool = (AnalyzeTool)logIter.next();
				String toolInfo = bundle.formatString("ToolHandler.AnalyzeTool.log.fmt.txt", tool.getName(), tool.getDescription());
				_log.info(toolInfo);
			}
		}
		
		// Now run each tool
		Iterator iter = _repairTools.iterator();
		while (iter.hasNext()) {
			
			try {
				AnalyzeTool tool = (AnalyzeTool)iter.next();
				String reposName = tool.getRepository().getDefaultRepositoryName();
			
				if (_log.isInfoEnabled()) {				
					_log.info(bundle.formatString("ToolHandler.RepairBegin.Log.txt", reposName, tool.getName()));
				}
				
				fireToolStartedEvent(tool);
				try {
					tool.repair();
				} catch (Throwable t) {
					_log.error(bundle.formatString("ToolHandler.RepairError.Log.txt", reposName, tool.getName()));
					if (t.getCause() == null) {
						_log.error(bundle.formatString("ToolHandler.Error.Msg.txt", t.getLocalizedMessage()));
					} else {
						_log.error(bundle.formatString("ToolHandler.Error.Msg.txt", t.getCause().getLocalizedMessage()));
					}
					tool.fail();
				}
				fireToolFinishedEvent(tool);				

				// As in analyze, a stop takes effect between tools, never during one.
				if (_stopButtonPressed) break;

			} catch (RemoteException e) {
				// skip this tool and go on with the next one
				_log.error(bundle.formatString("ToolHandler.Error.Msg.txt", e.getLocalizedMessage()));
			}
			
		} // while
		
		return;
	}


	/**
	 * Provide a facility to stop the tools.
	 */
	public void stop() {
		// The flag is set before listeners are told, so a listener that checks state sees the
		// stop.
		_stopButtonPressed = true;
		fireStopToolsEvent();
	}
	
	
	/**
	 * Fire the "started" event to let listeners know what tool will be called.
	 * 
	 * @param tool (<code>AnalyzeTool</code>) the analyze tool on which the "started"
	 *	event has occurred.
	 */
	private void fireToolStartedEvent(AnalyzeTool tool) {
		
		Object[] listeners = _toolListenerList.getListenerList();
		// EventListenerList stores type and listener pairs in a flat array. Stepping back by 2
		// visits listeners from last added to first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ToolListener.class) {
				((ToolListener)listeners[i + 1]).setToolStartedInfo(tool);
			}
		}
	}

	
	/**
	 * Fire the "finished" event.
	 * 
	 * @param tool (<code>AnalyzeTool</code>) the tool on which this event has occurred.
	 */
	private void fireToolFinishedEvent(AnalyzeTool tool) {
		
		Object[] listeners = _toolListenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ToolListener.class) {
				((ToolListener)listeners[i + 1]).updateToolStatus(tool);
			}
		}
	}
	
	
	/**
	 * Fire the "stop" event to let listeners know to stop the tools.
	 */
	private void fireStopToolsEvent() {
		
		Object[] listeners = _toolListenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ToolListener.class) {
				((ToolListener)listeners[i + 1]).stopTools();
			}
		}
	}

	
	/**
	 * Remove a <code>ToolListener</code> from the ToolHandler.
	 * 
	 * @param listener (<code>ToolListener</code>) The <code>ToolListener</code>
	 * 		to be removed.
	 */
	public void removeToolListener(ToolListener listener) {
		_toolListenerList.remove(ToolListener.class, listener);
	}

	
	/**
	 * Add a <code>ToolListener</code> to the ToolHandler.
	 * 
	 * @param listener (<code>ToolListener</code>) The <code>ToolListener</code>
	 * 		to be added.
	 */
	public void addToolListener(ToolListener listener) {
		_toolListenerList.add(ToolListener.class, listener);
	}
	
}
