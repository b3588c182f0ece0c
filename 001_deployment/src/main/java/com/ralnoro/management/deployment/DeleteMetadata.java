package com.ralnoro.management.deployment;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.workspace.WorkspaceFile;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Builds a DeleteMetadata request from an extract metadata file and sends it to the metadata
 * server. The server's response is kept for the report.
 */
public class DeleteMetadata extends AbstractDeployment {

	private String m_DeletedXML;

	public DeleteMetadata(MdFactory factory)
	{
		super(factory);
	}

	public DeleteMetadata(WorkspaceFile file) throws RemoteException, MdException {
		m_WorkspaceFile = file;
	}

	/**
	 * Stores the host, port, user, and password used to connect to the metadata server.
	 * 
	 * @param host
	 * @param port
	 * @param user
	 * @param password
	 * @throws RemoteException
	 * @throws MdException
	 */
	public DeleteMetadata(String host, String port, String user, String password) 
	throws RemoteException, MdException {
		m_Host = host;
		m_Port = port;
		m_User = user;
		m_Password = password;
	}

	/**
	 * 
	 * Connect to the metadata server if no connection exists yet
	 * 
	 * @throws DeploymentException
	 * @throws RemoteException
	 */
	public void initialize() throws DeploymentException, RemoteException {
		if(m_ConnectionHandle==null)
			makeOMRConnection();
	}

	/**
	 * 
	 * Actually do the metadata delete
	 * 
	 * @param extractXML
	 * @param repositoryName
	 * @param metadataType
	 * @param metadataSearch
	 * @throws DeploymentException
	 * @throws IOException
	 */
	public void delete(File extractXML, String repositoryName, String metadataType, String metadataSearch) 
	throws DeploymentException, IOException {

		// A non-blank type or a non-blank search selects the single-object path. Only when both
		// are null or blank are the objects read from the file's DeployMap instead.
		if((null != metadataSearch && metadataSearch.trim().length()!=0) ||
				(null != metadataType && metadataType.trim().length()!=0)) {
			String reposId = null;
			try {
				reposId = _factory.getRepositoryUtil().getRepositoryIDFromName(repositoryName);
			} catch (MdException e) {
				throw new DeploymentException(e);
			}

			String serverXML = MetadataUtility.getMetadataObjects(_factory, metadataType, metadataSearch, reposId);
			//if the server xml does not contain an Id... then the object specified does not exist.
			if(serverXML.length()<=10) {
				MessageUtil.printMessage(bundle.messageString("ExtractMetadata.Warning.ObjectsNotFound.txt",
						metadataType, metadataSearch), MessageUtil.WARNING_TYPE);
				_rc |= MetadataDeployment.RETURN_CODE_WARNING;
			} else {
				String metadataId = null;

				//strip out the id from <Objects><blah Id="67"></blah></Objects>
				int start = serverXML.indexOf("Id=\"");
				// If the response has no Id attribute, start is -1 and this search begins at index
				// 3. The start check below then leaves metadataId null. Only the first Id in the
				// response is used.
				int end = serverXML.indexOf('\"',start+4);
				if(start > -1 && end > -1) {
					metadataId = serverXML.substring(start+4, end);
				}

				//read in the contents of the original extract metadata xml file
				String xml = getFileContents(extractXML);
				//transform the xml
				String deleteXML = transformExtractedXML(xml, metadataType, metadataId, reposId);
				// The response is kept so createReport can write it. It stays null until a delete
				// request has been sent.
				m_DeletedXML = MetadataUtility.DoRequest(_factory, deleteXML);
			}
		} else {
			xpathDelete(extractXML, repositoryName);
		}
	}

