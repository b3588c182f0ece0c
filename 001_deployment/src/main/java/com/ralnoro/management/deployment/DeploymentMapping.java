package com.ralnoro.management.deployment;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MetadataResource;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Matcher;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A class for handling all transformation information that is contained in the 
 * extract file and may be necessary when re-deploying those objects onto a 
 * target.
 * This class encapsulates this mapping provided in a logical way so it can be 
 * used to allow this information to be modified programmatically through the API
 * and also from a deployment utility for inspection and modification.
 * This class also provides helper methods for performing actions such as auto-mapping
 * connection points, repositories and top-level objects.
 */
public class DeploymentMapping {

	protected static MetadataResource bundle = new MetadataResource(DeploymentMapping.class);
    
    private static final int MINIMUM_VERSION      = 9133;
    public  static final String METADATA_TYPE     = "MetadataObjectType";
    private static final String IGNORE_IMPORT_ACTION = "Ignore";
    private static final String OFF_IMPORT_ACTION    = "No";
    private static final String UPDATE_IMPORT_ACTION = "Update";
    private static final String REPLACE_IMPORT_ACTION = "Replace";

    private static boolean _verifyExtractVersion      = true;

    private Map _extractTemplateMap                  = null;
    private Map _repositoryMap                       = null;
    private Map _sourceReposMap                      = null;
    private List _connectionsList                    = null;
    private List _directConnectionsList              = null;
    private List _substitutionsList                  = null;
    private List _topLevelObjectsList                = null;
    private List _referencesList                     = null;

    private Document _deployDocument                  = null;
    private String _extractXML                        = null;
    
    private Map _objectNodeMap;
    private Map _connectionNodeMap;
    
    private Map _topLevelMap                         = null;
    private MdFactory _factory;
    
    private DeploymentMapping(MdFactory factory) {
    	_factory = factory;
    }
    
    /**
   	 * Creates an instance of the DeploymentMapping class.
   	 * 
   	 * @param factory  		 the metadata factory to be used to perform all actions
   	 * @param extractXML     the extract file to be parsed for deployment mapping data
   	 * 
   	 * @throws RemoteException
   	 * @exception DeploymentException
   	 */
    public DeploymentMapping(MdFactory factory, String extractXML)
        throws DeploymentException, RemoteException {
    	this(factory);
        try {
	        _extractXML = extractXML;
	        verifyExtractXML();
	        // A missing embedded DeployMap is reported as an invalid file instead of being passed
	        // on to the parser.
	        String deployMap = getDeployMapFromExtractFile();
	        if (deployMap == null){
	        	throw new DeploymentException(bundle.getString("DeploymentMapping.InvalidFile.txt"));	        	
	        }
	        _deployDocument = _factory.getOMIUtil().parseXML(deployMap);
	        loadDeployMap();
        } catch (MdException e) {
        		throw new DeploymentException(e);
        }
    }

    /**
   	 * Creates an instance of the DeploymentMapping class.
   	 * 
   	 * @param factory  		 the metadata factory to be used to perform all actions
   	 * @param extractFile    the extract file to be parsed for deployment mapping data
   	 * 
   	 * @throws DeploymentException
   	 * @throws IOException
   	 */
    public DeploymentMapping(MdFactory factory, File extractFile)
        throws DeploymentException, IOException {
        this(factory, AbstractDeployment.getFileContents(extractFile));
    }
    
    /**
   	 * Creates an instance of the DeploymentMapping class.  If a deployment file is 
   	 * provided, then the extract file is not searched for any embedded deploy maps, 
   	 * but read in as plain metadata.
   	 * 
   	 * @param factory  		 the metadata factory to be used to perform all actions
   	 * @param extractFile    the extract file to be parsed for all metadata data
   	 * @param deployFile     a deploy metadata file that overrides
   	 * 						 any embedded deploy map.
   	 * 
   	 * @throws RemoteException
   	 * @throws DeploymentException
   	 * @throws IOException
   	 */
    public DeploymentMapping(MdFactory factory, File extractFile, File deployFile)
        throws DeploymentException, RemoteException, IOException {
        // This constructor skips the embedded deploy map completely. The separate deploy file
        // supplies the whole mapping document.
        this(factory);
        
        try {
	        _extractXML = AbstractDeployment.getFileContents(extractFile);
	        verifyExtractXML();
	        String df = AbstractDeployment.getFileContents(deployFile);
	        _deployDocument = _factory.getOMIUtil().parseXML(df);
	        loadDeployMap();
        } catch (MdException e) {
        	throw new DeploymentException(e);
        }
        
    }
    
    private void verifyExtractXML()
        throws DeploymentException {

        // The extract must contain a literal <ExtractMetadata> tag. A null extract or one without
        // that tag is rejected before anything else is parsed.
        if (_extractXML == null
            || _extractXML.indexOf("<ExtractMetadata>") < 0) {
            throw new DeploymentException(bundle.getString("DeploymentMapping.InvalidFile.txt"));
        }
        // The version check is skipped when the static flag has been turned off. Because the flag
        // is static, turning it off affects every instance created afterwards.
        if (_verifyExtractVersion && getExtractFileVersion() < MINIMUM_VERSION) {
        	throw new DeploymentException(bundle.getString("DeploymentMapping.InvalidVersion.txt"));
        }
    	
    }
    
    /**
	 * Sets the ability of this class to verify the extract file version that this class is parsing.
	 * 
	 * @param  verify  boolean flag indicating whether to verify or not
	 */
    protected static void setVerifyExtractVersion(boolean verify) {
    	_verifyExtractVersion = verify;
    }
    
    /**
	 * Return a boolean flag indicating whether the extract file to be used in 
	 * deployment supports advance top level object mapping.
	 * 
	 * @return true if mapping is supported
	 */    
    public boolean supportsMapping() {
    	// The leading space makes the match hit TLObjN only as an attribute name, not as part of a
    	// longer name. A file without top level object numbers does not support mapping.
    	String topLevelAttr = " TLObjN";
    	return _extractXML.indexOf(topLevelAttr) > -1;	
    }
    
