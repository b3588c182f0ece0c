package com.ralnoro.management.metadata.tools;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.workspace.WAdminResource;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Orphan check for Select metadata objects, run as a component of a parent AnalyzeTool rather than
 * as a standalone tool; it supplies the templates the tool uses to fetch candidates and repair
 * data.
 */
public class OrphanedSelectComponent implements OrphanObjectComponentInterface
{

    private final static WAdminResource bundle = new WAdminResource(OrphanedSelectComponent.class);
    private final static String TOOLNAME = bundle.getString("OrphanedSelectComponent.tool.label");
    /**
     * Asks for only what isOrphan reads: the Name and PublicType attributes plus the Steps and
     * SourceTransformations associations. Any new check in isOrphan needs its attribute or
     * association added here, or the map will not hold it.
     */
    private final static String ANALYZE_TEMPLATE = "<TEMPLATES><Select Name=\"\" PublicType=\"\"><Steps/><SourceTransformations/></Select></TEMPLATES>";
    protected AnalyzeTool _parentAnalyzeTool;

    /**
     * Constructor for this component class.
     *
     */
    public OrphanedSelectComponent(AnalyzeTool parentAnalyzeTool){
        // Kept as given, with no null check; getParentAnalyzeTool hands back this same reference.
        _parentAnalyzeTool = parentAnalyzeTool;
    }

    /**
     * Gets the template for the type of object being
     * analyzed.
     *
     * @return The template XML which is used
     *         by the MetadataManager to retrieve the correct
     *         objects which should be analyzed.
     *
     */
    public String getAnalyzeTemplate(){
        return ANALYZE_TEMPLATE;
    }

    /**
     * Gets the name of the analyze component. The name will
     * be shown in the list of choices for an AnalyzeTool
     * object.
     *
     * @return The name of the analyze component.
     *
     */
    public String getLabel(){
        return TOOLNAME;
    }

    /**
     * Gets the type of the metadata item(s) being analyzed.
     * Depending on the object, this value may need to be
     * adjusted to conform to the proper Metadata Architecture
     * naming.
     *
     * @return The name of the Metadata Type -- note: this
     *         must correspond exactly to the Metadata Architecture
     *         type (e.g. "Documentation", not "documentation").
     *
    */
    public String getMetadataType(){
        // Must match the metadata type name exactly, including case, as the Javadoc above
        // requires.
        return "Select";
    }

    /**
     * Gets the parent AnalyzeTool.  The parent will be
     * the class that is either instantiated when running
     * analysis or fixing objects.
     *
     * @return The parent AnalyzeTool.
     *
     */
    public AnalyzeTool getParentAnalyzeTool(){
        return _parentAnalyzeTool;
    }

