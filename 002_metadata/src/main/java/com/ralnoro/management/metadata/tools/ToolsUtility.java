package com.ralnoro.management.metadata.tools;

import com.ralnoro.workspace.WAdminResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class to handle getting the analyze/repair tools that can be used to 
 * interrogate/repair metadata in a repository. 
 *
 */
public class ToolsUtility {
	private static WAdminResource bundle = new WAdminResource(ToolsUtility.class);

	private static ToolsUtility _instance;
    
    private List _supportedToolsClassList;
    
    private List _supportedToolsList = new ArrayList();
    

	/**
	 * Get an instance of this <code>ToolsUtility</code> object.
	 * 
	 * @return (<code>ToolsUtility</code>) The instance of <code>ToolsUtility</code>.
	 */
	public static ToolsUtility getInstance() {
		// The lazy check is not synchronized, so two threads calling at once could each build an
		// instance.
		if (_instance == null) {
			_instance = new ToolsUtility();
		}
		return _instance;
	}
    

	/**
	 * Get the <code>List</code> of configured analyze/repair tool class names.
	 * 
	 * @return (<code>List</code>) List of zero or more analyze/repair tool class names.
	 */
	public List getSupportedToolsClassList() {
		return _supportedToolsClassList;
	}

	
	/**
	 * Get the <code>List</code> of active <code>AnalyzeTool</code> instances.
	 * 
	 * @return (<code>List</code>) List of zero or more (already invoked) analyze tool instances.
	 */
	public List getToolsList() {
		// The shared list itself is returned, so callers that change it change the singleton's
		// tool set.
		return _supportedToolsList;
	}

	
	/**
	 * Get the <code>List</code> of selected <code>AnalyzeTool</code> instances,
	 * based on the passed list select by mnemonic, null returns all AnalyzeTools.
	 * 
	 * @param tools (<code>String</code>) A comma/space/plus separated list of 
	 * 		AnalyzeTool mnemonics to select.
	 * 
	 * @return (<code>List</code>) List of zero or more (already invoked) analyze tool instances.
	 */
	public List getToolsList(String tools) {
		// special case of null list returns all tools
		if (tools == null) return _supportedToolsList;
		
		// The list from which we are to return AnalyzeTool objects (return value)
		List toolList = new ArrayList(_supportedToolsList.size());
		
		// If we have a list, we process it
		String[] keys = tools.split("[,+ ]");
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			if (key.length() != 0) {
				// Look in the list of all tools for the first mnemonic match 
				boolean keyFound = false;
				Iterator iter = _supportedToolsList.iterator();
				while (iter.hasNext()) {
					AnalyzeTool tool = (AnalyzeTool) iter.next();
					// Matching ignores case and stops at the first tool with the mnemonic, so a
					// duplicated mnemonic selects only the first tool.
					if (key.equalsIgnoreCase(tool.getMnemonic())) {
						toolList.add(tool);
						keyFound = true;
						break;
					}
				}
				// One unknown mnemonic fails the whole call; no partial list is returned.
				if (!keyFound)
					throw new IllegalArgumentException(bundle.formatString("ToolsUtility.InvalidToolMnemonic.fmt.txt", key));
			}
		}
		
