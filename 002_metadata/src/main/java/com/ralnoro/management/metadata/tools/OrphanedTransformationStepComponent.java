/*
 * Supplies the fixed settings for one orphan check on TransformationStep metadata objects, and
 * decides from a map of an object's details whether that object is an orphan. A parent AnalyzeTool
 * is stored at construction and handed back unchanged. The label comes from a resource bundle,
 * while the select filter, analyze template and repair template are constant XML strings. The keys
 * isOrphan reads are PublicType, Extensions, Activities and Transformations, the same elements the
 * analyze template names, so the details map is expected to carry those entries. No field changes
 * after construction, so repeated calls return the same values.
 */
package com.ralnoro.management.metadata.tools;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.workspace.WAdminResource;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Implementing OrphanObjectComponentInterface lets code that holds the interface use this check
 * interchangeably with other components, such as the work-table one below.
 */
public class OrphanedTransformationStepComponent implements OrphanObjectComponentInterface 
{

	/**
	 * Loaded once when the class is initialised.
	 */
	private static final WAdminResource bundle = new WAdminResource(OrphanedTransformationStepComponent.class);

	/**
	 * Java runs static initialisers in textual order, so this lookup must stay below bundle; if it
	 * were declared above bundle, it would dereference a null bundle during class initialisation.
	 */
	private static final String TOOLNAME = bundle
			.getString("OrphanedTransformationStepComponent.tool.label");

	/**
	 * Restricts the candidate objects by TransformRole, or by Name for Transpose.
	 */
	private static final String SELECT = "<XMLSelect search=\" *[   @TransformRole='Entity2' or    @TransformRole='SASExtract' or    @TransformRole='com.ralnoro.wadmin.visuals.Append' or   @TransformRole='com.ralnoro.wadmin.visuals.SASJob' or    @TransformRole='Contents' or   @TransformRole='LOOKUP' or    @TransformRole='LOOP' or    @TransformRole='LOOPEND' or    @TransformRole='com.ralnoro.wadmin.visuals.SASSort' or    @TransformRole='SASSplitter' or    @TransformRole='SQL' or    @TransformRole='Loader:HIDE' or    @TransformRole='SASUserExit' or    @Name='Transpose'] \"/>";

	/**
	 * Requests the Name and PublicType attributes of each TransformationStep, only those
	 * Extensions whose name is MAType, and its Activities and Transformations lists. These are
	 * exactly the entries isOrphan examines.
	 */
	private static final String ANALYZE_TEMPLATE = "<TEMPLATES><TransformationStep Name=\"\" PublicType=\"\" ><Extensions search=\"@name='MAType'\"/><Activities/><Transformations/></TransformationStep></TEMPLATES>";

	/**
	 * Set by the constructor and returned by getParentAnalyzeTool; protected, so subclasses can
	 * read or replace it directly.
	 */
	protected AnalyzeTool _parentAnalyzeTool;

