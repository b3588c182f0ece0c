package com.ralnoro.management.metadata.tools;

import com.ralnoro.management.metadata.Log;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.workspace.WAdminResource;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * This abstract class should be used by metadata tools that find and remove
 * 'orphaned' objects from a SAS metadata repository. An orphaned metadata
 * object is an object that is not used by other objects. That is, an object is
 * 'orphaned' if there are no associations to that object.
 * </p>
 * <p>
 * When creating a tool, tool writers need to create one or more
 * {@link com.ralnoro.management.metadata.tools.OrphanObjectComponentInterface}
 * classes for each component they would like to find and remove.
 * </p>
 * <h2>Writing Components</h2>
 * <p>
 * Here is some information to keep in mind when writing your components:
 * <ol>
 * <li>Your '
 * <code>getXMLSelectString()</code>' method should not specify associations
 * that you don't need in order to determine if an object is orphaned. The more
 * information you request from the server for each object, the longer your tool
 * will take to run. In practice, even specifying associations that don't exist
 * is a problem. For example if you specify &lt;Associations&gt;&lt;Type
 * Name=&quot;InputProperties&quot;/&gt;&lt;/Associations&gt; and your objects
 * don't have any input properties, the server will still checkout and process
 * that information and waste time. Only specify the associations that really
 * matter.</li>
 * <li>Build a good template to use in your '<code>getAnalyzeTemplate()</code>'
 * method. This template will be used for the analyze process - you need to
 * collect all of the information necessary to determine if an object is true
 * orphan.
 * <p>
 * An object is an orphan if &quot;it is only associated with itself in
 * direction opposite of its use&quot;. For example, consider Table A which
 * contains Column A. Due to a defect in the product, Table A was only removed
 * when its Column went to the Recycle Bin; Column A did not get identified for
 * removal so was left on the server.
 * </p>
 * A workable template for the orphan Column A would be as follows:
 *
 * <pre>
 * &lt;Template TemplateName=&quot;Detect Orphans&quot;&gt;
 *   &lt;Column Id=&quot;&quot;&gt;
 *     &lt;Associations&gt;
 *       &lt;Type Name=&quot;DefinedColumns&quot;&gt;
 *         &lt;Column Id=&quot;&quot;/&gt;
 *       &lt;/Type&gt;
 *     &lt;/Associations&gt;
 *     &lt;UsageAttr/&gt;
 *   &lt;/Column&gt;
 * &lt;/Template&gt;
 * </pre>
 *
 * Notice in this template we have used both 'UsageAttr' and 'DefinedColumns' to
 * create the template. The 'DefinedColumns' portion of the template is needed
 * to identify the Table. We need to know the Table is still on the server for
 * this column to NOT be an orphan. If we omitted the 'DefinedColumns' portion
 * of the template, then the Column would ALWAYS have an 'orphaned' status - as
 * it will never be associated with itself in the opposite direction.
 * Conversely, we used 'UsageAttr' instead of 'ImportedColumns' in the first
 * portion of the template. When a table is in use, its Column will have an
 * 'OUTPUTS' usage. Therefore, even if the Table pointing to the Column is not
 * on the server, we will be able to recognize that the Column is being used due
 * to the 'OUTPUTS' usage.</li>
 * </ol>
 * </p>
 * <h2>Adding Components to your Tool</h2>
 * <p>
 * In order for your tool to 'know about' your components, you must add them in
 * the tool constructor. For example, let's say you write a tool for detecting
 * two different kinds of orphaned objects (e.g. Columns.. an example of which
 * was provided above, and WhereClauses). In your tool constructor, you would
 * write:
 * </p>
 *
 * <pre>
 * public MyNewTool(OMIRepositoryInterface repos, Log log)
 * {
 * 	super(repos, log);
 * 	addOrphanComponent(new ColumnComponent(this));
 * 	addOrphanComponent(new WhereClauseComponent(this));
 * }
 * </pre>
 *
 */
public abstract class AbstractOrphanObjectTool extends AbstractToolImpl
{
    private final static WAdminResource bundle = new WAdminResource( AbstractOrphanObjectTool.class );

    /**
     * The maximum number of objects to process for each getMetadata call.
     */
    protected int      _processCount          = 10000 ;
    private boolean 		_isSecondarySearchNeeded = false;
    private boolean 		_isSecondarySearch = false;

    /**
     * Keys are the components, values are the lists of orphan ids found for them
     */
    private Map _componentMap = new LinkedHashMap(3);

