/*
 * Turns an extracted metadata XML request into a deployment request and submits it through the
 * metadata factory. Before sending, a deployment builds the source-to-target repository map (given
 * by the caller, read from a deploy map, or auto-mapped) and may fill in Deploy_Id and Deploy_Name
 * on repository and connection-point entries. It then rewrites ReposId elements to ToReposId,
 * renames the ExtractMetadata request to DeployMetadata and may set a security-exclusion flag. One
 * mapping path delegates to DeploymentMapping, the other edits a cached DOM of the DeployMap
 * section directly. The repository map, the cached deploy document and the auto-map failure flag
 * are shared across these steps, so mapRepositories, removeSecurity and validateMetadata must be
 * called before a deploy call, and createReport and getDeployedObjects read the response only
 * after one.
 */
package com.ralnoro.management.deployment;

import com.ralnoro.management.deployment.validate.DeploymentValidation;
import com.ralnoro.management.deployment.validate.ValidationException;
import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;
import com.ralnoro.workspace.WorkspaceFile;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DeployMetadata extends AbstractDeployment {

	// decimal 524288 equals hex 80000
	public static final int OMI_EXCLUDE_SECURITY = 524288;

	// auto mapping states
	public static final int AUTOMAP_OFF_STATE = 0; // no auto mapping
	public static final int AUTOMAP_OVERRIDE_STATE = 1; // override existing Deploy_Id values
	/**
	 * In the DOM path (parseDeployMap) this state maps an entry only when its Deploy_Id attribute
	 * exists and is empty, whereas the DeploymentMapping path maps a connection point whose target
	 * id is null.
	 */
	public static final int AUTOMAP_IFNECESSARY_STATE = 2; // only fill in null Deploy_Id values

	/**
	 * Group 2 captures the repository id; matching ignores case, so a lower-case reposid element
	 * is rewritten too.
	 */
	private static final Pattern reposIDPattern = Pattern.compile("(<ReposId>)([0-9a-zA-Z.$]+)(</ReposId>)", Pattern.CASE_INSENSITIVE);

	/**
	 * Keys are source repository ids or, until validateRepositoryMap or setTargetRepositoryID
	 * resolves them, repository names; values are target ids or names in the same way.
	 */
	private Map<String, String> m_RepositoryMapping = null;
	/**
	 * Set to true only by validateMetadata and read only by deploy(File, File, int).
	 */
	private boolean m_Validate = false;
	private String m_ValidationXML;
	private boolean _removeSecurity = false;
	/**
	 * Stays null until autoMapConnectionPoints(File, File, int) has run.
	 */
	private List _topLevelObjects = null;
	/**
	 * Offset of the ToReposId written by updateRepositoryIDinExtractFile; addSecurityFlag searches
	 * for <flags> from here. It is set only there, so it keeps its value across later deploy calls
	 * on the same object.
	 */
	private int _repositoryIndex = -1;

	private String m_ExtractXML = null;
	private String m_ModifiedDeployXML;
	private String m_DeployedXML;
	private File m_DeployFile = null;
	/**
	 * Parsed DeployMap document, shared by parseDeployMap, setTargetRepositoryID and
	 * getRepositoryIDFromDeployFile so that attribute edits made by one are seen by the others.
	 */
	private Document m_DeployDoc = null;
	/**
	 * Set when no repository mapping can be found or a connection point names an unmapped
	 * repository; deploy(File, File, int) skips validation and submission while it is true.
	 */
	private boolean m_bAutoMapFailed = false;


	public DeployMetadata(MdFactory factory)
	{
		super(factory);
	}

	public DeployMetadata(IOMI connection) throws RemoteException, MdException
	{
		setOMRConnection(connection);
	}

	public DeployMetadata(WorkspaceFile file) throws RemoteException, MdException
	{
		m_WorkspaceFile = file;
	}

	/**
	 * Only stores the connection details in inherited fields; no connection is made here.
	 */
	public DeployMetadata(String host, String port, String user, String password) throws RemoteException, MdException
	{
		m_Host = host;
		m_Port = port;
		m_User = user;
		m_Password = password;
	}


	public void initialize() throws DeploymentException, RemoteException
	{
		// A handle already set, for instance by the IOMI constructor, is kept, so calling
		// initialize again does not open a second connection.
		if (m_ConnectionHandle == null)
		{
			//  creating the connection here will allow this connection to be reused for the life of this DeployMetadata object
			makeOMRConnection();
		}
	}

	/**
	 * Clearing the repository map means the next deploy maps repositories again unless
	 * mapRepositories is called; a map passed to mapRepositories(Map) is cleared in the caller's
	 * hands too, since it is held by reference.
	 */
	public void dispose() throws RemoteException
	{
		super.dispose();
		m_ExtractXML = null;
		m_ModifiedDeployXML = null;
		m_DeployedXML = null;
		m_DeployFile = null;
		if (m_RepositoryMapping != null)
		{
			m_RepositoryMapping.clear();
			m_RepositoryMapping = null;
		}
	}

	public List getTopLevelObjects()
	{
		return _topLevelObjects;
	}

	public void removeSecurity(boolean remove)
	{
		_removeSecurity = remove;
	}

	public void validateMetadata(File validationFile) throws IOException
	{
		m_Validate = true;
		// Only the file contents are kept; they are compared later against the auto-mapped extract
		// in deploy(File, File, int).
		m_ValidationXML = getFileContents(validationFile);
	}

	/**
	 * This method will deploy without automatically mapping any connection
	 * points.
	 * @param inputFile
	 * @param deployFile
	 * @throws DeploymentException
	 * @throws IOException
	 */
	public void deployOnly(File inputFile, File deployFile) throws DeploymentException, IOException
	{
		deploy(inputFile, deployFile, AUTOMAP_OFF_STATE);
	}

    /**
     * This method will automatically map only those connection points with no
     * Deploy_Id values to all matching metadata objects found in the target
     * repository(s).
     * @param inputFile
     * @param deployFile
     * @throws DeploymentException
     * @throws IOException
     */
	public void deploy(File inputFile, File deployFile) throws DeploymentException, IOException
	{
		deploy(inputFile, deployFile, AUTOMAP_IFNECESSARY_STATE);
	}

	public void deploy(File inputFile, int autoMapState) throws DeploymentException, IOException
	{
		String xml = getFileContents(inputFile);
		deploy(xml, autoMapState);
	}

	/**
	 * Unlike the file-based deploy, this path runs no validation, never writes a deploy file and
	 * ignores the failure flag, so a mapping failure reaches the caller only as a thrown
	 * exception.
	 */
	public void deploy(String inputXML, int autoMapState) throws DeploymentException, RemoteException
	{
		String extractXML = autoMapConnectionPoints(inputXML, autoMapState);
		String modifiedExtractXML = transformExtractedXML(extractXML);
		// The server response is kept for createReport and getDeployedObjects.
		m_DeployedXML = MetadataUtility.DoRequest(_factory, modifiedExtractXML);
		extractXML = null;
		modifiedExtractXML = null;
	}

	/**
	 * This method will deploy the XML input using the parameters in the deploy
	 * file. The algorithm employed to perform the deployment is dependent upon
	 * the value of the state flag. The options allow for any or all of the
	 * following behaviors:<br>
	 * 1) Validating the source and target metadata objects prior to deployment.<br>
	 * 2) Instructing the automapper to override existing connection point Deploy_Id values.<br>
	 * 3) Instructing the automapper to fill in connection point if Deploy_Id attribute values are not found.<br><br>
	 * See supported public static final fields for available automapping states.
	 */
	public void deploy(File inputFile, File deployFile, int autoMapState) throws DeploymentException, IOException
	{
		String updatedExtractXML = autoMapConnectionPoints(inputFile, deployFile, autoMapState);

        if (! m_bAutoMapFailed)
        {
            if (m_Validate)
            {
                // direct comparison of extracted metadata to target repository specified in deploy file
                DeploymentValidation validate = new DeploymentValidation(_factory, updatedExtractXML, m_ValidationXML);
                // The validator receives the repository map after auto-mapping has resolved it, so
                // names given to mapRepositories have become ids by this point.
                validate.setRepositoryMapping(m_RepositoryMapping);
                if (! validate.validateXML())
                {
                    // Throwing here stops the deployment before anything is sent to the server.
                    throw new ValidationException(bundle.getString("DeployMetadata.Error.Validation.txt"));
                }
            }
            String deployXML = transformExtractedXML(updatedExtractXML);

            m_DeployedXML = MetadataUtility.DoRequest(_factory, deployXML);
        }
	}

	/**
	 * Shared by the File and String overloads. It clears the failure flag, then either checks a
	 * caller-supplied map and pushes it into the mapping, or lets the mapping discover
	 * repositories and adopts its map.
	 */
	private String autoMapConnectionPoints(DeploymentMapping mapping, int autoMapState) throws DeploymentException
	{
		m_bAutoMapFailed = false;
		if (m_RepositoryMapping != null)
		{
			validateRepositoryMap(mapping);
			mapping.setTargetRepositoryIDs(m_RepositoryMapping);
		}
		else
		{
			mapping.autoMapRepositories();
			m_RepositoryMapping = mapping.getRepositoryMap();
		}

		// An empty map is fatal even for AUTOMAP_OFF_STATE, because ReposId rewriting needs at
		// least one target repository.
		if (m_RepositoryMapping.size() == 0)
		{
			String msg = bundle.getString("DeployMetadata.Warning.NoReposMapping.txt");
			MessageUtil.printMessage(msg, MessageUtil.ERROR_TYPE);
			m_bAutoMapFailed = true;
			throw new DeploymentException(msg);
		}
		List connectionPoints = mapping.getConnectionPoints();
		Iterator iter = connectionPoints.iterator();
		while (iter.hasNext())
		{
			ConnectionPoint pt = (ConnectionPoint) iter.next();

            // only allow active connection points to participate in auto mapping
			if (pt.isActive())
			{
			    if (autoMapState == AUTOMAP_OVERRIDE_STATE)
                {
                    mapping.autoMapConnectionPoint(pt);
                }
			    else if (autoMapState == AUTOMAP_IFNECESSARY_STATE && pt.getTargetObjectID() == null)
                {
                    // allow auto mapping of connection points that have not already been mapped
                    mapping.autoMapConnectionPoint(pt);
                }
            }
        }
		String updatedExtractXML = mapping.getUpdatedExtractString();
		// The mapping's updated extract still carries source ReposId values; each one that has a
		// target in the map becomes a ToReposId here.
		return replaceRepositoryID(updatedExtractXML);
	}

	public String autoMapConnectionPoints(File extractXML, File deployFile, int autoMapState) throws DeploymentException, IOException
	{
		DeploymentMapping mapping = new DeploymentMapping(_factory, extractXML, deployFile);
		String updatedExtractXML = autoMapConnectionPoints(mapping, autoMapState);
		// Kept so callers can read getTopLevelObjects after a deploy.
		_topLevelObjects = mapping.getTopLevelObjects();
		if (autoMapState != AUTOMAP_OFF_STATE)
		{
			// The updated deploy map is written back only when auto-mapping ran and quiet mode is
			// off; only the deploy file's name, not its directory, is passed to DeployFile.
			if (! isQuiet())
			{
				String deploy_xml = mapping.getUpdatedDeployMapString();

				if (isEncodingPasswords())
				{
					// Passwords are encoded in the copy written to disk, while the returned
					// request XML has them decoded below.
					deploy_xml = handlePasswords(deploy_xml, true);
				}
				DeployFile df = new DeployFile(deployFile.getName(), deploy_xml);
				df.createDeployFile();
				df.writeToFile();
			}
		}

		if (isEncodingPasswords())
		{
			return handlePasswords(updatedExtractXML, false);
		}
		else
		{
			return updatedExtractXML;
		}
	}

	public String autoMapConnectionPoints(String extractXML, int autoMapState) throws DeploymentException, RemoteException
	{
		if (autoMapState == AUTOMAP_OFF_STATE)
		{
			// With mapping off no DeploymentMapping is built, and only the first RepositoryBase
			// entry carrying a Deploy_Id is applied, by text editing.
			return updateRepositoryIDinExtractFile(extractXML);
		}
		DeploymentMapping mapping = new DeploymentMapping(_factory, extractXML);
		return autoMapConnectionPoints(mapping, autoMapState);
	}


	//  the parameters for the deployment of the items found in the XML file are found in the
	//  deploy file
	private void autoMap(String inputXML, File deployFile, int state) throws DeploymentException, IOException
	{
		// Common expression used for this method
		Pattern deployMapPattern = Pattern.compile("<DeployMap>(.*)</DeployMap>", Pattern.CASE_INSENSITIVE);

		// Dropping the cached document forces getDeployDocument to re-read the deploy map from
		// this deploy file or, if it is null, from this extract.
		m_ExtractXML = inputXML;
		m_DeployFile = deployFile;
		m_DeployDoc = null;
		m_bAutoMapFailed = false;

		// Without a caller-supplied map the targets come from the deploy file's RepositoryBase
		// entries; a missing deploy file prints an error and leaves the map empty, which ends this
		// call as a failure.
		if (m_RepositoryMapping == null || m_RepositoryMapping.size() == 0)
		{
			if (m_RepositoryMapping == null)
			{
				m_RepositoryMapping = new HashMap<String, String>();
			}
			getRepositoryIDFromDeployFile(true);
			if (m_RepositoryMapping.size() == 0)
			{
				MessageUtil.printMessage(bundle.getString("DeployMetadata.Warning.NoReposMapping.txt"), MessageUtil.ERROR_TYPE);
				m_bAutoMapFailed = true;
				return;
			}
		}
		else
		{
			// A caller-supplied map has its names resolved against the deploy document; a failure
			// is recorded, but the DeployMap is still rewritten and stored below.
			if (! setTargetRepositoryID())
				m_bAutoMapFailed = true;
		}

		StringBuffer xmlBuffer = new StringBuffer(inputXML.length());
		int count = 0;

		// Because the pattern has no DOTALL flag, only a DeployMap that opens and closes on one
		// line matches, and each match is replaced by the whole serialized deploy document
		// returned by parseDeployMap.
		Matcher m = deployMapPattern.matcher(inputXML);
		while (m.find())
		{
			String modifiedDeployMap = parseDeployMap(state);
			// Dollar signs are written as character references.
			if (modifiedDeployMap.indexOf('$') > -1)
			{
				modifiedDeployMap = MetadataUtility.removeDollarSignsFromString(modifiedDeployMap);
			}
			// Quoted, so that appendReplacement keeps a backslash as it is.
			m.appendReplacement(xmlBuffer, Matcher.quoteReplacement(modifiedDeployMap));
			count++;
		}
		m.appendTail(xmlBuffer);
		// The rewritten XML is stored in m_ModifiedDeployXML; the extract itself is not sent from
		// this method.
		m_ModifiedDeployXML = replaceRepositoryID(xmlBuffer.toString());

		if (! m_bAutoMapFailed && state != AUTOMAP_OFF_STATE)
		{
			if (! isQuiet())
			{
				String deploy_xml = m_ModifiedDeployXML;

				if (isEncodingPasswords())
				{
					deploy_xml=handlePasswords(deploy_xml, true);
				}

				DeployFile df = new DeployFile(m_DeployFile.getName(), deploy_xml);
				df.createDeployFile();
				df.writeToFile();
			}
		}
	}

	public void autoMap(File inputFile, File deployFile, int state) throws DeploymentException, IOException
	{
		String xml = getFileContents(inputFile);
		autoMap(xml, deployFile, state);
	}

	/**
	 * Expects "source=target" pairs separated by commas, trimming around each side; "S1=T1, S2 =
	 * T2, junk" gives {S1=T1, S2=T2}. Tokens without '=' are dropped, a repeated source keeps its
	 * last target, and the previous map is replaced.
	 */
	public void mapRepositories(String repos)
	{
		StringTokenizer st = new StringTokenizer(repos, ",");
		m_RepositoryMapping = new HashMap<String, String>(st.countTokens());
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			int index = token.indexOf("=");
			if (index > -1)
			{
				String source = token.substring(0, index).trim();
				String target = token.substring(index + 1, token.length()).trim();
				m_RepositoryMapping.put(source, target);
			}
		}
	}

	public void mapRepositories(Map reposMap)
	{
		// Stored by reference, so later name resolution and dispose modify the caller's map.
		m_RepositoryMapping = reposMap;
	}

	public void createReport()
	{
		createReport("deployment_report.html");
	}

	public void createReport(String fileName)
	{
		// Before a deploy there is no response, and no report is written.
		if (m_DeployedXML != null)
		{
			Report rep = new Report(fileName, m_DeployedXML);
			rep.writeToFile();
		}
	}

	public Map getDeployedObjects()
	{
		DeployOutputParser parser = new DeployOutputParser();
		try
		{
			parser.parse(m_DeployedXML);
		}
		catch (SAXException sax) {}
		return parser.getDeployedObjectsMap();
	}

	/**
	 * Edits the cached deploy document in place according to the auto-map state and returns it
	 * serialized; with no document it returns an empty string.
	 */
	private String parseDeployMap(int automap_state) throws DeploymentException
	{
		String returnXML = "";
		Document doc = getDeployDocument();
		if (doc != null)
		{
			Node n;
			Node childNode;
			NodeList childList;
			Node node = doc.getFirstChild();

			// With mapping off the document is returned unedited, and its passwords are not
			// decoded.
			if (automap_state == AUTOMAP_OFF_STATE)
			{
				return MetadataUtility.createXMLStringForNode(node);
			}
			NodeList deployList = doc.getElementsByTagName("DeployMap");
			for (int k = 0; k < deployList.getLength(); k++)
			{
				n = deployList.item(k);
				NodeList myNodeList = n.getChildNodes();
				int length = myNodeList.getLength();
				for (int i = 0; i < length; i++)
				{
					childNode = myNodeList.item(i);

					// Only ReposMap and Connections children of a DeployMap, in any letter case,
					// carry entries to map.
					if (childNode.getNodeType() == Node.ELEMENT_NODE &&
					   (childNode.getNodeName().equalsIgnoreCase("ReposMap") ||
					    childNode.getNodeName().equalsIgnoreCase("Connections")))
					{
						childList = childNode.getChildNodes();
						int len = childList.getLength();
						for (int j = 0; j < len; j++)
						{
							Node grandChild = childList.item(j);
							// Text and comment nodes have no attributes, so whitespace between
							// elements is skipped here.
							NamedNodeMap nodeMap = grandChild.getAttributes();
							if (nodeMap != null)
							{
								if (automap_state == AUTOMAP_OVERRIDE_STATE)
								{
									autoMapNode(grandChild, nodeMap, childNode.getNodeName());
								}
								else if (automap_state == AUTOMAP_IFNECESSARY_STATE)
								{
									// An entry lacking a Deploy_Id attribute altogether is not
									// mapped in this state; only a present but empty value is
									// filled in.
									if (nodeMap.getNamedItem("Deploy_Id") != null)
									{
										if (nodeMap.getNamedItem("Deploy_Id").getNodeValue().length() == 0)
										{
									        // value is blank, so set
									        autoMapNode(grandChild, nodeMap, childNode.getNodeName());
								        }
									}
								}
							}
						}
					}
				}
			}
			returnXML = MetadataUtility.createXMLStringForNode(node);
			// The deploy document keeps encoded passwords on disk, but the XML spliced into the
			// request needs them in plain form.
			if (isEncodingPasswords())
			{
				return handlePasswords(returnXML, false);
			}
		}
		return returnXML;
	}

	/**
	 * encode indicates whether the method is trying to encode (true) or decode
	 * (false) the passwords.
	 */
	private String handlePasswords(String inputString, boolean encode)
	{
		String pass = "Password=\"";
		StringBuffer sb = new StringBuffer(inputString);
		int index = -1;
		int startIndex = 0;
		int passStart;
		int passEnd;
		while ((index = sb.indexOf(pass, startIndex)) > -1)
		{
			passStart = index + pass.length();
			passEnd = sb.indexOf("\"", passStart);
			String password = sb.substring(passStart, passEnd);
			if (password.length() > 0)
			{
				String pwd = null;
				if (encode && (! password.startsWith("{sas001")))
				{
					try
					{
						pwd = SasPasswordString.encode("sas001", password);
					}
					catch (SasPasswordEncodingException sps)
					{
						MessageUtil.printStackTrace(sps);
					}
				}
				else if ((! encode) && password.startsWith("{sas001"))
				{
					try
	                {
	                    pwd = SasPasswordString.decode(password);
	                    pwd = MetadataUtility.cleanStringForXML(pwd);
	                }
	                catch (SasPasswordEncodingException sps)
	                {
	                    MessageUtil.printStackTrace(sps);
	                }
				}
				if (pwd != null)
				{
					sb.replace(passStart, passEnd, pwd);
				}
			}
			index = -1;
			// Resuming at the start of the value is enough to move past this match, because the
			// matched Password=" text lies before it.
			startIndex = passStart;
		}
		return sb.toString();
	}

	//  parentNode is the name of the parent element:  Connections or ReposMap
	private void autoMapNode(Node node, NamedNodeMap nodeMap, String parentNode) throws DeploymentException
	{
		String sourceID=null;
		String serverXML = "";
		if (parentNode.equalsIgnoreCase("ReposMap"))
		{
			sourceID = nodeMap.getNamedItem("Id").getNodeValue();
			//  if the source repository is already mapped, then don't attempt to map it again
			if (m_RepositoryMapping.containsKey(sourceID))
			{
				return;
			}
			String search;
			if (nodeMap.getNamedItem("Search") != null &&
				nodeMap.getNamedItem("Search").getNodeValue() != null)
			{
				search = nodeMap.getNamedItem("Search").getNodeValue();
			}
			else
			{
				search = nodeMap.getNamedItem("Name").getNodeValue();
			}
			serverXML = MetadataUtility.getRepositories(_factory, search, false);
			// A response of ten characters or fewer is taken to mean no repository matched, so the
			// entry stays unmapped and only a warning is printed.
			if (serverXML.length() <= 10)
			{
				MessageUtil.printMessage(bundle.getString("DeployMetadata.Warning.NoObjects.txt"), MessageUtil.WARNING_TYPE);
				return;
			}
			setDeployAttributes(node, serverXML);
			if (sourceID != null)
			{
				m_RepositoryMapping.put(sourceID, node.getAttributes().getNamedItem("Deploy_Id").getNodeValue());
			}
		}
		else if (parentNode.equalsIgnoreCase("Connections"))
		{

			// check ConnectionPoint@Deploy_Action
			Node action = nodeMap.getNamedItem("Deploy_Action");
			if (action != null && action.getNodeValue().equalsIgnoreCase("Ignore"))
			{
				return;
			}

			//  find appropriate repository id from the Connections@ID attribute
			String id = nodeMap.getNamedItem("Id").getNodeValue();

			// The source repository key is built from the part of the connection point's Id before
			// the first dot, so an Id "X1.Y2" looks up "A0000001.X1" in the repository map.
			String sourceRepos = "A0000001." + id.substring(0,id.indexOf('.'));
			String targetRepos = (String)m_RepositoryMapping.get(sourceRepos);

			// An unmapped source repository is fatal: the failure flag is set and the deployment
			// is aborted by the exception.
			if (targetRepos == null)
			{
				String msg = bundle.getString("DeployMetadata.Warning.NoReposMapping.txt");
				MessageUtil.printMessage(msg, MessageUtil.ERROR_TYPE);
				m_bAutoMapFailed = true;
				throw new DeploymentException(msg);
			}

			String type = node.getNodeName();
			String search = nodeMap.getNamedItem("Search").getNodeValue();

			serverXML = MetadataUtility.getMetadataObjects(_factory, type, search, targetRepos);
			if (serverXML.length() <= 10)
			{
				// A ConnectionAction attribute decides, through checkConnectionAction, what
				// happens when nothing matched, using ConnectionMessage when it is non-empty and a
				// default message naming the element type otherwise.
				if (nodeMap.getNamedItem("ConnectionAction") != null)
				{
					//  we have to check to make sure that the string is not empty
					if (nodeMap.getNamedItem("ConnectionMessage") == null ||
						nodeMap.getNamedItem("ConnectionMessage").getNodeValue().length() == 0)
					{
						checkConnectionAction(nodeMap.getNamedItem("ConnectionAction").getNodeValue(),
												 bundle.messageString("DeployMetadata.Connection.Default.txt", type));
					}
					else
					{
						checkConnectionAction(nodeMap.getNamedItem("ConnectionAction").getNodeValue(),
												 nodeMap.getNamedItem("ConnectionMessage").getNodeValue());
					}
				}
			}
			setDeployAttributes(node, serverXML);
		}
	}

	/**
	* Pattern matcher to strip out id and name attributes from OMI xml response string.
	 */
	private Node setDeployAttributes(Node node, String xml)
	{
		int count = 0;
		Matcher m = attributesPattern.matcher(xml);
		while (m.find())
		{
			if (count > 0)
			{
				MessageUtil.printMessage(
					bundle.messageString("DeployMetadata.Warning.ConnectionPoints.txt",node.getNodeName()),
					MessageUtil.WARNING_TYPE);
				break;
				//  don't add these attributes if multiple connection points were found
				//  this occurs when the connection point matches more than one metadata object.
			}
			else
			{
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					((Element)node).setAttribute("Deploy_Id", m.group(1));
					((Element)node).setAttribute("Deploy_Name", m.group(2));
				}
			}
			count++;
		}
		return node;
	}

	/**
	 * Replaces each <ReposId>x</ReposId> whose x is a key of the repository map with
	 * <ToReposId>y</ToReposId> for its target y, so with {S1=T1} the element <ReposId>S1</ReposId>
	 * becomes <ToReposId>T1</ToReposId>; ids with no mapping are copied unchanged by appendTail.
	 */
	private String replaceRepositoryID(String input)
	{
		Matcher m = reposIDPattern.matcher(input);
		StringBuffer sb = new StringBuffer(input.length());
		String oldReposID;
		String newReposID;
		while (m.find())
		{
			oldReposID = m.group(2);
			newReposID = (String)m_RepositoryMapping.get(oldReposID);

			if (newReposID != null)
			{
				StringBuffer replacement = new StringBuffer();
				replacement.append("<ToReposId>");
				replacement.append(newReposID);
				replacement.append("</ToReposId>");
				m.appendReplacement(sb, replacement.toString());
			}
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Text-based mapping used when auto-mapping is off. Starting from the last DeployMap, it finds
	 * the first self-closing RepositoryBase with a non-empty Deploy_Id and replaces the last
	 * <ReposId> holding that entry's Id with a ToReposId holding the Deploy_Id. At most one
	 * replacement is made; if no entry qualifies, the input is returned as it is.
	 */
	private String updateRepositoryIDinExtractFile(String input)
	{
		int startIndex = input.lastIndexOf("<DeployMap>");
		if (startIndex > -1)
		{
			int index = -1;
			int end;
			String repos;
			while ((index = input.indexOf("<RepositoryBase", startIndex)) > -1)
			{
				end = input.indexOf("/>", index);
				repos = input.substring(index, end);
				String sourceReposID = null;
				// An entry without an Id or a Deploy_Id attribute gives no source or target id.
				int sourceStart = repos.indexOf(" Id=\"");
				if (sourceStart > -1)
				{
					sourceStart += (" Id=\"").length();
					int sourceEnd = repos.indexOf('"', sourceStart);
					sourceReposID = repos.substring(sourceStart, sourceEnd);
				}
				String targetReposID = null;
				int targetStart = repos.indexOf("Deploy_Id=\"");
				if (targetStart > -1)
				{
					targetStart += ("Deploy_Id=\"").length();
					int targetEnd = repos.indexOf('"', targetStart);
					targetReposID = repos.substring(targetStart, targetEnd);
				}
				if (targetReposID != null && targetReposID.length() > 0)
				{
					String s = "<ReposId>" + sourceReposID + "</ReposId>";
					// Searches the whole request, not just the DeployMap, and takes the last
					// occurrence.
					int reposIndex = input.lastIndexOf(s);
					if (reposIndex > -1)
					{
						StringBuffer sb = new StringBuffer(input);
						sb.delete(reposIndex, reposIndex + s.length());
						String target = "<ToReposId>" + targetReposID + "</ToReposId>";
						sb.insert(reposIndex, target);
						// Recorded so addSecurityFlag edits the <flags> that follows this
						// repository id.
						_repositoryIndex = reposIndex;
						return sb.toString();
					}
				}
				startIndex = end;
			}
		}
		return input;
	}

	/**
	 * Resolves names in a caller-supplied map to ids. A source without the prefix is matched
	 * against the names in the mapping's source repository map and replaced by that entry's id,
	 * and an unknown name raises IllegalStateException; a target without the prefix is resolved
	 * through getTargetRepositoryInfo.
	 */
	private void validateRepositoryMap(DeploymentMapping mapping) throws DeploymentException
	{
		String reposPrefix = "A0000001.";

		// The keys are copied to an array first because the loop removes and adds entries in the
		// same map.
		Object[] keys = m_RepositoryMapping.keySet().toArray();
		int length = keys.length;

		for (int index = 0; index < length; index++)
		{
			String source = (String) keys[index];
			String originalSource = source;
			String target = (String) m_RepositoryMapping.get(source);

			if (! source.startsWith(reposPrefix))
			{
				//  find this name in the set of values of the deploy map object
				boolean reposFound = false;
				Map sourceReposMap = mapping.getSourceRepositoryMap();
				Iterator iter = sourceReposMap.entrySet().iterator();
				while (iter.hasNext())
				{
					Map.Entry entry = (Map.Entry) iter.next();
					String value = (String)entry.getValue();
					if (value.equals(source))
					{
						source = (String) entry.getKey();
						reposFound = true;
						break;
					}
				}
				if (source == null || (! reposFound))
				{
					String msg = bundle.getString("AbstractDeployment.NoSourceRepos.txt");
					MessageUtil.printMessage(msg, MessageUtil.ERROR_TYPE);
					throw new IllegalStateException(msg);
				}
			}
			// A target without the prefix is treated as a name and resolved to its id. Whichever side
			// was a name, the entry is then rekeyed from the original source to the resolved source.
			if (! target.startsWith(reposPrefix))
			{
				target =  getTargetRepositoryInfo(target, false);
			}
			m_RepositoryMapping.remove(originalSource);
			m_RepositoryMapping.put(source, target);
		}
	}

	/**
	 * DOM-path counterpart of validateRepositoryMap: source names are matched against
	 * RepositoryBase Name attributes in the deploy document, and target names are resolved to ids
	 * (or target ids to names). Each resolved pair is added to the map and written into the
	 * matching RepositoryBase as Deploy_Id and Deploy_Name. It returns false when there is no
	 * document, a matched entry lacks an Id, or a name is not found.
	 */
	private boolean setTargetRepositoryID() throws DeploymentException
	{
		String reposPrefix = "A0000001.";

		Document doc = getDeployDocument();
		if (doc == null)
			return false;

		// iterate over a copy of the keys, since new mappings are added inside the loop
		Iterator iter = Arrays.asList(m_RepositoryMapping.keySet().toArray()).iterator();
		while (iter.hasNext())
		{
			String source = (String)iter.next();
			String target = (String)m_RepositoryMapping.get(source);
			String targetName = null;

			if (! source.startsWith(reposPrefix))
			{
				boolean reposFound = false;
				//  find this name in the deploy map object
				NodeList list = doc.getElementsByTagName("RepositoryBase");
				for (int i = 0; i < list.getLength(); i++)
				{
					Node node = list.item(i);
					NamedNodeMap map = node.getAttributes();
					String sourceName = map.getNamedItem("Name").getNodeValue();
					if (sourceName.equals(source))
					{
						if (map.getNamedItem("Id") == null)
						{
							MessageUtil.printMessage(bundle.getString("AbstractDeployment.NoReposId.txt"), MessageUtil.ERROR_TYPE);
							return false;
						}
						source = map.getNamedItem("Id").getNodeValue();
						reposFound = true;
						break;
					}
				}
				if (! reposFound)
				{
					MessageUtil.printMessage(bundle.getString("AbstractDeployment.NoSourceRepos.txt"), MessageUtil.ERROR_TYPE);
					return false;
				}
			}
			if (! target.startsWith(reposPrefix))
			{
				targetName = target;
				target = getTargetRepositoryInfo(target, false);
			}
			else
			{
				targetName = getTargetRepositoryInfo(target, true);
			}
			// The resolved id is added beside the original name key; unlike validateRepositoryMap,
			// the name-keyed entry is not removed.
			addRepositoryID(source, target);

			NodeList list = doc.getElementsByTagName("RepositoryBase");
			for (int i = 0; i < list.getLength(); i++)
			{
				Node node = list.item(i);
				NamedNodeMap map = node.getAttributes();
				String id = map.getNamedItem("Id").getNodeValue();
				if (id.equals(source))
				{
					((Element)node).setAttribute("Deploy_Id", target);
					((Element)node).setAttribute("Deploy_Name", targetName);
				}
			}
		}
		return true;
	}

	/**
	 * Builds the map from the deploy document's RepositoryBase entries. A non-empty Deploy_Id is
	 * looked up for its name, a non-empty Deploy_Name for its id, and otherwise the target
	 * repository with the source's own name is used. The missing attribute is written back into
	 * the entry, and the first failed lookup ends the scan, keeping entries added before it.
	 */
	private void getRepositoryIDFromDeployFile(boolean isDeployFileSeparate) throws DeploymentException
	{
		Document doc = null;
		if (isDeployFileSeparate)
		{
			if (m_DeployFile == null || ! m_DeployFile.exists())
			{
				MessageUtil.printMessage(bundle.getString("AbstractDeployment.NoDeployFile.txt"), MessageUtil.ERROR_TYPE);
				return;
			}
			doc = getDeployDocument();
		}
		else
		{
			doc = getDeployDocumentFromExtractFile();
		}
		if (doc != null)
		{
			//  find the RepositoryBase objects in the deploy map object
			NodeList list = doc.getElementsByTagName("RepositoryBase");
			for (int i = 0; i < list.getLength(); i++)
			{
				Node node = list.item(i);
				NamedNodeMap map = node.getAttributes();
				String sourceID = map.getNamedItem("Id").getNodeValue();
				String sourceName = map.getNamedItem("Name").getNodeValue();
				String targetID;
				if (map.getNamedItem("Deploy_Id") != null &&
					map.getNamedItem("Deploy_Id").getNodeValue().length() > 0)
				{
					targetID = map.getNamedItem("Deploy_Id").getNodeValue();
					String targetName = getTargetRepositoryInfo(targetID, true);
					if (targetName == null)
						return;
					((Element)node).setAttribute("Deploy_Name", targetName);
				}
				else if (map.getNamedItem("Deploy_Name") != null &&
					     map.getNamedItem("Deploy_Name").getNodeValue().length() > 0)
				{
					String targetName = map.getNamedItem("Deploy_Name").getNodeValue();
					targetID = getTargetRepositoryInfo(targetName, false);
					if (targetID == null)
						return;
					((Element)node).setAttribute("Deploy_Id", targetID);
				}
				else
				{
					targetID = getTargetRepositoryInfo(sourceName, false);
					if (targetID == null)
						return;
					((Element)node).setAttribute("Deploy_Id", targetID);
					((Element)node).setAttribute("Deploy_Name", sourceName);
				}

				addRepositoryID(sourceID, targetID);
			}
		}
	}

	public Document getDeployDocument() throws DeploymentException
	{
		// The deploy document is parsed once and cached until the next autoMap call; dispose does not
		// clear it.
		if (m_DeployDoc == null)
		{
			if (m_DeployFile == null)
			{
				// Without a separate deploy file the DeployMap section embedded in the extract is
				// parsed instead.
				m_DeployDoc = getDeployDocumentFromExtractFile();
			}
			else
			{
				String name = m_DeployFile.getPath();
				DeployDocument deploy = new DeployDocument(name);
				m_DeployDoc = deploy.getDocument();
			}
		}
		return m_DeployDoc;
	}

	private Document getDeployDocumentFromExtractFile() throws DeploymentException
	{
		if (m_DeployDoc == null)
		{
			// Takes the first <DeployMap> through the first closing tag after it; if either tag is
			// missing the cached document stays null.
			int startIndex = m_ExtractXML.indexOf("<DeployMap>");
			int endIndex = m_ExtractXML.indexOf("</DeployMap>", startIndex);
			String deployMapString;
			if (startIndex > -1 && endIndex > startIndex)
			{
				 deployMapString = m_ExtractXML.substring(startIndex, endIndex + "</DeployMap>".length());
				 try
				 {
					 m_DeployDoc = _factory.getOMIUtil().parseXML(deployMapString);
				 }
				 catch (Exception e)
				 {
					 // Parse failures are wrapped, so callers see only DeploymentException.
					 throw new DeploymentException(e);
				 }
			}
		}
		return m_DeployDoc;
	}

	private void addRepositoryID(String sourceID, String targetID)
	{
		m_RepositoryMapping.put(sourceID, targetID);
	}

   /**
    * Renames the first and, if it is a different occurrence, the last ExtractMetadata in the text,
    * so "<ExtractMetadata>...</ExtractMetadata>" becomes "<DeployMetadata>...</DeployMetadata>"
    * while any occurrence in between is left alone.
    */
   private String transformExtractedXML(String input)
   {
	   StringBuffer sb = new StringBuffer(input);
	   int index = sb.indexOf("ExtractMetadata");
	   if (index > -1)
	   {
		   sb.replace(index, index + "ExtractMetadata".length(), "DeployMetadata");
		   int lastIndex = sb.lastIndexOf("ExtractMetadata");
		   if (lastIndex > index)
		   {
			   sb.replace(lastIndex, lastIndex + "ExtractMetadata".length(), "DeployMetadata");
		   }
	   }
	   if (_removeSecurity)
	   {
		   addSecurityFlag(sb);
	   }
	   return sb.toString();
   }

   /**
    * Looks for the first <flags> after the recorded repository position, falling back to the last
    * <flags> in the request, and ORs the exclude-security bit into its integer value; a value that
    * is not an integer is left unchanged without notice.
    */
   private void addSecurityFlag(StringBuffer sb)
   {
	   int index = -1;
	   if (_repositoryIndex > -1)
	   {
		   index = sb.indexOf("<flags>", _repositoryIndex);
	   }
	   if (index == -1)
	   {
		   index = sb.lastIndexOf("<flags>");
	   }
	   if (index > -1)
	   {
		   int startIndex = index + "<flags>".length();
		   int endIndex = sb.indexOf("</flags>", index);
		   String s = sb.substring(startIndex, endIndex);
		   try
		   {
			   int flags = Integer.parseInt(s);
			   flags |= OMI_EXCLUDE_SECURITY;
			   sb.replace(startIndex, endIndex, String.valueOf(flags));
		   }
		   catch (NumberFormatException e){}
	   }
   }
}
