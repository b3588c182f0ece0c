package com.ralnoro.management.deployment;

import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.workspace.WorkspaceFile;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 *  The ExtractMetadata class handles the dependency gathering aspects of 
 *  extracting metadata objects from a METADATA repository.  This class uses
 *  templates to determine which association attributes should be extracted 
 *  when recursing through a metadata object.
 *
 */
public class ExtractMetadata extends AbstractDeployment {

    private boolean m_ObjectsFound = false; /**< flag for if a metadata object is found */
    private ExtractMethod m_ExtractMethod = null; /**< holds the information about how to extract the metadata objects */
    private Map _defaultTemplateMap;    /**< the collection of the default ExtractTemplates */
    private Map _userDefinedTemplateMap; /**< the collection of user defined ExtractTemplates */
    private boolean _isDeployFileSeparate = true; /**< boolean flag to signify whether an extra deployment file needs to be written out */
    private String m_DeployFileName = null;     /**< name of another file that has references to all of the separate dependency files */
    private String _userData = null;            /**< User defined data that can be embedded in the xml document */


    /**
     * An ExtractMetadata constructor.  The MdFactory is used
     * to establish the connection to the METADATA server.
     *
     * @param factory the MdFactory used for communicating with the METADATA server
     */
    public ExtractMetadata(MdFactory factory) 
    {
        super(factory);
    }

    /**
     * An ExtractMetadata constructor.  The IOMI connection is used
     * for communicating with the METADATA server.
     *
     * @param connection  the IOMI connection for communicating with the METADATA server
     */
    public ExtractMetadata(IOMI connection) throws RemoteException, MdException {
        setOMRConnection(connection);
    }

    /**
     * An ExtractMetdata constructor.  The WorkspaceFile parameter
     * contains the OMR connection for communicating with the METADATA server.
     *
     * @param file  the WorkspaceFile that contains the connection information
     */
    public ExtractMetadata(WorkspaceFile file) throws RemoteException, MdException {
        m_WorkspaceFile = file;
    }

    /**
     * An ExtractMetadata constructor.  The host, port, user, and password
     * parameters are used to make a connection with the METADATA server.
     *
     * @param host  name of host where the METADATA server resides
     * @param port  number of the port the METADATA server uses to listen for connections
     * @param user  name of a valid USER defined to the METADATA server
     * @param password  password of valid USER defined to the METADATA server
     */
    public ExtractMetadata(String host, String port, String user, String password) throws RemoteException, MdException {
        m_Host = host;
        m_Port = port;
        m_User = user;
        m_Password = password;
    }

    /**
     * Initializes the ExtractMetadata class, which connects to the METADATA
     * server.
     *
     * @exception DeploymentException
     * @exception IOException
     * @exception RemoteException
     */
    public void initialize() throws DeploymentException, IOException, RemoteException {
        // Connects only once; repeated calls reuse the existing handle.
        if (m_ConnectionHandle == null) {
            makeOMRConnection();
        }
    }

    /**
     * Expands a XML document that is similar to the XML
     * doc used for metadata export.  This will result in the creation of an expand file
     * that has the complete xml document without any $'s in the references.
     *
     * @param inputFile  the file containing an xml document used to export METADATA objects
     *
     * @exception DeploymentException
     * @exception IOException
     *
     * @return an xml document containing the expanded references in the METADATA_OBJECTS element of the xml document.
     *
     * @see <a href="#createExpandFileName">createExpandFileName</a>
     */
    public String expandXML(File inputFile) throws DeploymentException, IOException {
        return expandXML(inputFile, true);
    }

    /**
     * Expands a XML document that is similar to the XML
     * doc used for metadata export.  This will result in the creation of an expand file
     * that has the complete xml document without any $'s in the references, if 
     * createExpandFile is set to true.
     *
     * @param inputFile  the file containing an xml document used to export METADATA objects
     * @param createExpandFile boolean flag to indicate if the creation of an expand file is desired.
     *
     * @exception DeploymentException
     * @exception IOException
     *
     * @return an xml document containing the expanded references in the METADATA_OBJECTS collection of the xml document.
     *
     * @see #createExpandFileName
     */
    public String expandXML(File inputFile, boolean createExpandFile) throws DeploymentException, IOException {
        // A null file returns null without any message, while a missing file prints a message in
        // the overload below.
        if (inputFile == null) {
            return null;
        }

        String defaultFileName = createExpandFileName(inputFile.getName());
        return expandXML(inputFile, createExpandFile, defaultFileName);
    }

