package com.ralnoro.management.metadata.tools;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.workspace.WAdminResource;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Orphan test for PropertySet objects: a set is an orphan when it has no owning object and no
 * implementors.
 */
class OrphanedPropertySetComponent
   extends AbstractPropertyObjectComponent
{
   /** Resource bundle **/
   private static final WAdminResource bundle = new WAdminResource(OrphanedPropertySetComponent.class);

   /**
    * This template loads only the two associations that isOrphan checks.
    */
   private static final String ANALYZE_TEMPLATE = "<TEMPLATES><PropertySet Name=\"\"><Implementors/><OwningObject/></PropertySet></TEMPLATES>";

   /**
    * Constructor.
    * @param parentAnalyzeTool parent tool instance that uses this class.
    */
   public OrphanedPropertySetComponent(AnalyzeTool parentAnalyzeTool)
   {
      super(parentAnalyzeTool);
   }

   public String getLabel()
   {
      return bundle.getString("OrphanedPropertySetComponent.tool.label");
   }

   public String getAnalyzeTemplate()
   {
      return ANALYZE_TEMPLATE;
   }

   public String getMetadataType()
   {
      return "PropertySet";
   }

   /**
    * Predicate method evaluates the objectMap instance to determine if it represents an orphaned
    * object within the repository.
    * @param objectMap Map object that contains MetadataObjects.  The map is based on the current
    *        MetadataObject and it's associated/child objects.
    * @return true when the objectMap identifies an orphaned object; and false otherwise.
    */
   public boolean isOrphan(Map objectMap)
      throws MdException, RemoteException
   {
      // A null map is never reported as an orphan, so missing data never leads to a delete.
      if (objectMap == null)
         return false;

      // This conditional handles the orphaned check on the OwningObject association.
      List owningObjectList = (List)objectMap.get("OwningObject");
      // A missing key and an empty list are treated the same way, as "no association".
      if ((owningObjectList != null) &&
          (owningObjectList.size() > 0))
      {
         return false;
      }

      // This conditional handles the orphaned check on the Implementors association.
      List implementorsList = (List)objectMap.get("Implementors");
      if ((implementorsList != null) &&
          (implementorsList.size() > 0))
      {
         return false;
      }

      // If we got this far, then the objectMap represents an orphaned Metadata object.
      return true;
   }
}
