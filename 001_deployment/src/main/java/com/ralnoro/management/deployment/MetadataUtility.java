package com.ralnoro.management.deployment;

import com.ralnoro.metadata.remote.MdFactory;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;

import org.omg.CORBA.StringHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This utility class contains many of the functions used to find or modify metadata.
 */
public class MetadataUtility {

	/**
	 * This static method finds the metadata corresponding to the specified metadata type and metadata object.
	 * @param mdFactory The SAS metadata factory.
	 * @param objectType This is the type of object under which the metadata resides.
	 * @param objectID The Id of the object for which metadata is retrieved.
	 * @param templateName This string is added as an attribute to the metadata to identify the template.  It is useful when comparing metadata.
	 * @return The metadata corresponding to the objectType and objectID.
	 * @throws DeploymentException An exception occurs if the metadata does not exist or if, for any reason,  the metadata factory cannot return it.
	 */
	public static String getMetadata(MdFactory mdFactory, String objectType, String objectID, String templateName) throws DeploymentException{
		// The request names Id, Name and PublicType with empty values, so the server fills in
		// those attributes for the single object.
		String returnXML = "";
		StringHolder outXML = new StringHolder();
		String namespace = "SAS";
		int flags = 0;
		// The debug block only logs an equivalent GetMetadata request; the real call below passes
		// the pieces separately.
		StringBuffer metadata = new StringBuffer(40);
		metadata.append(ParsingUtility.TAG_BEGIN);
		metadata.append(objectType);
		metadata.append(" ");
		metadata.append(ParsingUtility.ATTRIBUTE_ID);
		metadata.append("=\"");
		metadata.append(objectID);
		metadata.append("\" ");
		metadata.append(ParsingUtility.ATTRIBUTE_NAME);
		metadata.append("=");
		metadata.append("\"\" ");
		metadata.append(ParsingUtility. ATTRIBUTE_PUBLICTYPE);
		metadata.append("=");
		metadata.append("\"\" ");
		metadata.append(ParsingUtility.TAG_END_SLASH);
		if (AbstractDeployment.getDebug()){
			StringBuffer inputXML = new StringBuffer(75);
			inputXML.append("<GetMetadata><Metadata>");
			inputXML.append(metadata);
			inputXML.append("</Metadata><NS>");
			inputXML.append(namespace);
			inputXML.append("</NS><Flags>");
			inputXML.append(flags);
			inputXML.append("</Flags><Options/></GetMetadata>");
			MessageUtil.printLoglnClient(inputXML.toString());
		}
		try {
			mdFactory.getConnection().getCMRHandle().GetMetadata(metadata.toString(), outXML, namespace, flags, "");
			String outXMLString = outXML.value;
			MessageUtil.printLoglnServer(outXMLString);
			Document doc = mdFactory.getOMIUtil().parseXML(outXMLString);
			returnXML = addExtractTemplateAttribute(doc, templateName);
		} catch (Exception e) {
			MessageUtil.printStackTrace(e);
			throw new DeploymentException(e);			
		} 
		return returnXML;
	}