    /**
     * Expands a XML document that is similar to the XML
     * doc used for metadata export.  This will result in the creation of a file
     * that has the complete xml document without any $'s in the references, if
     * createExpandFile is set to true.
     *
     * @param inputFile  the file containing an xml document used to export METADATA objects
     * @param createExpandFile boolean flag to indicate if the creation of an expand file is desired.
     * @param expandFileName the name for the expand file that is created.
     *
     * @exception DeploymentException
     * @exception IOException
     *
     * @return an xml document containing the expanded references in the METADATA_OBJECTS collection of the xml document.
     *
     * @see #createExpandFileName
     */
    public String expandXML(File inputFile, boolean createExpandFile, String expandFileName) 
        throws DeploymentException, IOException 
    {
        String xml = null;

        if ((inputFile != null) && inputFile.exists()) {
           // The name is kept so that the String overloads can derive matching expand and extract
           // file names later.
           m_InputFileName = inputFile.getName();  // save the name for later user, if needed.
           // just keep the data that was in the input file
           xml = getFileContents(inputFile);
           return expandXML(xml, createExpandFile, expandFileName);

        } else {
            MessageUtil.printMessage(bundle.getString("AbstractDeployment.NoInputFile.txt"), MessageUtil.ERROR_TYPE);
        }

        return null;
    }

    /**
     * Expands a XML document that is similar to the XML
     * doc used for metadata export.  If a disk file is needed, the
     * default name of expand.xml is used.
     * Otherwise, the input xml is returned with metadata object
     * definitions filled in for each reference in the metadata_objects
     * element of the xml document.
     *
     * @param inputXML  the xml document used to export METADATA objects
     *
     * @return an xml document containing the expanded references \n
     *         in the METADATA_OBJECTS element of the xml document.
     * @throws DeploymentException
     * @throws IOException
     *
     */
    public String expandXML(String inputXML) throws DeploymentException, IOException {
        return expandXML(inputXML, true);
    }

    /**
     * Expands a XML document that is similar to the XML
     * doc used for metadata export.  if coreateExpandFile is set to true
     * The default value for
     * the file created is expand.xml.
     * @param inputXML  the xml document used to export METADATA objects
     *        createExpandFile - boolean flag to indicate if the creation of an expand file is desired.
     * @return an xml document containing the expanded references \n
     *         in the METADATA_OBJECTS element of the xml document.
     * @throws DeploymentException
     * @throws IOException
     *
     */
    public String expandXML(String inputXML, boolean createExpandFile) throws DeploymentException, IOException {
        // When no file was read earlier there is no name to derive from, so the fixed name
        // expand.xml is used.
        return expandXML(inputXML, createExpandFile, 
            (m_InputFileName == null ? "expand.xml" : createExpandFileName(m_InputFileName)));
    }

    /**
     * Expands a XML document that is similar to the XML
     * doc used for metadata export.  If a disk file is needed, the
     * parameter expandFileName is used for the name of the file.
     * Otherwise, the input xml is returned with definitions filled in
     * for each reference in the metadata_objects element of the xml document.
     *
     * @param inputXML  the xml document used to export METADATA objects
     * @param createExpandFile - boolean flag to indicate if the creation of an expand file is desired.
     * @param expandFileName the name for the expand file that is created.
     * @throws DeploymentException
     * @throws IOException
     *
     * @return an xml document containing the expanded references \n
     *         in the METADATA_OBJECTS element of the xml document.
     */
    public String expandXML(String inputXML, boolean createExpandFile, String expandFileName) 
        throws DeploymentException, IOException 
    {
        // The handler is given this instance so that parsing can fill in the extract method that
        // retrieveObjects and transformXML read.
        SAXHandler handler = new SAXHandler(this);
        String expandedXML = null;

        // This must be called before the transformXML call
        boolean parsed = parseXML(handler, inputXML);

        // A null or empty input makes parseXML return false, so this method returns null and
        // writes no file.
        if (parsed) {
            String metadataObjects = retrieveObjects();
            expandedXML = transformXML(metadataObjects);

            if (createExpandFile) {
                // write the results out to disk
                writeToFile(expandFileName, MetadataUtility.formatXML(expandedXML));
            }
        }

        return expandedXML;
    }