	/**
	 * 
	 * Use XPath to find each top level metadata object from the extract metadata file and
	 * then map it to the Id of the object retrieved from the metadata server.
	 * 
	 * @param extractXML
	 * @param repositoryName
	 * @throws DeploymentException
	 * @throws IOException
	 */
	public void xpathDelete(File extractXML, String repositoryName) 
	throws DeploymentException, IOException {
		String reposId = null;
		try {
			reposId = _factory.getRepositoryUtil().getRepositoryIDFromName(repositoryName);
		} catch (MdException e) {
			throw new DeploymentException(e);
		}

		String xml = getFileContents(extractXML);
		// The nodes are collected first and the server is queried afterwards, so a malformed file
		// fails before any lookup is made.
		List<ExtractInformation> searchCriteria = new ArrayList<ExtractInformation>();
		List<DeleteInformation> searchIds = new ArrayList<DeleteInformation>();

		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();

		String metadataType = null;
		String search = null;
		String publicType = null;
		String extractTemplate = null;

		try {
			InputSource is = new InputSource(new StringReader(xml));
			// Each element child of DeployMap/Objects names a metadata type, and its Search
			// attribute is required.
			String xpathExpression = "/ExtractMetadata/Metadata/DeployMap/Objects/*";
			NodeList nodes = (NodeList)xpath.evaluate(xpathExpression, is, XPathConstants.NODESET);
			for(int i = 0; i< nodes.getLength(); i++) {
				Node n = nodes.item(i);
				metadataType = n.getNodeName();
				search = (String)xpath.evaluate("@Search", n, XPathConstants.STRING);
				if(null == search || search.trim().length() == 0) {
					throw new DeploymentException("Unable to find Search attribute for node: " + n + ". The metadata file is incorrectly structured.");
				}
				publicType = (String)xpath.evaluate("@PublicType", n, XPathConstants.STRING);
				extractTemplate = (String)xpath.evaluate("@ExtractTemplate", n, XPathConstants.STRING);
				// An XPath string of a missing attribute is "", never null. ExtractTemplate is
				// therefore required only when PublicType is non-blank.
				if(publicType.trim().length() != 0 && (null == extractTemplate || extractTemplate.trim().length() == 0)) 
					throw new DeploymentException("Unable to find ExtractTemplate attribute for node: " + n + ". The metadata file is incorrectly structured.");

				searchCriteria.add(new ExtractInformation(metadataType, publicType, search, extractTemplate));
			} 

			for(ExtractInformation ei : searchCriteria) {
				metadataType = ei.getMetadataType();
				publicType = ei.getPublicType();
				search = ei.getSearch();

				String serverXML = MetadataUtility.getMetadataObjects(_factory, metadataType, search, reposId);
				//if the server xml does not contain an Id... then the object specified does not exist; warn and skip it.
				if(serverXML.length()<="<Objects/>".length()) {
					MessageUtil.printMessage(bundle.messageString("ExtractMetadata.Warning.ObjectsNotFound.txt",
							metadataType, search), MessageUtil.WARNING_TYPE);
					_rc |= MetadataDeployment.RETURN_CODE_WARNING;
				} else {
					//parse the server response as its own input source and read the Id of the object
					InputSource serverSource = new InputSource(new StringReader(serverXML));
					// When the search matches several objects, the string value is taken from the
					// first one only. When nothing matches, id is "".
					String id = (String)xpath.evaluate("/Objects/" + metadataType + "/@" + "Id", serverSource, XPathConstants.STRING);

					// Objects that were not found are left out, so searchIds may be empty. The
					// request then carries an empty Metadata element.
					searchIds.add(new DeleteInformation(metadataType, publicType, id, ei.getTemplate()));
				}
			}

		} catch(Exception e) {
			// The DeploymentExceptions thrown above for malformed nodes are also caught here and
			// wrapped again.
			throw new DeploymentException(e);
		}

		//remove all the other junk not part of our desired xpath. 
		//then write it out to the server.
		String deleteXML = domTransformExtractedXML(xml, searchIds, reposId);
		m_DeletedXML = MetadataUtility.DoRequest(_factory, deleteXML);
	}

	/**
	 * 
	 * Create a delete_report.html file
	 */
	public void createReport() {
		createReport("delete_report.html");
	}

	/**
	 * Create a delete report
	 * @param fileName the name of the file to name the report
	 */
	public void createReport(String fileName) {
		// No report is written until a delete has stored a server response.
		if(m_DeletedXML!=null) {
			Report rep = new Report(fileName, m_DeletedXML);
			rep.writeToFile();
		}
	}

