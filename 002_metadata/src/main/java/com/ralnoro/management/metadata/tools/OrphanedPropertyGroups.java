package com.ralnoro.management.metadata.tools;

import com.ralnoro.management.metadata.Log;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.PropertyGroup;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.workspace.WAdminResource;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Analyzer and repairer for PropertyGroup objects that have neither a parent group nor an
 * associated object. The factory instance has no repository, so analyze and repair throw
 * IllegalStateException on it; use newInstance to get a working tool.
 */
public class OrphanedPropertyGroups
   extends AbstractToolImpl
{
   /** Resource bundle **/
   private static final WAdminResource bundle = new WAdminResource(OrphanedPropertyGroups.class);

   // Tool metadata
   private static final String TOOLNAME = bundle.getString("OrphanedPropertyGroups.tool.name");
   private static final String TOOLDESCRIPTION = bundle.getString("OrphanedPropertyGroups.tool.desc");
   private static final String TOOLMNEMONIC = "OrphPropGrp";

   // Singleton instance for factory method features (newInstance)
   static AnalyzeTool _factoryInstance;

   // List of IDs which represent the orphaned property groups.
   private List _orphansList = null;
   /**
    * Number of orphans found by the last analyze call; it is reset to zero at the start of each
    * analyze and always equals the size of _orphansList when that list is non-null.
    */
   private int _propGrpCount = 0;

   /**
    * Factory method which provides a simple implementation of the AnalyzeTool interface that is
    * capable of generating new tool instances for operations against specific repositories.  The
    * new instances can be created by calling the 'newInstance' method on the factory instance
    * returned here.
    */
   public static AnalyzeTool getInstance()
   {
      // Lazy creation without synchronization, so two threads calling at once may each build a
      // factory instance; both are equivalent because they carry no repository or log.
      if (_factoryInstance == null)
         _factoryInstance = new OrphanedPropertyGroups(null, null);
      return _factoryInstance;
   }

   /**
    * Constructor (private).  This constructor should only be called from within this class,
    * namely the newInstance method or the factory method.
    * @param repository OMI repository interface; the target repository for the tool to access.
    * @param log Log; application outputs will be sent to the Log instance via this method
    *        argument, when specified.
    */
   private OrphanedPropertyGroups(OMIRepositoryInterface repository, Log log)
   {
      super(repository, log);
   }

   /**
    * Generates a new instance of the AnalyzeTool implementation that is configured to execute
    * actions against a specified repository.
    * @param repository OMI repository interface that defines the repository to access during
    *        actions involving this AnalyzeTool instance.
    * @param log Log interface to be used for all output from this AnalyzeTool instance.
    * @return New instance of a complete AnalyzeTool implementation.
    */
   public AnalyzeTool newInstance(OMIRepositoryInterface repository, Log log)
   {
      return new OrphanedPropertyGroups(repository, log);
   }

   /**
    * Obtains a read-only/user-friendly description of the AnalyzeTool implementation.
    */
   public String getDescription()
   {
      return TOOLDESCRIPTION;
   }

   /**
    * Obtains the mnemonic tag for this AnalyzeTool implementation.  The mnemonic
    * is a unique identifier for the type of tool implementation that cannot be
    * changed.  It is intended to be used by calling code for argument parsing
    * and command-line processing routines.
    */
   public String getMnemonic()
   {
      return TOOLMNEMONIC;
   }

   /**
    * Obtains a read-only/user-friendly name for the AnalyzeTool implementation.
    */
   public String getName()
   {
      return TOOLNAME;
   }

   /**
    * Obtains the functional area/group for the AnalyzeTool implementation.
    */
   public String getGroup()
   {
      return "Usage";
   }

   /**
    * Boolean flag specifying whether or not repair operations are supported
    * by this AnalyzeTool implementation.  This generally indicates whether
    * or not actions can be taken by the repair method.
    */
   public boolean isRepairSupported()
   {
      return true; // Return true for this AnalyzeTool implementation
   }

   /**
    * Analyzes target repository for orphaned MetadataObject data.  This method validates metadata
    * as much as possible without modifying data state.  Results and outcomes generated from this
    * method are available via the standard return code and Log interface
    * instances.
    */
   public void analyze()
      throws ServiceException
   {
      // A null repository marks the shared factory instance, which must never touch a store.
      if (_repository == null)
         throw new IllegalStateException("This method cannot be called on a factory instance.");

      List propGrpsList = null; // List of PropertyGroup objects.
      // These fields are cleared first so a second analyze on the same instance does not add to
      // counts or IDs from an earlier run.
      _propGrpCount = 0; // Reset the counter
      _orphansList = null; // Reset the orphans list.
      _isRepairNeeded = false;

      try {
         // The object store created here is released in the finally block on every exit path,
         // including the early return for an empty repository.
         createObjectStore();

         // Specify the template and options parameters that will be used to load the objects from
         // the repository.
         String strTemplate = "<TEMPLATES>"
                              + "<PropertyGroup Name=\"\">"
                              + "<AssociatedObject/>"
                              + "<ParentGroup/>"
                              + "<GroupedProperties/>"
                              + "<SubpropertyGroups/>"
                              + "<Properties/>"
                              + "</PropertyGroup>"
                              + "</TEMPLATES>";
         // Flags are passed through unchanged to getMetadataObjectsSubset; the template above asks
         // only for the associations that the orphan test and the delete need.
         int flags = 2308;
         // Load PropertyGroup objects
         propGrpsList = _OMIUtil.getMetadataObjectsSubset(_store, _repository.getDefaultRepositoryId(), "PropertyGroup", flags, strTemplate, false);
         // An empty repository is a success: return code 0 with no repair flagged.
         if ((propGrpsList == null) || (propGrpsList.size() == 0)) {
            _log.info(bundle.getString("OrphanedPropertyGroups.Analyze.NotFound.txt"));
            _rc = 0;
            // This release happens before the finally block's releaseObjectStore, so both cleanup
            // calls run on this path.
            release();
            return;
         }
         // A PropertyGroup without parent groups and without associated objects is
         // considered to be an orphaned object.
         int objectCount = propGrpsList.size();
         if (_log.isDebugEnabled()) {
            _log.debug("Found " + objectCount + " total PropertyGroup objects.  Searching for orphans.");
         }

         // Iterate through the list of MetadataObjects to identify the orphaned ones.
         for(int i = 0; i < objectCount; i++)
         {
            PropertyGroup pGrp = (PropertyGroup)propGrpsList.get(i);
            List groupsAssocList = pGrp.getParentGroups(false);
            List assocObjectsList = pGrp.getAssociatedObjects(false);
            // A group counts as an orphan only when both association lists are empty; a null list
            // is treated the same as an empty one.
            if (((groupsAssocList == null) || (groupsAssocList.size() == 0)) &&
                ((assocObjectsList == null) || (assocObjectsList.size() == 0))
               )
            {
               _propGrpCount++;
               if (_orphansList == null)
                  _orphansList = new ArrayList();
               // The fully qualified ID is stored, not the short ID, because repair passes these
               // strings straight to the delete call.
               _orphansList.add(pGrp.getFQID());
               // Debug output is capped at the first 100 orphans so a large repository does not
               // flood the log; the counter keeps going past the cap.
               if ((_propGrpCount <= 100) && _log.isDebugEnabled())
                  _log.debug("Found orphaned PropertyGroup: " + pGrp.getName() + " (" + pGrp.getId() + ")");
            }
         }
         // A null list here means no orphans were found, because the list is created only when the
         // first orphan is added.
         if (_orphansList == null) {
            _log.info(bundle.formatString("OrphanedPropertyGroups.Analyze.NoOrphans.txt", _repository.getDefaultRepositoryName()));
            _rc = 0;
         }
         else {
            Integer total = new Integer(_propGrpCount);
            _log.warn(bundle.formatString("OrphanedPropertyGroups.Analyze.OrphansFound.txt", total, _repository.getDefaultRepositoryName()));
            // Return code 2 marks a warning: orphans exist and repair is needed.
            _rc = 2;
            _isRepairNeeded = true;
         }
      }
      catch (MdException e) {
         throw new ServiceException(e);
      }
      catch (OutOfMemoryError e) {
         _log.error("Orphaned Property Groups analysis aborted due to out of memory error.");
         _rc = 8;
      }
      catch (RemoteException e) {
         throw new ServiceException(e);
      }
      finally {
         releaseObjectStore();
      }
   }

   /**
    * Analyzes target repository for orphaned MetadataObject data and attempts to
    * repair the requested repository in regard to the orphaned objects.  The
    * results and actions taken by this method can be viewed via the return code
    * of this tool and the Log interface outputs.
    */
   public void repair()
      throws ServiceException
   {
      if (_repository == null)
         throw new IllegalStateException("This method cannot be called on a factory instance.");

      List deletedList = null;
      int deletedCount = 0;
      boolean error = false;

      // If analyze hasn't been called yet, call it now prior to proceeding to ensure
      // the _orphansList has been initialized.
      if (_rc == -1)
         analyze(); // This also initializes the _isRepairNeeded flag to appropriate setting

      try {
         // If analyze ended with code 8 or found nothing, this flag stays false and nothing is
         // deleted. The return code is also left as it was.
         if (!_isRepairNeeded) {
            _log.info(bundle.formatString("OrphanedPropertyGroups.Repair.NoRepairRequired.txt", _repository.getDefaultRepositoryName()));
            return;
         }

         // Specify the delete template for cleaning up all data.
         String strDeleteTemplate = "<Template TemplateName=\"PropertyCleanup\">" +
               "<Property>" +
                   "<OwningType><PropertyType match=\"*[@Name='GenericString'][Groups/Group[@Name='Entity Property Types']]\" TemplateExpand=\"no\"/><PropertyType TemplateExpand=\"yes\"/></OwningType>" +
                   "<ExternalIdentities/>" +
                   "<PrimaryPropertyGroup/>" +
                   "<SpecTargetTransformations/>" +
                   "<Properties/>" +
                   "<StoredConfiguration/>" +
               "</Property>" +
               "<PropertySet>" +
                   "<SetProperties/>" +
                   "<Properties/>" +
               "</PropertySet>" +
               "<PropertyGroup>" +
                   "<Properties/>" +
                   "<GroupedProperties/>" +
                   "<SubPropertyGroups/>" +
                   "<PropertySets/>" +
               "</PropertyGroup>" +
               "<PropertyType>" +
                  "<StoredConfiguration/>" +
               "</PropertyType>" +
            "</Template>";

         // Iterate through the list of object IDs to delete them
         Iterator iter = _orphansList.iterator();
         while (iter.hasNext()) {
            String orphanID = (String)iter.next();
            if (orphanID != null) {
               deletedList = _OMIUtil.deleteMetadataObject("PropertyGroup", orphanID, strDeleteTemplate);
               // Only deletes that return a non-empty list are counted, so the reported count can
               // be lower than the total.
               if ((deletedList != null) && (deletedList.size() > 0)) {
                  deletedCount++;
                  deletedList = null;
               }
            }
         }

         // Setup output strings.
         Integer deleted = new Integer(deletedCount);
         // The total is the number of orphans found, so the results message reads as deleted out
         // of found.
         Integer total = new Integer(_orphansList.size());

         _log.info(bundle.formatString("OrphanedPropertyGroups.Repair.Results.txt", deleted, total));
         if (_orphansList != null) {
            _orphansList.clear();
            _orphansList = null;
         }
         _isRepairNeeded = false; // The orphans are gone
      }
      catch (MdException e) {
         _log.error(bundle.formatString("OrphanedPropertyGroups.Repair.DeleteFailure.txt", e.getMessage()));
         _rc = 8;
         throw new ServiceException(e);
      }
      catch (OutOfMemoryError e) {
         _log.error(bundle.formatString("OrphanedPropertyGroups.Repair.DeleteFailure.txt", e.getMessage()));
         _rc = 8;
         error = true;
      }
      catch (RemoteException e) {
         throw new ServiceException(e);
      }
      if (error)
         _rc = 8;
      else
         _rc = 0;
   }

}