    /**
     * Returns an integer value of the version of the current extract file being used.
     * 
     * @return  integer value of the extract file's PlatformVersion with the dots 
     * removed, or -1 if it cannot be determined
     */
    public int getExtractFileVersion() {
        String platformVersion = "PlatformVersion=\"";
    	int index = _extractXML.indexOf(platformVersion);
    	if (index > -1) {
    		// Skips the 17 characters of the opening marker PlatformVersion=" so the substring
    		// starts at the first digit and runs up to the closing quote.
    		index += 17;
    		String version = _extractXML.substring(index, _extractXML.indexOf('"', index));
    		if (version != null && version.length() > 0) {
    			StringBuffer sb = new StringBuffer(4);
    			for (int i = 0; i < version.length(); i++) {
    				char c = version.charAt(i);
    				if (c != '.') {
    					sb.append(c);
    				}
    			}
    			try {
    			return Integer.parseInt(sb.toString());
    			} catch (NumberFormatException e) {
    				// A version holding anything other than digits and dots makes the result -1,
    				// which fails the minimum version check whenever verification is on.
    				return -1; // Unexpected error
    			}
    		}
    	}
    	return -1;
    }
    
    /**
     * Used to return the list of templates information in the extract file.
     * 
     * @return  Map containing all the extract templates
     * @throws DeploymentException 
     */
    public Map getExtractTemplates()
        throws DeploymentException {
		if (_extractTemplateMap != null){
			return _extractTemplateMap;
		} else {
		    try {
				// The map is created before parsing starts and dropped again if parsing fails, so a
				// later call tries again.
				_extractTemplateMap = new HashMap();
		        int start = _extractXML.lastIndexOf("<ExtractTemplates>");
		        int end   = _extractXML.lastIndexOf("</ExtractTemplates>");
		        // Adds 19 characters, the length of </ExtractTemplates>, so the closing tag is
		        // kept in the substring. If either tag is missing, the bad index makes substring
		        // throw, and the catch wraps that in a DeploymentException.
		        String templates = _extractXML.substring(start, end + 19);
		        Document doc     = _factory.getOMIUtil().parseXML(templates);
		        Node parent      = doc.getFirstChild();
		        NodeList list    = parent.getChildNodes();
		        int length       = list.getLength();
		        for (int i = 0; i < length; i++) {
		        	Node child = list.item(i);
		        	if (child.getNodeType() == Node.ELEMENT_NODE) { 
		        		NamedNodeMap attributes = child.getAttributes();
		        		if (attributes != null) {
		        			Node attrNode = attributes.getNamedItem("Type");
		        			if (attrNode != null) {
		        				String key = attrNode.getNodeValue();
		        				ExtractTemplate template = new ExtractTemplate(key);
		        				// Both a lower case and a capitalised search attribute are
		        				// accepted, and the lower case one wins when both are present.
		        				attrNode = attributes.getNamedItem("search");
		        				if (attrNode == null){
		        					attrNode = attributes.getNamedItem("Search");
		        				}
		        				if (attrNode != null){
		        					template.setTemplateSearch(attrNode.getNodeValue());
		        				}
		        				NodeList childList = child.getChildNodes();
		        				for (int j = 0; j < childList.getLength(); j++){
		        					Node childItem = childList.item(j);
		        					if (childItem.getNodeType() == Node.ELEMENT_NODE) {
		        						// Only the first element child sets the object type. Any
		        						// later element children are ignored.
		        						template.setObjectType(childItem.getNodeName());
		        						break;
		        					}
		        				}
		        				_extractTemplateMap.put(key, template);
		        			} 
		        		} 
		        	} 
		        } 
		    } catch (Exception e) {
		    	_extractTemplateMap = null;
		    	throw new DeploymentException(e);
		    }
		    return _extractTemplateMap;
		} 
    }
    
    /**
     * Used to return the list of all top level object.
     * 
     * @return  List A List of DeploymentObjects
     */
	public List getTopLevelObjects(){
        return _topLevelObjectsList;
    }

    /**
     * Used to return the list of direct connections points.  Direct connections are
     * those which do not reference a top level object for deployment, but rather are 
     * referenced by an association defined in a parent object.
     * 
     * @return  List A List of ConnectionPoint objects
     */
    public List getDirectConnectionPoints(){
        return _directConnectionsList;
    }
    
    /**
     * Used to return the list of all connection points.
     * 
     * @return  List A List of ConnectionPoint objects
     */
    public List getConnectionPoints(){
        return _connectionsList;
    }

    /**
     * Returns a List of all ConnectionPoint objects that are the type specified by the filter.
     * Valid filters include: any installed metadata type including ImportOnly types
     * 
     * @return  List A List of ConnectionPoint objects
     */
    public List getConnectionPointsByType(String metadataType){
        List connections = new ArrayList();
        if (_connectionsList != null){
        	Iterator iter = _connectionsList.iterator();
        	while (iter.hasNext()){
        		ConnectionPoint pt = (ConnectionPoint)iter.next();
        		if (metadataType.equalsIgnoreCase(pt.getType())){
        			connections.add(pt);
        		}
        	}
        }
        return connections;
    }

    /**
     * Used to return the list of all substitutions.
     * 
     * @return  List A List of Substitution objects
     */
	public List getSubstitutions(){
        return _substitutionsList;
    }

    /**
     * Used to return the list of all reference points
     * 
     * @return  A List of ReferencePoint objects
     */
	public List getReferences(){
		if (_referencesList  == null){
			_referencesList = new ArrayList();
		}
		return _referencesList;
	}

    /**
     * Used to return a Map object of all source repositories contained in the 
     * mapping object.  This is the repository map for the repository that was 
     * extracted from.
     * 
     * 
     * @return  Map a Mapping of all source repositories that were extracted from
     */
    public Map getSourceRepositoryMap(){
        return _sourceReposMap;
    }
    
    /**
     * Returns the contents of the extract file with its original <DeployMap> tag
     * section replaced by the current DeploymentMapping object.  If the extract 
     * file contains no deploy map, the extract file is returned unchanged.
     * 
     * @return  returns a XML string
     */
    public String getUpdatedExtractString(){
    	// lastIndexOf is used so the final DeployMap section in the extract is the one replaced,
    	// matching the section that getDeployMapFromExtractFile read.
    	int start = _extractXML.lastIndexOf("<DeployMap>");
        int end   = _extractXML.lastIndexOf("</DeployMap>");
        if (start > -1 && end > start){
        	StringBuffer sb = new StringBuffer(_extractXML);
        	// Adds 12 characters, the length of </DeployMap>, so the closing tag is removed along
        	// with the old content before the updated map is inserted at the same offset.
        	sb.delete(start, end + 12);
        	sb.insert(start, getUpdatedDeployMapString());
            return sb.toString();        	
        }
        return _extractXML;
    }
    
