/*
 * Checks a metadata repository's files for errors and repairs them by sending XML requests to the
 * repository server and reading counts back from the response. getInstance supplies a shared
 * factory instance built with a null repository and log. newInstance creates working instances
 * bound to a repository and log, and only those may run analyze or repair. Both operations build a
 * request from bundle fragments around the default repository id and send it through the server's
 * MdFactory utility. They copy the Errors, Warnings and Repairs attributes of the response's
 * Statistics element into instance fields; analyze sets the return code and repair-needed flag
 * from them, and repair logs the outcome.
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

/*** 
File: VerifyMetadataFiles.java
Summary: 
This tool identifies errors in metadata repository files.
*/
public class VerifyMetadataFiles extends AbstractToolImpl
{
   // Initialize the bundle for accessing the resource files
	private static final WAdminResource bundle = new WAdminResource(VerifyMetadataFiles.class);

	/**
	 * Name and description are read from the bundle once, when the class is initialized; the
	 * mnemonic below is a fixed literal instead.
	 */
	private static final String TOOLNAME = bundle.getString("VerifyMetadataFiles.tool.name");
	private static final String TOOLDESCRIPTION = bundle.getString("VerifyMetadataFiles.tool.desc");
	private static final String TOOLMNEMONIC = "Files";
	
	/**
	 * Holds the lazily created factory instance; it is static, so every caller of getInstance
	 * shares one object whose repository and log are null.
	 */
	static AnalyzeTool _factoryInstance;
	/**
	 * Counts are kept as strings exactly as the Statistics attributes give them; they are instance
	 * state, so a repair on the same instance overwrites what analyze stored.
	 */
	private String _datasetErrors = null;
	private String _datasetRepairs = null;
	private String _datasetWarnings = null;
	
	 /***
	   The getInstance method returns an instance of this MetadataTool. This instance 
	   of MetadataTool serves as a factory to produce other instances of MetadataTools that actually 
	   do the work.
	 */
	public static AnalyzeTool getInstance() {
		if (_factoryInstance == null) _factoryInstance = new VerifyMetadataFiles(null, null); //Just return an instance to use as a factory
		return _factoryInstance;
	}
	
	/***
	Instances of MetadataTools are created with this constructor.  
	When performing factory operations, null values should be passed for the repository 
	and log values.
	*/
	private VerifyMetadataFiles(OMIRepositoryInterface repository, Log log) {
		super(repository, log);
	}
	
	/**
	 * Produces a working tool for the given repository and log; call this on the factory instance
	 * returned by getInstance.
	 */
	public AnalyzeTool newInstance(OMIRepositoryInterface repository, Log log) {
		return new VerifyMetadataFiles(repository, log);
	}
		
	/***
	The following methods describe this tool. 
	Each MetadataTool instance must implement these methods.	
	*/
	public String getDescription() {
		return TOOLDESCRIPTION;
	}
	public String getMnemonic() {
		return TOOLMNEMONIC;
	}
	public String getName() {
		return TOOLNAME;
	}
	public String getGroup() {
		return "Physical";
	}
	
	//Indicates this tool supports the repair() operation
	public boolean isRepairSupported() {
		return true;
	}
	
	//perform verification of the metadata repository
	public void analyze() throws ServiceException {
	     // A factory instance has no repository, so the request below could not be built; this
	     // guard stops the call before any work is done.
	     if (_repository == null)
	    		throw new IllegalStateException("This method cannot be called on a factory instance.");
	     _isRepairNeeded = false;
	    try { 
                String inXML = null;
		 StringBuffer inXMLBuffer = new StringBuffer();
		// Fragment order matters: open tag, metadata element, repository id between its open and
		// close fragments, flags, namespace, options, then the close tag; the repository id is the
		// only part not taken from the bundle.
		inXMLBuffer.append( bundle.getString( "VerifyMetadataFiles.Request.Analyze.Open.notrans"  )) ;	
		inXMLBuffer.append( bundle.getString( "VerifyMetadataFiles.Request.Metadata.Analyze.notrans"  )) ;
		inXMLBuffer.append( bundle.getString( "VerifyMetadataFiles.Request.ReposId.Open.notrans"  )) ;	
		inXMLBuffer.append(_repository.getDefaultRepositoryId());
		inXMLBuffer.append(bundle.getString( "VerifyMetadataFiles.Request.ReposId.Close.notrans" ));
		inXMLBuffer.append( bundle.getString( "VerifyMetadataFiles.Request.Flags.notrans"  )) ;	
		inXMLBuffer.append( bundle.getString( "VerifyMetadataFiles.Request.Namespace.notrans"  )) ;	
		inXMLBuffer.append( bundle.getString( "VerifyMetadataFiles.Request.Options.notrans"  )) ;	
		inXMLBuffer.append( bundle.getString( "VerifyMetadataFiles.Request.Analyze.Close.notrans"  )) ;
	       inXML = inXMLBuffer.toString();
		_log.debug( inXML );	

		// The cast requires the repository's server to be an OMIServer; a ClassCastException is
		// not among the exceptions caught below.
		MdFactory factory = ((OMIServer)_repository.getServer()).getMdFactory();
		Document mainDoc  = factory.getOMIUtil().DoRequest(inXML);

		if ( mainDoc != null )
		{
			// Only the first Metadata element in document order is examined.
			NodeList nodeList =  mainDoc.getElementsByTagName("Metadata");
			Node node = nodeList.item(0);
		    NodeList childList = node.getChildNodes();

			// Each Statistics child overwrites all three fields, so if several are present the
			// last one wins; other children are ignored.
			for( int j=0; j<childList.getLength(); j++ ) {
		                  Node childNode = childList.item(j);
		                  String childName = childNode.getNodeName();
		                  if  ( childName.equalsIgnoreCase("Statistics")) {
		                      NamedNodeMap attrNodeMap = childNode.getAttributes();
		                      Node attrNode = attrNodeMap.getNamedItem( "Errors" );
		            		  _datasetErrors = attrNode.getNodeValue();
		            		  attrNode = attrNodeMap.getNamedItem( "Warnings" );
		            		  _datasetWarnings = attrNode.getNodeValue();
		            		  attrNode = attrNodeMap.getNamedItem( "Repairs" );
		            		  _datasetRepairs = attrNode.getNodeValue();
		             }
		        }
		 }

			//Add the message to the log, and indicate whether a repair is needed
		if (_datasetErrors.equalsIgnoreCase("0") && _datasetWarnings.equalsIgnoreCase("0"))
		{
			_log.info(bundle.formatString("VerifyMetadataFiles.Analyze.NoCandidates.txt", 
				_repository.getDefaultRepositoryName()));
			_rc = 0;
					}
			else
		{
			_log.info(bundle.formatString("VerifyMetadataFiles.Analyze.CandidatesFound.txt", _datasetErrors, _datasetWarnings, _datasetRepairs,
				_repository.getDefaultRepositoryName()));
			_rc = 2;	
			// The flag is cleared at the start of each analyze().
			_isRepairNeeded = true;
		}
			} // try
			catch(RemoteException e) {
				throw new ServiceException(e);
			} catch(org.w3c.dom.DOMException e) {
				throw new ServiceException(e);
			} catch(MdException e) {
				throw new ServiceException(e);
			}
	}

