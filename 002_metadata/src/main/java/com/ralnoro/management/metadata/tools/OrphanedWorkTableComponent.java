/*
 * Defines the orphan check for WorkTable metadata objects: it supplies a label from a resource
 * bundle, an analyze template and a repair template named WorkTableCleanup, and decides from a
 * details map whether a table is orphaned. The analyze template requests PublicType and the four
 * link lists that isOrphan then inspects. The parent AnalyzeTool is held from construction, and no
 * XML select filter is supplied.
 */
package com.ralnoro.management.metadata.tools;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.workspace.WAdminResource;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public class OrphanedWorkTableComponent implements OrphanObjectComponentInterface 
{
     /**
      * Loaded once when the class is initialised.
      */
     private static final WAdminResource bundle =
      new WAdminResource(OrphanedWorkTableComponent.class);

     // will return a String of tool name
     private static final String TOOLNAME = bundle.getString("OrphanedWorkTables.tool.label");
     
     /**
      * Asks for the Name and PublicType of each WorkTable, plus its SpecSourceTransformations,
      * SourceTransformations, SourceClassifierMaps and TargetClassifierMaps, which are the entries
      * isOrphan reads.
      */
     private static final String ANALYZE_TEMPLATE = 
       "<TEMPLATES>"+

        "<WorkTable Name=\"\" PublicType=\"\">"+
          "<SpecSourceTransformations/>"+
          "<SourceTransformations/>"+

          "<SourceClassifierMaps/>"+
          "<TargetClassifierMaps/>"+
        "</WorkTable>"+
      "</TEMPLATES>"
      ;  
      
      
      /**
       * Covers the work table and its Index, Column and Property objects, each listing only empty
       * child elements with no TemplateExpand markers; it is much narrower than the
       * JobComponentCleanup template.
       */
      private static final String TABLE_REPAIR_TEMPLATE =

	        "<Template TemplateName=\"WorkTableCleanup\">"+
	          "<WorkTable>"+
	          "<Extensions/>"+
	          "<Notes/>"+
	          "<Properties/>"+
	          "<Columns/>"+
	          "<Indexes/>"+

	          "<PropertySets/>"+
	          "<Roles/>"+

	        "</WorkTable>"+

	          "<Index>"+
	          "<Notes/>"+
	          "<Extensions/>"+
	          "<Properties/>"+

	          "</Index>"+

	          "<Column>"+
	          "<Keys/>"+
	          "<Properties/>"+
	          "<PropertySets/>"+

	          "<Notes/>"+
	          "<Extensions/>"+

	          "</Column>"+

	          "<Property>"+
	          "<ExternalIdentities/>"+
	          "<CustomAssociations/>"+
	          "<Keywords/>"+
	          "<PrimaryPropertyGroup/>"+
	          "<Properties/>"+
	          "<SpecTargetTransformations/>"+
	          "<StoredConfiguration/>"+
	          "<TargetTransformations/>"+
	          "</Property>"+
	          "</Template>";
  
	  protected AnalyzeTool _parentAnalyzeTool;

	  public OrphanedWorkTableComponent(AnalyzeTool parent)
	  {
	    _parentAnalyzeTool=parent;
	  }

	  public AnalyzeTool getParentAnalyzeTool() {
	    return this._parentAnalyzeTool;
	  }

	  

	  /**
	   * Returns null where the transformation-step component returns a select filter, so no
	   * candidate restriction is given for work tables.
	   */
	  public String getXMLSelectString() {
	    return null;
	  }

	  
	public String getAnalyzeTemplate() {
		return ANALYZE_TEMPLATE;
	}

	
	public String getMetadataType() {
		return "WorkTable";
	}

	
	public String getRepairTemplate() {
		return TABLE_REPAIR_TEMPLATE;
	}

	
	public String getLabel() {
		return TOOLNAME;
	}

	
	/**
	 * Follows the same pattern as the step check over five entries, PublicType and four lists: the
	 * first non-empty entry returns false, and only all absent or empty gives true. The casts
	 * require a String and Lists.
	 */
	public boolean isOrphan(Map metaobjectDetails) 
	throws MdException, RemoteException 
	{
	   
	  // A null map yields false rather than marking the table as orphaned.
	  if(null==metaobjectDetails) return false;
	   
	  // orphan when it has no PublicType, no classifier maps and no source transformations

         String publicType = (String)metaobjectDetails.get("PublicType");
    if(publicType!=null && publicType.length() > 0) return false;
    
    
    
    List sourceClassifiers = (List)metaobjectDetails.get("SourceClassifierMaps");
    if(sourceClassifiers!=null && sourceClassifiers.size() > 0) return false;
    
    List targetClassifiers = (List)metaobjectDetails.get("TargetClassifierMaps");
    if(targetClassifiers!=null && targetClassifiers.size() > 0) return false;
    
    List spec = (List)metaobjectDetails.get("SpecSourceTransformations");
    if(spec!=null && spec.size() > 0) return false;
    
    List sourceTransformations = (List)metaobjectDetails.get("SourceTransformations");
    if(sourceTransformations!=null && sourceTransformations.size() > 0) return false;
    
	 // For example, a map holding only PublicType="" and SourceTransformations=[] returns true.
	 return true;
	}
}