	/**
	 * Converts the extracted XML to DeleteXML
	 * 1) replaces ExtractXML with DeleteXML
	 * 2) replaces ReposId
	 * 3) Deletes metadata object
	 * 4) sets flags
	 *
	 * @param input the XML that is to be modified
	 * @param metadataType the type of the metadata object that we are deleting
	 * @param metadataId
	 * @param reposId
	 * @return Returns the XML as a String
	 */
	private String transformExtractedXML(String input, String metadataType, String metadataId, String reposId) {
		//TODO: Use DOM or at least XPath
		StringBuffer sb = new StringBuffer(input);

		// replace action from extract to delete
		// This will protect us from times we do not have ExtractMetadata
		int index = sb.indexOf("ExtractMetadata");
		if (index > -1) {
			sb.replace(index, index + "ExtractMetadata".length(), "DeleteMetadata");
			//NOTE: We've found this on the lastIndex so that we do not break on
			//<ExtractMetadata></ExtractMetadata>
			int lastIndex = sb.lastIndexOf("ExtractMetadata");
			// lastIndex is -1 when the name appeared only once, for example in a self-closing
			// root.
			if (lastIndex > index) {
				sb.replace(lastIndex, lastIndex + "ExtractMetadata".length(), "DeleteMetadata");
			}
		}

		// insert DeleteMetadata fragment	
		int metadataStartIndex = sb.indexOf("<Metadata>");
		int metadataEndIndex = sb.indexOf("</Metadata>");
		if (metadataStartIndex > -1 && metadataEndIndex > -1) {
			String templateName = null;
			String extractTemplateStartTagStr = "<ExtractTemplate ";
			// Only the first <ExtractTemplate tag is read. TemplateName is tried before Type.
			int extractTemplateIndex = sb.indexOf(extractTemplateStartTagStr);
			if(extractTemplateIndex > -1) {
				int endExtractTemplateIndex = sb.indexOf(">", extractTemplateIndex + extractTemplateStartTagStr.length());
				if(endExtractTemplateIndex > -1) {
					String extractTemplateStartStr = sb.substring(extractTemplateIndex, endExtractTemplateIndex);
					int templateNameIndex = extractTemplateStartStr.indexOf("TemplateName");
					if(templateNameIndex == -1) templateNameIndex = extractTemplateStartStr.indexOf("Type");
					if(templateNameIndex > -1) {
						// If no opening quote is found, the second search starts at 0. The check
						// below still rejects that case.
						int firstQuoteIndex = extractTemplateStartStr.indexOf('\"', templateNameIndex);
						int secondQuoteIndex = extractTemplateStartStr.indexOf('\"', firstQuoteIndex+1);
						if(firstQuoteIndex > -1 && secondQuoteIndex > -1) {
							templateName = extractTemplateStartStr.substring(firstQuoteIndex+1, secondQuoteIndex);
						}
					}
				}
			}
			
			//TODO: Use text bytes to reconstitute ampersand and other quoted attrs
			String delStr = "<" + metadataType + " " + "Id" + "=\"" + 
			metadataId + "\" " + (templateName == null ? "" : "TemplateName=\"" + templateName + "\" ") + "/>";
			// Moving the start past the opening tag keeps both Metadata tags and replaces only
			// their content.
			metadataStartIndex += "<Metadata>".length(); // to get rid of the metadata tag
			sb.replace(metadataStartIndex, metadataEndIndex, delStr);
		}

		// replace Repos Id
		int startReposIdIndex = sb.indexOf("<ReposId>");
		int endReposIdIndex = sb.indexOf("</ReposId>");
		if (startReposIdIndex > -1 && endReposIdIndex > -1) {
			startReposIdIndex += "<ReposId>".length(); //get rid of the ReposId tag
			sb.replace(startReposIdIndex, endReposIdIndex, reposId);
		}

		// replace flags
		int flags = 0x18000404;
		int startFlagsIndex = sb.indexOf("<Flags>");
		int endFlagsIndex = -1;
		// The three spellings <Flags>…</Flags>, <Flags/> and <Flags /> are tried in that order.
		// With none present, start is -1 and end becomes 8, so the check below skips the
		// replacement.
		if(startFlagsIndex == -1) {
			startFlagsIndex = sb.indexOf("<Flags/>");
			if(startFlagsIndex == -1) {
				startFlagsIndex = sb.indexOf("<Flags />");
				endFlagsIndex = startFlagsIndex + "<Flags />".length();
			} else {
				endFlagsIndex = startFlagsIndex + "<Flags/>".length();
			}
		} else {
			endFlagsIndex = sb.indexOf("</Flags>") + "</Flags>".length();
		}

		if (startFlagsIndex > -1 && endFlagsIndex > -1) {
			String flagsStr = "<Flags>" + flags + "</Flags>";
			sb.replace(startFlagsIndex, endFlagsIndex, flagsStr);
		}
		return sb.toString();
	}

