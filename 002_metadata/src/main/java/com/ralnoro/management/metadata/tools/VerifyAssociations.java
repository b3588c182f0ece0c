/*
 * Builds an XML request from fixed resource-bundle fragments and the repository's default id, then
 * sends it through the server's OMI utility. It then reads association counts from the Statistics
 * child of the returned Metadata element. analyze() asks for broken and suspect counts, logs the
 * outcome and sets _rc and _isRepairNeeded. repair() sends the matching repair request and logs
 * how many associations were deleted. The static factory instance has no repository and only
 * serves newInstance(), and both analyze() and repair() throw IllegalStateException on it. The
 * count fields hold the attribute strings and stay on the instance between calls.
 */
package com.ralnoro.management.metadata.tools;

import com.ralnoro.management.metadata.Log;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.OMIServer;
import com.ralnoro.workspace.WAdminResource;

import java.rmi.RemoteException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An implementation of the Verify Associations tool.
 * This class can be used both as a factory and a tool. See the getInstance()
 * and newInstance() methods.  
 */
public class VerifyAssociations extends AbstractToolImpl
{
    /**
     * Supplies both the user-facing text and the fixed XML fragments (keys ending in .notrans)
     * that the requests are built from.
     */
    private static final WAdminResource bundle = 
        new WAdminResource(VerifyAssociations.class);

    private static final String TOOLNAME = bundle.getString("VerifyAssociations.tool.name");
    private static final String TOOLDESCRIPTION = bundle.getString("VerifyAssociations.tool.desc");
    private static final String TOOLMNEMONIC = "Assoc";

    /**
     * Created on the first getInstance() call, with a null repository and log.
     */
    static AnalyzeTool _factoryInstance = null;
	/**
	 * Counts kept as the raw attribute strings. _deletedAssociations is set only by repair(),
	 * Broken and Suspect only by analyze(), and _totalAssociations by both.
	 */
	private String _brokenAssociations = null;
    private String _deletedAssociations = null;
    private String _suspectCrossReferences = null;
    private String _totalAssociations = null; 

    /**
     * Returns a single, factory instance for this framework.  Use this instance 
     * to create real instances. 
     * @return the factory instance. 
     */
    public static AnalyzeTool getInstance()
    {
        if ( _factoryInstance == null )
            _factoryInstance = new VerifyAssociations(null, null);
        return _factoryInstance;
    }
    
    /**
     * Private, so instances come only from getInstance() or newInstance().
     */
    private VerifyAssociations(OMIRepositoryInterface repository, Log log)
    {
        super(repository, log);
    }

    /**
     * Create an instance of an AnalyzeTool.
     * @param repository the repository object on which to operate (where applicable).
     * @param log a Log object which is used to log all messages. 
     * @return  the newly created AnalyzeTool.
     * @see com.ralnoro.management.metadata.tools.AnalyzeTool
     */
    public AnalyzeTool newInstance(OMIRepositoryInterface repository,
            Log log)
    {
        // Each call returns a new tool bound to the given repository and log; it shares no
        // instance fields with the receiver.
        return new VerifyAssociations(repository,
                log);
    }

    /** {@inheritDoc} */
    public String getDescription()
    {
        return TOOLDESCRIPTION;
    }

    /** {@inheritDoc} */
    public String getMnemonic()
    {
        return TOOLMNEMONIC;
    }

    /** {@inheritDoc} */
    public String getName()
    {
        return TOOLNAME;
    }

    /** {@inheritDoc} */
    public String getGroup()
	{
		return "Physical";		
	}	
	
	/** {@inheritDoc} */
	public boolean isRepairSupported()
	{
		// Reports that repair() is implemented for this tool.
		return true;
	}	