    /**
     * Creates a valid xml input string from a map of metadata object
     * types and associated object ids.
     *
     * @param objectMap  a map of metadata object types and associated object ids
     * @param reposID  the id of the repository that the metadata objects reside in
     *
     * @return a string that contains the information needed for an \n
     *         input to OMR Service ExtractMetadata
     *
     * <pre>
     *                 The layout of the objectMap is as follows:
     *                 Map.Entry - key = Object type, value = List<String> of object ids.
     * </pre>
     */
    public String createInputString(Map objectMap, String reposID) {
        StringBuffer sb = new StringBuffer();
        sb.append("<ExtractMetadata><Metadata>");

        // Ids are written straight into attributes with no escaping, so ids or types containing
        // quotes or angle brackets produce invalid XML.
        Iterator iter = objectMap.keySet().iterator();
        while (iter.hasNext()) {
            String type = (String) iter.next();
            List objects = (List) objectMap.get(type);
            int size = objects.size();
            for (int i = 0; i < size; i++) {
                sb.append("<");
                sb.append(type);
                sb.append(" Id=\"");
                sb.append((String) objects.get(i)); // add the id
                sb.append("\"/>");
            }//end for
        }//end while
        sb.append("</Metadata><ReposId>");
        sb.append(reposID);
        sb.append("</ReposId><ns>SAS</ns><Flags/><Options/></ExtractMetadata>");
        return sb.toString();
    }

    /**
     * Creates a valid input xml string suitable for input to the OMR
     * service ExtractMetadata.
     *
     * @param objectMap  a map of metadata object types and associated object ids
     * @param reposID  the id of the repository that the metadata objects reside in
     *
     * @return a string that contains the information needed for an \n
     *         input to OMR Service ExtractMetadata
     *
     * <pre>
     *                 The layout of the objectMap is as follows:
     *                 Map.Entry - key = name of a template, and value = List<String> of object ids.
     *
     *                 Essentially, for each key, there are corresponding id's that should be used in
     *                 the extract process
     * </pre>
     */
    public String createInputXMLForExtract(Map objectMap, String reposID) {
        StringBuffer sb = new StringBuffer();
        StringBuffer templateBuffer = new StringBuffer();
        sb.append("<ExtractMetadata><Metadata>");

        Iterator iter = objectMap.keySet().iterator();
        while (iter.hasNext()) {
            String type = (String) iter.next();
            List objects = (List) objectMap.get(type);
            String objectType = type;
            int size = objects.size();
            // The template is looked up only for the first id of each key, and its type and text
            // are reused for the rest of that key's ids.
            for (int i = 0; i < size; i++) {
                // get the object type for the object
                if (i == 0) {
                    // obtain the xml for the template associated with this type, if one is defined.
                    ExtractTemplate template = null;
                    if ((this._userDefinedTemplateMap != null) 
                            && _userDefinedTemplateMap.containsKey(type)) 
                    {
                        template = (ExtractTemplate) _userDefinedTemplateMap.get(type);
                    }

                    // With no user template for the key, the key itself is taken as the object
                    // type.
                    if (template != null) {
                        objectType = template.getObjectType();
                        templateBuffer.append(template.getText());
                    }
                }

                sb.append("<");
                sb.append(objectType);
                sb.append(" Id=\"");
                sb.append((String) objects.get(i)); // add the id
                sb.append("\" TemplateName=\"");
                sb.append(type);
                sb.append("\" ExtractTemplate=\"");
                sb.append(type);
                sb.append("\"/>");
            }//end for
        }//end while

        sb.append("</Metadata><ReposId>");
        sb.append(reposID);
        sb.append("</ReposId>");
        sb.append("<ns>SAS</ns><flags>");
        // The flags value 4 is sent unchanged to the server.
        sb.append(4); // set the flag for expand method
        sb.append("</flags>");
        sb.append("<Options><ExtractTemplates>");
        sb.append(templateBuffer);
        sb.append("</ExtractTemplates></Options>");
        sb.append("</ExtractMetadata>");

        return sb.toString();
    }