	/**
	 * Transforms the input XML from an ExtractMetadata to a DeleteMetadata file with the appropriate search criteria.
	 * <p>
	 * The input document MUST contain a full ExtractMetadata construction. 
	 * </p>
	 * @param input the XML to transform
	 * @param information the list of IDs that should be placed in the search map
	 * @return the XML describing the deletion metadata command
	 * @throws IOException 
	 */
	private String domTransformExtractedXML(String input, List<DeleteInformation> information, String reposId) 
	throws DeploymentException, IOException {

		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		InputSource is = new InputSource(new StringReader(input));
		Set<String> templateNames = null;

		Node extractMetadataNode;
		Node flagsNode;
		Node metadataNode;
		Node reposIdNode;
		NodeList metadataChildren;
		try {
			// Element names are matched case-sensitively. Flags alone also accepts the lowercase
			// spelling.
			extractMetadataNode = (Node)xpath.evaluate("/ExtractMetadata", is, XPathConstants.NODE);
			flagsNode = (Node)xpath.evaluate("Flags", extractMetadataNode, XPathConstants.NODE);
			if(flagsNode == null) flagsNode = (Node)xpath.evaluate("flags", extractMetadataNode, XPathConstants.NODE);
			metadataNode = (Node)xpath.evaluate("Metadata", extractMetadataNode, XPathConstants.NODE);
			reposIdNode = (Node)xpath.evaluate("ReposId", extractMetadataNode, XPathConstants.NODE);
			metadataChildren = (NodeList)xpath.evaluate("*", metadataNode, XPathConstants.NODESET);
			Node extractTemplates = (Node) xpath.evaluate("Options/ExtractTemplates", extractMetadataNode, XPathConstants.NODE);
			// Either Options/ExtractTemplates/ExtractTemplate or Options/Templates/Template is
			// accepted. Template is tried only when no ExtractTemplate child exists.
			if(extractTemplates == null) extractTemplates = (Node)xpath.evaluate("Options/Templates", extractMetadataNode, XPathConstants.NODE);
			if(extractTemplates != null) {
				NodeList extractTemplateList = (NodeList)xpath.evaluate("ExtractTemplate", extractTemplates, XPathConstants.NODESET);
				if(extractTemplateList.getLength() == 0) extractTemplateList = (NodeList)xpath.evaluate("Template", extractTemplates, XPathConstants.NODESET);
				if(extractTemplateList!=null) {
					// templateNames stays null when there is no templates element, and then no
					// TemplateName attribute is written.
					templateNames = new HashSet<String>();
					for(int i = 0; i<extractTemplateList.getLength(); i++) {
						NamedNodeMap attrs = extractTemplateList.item(i).getAttributes();
						if(attrs!=null) {
							Node type = attrs.getNamedItem("Type");
							// Here Type is read before TemplateName, while transformExtractedXML
							// tries TemplateName first.
							if(type == null) type = attrs.getNamedItem("TemplateName");
							if(type!=null)
								templateNames.add(type.getNodeValue());
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to properly parse xml via XPath", e);
		} 

		// The parsed document is reused, so every part of the extract file that is not touched
		// below, such as Options, is kept in the request.
		Document doc = metadataNode.getOwnerDocument();

		// rename the root element in place instead of rebuilding the document
		doc.renameNode(extractMetadataNode, null, "DeleteMetadata");

		//remove all children created in root
		for(int i = 0; i < metadataChildren.getLength(); i++) {
			metadataNode.removeChild(metadataChildren.item(i));
		}

		//Reverse map so that top level objects are deleted LAST... so that components are deleted first and then the top level components.
		Collections.reverse(information);
		boolean templateFound = false;
		for(DeleteInformation info : information) {
			Element e = doc.createElement(info.getMetadataType());
			e.setAttribute("Id", info.getId());
			String templateName = info.getTemplateName();
			// TemplateName is written only when the name is among the templates declared in the
			// file.
			if(templateName!=null && templateNames!=null && templateNames.contains(templateName)) {
				e.setAttribute("TemplateName", templateName);
				templateFound = true;
			}
			metadataNode.appendChild(e);
		}

		// replace flags
		int flags = 0x18000400;
		if(templateFound) {
			flags |= 0x00000004;
		}

		// When the root has no Flags element, one is appended as its last child.
		if(flagsNode == null) flagsNode = extractMetadataNode.appendChild(doc.createElement("Flags"));
		flagsNode.setNodeValue(String.valueOf(flags));
		flagsNode.setTextContent(String.valueOf(flags));

		// the objects are deleted from the target repository
		if(reposIdNode != null) reposIdNode.setTextContent(reposId);

		StringWriter sw = new StringWriter();
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			// The identity transformer serializes the modified document unchanged.
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(sw);
			transformer.transform(source, result);
		} catch(Exception e) {
			throw new DeploymentException(e);
		}
		return sw.toString();
	}

	/**
	 * Simple Data Structure representing the extract options. 
	 */
	class ExtractInformation {
		private String metadataType;
		private String publicType;
		private String search;
		private String template;

		public ExtractInformation(String metadataType, String publicType, String search, String template) {
			this.metadataType = metadataType;
			this.publicType = publicType;
			this.search = search;	
			this.template = template;
		}

		public String getMetadataType() { return metadataType; }
		public String getPublicType() { return publicType; }
		public String getSearch() { return search; }
		public String getTemplate() { return template; }
	}

	/**
	 * One object to delete: its type, the Id resolved on the server, and the template name from
	 * the extract file.
	 */
	class DeleteInformation {
		private String metadataType;
		private String publicType;
		private String id;
		private String template;

		public DeleteInformation(String metadataType, String publicType, String id, String template) {
			this.metadataType = metadataType;
			this.publicType = publicType;
			this.id = id;
			this.template = template;
		}

		public String getMetadataType() { return metadataType; }
		public String getPublicType() { return publicType; }
		public String getId() { return id; }
		public String getTemplateName() { return template; }
	}

}