	/**
	 * Stores parent as given, with no check, so a null parent is kept and later returned as null.
	 */
	public OrphanedTransformationStepComponent(AnalyzeTool parent) {
		this._parentAnalyzeTool = parent;
		
	}

	
	public String getAnalyzeTemplate() {
		//tool dependant!
		return ANALYZE_TEMPLATE;
	}

	
	public String getLabel() {
		//tool dependant!
		return TOOLNAME;
	}

	
	/**
	 * Matches the root element of ANALYZE_TEMPLATE, so the type name and the template describe the
	 * same objects.
	 */
	public String getMetadataType() {
		//tool dependant
		return "TransformationStep";
	}

		
	public AnalyzeTool getParentAnalyzeTool() {
		return this._parentAnalyzeTool;
	}

	
	/**
	 * Returns a template named JobComponentCleanup that spans many types beyond
	 * TransformationStep, including columns, indexes, work tables, classifier maps, feature maps
	 * and transformation activities. Some elements carry TemplateExpand="connect", some also
	 * AutoMap="Y", and the rest are bare empty elements. In the TransformationStep section, the
	 * source and target transformation entries carry a match on TransformRole SASMessageQueue, and
	 * Transformations lists Job.
	 */
	public String getRepairTemplate() {
		//tool dependant
		return "<Template TemplateName=\"JobComponentCleanup\"><AccessControlEntry><AssociatedCondition /><Permissions><Permission TemplateExpand=\"connect\" /></Permissions><Identities><Identity TemplateExpand=\"connect\" /></Identities></AccessControlEntry><AssociationProperty><SpecSourceTransformations /><UsingPrototype><WorkTable /><DataTable TemplateExpand=\"connect\" /></UsingPrototype></AssociationProperty><CustomAssociation><AssociatedObjects> <Column TemplateExpand=\"connect\" AutoMap=\"Y\" /><Index TemplateExpand=\"connect\" AutoMap=\"Y\" /><SASLibrary TemplateExpand=\"connect\" /><MiningResult TemplateExpand=\"connect\" /><JFJob TemplateExpand=\"connect\" AutoMap=\"Y\" /><WorkTable TemplateExpand=\"connect\" AutoMap=\"Y\"/><QueryTable TemplateExpand=\"connect\" AutoMap=\"Y\"/><DataTable TemplateExpand=\"connect\" /><Classifier TemplateExpand=\"connect\" AutoMap=\"Y\" /><Property /><PropertySet /></AssociatedObjects><Properties /><PropertySets /></CustomAssociation><Select><TransformationSources/><AssociatedRowSelector /><ClassifierSources><QueryTable /><WorkTable /><DataTable TemplateExpand=\"connect\" /></ClassifierSources><ClassifierTargets><QueryTable /><WorkTable /><DataTable TemplateExpand=\"connect\" /></ClassifierTargets><CustomAssociations /><Notes /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Properties /><Extensions /><FeatureMaps /><GroupByForSelect /><HavingForSelect /><OrderByForSelect /><PropertySets /><SourceCode /><SourceSpecifications /><SubstitutionVariables /><TriggeredEvents /><UsingPrototype /><WhereForSelect /><ComputeLocations><DeployedComponent TemplateExpand=\"connect\" /></ComputeLocations><TransformationTargets><Root TemplateExpand=\"connect\" /></TransformationTargets></Select><ClassifierMap><AssociatedRowSelector /><ClassifierSources><QueryTable /><DataTable TemplateExpand=\"connect\" /></ClassifierSources><ClassifierTargets><QueryTable /><DataTable TemplateExpand=\"connect\" /></ClassifierTargets><CustomAssociations /><FeatureMaps /><Properties /><Notes /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Extensions /><PropertySets /><SourceCode /><SourceSpecifications><MiningResult TemplateExpand=\"connect\" /><SASLibrary TemplateExpand=\"connect\" /></SourceSpecifications><SubstitutionVariables /><TransformationSources /><TransformationTargets /><TriggeredEvents /><UsingPrototype /><ComputeLocations><DeployedComponent TemplateExpand=\"connect\" /></ComputeLocations></ClassifierMap><Column><Keys /><Properties /><PropertySets /><Notes /><Extensions /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents></Column><Event><PropertySets /><SourceTransformations /></Event><FeatureMap><ConditionActionSets /><CustomAssociations /><Notes /><Extensions /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><FeatureSources><Column TemplateExpand=\"connect\" /></FeatureSources><FeatureTargets><Column TemplateExpand=\"connect\" /></FeatureTargets><Properties /><PropertySets /><SourceCode /><SourceTransformations /><SubstitutionVariables /><TargetTransformations /><TransformationSources /><TransformationTargets /><TriggeredEvents /></FeatureMap><File><DeployedComponents><ServerContext TemplateExpand=\"connect\" /></DeployedComponents></File><GroupByClause><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns><PropertySets /><Properties /></GroupByClause><HavingClause><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns></HavingClause><Index><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns><OwningPhysicalTable><PhysicalTable TemplateExpand=\"connect\" /></OwningPhysicalTable><Notes /><Extensions /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Properties /></Index><Key><KeyedColumns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></KeyedColumns><PropertySets /></Key><OrderByClause><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns><PropertySets /><Properties /></OrderByClause><AbstractPrompt><Keywords /><ReferencedPrompts><AbstractPrompt TemplateExpand=\"connect\" /></ReferencedPrompts><ValueSource /></AbstractPrompt><Property><ExternalIdentities /><CustomAssociations /><Keywords /><PrimaryPropertyGroup /><Properties /><SpecTargetTransformations /><StoredConfiguration /><TargetTransformations /><UsingPrototype> <PhysicalTable TemplateExpand=\"no\" /> <RelationalTable TemplateExpand=\"yes\" /></UsingPrototype></Property><PropertyGroup><Properties /><PropertySets /></PropertyGroup><PropertySet><CustomAssociations /><Extensions /><Properties /><PropertySets /><SetProperties /></PropertySet><PropertyType><StoredConfiguration /></PropertyType><Prototype><Properties /><PrototypeProperties /></Prototype><QueryTable><Columns /><CustomAssociations /><Properties /><PropertySets /><Roles /></QueryTable><RowSelector><SourceCode /></RowSelector><Transformation><DeployedComponents><ServerComponent TemplateExpand=\"connect\" /></DeployedComponents><Properties /><PropertySets /><SourceCode /><SourceSpecifications><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /><Index TemplateExpand=\"connect\" AutoMap=\"Y\" /><SASLibrary TemplateExpand=\"connect\" /><MiningResult TemplateExpand=\"connect\" /><JFJob TemplateExpand=\"connect\" AutoMap=\"Y\" /><WorkTable /><QueryTable /><DataTable TemplateExpand=\"connect\" /><Classifier TemplateExpand=\"connect\" AutoMap=\"Y\" /></SourceSpecifications><SubstitutionVariables /><TransformationSources /><TransformationTargets /></Transformation><TransformationActivity><Documents><Document TemplateExpand=\"connect\" /></Documents><Extensions /><Notes /><Properties /><SourceCode /><Steps /><TransformationTargets><WorkTable /><DataTable TemplateExpand=\"connect\" /><Document TemplateExpand=\"connect\" /><SASLibrary TemplateExpand=\"connect\" /><Transformation match=\"*[@TransformRole='SASMessageQueue']\" TemplateExpand=\"connect\" /></TransformationTargets></TransformationActivity><TransformationStep><ConditionActionSets /><ComputeLocations><ServerComponent TemplateExpand=\"connect\" /></ComputeLocations><CustomAssociations /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Extensions /><Notes /><PredecessorDependencies /><Prompts /><Properties /><PropertySets /><ResponsibleParties><ResponsibleParty TemplateExpand=\"connect\" AutoMap=\"Y\" /></ResponsibleParties><SourceCode /><SourceTransformations><Transformation match=\"*[@TransformRole='SASMessageQueue']\" TemplateExpand=\"connect\" /></SourceTransformations><SubstitutionVariables /><SuccessorDependencies /><Transformations><Job TemplateExpand=\"connect\" AutoMap=\"Y\" /></Transformations><TargetTransformations><Transformation match=\"*[@TransformRole='SASMessageQueue']\" TemplateExpand=\"connect\" /></TargetTransformations><TransformationSources /><TransformationTargets /><TriggeredEvents /><UsingPrototype /></TransformationStep><Variable><AssociatedObject><QueryTable /><WorkTable /><DataTable TemplateExpand=\"connect\" /><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></AssociatedObject><CustomAssociations /></Variable><WhereClause><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns><SourceCode /></WhereClause><WorkTable><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Extensions /><Notes /><Properties /><Columns /><Indexes /><PropertySets /><Roles /><TablePackage><SASLibrary TemplateExpand=\"connect\" /><DatabaseSchema TemplateExpand=\"connect\" /></TablePackage></WorkTable><RelationalTable><Columns /></RelationalTable></Template>";
	}

