package com.ralnoro.management.metadata.tools;

import java.util.List;
import java.util.Map;

/**
 * This class is an abstract implementation of the Analyze and Repair Tool
 * plug-ins. It provides implementable methods that are common to all
 * implementations related to property groups, property sets and property types.
 */
abstract class AbstractPropertyObjectComponent implements
        OrphanObjectComponentInterface
{

    protected AnalyzeTool             _parentAnalyzeTool = null;
    /**
     * The repair template lists the associations of each property-related type so they are removed
     * together with the deleted object.
     */
    protected static final String		REPAIR_TEMPLATE = "<Template TemplateName=\"PropertyCleanup\"><Property><ExternalIdentities/><PrimaryPropertyGroup/><Properties/><StoredConfiguration/></Property><PropertySet><SetProperties/><Properties/></PropertySet><PropertyGroup><Properties/><GroupedProperties/><SubPropertyGroups/><PropertySets/></PropertyGroup><PropertyType><StoredConfiguration/></PropertyType></Template>";

    public AbstractPropertyObjectComponent( AnalyzeTool parentAnalyzeTool )
    {
        this._parentAnalyzeTool = parentAnalyzeTool;
    }

    public AnalyzeTool getParentAnalyzeTool()
    {
        return _parentAnalyzeTool;
    }

    /**
     * Returns <code>null</code>. 
     * This is returned to supress the need to augment all search calls with unnecessary "Associations =*" attributes.
     */
    public String getXMLSelectString()
    {
        return null;
    }

    /**
     * Returns <code>{@value #REPAIR_TEMPLATE}</code>. 
     * This is returned in order to remove all associations from each object when being deleted.
     */
    public String getRepairTemplate()
    {
        return REPAIR_TEMPLATE ;
    }

    
    // -------------------------------------------------------------------------------------------- 
    //
    // Does nothing by default.
    //
    // --------------------------------------------------------------------------------------------
    protected void analysisSetup()
    {
    }    

	// --------------------------------------------------------------------------------------
	// Returns true if the object has any of the following related objects :
	// - Customizer
	// - Validator
	// - Editor
	// - Implementor
	// --------------------------------------------------------------------------------------
	protected boolean containsCommonAssociations( Map objectMap )
	{

		
		// Check for other associations
		List customizersList = (List) objectMap.get( "Customizers" );
		// Each association counts only if its list is present and non-empty, and the first
		// non-empty list found gives true. A missing key is treated the same as an empty list.
		if ( (customizersList != null) && (customizersList.size() > 0) )
			return true;

		List validatorsList = (List) objectMap.get( "Validators" );
		if ( (validatorsList != null) && (validatorsList.size() > 0) )
			return true;

		List editorsList = (List) objectMap.get( "Editors" );
		if ( (editorsList != null) && (editorsList.size() > 0) )
			return true;

		List implementorsList = (List) objectMap.get( "Implementors" );
		if ( (implementorsList != null) && (implementorsList.size() > 0) )
			return true;

		return false;
	}

}