	//Repair the metadata repository files
	public void repair() throws ServiceException {
    if (_repository == null)
    	throw new IllegalStateException("This method cannot be called on a factory instance.");	
       try {
                String inXML = null;
		 StringBuffer inXMLBuffer = new StringBuffer();

               // Built the same way as in analyze, except for the Repair open, metadata and close
               // fragments and a different flags fragment.
               inXMLBuffer.append( bundle.getString( "VerifyMetadataFiles.Request.Repair.Open.notrans"  )) ;
               inXMLBuffer.append( bundle.getString( "VerifyMetadataFiles.Request.Metadata.Repair.notrans"  )) ;
               inXMLBuffer.append( bundle.getString( "VerifyMetadataFiles.Request.ReposId.Open.notrans"  )) ;
               inXMLBuffer.append(_repository.getDefaultRepositoryId());
               inXMLBuffer.append(bundle.getString( "VerifyMetadataFiles.Request.ReposId.Close.notrans" ));
               inXMLBuffer.append( bundle.getString( "VerifyMetadataFiles.Request.Flags.Trusted.Client.notrans"  )) ;
               inXMLBuffer.append( bundle.getString( "VerifyMetadataFiles.Request.Namespace.notrans"  )) ;
               inXMLBuffer.append( bundle.getString( "VerifyMetadataFiles.Request.Options.notrans"  )) ;
               inXMLBuffer.append( bundle.getString( "VerifyMetadataFiles.Request.Repair.Close.notrans"  )) ;
               inXML = inXMLBuffer.toString();
               _log.debug( inXML );

                MdFactory factory = ((OMIServer)_repository.getServer()).getMdFactory();
                Document mainDoc  = factory.getOMIUtil().DoRequest(inXML);

                 // The response is read exactly as in analyze, refilling the three count fields
                 // with the values after the repair.
                 if ( mainDoc != null )
                {
                         NodeList nodeList =  mainDoc.getElementsByTagName("Metadata");
                         Node node = nodeList.item(0);
                    NodeList childList = node.getChildNodes();

                        for( int j=0; j<childList.getLength(); j++ ) {
                                    Node childNode = childList.item(j);
                                     String childName = childNode.getNodeName();
                                   if  ( childName.equalsIgnoreCase("Statistics")) {
                                       NamedNodeMap attrNodeMap = childNode.getAttributes();
                                   Node attrNode = attrNodeMap.getNamedItem( "Errors" );
                                  _datasetErrors = attrNode.getNodeValue();
                                  attrNode = attrNodeMap.getNamedItem( "Warnings" );
                                   _datasetWarnings = attrNode.getNodeValue();
                                   attrNode = attrNodeMap.getNamedItem( "Repairs" );
                                  _datasetRepairs = attrNode.getNodeValue();
                             }
                        }
                 }

	     // Repairs="0" logs the error and warning counts with the no-repair message. Otherwise the
	     // results message lists repairs first, then errors and warnings; for example,
	     // Repairs="2", Errors="2", Warnings="0" gives 2, 2, 0 followed by the repository name.
	     if (_datasetRepairs.equalsIgnoreCase("0"))
	     	_log.info(bundle.formatString("VerifyMetadataFiles.Repair.NoRepairRequired.txt", _datasetErrors, 
	     _datasetWarnings, _repository.getDefaultRepositoryName()));
	     else
	     	_log.info(bundle.formatString("VerifyMetadataFiles.Repair.Results.txt",
					 _datasetRepairs, _datasetErrors, _datasetWarnings,_repository.getDefaultRepositoryName())); 
     // The return code is 0 whichever message was logged, and _isRepairNeeded is left as analyze
     // set it.
     _rc = 0;

		} catch(RemoteException e) {
			throw new ServiceException(e);
		} catch(org.w3c.dom.DOMException e) {
			throw new ServiceException(e);
		} catch(MdException e) {
			throw new ServiceException(e);
		}
	}
}