	/**
	 * Returns an XML string of the current updated DeploymentMapping object.  
	 * Unlike getUpdatedExtractString(), this method does not embed the xml string 
	 * into an extract file.
	 *         
	 * @return xml serialized version of this object
	 */
    public String getUpdatedDeployMapString(){
    	StringBuffer sb = new StringBuffer();
    	NodeList nodes  = _deployDocument.getChildNodes();
    	int len         = nodes.getLength();
    	for (int i = 0; i < len; i++){
    		Node node = nodes.item(i);
    		sb.append(MetadataUtility.createXMLStringForNode(node));
    	}
    	return sb.toString();
    }
    
    
    /**
     * Sets all target repository IDs for mapping.  The Map object must have all 
     * repositories as keys with the target repository IDs as the values.
     * 
     * @param  reposMap a Map containing all target repository IDs
     */
    public void setTargetRepositoryIDs(Map reposMap){
    	// A null or empty map leaves both the stored repository map and the document unchanged.
    	if (reposMap == null || reposMap.size() == 0){
    		return;
    	}
    	_repositoryMap = reposMap;
        Node parent = _deployDocument.getFirstChild();
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++){
            Node child = list.item(i);
            String name = child.getNodeName();
            // DOM names that start with '#' belong to text, comment and CDATA nodes. These are
            // skipped so only elements are compared.
            if (name.charAt(0) == '#'){
            	continue;
            }
            if (name.equalsIgnoreCase("ReposMap")){
            	NodeList nodes = child.getChildNodes();
            	for (int j = 0; j < nodes.getLength(); j++){
            		Node reposNode = nodes.item(j);
            		if (reposNode.getNodeType() == Node.ELEMENT_NODE){
            			Element element = (Element)reposNode;

            			String id = element.getAttribute("Id");
            			// Repositories whose Id is not a key in the supplied map keep their
            			// existing Deploy_Id.
            			Object entry = reposMap.get(id);
						if (entry != null){
							element.setAttribute("Deploy_Id", (String)entry);
						}
		            }
            	}
        		break;
            }
        }
    }
    
    /**
     * Used to update the deploy map with a newly set connection point object.
     * 
     * @param conn the connection point to be updated in the deployment document
     */
    public void updateConnectionPoint(ConnectionPoint conn){
    	if (_connectionsList == null){
    		return;
    	}
    	
    	int index = _connectionsList.indexOf(conn);
    	if (index > -1){ 
    		_connectionsList.set(index, conn);
    		// The node is looked up by the connection's object id, so a connection added after
    		// loading has no node here and only the list entry is replaced.
    		Node node = (Node)_connectionNodeMap.get(conn.getObjectID());
			if (node != null){
				Element element = (Element)node;
				element.setAttribute("Desc", conn.getDescription());				
				element.setAttribute("Deploy_Id", conn.getTargetObjectID());
                element.setAttribute("Search", conn.getSearchAttribute());
                
                // Only write out the connection action when it is not the default 'D'
                if (conn.getConnectionAction() != ConnectionPoint.CONNECTION_DEFAULT){
	                element.setAttribute("ConnectionAction", String.valueOf(conn.getConnectionAction()));               
	                element.setAttribute("ConnectionMessage", conn.getConnectionMessage());
                }
            }
    	}
    }
    
    /**  
     * Used to reset the deployment action on a ConnectionPoint object that has been marked with an ignore 
     * action.  This scenario may be used  during setting connection points where the connection was not mapped
     * to an existing target.  
     *   
     * This will remove the Deploy_Action attribute entirely and allow the user to map the connection point 
     * later with a different action.
     * 
     * @param conn  the connection point to be reset.
     */
    public void resetInactiveConnectionPoint(ConnectionPoint conn){
        Node node = (Node)_connectionNodeMap.get(conn.getObjectID());
        if (node != null){
            Element element = (Element)node;
            String attr = element.getAttribute("Deploy_Action");
        	// Only an Ignore action is removed. Any other Deploy_Action value is left as it is.
        	if (attr.equalsIgnoreCase("Ignore")){
	            element.removeAttribute("Deploy_Action");	            
	        }
        }
    }
    
    /**
     * Used to update the deployment document with an updated substitution object.
     * 
     * @param sub the Substitution object to be updates in the deploy document.
     */
    public void updateSubstitution(Substitution sub){
    	if (_substitutionsList == null){
    		return;
    	}
    	int index = _substitutionsList.indexOf(sub);
    	if (index > -1){ 
    		
    		_substitutionsList.set(index, sub);
    		
            Node node = getNodeInDocument(sub, "Substitutions");
			if (node != null){
				 Element element = (Element)node;        
	             element.setAttribute(sub.getAttribute(), sub.getAttributeValue());
			}
    	}
    }
    
    /**
     * Used to indicate a linked references which must also be updated for deployment.
     * 
     * @param ref
     */
	public void addReference(ReferencePoint ref){
		if (_referencesList  == null){
			_referencesList = new ArrayList();
		}
		_referencesList.add(ref);
	}
	
	/**
	 * Used to remove a linked references which must also be updated for deployment.
	 * 
	 * @param ref
	 */
	public void removeReference(ReferencePoint ref){
		if (_referencesList  == null){
			_referencesList = new ArrayList();
		}
		_referencesList.remove(ref);
	}

	/**
	 * Used to return the Map of all source and target repositories.
	 * 
	 * @return returns a Map of the repository mapping
	 */
    public Map getRepositoryMap(){
        return _repositoryMap;
    }
    
    /**
     * Used to provide an efficient method of auto-mapping all target repositories 
     * based on 3 different atttributes.
     * 
     * -  The Deploy_Id attribute against like repositories on the target.
	 * -  The Deploy_Name attribute against the name of the repository on the target.
	 * -  The Name attribute against the name of the repository on the target
     * 
	 * When running this method, all other existing repository mappings 
	 * will be overwritten with the new mapping if it can be found.  If a repository 
	 * cannot be mapped, a warning is printed and mapping stops at that repository.
	 * 
     * @throws DeploymentException 
     */
    public void autoMapRepositories()
        throws DeploymentException { 
        // The previous repository map is thrown away before any lookups happen, so a failed run
        // leaves only the repositories mapped before the failure.
        _repositoryMap  = new HashMap();
        NodeList list = _deployDocument.getElementsByTagName("RepositoryBase");
        for (int i = 0; i < list.getLength(); i++){
            Node node = list.item(i);
            NamedNodeMap map = node.getAttributes();
            
            // Every RepositoryBase element must carry both Id and Name attributes, or this line
            // throws a NullPointerException.
            String sourceID = map.getNamedItem("Id").getNodeValue();
            String sourceName = map.getNamedItem("Name").getNodeValue();
            String targetID;
            

	        // The mappings are tried in order: an existing Deploy_Id, then Deploy_Name, and
	        // finally the source repository Name. An empty attribute value is treated the same as
	        // a missing one.
	        if (map.getNamedItem("Deploy_Id") != null && map.getNamedItem("Deploy_Id").getNodeValue().length() > 0){
	            targetID = map.getNamedItem("Deploy_Id").getNodeValue();
	            String targetName = getTargetRepositoryInfo(targetID, true);
                if (targetName == null){
                	// The first repository that cannot be resolved ends the whole method.
                	// Repositories after it stay out of _repositoryMap, and the ones before it
                	// remain mapped.
                	return; // no target repository found
                }
                ((Element)node).setAttribute("Deploy_Name", targetName);                
	        } else if (map.getNamedItem("Deploy_Name") != null && map.getNamedItem("Deploy_Name").getNodeValue().length() > 0){
	            String targetName = map.getNamedItem("Deploy_Name").getNodeValue();
	        	targetID = getTargetRepositoryInfo(targetName, false);
                if (targetID == null){
                	return; // no target repository found
                }
                ((Element)node).setAttribute("Deploy_Id", targetID);                
	        } else {
	        	targetID = getTargetRepositoryInfo(sourceName, false);  
                if (targetID == null){
                	return; // no target repository found
                }
                ((Element)node).setAttribute("Deploy_Id", targetID);
                ((Element)node).setAttribute("Deploy_Name", sourceName);
	        }
            _repositoryMap.put(sourceID, targetID);            
        }
    }
    
    /**
     * This method attempts to automatically locate and map a connection point to its 
     * target counterpart.  Using its search attribute, the connection point searches 
     * for an object on the target and if found, it sets the connection point with the 
     * returned object's id. If not found, then the connection point is not set and 
     * its connection action is checked.
     * <p>
     * Note: This operation assumes that the repository mapping is embedded properly 
     * for its source side repositories.  
     *
     * @param conn the connection point object to be auto mapped.
     * 
     * @throws DeploymentException 
     */
    public void autoMapConnectionPoint(ConnectionPoint conn)
        throws DeploymentException {
    	autoMapConnectionPoint(conn, true);
    }
    
    /**
     * This method attempts to automatically locate and map a connection point to its 
     * target counterpart.  Using its search attribute, the connection point searches 
     * for an object on the target and if found, it sets the connection point with the 
     * returned object's id. If not found, then the connection point is not set.
     * <p>
     * Note: This operation assumes that the repository mapping is embedded properly 
     * for its source side repositories.
     *
     * @param conn the connection point object to be auto mapped. 
     * @param checkAction boolean flag indicator whether to check the connection 
     * point's connection action when no target object is found. 
     * 
     * @throws DeploymentException 
     */
    public void autoMapConnectionPoint(ConnectionPoint conn, boolean checkAction)
    	throws DeploymentException {
    	// Automatic mapping needs the repository map from autoMapRepositories or
    	// setTargetRepositoryIDs. Without it the call does nothing.
    	if (_repositoryMap == null){
            return;
        }
        // Use connection point object id to remap to a repository
        String sourceReposID = "A0000001." + conn.getObjectID().substring(0, 
                conn.getObjectID().indexOf('.'));
        String targetReposID = (String)_repositoryMap.get(sourceReposID); 
        if (targetReposID == null){ // no match
            return;
        }
       	try {
       		String serverXML = MetadataUtility.getMetadataObjects(_factory, conn.getType(), conn.getSearchAttribute(), targetReposID);
       		// A server reply of 10 characters or fewer is taken to mean no object was found,
       		// instead of parsing the XML.
       		if (serverXML.length() <= 10){ // an easy way to look for no object returned
       			if (checkAction) {
	   				AbstractDeployment.checkConnectionAction(String.valueOf(conn.getConnectionAction()), conn.getConnectionMessage());
       			}
       			return;
       		} else {
       			// Only the first Id attribute in the reply is used. If several objects match, the
       			// first one becomes the target.
       			int start = serverXML.indexOf("Id=\"");
       			int end   = serverXML.indexOf('"', start + 4);
       			if (start > -1){
       				String targetID = serverXML.substring(start + 4, end);
       				conn.setTargetObjectID(targetID);
       				updateConnectionPoint(conn);
       			}
       		}
       	} catch (DeploymentException de){
       		throw de;
       	}    	
    }
    
    /**
     * Used to set the deployment status of top level objects that were previously 
     * marked for non-deployment.
     * 
     * @param topLevel the top level object to be redeployed if previously disabled.
     */
    public void redeployTopLevelObject(DeploymentObject topLevel){
        if (topLevel == null || !topLevel.isTopLevelObject()){
            return;
        }
        Node node = (Node)_objectNodeMap.get(topLevel.getObjectID());
        if (node != null){
            NamedNodeMap map = node.getAttributes();
            Node deployNode  = map.getNamedItem("Deploy_Action");
            // Only objects marked with the No action are put back in the deploy list. Objects that
            // are already active are not added a second time.
            if (deployNode != null && deployNode.getNodeValue().equalsIgnoreCase(OFF_IMPORT_ACTION)){
            	map.removeNamedItem("Deploy_Action");
            	_topLevelObjectsList.add(topLevel);
            }
        }
    }
    
    /** 
     * Used to remove a top level object from the deployment object list and mark 
     * it as not to  be deployed.
     * 
     * @param topLevel  the top level object to be removed from the deployment object 
     * list
     */
    public void removeTopLevelObject(DeploymentObject topLevel){
        if (topLevel == null || !topLevel.isTopLevelObject()){
            return;
        }
        // Update top level object in deployDocument
        boolean remove = _topLevelObjectsList.remove(topLevel);
        if (remove){
            Node node = (Node)_objectNodeMap.get(topLevel.getObjectID());
            if (node != null){
                ((Element)node).setAttribute("Deploy_Action", OFF_IMPORT_ACTION);
            }
        }
    }
    
    /**
	 * Sets the import action for the top level object.  Possible values include:
     * <p>0          -  marks object to not be deployed
     * <p>2          -  marks object for update deployment
     * <p>3          -  marks object for replace deployment
     * <p>any other  -  marks object for import deployment
	 * 
	 * @param topLevel the top level object to be updated
	 * @param state the import action for this object
	 */
    public void setImportStateForTopLevelObject(DeploymentObject topLevel, int state) {
        if (topLevel == null || !topLevel.isTopLevelObject()){
            return;
        }
        Node node = (Node)_objectNodeMap.get(topLevel.getObjectID());
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE){
            Element element = (Element)node;
            // States 2 and 3 write their action only when the object has a target id. Without one
            // the element keeps its previous action. Any state other than 0, 2 or 3 sets an empty
            // action, meaning a plain import.
            switch (state){
                case DeploymentObject.OFF_STATE:
                    element.setAttribute("Deploy_Action", OFF_IMPORT_ACTION);
                    break;
                case DeploymentObject.UPDATE_STATE:
                    if (topLevel.getTargetID() != null){
	                	element.setAttribute("Deploy_Id", topLevel.getTargetID());
	                    element.setAttribute("Deploy_Action", UPDATE_IMPORT_ACTION);
                    }
                    break;
                case DeploymentObject.REPLACE_STATE:
                if (topLevel.getTargetID() != null){
                	element.setAttribute("Deploy_Id", topLevel.getTargetID());
                    element.setAttribute("Deploy_Action", REPLACE_IMPORT_ACTION);
                }
                    break;
                default:
                	element.setAttribute("Deploy_Action", ""); 
            }
        } 
    }
    
    /**
     * Adds an additional substitution to the Deploy map object.
     * 
     * @param sub the Substitution object to be added to the map
     */
    public void addSubsitution(Substitution sub){     	
    	// A substitution for the same object id and attribute is replaced instead of duplicated,
    	// in both the list and the document.
    	Iterator iter = _substitutionsList.iterator();
    	while (iter.hasNext()){
    		Substitution s = (Substitution)iter.next();
    		if (s.getObjectID().equals(sub.getObjectID()) && 
    				s.getAttribute().equals(sub.getAttribute())) {
    			// There already is an existing subsitution
    			this.removeSubstitution(s);
    			break;
    		}
    	}
    	_substitutionsList.add(sub);
    	// Update the deployment map document accordingly
    	addNodeToDocument(sub, "Substitutions");
    }

    /**
     * Removes a substitution from the deploy map object.
     * 
     * @param objectID the of the object to be removed
     * @param attributeName the attribute to remove
     */
    public void removeSubstitution(String objectID, String attributeName){    
    	Iterator iter = _substitutionsList.iterator();
    	while (iter.hasNext()){
    		Substitution s = (Substitution)iter.next();
    		if (s.getObjectID().equals(objectID) && 
    				s.getAttribute().equals(attributeName)) {
    			// There already is an existing subsitution
    			this.removeSubstitution(s);
    			break;
    		}
    	}
    } 
    
    /**
     * Removes a substitution from the deployment map document.
     * 
     * @param sub the Substitution object to be removed from the document
     */
    public void removeSubstitution(Substitution sub){     	
    	_substitutionsList.remove(sub);
    	removeNodeFromDocument(sub, "Substitutions");
    }
    
    /**
     * Used to remove all substitutions that were not used in deployment after 
     * deploy map was updated for deployment.
     */
    public void removeUnusedSubstitutions(){
    	// Remove all substitutions whose attribute was never modified
    	Object[] subs = _substitutionsList.toArray();
    	int len       = subs.length;
    	for (int i = 0; i < len; i++){
    		Substitution sub = (Substitution)subs[i];
    		if (!sub.hasAttributeBeenModified()){
    			_substitutionsList.remove(sub);
    			removeNodeFromDocument(sub, "Substitutions");
    		}
    	}
    }
    
    /**
     * Used to return any user defined information embedded in the deployment map.
     * 
     * @return returns a String value of the user defined data
     */
    public String getUserDefinedData(){
        Node parent = _deployDocument.getFirstChild();
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++){
            Node child = list.item(i);
            if (child.getNodeName().equalsIgnoreCase("UserData")){
                NodeList nodes = child.getChildNodes();
                for (int j = 0; j < nodes.getLength(); j++){
                    Node data = nodes.item(j);
                    // Only the first CDATA child of the first UserData element is returned. Plain
                    // text content is ignored, and an empty string is returned when no CDATA is
                    // present.
                    if (data.getNodeType() == Node.CDATA_SECTION_NODE){
                    	return data.getNodeValue();   
                    }
                }
            }
        }
        return "";
    }
    
    /**
     * Returns an associations map for the DeploymentObject list passed in  and 
     * the template provided.  These may include top level objects or reference 
     * points.
     * 
     * @param deployObjects the list of objects to get associations for
     * @param template  the template to use in searching
     * @return returns a Map of all associations
     * @throws DeploymentException
     */
    public Map getAssociationsForObjects(List deployObjects, String template)
        throws DeploymentException{
    	TemplateParser parser = new TemplateParser(deployObjects, _extractXML, _connectionsList);
    	
    	parseTemplate(parser, template);
    	Map objects = parser.getObjectMap();
    	return objects;
    }
    
    /**
     * Returns an associations map for the DeploymentObject passed in  and the 
     * template provided.  These may include top level objects or reference
     * points.
     * 
     * @param deployObject the objects to get associations for
     * @param template the template to use in searching
     * @return returns a Map of all associations
     * @throws DeploymentException
     */
    public Map getAssociationsForObject(DeploymentObject deployObject, String template)
        throws DeploymentException{
    	List list = new ArrayList(1);
    	list.add(deployObject);
    	TemplateParser parser = new TemplateParser(list, _extractXML, _connectionsList);
    	
    	parseTemplate(parser, template);
    	Map objects = parser.getObjectMap();
    	return objects;
    }
    
    private void loadDeployMap(){
        NodeList reposList = _deployDocument.getElementsByTagName("ReposMap");
        // Each loader takes only the first element with its tag name and copes with a null node,
        // so a missing section gives empty collections. Top level objects must be loaded before
        // connections and substitutions, because those resolve TLObjN numbers through
        // _topLevelMap.
        loadRepositoryMap(reposList.item(0));

        NodeList objectsList = _deployDocument.getElementsByTagName("Objects");
        loadTopLevelObjects(objectsList.item(0));

        NodeList connectionsList = _deployDocument.getElementsByTagName("Connections");
        loadConnectionPoints(connectionsList.item(0));
        
        NodeList substitutionsList = _deployDocument.getElementsByTagName("Substitutions");
        loadSubstitutions(substitutionsList.item(0));
    }

    private void loadRepositoryMap(Node reposNode){
        _sourceReposMap = new HashMap();
        if (reposNode != null){
            NodeList nodes = reposNode.getChildNodes();
            int length = nodes.getLength();
            for (int i = 0; i < length; i++){
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE){
                    NamedNodeMap attributes = node.getAttributes();
                    Node idNode = attributes.getNamedItem("Id");
                    Node nameNode = attributes.getNamedItem("Name");
            		if (idNode != null){
            			// A repository without a Name attribute is still recorded, with a null
            			// value. Entries without an Id are skipped.
            			_sourceReposMap.put(idNode.getNodeValue(), (nameNode == null) ? null : nameNode.getNodeValue());
            		}
                }
            }
        }
    }
    
    private void loadTopLevelObjects(Node objectsNode){
        _objectNodeMap = new HashMap();
        _topLevelObjectsList   = new ArrayList();
        if (objectsNode != null){
            NodeList nodes = objectsNode.getChildNodes();
			// Top level objects are ordered by the comparator, not by document order, and the
			// original position is kept as the document index. Objects the comparator treats as
			// equal are dropped from the list by the TreeSet.
			TreeSet set = new TreeSet(new TopLevelObjectComparator());
			// _topLevelMap is created only when an Objects section exists. If it is missing, any
			// connection or substitution that carries a TLObjN will fail on a null map.
			_topLevelMap  = new HashMap();
            int length = nodes.getLength();
            for (int i = 0; i < length; i++){
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE){
                    NamedNodeMap attributes = node.getAttributes();
                    String type = node.getNodeName();
                    String id = attributes.getNamedItem("Id").getNodeValue();
                    String name = attributes.getNamedItem("Name").getNodeValue();
                    DeploymentObject topLevelObject = new DeploymentObject(type, id, name, true);
                    
                    topLevelObject.setDocumentIndex(i);
                    
                    Node typeNode = attributes.getNamedItem("PublicType");
                    if (typeNode != null){
                        topLevelObject.setLogicalObjectType(typeNode.getNodeValue());
                    } else {
                    	typeNode = attributes.getNamedItem("TemplateName");
                    	if (typeNode != null){
                    		topLevelObject.setLogicalObjectType(typeNode.getNodeValue());
                    	} else {
                    		typeNode = attributes.getNamedItem("ExtractTemplate"); 
                    		if (typeNode != null){
                    			topLevelObject.setLogicalObjectType(typeNode.getNodeValue());
                    		}
                    	}
                    } 
                    // The logical type comes from the first of PublicType, TemplateName or
                    // ExtractTemplate that is present, and BIPTree is then reported as Folder.
                    if ("BIPTree".equals(topLevelObject.getLogicalObjectType())){
                    	topLevelObject.setLogicalObjectType("Folder"); 
                    }
                    Node versionNode = attributes.getNamedItem("UsageVersion");
                    if (versionNode != null){
                        topLevelObject.setUsageVersion(Double.parseDouble(versionNode.getNodeValue()));
                    }
                    Node descNode = attributes.getNamedItem("Desc");
                    if (descNode != null){
                        topLevelObject.setDescription(descNode.getNodeValue());
                    }
                    Node searchNode = attributes.getNamedItem("Search");
                    if (searchNode != null){
                        topLevelObject.setSearchAttribute(searchNode.getNodeValue());
                    }
					Node idNode = attributes.getNamedItem("TLObjN");
					if (idNode != null){
						String sID = idNode.getNodeValue();
						// A TLObjN that is not an integer throws NumberFormatException. This
						// breaks loading, because the constructor does not catch it.
						int topLevelID = Integer.parseInt(sID);
						topLevelObject.setOrderNumber(topLevelID);
						// Keyed by the string form of TLObjN, so later lookups must use the same
						// text exactly. For example, "05" does not match "5".
						_topLevelMap.put(sID, topLevelObject);
					}
					_objectNodeMap.put(id, node);
					set.add(topLevelObject);
                }
            }
            _topLevelObjectsList.addAll(set);
        }
    }

    private void loadConnectionPoints(Node connectionsNode){
        _connectionNodeMap = new HashMap();
        _connectionsList   = new ArrayList();
        _directConnectionsList = new ArrayList();
        if (connectionsNode != null){
            NodeList nodes = connectionsNode.getChildNodes();
            int length = nodes.getLength();
            for (int i = 0; i < length; i++){
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE){
                    NamedNodeMap attributes = node.getAttributes();
                    String type = node.getNodeName();
                    String id = attributes.getNamedItem("Id").getNodeValue();
                    String name = attributes.getNamedItem("Name").getNodeValue();
                    
                    ConnectionPoint conn = new ConnectionPoint(type, id, name);                    
                    conn.setDocumentIndex(i);
                    
                    Node descNode = attributes.getNamedItem("Desc");
                    if (descNode != null){
                        conn.setDescription(descNode.getNodeValue());
                    }
                    Node searchNode = attributes.getNamedItem("Search");
                    if (searchNode != null){
                        conn.setSearchAttribute(searchNode.getNodeValue());
                    }
                    Node messageNode = attributes.getNamedItem("ConnectionMessage");
                    if (messageNode != null){
                    	conn.setConnectionMessage(messageNode.getNodeValue());
                    }                    
                    Node actionNode = attributes.getNamedItem("ConnectionAction");
                    if (actionNode != null && actionNode.getNodeValue().length() > 0){
                    	conn.setConnectionAction(actionNode.getNodeValue().charAt(0));
                    }
                    Node autoMappedNode = attributes.getNamedItem("AutoMap");
                    if (autoMappedNode != null && autoMappedNode.getNodeValue().equalsIgnoreCase("Y")){
                    	conn.setConnectionAutoMapped(true);
                    }
                    Node targetIDNode = attributes.getNamedItem("Deploy_Id");
                    if (targetIDNode != null && targetIDNode.getNodeValue().length() > 0){
                        conn.setTargetObjectID(targetIDNode.getNodeValue());
                    }
                    Node activeNode = attributes.getNamedItem("Deploy_Action");
                    if (activeNode != null && activeNode.getNodeValue().equalsIgnoreCase(IGNORE_IMPORT_ACTION)){
                        conn.setActive(false);
                    }
                    // serviceLinks ie: TLObjN="[1 2 3]" or TLObjN="5"
                    Node topLevelNode = attributes.getNamedItem("TLObjN");
					if (topLevelNode != null && topLevelNode.getNodeValue().length() > 0){
                        conn.addAssociatedObjects(getAssociatedObjects(topLevelNode.getNodeValue()));

                    }
					Node directConnectionsNode = attributes.getNamedItem("DirTLObjN");
					// A connection counts as direct when it has no DirTLObjN attribute, or when
					// that attribute has a non-empty value. An empty DirTLObjN marks it as not
					// direct.
					if (directConnectionsNode != null ) {
						String nodeValue = directConnectionsNode.getNodeValue(); 
						if (nodeValue.length() != 0) {
							_directConnectionsList.add(conn);
						}
					} else {
						_directConnectionsList.add(conn);
					}
					_connectionNodeMap.put(id, node);
                    _connectionsList.add(conn);
                }
            }
        }
    }

    private void loadSubstitutions(Node substitutionsNode){
        _substitutionsList = new ArrayList();
        if (substitutionsNode != null) {
            NodeList nodes = substitutionsNode.getChildNodes();
            int length = nodes.getLength();
            for (int i = 0; i < length; i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    NamedNodeMap attributes = node.getAttributes();
                    Node idNode   = attributes.getNamedItem("Id");
                    Node nameNode = attributes.getNamedItem("Name");
                    
                    Node subAttr = getSubstitutionAttribute(attributes);
                    // A substitution element is loaded only when it has an Id, a Name and a usable
                    // substitution attribute. Otherwise it is skipped.
                    if (subAttr != null && idNode != null && nameNode != null){
                    	Node topLevelNode = attributes.getNamedItem("TLObjN");
                    	String id = idNode.getNodeValue();
                    	String name = nameNode.getNodeValue();
	                    Substitution sub = new Substitution(node.getNodeName(), id, name,
	                    		subAttr.getNodeName(), subAttr.getNodeValue());		                    
	                    
                 		sub.setDocumentIndex(i);
                          
                 		if (topLevelNode != null){
                 			String num = topLevelNode.getNodeValue();
		                 	sub.setTopLevelObjectForSubstitution(getTopLevelObject(num));
                 		}
                 		_substitutionsList.add(sub);
                    }
                }
            }
        }
    }
    
    private Node getSubstitutionAttribute(NamedNodeMap attributes){
    	// With no TLObjN, Name itself is the substituted attribute when it is present. Otherwise
    	// the last attribute that is neither Id nor Name is used.
    	boolean topLevelIDPresent    = (attributes.getNamedItem("TLObjN") != null);
    	if (!topLevelIDPresent){
    		boolean namePresent = (attributes.getNamedItem("Name") != null);
    		if (namePresent){
    			return attributes.getNamedItem("Name");
    		} else {
	    		int numAttributes = attributes.getLength();
	    		// The search runs backwards from the last attribute, so which attribute gets
	    		// picked depends on the DOM implementation's attribute order.
	    		for (int j = numAttributes - 1; j >= 0; j--){
	    			Node attr = attributes.item(j);
	    			String attrName = attr.getNodeName();
	    			if (!attrName.equalsIgnoreCase("Id") && !attrName.equalsIgnoreCase("Name")){
	    				return attr;
	    			}
	    		}
    		}
    	} else {
    		int numAttributes = attributes.getLength();
    		// With TLObjN, three attributes mean Id, Name and TLObjN, so Name is the substitution.
    		// With more than three, the last attribute outside those three is used. Fewer than
    		// three gives null.
    		if (numAttributes == 3){
    			return attributes.getNamedItem("Name");
    		} else if (numAttributes > 3){
	    		for (int j = numAttributes - 1; j >= 0; j--){
	    			Node attr = attributes.item(j);
	    			String attrName = attr.getNodeName();
	    			if (!attrName.equalsIgnoreCase("Id") && !attrName.equalsIgnoreCase("Name") && 
	    				!attrName.equalsIgnoreCase("TLObjN")){
	    				return attr;
	    			}
	    		}
    		}
    	}
    	return null;
    	
    }
    
    private void addNodeToDocument(BaseDeploymentObject obj, String parentNodeName) {
    	NodeList list = _deployDocument.getElementsByTagName(parentNodeName);
    	if (list.getLength() > 0){
    		Node parentNode = list.item(0);
    		if (obj instanceof ConnectionPoint){
    			ConnectionPoint conn = (ConnectionPoint)obj;
		        // The element name is the object's type, so removeNodeFromDocument and
		        // getNodeInDocument can find it again by type and Id.
		        Element element = _deployDocument.createElement(conn.getType());
		        element.setAttribute("Id", conn.getObjectID());
		        element.setAttribute("Name", conn.getName());
		        element.setAttribute("Desc", conn.getDescription());
		    	element.setAttribute("Search", conn.getSearchAttribute());
            
	            if (conn.getConnectionAction() != ConnectionPoint.CONNECTION_DEFAULT){
	            	element.setAttribute("ConnectionAction", String.valueOf(conn.getConnectionAction()));               
	            	element.setAttribute("ConnectionMessage", conn.getConnectionMessage());
	            }
		        parentNode.appendChild(element);
    		} else if (obj instanceof Substitution){
    			Substitution sub = (Substitution)obj;
    			Element element = _deployDocument.createElement(sub.getType());
		        element.setAttribute("Id", sub.getObjectID());
		        // Name and TLObjN as loadSubstitutions and getSubstitutionAttribute read them, so the
		        // substituted attribute is found again when the map is loaded
		        element.setAttribute("Name", sub.getName() == null ? "" : sub.getName());
		        DeploymentObject topLevel = sub.getTopLevelObjectForSubstitution();
		        element.setAttribute("TLObjN", topLevel == null ? "" : String.valueOf(topLevel.getOrderNumber()));
		        element.setAttribute(sub.getAttribute(), sub.getAttributeValue());
    			parentNode.appendChild(element);
    		}
    	}
    }
    
    private void removeNodeFromDocument(BaseDeploymentObject obj, String parentNodeName) {
    	boolean isSubstitution = (obj instanceof Substitution);
    	NodeList list = _deployDocument.getElementsByTagName(parentNodeName);
    	if (list.getLength() > 0){
    		Node parentNode = list.item(0);
            NodeList nodes = parentNode.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node childNode = nodes.item(i);
                // Type and Id are compared ignoring case. For a substitution, the attribute name
                // must also match exactly, so one object can have several substitutions for
                // different attributes.
                if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equalsIgnoreCase(obj.getType())) {
                    NamedNodeMap attributes = childNode.getAttributes();
                    if (attributes != null) {
                        String id = attributes.getNamedItem("Id").getNodeValue();
                        if (id.equalsIgnoreCase(obj.getObjectID())) {
                        	if (!isSubstitution){
                        		// Removing a child shortens the live NodeList, so the node right
                        		// after a removed one is skipped in this pass.
                        		parentNode.removeChild(childNode);                        		
                        	} else {
                        		Substitution sub = (Substitution)obj;
                        		
                        		Node subAttr = getSubstitutionAttribute(attributes);
                                if (subAttr != null && sub.getAttribute().equals(subAttr.getNodeName())){
                                	parentNode.removeChild(childNode);                        		
                                }
                        	}
                        }
                    } 
                } 
            }
    	}
    }

    private Node getNodeInDocument(BaseDeploymentObject object, String parentNodeName){
    	boolean isSubstitution = (object instanceof Substitution);
    	NodeList list = _deployDocument.getElementsByTagName(parentNodeName);
    	if (list.getLength() > 0){
    		Node parentNode = list.item(0);
            NodeList nodes = parentNode.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node childNode = nodes.item(i);
                if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equalsIgnoreCase(object.getType())) {
                    NamedNodeMap attributes = childNode.getAttributes();
                    if (attributes != null) {
                        String id = attributes.getNamedItem("Id").getNodeValue();
                        if (id.equalsIgnoreCase(object.getObjectID())) {
                        	if (!isSubstitution){              		
                        		return childNode;                        		
                        	} else {
                        		Substitution sub = (Substitution)object;
                        		
                        		Node subAttr = getSubstitutionAttribute(attributes);
                                if (subAttr != null && sub.getAttribute().equals(subAttr.getNodeName())){
                                	return childNode; 
                        		}
                        	}
                        }
                    } 
                } 
            }
        }
    	return null;
    }

    private List getAssociatedObjects(String topLevelNumbers){
    	List associatedObjects = new ArrayList();   
    	if (topLevelNumbers.indexOf('[') > -1){
        	// A bracketed list such as "[1 2 3]" is split on spaces, while a bare value like "5"
        	// is looked up as it is. Numbers with no loaded top level object are silently dropped.
        	String s = topLevelNumbers.substring(topLevelNumbers.indexOf('[') + 1, topLevelNumbers.indexOf(']'));
			StringTokenizer st = new StringTokenizer(s, " ");
	        
	        while (st.hasMoreTokens()) {
	            String token = st.nextToken();
	            DeploymentObject obj = (DeploymentObject)_topLevelMap.get(token);
	            if (obj != null){
	            	associatedObjects.add(obj);
	            }
	        }   
        } else {
        	DeploymentObject obj = (DeploymentObject)_topLevelMap.get(topLevelNumbers);
            if (obj != null){
            	associatedObjects.add(obj);
            }
        }
    	return associatedObjects;
    }
    
    private DeploymentObject getTopLevelObject(String topLevelNumber){
    	return (DeploymentObject)_topLevelMap.get(topLevelNumber);    	
    }
    
    private String getDeployMapFromExtractFile(){
        int start = _extractXML.lastIndexOf("<DeployMap>");
        int end   = _extractXML.lastIndexOf("</DeployMap>");
        if (start > -1 && end > start){
            // Adds 12 characters so the returned text includes the closing </DeployMap> tag and
            // can be parsed as a complete document. Null is returned when the tags are missing or
            // out of order.
            String deploy = _extractXML.substring(start, end + 12);
            return deploy;
        }
        return null;
    }    
    
    private void parseTemplate(DefaultHandler dh, String template)
		throws DeploymentException {
    	try {
	    	// A null or empty template skips parsing, and the caller then receives whatever object
	    	// map the parser holds without parsing.
	    	if (template != null && template.length() > 0){
		        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		        parserFactory.setNamespaceAware(false);
		        // Validation is on, so templates are checked against any DTD they declare, and
		        // validation errors surface through the handler as described by the SAX API.
		        parserFactory.setValidating(true);
		        // Do not resolve external general entities
		        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        SAXParser parser = parserFactory.newSAXParser();
		        // Create an input source
		        StringReader sr  = new StringReader(template);
		        InputSource is   = new InputSource(sr);
		        parser.parse(is, dh);
		        parser = null;
	    	}
    	} catch (Exception e) {
			throw new DeploymentException(e);	
		}
	}
    
    private String getTargetRepositoryInfo(String reposInfo, boolean searchForName)
    	throws DeploymentException {
        String targetRepos = null;
        String serverXML = MetadataUtility.getRepositories(_factory, reposInfo, searchForName);
        Matcher m        = AbstractDeployment.attributesPattern.matcher(serverXML);
        int count        = 0;
        while (m.find()){
        	// Only the first match is used. A second match prints a warning and stops the search,
        	// so the first repository returned by the server is the one chosen.
        	if (count > 0){
                MessageUtil.printMessage(
                        bundle.messageString("AbstractDeployment.Warning.MultipleRepositories.txt", reposInfo), 
                        MessageUtil.WARNING_TYPE);
        		break;
        	}
			// When searching by id, the name is read from group 2. When searching by name, the id
			// is read from group 1.
			if (searchForName){
				targetRepos = m.group(2);
			} else {
	            targetRepos = m.group(1);
			}
        	count++;
        }
        // No match prints a warning and returns null, and autoMapRepositories treats that as the
        // end of mapping.
        if (count == 0){
        	MessageUtil.printMessage(
                    bundle.messageString("AbstractDeployment.Warning.TargetReposNotFound.txt", reposInfo), 
                    MessageUtil.ERROR_TYPE);
        	return null;
        }
        return targetRepos;
    }


}
