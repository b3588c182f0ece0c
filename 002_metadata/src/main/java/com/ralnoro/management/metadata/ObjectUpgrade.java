package com.ralnoro.management.metadata;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.PrimaryType;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.deployment.PlatformServices;
import com.ralnoro.services.discovery.ServiceTemplate;
import com.ralnoro.services.information.ChildServerInterface;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.OMIServer;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.logging.LoggerInterface;
import com.ralnoro.services.logging.MessageCount;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.util.UpgradeInterface;
import com.ralnoro.workspace.WAdminResource;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Upgrades metadata objects according to the rules in ObjectUpgradeRules.xml.
 * <p>
 * After upgrading all the objects, the ChangeObjects are upgraded
 * by the upgradeChangeObjects method.
 */
public class ObjectUpgrade
{
	/**
	 * A WAdminResource bundle that stores static resources
	 */
	protected static WAdminResource bundle = new WAdminResource(ObjectUpgrade.class);
	
    /**
     * True once an upgrade has been completed.
     */
    protected boolean _upgradeCompleted = false;
    
    /**
     * The count of objects upgraded
     */
    protected int _upgradedObjectCount;
    
    /**
     * The count of object upgrades that have errors
     */
    protected int _upgradeErrorCount;
    
    /**
     * The count of objects of the current type
     */
    private int _objectCountByType;
    
    /**
     * The count of upgraded objects of the current type
     */
    private int _upgradedObjectCountByType;

    /**
     * The last time a progress message was written to the log
     */
    private long _lastLogTime = 0;

    /**
     * The number of milliseconds between writing progress log messages
     */
    private final long LOG_PROGRESS_MESSAGE_INTERVAL = 60000L;
    
    /**
     * Set to true if any warnings were logged during object upgrades.
     */
    private boolean _warningsWrittenDuringObjectUpgrade;

    /**
     * Object upgrade logger
     */
    private Log _log = null;

    /**
     * An MdFactory object that allows access to the metadata.
     */
    protected MdFactory _factory;
    
    /**
     * An XML Document object containing the object upgrade rules.
     */
    protected Document _rulesDoc;
    
    /**
     * The user session context
     */
    protected SessionContextInterface _session;
    
    /**
     * The parent connection
     */
    protected OMIServer _parentServer;
    
    /**
     * The public type found without an UpgradeInterface in the most recent batch
     */
    private String _publicTypeWithNoUpgradeInterface = null;

    /**
     * The full Information Service interface.
     */
    private InformationServiceInterface _infoService = null;
    
    /**
     * The refresh option for folder item requests at start of upgrade.
     */
    private Object _folderItemRefreshOption = null;

    /**
     * The refresh option for subfolder requests at start of upgrade.
     */
    private Object _folderSubfolderRefreshOption = null;

    /**
     * The refresh option for metadata tree requests at start of upgrade.
     */
    private Object _metadataTreeRefreshOption = null;

    /**
     * Constructor.
     * @param session The user session context.
     */
    public ObjectUpgrade(SessionContextInterface session)
    {
		_session = session;
        _log = Log.getInstance(ObjectUpgrade.class.getName());
    }

    /**
     * Returns the number of metadata objects upgraded after upgrade is complete.
     */
    public int getUpgradedObjectCount()
    {
    	// The count is only meaningful after upgrade() returns normally. An UpgradeException
    	// leaves _upgradeCompleted false.
    	if (!_upgradeCompleted)
    		throw new IllegalStateException();
    	
        return _upgradedObjectCount;
    }
    
