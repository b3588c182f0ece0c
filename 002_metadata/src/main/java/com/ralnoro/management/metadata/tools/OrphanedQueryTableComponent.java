/*
 * Decides whether a QueryTable metadata object counts as orphaned, and supplies the fixed label,
 * analyze template and repair template that an AnalyzeTool works with. The analyze template
 * requests the attribute and association lists that isOrphan later reads from each object's map.
 * isOrphan looks only at that map and never contacts the server.
 */
package com.ralnoro.management.metadata.tools;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.workspace.WAdminResource;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public class OrphanedQueryTableComponent implements OrphanObjectComponentInterface {

	/**
	 * TOOLNAME is resolved from this bundle once at class load, so getLabel returns that same
	 * string every time.
	 */
	final private static WAdminResource bundle = new WAdminResource(OrphanedQueryTableComponent.class);
	final private static String TOOLNAME = bundle.getString("OrphanedQueryTables.tool.label");
	/**
	 * Requests PublicType and four association lists for each QueryTable. isOrphan reads all five
	 * keys, so any new check needs its key added here as well.
	 */
	final private static String ANALYZE_TEMPLATE = "<TEMPLATES>" +
													"<QueryTable Name=\"\" PublicType=\"\"><SpecSourceTransformations/>"+
	                                                "<SourceTransformations/><SourceClassifierMaps/><TargetClassifierMaps/></QueryTable>"+
		                                            "</TEMPLATES>";
	
	/**
	 * Returned unchanged by getRepairTemplate; this class never parses or edits it.
	 */
	final private static String TABLE_REPAIR_TEMPLATE = "<Template TemplateName=\"QueryTableCleanup\"><QueryTable><Columns /><CustomAssociations /><Properties /><PropertySets /><Roles /></QueryTable><CustomAssociation> <AssociatedObjects> <Column TemplateExpand=\"connect\" AutoMap=\"Y\" /> <Index TemplateExpand=\"connect\" AutoMap=\"Y\" /> <SASLibrary TemplateExpand=\"connect\" /> <MiningResult TemplateExpand=\"connect\" /> <JFJob TemplateExpand=\"connect\" AutoMap=\"Y\" /> <WorkTable /> <QueryTable /> <DataTable TemplateExpand=\"connect\" /> <Classifier TemplateExpand=\"connect\" AutoMap=\"Y\"/><Property /><PropertySet /></AssociatedObjects><Properties /><PropertySets /></CustomAssociation><Column><Keys/><Properties/><PropertySets/><Notes/><Extensions/></Column><Property><ExternalIdentities/><CustomAssociations/><Keywords/><PrimaryPropertyGroup/><Properties/><SpecTargetTransformations/><StoredConfiguration/><TargetTransformations/></Property><WorkTable><Extensions/><Notes/><Properties/><Columns/><Indexes/><PropertySets/><Roles/></WorkTable><Index><Notes/><Extensions/><Properties/></Index></Template>";
		
	                                                
	protected AnalyzeTool _parentAnalyzeTool;
	
	public OrphanedQueryTableComponent(AnalyzeTool theParent) {
		_parentAnalyzeTool = theParent;
	}
	
	public AnalyzeTool getParentAnalyzeTool() {
		return _parentAnalyzeTool;
	}

	/**
	 * Unlike the classifier-map component, this one supplies no XMLSelect search expression.
	 */
	public String getXMLSelectString() {
		return null;
	}
	
	public String getAnalyzeTemplate() {
		return ANALYZE_TEMPLATE;
	}
	
	public String getMetadataType() {
		return "QueryTable";
	}
	public String getRepairTemplate() {
		return TABLE_REPAIR_TEMPLATE;
	}
	public String getLabel() {
		return TOOLNAME;
	}
	
	/**
	 * A null map is never reported as an orphan. Each check treats a missing key and an empty
	 * value alike, and the first non-empty value returns false. For example, PublicType "" with an
	 * empty SourceTransformations list and no other keys gives true, while PublicType "Table"
	 * gives false at once.
	 */
	public boolean isOrphan(Map objMap) throws MdException, RemoteException {
		if (objMap == null) return(false);
		
		//  Check Public Type
		String pubType = (String)objMap.get("PublicType");
		if (pubType != null) {
			if (pubType.length() > 0) return(false);
		}
		//  Check Source Classifier Maps
		List<Map> srcClassifierMaps = (List<Map>)objMap.get("SourceClassifierMaps");
		if (srcClassifierMaps != null) {
			if (srcClassifierMaps.size() > 0) return(false);
		}
		//  Check Target Classifier Maps
		List<Map> tgtClassifierMaps = (List<Map>)objMap.get("TargetClassifierMaps");
		if (tgtClassifierMaps != null) {
			if (tgtClassifierMaps.size() > 0) return(false);
		}
		//  Check Spec Source Transformations
		List<Map> specSrcTransform = (List<Map>)objMap.get("SpecSourceTransformations");
		if (specSrcTransform != null) {
			if (specSrcTransform.size() > 0) return(false);
		}
		//  Check Source Transformations
		List<Map> srcTransform = (List<Map>)objMap.get("SourceTransformations");
		if (srcTransform != null) {
			if (srcTransform.size() > 0) return(false);
		}
		
		 // None of the checks found a reference, so this is an orphan
		return true;
	}

}