    /**
     * Gets the repair template.  This is the template that
     * will be used to fetch information that is needed for
     * making non-deletion repairs.
     *
     * @return The TEMPLATE xml that will be used to fetch the repair-specific
     *     information.
     *
     */
    public String getRepairTemplate(){
        // Used for repairs that are not deletions. It reaches well past the Select itself, into
        // access controls, columns, tables, transformations, steps and prompts, so that those
        // related objects come back in one fetch. Entries marked TemplateExpand connect bring back
        // only the link to the related object, while AutoMap entries also map that object's own
        // template section.
        return ("<Template TemplateName=\"JobComponentCleanup\"><AccessControlEntry><AssociatedCondition /><Permissions><Permission TemplateExpand=\"connect\" /></Permissions><Identities><Identity TemplateExpand=\"connect\" /></Identities></AccessControlEntry><AssociationProperty><SpecSourceTransformations /><UsingPrototype><WorkTable /><DataTable TemplateExpand=\"connect\" /></UsingPrototype></AssociationProperty><CustomAssociation><AssociatedObjects> <Column TemplateExpand=\"connect\" AutoMap=\"Y\" /><Index TemplateExpand=\"connect\" AutoMap=\"Y\" /><SASLibrary TemplateExpand=\"connect\" /><MiningResult TemplateExpand=\"connect\" /><JFJob TemplateExpand=\"connect\" AutoMap=\"Y\" /><WorkTable TemplateExpand=\"connect\" AutoMap=\"Y\"/><QueryTable TemplateExpand=\"connect\" AutoMap=\"Y\"/><DataTable TemplateExpand=\"connect\" /><Classifier TemplateExpand=\"connect\" AutoMap=\"Y\" /><Property /><PropertySet /></AssociatedObjects><Properties /><PropertySets /></CustomAssociation><Select><TransformationSources/><AssociatedRowSelector /><ClassifierSources><QueryTable /><WorkTable /><DataTable TemplateExpand=\"connect\" /></ClassifierSources><ClassifierTargets><QueryTable /><WorkTable /><DataTable TemplateExpand=\"connect\" /></ClassifierTargets><CustomAssociations /><Notes /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Properties /><Extensions /><FeatureMaps /><GroupByForSelect /><HavingForSelect /><OrderByForSelect /><PropertySets /><SourceCode /><SourceSpecifications /><SubstitutionVariables /><TriggeredEvents /><UsingPrototype /><WhereForSelect /><ComputeLocations><DeployedComponent TemplateExpand=\"connect\" /></ComputeLocations><TransformationTargets><Root TemplateExpand=\"connect\" /></TransformationTargets></Select><ClassifierMap><AssociatedRowSelector /><ClassifierSources><QueryTable /><DataTable TemplateExpand=\"connect\" /></ClassifierSources><ClassifierTargets><QueryTable /><DataTable TemplateExpand=\"connect\" /></ClassifierTargets><CustomAssociations /><FeatureMaps /><Properties /><Notes /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Extensions /><PropertySets /><SourceCode /><SourceSpecifications><MiningResult TemplateExpand=\"connect\" /><SASLibrary TemplateExpand=\"connect\" /></SourceSpecifications><SubstitutionVariables /><TransformationSources /><TransformationTargets /><TriggeredEvents /><UsingPrototype /><ComputeLocations><DeployedComponent TemplateExpand=\"connect\" /></ComputeLocations></ClassifierMap><Column><Keys /><Properties /><PropertySets /><Notes /><Extensions /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents></Column><Event><PropertySets /><SourceTransformations /></Event><FeatureMap><ConditionActionSets /><CustomAssociations /><Notes /><Extensions /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><FeatureSources><Column TemplateExpand=\"connect\" /></FeatureSources><FeatureTargets><Column TemplateExpand=\"connect\" /></FeatureTargets><Properties /><PropertySets /><SourceCode /><SourceTransformations /><SubstitutionVariables /><TargetTransformations /><TransformationSources /><TransformationTargets /><TriggeredEvents /></FeatureMap><File><DeployedComponents><ServerContext TemplateExpand=\"connect\" /></DeployedComponents></File><GroupByClause><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns><PropertySets /><Properties /></GroupByClause><HavingClause><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns></HavingClause><Index><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns><OwningPhysicalTable><PhysicalTable TemplateExpand=\"connect\" /></OwningPhysicalTable><Notes /><Extensions /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Properties /></Index><Key><KeyedColumns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></KeyedColumns><PropertySets /></Key><OrderByClause><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns><PropertySets /><Properties /></OrderByClause><AbstractPrompt><Keywords /><ReferencedPrompts><AbstractPrompt TemplateExpand=\"connect\" /></ReferencedPrompts><ValueSource /></AbstractPrompt><Property><ExternalIdentities /><CustomAssociations /><Keywords /><PrimaryPropertyGroup /><Properties /><SpecTargetTransformations /><StoredConfiguration /><TargetTransformations /><UsingPrototype> <PhysicalTable TemplateExpand=\"no\" /> <RelationalTable TemplateExpand=\"yes\" /></UsingPrototype></Property><PropertyGroup><Properties /><PropertySets /></PropertyGroup><PropertySet><CustomAssociations /><Extensions /><Properties /><PropertySets /><SetProperties /></PropertySet><PropertyType><StoredConfiguration /></PropertyType><Prototype><Properties /><PrototypeProperties /></Prototype><QueryTable><Columns /><CustomAssociations /><Properties /><PropertySets /><Roles /></QueryTable><RowSelector><SourceCode /></RowSelector><Transformation><DeployedComponents><ServerComponent TemplateExpand=\"connect\" /></DeployedComponents><Properties /><PropertySets /><SourceCode /><SourceSpecifications><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /><Index TemplateExpand=\"connect\" AutoMap=\"Y\" /><SASLibrary TemplateExpand=\"connect\" /><MiningResult TemplateExpand=\"connect\" /><JFJob TemplateExpand=\"connect\" AutoMap=\"Y\" /><WorkTable /><QueryTable /><DataTable TemplateExpand=\"connect\" /><Classifier TemplateExpand=\"connect\" AutoMap=\"Y\" /></SourceSpecifications><SubstitutionVariables /><TransformationSources /><TransformationTargets /></Transformation><TransformationActivity><Documents><Document TemplateExpand=\"connect\" /></Documents><Extensions /><Notes /><Properties /><SourceCode /><Steps /><TransformationTargets><WorkTable /><DataTable TemplateExpand=\"connect\" /><Document TemplateExpand=\"connect\" /><SASLibrary TemplateExpand=\"connect\" /><Transformation match=\"*[@TransformRole='SASMessageQueue']\" TemplateExpand=\"connect\" /></TransformationTargets></TransformationActivity><TransformationStep><ConditionActionSets /><ComputeLocations><ServerComponent TemplateExpand=\"connect\" /></ComputeLocations><CustomAssociations /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Extensions /><Notes /><PredecessorDependencies /><Prompts /><Properties /><PropertySets /><ResponsibleParties><ResponsibleParty TemplateExpand=\"connect\" AutoMap=\"Y\" /></ResponsibleParties><SourceCode /><SourceTransformations><Transformation match=\"*[@TransformRole='SASMessageQueue']\" TemplateExpand=\"connect\" /></SourceTransformations><SubstitutionVariables /><SuccessorDependencies /><Transformations><Job TemplateExpand=\"connect\" AutoMap=\"Y\" /></Transformations><TargetTransformations><Transformation match=\"*[@TransformRole='SASMessageQueue']\" TemplateExpand=\"connect\" /></TargetTransformations><TransformationSources /><TransformationTargets /><TriggeredEvents /><UsingPrototype /></TransformationStep><Variable><AssociatedObject><QueryTable /><WorkTable /><DataTable TemplateExpand=\"connect\" /><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></AssociatedObject><CustomAssociations /></Variable><WhereClause><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns><SourceCode /></WhereClause><WorkTable><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Extensions /><Notes /><Properties /><Columns /><Indexes /><PropertySets /><Roles /><TablePackage><SASLibrary TemplateExpand=\"connect\" /><DatabaseSchema TemplateExpand=\"connect\" /></TablePackage></WorkTable><RelationalTable><Columns /></RelationalTable></Template>");
    }