    /** {@inheritDoc} */
    public void analyze() throws ServiceException
    {
        // A null repository marks the factory instance, which cannot issue requests.
        if (_repository == null) {
            throw new IllegalStateException(
                    "This method cannot be called on a factory instance.");
        }
        // Reset before the request, so a call that throws leaves no repair flag from an earlier
        // run.
        _isRepairNeeded = false;
        try {
            // The request is these fragments in this exact order: analyze open, metadata section,
            // the repository id between its open and close fragments, flags, namespace, options,
            // and the closing fragment. Changing the order changes the XML sent.
            StringBuffer inXMLBuffer = new StringBuffer();
            inXMLBuffer.append(bundle.getString("VerifyAssociations.Request.Analyze.Open.notrans"));
            inXMLBuffer.append(bundle.getString("VerifyAssociations.Request.Metadata.Analyze.notrans"));
            inXMLBuffer.append(bundle.getString("VerifyAssociations.Request.ReposId.Open.notrans"));
            inXMLBuffer.append(_repository.getDefaultRepositoryId());
            inXMLBuffer.append(bundle.getString("VerifyAssociations.Request.ReposId.Close.notrans"));
            inXMLBuffer.append(bundle.getString("VerifyAssociations.Request.Flags.notrans"));
            inXMLBuffer.append(bundle.getString("VerifyAssociations.Request.Namespace.notrans"));
            inXMLBuffer.append(bundle.getString("VerifyAssociations.Request.Options.notrans"));
            inXMLBuffer.append(bundle.getString("VerifyAssociations.Request.Analyze.Close.notrans"));
            String inXML = inXMLBuffer.toString();

            _log.debug(inXML);

            // The repository's server is cast to OMIServer; its MdFactory supplies the utility
            // that sends the request and returns the reply as a DOM Document.
            MdFactory factory = ((OMIServer) _repository.getServer())
                    .getMdFactory();
            Document mainDoc = factory.getOMIUtil().DoRequest(inXML);

			// xml parsing
            if (mainDoc != null) {
		
                //main document element  -- <Metadata>   
                NodeList nodeList = mainDoc.getElementsByTagName("Metadata");

                //get to main doc element i.e. Metadata
                Node node = nodeList.item(0);
                // Only the direct children of the first Metadata element are scanned; deeper
                // elements are not searched.
                NodeList childList = node.getChildNodes();
                
                for (int j = 0; j < childList.getLength(); j++) {                    
                    Node childNode = childList.item(j);
                    String childName = childNode.getNodeName();
                    
                    // Names compare case-insensitively, and if several Statistics children appear,
                    // the last one's values win.
                    if (childName.equalsIgnoreCase("Statistics")) {
					    NamedNodeMap attrNodeMap = childNode.getAttributes();
						Node attrNode = attrNodeMap.getNamedItem("Broken");
						// Attribute values are stored as strings, unparsed.
						this._brokenAssociations = attrNode.getNodeValue();
						attrNode = attrNodeMap.getNamedItem("Suspect");
						this._suspectCrossReferences = attrNode.getNodeValue();
						attrNode = attrNodeMap.getNamedItem("Total");
						this._totalAssociations = attrNode.getNodeValue();						
						
                    } 

                }
            }
    
            /* Output results to status:
            no broken associations and no suspect cross references -> OK,
            otherwise a warning is logged and a repair is flagged as needed.
            */
            if ( this._brokenAssociations.equalsIgnoreCase("0") &&
			    this._suspectCrossReferences.equalsIgnoreCase("0") )
            {
                // Both counts read exactly "0": the repository name and total are logged at info
                // level and _rc becomes 0.
                _log.info(bundle.formatString(
                    "VerifyAssociations.Analyze.NoCandidates.txt",
                    _repository.getDefaultRepositoryName(),
                    this._totalAssociations));
                _rc = 0;
            } else {
                // Reached when either count is any other string. For example, Broken="0" with
                // Suspect="3" logs a warning with total, broken and suspect counts, sets _rc to 2
                // and flags a repair.
                _log.warn(bundle.formatString(
                    "VerifyAssociations.Analyze.CandidatesFound.txt",
                    _repository.getDefaultRepositoryName(),
                    this._totalAssociations,
                    this._brokenAssociations,
                    this._suspectCrossReferences));
                _rc = 2;
                _isRepairNeeded = true;
            }

            return;

        } catch (RemoteException e) {
            // Remote, DOM and metadata failures are all wrapped in ServiceException, so callers
            // handle one checked type.
            throw new ServiceException(e);
        } catch (DOMException e) {
            throw new ServiceException(e);
        } catch (MdException e) {
            throw new ServiceException(e);
        } 
    }

