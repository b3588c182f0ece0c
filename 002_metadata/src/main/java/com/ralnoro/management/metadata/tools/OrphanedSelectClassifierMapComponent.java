/*
 * Decides whether a ClassifierMap is orphaned by examining the Select transformations it draws
 * from, and supplies the fixed search, analyze and repair strings for an AnalyzeTool. isOrphan
 * first exempts a set of transform roles, then walks the object's SourceTransformations. For each
 * Select it checks the cached map, and if that shows no use, it re-reads the Select from the
 * server without the cache through the parent tool's repository. Any evidence of use, or any
 * failure during that re-read, makes the object a non-orphan. Only an object with no such evidence
 * is reported as an orphan.
 */
package com.ralnoro.management.metadata.tools;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.OMIServer;
import com.ralnoro.workspace.WAdminResource;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OrphanedSelectClassifierMapComponent implements OrphanObjectComponentInterface {
	
	/**
	 * The label lookup happens once at class load; getLabel returns that stored string.
	 */
	final private static WAdminResource bundle = new WAdminResource(OrphanedSelectClassifierMapComponent.class);
	final private static String TOOLNAME = bundle.getString("OrphanedSelectClassifierMapComponent.tool.label");
	/**
	 * The Select part pulls PublicType, Steps and SourceTransformations, which isOrphan checks on
	 * each source Select. The ClassifierMap part pulls TransformRole and SourceTransformations,
	 * which drive the outer checks. The same string is passed to the no-cache re-read, so the
	 * re-read maps carry these keys too.
	 */
	final private static String ANALYZE_TEMPLATE = "<TEMPLATES>" +
													"<Select Name=\"\" PublicType=\"\"><Steps/><SourceTransformations/></Select>"+
													"<ClassifierMap Name=\"\" TransformRole=\"\" PublicType=\"\"><SourceTransformations/></ClassifierMap>"+
													"</TEMPLATES>";
	/**
	 * Returned unchanged by getRepairTemplate; nothing in this class reads or alters it.
	 */
	final private static String JOB_COMPONENT_REPAIR_TEMPLATE ="<Template TemplateName=\"JobComponentCleanup\"><AccessControlEntry><AssociatedCondition /><Permissions><Permission TemplateExpand=\"connect\" /></Permissions><Identities><Identity TemplateExpand=\"connect\" /></Identities></AccessControlEntry><AssociationProperty><SpecSourceTransformations /><UsingPrototype><WorkTable /><DataTable TemplateExpand=\"connect\" /></UsingPrototype></AssociationProperty><CustomAssociation><AssociatedObjects> <Column TemplateExpand=\"connect\" AutoMap=\"Y\" /><Index TemplateExpand=\"connect\" AutoMap=\"Y\" /><SASLibrary TemplateExpand=\"connect\" /><MiningResult TemplateExpand=\"connect\" /><JFJob TemplateExpand=\"connect\" AutoMap=\"Y\" /><WorkTable TemplateExpand=\"connect\" AutoMap=\"Y\"/><QueryTable TemplateExpand=\"connect\" AutoMap=\"Y\"/><DataTable TemplateExpand=\"connect\" /><Classifier TemplateExpand=\"connect\" AutoMap=\"Y\" /><Property /><PropertySet /></AssociatedObjects><Properties /><PropertySets /></CustomAssociation><Select><TransformationSources/><AssociatedRowSelector /><ClassifierSources><QueryTable /><WorkTable /><DataTable TemplateExpand=\"connect\" /></ClassifierSources><ClassifierTargets><QueryTable /><WorkTable /><DataTable TemplateExpand=\"connect\" /></ClassifierTargets><CustomAssociations /><Notes /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Properties /><Extensions /><FeatureMaps /><GroupByForSelect /><HavingForSelect /><OrderByForSelect /><PropertySets /><SourceCode /><SourceSpecifications /><SubstitutionVariables /><TriggeredEvents /><UsingPrototype /><WhereForSelect /><ComputeLocations><DeployedComponent TemplateExpand=\"connect\" /></ComputeLocations><TransformationTargets><Root TemplateExpand=\"connect\" /></TransformationTargets></Select><ClassifierMap><AssociatedRowSelector /><ClassifierSources><QueryTable /><DataTable TemplateExpand=\"connect\" /></ClassifierSources><ClassifierTargets><QueryTable /><DataTable TemplateExpand=\"connect\" /></ClassifierTargets><CustomAssociations /><FeatureMaps /><Properties /><Notes /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Extensions /><PropertySets /><SourceCode /><SourceSpecifications><MiningResult TemplateExpand=\"connect\" /><SASLibrary TemplateExpand=\"connect\" /></SourceSpecifications><SubstitutionVariables /><TransformationSources /><TransformationTargets /><TriggeredEvents /><UsingPrototype /><ComputeLocations><DeployedComponent TemplateExpand=\"connect\" /></ComputeLocations></ClassifierMap><Column><Keys /><Properties /><PropertySets /><Notes /><Extensions /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents></Column><Event><PropertySets /><SourceTransformations /></Event><FeatureMap><ConditionActionSets /><CustomAssociations /><Notes /><Extensions /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><FeatureSources><Column TemplateExpand=\"connect\" /></FeatureSources><FeatureTargets><Column TemplateExpand=\"connect\" /></FeatureTargets><Properties /><PropertySets /><SourceCode /><SourceTransformations /><SubstitutionVariables /><TargetTransformations /><TransformationSources /><TransformationTargets /><TriggeredEvents /></FeatureMap><File><DeployedComponents><ServerContext TemplateExpand=\"connect\" /></DeployedComponents></File><GroupByClause><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns><PropertySets /><Properties /></GroupByClause><HavingClause><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns></HavingClause><Index><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns><OwningPhysicalTable><PhysicalTable TemplateExpand=\"connect\" /></OwningPhysicalTable><Notes /><Extensions /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Properties /></Index><Key><KeyedColumns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></KeyedColumns><PropertySets /></Key><OrderByClause><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns><PropertySets /><Properties /></OrderByClause><AbstractPrompt><Keywords /><ReferencedPrompts><AbstractPrompt TemplateExpand=\"connect\" /></ReferencedPrompts><ValueSource /></AbstractPrompt><Property><ExternalIdentities /><CustomAssociations /><Keywords /><PrimaryPropertyGroup /><Properties /><SpecTargetTransformations /><StoredConfiguration /><TargetTransformations /><UsingPrototype> <PhysicalTable TemplateExpand=\"no\" /> <RelationalTable TemplateExpand=\"yes\" /></UsingPrototype></Property><PropertyGroup><Properties /><PropertySets /></PropertyGroup><PropertySet><CustomAssociations /><Extensions /><Properties /><PropertySets /><SetProperties /></PropertySet><PropertyType><StoredConfiguration /></PropertyType><Prototype><Properties /><PrototypeProperties /></Prototype><QueryTable><Columns /><CustomAssociations /><Properties /><PropertySets /><Roles /></QueryTable><RowSelector><SourceCode /></RowSelector><Transformation><DeployedComponents><ServerComponent TemplateExpand=\"connect\" /></DeployedComponents><Properties /><PropertySets /><SourceCode /><SourceSpecifications><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /><Index TemplateExpand=\"connect\" AutoMap=\"Y\" /><SASLibrary TemplateExpand=\"connect\" /><MiningResult TemplateExpand=\"connect\" /><JFJob TemplateExpand=\"connect\" AutoMap=\"Y\" /><WorkTable /><QueryTable /><DataTable TemplateExpand=\"connect\" /><Classifier TemplateExpand=\"connect\" AutoMap=\"Y\" /></SourceSpecifications><SubstitutionVariables /><TransformationSources /><TransformationTargets /></Transformation><TransformationActivity><Documents><Document TemplateExpand=\"connect\" /></Documents><Extensions /><Notes /><Properties /><SourceCode /><Steps /><TransformationTargets><WorkTable /><DataTable TemplateExpand=\"connect\" /><Document TemplateExpand=\"connect\" /><SASLibrary TemplateExpand=\"connect\" /><Transformation match=\"*[@TransformRole='SASMessageQueue']\" TemplateExpand=\"connect\" /></TransformationTargets></TransformationActivity><TransformationStep><ConditionActionSets /><ComputeLocations><ServerComponent TemplateExpand=\"connect\" /></ComputeLocations><CustomAssociations /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Extensions /><Notes /><PredecessorDependencies /><Prompts /><Properties /><PropertySets /><ResponsibleParties><ResponsibleParty TemplateExpand=\"connect\" AutoMap=\"Y\" /></ResponsibleParties><SourceCode /><SourceTransformations><Transformation match=\"*[@TransformRole='SASMessageQueue']\" TemplateExpand=\"connect\" /></SourceTransformations><SubstitutionVariables /><SuccessorDependencies /><Transformations><Job TemplateExpand=\"connect\" AutoMap=\"Y\" /></Transformations><TargetTransformations><Transformation match=\"*[@TransformRole='SASMessageQueue']\" TemplateExpand=\"connect\" /></TargetTransformations><TransformationSources /><TransformationTargets /><TriggeredEvents /><UsingPrototype /></TransformationStep><Variable><AssociatedObject><QueryTable /><WorkTable /><DataTable TemplateExpand=\"connect\" /><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></AssociatedObject><CustomAssociations /></Variable><WhereClause><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns><SourceCode /></WhereClause><WorkTable><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Extensions /><Notes /><Properties /><Columns /><Indexes /><PropertySets /><Roles /><TablePackage><SASLibrary TemplateExpand=\"connect\" /><DatabaseSchema TemplateExpand=\"connect\" /></TablePackage></WorkTable><RelationalTable><Columns /></RelationalTable></Template>";
	/**
	 * Search expression matching objects whose PublicType attribute is empty and that have a
	 * Select among their SourceTransformations.
	 */
	final private static String SELECT = "<XMLSelect search=\"*[@PublicType=''][SourceTransformations/Select]\"/>";
	/**
	 * Set once by the constructor. isOrphan reaches the metadata server through its repository. If
	 * the parent is null, the failure surfaces as an exception inside the re-read, which is caught
	 * and yields false.
	 */
	protected AnalyzeTool _parentAnalyzeTool;
	
	public OrphanedSelectClassifierMapComponent(AnalyzeTool theParent) {
		_parentAnalyzeTool = theParent;
	}
	
	public String getXMLSelectString() {
		return(SELECT);	
	}
	
	public String getAnalyzeTemplate() {
		return ANALYZE_TEMPLATE;
		
	}
	
	public String getLabel() {
		return TOOLNAME;
	}
	
	public String getMetadataType() {
		return "ClassifierMap";
	}
	
	public AnalyzeTool getParentAnalyzeTool() {
		return _parentAnalyzeTool;
	}
	
	public String getRepairTemplate() {
		return JOB_COMPONENT_REPAIR_TEMPLATE;
	}
	
	/**
	 * A null map is not an orphan. The method returns false at the first sign of use and true
	 * otherwise. An object whose SourceTransformations list is missing or empty, or holds no
	 * Select, is therefore an orphan unless its TransformRole is exempt. The object's own
	 * PublicType is not tested here; only the PublicType of each source Select is.
	 */
	public boolean isOrphan(Map objMap) throws MdException, RemoteException {
		if (objMap == null) return(false);
		
		//  Objects with one of these transform roles are never treated as orphans
		String TransformRole = (String)objMap.get("TransformRole");
		if (TransformRole != null) {
			if (TransformRole.equalsIgnoreCase("StoredProcess")) return(false);
			if (TransformRole.equalsIgnoreCase("STARDIM")) return(false);
			if (TransformRole.equalsIgnoreCase("STARFACT")) return(false);
			if (TransformRole.equalsIgnoreCase("NWAY")) return(false);
			if (TransformRole.equalsIgnoreCase("BASE")) return(false);
			if (TransformRole.equalsIgnoreCase("Aggregate")) return(false);
			if (TransformRole.equalsIgnoreCase("ESRI Map File")) return(false);
			if (TransformRole.equalsIgnoreCase("FormatFile")) return(false);
			if (TransformRole.equalsIgnoreCase("LOCAL")) return(false);	
		}
		//  Check Source Transformations
		List<Map> srcTransform = (List<Map>)objMap.get("SourceTransformations");
		
		// Null and empty lists both skip the loop and lead straight to true.
		if (srcTransform != null) {
			if (srcTransform.size() > 0) {
				// Every entry is visited. Entries whose MetadataObjectType is not "Select" are
				// passed over, and a Select stops the loop only when it shows use. For example, a
				// list holding one non-Select entry and one Select with PublicType "", no steps
				// and no source transformations reaches the server re-read for that Select only.
				Iterator iter = srcTransform.iterator();
				while (iter.hasNext()) {
					Map oneTransform = (Map)iter.next();
					Object type = oneTransform.get("MetadataObjectType");
					if (type.equals("Select")) { 
						
						//  Check Public Type
						String pubType = (String)oneTransform.get("PublicType");
						if (pubType != null) {
							if (pubType.length() > 0) return(false);
						}
						
						//  A Select with steps is in use
						List<Map> steps = (List<Map>)oneTransform.get("Steps");
						if (steps != null) {
							if (steps.size() > 0) return(false);
						}
						
						//check SourceTransformations
						List<Map> sourceTransformations = (List<Map>)oneTransform.get("SourceTransformations");
						if (sourceTransformations != null) {
						if (sourceTransformations.size() > 0) return(false);
						}
						
						//  Re-read the Select from the server, bypassing the cache, and
						//  look for source transformations there
						
						try{
							// The criteria map is keyed by the Select's Id, with its
							// MetadataObjectType as the value, so it names exactly one object to
							// fetch.
							Map criteria = new HashMap();
							criteria.put(oneTransform.get("Id"), oneTransform.get("MetadataObjectType"));
							
							// This gives a second look at SourceTransformations as held on the
							// server, rather than in the cached map checked just above. The same
							// analyze template is used, so the result maps contain the
							// SourceTransformations key.
							List<Map> result = ((OMIServer)_parentAnalyzeTool.getRepository().getServer()).getMdFactory().getOMIUtil().getMetadataNoCache( criteria , ANALYZE_TEMPLATE , 4 );
							if (result != null) {
								if (result.size() > 0) {
									int size = result.size();
									// Any result with a non-empty SourceTransformations list ends
									// the method with false. Results with null or empty lists let
									// the outer loop move on to the next entry.
									for (int i=0; i < size; i++) {
										Map thisResult = (Map)result.get(i);
										List<Map> sourceTransformations2 = (List<Map>)thisResult.get("SourceTransformations");
										if (sourceTransformations2 != null) {
											if (sourceTransformations2.size() > 0) return(false);
										}
									}
								
								}
							}
						}catch (Exception e) {
							return(false);
						}
					} 
				}
			}
		}
		
		  //  if we didn't exonerate this object yet, it is an orphan
		 return true;
	}

}
