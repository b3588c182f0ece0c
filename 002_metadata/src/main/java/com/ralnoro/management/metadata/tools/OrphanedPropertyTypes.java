package com.ralnoro.management.metadata.tools;

import com.ralnoro.management.metadata.Log;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.PropertyType;
import com.ralnoro.metadata.remote.Text;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.workspace.WAdminResource;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Analyzer and repairer for PropertyType objects that have no groups, typed properties, typed
 * attribute properties, array types or element types. Each orphan's first StoredConfiguration is
 * deleted along with it.
 */
public class OrphanedPropertyTypes
   extends AbstractToolImpl
{
   /** Resource bundle **/
   private static final WAdminResource bundle = new WAdminResource(OrphanedPropertyTypes.class);

   // Tool metadata
   private static final String TOOLNAME = bundle.getString("OrphanedPropertyTypes.tool.name");
   private static final String TOOLDESCRIPTION = bundle.getString("OrphanedPropertyTypes.tool.desc");
   private static final String TOOLMNEMONIC = "OrphPropTyp";

   // Singleton instance for factory method features (newInstance)
   static AnalyzeTool _factoryInstance;

   // List of IDs which represent the orphaned property types.
   private List _orphansList = null;
   // HashMap containing StoredConfiguration objects associated with this tool instance.
   // The key represents the ID of the orphaned PropertyType object.  The value is a Map
   // of the StoredConfiguration ID to its metadata type.
   private Map _storedConfigMap = null;
   /**
    * Number of orphans found by the last analyze call; it equals the size of _orphansList whenever
    * that list is non-null.
    */
   private int _propTypeCount = 0;

   /**
    * Factory method which provides a simple implementation of the AnalyzeTool interface that is
    * capable of generating new tool instances for operations against specific repositories.  The
    * new instances can be created by calling the 'newInstance' method on the factory instance
    * returned here.
    */
   public static AnalyzeTool getInstance()
   {
      if (_factoryInstance == null)
         _factoryInstance = new OrphanedPropertyTypes(null, null);
      return _factoryInstance;
   }

   /**
    * Constructor (private).  This constructor should only be called from within this class,
    * namely the newInstance method or the factory method.
    * @param repository OMI repository interface; the target repository for the tool to access.
    * @param log Log; application outputs will be sent to the Log instance via this method
    *        argument, when specified.
    */
   private OrphanedPropertyTypes(OMIRepositoryInterface repository, Log log)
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
      return new OrphanedPropertyTypes(repository, log);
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
      if (_repository == null)
         throw new IllegalStateException("This method cannot be called on a factory instance.");

      List propTypeList = null; // List of PropertyType objects.
      _propTypeCount = 0; // Reset the counter
      _orphansList = null; // Reset the orphans list.
      _isRepairNeeded = false; // Reset the repair flag.
      // The stored configuration map is cleared together with the orphan list so that repair never
      // deletes configurations from an earlier run.
      _storedConfigMap = null; // Ditto

      try {
         createObjectStore();

         // Specify the template and options parameters that will be used to load the objects from
         // the repository.  All associations used to identify an orphan are included.
         String strTemplate = "<TEMPLATES>"
                              + "<PropertyType Name=\"\">"
                              + "<Groups/>"
                              + "<TypedProperties/>"
                              + "<TypedAttProperties/>"
                              + "<ElementType/>"
                              + "<ArrayTypes/>"
                              + "<StoredConfiguration/>"
                              + "</PropertyType>"
                              + "</TEMPLATES>";
         int flags = 2308;
         // Load PropertyType objects
         propTypeList = _OMIUtil.getMetadataObjectsSubset(_store, _repository.getDefaultRepositoryId(), "PropertyType", flags, strTemplate, false);
         // Unlike the group tool, this early return relies only on the finally block to release
         // the store.
         if ((propTypeList == null) || (propTypeList.size() == 0)) {
            _log.info(bundle.getString("OrphanedPropertyTypes.Analyze.NotFound.txt"));
            _rc = 0;
            return;
         }
         // A PropertyType without any of the checked associations is considered to be
         // an orphaned object.
         int objectCount = propTypeList.size();
         if (_log.isDebugEnabled()) {
            _log.debug("Found " + objectCount + " total PropertyType objects.  Searching for orphans.");
         }

         // Iterate through the list of MetadataObjects to identify the orphaned ones.
         for(int i = 0; i < objectCount; i++)
         {
            PropertyType pType = (PropertyType)propTypeList.get(i);
            List groupsAssocList = pType.getGroups(false);
            List typedPropAssocList = pType.getTypedProperties(false);
            List typedAttPropAssocList = pType.getTypedAttProperties(false);
            List arrayTypeAssocList = pType.getArrayTypes(false);
            List elementTypeAssocList = pType.getElementTypes(false);
            // These nested checks mean a type is an orphan only when all five association lists
            // are null or empty.
            if ((groupsAssocList == null) || (groupsAssocList.size() == 0)) {
               if ((typedPropAssocList == null) || (typedPropAssocList.size() == 0)) {
                  if ((typedAttPropAssocList == null) || (typedAttPropAssocList.size() == 0)) {
                     if ((arrayTypeAssocList == null) || (arrayTypeAssocList.size() == 0)) {
                        if ((elementTypeAssocList == null) || (elementTypeAssocList.size() == 0)) {
                           _propTypeCount++;
                           if (_orphansList == null)
                              _orphansList = new ArrayList();
                           _orphansList.add(pType.getFQID());
                           if ((_propTypeCount <= 100) && _log.isDebugEnabled())
                              _log.debug("Found orphaned PropertyType: " + pType.getName() + " (" + pType.getId() + ")");

                           // Check to see if the Property Type object has any related StoredConfiguration
                           // objects associated with it.
                           List storedConfigList = pType.getStoredConfigurations(false);
                           // Only the first StoredConfiguration is recorded. If a type has
                           // several, the others are left in place when the type is deleted.
                           if ((storedConfigList != null) && (storedConfigList.size() > 0)) {
                              Text storedConfigObj = (Text)storedConfigList.get(0);
                              if (storedConfigObj != null) {
                                 if (_storedConfigMap == null)
                                    _storedConfigMap = new HashMap();
                                 Map subMap = new HashMap();
                                 subMap.put(storedConfigObj.getFQID(), storedConfigObj.getCMetadataType());
                                 // Keyed by the same fully qualified ID that is put into
                                 // _orphansList, which lets repair find it with orphanID.
                                 _storedConfigMap.put(pType.getFQID(), subMap);
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
         if (_orphansList == null) {
            _log.info(bundle.formatString("OrphanedPropertyTypes.Analyze.NoOrphans.txt", _repository.getDefaultRepositoryName()));
            _rc = 0;
         }
         else {
            Integer total = new Integer(_propTypeCount);
            _log.warn(bundle.formatString("OrphanedPropertyTypes.Analyze.OrphansFound.txt", total, _repository.getDefaultRepositoryName()));
            _rc = 2;
            _isRepairNeeded = true;
         }
      }
      catch (MdException e) {
         throw new ServiceException(e);
      }
      catch (OutOfMemoryError e) {
         _log.error("Orphaned Property Types analysis aborted due to out of memory error.");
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
      List deletedConfigList = null;
      int deletedCount = 0;
      int deletedConfigCount = 0;

      // If analyze hasn't been called yet, call it now prior to proceeding to ensure
      // the _orphansList has been initialized.
      if (_rc == -1)
         analyze(); // This also initializes the _isRepairNeeded flag to appropriate setting

      try {
         if (!_isRepairNeeded) {
            _log.info(bundle.formatString("OrphanedPropertyTypes.Repair.NoRepairRequired.txt", _repository.getDefaultRepositoryName()));
            return;
         }
         // Iterate through the list of object IDs to delete them
         Iterator iter = _orphansList.iterator();
         while (iter.hasNext()) {
            String orphanID = (String)iter.next();
            if (orphanID != null) {
               // Unlike the group tool, no cleanup template is passed here, so only the type
               // itself is deleted by this call.
               deletedList = _OMIUtil.deleteMetadataObject("PropertyType", orphanID);
               if ((deletedList != null) && (deletedList.size() > 0)) {
                  deletedCount++;
                  deletedList = null;

                  // Also delete any associated StoredConfiguration
                  // objects if they exist for the current object.
                  if (_storedConfigMap != null) {
                     Map subMap = (Map)_storedConfigMap.get(orphanID);
                     if (subMap != null) {
                        deletedConfigList = _OMIUtil.deleteMetadataObjects(subMap);
                        if ((deletedConfigList != null) && (deletedConfigList.size() > 0)) {
                           deletedConfigCount++;
                           deletedConfigList = null;
                        }
                     }
                  }
               }
            }
         }

         // Setup output strings.
         Integer deleted = new Integer(deletedCount);
         Integer total = new Integer(_orphansList.size());

         _log.info(bundle.formatString("OrphanedPropertyTypes.Repair.Results.txt", deleted, total));
         // deletedConfigCount counts orphans whose configuration delete returned results, not
         // individual configuration objects.
         if (deletedConfigCount > 0) { // Only print the second message if we need to.
            Integer deletedConfigs = new Integer(deletedConfigCount);
            _log.info(bundle.formatString("OrphanedPropertyTypes.Repair.Results2.txt", deletedConfigs));
         }
         if (_orphansList != null) {
            _orphansList.clear();
            _orphansList = null;
         }
         _isRepairNeeded = false; // The orphans are gone
         if (_storedConfigMap != null) {
            _storedConfigMap.clear();
            _storedConfigMap = null;
         }
      }
      catch (MdException e) {
         _log.error(bundle.formatString("OrphanedPropertyTypes.Repair.DeleteFailure.txt", e.getMessage()));
         _rc = 8;
         throw new ServiceException(e);
      }
      catch (OutOfMemoryError e) {
         _log.error(bundle.formatString("OrphanedPropertyTypes.Repair.DeleteFailure.txt", e.getMessage()));
         _rc = 8;
         throw e;
      }
      catch (RemoteException e) {
         throw new ServiceException(e);
      }

      // Reached only when deletion finishes without an exception, or when no repair was needed. In
      // that second case this overwrites a code 8 or 2 left by analyze.
      _rc = 0;
   }

}