    /**
     * This Map stores the components-exclusions mapped together
     */
    protected Map              _exclusionMap ;

    /**
     * Holds one failed deletion so that all failures can be reported together after the
     * component's loop ends.
     */
    class ErrorCondition
    {
        String id = null ;
        String metadataType = null ;
        String name = null ;
        String reason = null ;

        public ErrorCondition(String id, String metadataType, String name,
                String reason)
        {
            this.id = id ;
            this.metadataType = metadataType ;
            this.name = name ;
            this.reason = reason ;
        }

        public String getObjectID()
        {
            return id ;
        }

        public String getMetadataType()
        {
            return metadataType ;
        }

        public String getName()
        {
            return name ;
        }

        public String getReason()
        {
            return reason ;
        }

    } // ---- End Class ErrorCondition

    protected AbstractOrphanObjectTool(OMIRepositoryInterface repository, Log log)
    {
        super(repository, log) ;

        // Add each orphan object component to the map
        if ( this instanceof OrphanObjectComponentInterface )
            addOrphanComponent((OrphanObjectComponentInterface)this) ;
    }

    protected void addOrphanComponent(OrphanObjectComponentInterface comp)
    {
        _componentMap.put(comp,null) ;
    }

    protected Set getOrphanComponents()
    {
        return _componentMap.keySet() ;
    }

    /**
     * Returns "Usage"
     */
    public String getGroup()
    {
        return "Usage" ;
    }

    /**
     * Returns true
     * 
     * @return boolean true, since this tool supports repairing, returns true.
     */
    public boolean isRepairSupported()
    {
        return true ;
    }

    /**
     * Sets the number of objects to process during each getMetadata call.
     * 
     * @param processCount
     *                int The number of objects to process in each call.
     */
    public void setProcessCount(int processCount)
    {
        _processCount = processCount ;
    }

    /**
     * Performs setup tasks before the {@link #analyze()}
     * {@link #analyzeObjects(OrphanObjectComponentInterface, Map)}method is
     * called.
     * <p>
     * The default implementation does nothing. Subclasses may override this
     * method if additional setup is needed or desired before the analysis
     * begins.
     * </p>
     */
    public void analysisSetup()
    {
        // Does nothing in the default implementation
        return ;
    }

    /**
     * Performs post-analysis tasks.
     * <p>
     * The default implementation does nothing. Subclasses may override this
     * method if additional tasks are needed or desired after the analysis
     * ends.
     * </p>
     */
    public void analysisTearDown()
    {
        // Does nothing in the default implementation
        return ;
    }

    // --------------------------------------------------------------------------
    //
    // Exclusion Methods etc..
    //
    // --------------------------------------------------------------------------
    /*
     * Excludes the given Ids of a component from the analysis. Sets added for
     * the same component are merged into the first set added for it.
     * 
     * @param comp The component the exclusions belong to
     * @param exclusionSet Set The Id exclusion set
     */
    protected void addExclusions(OrphanObjectComponentInterface comp,
            Set exclusionSet)
    {
        if ( _exclusionMap == null )
        {
            _exclusionMap = new HashMap() ;
        }

        if ( _exclusionMap.containsKey(comp) )
        {
            // Later sets are merged into the first set stored for the component, so that set must
            // be mutable and is changed in place.
            Set ids = (Set)_exclusionMap.get(comp) ;
            ids.addAll(exclusionSet) ;
        }
        else
        {
            _exclusionMap.put(comp, exclusionSet) ;
        }
    }

    private boolean canAnalyzeObject(OrphanObjectComponentInterface comp,
            String objectID)
    {
        // With no exclusions registered, every object is analyzed.
        if ( _exclusionMap == null )
            return true ;

        Set exclusionSet = (Set)_exclusionMap.get(comp) ;

        if ( exclusionSet == null )
            return true ;

        return !exclusionSet.contains(objectID) ;
    }