    /**
     * Performs object metadata upgrade from an older release to the current release.
     * @param logger A message logger object
     * @return An integer indicating the success of the operation.
     *      Zero (0) indicates complete success.
     *      A positive value indicates the display behavior of the message 
     *      that is written to the log.
     *      Four (4) - informational message,
     *      Eight (8) - management action failed message.
     * @throws UpgradeException If an unrecoverable error is encountered during upgrade processing.
     */
    public int upgrade(LoggerInterface logger) throws UpgradeException
    {
        int rc = 0;
        _log.info(bundle.getString("ObjectUpgrade.Start.log"));
        _upgradeCompleted = false;
        
        // Get the parent server and its metadata factory
        try
        {
    		// The user's authentication server supplies both the parent connection for per-batch
    		// children and the metadata factory used by every rule.
    		_parentServer = (OMIServer)_session.getUserContext().getAuthServer();
        	_factory = _parentServer.getMdFactory();
        }
        catch (ServiceException e)
        {
            throw new UpgradeException(bundle.getString("ObjectUpgrade.InitError.log"), e);
        }
        catch (RemoteException e)
        {
            throw new UpgradeException(bundle.getString("ObjectUpgrade.InitError.log"), e);
        }
        // The try block begins only after the factory is obtained. As a result, an init failure
        // never touches the refresh options, and resetInformationServiceRefresh always runs once
        // setInformationServiceRefresh has been called.
        try
        {
            // Set the metadata refresh timeout.
            setInformationServiceRefresh(60000);

            // Load the upgrade rules document
            loadObjectUpgradeRules();
            // Rules are processed in document order. An UpgradeException from any rule stops
            // processing of the later rules and of the ChangeObjects.
            NodeList rules = _rulesDoc.getElementsByTagName("Rule");

            // Process each upgrade rule
            _upgradedObjectCount = 0;
            _upgradeErrorCount = 0;
            _warningsWrittenDuringObjectUpgrade = false;
			// Counting must be enabled before processRule runs, because each object resets the
			// counter and reads its error and warning counts.
			logger.setMessageCounting(true);
			MessageCount messageCount = logger.getMessageCount();

            // The counts and the warnings flag start afresh above, so a second call to upgrade()
            // on the same instance reports only its own run.
            for (int i=0; i<rules.getLength(); i++)
                processRule(rules.item(i), messageCount);
                
            _log.info(bundle.formatString("ObjectUpgrade.ObjectsUpgraded.fmt.log",
                new Integer(_upgradedObjectCount), new Integer(_upgradeErrorCount)));

            // Finally, upgrade the ChangeObjects.
            int ucoRC = upgradeChangeObjects();
            
            // The ChangeObject result only raises rc to 8. Because errors are checked first, rc is
            // 8 even when warnings were also written.
            if (_upgradeErrorCount > 0 || ucoRC == 8)
            {
                _log.info(bundle.getString("ObjectUpgrade.Error.log"));
                rc = 8;
            } 
            else if (_warningsWrittenDuringObjectUpgrade)
            {
                _log.info(bundle.getString("ObjectUpgrade.Warning.log"));
                rc = 4;
            }
            else if (_upgradedObjectCount > 0)
                _log.info(bundle.getString("ObjectUpgrade.Success.log"));
            else
                _log.info(bundle.getString("ObjectUpgrade.UpToDate.log"));

        }
        finally
        {
            // Restore the information service refresh options
            resetInformationServiceRefresh();
        }
        
        _upgradeCompleted = true;
        return rc;
    }
    
    public void dispose()
    {
        // There are no resources to release at this time.
    }
    
