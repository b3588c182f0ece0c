package com.ralnoro.management.metadata.tools;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.workspace.WAdminResource;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
  Orphaned Objects
      */
  public class OrphanedFeatureMapComponent implements OrphanObjectComponentInterface {
    
    /**
     * The bundle is keyed by this class, so the tool label is looked up once, when the class is
     * loaded.
     */
    private static final WAdminResource bundle = new WAdminResource(com.ralnoro.management.metadata.tools.OrphanedFeatureMapComponent.class);
    
    /**
      Orphaned Objects tool name
     */
    private static final String TOOLNAME = bundle.getString("OrphanedFeatureMapComponent.tool.label");
    
    /**
      XMLSelect string
      <p>
      This search is intended to find FeatureComponents without components
     */
    private static final  String SELECT = 
      "<XMLSelect search=\" *["
      + "    @TransformRole='ONETOONE' or"  
      + "    @TransformRole='CaseElse' or"  
      + "    @TransformRole='CaseExpression' or" 
      + "   @TransformRole='CaseWhenThen' or" 
      + "    @TransformRole='Custom' or"  
      + "    @TransformRole='Duplicate' or"  
      + "    @TransformRole='Invalid' or"  
      + "    @TransformRole='Missing' or"  
      + "    @TransformRole='DERIVED' or" 
      + "   @TransformRole='SQLExpression' or"  
      + "    @TransformRole='lookup' or"  
      + "    @TransformRole='lookup data' or"  
      + "    @TransformRole='Lookup Expression' or"  
      + "    @TransformRole='lookup key' or"  
      + "    @TransformRole='MANYTOONE' or"  
      + "    @TransformRole='SQLGROUPBYINTEGER' or" 
      + "    @TransformRole='SCD2' or" 
      + "    @TransformRole='TextOperand' or" 
      + "    @TransformRole='TRNSFORM'" 
      + " ]   " 
      + " \"/>";

    /**
     * Template used to retrieve the FeatureMap attributes and associations for the analysis.
     */
 private static final String ANALYZE_TEMPLATE = "<TEMPLATES><FeatureMap Name=\"\" PublicType=\"\" ><AssociatedClassifierMap/><SourceTransformations/><TargetTransformations/><TargetSpecifications/><TransformationTargets/><TransformationSources/><Variables/></FeatureMap></TEMPLATES>";

  
    /** A reference to the parent AnalyzeTool instance */
    protected AnalyzeTool _parentAnalyzeTool;
    
    /**
      OrphanedFeatureMapComponent Constructor.
  
      @param parentAnalyzeTool Reference to the AnalyzeTool
     */
    public OrphanedFeatureMapComponent(AnalyzeTool parentAnalyzeTool) {
      // The parent is stored as given and handed back by getParentAnalyzeTool. No null check is
      // made here.
      _parentAnalyzeTool = parentAnalyzeTool;
    }
    
    /**
      Retrive the Template to be sent to ObjectGetReply when getting info specific to the OrphanedFeatureMapComponents analysis.
  
      @return An XML String describing the the Template
     */
    public String getAnalyzeTemplate() {
      // The returned template names PublicType, Name and the seven associations that isOrphan
      // reads, so the two must be kept in step.
      return ANALYZE_TEMPLATE;
    }
    
    /**
      Get the label for the Orphaned objects tool
      @return The label for the Orphaned objects tool
     */
    public String getLabel() {
      // The label comes from the resource bundle key OrphanedFeatureMapComponent.tool.label, so it
      // depends on the locale the bundle resolves at class load time.
      return TOOLNAME;
    }
    
    /**
      Get the metadata type that this Component works on.
      @return FeatureMap
     */
    public String getMetadataType() {
      // This type name must match the root element used in ANALYZE_TEMPLATE, because the template
      // only describes FeatureMap objects.
      return "FeatureMap";
    }
    
    /**
      Retrieve the reference to the parent AnalyzeTool
      @return the parent AnalyzeTool
     */
    public AnalyzeTool getParentAnalyzeTool() {
      // This returns the same AnalyzeTool instance that was passed to the constructor.
      return _parentAnalyzeTool;
    }
    
    /**
      Retrieve the Template to be sent to ObjectGetReply when getting info specific to the clean up of OrphanedFeatureMapComponents.
  
      @return An XML String describing the the Template
     */

	// This template is used when 'cleaning up' the orphaned FeatureMaps
    public String getRepairTemplate() {
      // Every call builds the cleanup template from a single literal. Elements marked
      // TemplateExpand="connect" are followed when related objects are gathered for cleanup, and
      // the other listed associations are requested without being expanded. Editing this string
      // changes which related objects the cleanup touches.
      return "<Template TemplateName=\"JobComponentCleanup\"><AccessControlEntry><AssociatedCondition /><Permissions><Permission TemplateExpand=\"connect\" /></Permissions><Identities><Identity TemplateExpand=\"connect\" /></Identities></AccessControlEntry><AssociationProperty><SpecSourceTransformations /><UsingPrototype><WorkTable /><DataTable TemplateExpand=\"connect\" /></UsingPrototype></AssociationProperty><CustomAssociation><AssociatedObjects> <Column TemplateExpand=\"connect\" AutoMap=\"Y\" /><Index TemplateExpand=\"connect\" AutoMap=\"Y\" /><SASLibrary TemplateExpand=\"connect\" /><MiningResult TemplateExpand=\"connect\" /><JFJob TemplateExpand=\"connect\" AutoMap=\"Y\" /><WorkTable TemplateExpand=\"connect\" AutoMap=\"Y\"/><QueryTable TemplateExpand=\"connect\" AutoMap=\"Y\"/><DataTable TemplateExpand=\"connect\" /><Classifier TemplateExpand=\"connect\" AutoMap=\"Y\" /><Property /><PropertySet /></AssociatedObjects><Properties /><PropertySets /></CustomAssociation><Select><TransformationSources/><AssociatedRowSelector /><ClassifierSources><QueryTable /><WorkTable /><DataTable TemplateExpand=\"connect\" /></ClassifierSources><ClassifierTargets><QueryTable /><WorkTable /><DataTable TemplateExpand=\"connect\" /></ClassifierTargets><CustomAssociations /><Notes /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Properties /><Extensions /><FeatureMaps /><GroupByForSelect /><HavingForSelect /><OrderByForSelect /><PropertySets /><SourceCode /><SourceSpecifications /><SubstitutionVariables /><TriggeredEvents /><UsingPrototype /><WhereForSelect /><ComputeLocations><DeployedComponent TemplateExpand=\"connect\" /></ComputeLocations><TransformationTargets><Root TemplateExpand=\"connect\" /></TransformationTargets></Select><ClassifierMap><AssociatedRowSelector /><ClassifierSources><QueryTable /><DataTable TemplateExpand=\"connect\" /></ClassifierSources><ClassifierTargets><QueryTable /><DataTable TemplateExpand=\"connect\" /></ClassifierTargets><CustomAssociations /><FeatureMaps /><Properties /><Notes /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Extensions /><PropertySets /><SourceCode /><SourceSpecifications><MiningResult TemplateExpand=\"connect\" /><SASLibrary TemplateExpand=\"connect\" /></SourceSpecifications><SubstitutionVariables /><TransformationSources /><TransformationTargets /><TriggeredEvents /><UsingPrototype /><ComputeLocations><DeployedComponent TemplateExpand=\"connect\" /></ComputeLocations></ClassifierMap><Column><Keys /><Properties /><PropertySets /><Notes /><Extensions /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents></Column><Event><PropertySets /><SourceTransformations /></Event><FeatureMap><ConditionActionSets /><CustomAssociations /><Notes /><Extensions /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><FeatureSources><Column TemplateExpand=\"connect\" /></FeatureSources><FeatureTargets><Column TemplateExpand=\"connect\" /></FeatureTargets><Properties /><PropertySets /><SourceCode /><SourceTransformations /><SubstitutionVariables /><TargetTransformations /><TransformationSources /><TransformationTargets /><TriggeredEvents /></FeatureMap><File><DeployedComponents><ServerContext TemplateExpand=\"connect\" /></DeployedComponents></File><GroupByClause><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns><PropertySets /><Properties /></GroupByClause><HavingClause><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns></HavingClause><Index><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns><OwningPhysicalTable><PhysicalTable TemplateExpand=\"connect\" /></OwningPhysicalTable><Notes /><Extensions /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Properties /></Index><Key><KeyedColumns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></KeyedColumns><PropertySets /></Key><OrderByClause><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns><PropertySets /><Properties /></OrderByClause><AbstractPrompt><Keywords /><ReferencedPrompts><AbstractPrompt TemplateExpand=\"connect\" /></ReferencedPrompts><ValueSource /></AbstractPrompt><Property><ExternalIdentities /><CustomAssociations /><Keywords /><PrimaryPropertyGroup /><Properties /><SpecTargetTransformations /><StoredConfiguration /><TargetTransformations /><UsingPrototype> <PhysicalTable TemplateExpand=\"no\" /> <RelationalTable TemplateExpand=\"yes\" /></UsingPrototype></Property><PropertyGroup><Properties /><PropertySets /></PropertyGroup><PropertySet><CustomAssociations /><Extensions /><Properties /><PropertySets /><SetProperties /></PropertySet><PropertyType><StoredConfiguration /></PropertyType><Prototype><Properties /><PrototypeProperties /></Prototype><QueryTable><Columns /><CustomAssociations /><Properties /><PropertySets /><Roles /></QueryTable><RowSelector><SourceCode /></RowSelector><Transformation><DeployedComponents><ServerComponent TemplateExpand=\"connect\" /></DeployedComponents><Properties /><PropertySets /><SourceCode /><SourceSpecifications><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /><Index TemplateExpand=\"connect\" AutoMap=\"Y\" /><SASLibrary TemplateExpand=\"connect\" /><MiningResult TemplateExpand=\"connect\" /><JFJob TemplateExpand=\"connect\" AutoMap=\"Y\" /><WorkTable /><QueryTable /><DataTable TemplateExpand=\"connect\" /><Classifier TemplateExpand=\"connect\" AutoMap=\"Y\" /></SourceSpecifications><SubstitutionVariables /><TransformationSources /><TransformationTargets /></Transformation><TransformationActivity><Documents><Document TemplateExpand=\"connect\" /></Documents><Extensions /><Notes /><Properties /><SourceCode /><Steps /><TransformationTargets><WorkTable /><DataTable TemplateExpand=\"connect\" /><Document TemplateExpand=\"connect\" /><SASLibrary TemplateExpand=\"connect\" /><Transformation match=\"*[@TransformRole='SASMessageQueue']\" TemplateExpand=\"connect\" /></TransformationTargets></TransformationActivity><TransformationStep><ConditionActionSets /><ComputeLocations><ServerComponent TemplateExpand=\"connect\" /></ComputeLocations><CustomAssociations /><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Extensions /><Notes /><PredecessorDependencies /><Prompts /><Properties /><PropertySets /><ResponsibleParties><ResponsibleParty TemplateExpand=\"connect\" AutoMap=\"Y\" /></ResponsibleParties><SourceCode /><SourceTransformations><Transformation match=\"*[@TransformRole='SASMessageQueue']\" TemplateExpand=\"connect\" /></SourceTransformations><SubstitutionVariables /><SuccessorDependencies /><Transformations><Job TemplateExpand=\"connect\" AutoMap=\"Y\" /></Transformations><TargetTransformations><Transformation match=\"*[@TransformRole='SASMessageQueue']\" TemplateExpand=\"connect\" /></TargetTransformations><TransformationSources /><TransformationTargets /><TriggeredEvents /><UsingPrototype /></TransformationStep><Variable><AssociatedObject><QueryTable /><WorkTable /><DataTable TemplateExpand=\"connect\" /><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></AssociatedObject><CustomAssociations /></Variable><WhereClause><Columns><Column TemplateExpand=\"connect\" AutoMap=\"Y\" /></Columns><SourceCode /></WhereClause><WorkTable><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\"/></Documents><Extensions /><Notes /><Properties /><Columns /><Indexes /><PropertySets /><Roles /><TablePackage><SASLibrary TemplateExpand=\"connect\" /><DatabaseSchema TemplateExpand=\"connect\" /></TablePackage></WorkTable><RelationalTable><Columns /></RelationalTable></Template>";
    }

    /**
      Retrieve the XMLSelect String to be used as the criteria to determine what objects are part of the analysis
      @return An XML String describing XMLSelect String
     */
    public String getXMLSelectString() {
      // This criteria string is returned unchanged, and it decides which objects are handed to
      // isOrphan. isOrphan then repeats the orphan test on the data returned by the server.
      return SELECT;
    }
    
    /**
      Determine if the Feature map is orphaned.
      <p>
      Reverse the XMLSelect using methods rather than XMLSelect.
  
      @param objectMap A Map returned from the call to the server
      @return true if orphaned, false otherwise
      @exception MdException Declared by the component interface; not thrown here
      @exception RemoteException Declared by the component interface; not thrown here
     */
    public boolean isOrphan(Map objectMap) throws MdException, RemoteException {
      /* just in case */
      if (objectMap == null) {
        // A null map gives no evidence either way, so the object is treated as not orphaned rather
        // than being offered for cleanup.
        return false;
      }
      /* If it has a public Type, it is probably a sas Transform */
      String publicType = (String)objectMap.get("PublicType");
      // A FeatureMap that carries any non-empty PublicType is never reported as orphaned, whatever
      // its associations look like. An empty string counts the same as a missing value, so only a
      // null or zero-length PublicType lets the association checks below run.
      if (publicType != null&& publicType.length()>0) {
        return false;
      }
      // Each association list is read from the map under the same name that ANALYZE_TEMPLATE
      // requests. If a name is changed in one place and not the other, the get returns null, and
      // that list then counts as empty, which makes orphan results more likely.
      List CMs = (List) objectMap.get("AssociatedClassifierMap");
      if (CMs != null && CMs.size() > 0) {
        return false;
      }
      // A null list and an empty list are treated alike. Only a list with at least one entry keeps
      // the FeatureMap from being flagged, so a map that holds just PublicType and Name ends up
      // orphaned.
      List TSs = (List) objectMap.get("TargetSpecifications");
      if (TSs != null && TSs.size() > 0) {
        return false;
      }
      // The order of these checks does not change the result, because the method returns true only
      // when every check passes. It only decides which lookup short-circuits first.
      List STs = (List) objectMap.get("SourceTransformations");
      if (STs != null && STs.size() > 0) {
        return false;
      }
      List TTs = (List) objectMap.get("TargetTransformations");
      if (TTs != null && TTs.size() > 0) {
        return false;
      }
      // TransformationTargets and TransformationSources are checked separately from
      // TargetTransformations and SourceTransformations. Each one is a distinct association in the
      // template, and any one of them being non-empty is enough to return false.
      List TTrgs = (List) objectMap.get("TransformationTargets");
      if (TTrgs != null && TTrgs.size() > 0) {
        return false;
      }
      List TSrcs = (List) objectMap.get("TransformationSources");
      if (TSrcs != null && TSrcs.size() > 0) {
        return false;
      }
      // Variables is the last association requested by the template. If a new association is added
      // to ANALYZE_TEMPLATE, it needs a matching check here, or FeatureMaps that use only that
      // association will be flagged.
      List vars = (List) objectMap.get("Variables");
      if (vars != null && vars.size() > 0) {
        // Reaching this point means PublicType was empty and all seven association lists were null
        // or empty.
        return false;
      }
  
      // If there are no CMs, no TSs, no STs, no TTs, no TTrgs, no TSrcs, and no vars then
      // it is probably an orphaned feature map
      return true;
    }
  
}