	/**
	 * This static method finds the metadata corresponding to the specified metadata type, a search string, and template. 
	 * @param mdFactory The SAS metadata factory.
	 * @param objectType This is the type of object under which the metadata resides.
	 * @param searchValue This is used in the <code>form *[@key='value']</code>.
	 * @param reposID The Id of the repository in which the object exists.
	 * @param templateName This string is added as an attribute to the metadata to identify the template.  It is useful when comparing metadata.
	 * @return The metadata corresponding to the objectType and objectID.
	 * @throws DeploymentException An exception occurs if the metadata does not exist or if, for any reason,  the metadata factory cannot return it.
	 */
	public static String getMetadataObjects(MdFactory mdFactory, String objectType, String searchValue, String reposID, String templateName) throws DeploymentException{
		String returnXML = "";
		StringHolder outXML = new StringHolder();
		String namespace = "SAS";
		int flags = 388;
		StringBuffer options = new StringBuffer();
		// searchValue is inserted unescaped here, unlike the overload without a template, so
		// callers pass XML-ready text.
		options.append("<XMLSelect search=\""+ searchValue + "\"/>");
		options.append("<Templates><");
		options.append(objectType);
		options.append(" " + ParsingUtility.ATTRIBUTE_PUBLICTYPE + "=\"\" /></Templates>");
		if (AbstractDeployment.getDebug()){
			StringBuffer inputXML = new StringBuffer(100);
			inputXML.append("<GetMetadataObjects><Reposid>");
			inputXML.append(reposID);
			inputXML.append("</Reposid><Type>");
			inputXML.append(objectType);
			inputXML.append("</Type><NS>");
			inputXML.append(namespace);
			inputXML.append("</NS><Flags>");
			inputXML.append(flags);
			inputXML.append("</Flags><Options>");
			inputXML.append(options);
			inputXML.append("</Options></GetMetadataObjects>");
			MessageUtil.printLoglnClient(inputXML.toString()); 
		}
		try {
			mdFactory.getConnection().getCMRHandle().GetMetadataObjects(reposID, objectType, outXML, namespace, flags, options.toString());
			String outXMLString = outXML.value;
			MessageUtil.printLoglnServer(outXMLString);
			// A reply of ten characters or fewer is treated as containing no objects and yields an
			// empty string without parsing.
			if (outXMLString.length() > 10){
				Document doc = mdFactory.getOMIUtil().parseXML(outXMLString);
				returnXML = addExtractTemplateAttribute(doc, templateName);
			} 
		} catch (Exception e) {
			MessageUtil.printStackTrace(e);
			throw new DeploymentException(e);			
		} 
		return returnXML;
	}

	/**
	 * This static method finds the metadata corresponding to the specified metadata type and search value. It does not use tagsets.
	 * @param mdFactory The SAS metadata factory.
	 * @param objectType This is the type of object under which the metadata resides.
	 * @param searchValue This is a value used in the <code>form *[@key='value']</code>.
	 * @param reposID The Id of the repository in which the object exists.
	 * @return The metadata corresponding to the objectType and objectID.
	 * @throws DeploymentException An exception occurs if the metadata does not exist or if, for any reason,  the metadata factory cannot return it.
	 */
	public static String getMetadataObjects(MdFactory mdFactory, String objectType, String searchValue, String reposID) throws DeploymentException{
		String returnXML = "";
		StringHolder outXML = new StringHolder();
		String namespace = "SAS";
		int flags = 8320;
		// The search is escaped, so quotes and angle brackets in it become character references
		// such as &#34;.
		String options = "<XMLSelect search=\"" + cleanStringForXML(searchValue) + "\"/>";
		if (AbstractDeployment.getDebug()){
			StringBuffer inputXML = new StringBuffer(100);
			inputXML.append("<GetMetadataObjects><Reposid>");
			inputXML.append(reposID);
			inputXML.append("</Reposid><Type>");
			inputXML.append(objectType);
			inputXML.append("</Type><NS>");
			inputXML.append(namespace);
			inputXML.append("</NS><Flags>");
			inputXML.append(flags);
			inputXML.append("</Flags><Options>");
			inputXML.append(options);
			inputXML.append("</Options></GetMetadataObjects>");
			MessageUtil.printLoglnClient(inputXML.toString()); 
		}
		try {
			mdFactory.getConnection().getCMRHandle().GetMetadataObjects(reposID, objectType, outXML, namespace, flags, options);
			returnXML = outXML.value;
			MessageUtil.printLoglnServer(returnXML);
		} catch (Exception e) {
			MessageUtil.printStackTrace(e);
			throw new DeploymentException(e);			
		}
		return returnXML;
	}  
	