    /**
     *  Adds a user defined extract template to the collection
     *  of extract templates.
     *
     *  @param template the extact template as a string value
     */
    public void addExtractTemplate(String template) {

        if (_userDefinedTemplateMap == null) {
            this._userDefinedTemplateMap = new HashMap();
        }

        // Strings that do not contain ExtractTemplate are silently ignored, but the map is still
        // created.
        if ((template != null) && (template.indexOf("ExtractTemplate") > -1)) {
            ExtractTemplate temp = parseTemplate(template);
            // A later template with the same name replaces the earlier one.
            _userDefinedTemplateMap.put(
                temp.getTemplateName(), 
                temp);
        }//end if - is an extract template
    }

    /**
     * Creates a single xml document that contains the dependency information of a
     * MetaData deployment.  This document uses the METADATA deployment extract xml
     * DTD.
     *
     * @param inputFile  a file that either contains an xml document to assist in
     *                     dependency extraction of specific objects
     *
     * @return an xml document containing the extract results
     * @throws DeploymentException
     * @throws IOException
     *
     */
    public String extractXML(File inputFile) throws DeploymentException, IOException {
        return extractXML(inputFile, true);
    }

    /**
     * Creates a single xml document that contains the dependency information of a
     * MetaData deployment.  This document uses the METADATA deployment extract xml
     * DTD.
     *
     * @param inputFile  a file that either contains an xml document to assist in
     *                     dependency extraction of specific objects
     * @param createExtractFile - boolean flag to indicate if the creation of an extract file is desired.
     *
     * @return an xml document containing the extract results
     * @throws DeploymentException
     * @throws IOException
     *
     */
    public String extractXML(File inputFile, boolean createExtractFile) throws DeploymentException, IOException {
        if (inputFile == null) {
            return null;
        }

        String defaultFileName = createExtractFileName(inputFile.getName());
        return extractXML(inputFile, createExtractFile, defaultFileName);
    }

    /**
     * Creates a single xml document that contains the dependency information of a
     * MetaData deployment.  This document uses the METADATA deployment extract xml
     * DTD.
     *
     * @param inputFile  a file that either contains an xml document to assist in
     *                     dependency extraction of specific objects
     * @param createExtractFile - boolean flag to indicate if the creation of an extract file is desired.
     * @param extractFileName the name for the extract file that is created.
     *
     * @return an xml document containing the extract results
     * @throws DeploymentException
     * @throws IOException
     *
     */
    public String extractXML(File inputFile, boolean createExtractFile, String extractFileName) 
        throws DeploymentException, IOException 
    {
        // No null or existence check here, unlike expandXML; getFileContents receives the file as
        // given.
        String xml = getFileContents(inputFile);
        return extractXML(xml, createExtractFile, extractFileName);
    }

    /**
     * Creates an xml document that contains the dependency information of a
     * MetaData deployment.  This document uses the METADATA deployment extract xml
     * DTD.
     *
     * @param inputXML  xml defining an extract depth for objects
     *
     * @return a reference to a xml document containing the extract results
     * @throws DeploymentException
     * @throws IOException
     *
     */
    public String extractXML(String inputXML) throws DeploymentException, IOException {
        return extractXML(inputXML, true);
    }

    /**
     * Creates an xml document that contains the dependency information of a
     * MetaData deployment.  This document uses the METADATA deployment extract xml
     * DTD.
     *
     * @param inputXML  xml defining an extract depth for objects
     * @param createExtractFile - boolean flag to indicate if the creation of an extract file is desired.
     *
     * @return a reference to a xml document containing the extract results
     * @throws DeploymentException
     * @throws IOException
     *
     */
    public String extractXML(String inputXML, boolean createExtractFile) throws DeploymentException, IOException {
        // Falls back to extract.xml when no input file name was recorded.
        return extractXML(inputXML, createExtractFile, 
            m_InputFileName == null ? "extract.xml" : createExtractFileName(m_InputFileName));
    }

