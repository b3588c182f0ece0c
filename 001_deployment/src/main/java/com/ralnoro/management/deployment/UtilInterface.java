/*
 * Holds only shared constants and declares no methods: integer codes for option states, XML
 * punctuation fragments, and the tag and attribute names used when reading or building extract and
 * deploy metadata. All fields are compile-time constants that callers combine into markup or
 * compare against parsed names.
 */
package com.ralnoro.management.deployment;

public interface UtilInterface {
    // constants for those options of searching related metadata from the extract file
    public static final int OPTIONS_STATE_DEFAULT = 0;
    /**
     * The option codes are the distinct ints 0, 1 and 2, so a state can be checked with == or used
     * in a switch.
     */
    public static final int OPTIONS_STATE_EMPTY   = 1;
    public static final int OPTIONS_STATE_EXIST   = 2;
    public static final String EMPTY_STRING  = "";
    public static final String DEFAULT_TEMPLATE_NAME  = "Default";
    /**
     * These fragments are joined with a tag name to form markup; for example, TAG_BEGIN_SLASH +
     * TAG_TYPE + TAG_END gives "</type>".
     */
    public static final String TAG_SLASH  = "/";
    public static final String TAG_BEGIN  = "<";
    public static final String TAG_BEGIN_SLASH  = "</";
    public static final String TAG_END    = ">";
    public static final String TAG_END_SLASH    = "/>";

    // constants for the XML tag names to be used in constructing the object and metadata list
    public static final String TAG_EXTRACTMETADATA      = "ExtractMetadata";
    public static final String TAG_MULTIPLE_REQUESTS    = "multiple_requests";
    public static final String TAG_FLAGS                = "flags";
    public static final String TAG_REPOSID              = "reposid";
    public static final String TAG_TYPE                 = "type";
    public static final String TAG_METADATA             = "metadata";
    public static final String TAG_TEMPLATES            = "templates";
    public static final String TAG_OPTIONS              = "options";
    /**
     * The short form "ns" and the full form "namespaces" are separate names, so each matches only
     * its own spelling.
     */
    public static final String TAG_NAMESPACE            = "ns";
    public static final String TAG_NAMESPACES_FULL      = "namespaces";
    public static final String TAG_EXTRACT_TEMPLATES   = "ExtractTemplates";
    public static final String TAG_EXTRACT_TEMPLATE    = "ExtractTemplate";

    /**
     * These repeat the angle brackets as literals rather than using TAG_BEGIN and TAG_END, so
     * changing those fragments leaves these unchanged; they resolve to "<ExtractMetadata>" and
     * "</ExtractMetadata>".
     */
    public static final String EXTRACT_METADATA_START   = "<"+TAG_EXTRACTMETADATA+">";
    public static final String EXTRACT_METADATA_END     = "</"+TAG_EXTRACTMETADATA+">";

    // constants for the deployment metadata tag names
    public static final String TAG_DEPLOYMETADATA       = "DeployMetadata";
    public static final String TAG_DEPLOYMAP            = "DeployMap";
    public static final String TAG_OBJECTS              = "Objects";
    public static final String TAG_CONNECTIONS          = "Connections";
    public static final String TAG_REPOSMAP             = "ReposMap";
    public static final String TAG_SUBSTITUTIONS        = "Substitutions";

    // constants for the core attributes, shared by the deployment and extract objects
    public static final String ATTRIBUTE_ID         = "Id";
    /**
     * XML names are case-sensitive, so the capitalized and lowercase spellings of id and search
     * each match only their exact form.
     */
    public static final String ATTRIBUTE_ID_LOWERCASE         = "id";
    public static final String ATTRIBUTE_NAME       = "Name";
    public static final String ATTRIBUTE_DEPLOY_ID  = "Deploy_Id";
    public static final String ATTRIBUTE_DEPLOY_NAME  = "Deploy_Name";
    public static final String ATTRIBUTE_SEARCH     = "Search";
    public static final String ATTRIBUTE_SEARCH_LOWERCASE     = "search";
    public static final String ATTRIBUTE_TYPE       = "Type";
    public static final String ATTRIBUTE_CONNECTACTION  = "ConnectionAction";
    public static final String ATTRIBUTE_CONNECTMSG     = "ConnectionMessage";


}
