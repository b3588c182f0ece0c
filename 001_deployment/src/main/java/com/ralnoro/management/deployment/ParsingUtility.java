/*
 * Shared constants for building and reading metadata request XML: tag and attribute names,
 * prebuilt opening and closing tags, and codes for the state of the options parameter. The class
 * holds no mutable state, since every member is a public static final value. MetadataUtility joins
 * TAG_BEGIN, ATTRIBUTE_ID, ATTRIBUTE_NAME, ATTRIBUTE_PUBLICTYPE and TAG_END_SLASH into a
 * GetMetadata query such as <Type Id="x" Name="" PublicType="" />.
 */
package com.ralnoro.management.deployment;

public class ParsingUtility {
	
	// constants to indicate the state of the options parameter
	public static final int OPTIONS_STATE_DEFAULT = 0; // the options param. was left blank, default to 'Default' template; 
	/**
	 * Unlike OPTIONS_STATE_DEFAULT, a blank that was set on purpose means no template at all, not
	 * the Default one.
	 */
	public static final int OPTIONS_STATE_EMPTY = 1; // the options param. was reset to blank, do NOT use a template;
	public static final int OPTIONS_STATE_EXIST = 2; // user specified whether or not to include attributes
	
	public static final String EMPTY_STRING = "";
	public static final String DEFAULT_TEMPLATE_NAME = "Default";
	
	// Tags
	public static final String EXTRACT_METADATA_START   = "<"   + ParsingUtility.TAG_EXTRACTMETADATA + ">";
	/**
	 * Both operands are compile-time constants, so the forward reference to TAG_EXTRACTMETADATA is
	 * legal and this folds to "</ExtractMetadata>".
	 */
	public static final String EXTRACT_METADATA_END     = "</"  + ParsingUtility.TAG_EXTRACTMETADATA + ">";
	public static final String TAG_SLASH                        = "/";
	public static final String TAG_BEGIN                        = "<";
	public static final String TAG_BEGIN_SLASH                  = "</";
	public static final String TAG_END                         = ">";	
	/**
	 * MetadataUtility closes elements that have no child nodes with this, giving output such as
	 * <Column Id="x" />.
	 */
	public static final String TAG_END_SLASH                    = "/>";
	public static final String TAG_EXTRACTMETADATA              = "ExtractMetadata";
	public static final String TAG_MULTIPLE_REQUESTS            = "multiple_requests";
	public static final String TAG_FLAGS                        = "Flags";
	public static final String TAG_REPOSID                      = "ReposId";
	public static final String TAG_REPOSNAME                    = "ReposName";
	/**
	 * XML names are case-sensitive, so this lowercase "type" is a different name from
	 * ATTRIBUTE_TYPE ("Type").
	 */
	public static final String TAG_TYPE                         = "type";
	public static final String TAG_METADATA                     = "Metadata";
	public static final String TAG_TEMPLATES                    = "Templates";	
	public static final String TAG_TEMPLATE                     = "Template";
	public static final String TAG_OPTIONS                      = "Options";
	public static final String TAG_NAMESPACE                    = "Ns";
	public static final String TAG_NAMESPACES_FULL              = "namespaces";
//	 Tags for comparing metadata
	public static final String TAG_EXTRACT_TEMPLATES            = "ExtractTemplates";
	public static final String TAG_EXTRACT_TEMPLATE             = "ExtractTemplate";
// 	Tags for deploy metadata
	public static final String TAG_DEPLOYMETADATA               = "DeployMetadata";
	public static final String TAG_DEPLOYMAP                    = "DeployMap";
	public static final String TAG_OBJECTS                      = "Objects";
	public static final String TAG_CONNECTIONS                  = "Connections";
	public static final String TAG_REPOSMAP                     = "ReposMap";
	public static final String TAG_SUBSTITUTIONS                = "Substitutions";
// 	Tags for deleting metadata
	public static final String TAG_DELETEMETADATA               = "DeleteMetadata";
//	tags for extracting metadata
	public static final String METADATA_START = "<" + TAG_METADATA + ">";
	/**
	 * Folds to "<Metadata>"; the other _START and _END pairs below are built the same way from
	 * their tag names.
	 */
	public static final String METADATA_END   = "</" + TAG_METADATA + ">";
	public static final String REPOSID_START = "<" + TAG_REPOSID + ">";
	public static final String REPOSID_END   = "</" + TAG_REPOSID + ">";
	public static final String FLAGS_START = "<" + TAG_FLAGS + ">";
	public static final String FLAGS_END   = "</" + TAG_FLAGS + ">";
	/**
	 * These two spellings of an empty Flags element differ only by the space before the slash.
	 */
	public static final String FLAGS_EMPTY_1   = "<" + TAG_FLAGS + "/>";
	public static final String FLAGS_EMPTY_2   = "<" + TAG_FLAGS + " />";
	
//	ATTRIBUTES
	public static final String ATTRIBUTE_ID               = "Id";
	/**
	 * "id" and "Id" are distinct attribute names in XML, so both spellings are kept.
	 */
	public static final String ATTRIBUTE_ID_LOWERCASE     = "id";
	/**
	 * Folds to "Source_Id"; the Deploy_ prefixes below likewise give "Deploy_Id" and
	 * "Deploy_Name".
	 */
	public static final String ATTRIBUTE_SOURCE_ID        = "Source_" + ATTRIBUTE_ID;
	public static final String ATTRIBUTE_NAME             = "Name";
	public static final String ATTRIBUTE_DESC             = "Desc";
	public static final String ATTRIBUTE_DEPLOY_ID        = "Deploy_" + ATTRIBUTE_ID;
	public static final String ATTRIBUTE_DEPLOY_NAME      = "Deploy_" + ATTRIBUTE_NAME;
	public static final String ATTRIBUTE_DEPLOYACTION     = "Deploy_Action";
	public static final String ATTRIBUTE_SEARCH           = "Search";
	public static final String ATTRIBUTE_SEARCH_LOWERCASE = "search";
	public static final String ATTRIBUTE_TYPE             = "Type";
	public static final String ATTRIBUTE_CONNECTACTION    = "ConnectionAction";
	public static final String ATTRIBUTE_CONNECTMSG       = "ConnectionMessage";
	public static final String ATTRIBUTE_TOPLEVELID       = "TLObjN"; // Top Level Object Name
	public static final String ATTRIBUTE_DIRECTCONNECTIONS= "DirTLObjN"; // Direct Top Level Object Names Connections
	public static final String ATTRIBUTE_EXTRACTTEMPLATE  = "ExtractTemplate";
	/**
	 * MetadataUtility sets this attribute on each returned element when a template name is given,
	 * so extracted metadata records which template produced it.
	 */
	public static final String ATTRIBUTE_TEMPLATENAME     = "TemplateName";
	public static final String ATTRIBUTE_USAGEVERSION     = "UsageVersion";
	/**
	 * MetadataUtility asks for this attribute with an empty value, both in the GetMetadata query
	 * and in the Templates option.
	 */
	public static final String ATTRIBUTE_PUBLICTYPE       = "PublicType";
	public static final String ATTRIBUTE_AUTOMAP  = "AutoMap";
	public static final String ATTRIBUTE_AUTOMAP_VALUE  = "Y";
}