	/**
	 * This static method finds the repositories corresponding to the specified search value and specified flag. 
	 * @param mdFactory The SAS metadata factory.
	 * @param searchValue This is a value used in the <code>form *[@key='value']</code>.
	 * @param searchForName Set to true if searching for a repository by Id or set to false when searching for the repository by name.   
	 * @return The repositories corresponding to the searchValue.
	 * @throws DeploymentException An exception occurs if the metadata does not exist or if, for any reason,  the metadata factory cannot return it.
	 */
	
	public static String getRepositories(MdFactory mdFactory, String searchValue, boolean searchForName) throws DeploymentException{
		String returnXML = "";
		StringHolder outXML = new StringHolder();
		String namespace = "REPOS";
		String type = "RepositoryBase";
		int flags = 128;
		String options;
		if (searchForName){
			// The flag name is reversed: true searches by Id, false by Name.
			options = "<XMLSelect search=\"*[@Id='" + searchValue + "']\"/>";
		} else {
			options = "<XMLSelect search=\"*[@Name='" + searchValue + "']\"/>";
		}
		if (AbstractDeployment.getDebug()){
			StringBuffer inputXML = new StringBuffer(100);
			inputXML.append("<GetMetadataObjects><ReposId>A0000001.A0000001</ReposId><Type>");
			inputXML.append(type);
			inputXML.append("</Type><NS>");
			inputXML.append(namespace);
			inputXML.append("</NS><Flags>");
			// The logged request shows flag 0 while the call sends 128, so the log does not match
			// the real request.
			inputXML.append("0");  // Flag is zero here
			inputXML.append("</Flags><Options>");
			inputXML.append(options);
			inputXML.append("</Options></GetMetadataObjects>");
			MessageUtil.printLoglnClient(inputXML.toString()); 
		}
		try {
			mdFactory.getConnection().getCMRHandle().GetMetadataObjects("A0000001.A0000001", type, outXML, namespace, flags, options);
			returnXML  = outXML.value;
			MessageUtil.printLoglnServer(returnXML);
		} catch (Exception e) {
			MessageUtil.printStackTrace(e);
			throw new DeploymentException(e);			
		} 
		return returnXML;
	}
		
	
	/**
	 * This static method completes your metadata request through the DoRequest call.
	 * @param mdFactory The SAS metadata factory.
	 * @param inXML This is an OMI compatible XML document that contains the requested information.
	 * @return The XML document is returned.
	 * @throws DeploymentException An exception occurs if, for any reason, it is unable to perform the request.
	 */
	public static String DoRequest(MdFactory mdFactory, String inXML) throws DeploymentException{
		MessageUtil.printLoglnClient(inXML);
		StringHolder outXML = new StringHolder();
		try {
			mdFactory.getConnection().getCMRHandle().DoRequest(inXML, outXML);
		} catch (Exception e) {
			// The message is printed before the stack trace; severity 2 is passed through to
			// MessageUtil.
			MessageUtil.printMessage(e.getMessage(), MessageUtil.ERROR_TYPE);
			MessageUtil.printStackTrace(e);
			throw new DeploymentException(e);			
		} 
		String outXMLString = outXML.value;
		MessageUtil.printLoglnServer(outXMLString);
		return outXMLString;
	}