    /**
     * Creates an xml document that contains the dependency information of a
     * MetaData deployment.  This document uses the METADATA deployment extract xml
     * DTD.
     *
     * @param inputXML  xml defining an extract depth for objects
     * @param createExtractFile - boolean flag to indicate if the creation of an extract file is desired.
     * @param extractFileName the name for the extract file that is created.
     *
     * @return a reference to a xml document containing the extract results
     * @throws DeploymentException
     * @throws IOException
     *
     */
    public String extractXML(String inputXML, boolean createExtractFile, String extractFileName) 
        throws DeploymentException, IOException 
    {
        // A null reply skips both file writes and is returned to the caller as null.
        String extractedXML = MetadataUtility.DoRequest(_factory, inputXML);

        if (extractedXML != null) {
            if (createExtractFile) {
                // User data is inserted only when an extract file is written, so the returned
                // string and the deploy file never contain it.
                if (_userData != null && _userData.length() > 0) {
                    extractedXML = createCDataSection(extractedXML);
                } 
                
                // write the extract details to a disk file
                writeToFile(extractFileName, MetadataUtility.formatXML(extractedXML));
            }

            // The deploy file is built even when createExtractFile is false, and it then names an
            // extract file that was never written.
            if (_isDeployFileSeparate) {
                DeployFile df = new DeployFile(extractFileName, extractedXML);
                df.createDeployFile();
                df.writeToFile();
                m_DeployFileName = df.getDeployFileName();
            }
        }//end if

        return extractedXML;
    }

    /**
     * Was an object found when expanding the references of an xml document
     * using the expandXML calls.
     */
    public boolean objectsFoundDuringExpansion() {
        return m_ObjectsFound;
    }

    /**
     *  Turns on or off the generation of another deployment metadata file in the xml extract call.
     *
     *  @param b boolean flag if set to true, will create the extra deployment file.
     */
    public void createSeparateDeployFile(boolean b) {
        this._isDeployFileSeparate = b;
    }

    /**
     *  Returns boolean flag of if the extra deployment file will be created when extract is called.
     *
     *  @return true if the deployment file will be created, false if it won't be
     */
    public boolean isDeployFileSeparate() {
        return this._isDeployFileSeparate;
    }

    /**
     *  Returns the name of the deployment generated file containing the file references for the
     *  extract tool that was called.  This method will only return a valid file name if an
     *  {@link #extractXML(String inputXML) extractXML} call was used to identify the dependencies and the
     *  separate deployment file flag was set to true.
     */
    public String getDeployFileName() {
        return this.m_DeployFileName;
    }

    /**
     *  Adds user defined data to the extract and expand files produced by the deployment process.
     *  This information is added in a UserData element.
     *
     *  @param data a string containing the user defined data
     */
    public void addUserDefinedData(String data) {
        this._userData = data;
    }

    /**
     *  Removes the user defined data from the collection of data that is added to the extract and expand
     *  files produced by the deployment process.
     */      
    public void removeUserDefinedData() {
        this._userData = null;
    }

    /**
     *  Obtains the default templates that are used by the deployment process to guide the expand and extract
     *  phases.
     *
     *  @return a Map containing the default templates that guide the deployment process
     */
    public Map getDefaultTemplates() {
        return this._defaultTemplateMap;
    }

    /**
     * Removes previously stored information.
     *
     */
    @Override
    public void dispose() {
        // The user template map and user data are not cleared, so they carry over to later calls.
        m_ExtractMethod = null;
        this._defaultTemplateMap = null;
    }

    /**
     *  Creates an xml CDATA section for the user defined data provided when
     *  performing the extractXML call and will be inserted into the document created
     *  in the extract call.
     *
     *  @param input the xml document created by the extract call
     *
     *  @return the xml document
     */
    private String createCDataSection(String input) {
        // The 35 is the combined length of the UserData and CDATA wrapper tags.
        StringBuffer cdata = new StringBuffer(35 + _userData.length());
        cdata.append("<UserData><![CDATA[");
        cdata.append(_userData);
        cdata.append("]]></UserData>");

        // If the document has no "</DeployMap" text, the index is -1 and insert throws
        // StringIndexOutOfBoundsException.
        int index = input.indexOf("</DeployMap");
        StringBuffer sb = new StringBuffer(input.length() + cdata.length());
        sb.append(input);
        // The user data goes just before the closing DeployMap tag, making UserData its last
        // child.
        sb.insert(index, cdata);
        return sb.toString();
    }