    /**
     * This method searches for all object instances of the type returned by the
     * getMetadataType() method. These objects are then loaded based on the
     * information provided by the {@link OrphanObjectComponentInterface}
     * instances.
     * 
     * @see AnalyzeTool#analyze()
     * @throws ServiceException
     */
    public void analyze() throws ServiceException
    {
        if ( this._repository == null )
            throw new IllegalStateException(
                    "This method cannot be called on a factory instance.") ;

        // The return code is reset to 0 before each analysis, leaving the -1 "never analyzed"
        // state that repair() checks for; the repair flag is cleared with it.
        _rc = 0 ;
        _isRepairNeeded = false ;

        try
        {
            createObjectStore() ;

            // Allow users to perform tasks before
            // the analysis begins and the rows loaded.
            analysisSetup() ;

            setSearchDetails() ;
            // ----------------------------------------------
            // loop through each component and collect all objects
            // based on the component metadata type
            // ----------------------------------------------
            Iterator iter = _componentMap.keySet().iterator() ;
            while (iter.hasNext())
            {
                OrphanObjectComponentInterface comp = (OrphanObjectComponentInterface) iter
                        .next() ;

                analyzeOrphanComponent(comp) ;
            }

            // Allow users to perform tasks after analysis finishes.
            analysisTearDown() ;
        }
        catch (MdException e)
        {
            throw new ServiceException(e) ;
        }
        catch (OutOfMemoryError e)
        {
            _log.error(bundle
                    .getString("AbstractOrphanObjectTool.OutOfMemory.txt")) ;
            // On out of memory the failure bit 8 is set and the method returns normally without
            // rethrowing. The finally block still releases the object store.
            this._rc |= 8 ;

            return ;
        }
        catch (RemoteException e)
        {
            throw new ServiceException(e) ;
        }
        finally
        {
            // The store is released even when analysis fails, so the name lookup of repair()
            // creates a new one.
            releaseObjectStore() ;
        }
    }

    private void analyzeOrphanComponent(OrphanObjectComponentInterface comp)
            throws MdException, RemoteException
    {
        long t0 = 0 ;
        long t1 = 0 ;

        if ( _log.isDebugEnabled() )
            t0 = System.currentTimeMillis() ;

        _log.info(bundle.formatString(
                "AbstractOrphanObjectTool.Analyze.Objects.fmt.txt",
                comp.getLabel())) ;

        int flags = 0 ;

        // Orphans found by an earlier analysis are dropped
        _componentMap.put(comp, null) ;

        // Check for an associations filter
        String options = comp.getXMLSelectString() ;

        // A null select string is sent as empty, and the 0x80 flag is added only when the
        // component supplies its own select string.
        if ( options == null )
            options = "" ;
        else
            flags |= 0x80 ;

        List objectList = _factory
                .getOMIUtil()
                .getMetadataObjectsNoCache(comp.getMetadataType(),
                        _repository.getDefaultRepositoryId(), options, flags) ;

        // ----------------------------------------------
        // No object to check
        // ----------------------------------------------
        if ( objectList == null || objectList.size() == 0 )
        {
            String msg = bundle.formatString(
                    "AbstractOrphanObjectTool.Analyze.NotFound.fmt.txt",
                    comp.getLabel()) ;
            _log.info(msg) ;

            this._rc |= 0 ;

            return ;
        }

        int objectCount = objectList.size() ;

        _log.info(bundle.formatString(
                "AbstractOrphanObjectTool.Analyze.TotalFound.fmt.txt",
                new Integer(objectCount), comp.getLabel())) ;

        if ( _log.isDebugEnabled() )
        {
            t1 = System.currentTimeMillis() ;
            _log.debug("Time to get all objects from server: "
                    + (((double) (t1 - t0) / (double) 1000)) + " seconds") ;
        }

        // The map is sized so one full batch fits without rehashing; with a load factor of 1.0 and
        // _processCount 10000, a capacity of 10001 holds 10000 ids. Fewer objects than a batch
        // shrink it, e.g. 250 objects gives a capacity of 251.
        Map fetchList = new LinkedHashMap(Math.min(objectCount, _processCount) + 1,
                (float) 1.0) ;
        int counter = 0 ;

        for ( int index = 0 ; index < objectCount ; index++ )
        {
            Map map = (Map) objectList.get(index) ;
            String objectID = (String) map.get("Id") ;

            if ( !canAnalyzeObject(comp, objectID) )
                continue ;

            fetchList.put(objectID, map.get("MetadataObjectType")) ;

            counter++ ;

            // Objects are sent to the server in batches of _processCount ids. Excluded ids are
            // never counted, so each batch holds exactly _processCount analyzable objects except
            // the last one.
            if ( counter == _processCount )
            {
                List objects = analyzeObjects(comp, fetchList) ;
                addOrphanObjects(comp, objects) ;

                counter = 0 ;
                // The same map is reused for the next batch, so it must be cleared after each
                // flush or ids from earlier batches would be analyzed again.
                fetchList.clear() ;
            }
        }

        // ----------------------------------------------
        // If there are objects in the fetchlist,
        // analyze them
        // ----------------------------------------------
        if ( fetchList.size() > 0 )
        {
            List objects = analyzeObjects(comp, fetchList) ;
            addOrphanObjects(comp, objects) ;
        }
        
        if (hasOrphans(comp))
        {
        	Integer total = getOrphanCount(comp);
        	
        	String msg = bundle.formatString(
        			"AbstractOrphanObjectTool.Analyze.OrphansFound.fmt.txt",
        			total, comp.getLabel(), this._repository.getDefaultRepositoryName());
		
        	_log.warn(msg);
        	// Bit 2 marks that orphans were found, and repair() uses _isRepairNeeded to decide
        	// whether it has anything to delete.
        	_rc |= 2;
        	_isRepairNeeded = true;
        }
        else
        {
        	String msg = bundle.formatString(
        			"AbstractOrphanObjectTool.Analyze.NoOrphans.fmt.txt",
        			comp.getLabel(), this._repository.getDefaultRepositoryName());

        	_log.info(msg);
        	_rc |= 0;
        }

        fetchList.clear() ;
        objectList.clear() ;

        if ( _log.isDebugEnabled() )
        {
            long end = System.currentTimeMillis() ;
            _log.debug("Total analysis time: "
                    + (((double) (end - t0) / (double) 1000)) + " seconds") ;
        }
    }