	/**
	 * Unlike the work-table component, this one supplies a non-null filter, so its candidates are
	 * narrowed to the listed TransformRole values or the Transpose name.
	 */
	public String getXMLSelectString() {
		return SELECT;
	} 

	/**
	 * Checks the four entries in a fixed order and returns false at the first one holding content,
	 * so only an object whose four entries are all absent or empty gets true. Each value is cast,
	 * so PublicType must be a String and the other three must be Lists; any other type throws
	 * ClassCastException.
	 */
	public boolean isOrphan(Map metaobjectDetails) 
	throws MdException, RemoteException
	{
		
		// A null map counts as not orphaned, so missing details never yield true.
		if(null==metaobjectDetails) return false; 
		
		
		// orphan when none of the selected PublicType, Extensions, Activities, Transformations is set
	  
	    String publicType = (String)metaobjectDetails.get("PublicType");
	  // A missing key and an empty string are treated alike: PublicType "" falls through to the
	  // next check, while any non-empty value, such as "Step", ends the check with false.
	  if(publicType!=null && publicType.length() > 0) return false;
	  
	  
	  // The analyze template asks only for Extensions named MAType, so a single element here
	  // returns false.
	  List extensions = (List)metaobjectDetails.get("Extensions");
	  if(extensions!=null && extensions.size() > 0) return false;
	  
	  List activities = (List)metaobjectDetails.get("Activities");
	  // A step with even one activity is treated as in use.
	  if(activities!=null && activities.size() > 0) return false;
	  
	  List transforms = (List)metaobjectDetails.get("Transformations");
	  // One nested transformation is enough to return false.
	  if(transforms!=null && transforms.size() > 0) return false;
	  
	    
	 // Reached only when all four entries are absent or empty; for example, {PublicType="",
	 // Extensions=[], Activities=null} with no Transformations key returns true.
	 return true;
	}
}