    /**
     * Creates a file name for the expanded version of the input file
     * entered by the user.  This file name is just the input file name
     * with the phrase "_expand" added as a suffix to the base name
     * of the file.
     * <br>
     * For example, if the supplied file was tuesday.xml this method would
     * return tuesday_expand.xml
     *
     * @param inputFileName  name of the input file containing the xml definition of the metadata to import
     */
    protected String createExpandFileName(String inputFileName) {
        StringBuffer sb = new StringBuffer(inputFileName);
        
        // Only the last dot counts, so a.b.xml becomes a.b_expand.xml and a name with no dot
        // becomes name_expand.
        int index = inputFileName.lastIndexOf('.');
        if (index < 0) {
            index = inputFileName.length();
        }
        
        sb.insert(index, "_expand");
        return sb.toString();
    }

    /**
     * Creates a name for the extracted xml document based on the input file.
     *
     * <pre>
     *         name of the input file minus _expand
     *         plus '_extract' before the file extension.
     * </pre>
     */
    protected String createExtractFileName(String fileName) {
        StringBuffer sb = new StringBuffer(fileName);

        // Remove from the name the phrase '_expand'
        int i = fileName.indexOf("_expand");
        // The 7 is the length of "_expand", so tuesday_expand.xml goes back to tuesday.xml before
        // the suffix is added.
        if (i > -1) {
            sb.delete(i, i+7);
            fileName = sb.substring(0);
        }

        // Add '_extract' to the fileName
        int index = fileName.lastIndexOf('.');
        if (index < 0) {
            index = fileName.length();
        }
        // Example: tuesday_expand.xml becomes tuesday_extract.xml.
        sb.insert(index, "_extract");
        return sb.toString();
    }

    protected void setExtractMethod(ExtractMethod method) {
        m_ExtractMethod = method;
    }

    /**
     * Parses the xml that is the import definition for metadata objects.
     */
    private boolean parseXML(SAXHandler handler, String inputXML) throws DeploymentException {
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(false);
            // Validation is on, so input without a resolvable DTD fails the parse and is reported
            // as a DeploymentException.
            parserFactory.setValidating(true);
            // the DTD is still read for validation, but external entities are not resolved
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = parserFactory.newSAXParser();

            // Empty or null input is not parsed, and false is returned with no message.
            if ((inputXML != null) && (inputXML.length() > 0)) {
                StringReader stringReader = new StringReader(inputXML);
                InputSource source = new org.xml.sax.InputSource(stringReader);
                parser.parse(source, handler);

                // if everything is still going on this will
                // free up resources by setting this to null
                parser = null;

                return true;
            }
        } catch (Exception e) {
            String msg = bundle.getString("ExtractMetadata.Warning.ParsingError.txt");
            MessageUtil.printMessage(msg, MessageUtil.ERROR_TYPE);
            MessageUtil.printStackTrace(e);
            throw new DeploymentException(msg, e);
        }