	// Adds an attribute to the document for the template useful when extracting and comparing metadata.
	private static String addExtractTemplateAttribute(Document doc, String templateName){
		StringBuffer returnXML = new StringBuffer();
		// Only the first child of the document is examined; any further top-level nodes are
		// ignored.
		Node node = doc.getFirstChild();
		// When the root has children, each child becomes a separate element in the result and the
		// root tag itself is dropped; otherwise the root alone is serialized.
		if (node.hasChildNodes()){
			NodeList nodeList = node.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++){
				// The cast assumes every child is an Element; a text or whitespace child would
				// throw ClassCastException, which getMetadata wraps in DeploymentException.
				Element childElement = (Element) nodeList.item(i);
				//only add the template name if it exists
				if (templateName != null){ 
					childElement.setAttribute(ParsingUtility.ATTRIBUTE_TEMPLATENAME, templateName);
				}
				returnXML.append(createXMLStringForNode(childElement));
			}
		} else {
			//only add the template name if it exists
			if (templateName != null){
				((Element) node).setAttribute(ParsingUtility.ATTRIBUTE_TEMPLATENAME, templateName);
			}
			returnXML.append(createXMLStringForNode(node));
		}
		return returnXML.toString();
	}
	
	/**
	 * Serializes a DOM node by hand with attribute values escaped by cleanStringForXML; a null
	 * node gives an empty string.
	 */
	public static String createXMLStringForNode(Node node){
		if (node == null) {
			return "";
		} 
		String nodeName = node.getNodeName();
		//Do not return a tag if the node is not an XML element; CDATA sections are kept as such.
		if (nodeName.charAt(0) == '#'){
			if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
				StringBuffer sb = new StringBuffer();
				sb.append("<![CDATA[");
				sb.append(node.getNodeValue());
				sb.append("]]>");
				return sb.toString();
			}
			return "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append(ParsingUtility.TAG_BEGIN);
		sb.append(nodeName);
		// Grab all attributes and add them into the node.
		NamedNodeMap map = node.getAttributes();
		// Each attribute is followed by a space, so output looks like <Tag a="1" b="2" > or <Tag
		// a="1" />.
		if (map.getLength() > 0){
			sb.append(" ");
			for (int j = 0; j < map.getLength(); j++){
				Node attr = map.item(j);
				sb.append(attr.getNodeName());
				sb.append("=\"");
				sb.append(MetadataUtility.cleanStringForXML(attr.getNodeValue()));
				sb.append("\" ");
			}
		}
		// Grab all nodes and their children and add them into the node.
		NodeList childNodes = node.getChildNodes();
		if (childNodes.getLength() > 0){
			sb.append(ParsingUtility.TAG_END);
			for (int i = 0; i < childNodes.getLength(); i++){
				Node n = childNodes.item(i);
				if (n != null){
					sb.append(createXMLStringForNode(n));
				}
			}
			sb.append(ParsingUtility.TAG_BEGIN_SLASH).append(nodeName).append(ParsingUtility.TAG_END);
		} else {
			sb.append(ParsingUtility.TAG_END_SLASH);
		}
		return sb.toString();
	}
	
	public static String formatXML(String original)
	{
		boolean newLine = false;
		char[] chars = new char[original.length()];
		original.getChars(0, original.length(), chars, 0);
		int indent = 0;
		StringBuffer output = new StringBuffer();
		int length = chars.length;
		// Each '<' that opens a tag starts a new line indented by the current depth; the index+1
		// lookahead assumes '<' is never the last character.
		for(int index = 0; index < length; index++)
		{
			if(chars[index] == '<')
				if(chars[index + 1] != '/')
				{
					if(index > 0)
					{
						newLine = true;
						output.append('\n');
						for(int indentIndex = 0; indentIndex < indent; indentIndex++)
							output.append('\t');
	
					}
					// Declarations, CDATA, comments ("<!") and the XML declaration ("<?") open a
					// new line but add no depth, since they have no closing tag.
					if(chars[index + 1] != '!' && chars[index + 1] != '?')
						indent++;
				} else
				{
					// A closing tag drops one level before indenting, so "</a>" lines up under its
					// "<a>".
					indent--;
					if(newLine)
					{
						output.append('\n');
						newLine = false;
						for(int indentIndex = 0; indentIndex < indent; indentIndex++)
							output.append('\t');
	
					}
				}
			// Existing tabs and newlines are dropped so re-formatting already indented text does
			// not double the whitespace.
			if(chars[index] != '\t' && chars[index] != '\n')
			output.append(chars[index]);
			// After '>' the newLine flag toggles: an opening tag arms it and the following closing
			// tag clears it, keeping "<a>text</a>" on one line.
			if(chars[index] == '>')
				if(chars[index - 1] != '/')
				{
					if(newLine)
						newLine = false;
					else
						newLine = true;
				} else
				{
					// A self-closing tag "/>" undoes the depth added when its '<' was seen; for
					// example "<a><b/></a>" leaves indent at zero.
					if(!newLine)
						output.append('\n');
					indent--;
				}
		}
		original = null;
		chars = null;
		return output.toString();
	}
	/**
	 * Only double quotes are escaped, each as &#34;; a null or quote-free string is returned
	 * unchanged.
	 */
	public static String escapeQuotationMarks(String s){
		char quotationMark = '"';
		if ( s != null && s.indexOf(quotationMark) > -1){
			StringBuffer parsed = new StringBuffer();
			for (int i = 0; i < s.length(); i++){
				char c = s.charAt(i);
				switch(c){
				case '"':
					//escape double quote
					parsed.append("&#");
					parsed.append(Integer.toString(c));
					parsed.append(';');
					break; 
				default:
					parsed.append(c);
					break;
				}
			}
			return parsed.toString();
		}
		return s;
	}
	
	/**
	 * Each listed character becomes a decimal character reference, e.g. '&' becomes &#38; and '\n'
	 * becomes &#10;; null gives "".
	 */
	public static String cleanStringForXML(String s){
		StringBuffer parsed = new StringBuffer();
		if (s == null) return ""; 
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch(c){
				case '"':
					//escape double quote
				case '&': 
					//escape ampersands 
				case '<':
					//escape less than
				case '>':
					//escape greater than
				case '\r':
					//escape carriage return
				case '\n': 
					//escape new line 
				case '\t': 
					//escape tab
				case '\\': 
					//escape backslash
					parsed.append("&#");
					parsed.append(Integer.toString(c));
					parsed.append(';');
					break; 
				default:
					parsed.append(c);
					break;
			}
		}
		return parsed.toString();
	}
	
	/**
	 * Each '$' becomes &#36;, leaving all other characters as they are; null gives "".
	 */
	public static String removeDollarSignsFromString(String s){
		if (s == null) return ""; 
		int length = s.length();
		StringBuffer parsed = new StringBuffer(s.length());
		char c;
		for (int i = 0; i < length; i++){
			c = s.charAt(i);
			if (c == '$'){
				parsed.append("&#");
				parsed.append(Integer.toString(c));
				parsed.append(';');
			} else {
				parsed.append(c);
			}
		}
		return parsed.toString();

	}
	
	/**
	 * Searches the system class path for the resource folder and returns the local path of the jar
	 * holding it, URL-decoded so %20 becomes a space.
	 */
	public static String getJarLocation() throws IOException{
		try {
			Enumeration urls = ClassLoader.getSystemResources("com/ralnoro/management/deployment/res");
			while (urls.hasMoreElements()){
				URL url = (URL) urls.nextElement();
				if (url.getProtocol().equalsIgnoreCase("jar")){
					String path = url.getPath();
					int index = path.indexOf(JAR_FILE_NAME);
					if (index > -1){
						// A jar URL path looks like "file:/dir/sas.oma.deployment.jar!/com/...",
						// so index 5 drops "file:" and the cut ends right after the jar name.
						int start = 5;  // Skip the leading "file:"
						path = path.substring(start, index + JAR_FILE_NAME.length());
						path = java.net.URLDecoder.decode(path, "UTF-8");
						return path;
					}
				}
			}
		} catch(IOException e){
			MessageUtil.printStackTrace(e);
			throw e;
		} 
		// If no jar on the class path matches, the bare jar name is returned as a relative path.
		return JAR_FILE_NAME;
	}
	
	// JAR_FILE_NAME const the constant containing the name of the jar file where the deployment utility resides
	private static final String JAR_FILE_NAME = "sas.oma.deployment.jar";

}
