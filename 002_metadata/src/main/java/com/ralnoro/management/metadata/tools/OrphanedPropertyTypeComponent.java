package com.ralnoro.management.metadata.tools;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.workspace.WAdminResource;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Orphan test for PropertyType objects. Entity property types reported by the parent tool are
 * excluded before analysis starts.
 */
public class OrphanedPropertyTypeComponent
   extends AbstractPropertyObjectComponent
{
   /** Resource bundle **/
   private static final WAdminResource bundle = new WAdminResource(OrphanedPropertyTypeComponent.class);

   private static final String ANALYZE_TEMPLATE = "<TEMPLATES><PropertyType Name=\"\"><Customizers/><Editors/><Validators/><Implementors/><Groups/><TypedProperties/><TypedAttProperties/><ElementType/><ArrayTypes/><StoredConfiguration/></PropertyType></TEMPLATES>";

   /**
    * Constructor.
    * @param parentAnalyzeTool parent tool instance that uses this class.
    */
   public OrphanedPropertyTypeComponent(AnalyzeTool parentAnalyzeTool)
   {
      super(parentAnalyzeTool);
   }

   public String getLabel()
   {
      return bundle.getString("OrphanedPropertyTypeComponent.tool.label");
   }

   public String getAnalyzeTemplate()
   {
      return ANALYZE_TEMPLATE;
   }

   public String getMetadataType()
   {
      return "PropertyType";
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
      // Return false when a null map is provided.
      if (objectMap == null)
         return false;

      // Ignore this Property Type instance when any common associations exist.
      if (containsCommonAssociations(objectMap))
         return false;

      // This conditional handles the orphaned Check on Property Types.
      List groupsList = (List)objectMap.get("Groups");
      // Any non-empty association among Groups, TypedProperties, TypedAttProperties, ArrayTypes or
      // ElementType keeps the type, so an orphan must have all five empty or missing.
      if ((groupsList != null) &&
          (groupsList.size() > 0))
      {
         return false;
      }
      List typedPropsList = (List)objectMap.get("TypedProperties");
      if ((typedPropsList != null) &&
          (typedPropsList.size() > 0))
      {
         return false;
      }
      List typedAttPropsList = (List)objectMap.get("TypedAttProperties");
      if ((typedAttPropsList != null) &&
          (typedAttPropsList.size() > 0))
      {
         return false;
      }
      List arrayTypesList = (List)objectMap.get("ArrayTypes");
      if ((arrayTypesList != null) &&
          (arrayTypesList.size() > 0))
      {
         return false;
      }
      List elementTypesList = (List)objectMap.get("ElementType");
      if ((elementTypesList != null) &&
          (elementTypesList.size() > 0))
      {
         return false;
      }

      // If we got this far, then the objectMap represents an orphaned Metadata object.
      return true;
   }

   /**
    * Additional setup work required prior to the analysis being performed.  Excludes the
    * entity property types reported by the parent tool from the analysis.
    */
   protected void analysisSetup()
   {
      // The cast assumes the parent tool is an OrphanedProperties instance; any other parent
      // causes a ClassCastException.
      OrphanedProperties parent = (OrphanedProperties)getParentAnalyzeTool();
      Set entityTypes = parent.getEntityPropertyTypes();
      // Exclusions are registered only when there is at least one entity type, so an empty set
      // does not register any.
      if ((entityTypes != null) && !entityTypes.isEmpty())
         parent.addExclusions(this, entityTypes);
   }
   
}