    private List analyzeObjects(OrphanObjectComponentInterface comp,
            Map objectMap) throws MdException, RemoteException
    {
        long t0 = 0 ;
        long t1 = 0 ;
        if ( _log.isDebugEnabled() )
            t0 = System.currentTimeMillis() ;

        List orphans = searchForOrphans(comp, objectMap, false) ;

        // The second pass runs only on ids the first pass called orphans. An object counts as an
        // orphan only if it is still orphaned when searched across all repositories.
        if ( (orphans.size() > 0) && isSecondarySearchNeeded() )
        {
            // Do a secondary search across all repositories looking for the
            // objects to see if there are any project repository associations.
            if ( _log.isDebugEnabled() )
            	_log.debug("Running secondary search to find orphans");
            
            try
            {
                // Set for the length of the second search so that isFinalSearch() is true during
                // it. The finally block resets it even if the search throws.
                _isSecondarySearch = true;
                Map secObjectMap = new LinkedHashMap(orphans.size());

                for (Iterator iter = orphans.iterator(); iter.hasNext();)
                {
                    String orphanID = (String) iter.next();
                    // The component's metadata type is used here instead of the per-object type
                    // collected in the first pass.
                    secObjectMap.put(orphanID, comp.getMetadataType());
                }

                // The result of the all-repository search replaces the first-pass list, so ids
                // found to be associated from a project repository are dropped.
                orphans = searchForOrphans(comp, secObjectMap, true);
            }
            finally
            {
                _isSecondarySearch = false;
            }
        }

        if ( _log.isDebugEnabled() )
        {
            t1 = System.currentTimeMillis() ;
            _log.debug("Time to analyze "
                    + objectMap.size()
                    + " objects: "
                    + (((double) (t1 - t0) / (double) 1000))
                    + " seconds") ;
        }

        return orphans ;
    }

    private List searchForOrphans(OrphanObjectComponentInterface comp,
            Map objectMap, boolean searchAllRepositories) throws MdException,
            RemoteException
    {
        List orphans = new ArrayList() ;

        // Base getMetadata flags for the analyze search
        int flags = 526592 ;

        if ( searchAllRepositories )
        	flags |= 0x4000;
        
        String template = comp.getAnalyzeTemplate() ;

        // With no template, bit 1 is set in place of bit 4. This is the same choice as in
        // analyzeOrphanComponent, where 0x80 is set only when a select string exists.
        if ( template == null )
        {
            template = "" ;
            flags |= 1 ;
        }
        else
        {
            flags |= 4 ;
        }

        List objects = _factory.getOMIUtil().getMetadataNoCache(objectMap,
                template, flags) ;

        if ( objects != null && objects.size() > 0 )
        {
            int length = objects.size() ;
            for ( int i = 0 ; i < length ; i++ )
            {
                Map map = (Map) objects.get(i) ;

                String id = (String) map.get("Id") ;

                if ( id != null )
                {
                    boolean orphaned = comp.isOrphan(map) ;

                    if ( orphaned )
                    {
                        orphans.add(id) ;

                        if ( _log.isDebugEnabled() )
                        {
                            // Debug output is limited to the first 100 orphans per component. It
                            // is written only on the final pass so that ids dropped by the
                            // secondary search are not logged.
                            if ((getOrphanCount(comp) <= 100)
                            		&& (orphans.size() <= 100)
                            		&& isFinalSearch() )
                            {
                                String name = (String) map.get("Name") ;
                                if ( name != null )
                                {
                                    _log.debug("Found orphaned "
                                            + comp.getLabel() + ": " + name
                                            + " (" + id + ")") ;
                                }
                            }
                        }
                    }
                }
            }

            objects.clear() ;
            objects = null ;
        }

        return orphans ;
    }
     