		// Return the selected list of AnalyzeTool objects
		return toolList;
	}	

	
	/**
	 * Get the <code>List</code> of selected <code>AnalyzeTool</code> instances,
	 * based on the passed list select by group name, null returns all AnalyzeTools.
	 * 
	 * @param groups (<code>String</code>) A comma/space/plus separated list of 
	 * 		AnalyzeTool groups to select.
	 * 
	 * @return (<code>List</code>) List of zero or more (already invoked) analyze tool instances.
	 */
	public List getToolsListByGroup(String groups) {
		// special case of null list returns all tools
		if (groups == null) return _supportedToolsList;
		
		// The list from which we are to return AnalyzeTool objects (return value)
		List toolList = new ArrayList(_supportedToolsList.size());
		
		// If we have a list, we process it
		String[] keys = groups.split("[,+ ]");
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			if (key.length() != 0) {
				// Look in the list of all tools for every group match 
				boolean keyFound = false;
				Iterator iter = _supportedToolsList.iterator();
				// Unlike mnemonic lookup there is no break here, so every tool in the group is
				// added. A group named twice adds its tools twice.
				while (iter.hasNext()) {
					AnalyzeTool tool = (AnalyzeTool) iter.next();
					if (key.equalsIgnoreCase(tool.getGroup())) {
						toolList.add(tool);
						keyFound = true;
					}
				}
				if (!keyFound)
					throw new IllegalArgumentException(bundle.formatString("ToolsUtility.InvalidToolGroup.fmt.txt", key));
			}
		}
		
		// Return the selected list of AnalyzeTool objects
		return toolList;
	}	

	
	/**
	 * Get the array of loaded <code>AnalyzeTool</code> instances.
	 * 
	 * @return (<code>AnalyzeTool[]</code>) An array of zero or more <code>AnalyzeTool</code>
	 * 		implementations.
	 */
	public AnalyzeTool[] getSupportedTools() {

		return (AnalyzeTool[]) _supportedToolsList.toArray(new AnalyzeTool[0]);
	}
	
	
	/**
	 * Checks if there are some analyze/repair tools that are supported.
	 * 
	 * @return (<code>boolean</code>) <code>true</code> if there's at least one
	 * 		tool available.
	 */
	public boolean areToolsAvailable() {
		// If the list has a size > 0, we thus have some tools. 
		return (_supportedToolsList.size() > 0) ? true : false;
	}


	/**
	 * Initialize the needed collections.
	 */
	private ToolsUtility() {

		// The leading slash makes this a classpath-root lookup, not a path relative to this
		// package.
		URL url = ToolsUtility.class.getResource("/Tools.cfg");
		List supportedTools;
		if (url == null) {
			System.err.println("Error: Unable to get analyze/repair Tools.cfg resource.");
			// A missing or unreadable config gives an empty tool list instead of failing
			// construction.
			supportedTools = new ArrayList();
		} else {
			try {
				InputStream is = url.openStream();
				supportedTools = getToolClassNamesFromStream(is);
				if (supportedTools.size() == 0) {
					System.err.println("Error: No analyze/repair tools were found in Tools.cfg.");
				}
			} catch (IOException e) {
				System.err.println("Error: Exception getting analyze/repair tools from Tools.cfg: " + e.toString());
				supportedTools = new ArrayList();
			}
		}
		_supportedToolsClassList = supportedTools;
		buildToolsArray(_supportedToolsClassList);
		// This is redundant with getInstance's assignment but makes the object the singleton as
		// soon as it is built.
		_instance = this;
	}
	
	
	/**
	 * This method reads the names of the tool classes from a specified InputStream.  
	 * 
	 * @param inputStream (<code>InputStream</code>) The inputStream to read the tool classes from.
	 * @return (<code>List</code>) a <code>List</code> containing <code>String</code> objects representing
	 *	the AnalyzeTool class names.
	 * @throws IOException 
	 */
	protected List getToolClassNamesFromStream(InputStream inputStream) throws IOException{
		
		List toolTypes = new ArrayList(10);

		BufferedReader rdr = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		String line;
		while ((line = rdr.readLine()) != null) {
			line = line.trim();
			// Lines are trimmed first, so indented comments and lines holding only whitespace are
			// skipped too.
			if (line.startsWith("#") || line.length() == 0) continue;
			toolTypes.add(line);
		} // while
		
		// The reader is not closed if readLine throws; the IOException goes to the constructor.
		rdr.close();
		
		return toolTypes;
	}

	
	/**
	 * Initialize the responder classes used by this <code>ToolsUtility</code>.
	 * 
	 * @param classList (<code>List</code>) A <code>List</code> of AnalyzeTool 
	 * 		classes to be included.
	 */
	private void buildToolsArray(List classList) {

		_supportedToolsList.clear();
		
		Iterator iter = classList.iterator();
		while (iter.hasNext()) {
			Object item = iter.next();
			AnalyzeTool tool = getToolInstance((String) item);
			// A class that failed to load (null) is left out of the list.
			if (tool != null)
				_supportedToolsList.add(tool);
		}
	}

	
	/**
	 * Find and instantiate a concrete instance of the passed analyze tool class.
	 * 
	 * @param toolClass (<code>String</code>) The <code>String</code> name of the 
	 * 	analyze tool class to find and instantiate.
	 * 
	 * @return (<code>AnalyzeTool</code>) A concrete instance of the <code>AnalyzeTool</code> class
	 * 		or null if there is some error, such as a bogus analyze tool structure is passed.
	 */
	private AnalyzeTool getToolInstance(String toolClass) {
		Class c = null;
		AnalyzeTool tool = null;
	    if (toolClass != null) {
			try {
				c = Class.forName (toolClass);
				// Each tool class must have a public static no-argument getInstance();
				// invoke(null) calls it statically.
				Method m = c.getMethod("getInstance");
				tool = (AnalyzeTool) m.invoke(null);			
			}
			catch (Exception e) {
				// If Class.forName itself failed, c is still null here and the message prints
				// "null", not the class name.
				System.out.println ("Analyze/repair tool class " + c + " not found.");
				e.printStackTrace();
			}
		}
		return tool;
	}

}
