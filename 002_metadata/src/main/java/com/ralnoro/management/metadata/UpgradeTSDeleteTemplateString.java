/*
 * Holds one XML template, named TSDeleteServer with Type TSServer, as a string constant. The
 * template starts at a LogicalServer element and lists, for each object type, which associations
 * to follow. It has no logic of its own.
 */
package com.ralnoro.management.metadata;

/**
 * Only a holder for the constant. It has no state or methods.
 */
public class UpgradeTSDeleteTemplateString {
	
	/**
	 * Each child of Template names an object type, such as ServerComponent, Tree, Group or
	 * AccessControlEntry. Its children list the associations on that type, marked TemplateExpand
	 * "connect" or "yes". Match predicates narrow some of them, for example to Group name 'TS
	 * Administrators' or Tree TreeType 'TS Config' or 'SSO Tree'. All the pieces are literals, so
	 * Java joins them at compile time into one constant. The breaks fall at fixed widths and can
	 * land inside a tag name, as in "AccessC" + "ontrolTemplate", so check both sides of a break
	 * when editing.
	 */
	public final static String TABLE_SERVER_DELETE_TEMPLATE = "<Template TemplateName=\"TSDeleteServer\" Type=\"TSServer\"><LogicalServer><UsingComponents/><Properties/><Keywords/"
		+ "><Extensions/><Notes/><Documents><Document TemplateExpand=\"connect\" AutoMap=\"Y\" /></Documents><AccessControls><AccessC"
		+ "ontrolTemplate TemplateExpand=\"connect\" /><AccessControlEntry /></AccessControls><ServiceTypes /></LogicalServer><Server"
		+ "Component><PropertySets/><Properties/><Keywords/><Extensions/><Notes/><Documents><Document TemplateExpand=\"connect\" Aut"
		+ "oMap=\"Y\" /></Documents><AccessControls><AccessControlTemplate TemplateExpand=\"connect\" /><AccessControlEntry /></Acces"
		+ "sControls><InitProcesses><Transformation Match=\"@TransformRole='Initialization'\" TemplateExpand=\"yes\" /></InitProcesse"
		+ "s><ServiceTypes /><Groups><Group Match=\"@name='TS Administrators'\" TemplateExpand=\"yes\" /></Groups><SoftwareTrees><Tr"
		+ "ee Match=\"@TreeType='TS Config'\" TemplateExpand=\"yes\" /><Tree Match=\"@TreeType='SSO Tree'\" TemplateExpand=\"yes\" /></"
		+ "SoftwareTrees><SourceConnections /><DataPackages/><UsingComponents><ServerComponent TemplateExpand=\"connect\" AutoMap=\"Y"
		+ "\" /><ServiceComponent TemplateExpand=\"yes\" /></UsingComponents></ServerComponent><ServiceComponent><AccessControls><Ac"
		+ "cessControlTemplate TemplateExpand=\"connect\" /><AccessControlEntry /></AccessControls><PropertySets/><Properties/><Servi"
		+ "ceTypes/><DataPackages/></ServiceComponent><Tree><SubTrees/><Members><Identity TemplateExpand=\"connect\" ConnectionActio"
		+ "n=\"W\" /><Group TemplateExpand=\"yes\" /><Directory/><File/><ConfiguredComponent/></Members><AccessControls><AccessContro"
		+ "lTemplate TemplateExpand=\"connect\" /><AccessControlEntry /></AccessControls></Tree><Group><Members><Identity TemplateEx"
		+ "pand=\"connect\" AutoMap=\"Y\" ConnectionAction=\"W\" /><Login TemplateExpand=\"connect\" AutoMap=\"Y\" ConnectionAction=\"W"
		+ "\" /></Members></Group><Directory><AccessControls><AccessControlTemplate TemplateExpand=\"connect\" /><AccessControlEntry "
		+ "/></AccessControls><SubDirectories /></Directory><AccessControlEntry><AssociatedCondition /><Permissions><Permission Templ"
		+ "ateExpand=\"connect\" /></Permissions><Identities><Identity TemplateExpand=\"connect\" /></Identities></AccessControlEntry"
		+ "><PropertySet><SetProperties/></PropertySet><Property><OwningType><PropertyType TemplateExpand=\"yes\" /></OwningType></P"
		+ "roperty><PropertyType><StoredConfiguration /><Properties /></PropertyType><TCPIPConnection><Properties /></TCPIPConnection"
		+ "><COMConnection><Properties/></COMConnection><SASClientConnection><Properties/></SASClientConnection></Template>"; 
}