    private void setSearchDetails() throws ServiceException, RemoteException
    {
        // A secondary search is needed only when the repository being analyzed is not itself a
        // project repository and the server also lists at least one project repository. With one
        // repository or none, it is always off.
        if ( !"PROJECT".equalsIgnoreCase( this._repository.getRepositoryType()) )
        {
        	// Check if the server has any project repositories
            ServerInterface server = this._repository.getServer();
            List reposList = server.getRepositories(true);
            if ( (reposList != null) && (reposList.size() > 1) )
            {
            	Iterator iter = reposList.iterator();
            	while (iter.hasNext())
            	{
					OMIRepositoryInterface repos = (OMIRepositoryInterface) iter.next();
					if ( "PROJECT".equalsIgnoreCase( repos.getRepositoryType()) )
					{
						_isSecondarySearchNeeded = true;
						return;
					}
				}
            }
        }
        
        // Reset on every analyze so that a value from an earlier run against another server state
        // does not carry over.
        _isSecondarySearchNeeded = false;
    }
    
    private boolean isSecondarySearchNeeded()
    {
        return _isSecondarySearchNeeded;
    }
    
    protected boolean isFinalSearch()
    {
        // When no secondary search is planned, the first pass is the final one.
        return isSecondarySearchNeeded() ? _isSecondarySearch : true;
    }
    
    /**
     * True when any value in the map is a non-empty List, meaning the object has at least one
     * association. A null map or a map with only attribute values gives false.
     */
    public boolean containsAssociations(Map objectMap)
    {
        if ( objectMap != null )
        {
            // Check for other associations
            Iterator iter = objectMap.values().iterator() ;
            while (iter.hasNext())
            {
                Object value = iter.next() ;

                if ( value instanceof List )
                {
                    List assoc = (List) value ;

                    if ( assoc.size() > 0 )
                        return true ;
                }
            }
        }

        return false ;
    }

    private void addOrphanObjects(OrphanObjectComponentInterface comp,
            List objects)
    {
        List totalOrphans = (List) _componentMap.get(comp) ;

        // The component map starts with null values, added by addOrphanComponent, so the orphan
        // list is created lazily on the first batch.
        if ( totalOrphans == null )
        {
            totalOrphans = new ArrayList() ;
            _componentMap.put(comp, totalOrphans) ;
        }

        totalOrphans.addAll(objects) ;
    }

    private boolean hasOrphans(OrphanObjectComponentInterface comp)
    {
        return getOrphanCount(comp) > 0 ;
    }

    private List getOrphans(OrphanObjectComponentInterface comp)
    {
        return (List) _componentMap.get(comp) ;
    }

    private int getOrphanCount(OrphanObjectComponentInterface comp)
    {
        List totalOrphans = getOrphans(comp) ;
        return totalOrphans != null ? totalOrphans.size() : 0 ;
    }

    /**
     * Delete all of the orphaned objects found in the analyze phase.
     */
    public void repair() throws ServiceException
    {
        if ( this._repository == null )
            throw new IllegalStateException(
                    "This method cannot be called on a factory instance.") ;

        // Run the analysis first if it has not been run yet
        if ( this._rc == -1 )
            analyze() ;
        else

            _rc = 0 ;

        try
        {
            // When no orphans were found, nothing is deleted and the return code stays 0.
            if ( !_isRepairNeeded )
            {
                String msg = bundle.formatString(
                        "AbstractOrphanObjectTool.Repair.NoRepairRequired.fmt.txt", getName(), this._repository.getDefaultRepositoryName() ) ;
                _log.info(msg) ;

                return ;
            }
            
            Iterator iter = _componentMap.keySet().iterator() ;
            while (iter.hasNext())
            {
                OrphanObjectComponentInterface comp = (OrphanObjectComponentInterface) iter
                        .next() ;

                repairOrphanComponent(comp) ;
            }
        }
        catch (MdException e)
        {
            String msg = bundle.formatString(
                    "AbstractOrphanObjectTool.Repair.DeleteFailure.fmt.txt",
                    getName(), e.getMessage()) ;
            _log.error(msg) ;
            this._rc |= 8 ;

            throw new ServiceException(e) ;
        }
        catch (OutOfMemoryError e)
        {
            _log.error(bundle
                    .getString("AbstractOrphanObjectTool.Repair.OutOfMemory.txt")) ;
            this._rc |= 8 ;
        }
        catch (RemoteException e)
        {
            throw new ServiceException(e) ;
        }
    }

