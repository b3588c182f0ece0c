package com.ralnoro.management.deployment.validate;

import com.ralnoro.management.deployment.AbstractDeployment;
import com.ralnoro.management.deployment.DeploymentException;
import com.ralnoro.management.deployment.MessageUtil;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A tool to validate the content of the promotion file against some business rule(s).
 * <p>
 * This class is used to validate a promotion file (extract file) against some business 
 * rules and constraints defined in a validation file. The validation tool can be used to 
 * restrict the length of a given attribute, to require or check values of attributes, to check
 * uniqueness of attribute values, or to check the number of objects in an association.
 * <p>
 * The core concept of the DeploymentValidation tool is to parse the promotion file against the validation
 * policy XML file. Each /MdObject/Attributes or /MdObject/Associations section of the validation policy file 
 * will be processed by the parser. Every child element of such a section names the attribute (or the
 * association role) to be checked and carries the attributes <b>ValidationType</b>, <b>ValidationValue</b>
 * and optionally <b>ErrorMsg</b>. Any other attribute is stored as a custom attribute
 * (e.g. <b>CaseSensitive</b> for the IsUnique restriction).
 * <p>
 * Attribute restrictions: MinLength, MaxLength, Value, IsNumber, IsRequired, Range, IsUnique.
 * <br>
 * Association restrictions: MinSize, MaxSize.
 * 
 * <h2>Validation processes</h2>
 * {@link #parseValidationFile} - Parse the validation policy and extract the validation objects
 * <p>
 * {@link #parseExtractFile} - Parse the extract file and validate the objects against the restrictions
 * <p>
 * {@link #validateXML} - Run both steps and report whether all validations passed.
 * 
 * <h2>Examples</h2>
 * <h3>Client code</h3>
 * <pre>
 *   MdFactory factory = MdFactory.getFactory();
 *   DeploymentValidation validate = new DeploymentValidation(factory, extractFile, validationFile);
 *   validate.validateXML();
 *   if (validate.getFailedValidationCount() > 0) {
 *       System.out.println("The extract file has failed the validations");
 *       System.out.println("Failed validation count: " + validate.getFailedValidationCount());
 *   } 
 * </pre>
 * 
 * <h3>Validation XML</h3>
 * <pre>
 *&lt;MdValidation&gt;
 *   &lt;transport.MdTable&gt;
 *       &lt;Attributes&gt;
 *           &lt;Name ValidationType=&quot;MaxLength&quot; ValidationValue=&quot;36&quot;
 *                 ErrorMsg=&quot;The name of the table must not be longer than 36 characters&quot;/&gt;
 *           &lt;Name ValidationType=&quot;IsUnique&quot; ValidationValue=&quot;true&quot; CaseSensitive=&quot;false&quot;/&gt;
 *       &lt;/Attributes&gt;
 *   &lt;/transport.MdTable&gt;
 *   &lt;oma.MdOlapCube&gt;
 *       &lt;Associations&gt;
 *           &lt;HasCubeSubject ValidationType=&quot;MinSize&quot; ValidationValue=&quot;1&quot;/&gt;
 *       &lt;/Associations&gt;
 *   &lt;/oma.MdOlapCube&gt;
 * &lt;/MdValidation&gt;
 * </pre>
 * 
 * <h2>Other Notes</h2>
 * This class is <b>NOT</b> multi-threaded and is <b>NOT</b> intended to be reused. Each user call will
 * result in the processing of the extract and validation XML files. After the validateXML() method is called, 
 * the results and logs need to be processed and then the DeploymentValidation object is discarded.
 * 
 * @see		ValidationObject
 * @see		MdAssociation
 */
public class DeploymentValidation
{
	// Validation type definitions
	public static final int ATTRIBUTE_VALIDATION = 0;
	public static final int ASSOCIATION_VALIDATION = 1;
	
	// Constant Definitions
	public static final String VALIDATION_TYPE	= "ValidationType";
	public static final String VALIDATION_VALUE	= "ValidationValue";
	public static final String VALIDATION_ERROR	= "ErrorMsg"; 
	
	private String _extractXML;
	private String _validationXML;
	private int _validationErrorCount = 0;
	
	// This is used to generate MdObject metadata objects
	private MdFactory _factory = null;
	
	// Store is is only allocated when required
	private MdObjectStore _store = null;
	
	private Map _reposMapping = null;
	
	// These maps store validation objects:
	//   Key = transport object name; e.g. transport.MdTable
	//   Value = List of ValidationObject items
	private Map _validationAttributeMap  = new HashMap();
	private Map _validationAssociationMap = new HashMap();    
	
	// This maps stores all of the associations between objects
	//   	Key = SuccID of the object
	//		Value = List of MdAssociation object
	private Map _associationsFoundMap = new HashMap();
	
	// This stores all of the transport objects and uses the ID as a key
	// This is used for the associations. It links an object with an ID to an object name
	// like transport.MdTable BPBABABA.AAAAAVG8
	private Map _objectMap = new HashMap();
	
	/**
	 * Create a new DeploymentValidation object using the String representation of 
	 * of the extract and validation XML files
	 */
	public DeploymentValidation(MdFactory factory, String extractXML, String validationXML)
	{
		_factory 		= factory;
		_extractXML     = extractXML;
		_validationXML  = validationXML;
	}
	
	/**
	 * Create a new DeploymentValidation object using the File representation of 
	 * of the extract and validation XML files
	 */	
	public DeploymentValidation(MdFactory factory, File extractFile, File validationFile) throws IOException
	{
		_factory 		= factory;
		_extractXML 	= AbstractDeployment.getFileContents(extractFile);
		_validationXML  = AbstractDeployment.getFileContents(validationFile);
	}
	
	/**
	 * Validate the extract XML against the validation XML. This method <b>MUST</b> be called prior
	 * to getFailedValidationCount().
	 * <p>
	 * 
	 * @return		true if no error occurred and all objects were validated
	 * 				false if some objects were not validated properly.
	 */
	public boolean validateXML() throws DeploymentException
	{
		
		// Parse the validation file and create the needed objects
		parseValidationFile();
		
		// Validate the objects in the extract file against those in the validation
		parseExtractFile();
		
		// True only when neither the attribute checks nor the association checks counted a
		// failure; each failing restriction adds one, so a single object can add several.
		return (_validationErrorCount == 0);
	}
	
	/**
	 * This method allows you to pass in a map containing the the source repository ID as a
	 * key and the target repository ID as a value. This is required for the IsUnique 
	 * restriction to check the target metadata server.
	 * 
	 * @param 		reposMap	A map containing all of the repositories in the extract file 
	 * 							and the target repositories in the target environment.
	 */
	public void setRepositoryMapping(Map reposMap)
	{
		_reposMapping = reposMap;
	}
	
	/**
	 * After validateXML() method has been called, return the number of
	 * validation errors that occurred. If a 0 is returned then no errors were found.
	 * 
	 * @return 	int		the number of validation errors.
	 * 					0 = no errors.
	 */
	public int getFailedValidationCount() 
	{
		return _validationErrorCount;
	}
	
	/**
	 * SAX parser to load the extract file into the class and process the objects 
	 */
	private void parseExtractFile() throws DeploymentException {
		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(false);
			parserFactory.setValidating(true);
			// External entities are never resolved
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			SAXParser parser = parserFactory.newSAXParser();
			
			// A null or empty extract is not parsed at all, so the count stays 0 and validateXML()
			// reports success.
			if (_extractXML != null && _extractXML.length() > 0) {
				StringReader sr = new StringReader(_extractXML);
				InputSource is = new InputSource(sr);
				DefaultHandler handler = new ValidationHandler();
				
				parser.parse(is, handler);
				
				parser = null;
			}
		} 
		catch (Exception e)
		{
			MessageUtil.printStackTrace(e);
			// Parser setup and parse failures end up here, as do SAXExceptions raised by the
			// handler that wrap DeploymentException or RemoteException from the uniqueness checks.
			throw new DeploymentException(e);
		}
		
	}
	
	/**
	 * Parse the validation file and load the validation into memory. They will be
	 * accessed when the objects in the extract file are processed. If the name
	 * of the object is matched with an object in the validation file, then the 
	 * attributes of the object are checked against the policies and reported as 
	 * either passing or failing the validation
	 */
	private void parseValidationFile() throws DeploymentException
	{			
		Document doc = null;
		
		try {
			DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
			// External entities are never resolved
			df.setFeature("http://xml.org/sax/features/external-general-entities", false);
			df.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			df.setExpandEntityReferences(false);
			DocumentBuilder db = df.newDocumentBuilder();
			StringReader sr = new StringReader(_validationXML);
			InputSource is = new InputSource(sr);
			doc = db.parse(is);	
		}
		catch (ParserConfigurationException e)
		{
			MessageUtil.printStackTrace(e);
			throw new DeploymentException(e);
		}
		catch (IOException io)
		{
			MessageUtil.printStackTrace(io);
			throw new DeploymentException(io);			
		}
		catch (SAXException se)
		{
			MessageUtil.printStackTrace(se);
			throw new DeploymentException(se);				
		}
		
		// This is the real work of loading all of the data from the XML file into 
		// ValidationObject and then storing them in a map
		
		if (doc != null) {
			// The document's root element (e.g. MdValidation) holds the object type elements such
			// as transport.MdTable; text nodes among them have no children and add nothing.
			NodeList objects = doc.getDocumentElement().getChildNodes(); 
			for (int i = 0; i < objects.getLength(); i++)
			{
				Node metadata_object = objects.item(i);
				NodeList list = metadata_object.getChildNodes();
				for (int j = 0; j < list.getLength(); j++)
				{
					Node validation_type = list.item(j);
					// Names starting with '#' are #text and #comment nodes, such as the whitespace
					// between elements.
					if (validation_type == null || validation_type.getNodeName().charAt(0) == '#')
					{
						continue;
					}
					else if (validation_type.getNodeName().equalsIgnoreCase("Attributes")) {
						// put() replaces, so a second Attributes section for the same object type
						// discards the first one's restrictions.
						_validationAttributeMap.put(metadata_object.getNodeName(), getValidations(validation_type, ATTRIBUTE_VALIDATION));
					}
					else if (validation_type.getNodeName().equalsIgnoreCase("Associations")) {
						_validationAssociationMap.put(metadata_object.getNodeName(), getValidations(validation_type, ASSOCIATION_VALIDATION));
					}
				}
			} 
			
			doc = null;
			objects = null;
		}
	}
	
	/**
	 * This method return a list of ValidationObject items for an object. It can be an 
	 * Attribute or Association list.
	 */
	private	List getValidations(Node node, int validationType) {
		NodeList list = node.getChildNodes();
		int length = list.getLength();
		List itemsList = new ArrayList(length);
		
		for (int k = 0; k < length; k++)
		{
			Node validation_node = list.item(k);
			// Only element nodes return an attribute map, so whitespace and comments never become
			// ValidationObjects.
			NamedNodeMap map = validation_node.getAttributes();
			if (map != null) {
				
				// If ValidationType is missing, the restriction type stays null.
				ValidationObject validate = new ValidationObject(validationType);

				// The element name is the name of the attribute or association to validate
				validate.setValidationName(validation_node.getNodeName());
				
				for (int i = 0; i < map.getLength(); i++) 
				{										
					Node attrNode = map.item(i);
					String nodeName = attrNode.getNodeName();
					String nodeValue = attrNode.getNodeValue();
					
					if (VALIDATION_TYPE.equals(nodeName)) {
						validate.setRestrictionType(nodeValue);	
					} else if (VALIDATION_VALUE.equals(nodeName))  {
						validate.setRestrictionValue(nodeValue);
					} else if (VALIDATION_ERROR.equals(nodeName)) {
						// Only create an error message if something is there...
						if (nodeValue.length() > 0)  
						{
							validate.setErrorMessage(nodeValue);
						}
					} else {				
						validate.addCustomAttribute(nodeName, nodeValue);
					}										
				}

				itemsList.add(validate);
			}					
		}		
		
		return itemsList;
	}
	
	

	private class ValidationHandler extends DefaultHandler
	{
		Map uniquenessMap;
		boolean processing_objects = false;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			// Only elements nested after the TransportXml start tag are processed; the
			// TransportXml element itself is not treated as an object.
			if (processing_objects)
			{
				processObjects(uri, localName, qName, attributes);
			}
			else if (qName.equalsIgnoreCase("TransportXml"))
			{
				processing_objects = true;
			}
		}
		
		public void processObjects(String uri, String localName, String qName, Attributes attributes) throws SAXException {		
			
			if (qName.equalsIgnoreCase("MdAssoc"))
			{		
				String succID = attributes.getValue("SuccId");
				String predID = attributes.getValue("PredId");
				String succRole = attributes.getValue("SuccRole");
				String predRole = attributes.getValue("PredRole");
				// Types resolve only for IDs whose object element was already seen; otherwise they
				// are null.
				String succType = (String)_objectMap.get(succID);
				String predType = (String)_objectMap.get(predID);
					
				// First check to see if an association has been found for the given succID... 
				if (_associationsFoundMap.containsKey(succID))
				{							
					// Get the association for the succID with the same successor role...
					MdAssociation assoc = getAssociationObject(succRole, succID);
							
					// if there is no assocation create one and add the predID to the list for validation
					if (assoc == null)
					{
						assoc = new MdAssociation(succType, predType, succRole, predRole);
						assoc.addObjectToAssociation(predID);
						((List)_associationsFoundMap.get(succID)).add(assoc);
					}
					else
					{
						assoc.addObjectToAssociation(predID);
					}
				}
				else // The succID doesn't exist in the map yet. Add it then by creating a new MdAssociation 
				{
					MdAssociation assoc = new MdAssociation(succType, predType, succRole, predRole);
					assoc.addObjectToAssociation(attributes.getValue("PredId"));
								
					List assocList = new ArrayList();
					assocList.add(assoc);
					_associationsFoundMap.put(succID, assocList);
				}
				
			}
			else
			{
				String objectType = qName;
				String id = attributes.getValue("Id");
				
				// Add the ID to the object map. The ID will be used to validate associations
				if (id != null)
				{
					// If an Id appears twice, the later element's type replaces the earlier one.
					_objectMap.put(id, objectType);
				}
				
				if (_validationAttributeMap.containsKey(objectType))
				{
					try {
						String object_name = attributes.getValue("Name");
						List validations = (List)_validationAttributeMap.get(objectType);
						int val_length = validations.size();
					
						for (int i = 0; i < val_length; i++)
						{
							ValidationObject validate = (ValidationObject)validations.get(i);
							String attribute_name = validate.getValidationName();
							// This is null when the object lacks the attribute; IsRequired and
							// IsUnique depend on that.
							String original_value = attributes.getValue(attribute_name);
							boolean success = validateAttribute(objectType, id, original_value, validate);
						
							if (!success)
							{
								_validationErrorCount++;

								if (validate.getErrorMessage() != null) {
									MessageUtil.printMessage(validate.getErrorMessage(), MessageUtil.INFORMATION_TYPE);
								} else {
									StringBuffer msg = new StringBuffer();
									msg.append("The following object did not meet the restriction ");
									msg.append(validate.getRestrictionType());
									msg.append(" (");
									msg.append(object_name);
									msg.append(")");
									MessageUtil.printMessage(msg.toString(), MessageUtil.INFORMATION_TYPE);
								} 
							}
						}
					} catch (DeploymentException e) {
						throw new SAXException(e);
					} catch (RemoteException e) {
						throw new SAXException(e);
					}
				}
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Associations are checked only at the end tag because an MdAssoc may refer to objects
			// that appear later in the extract.
			if (processing_objects && qName.equalsIgnoreCase("TransportXml")) {

				// TransportXml end tag found. Done with the objects...
				processing_objects = false;

				// ================================================================================================
				// = Check the object assocations here because all of the objects have been found (if there were =
				// = any). All of the associations have also been found so either compare the size or a specific =
				// = role with the objects found in the extract file =
				// ==============================================================================================
				if (_validationAssociationMap.size() > 0) {
				
					// Loop through all object types that have association definitions
					for (Iterator iter = _validationAssociationMap.keySet().iterator(); iter.hasNext();) {
						String validation_type = (String)iter.next();
						List list = (List)_validationAssociationMap.get(validation_type);
										

						// Loop through all of the association restrictions for the object 
						// and compare them against the values found
						for (int j = 0; j < list.size(); j++) {
							ValidationObject validate 	   = (ValidationObject)list.get(j);
							String association_name = validate.getValidationName();
							

							// Loop through all of the objects found in the extract file
							// see if they are of the same type 
							for (Iterator iter2 = _objectMap.keySet().iterator(); iter2.hasNext();) {
								String object_id = (String)iter2.next();
								String object_type = (String)_objectMap.get(object_id);
								
								// ============================================================
								// = Only do validations on objects of the type = 
								// = The Type has to match for all of it to work = 
								// ============================================================

								if (object_type.equalsIgnoreCase(validation_type)) {
								
									// Associations found for this object as successor
									List assocList = (List)_associationsFoundMap.get(object_id);										
									MdAssociation assoc = null;
									boolean roleFound = false;

									// If there are associations defined for the ID, check to see which 
									// association (or all associations matches)
									if (assocList != null) {
										for (int i = 0; i < assocList.size(); i++) {
											boolean success = true;
											assoc = (MdAssociation)assocList.get(i);

											// Determine what type of object is being validated on... predeccesor or successor
											// because role has to match successor object or the role of the predecessor object
											if (assoc.getSuccRole().equalsIgnoreCase(association_name) || assoc.getPredRole().equalsIgnoreCase(association_name)) {
												roleFound = true;
												success = validateAssociation(validate, assoc);
											}
	
											if (!success) {
												_validationErrorCount++;

												StringBuffer msg = new StringBuffer();
												msg.append(validation_type);
												msg.append(" (");
												msg.append(object_id);
												msg.append(") - The association \"");
												msg.append(association_name);
												msg.append("\" did not meet the following restriction: ");
												msg.append(validate.getRestrictionType());
												msg.append(" = ");
												msg.append(validate.getRestrictionValue());
												MessageUtil.printMessage(msg.toString(), MessageUtil.ERROR_TYPE);
											}
										} 
									}
									if (!roleFound) {
										// If no asscocation with the role was found in the extract file then 
										// we need to assume there was nothing compared with.
										boolean success = validateAssociation(validate, null);
										if (!success) {
											_validationErrorCount++;

											StringBuffer msg = new StringBuffer();
											msg.append(validation_type);
											msg.append(" (");
											msg.append(object_id);
											msg.append(") - The association \"");
											msg.append(association_name);
											msg.append("\" did not meet the following restriction: ");
											msg.append(validate.getRestrictionType());
											msg.append(" = ");
											msg.append(validate.getRestrictionValue());
											MessageUtil.printMessage(msg.toString(), MessageUtil.ERROR_TYPE);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		/**
		 * When parsing is complete, the object store is disposed. 
		 * It will not be used again during the lifetime of this object.
		 */
		@Override
		public void endDocument() {
			// The store exists only if an IsUnique check reached the server, and it is disposed
			// once per parse.
			if (_store != null) {
				try {
					_store.dispose();
				} catch (RemoteException io) {
					/*ignore it*/
				}
			}
		}
		
		/*
		 * This is the method that compares the association value with the restriction
		 * found in the validation file
		 * 
		 * 		@param 		obj		holds the restriction information
		 * 		@param		assoc	holds the association information
		 */ 
		private boolean validateAssociation(ValidationObject obj, MdAssociation assoc) 
		{
			String restrictionType = obj.getRestrictionType();
			String restrictionValue = obj.getRestrictionValue();

			// A restriction value that is not an integer throws NumberFormatException, which is
			// not caught in this method. Unknown restriction types pass.
			if (restrictionType.equalsIgnoreCase("MinSize")) {
				int size = 0;
				
				if (assoc != null) {
					size = assoc.getAssociationSize();
				}
				
				int minsize = Integer.parseInt(restrictionValue);
				// A size of 2 against MinSize 3 fails; a size of 3 passes.
				if (size < minsize) {
					return false;
				}
			} else if (restrictionType.equalsIgnoreCase("MaxSize")) {
				int maxsize = Integer.parseInt(restrictionValue);
				// No association means a size of 0
				if (assoc != null && assoc.getAssociationSize() > maxsize) {
					return false;
				}
			}
			
			return true;
		}
		
		/*
		 * This is the method that validates the attribute of the object. 
		 */ 
		private boolean validateAttribute(String objectType, String objectID, String originalValue, ValidationObject obj) throws DeploymentException, RemoteException
		{
			String restrictionType = obj.getRestrictionType();
			String restrictionValue = obj.getRestrictionValue();
			
			try {
				// Any NumberFormatException from a restriction value or attribute value in these
				// branches makes the check fail instead of aborting the parse.
				if (restrictionType.equalsIgnoreCase("MinLength")) {
					int minlength = Integer.parseInt(restrictionValue);
					 
					if (originalValue == null || originalValue.length() < minlength) {
						return false;
					}
					
					return true;
				} else if (restrictionType.equalsIgnoreCase("MaxLength")) {
					int maxlength = Integer.parseInt(restrictionValue);
					
					if (originalValue == null || originalValue.length() > maxlength) {
						return false;
					}
					
					return true;
				} else if (restrictionType.equalsIgnoreCase("Value")) {
					if (originalValue == null || !originalValue.equals(restrictionValue)) {
						return false;
					}
					
					return true;
				} else if (restrictionType.equalsIgnoreCase("IsNumber")) {
					if (restrictionValue.equalsIgnoreCase("true"))
					{
						// "12" passes, while "1.5" or a missing attribute (null) throws
						// NumberFormatException and so fails. Only int-range whole numbers pass.
						Integer.parseInt(originalValue);
					}
					
					// The NumberFormatException is caught below if it throws...
					return true;
				} else if (restrictionType.equalsIgnoreCase("IsRequired")) {
					if (restrictionValue.equalsIgnoreCase("true")) {
						if (originalValue == null) {
							return false;
						}
					}
					
					return true;
				} else if (restrictionType.equalsIgnoreCase("Range")) {
					// Any of , - ; : separates the bounds, e.g. "10-20" gives start 10 and end 20,
					// and 15, 10 and 20 all pass. Fewer than two tokens throws
					// NoSuchElementException, which is not caught here.
					StringTokenizer st = new StringTokenizer(restrictionValue, ",-;:");
					
					int start = Integer.parseInt(st.nextToken());
					int end   = Integer.parseInt(st.nextToken());
					int value = Integer.parseInt(originalValue);
					
					if (value >= start && value <= end)
					{
						return true;
					}
					else
					{
						return false;
					}
				} else if (restrictionType.equalsIgnoreCase("IsUnique")) {
					
					// An object without the attribute has nothing to check
					if (originalValue == null)
					{
						return true;
					}
					
					// IsUnique  - True turns the checking on
					if (restrictionValue.equalsIgnoreCase("true"))
					{
						// Create the unique names map only if the validation requires it
						if (uniquenessMap == null)
						{
							uniquenessMap = new HashMap();
						}
						
						// The value must be unique on the client 
						// AND the server to get a true response.						
						boolean unique = checkForUniquenessOnClient(objectType, objectID, obj.getValidationName(), originalValue);						
						if (unique)
						{						
							// By default, all matches are case sensitive
							boolean caseSensitive = true;
							
							// The 	CaseSensitive attribute is optional so first check if it exists. 
							// If so, then set the case sensitive attribute 
							String strCaseSensitive = obj.getCustomAttribute("CaseSensitive");
							if (strCaseSensitive != null)
							{
								if (strCaseSensitive.equalsIgnoreCase("false")) 
								{
									caseSensitive = false;
								}	
							}
							
							// Check for uniqueness on the server since it is now unique on the client.
							unique = checkForUniquenessOnServer(objectType, objectID, obj.getValidationName(), originalValue, caseSensitive);
						}
						
						return unique;
					}
					
					return true;
				} else {
					return true;
				}
				
			} catch (NumberFormatException nfe) {
				return false;
			}
		}
		
		/*
		 * Check a given object and attribute combo against
		 * the list of unique values that have been previously identified.
		 * 
		 * If there is match, then the object is not unique 
		 */
		private boolean checkForUniquenessOnClient(String objectType, String objectID, String attributeName, String attributeValue)
		{
			// Values are tracked per object type and attribute, using the exact names as the key.
			String key = objectType + " " + attributeName;
			if (uniquenessMap.containsKey(key))
			{
				AttributeUniqueness attr = (AttributeUniqueness)uniquenessMap.get(key);
				if (attr.containsValue(attributeValue))
				{
					return false;
				}
				
				attr.addValue(attributeValue);
			}
			else
			{
				AttributeUniqueness attr = new AttributeUniqueness(objectType, attributeName);			
				attr.addValue(attributeValue);
				uniquenessMap.put(key, attr);
			}
						
			return true;
		}

		/*
		 * Check a given object and attribute combo against
		 * the objects of the same type in the target repository on the metadata server.
		 * 
		 * If there is match, then the object is not unique
		 * 
		 * 	@param		boolean		caseSensitiveSearch		true = require an exact match
		 * 														false = ignore case between strings
		 * 
		 */
		private boolean checkForUniquenessOnServer(String objectType, String objectID, String attributeName, String attributeValue, boolean caseSensitiveSearch) throws DeploymentException, RemoteException
		{
			// The store is created lazily on the first server lookup, and the factory streams are
			// redirected at the same time, once only.
			if (_store == null) {
				_store = _factory.createObjectStore();
				_factory.getUtil().setOutputStream(MessageUtil.getOutputStream());
				_factory.getUtil().setLogStream(MessageUtil.getOutputStream());
			}

			try {
				List objects = getMetadataObjects(objectType, objectID, attributeName);
				if (objects != null) {
					int size = objects.size();
					for (int i = 0; i < size; i++) {
						CMetadata meta = (CMetadata)objects.get(i);
						String attr = (String)meta.getAttrs().get(attributeName);
						
						// Determine if the match is case sensitive or not and then, based on the results, return an appropriate response
						if (caseSensitiveSearch && attributeValue.equals(attr)) {
							return false;
						} else if (!caseSensitiveSearch && attributeValue.equalsIgnoreCase(attr)) {
							return false;
						}
						
					}	
				}
			} catch (MdException e) {
				MessageUtil.printStackTrace(e);
				throw new DeploymentException(e);
			}
			
			return true;
		}
		
		
		/**
		 * Get the MdAssociation object from the associations found map.
		 * You pass in a key - currently the SuccessID - and a role of the object.
		 * If an object is found with that ID/Role combination then it is returned. Otherwise
		 * null is return.
		 */
		private MdAssociation getAssociationObject(String role, String id)
		{
			// The caller checks containsKey first; the list is assumed to be present for this ID.
			List list = (List)_associationsFoundMap.get(id);
			for (int i = 0; i < list.size(); i++) 
			{
				MdAssociation assoc = (MdAssociation)list.get(i);
				if (assoc.getSuccRole().equalsIgnoreCase(role))
				{
					return assoc;
				}
			}
			
			return null;
		}
		
		/**
		* Do an OMI lookup in the target repository mapped to the repository of the given object ID
		* for all objects of the given type, retrieving only the given attribute.
		* @param        objectType      type of metadata object
		* @param        objectID        ID of the object in the extract file
		* @param        attributeName   name of the attribute to retrieve
		* @throws       MdException
		* @return                       the objects found, or null if no target repository is mapped
		*/
		private List getMetadataObjects(String objectType, String objectID, String attributeName) throws MdException, RemoteException
		{
			if (objectID != null && _reposMapping != null)
			{
				// The source repository key is "A0000001." plus the first 8 characters of the
				// object ID. For example, "BPBABABA.AAAAAVG8" becomes "A0000001.BPBABABA". IDs
				// shorter than 8 characters throw.
				String sourceReposID = "A0000001." + objectID.substring(0, 8);
				String targetReposID = (String)_reposMapping.get(sourceReposID);
				
				if (targetReposID == null)
				{
					// An unmapped repository returns null, which the server check treats as
					// unique.
					return null;
				}
				else
				{
					// The template requests only the checked attribute, e.g.
					// <TEMPLATES><transport.MdTable Name=""/></TEMPLATES>.
					StringBuffer template = new StringBuffer();
					template.append("<TEMPLATES><");
					template.append(objectType);
					template.append(" ");
					template.append(attributeName);
					template.append("=\"\"/></TEMPLATES>");
					return _factory.getOMIUtil().getMetadataObjectsSubset(_store, targetReposID, objectType, 260, template.toString(), false);		
				}
			}
			
			return null;
		}
	}
	
	
	/**
	 * This class is used to hold the unique values.
	 * This is required for checking for uniqueness on the client. If there is not match,
	 * then we will check on the repository.
	 */
	private class AttributeUniqueness
	{ 
		private Set _valueSet = new HashSet();
		
		/**
		 * Both arguments are ignored; an instance only holds the set of values.
		 */
		public AttributeUniqueness(String type, String name) {}

		public void addValue(String value)
		{
			_valueSet.add(value);
		}
		
		public boolean containsValue(String value)
		{
			return _valueSet.contains(value);
		}		
	}
	
}
