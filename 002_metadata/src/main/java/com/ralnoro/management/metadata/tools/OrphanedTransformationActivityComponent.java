/*
 * Supplies an orphan-detection component for TransformationActivity metadata objects, providing a
 * label, the metadata type name, an XMLSelect filter, an analysis template and a repair template.
 * The analysis template asks for each activity's MAType extensions, its jobs and its QueueWriter
 * steps. isOrphan expects a map keyed by those same three association names and answers true only
 * when all of them are missing or empty. Apart from the parent analyze tool given to the
 * constructor and handed back unchanged, the component holds no state, so the same instance can
 * answer repeated calls.
 */
package com.ralnoro.management.metadata.tools;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.workspace.WAdminResource;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public class OrphanedTransformationActivityComponent
implements OrphanObjectComponentInterface
{
	/**
	 * The resource wrapper must be declared before TOOLNAME because static fields initialise in
	 * textual order; if the two were swapped, bundle would still be null when the label lookup
	 * runs, and class loading would fail.
	 */
	private static final WAdminResource bundle = new WAdminResource(OrphanedTransformationActivityComponent.class);
	/**
	 * The label is looked up once, when the class loads, and every later getLabel call returns
	 * that same string.
	 */
	private static final String TOOLNAME = bundle.getString("OrphanedTransformationActivityComponent.tool.label");
	/**
	 * This is the value getXMLSelectString returns; it searches across all objects by their
	 * PublicType attribute.
	 */
	private static final String SELECT = "<XMLSelect search=\"*[@PublicType='']\"/>";

	/**
	 * For each TransformationActivity, this requests only the Extensions whose name is MAType, all
	 * Jobs, and only the Steps whose TransformRole is QueueWriter. Those three element names
	 * become the map keys that isOrphan reads, so renaming an element here without changing
	 * isOrphan makes that lookup return null, and the activity would then count as orphaned.
	 */
	private static final String ANALYZE_TEMPLATE = "<TEMPLATES><TransformationActivity Name=\"\" ><Extensions search=\"@name='MAType'\"/><Jobs/><Steps search=\"@TransformRole='QueueWriter'\"/></TransformationActivity></TEMPLATES>";

	/**
	 * This field is set only by the constructor and is returned as-is by getParentAnalyzeTool; it
	 * is protected, so subclasses can read or replace it.
	 */
	protected AnalyzeTool _parentAnalyzeTool;

	public OrphanedTransformationActivityComponent(AnalyzeTool parentAnalyzeTool)
	{
		this._parentAnalyzeTool = parentAnalyzeTool;
	}

	public String getAnalyzeTemplate()
	{
		return ANALYZE_TEMPLATE;
	}

	public String getLabel()
	{
		return TOOLNAME;
	}

	public String getMetadataType()
	{
		// This type name matches the TransformationActivity element that wraps ANALYZE_TEMPLATE.
		return "TransformationActivity";
	}

	public AnalyzeTool getParentAnalyzeTool()
	{
		return this._parentAnalyzeTool;
	}

	/**
	 * The template is named JobComponentCleanup and has one section per metadata type, listing
	 * that type's associations, with many marked TemplateExpand connect and some also AutoMap Y.
	 * In the TransformationActivity and TransformationStep sections, the Transformation entries
	 * are limited by a match on TransformRole SASMessageQueue. Because the text is a single
	 * literal, every call returns the same string.
	 */
	public String getRepairTemplate()
	{
		return "<Template TemplateName=\"JobComponentCleanup\"><AccessControlEntry><AssociatedCondition /><Permissions><Permission TemplateExpand=\"connect\" /></Permissions><Identities><Identity TemplateExpand=\"connect\" /></Identities></AccessControlEntry><AssociationProperty><SpecSourceTransformations /><UsingPrototype><WorkTable /><DataTable TemplateExpand=\"connect\" /></UsingPrototype></AssociationProperty><CustomAssociation><AssociatedObjects> <Column TemplateExpand=\"connect\" AutoMap=\"Y\" /><Index TemplateExpand=\"connect\" AutoMap=\"Y\" /><SASLibrary TemplateExpand=\"connect\" /><MiningResult TemplateExpand=\"connect\" /><JFJob TemplateExpand=\"connect\" AutoMap=\"Y\" /><WorkTable TemplateExpand=\"connect\" AutoMap=\"Y\"/><QueryTable TemplateExpand=\"connect\" AutoMap=\"Y\"/><DataTable TemplateExpand=\"connect\" /><Classifier TemplateExpand=\"connect\" AutoMap=\"Y\" /><Property /><PropertySet /></AssociatedObjects><Properties /><PropertySets /></CustomAssociation><Select><TransformationSources/><AssociatedRowSelector /><ClassifierSources><QueryTable /><WorkTable /><DataTable TemplateExpand=\"connect\" /></ClassifierSources><ClassifierTargets><QueryTable /><WorkTable /><DataTable TemplateExpand=\"connect\" /></ClassifierTargets><CustomAssociations /><Notes /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Properties /><Extensions /><FeatureMaps /><GroupByForSelect /><HavingForSelect /><OrderByForSelect /><PropertySets /><SourceCode /><SourceSpecifications /><SubstitutionVariables /><TriggeredEvents /><UsingPrototype /><WhereForSelect /><ComputeLocations><DeployedComponent TemplateExpand=\"connect\" /></ComputeLocations><TransformationTargets><Root TemplateExpand=\"connect\" /></TransformationTargets></Select><ClassifierMap><AssociatedRowSelector /><ClassifierSources><QueryTable /><DataTable TemplateExpand=\"connect\" /></ClassifierSources><ClassifierTargets><QueryTable /><DataTable TemplateExpand=\"connect\" /></ClassifierTargets><CustomAssociations /><FeatureMaps /><Properties /><Notes /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Extensions /><PropertySets /><SourceCode /><SourceSpecifications><MiningResult TemplateExpand=\"connect\" /><SASLibrary TemplateExpand=\"connect\" /></SourceSpecifications><SubstitutionVariables /><TransformationSources /><TransformationTargets /><TriggeredEvents /><UsingPrototype /><ComputeLocations><DeployedComponent TemplateExpand=\"connect\" /></ComputeLocations></ClassifierMap><Column><Keys /><Properties /><PropertySets /><Notes /><Extensions /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents></Column><Event><PropertySets /><SourceTransformations /></Event><FeatureMap><ConditionActionSets /><CustomAssociations /><Notes /><Extensions /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><FeatureSources><Column TemplateExpand=\"connect\" /></FeatureSources><FeatureTargets><Column TemplateExpand=\"connect\" /></FeatureTargets><Properties /><PropertySets /><SourceCode /><SourceTransformations /><SubstitutionVariables /><TargetTransformations /><TransformationSources /><TransformationTargets /><TriggeredEvents /></FeatureMap><File><DeployedComponents><ServerContext TemplateExpand=\"connect\" /></DeployedComponents></File><GroupByClause><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns><PropertySets /><Properties /></GroupByClause><HavingClause><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns></HavingClause><Index><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns><OwningPhysicalTable><PhysicalTable TemplateExpand=\"connect\" /></OwningPhysicalTable><Notes /><Extensions /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Properties /></Index><Key><KeyedColumns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></KeyedColumns><PropertySets /></Key><OrderByClause><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns><PropertySets /><Properties /></OrderByClause><AbstractPrompt><Keywords /><ReferencedPrompts><AbstractPrompt TemplateExpand=\"connect\" /></ReferencedPrompts><ValueSource /></AbstractPrompt><Property><ExternalIdentities /><CustomAssociations /><Keywords /><PrimaryPropertyGroup /><Properties /><SpecTargetTransformations /><StoredConfiguration /><TargetTransformations /><UsingPrototype> <PhysicalTable TemplateExpand=\"no\" /> <RelationalTable TemplateExpand=\"yes\" /></UsingPrototype></Property><PropertyGroup><Properties /><PropertySets /></PropertyGroup><PropertySet><CustomAssociations /><Extensions /><Properties /><PropertySets /><SetProperties /></PropertySet><PropertyType><StoredConfiguration /></PropertyType><Prototype><Properties /><PrototypeProperties /></Prototype><QueryTable><Columns /><CustomAssociations /><Properties /><PropertySets /><Roles /></QueryTable><RowSelector><SourceCode /></RowSelector><Transformation><DeployedComponents><ServerComponent TemplateExpand=\"connect\" /></DeployedComponents><Properties /><PropertySets /><SourceCode /><SourceSpecifications><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /><Index TemplateExpand=\"connect\" AutoMap=\"Y\" /><SASLibrary TemplateExpand=\"connect\" /><MiningResult TemplateExpand=\"connect\" /><JFJob TemplateExpand=\"connect\" AutoMap=\"Y\" /><WorkTable /><QueryTable /><DataTable TemplateExpand=\"connect\" /><Classifier TemplateExpand=\"connect\" AutoMap=\"Y\" /></SourceSpecifications><SubstitutionVariables /><TransformationSources /><TransformationTargets /></Transformation><TransformationActivity><Documents><Document TemplateExpand=\"connect\" /></Documents><Extensions /><Notes /><Properties /><SourceCode /><Steps /><TransformationTargets><WorkTable /><DataTable TemplateExpand=\"connect\" /><Document TemplateExpand=\"connect\" /><SASLibrary TemplateExpand=\"connect\" /><Transformation match=\"*[@TransformRole='SASMessageQueue']\" TemplateExpand=\"connect\" /></TransformationTargets></TransformationActivity><TransformationStep><ConditionActionSets /><ComputeLocations><ServerComponent TemplateExpand=\"connect\" /></ComputeLocations><CustomAssociations /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Extensions /><Notes /><PredecessorDependencies /><Prompts /><Properties /><PropertySets /><ResponsibleParties><ResponsibleParty TemplateExpand=\"connect\" AutoMap=\"Y\" /></ResponsibleParties><SourceCode /><SourceTransformations><Transformation match=\"*[@TransformRole='SASMessageQueue']\" TemplateExpand=\"connect\" /></SourceTransformations><SubstitutionVariables /><SuccessorDependencies /><Transformations><Job TemplateExpand=\"connect\" AutoMap=\"Y\" /></Transformations><TargetTransformations><Transformation match=\"*[@TransformRole='SASMessageQueue']\" TemplateExpand=\"connect\" /></TargetTransformations><TransformationSources /><TransformationTargets /><TriggeredEvents /><UsingPrototype /></TransformationStep><Variable><AssociatedObject><QueryTable /><WorkTable /><DataTable TemplateExpand=\"connect\" /><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></AssociatedObject><CustomAssociations /></Variable><WhereClause><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns><SourceCode /></WhereClause><WorkTable><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Extensions /><Notes /><Properties /><Columns /><Indexes /><PropertySets /><Roles /><TablePackage><SASLibrary TemplateExpand=\"connect\" /><DatabaseSchema TemplateExpand=\"connect\" /></TablePackage></WorkTable><RelationalTable><Columns /></RelationalTable></Template>";
	}

	/**
	 * The empty PublicType value in the search is passed through exactly as written.
	 */
	public String getXMLSelectString()
	{
		return SELECT;
	}

	// An activity is orphaned when it has no MA extension, no queue-writer steps and no jobs.
	public boolean isOrphan(Map objectMap)
			throws MdException, RemoteException
	{
		// A null map counts as not orphaned, so an activity with no analysis data is never
		// reported.
		if (objectMap == null) {
			return false;
		}

		// A non-empty list under any one of the three keys ends the method with false at once, so
		// the checks stop at the first association found. A key that is absent and a key that maps
		// to an empty list are treated the same way.
		List MA = (List)objectMap.get("Extensions");
		if ((MA != null) && (MA.size() > 0)) {
			return false;
		}

		// Because of the filter in ANALYZE_TEMPLATE, this list holds only QueueWriter steps, so an
		// activity whose steps all have some other role still reaches the job check.
		List QW = (List)objectMap.get("Steps");
		if ((QW != null) && (QW.size() > 0)) {
			return false;
		}

		List jobs = (List)objectMap.get("Jobs");

		// Worked example: for a map of {Extensions: [], Steps: null, Jobs: [oneJob]}, the first
		// two checks pass through because the lists are empty or missing, and this check returns
		// false. If Jobs were also empty or absent, the method would fall through to return true.
		if ((jobs != null) && (jobs.size() > 0)) {
			return false;
		}
		return true;
	}

}