        return false;
    }

    /**
     * Makes a method call to obtain the xml for each metadata object
     * specified in the input file.
     */
    private String retrieveObjects() throws DeploymentException {
        StringBuffer objectBuffer = new StringBuffer();
        objectBuffer.append("<Metadata>");

        // m_ExtractMethod is set only during parsing; calling this before a successful parse
        // throws NullPointerException.
        int len = m_ExtractMethod.getMethodCalls().size();
        for (int i = 0; i < len; i++) 
        {
            MdMethodCall method = (MdMethodCall) m_ExtractMethod.getMethodCalls().get(i);

            String templateName = method.getTemplateName();
            if (templateName != null) {
                ExtractTemplate template = (ExtractTemplate)
                    m_ExtractMethod.getTemplateMap().get(templateName);
    
                // Reset the object type from the template
                if (template != null) {
                    // The template's object type replaces the type the parser gave the call, so
                    // the template decides which type is fetched.
                    method.setObjectType(template.getObjectType());
                }
            }

            // What type of search is being performed, Id or Search
            if (method.getSearchType().equalsIgnoreCase("Id")) {
                objectBuffer.append("<!-- ");
                objectBuffer.append(method.getObjectType());
                objectBuffer.append(": Id = ");
                objectBuffer.append(method.getSearchValue());
                objectBuffer.append(" -->\n");

                String object = MetadataUtility.getMetadata(_factory, method.getObjectType(), 
                                                            method.getSearchValue(), templateName);

                // A missing object sets the warning bit of the return code but does not stop the loop, so
                // the remaining calls still run.
                if (object.length() == 0) {
                    MessageUtil.printMessage(bundle.messageString(
                        "ExtractMetadata.Warning.ObjectNotFound.txt", method.getObjectType(), method.getSearchValue()), 
                        MessageUtil.WARNING_TYPE);

                    _rc |= MetadataDeployment.RETURN_CODE_WARNING;
                } else {
                    m_ObjectsFound = true;
                    objectBuffer.append(object);
                }
            } else if (method.getSearchType().equalsIgnoreCase("Search")) {
                objectBuffer.append("<!-- ");
                objectBuffer.append(method.getObjectType());
                objectBuffer.append(": Searched for ");
                objectBuffer.append(method.getSearchValue());
                objectBuffer.append(" -->\n");

                String object = MetadataUtility.getMetadataObjects(_factory, method.getObjectType(), 
                                    method.getSearchValue(), m_ExtractMethod.getReposID(), templateName);

                if (object.length() == 0) {
                    MessageUtil.printMessage(bundle.messageString(
                        "ExtractMetadata.Warning.ObjectsNotFound.txt", method.getObjectType(), method.getSearchValue()), 
                         MessageUtil.WARNING_TYPE);

                    _rc |= MetadataDeployment.RETURN_CODE_WARNING;
                } else {
                    // The flag is never reset, so one success from an earlier call keeps it true.
                    m_ObjectsFound = true; // optimistically assume we have found at least one
                    objectBuffer.append(object);
                }
            }

            objectBuffer.append("\n");
        }//end for

        objectBuffer.append("</Metadata>");
        return objectBuffer.toString();
    }

    /**
     * Creates all of the sections of an Extract call that will be sent to the
     * METADATA server to evaluate.
     */
    private String transformXML(String replacementXML) {
        // DOTALL is not set, so "." does not match a newline and a Metadata section spread over
        // several lines is not matched or replaced.
        Pattern metaTagPattern = Pattern.compile("<metadata>(.*)</metadata>", Pattern.CASE_INSENSITIVE);
        Pattern optionsTagPattern = Pattern.compile("(<Options>|<Options/>)", Pattern.CASE_INSENSITIVE);
        StringBuffer sb = new StringBuffer(m_ExtractMethod.getMethodXML().length());

        Matcher m = metaTagPattern.matcher(m_ExtractMethod.getMethodXML());
        if (m.find()) {
            // Dollar signs are written as character references.
            if (replacementXML.indexOf('$') > -1) {
                replacementXML = MetadataUtility.removeDollarSignsFromString(replacementXML);
            }
            // Quoted, so that appendReplacement keeps a backslash as it is.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacementXML));
        }
        
        m.appendTail(sb);

        // 0 = no options, 1 = options without templates, 2 = options with templates
        switch (m_ExtractMethod.getOptionsState()) {
            case ParsingUtility.OPTIONS_STATE_DEFAULT: 
                {
                    // append an option area with the templates and the options closing tag
                    int insertIndex = sb.lastIndexOf("</ExtractMetadata>");
                    sb.insert(insertIndex, m_ExtractMethod.addExtractTemplates(true));
                }
                break;

            case ParsingUtility.OPTIONS_STATE_EMPTY: 
                m = optionsTagPattern.matcher(sb.substring(0));
                if (m.find()) {
                    // if the group value is the closing tag, then insert the extract tags
                    // right after the opening options tag
                    String optionsTag = m.group(1);
                    if (optionsTag.equalsIgnoreCase("<Options/>")) {
                        sb.delete(m.start(1), m.end(1));
                        sb.insert(m.start(1), m_ExtractMethod.addExtractTemplates(true));
                    } else {
                        // Needs to be added right before the closing tag, but where 
                        // is the closing tag? 
                        //insert the closing Options after finding the opening Options tag
                        int endIndex = sb.indexOf("</Options>", m.start(1));
                        if (endIndex == -1) {
                            endIndex = sb.indexOf("</options>", m.start(1));
                        }

                        // The 10 is the length of "</Options>", so the whole existing Options
                        // section, including its contents, is replaced.
                        sb.delete(m.start(1), endIndex + 10); // 10 is string length of </options>
                        sb.insert(m.start(1), m_ExtractMethod.addExtractTemplates(true));
                    }
                }
                break;

            case ParsingUtility.OPTIONS_STATE_EXIST: 
                m = optionsTagPattern.matcher(sb.substring(0));
                if (m.find()) {
                    // just inser the options in the extract templates for the options
                    int index = sb.lastIndexOf("</ExtractTemplates>");
                    if (index == -1) {
                        // just set the index to be right after the options tag and write out the 
                        // entire section
                        index = m.start() + 9; // 9 is the size of the string <Options> or just pick the first group
                        String templates = "<ExtractTemplates> " + m_ExtractMethod.addExtractTemplates(false) + "</ExtractTemplates>";
                        sb.insert(index, templates);
                    } else {
                        // the closing </ExtractTemplates> section was found, just add the templates in there.
                        sb.insert(index, m_ExtractMethod.addExtractTemplates(false));
                    }
                }
                break;

            default:
                break;
        }//end switch

        return sb.toString();
    }

    /**
     *  Create an ExtactTemplate based on the template definition provided by the SAX parser.
     *
     *  @return an ExtractTemplate containing the details about how the extract process should work with a MD object
     */
    private ExtractTemplate parseTemplate(String text) {
        if (text == null) {
            return null;
        }

        String templateType = "";
        // This default matters only when no Type attribute is found, and then no template is
        // built.
        int startIndex = 1; // starting index is 1, so initialization
                            // value to keep compiler happy
        // get the type of template
        int index = text.indexOf("Type=\"");
        if (index == -1) {
            index = text.indexOf("type=\"");
        }

        ExtractTemplate template = null;
        if (index > -1) {
            // A Type attribute without a closing quote gives -1 here and makes substring throw.
            startIndex = text.indexOf('"', index + 6);
            
            templateType = text.substring(index + 6, startIndex); 
            template = new ExtractTemplate(templateType, text);

            // Parse the text string to determine if the template contains a search
            // attribute.
            int endIndex = text.indexOf('>', startIndex);
            // The text between the closing quote of Type and the first '>' is scanned for a Search
            // attribute.
            if (endIndex > startIndex+1) {
                // we have content to parse
                String attributeString = text.substring(startIndex+1, endIndex);

                // Whichever spelling of Search appears first wins, and its value is taken between
                // the next pair of double quotes.
                int searchIndex = attributeString.indexOf("Search");                
                if (searchIndex < 0) 
                    searchIndex = attributeString.indexOf("search");
                if (searchIndex > -1) {

                    int begin = attributeString.indexOf('"', searchIndex);              
                    int end = attributeString.indexOf('"', begin+1);                 
                    template.setTemplateSearch(attributeString.substring(begin+1, end));
                }
            }//end if - we have content to parse
        }//end if 

        // Set the object type of the template based on the template type
        if ((templateType != null) && (template != null)) {
            // Default templates always get the object type Root.
            if (templateType.equalsIgnoreCase("Default")) {
                template.setObjectType("Root");
            } else {
                // The object type is the name of the first element after the Type value, ending at
                // the next space or '>'.
                int index1 = text.indexOf('<', startIndex);
                // identify the next space in the section
                int endIndex1 = text.indexOf(' ', index1);
                int endIndex2 = text.indexOf('>', index1);
                // the minimum value returned will indicate the ending index
                // to use in the string
                int index2 = Math.min(endIndex1, endIndex2);
                // When only one of space and '>' is present, Math.min would give -1, so the found
                // one is used instead.
                if (index2 < 0)
                    index2 = Math.max(endIndex1, endIndex2);
                template.setObjectType(text.substring(index1 + 1, index2));
            }
        }//end if

        return template;
    }
}//end ExtractMetadata