    /** {@inheritDoc} */
    public void repair() throws ServiceException
    {
        // Same factory guard as analyze(). repair() neither runs analyze() first nor checks
        // _isRepairNeeded.
        if (_repository == null) {
            throw new IllegalStateException(
                    "This method cannot be called on a factory instance.");
        }
        try {
            // Same layout as the analyze request, except for the repair open, close and metadata
            // fragments and the trusted-client flags fragment used in place of the plain flags.
            StringBuffer inXMLBuffer = new StringBuffer();
            inXMLBuffer.append(bundle.getString("VerifyAssociations.Request.Repair.Open.notrans"));
            inXMLBuffer.append(bundle.getString("VerifyAssociations.Request.Metadata.Repair.notrans"));
            inXMLBuffer.append(bundle.getString("VerifyAssociations.Request.ReposId.Open.notrans"));
            inXMLBuffer.append(_repository.getDefaultRepositoryId());
            inXMLBuffer.append(bundle.getString("VerifyAssociations.Request.ReposId.Close.notrans"));
            inXMLBuffer.append(bundle.getString("VerifyAssociations.Request.Flags.Trusted.Client.notrans"));
            inXMLBuffer.append(bundle.getString("VerifyAssociations.Request.Namespace.notrans"));
            inXMLBuffer.append(bundle.getString("VerifyAssociations.Request.Options.notrans"));
            inXMLBuffer.append(bundle.getString("VerifyAssociations.Request.Repair.Close.notrans"));
            String inXML = inXMLBuffer.toString();

            _log.debug(inXML);

			MdFactory factory = ((OMIServer) _repository.getServer())
                    .getMdFactory();
            Document mainDoc = factory.getOMIUtil().DoRequest(inXML);

            //xml parsing
            if (mainDoc != null) {
		
                //main document element  -- <Metadata>   
                NodeList nodeList = mainDoc.getElementsByTagName("Metadata");

                //get to main doc element i.e. Metadata
                Node node = nodeList.item(0);
                // The reply is scanned as in analyze(), but only Deleted and Total are read;
                // Broken and Suspect keep whatever analyze() stored.
                NodeList childList = node.getChildNodes();
                
                for (int j = 0; j < childList.getLength(); j++) {                    
                    Node childNode = childList.item(j);
                    String childName = childNode.getNodeName();
                    
                    if (childName.equalsIgnoreCase("Statistics")) {
					    NamedNodeMap attrNodeMap = childNode.getAttributes();
						Node attrNode = attrNodeMap.getNamedItem("Deleted");
						this._deletedAssociations = attrNode.getNodeValue();
						attrNode = attrNodeMap.getNamedItem("Total");
						this._totalAssociations = attrNode.getNodeValue();						
                    } 

                }
            }

        	/* Output results: either nothing needed deleting, or the number
        	of deleted associations out of the total.
            */
            if (this._deletedAssociations.equalsIgnoreCase("0")) {
                // Deleted is "0": logs the repository name and total, with no deletion count.
                _log.info(bundle.formatString(
                    "VerifyAssociations.Repair.NoRepairRequired.txt",
                    _repository.getDefaultRepositoryName(),
                    this._totalAssociations));
	        } else {
                    // Otherwise reports the total and the deleted count, e.g. Total="120" and
                    // Deleted="4".
                    _log.info(bundle.formatString(
                         "VerifyAssociations.Repair.Results.txt",
                         _repository.getDefaultRepositoryName(),
                         this._totalAssociations,
                         this._deletedAssociations));
	        }
            // _rc is 0 after any repair that gets this far, whatever the deleted count;
            // _isRepairNeeded is left as analyze() set it.
            _rc = 0;
            return;

        } catch (RemoteException e) {
            throw new ServiceException(e);
        } catch (DOMException e) {
            throw new ServiceException(e);
        } catch (MdException e) {
            throw new ServiceException(e);
        }
    }

}