    /**
     * Loads the object upgrade rules document.
     * The rules document describes the rules for upgrading metadata objects
     * between major releases.
     * @throws UpgradeException Thrown if the rules document cannot be parsed.
     */
    private void loadObjectUpgradeRules() throws UpgradeException
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbf.newDocumentBuilder();
            try (InputStream docStream = ObjectUpgrade.class.getResourceAsStream("ObjectUpgradeRules.xml"))
            {
                _rulesDoc = docBuilder.parse(docStream);
            }
        }
        catch (ParserConfigurationException e)
        {
            throw new UpgradeException(bundle.getString("ObjectUpgrade.ParseRulesError.log"), e);
        }
        catch (IOException e)
        {
            throw new UpgradeException(bundle.getString("ObjectUpgrade.ParseRulesError.log"), e);
        }
        catch (SAXException e)
        {
            throw new UpgradeException(bundle.getString("ObjectUpgrade.ParseRulesError.log"), e);
        }
    }
    
    /**
     * Processes a single object migration rule.
     * @param rule The rule to process.
     * @param messageCount The message counter
     */
    private void processRule(Node rule, MessageCount messageCount) throws UpgradeException
    {
        /* 
         * Get the rule attributes.
         */
        NamedNodeMap childNodeMap = rule.getAttributes();
        // PublicType, MetadataType and Match are required attributes. A missing one gives a
        // NullPointerException, not an UpgradeException.
        String publicType = childNodeMap.getNamedItem("PublicType").getNodeValue();
        String strMetadataType = childNodeMap.getNamedItem("MetadataType").getNodeValue();
        // A usage version of -1.0, or any value of zero or less, means the usage version is left
        // unchanged in processUpgradeBatch.
        double usageVersion = -1.0;
        if (childNodeMap.getNamedItem("UsageVersion") != null)
            usageVersion = Double.parseDouble(childNodeMap.getNamedItem("UsageVersion").getNodeValue());
        // Objects are fetched and committed 100 at a time unless the rule sets BatchCount. A
        // BatchCount of zero or less yields empty batches and never advances the iterator, so the
        // loop does not end.
        int batchCount = 100;
        if (childNodeMap.getNamedItem("BatchCount") != null)
        	batchCount = Integer.parseInt(childNodeMap.getNamedItem("BatchCount").getNodeValue());
        // The Match value is placed unescaped inside a double-quoted attribute, so a double quote
        // in it breaks the XMLSELECT.
        String xmlMatchCriteria = childNodeMap.getNamedItem("Match").getNodeValue();
        Node labelNode = childNodeMap.getNamedItem("Label");
        String label = null;
        if (labelNode != null)
            label = labelNode.getNodeValue();
            
        /* 
         * Retrieve OM Objects that need to be upgraded.
         */
        String strSelect = "<XMLSELECT search=\"" + xmlMatchCriteria + "\"/>";
        int flags = 24968;

        try
        {
            MdOMIUtil OMIUtil = _factory.getOMIUtil();
            
            // Retrieve object descriptors instead of the full XML,
            // from the Foundation repository.
            // The full objects are retrieved in batches.
            List objects = OMIUtil.getMetadataObjectsNoCache(strMetadataType,
                OMIUtil.getFoundationReposID(), strSelect, flags);
            _objectCountByType = objects.size();
            _upgradedObjectCountByType = 0;
            // The progress timer restarts for each rule, so the first progress message for a type
            // appears no sooner than one interval after its query.
            _lastLogTime = (new Date()).getTime();
            
            // Capture the initial error count for logging purposes
            int initialErrorCount = _upgradeErrorCount;
            
            // Process the objects in batches
            Iterator iter = objects.iterator();
            while (iter.hasNext())
            {
            	// Each batch is committed in its own child transaction, so a failure part way
            	// through leaves the earlier batches committed.
            	Map objectsMap = makeUpgradeBatch(iter, strMetadataType, batchCount);
            	processUpgradeBatch(objectsMap, publicType, usageVersion, messageCount);
            }
            
            // Log the object count, if any objects were upgraded.
            if (_objectCountByType > 0)
	            _log.info(bundle.formatString("ObjectUpgrade.ObjectCount.fmt.log",
	            	(label == null ? publicType : label), new Integer(_objectCountByType),
	            	new Integer(_upgradeErrorCount - initialErrorCount)));
            
        }
        catch (MdException e)
        {
            throw new UpgradeException(bundle.getString("ObjectUpgrade.UpgradeError.log"), e);
        }
        catch (ServiceException e)
        {
            throw new UpgradeException(bundle.getString("ObjectUpgrade.UpgradeError.log"), e);
        }
        catch (RemoteException e)
        {
            throw new UpgradeException(bundle.getString("ObjectUpgrade.UpgradeError.log"), e);
        }
    }

    /**
     * Converts some contents of the iterator into a map of id & type objects
     * to be upgraded.
     * 
     * @param objectIterator The metadata objects for upgrade
     * @param metadataType The metadata object type
     * @param batchCount The requested number of objects to include in the map
     * @return An upgrade batch of objects
     */
	private Map makeUpgradeBatch(Iterator objectIterator, String metadataType, int batchCount)
	{
		// Create the return map.  Make use of specified batch map size (with default
		// load factor) to reduce number of resize operations.
		Map objectsToUpgradeMap = new HashMap(batchCount * 3 / 2);
		
        int objectCount = 0;
        // An unreadable descriptor does not count toward batchCount, so a batch can draw more than
        // batchCount items from the iterator. Duplicate ids collapse into one map entry.
        while (objectCount < batchCount && objectIterator.hasNext())
        {
        	try
        	{
	            Map objectDescriptor = (Map)objectIterator.next();
	            String objectId = (String)objectDescriptor.get("Id");
	            objectsToUpgradeMap.put(objectId, metadataType);
	            objectCount++;
        	}
        	catch (RuntimeException e)
        	{
        		// Skip descriptors that cannot be read.
        	}
        }

        return objectsToUpgradeMap;
	}

	/**
     * Processes a map of objects to upgrade in a single upgrade transaction.
     * @param objectsMap The objects to upgrade
     * @param publicType The object's Public Type
     * @param usageVersion The object's Usage Version
     * @param messageCount The message counter
     * @throws MdException
     * @throws ServiceException
     * @throws RemoteException
     */
	private void processUpgradeBatch(Map objectsMap, String publicType, double usageVersion, MessageCount messageCount)
			throws MdException, ServiceException, RemoteException
	{
		// Get a connection for the upgrade transaction
		ChildServerInterface batchTransaction = _parentServer.newChild(true);
        // Every path ends in the finally block's commit, so changes made before an exception are
        // still committed.
        try
        {
            /*
             * Retrieve full OM objects from the object store of the new connection.
             * Note that factory processing does not occur on the retrieved objects.
             */            
        	List objects = _factory.getOMIUtil().getMetadata(
        		((OMIServer)batchTransaction).getObjectStore(),
        		objectsMap, null, 8);

            // Determine if a UpgradeInterface is missing,
            // which has already been found for the current publicType.
            boolean noUpgradeInterface = (_publicTypeWithNoUpgradeInterface != null &&
                _publicTypeWithNoUpgradeInterface.equals(publicType));

            // Change public types and upgrade versions as needed.
            Iterator iter = objects.iterator();
            while (iter.hasNext())
            {
                PrimaryType object = (PrimaryType)iter.next();
                
                // Public type and usage version are written only when they differ, which keeps
                // unchanged objects from being marked as modified.
                if (!publicType.equals(object.getPublicType()))
                    object.setPublicType(publicType);
                
                if ( (usageVersion > 0.0) && (usageVersion != object.getUsageVersion()) )
                    object.setUsageVersion(usageVersion);
            }
            
            // Flush modified objects before calling upgrade methods on each object.
            // A batch in which no id resolved has nothing to upgrade and is skipped; the finally
            // block still commits the transaction.
            if (objects.isEmpty())
                return;
            PrimaryType object = (PrimaryType)objects.get(0);
            // One updatedMetadataAll on the shared object store flushes all the
            // public type and usage version changes before any upgrade method reads the objects.
            object.getObjectStore().updatedMetadataAll();
            
            // Process each object through the OM factory.
            iter = objects.iterator();
            
            while (iter.hasNext())
            {
                object = (PrimaryType)iter.next();
                
                // Reset error counting.
                messageCount.reset();
                // Each object's ServiceException or RuntimeException is logged and counted, and
                // the loop continues with the next object. Other checked exceptions end the batch.
                try
                {
	                // Perform factory processing for the current object in order to
	                // obtain the object's smart object, which implements the UpgradeInterface.
	                MetadataInterface smartObject = batchTransaction.factoryProcess(object);
	
	                // If it is a smart object and it implements the UpgradeInterface
	                // then call the upgradeFromPreviousVersion method.
	                if (smartObject instanceof UpgradeInterface)
	                {
	                    // Write debug info to the upgrade log.
	                    if (_log.isDebugEnabled())
	                    {
	                        PathUrl url = smartObject.getPathUrl();
	                        String path;
	                        String type;
	                        if (url != null)
	                        {
	                            path = url.getDisplayPath();
	                            type = url.getType();
	                        }
	                        else
	                        {
	                            path = smartObject.getName();
	                            type = smartObject.getType();
	                        }
	                        _log.debug("Upgrading " + type + " " + path);
	                    }
	
	                    // Call the upgrade interface method.
	                    ((UpgradeInterface)smartObject).upgradeFromPreviousVersion();
	
	                    // Errors reported through the logger during upgradeFromPreviousVersion
	                    // count as a failure even when no exception is thrown.
	                    if (messageCount.getReportedErrorCount() > 0)
	                        _upgradeErrorCount++;
	                }
	                // Otherwise, if it does not implement the UpgradeInterface
	                // then increment the error count and skip the object.
	                else
	                {
	                    // Bump the error count, since the upgrade for this object, or
	                    // any object that corresponds to the current publicType is
	                    // unsupported.
	                    _upgradeErrorCount++;

	                    // Write a warning message to the log, but only once per publicType.
	                    if (! noUpgradeInterface)
	                    {
	                        _log.warn(bundle.formatString("ObjectUpgrade.UpgradeInterfaceNotFound.fmt.log", publicType));
	                        noUpgradeInterface = true;
	                    }
	                }
                }
                // Catch ServiceExceptions here, in order to log a message and continue with the next object.
                catch (ServiceException e)
                {
                    // Bump the error count.
                    _upgradeErrorCount++;

                    // Write an error message to the log.
                    String objectType = object.getPublicType();
                    // Objects without a public type are reported by their metadata type, so the
                    // log line always names some type.
                    if ( objectType == null || objectType.length() == 0 )
                        objectType = object.getCMetadataType();
                    _log.error(bundle.formatString("ObjectUpgrade.ObjectError.fmt.log",
                        objectType, object.getName(), object.getId()));
                    _log.error("  " + e.toString());
                    if (_log.isDebugEnabled())
                        e.printStackTrace();
                }
                // Catch any runtime exception so that we can log a message
                // and continue processing.
                catch (RuntimeException e)
                {
                    // Bump the error count.
                    _upgradeErrorCount++;

                    // Write an error message to the log.
                    String objectType = object.getPublicType();
                    if ( objectType == null || objectType.length() == 0 )
                        objectType = object.getCMetadataType();
                    _log.error(bundle.formatString("ObjectUpgrade.ObjectError.fmt.log",
                        objectType, object.getName(), object.getId()));
                    _log.error("  " + e.toString());
                    if (_log.isDebugEnabled())
                        e.printStackTrace();
                }
                finally
                {
                	// Mark that warnings were logged during object upgrades
                	if (messageCount.getReportedWarnCount() > 0)
                		_warningsWrittenDuringObjectUpgrade = true;
                	
                	// Increment the upgrade counts
                	_upgradedObjectCount++;
                	// Every object counts as upgraded whether it succeeded, raised an error or had
                	// no UpgradeInterface. _upgradedObjectCount is therefore the number of objects
                	// attempted, and errors are tracked separately in _upgradeErrorCount.
                	_upgradedObjectCountByType++;
                	
		            // See if it's time to write a progress message
		            long curTime = (new Date()).getTime();
		            // Progress is time-based, not count-based. A message is written at most once
		            // every LOG_PROGRESS_MESSAGE_INTERVAL (60000 ms), and the timer runs on across
		            // batches and rules. For example, with 5000 objects upgraded at 20 per second,
		            // a message appears about every 1200 objects.
		            if (curTime - _lastLogTime >= LOG_PROGRESS_MESSAGE_INTERVAL)
		            {
		                String objectType = object.getPublicType();
		                if ( objectType == null || objectType.length() == 0 )
		                    objectType = object.getCMetadataType();
		                _log.info(bundle.formatString("ObjectUpgrade.Progress.fmt.log", objectType,
		                    new Integer(_upgradedObjectCountByType), new Integer(_objectCountByType)));
		                _lastLogTime = curTime;
		            }
                }
            }
            
            // Record the publicType determined to not have
            // an available UpgradeInterface.
            // This allows the warning message to only be written once for each missing interface,
            // instead of on a per object basis.
            if (noUpgradeInterface)
                _publicTypeWithNoUpgradeInterface = publicType;
            else
                _publicTypeWithNoUpgradeInterface = null;
        }
        finally
        {
            // Commit the changes to the repository.
            batchTransaction.commit();
        }
	}

	/**
	 * Upgrades the ChangeObjects.
	 * @return 0 on success, 8 if the ChangeObjects could not be upgraded
	 * @throws UpgradeException
	 */
    private int upgradeChangeObjects() throws UpgradeException
    {
   		try
   		{
            // Upgrade the ChangeObjects.
   			UpgradeUtility.updateChangeObjects(_factory, null);
   		}
		catch (Exception e)
		{
			_log.error(bundle.getString("ObjectUpgrade.UpdateChangeObjects.Error.log"));
			// Every failure, including a runtime failure, is turned into return code 8 so that
			// upgrade() still completes and restores the refresh options.
			return 8;
		}
		
		return 0;
   }

    /**
     * Sets the interval of time for which the object is not refreshed in the metadata cache.
     * @param timeout The timeout value in milliseconds.
     */
    private void setInformationServiceRefresh(int timeout)
    {
        try
        {
            ServiceTemplate serviceTemplate = new ServiceTemplate(
                new Class[] { InformationServiceInterface.class});
            _infoService = (InformationServiceInterface)PlatformServices.findService(serviceTemplate);
            
            // If the information service cannot be found, nothing is changed and the restore step
            // returns immediately.
            if (_infoService != null)
            {
                // Save the current refresh options for folder item (1),
                // subfolder (2) and metadata tree (0) requests so they can be
                // restored after the upgrade.
                _folderItemRefreshOption = _infoService.getOption(1);
                _folderSubfolderRefreshOption = _infoService.getOption(2);
                _metadataTreeRefreshOption = _infoService.getOption(0);

                Integer timeoutOption = new Integer(timeout);
                
                // Set the refresh options to the given timeout
                _infoService.setOption(1, timeoutOption);
                _infoService.setOption(2, timeoutOption);
                _infoService.setOption(0, timeoutOption);
            }

        }
        catch (ServiceException e)
        {
            // Ignore any errors setting the information service options.
        }
        catch (RemoteException e)
        {
            // Ignore any errors setting the information service options.
        }
    }
    
    private void resetInformationServiceRefresh()
    {
        // Errors during the restore are ignored, so they never hide the result or the exception of
        // the upgrade itself.
        if (_infoService == null)
            return;
            
        try
        {
            // Restore the metadata refresh levels to those in effect
            // when the upgrade process started.
            if (_folderItemRefreshOption != null)
                _infoService.setOption(1, _folderItemRefreshOption);
            if (_folderSubfolderRefreshOption != null)
                _infoService.setOption(2, _folderSubfolderRefreshOption);
            if (_metadataTreeRefreshOption != null)
                _infoService.setOption(0, _metadataTreeRefreshOption);
        }
        catch (ServiceException e)
        {
            // Ignore any errors setting the information service options.
        }
        catch (RemoteException e)
        {
            // Ignore any errors setting the information service options.
        }
    }
}