    /**
     * Gets the select statement to be used.
     *
     * @return Always null; this component uses its analyze template instead.
     *
     */
    public String getXMLSelectString(){
        // Returning null leaves selection entirely to the analyze template above.
        return null;
    }

    /**
     * Analyzes a given metadata object and determines if the
     * object is orphaned and not associated with any other
     * metadata object.
     *
     * @param objectMap The object to be analyzed
     * @return <CODE>true</CODE> if the object is orphaned
     *         or <CODE>false</CODE> if the object is used
     *         by another object.
     * @throws com.ralnoro.metadata.remote.MdException if there's a problem
     *                                             communicating with
     *                                             the Metadata Server
     * @throws RemoteException if there's a communication problem
     *
     */
    public boolean isOrphan(Map objectMap) throws MdException, RemoteException{
        // A missing map gives false, so an object is never treated as an orphan without data to
        // prove it.
        if(objectMap == null) {
            return false;
        }

        // Any non-empty PublicType means the object is a public item that stands on its own, so it
        // is kept even with no links. An empty string counts the same as an absent value.
        String publicType = (String)objectMap.get("PublicType");
        if(publicType != null && publicType.length() > 0) {
            return false;
        }

        // A Select that still has steps, or that other transformations feed, is in use. A null
        // list and an empty list are both read as having no links.
        List steps = (List)objectMap.get("Steps");
        if(steps != null && steps.size() > 0) {
            return false;
        }

        List sourceTransformations = (List)objectMap.get("SourceTransformations");
        if(sourceTransformations != null && sourceTransformations.size() > 0) {
            return false;
        }
        // True only when all three checks find nothing: no public type, no steps and no source
        // transformations.
        return true;
    }

}