    private void repairOrphanComponent(OrphanObjectComponentInterface comp)
            throws MdException, RemoteException
    {
        if ( !hasOrphans(comp) )
            return ;

        List conditions = new ArrayList() ;
        int deletedCount = 0 ;

        _log.info(bundle.formatString(
                "AbstractOrphanObjectTool.Repair.Objects.fmt.txt",
                comp.getLabel())) ;

        String metadataType = comp.getMetadataType() ;
        String template = comp.getRepairTemplate() ;

        List orphans = getOrphans(comp) ;

        try
        {
            for (Iterator iter = orphans.iterator() ; iter.hasNext() ;)
            {
                String orphanID = (String) iter.next() ;

                if ( orphanID == null )
                    continue ;

                try
                {
                    boolean deleted = deleteObject(orphanID, metadataType,
                            template) ;

                    if ( deleted )
                    {
                        deletedCount++ ;
                    }
                    else
                    {
                        if ( _log.isDebugEnabled() )
                        {
                            _log.debug("The object " + orphanID
                                    + " (" + metadataType
                                    + ") was not deleted, probably because it wasn't found on the server.") ;
                        }
                    }
                }
                catch (Exception e)
                {
                    // The name lookup swallows its own errors and returns an empty string, so a
                    // failed lookup cannot hide the original delete error.
                    String name = getObjectName(orphanID, metadataType) ;

                    conditions.add(new ErrorCondition(orphanID, metadataType,
                            name, e.getLocalizedMessage())) ;

                    // Do not attempt to continue making the same
                    // mistakes over and over.
                    //
                    if ( conditions.size() > 100 )
                    {
                        throw new IllegalStateException(
                                bundle
                                        .getString("AbstractOrphanObjectTool.Repair.Abort.txt")) ;
                    }
                }
            } // --- End for-loop on orphans
        }
        finally
        {
            String msg = bundle.formatString(
                    "AbstractOrphanObjectTool.Repair.Results.fmt.txt", comp
                            .getLabel(), new Integer(deletedCount)) ;
            _log.info(msg) ;

            if ( conditions.size() > 0 )
            {
                _log.warn(bundle.formatString(
                        "AbstractOrphanObjectTool.Repair.NumFailed.fmt.txt",
                        new Integer(conditions.size()))) ;

                Iterator iter = conditions.iterator() ;
                while (iter.hasNext())
                {
                    ErrorCondition cond = (ErrorCondition) iter.next() ;

                    String warnMsg = bundle
                            .formatString(
                                    "AbstractOrphanObjectTool.Repair.ObjectDeleteFailure.fmt.txt",
                                    cond.getMetadataType(), cond.getName(), cond
                                            .getObjectID(), cond.getReason()) ;
                    _log.warn(warnMsg) ;
                }

                // Failed deletions set warning bit 2 and do not fail the run. Objects that were
                // not found on the server are not counted as failures.
                this._rc |= 2 ;
            }
            else
            {
                _rc |= 0 ;
            }
        }
    }

    private String getObjectName(String id, String metadataType)
    {
        List attrs = new ArrayList(1) ;
        attrs.add("Name") ;

        try
        {
            // analyze() released its store, so one is made for the lookup
            createObjectStore() ;
            CMetadata meta = _factory.getOMIUtil().getMetadataAllDepths(_store,
                    metadataType, id, attrs, null, "", 0) ;
            return meta.getName() ;
        }
        catch (Exception e)
        {
            _log.debug("Failure retrieving object name") ;
        }

        // Appropriate default value.
        return "" ;
    }

    // ----------------------------------------------------
    // Now Delete the actual object.
    //
    protected boolean deleteObject(String id, String type, String template)
            throws RemoteException, MdException
    {
        List deletedList = _factory.getOMIUtil().deleteMetadataObject(type, id,
                template) ;
        // An object counts as deleted only if the server returned at least one deleted entry. A
        // null or empty result means it was not found.
        return deletedList != null && deletedList.size() > 0 ;
    }

}
