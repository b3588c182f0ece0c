package com.ralnoro.management.deployment;

import java.util.List;
import java.util.Map;

public class ExtractMethod {
    /**
     * Values 0 to 2 are read by transformXML as no Options tag, Options without templates, and
     * Options with templates.
     */
    private int m_OptionsState; /**< Stores the info about the <Options> and <ExtractTemplates> tags */
    private String m_ReposID = null; /**< The repository ID where the object is located */
    private String m_Namespace = null; /**< The Namespace to use for the extract call */
    private List m_MethodCalls = null; /**< The list of MdMethodCall that define the object types and dependencies to extract */
    private Map m_ExtractTemplateMap = null; /**< The ExtractTemplates keyed by template name */
    private String m_xmlString = null;  /**< The xml mapping of a single extract */
    private StringBuffer m_TemplateBuffer = null; /**< Buffer for extract template options */

    public void setOptionsState(int state) {
        this.m_OptionsState = state;
    }

    public void setReposID(String id) {
        m_ReposID = id;
    }

    public void setNamespace(String ns) {
        m_Namespace = ns;
    }

    public void setMethodCalls(List methods) {
        m_MethodCalls = methods;
    }

    public void setTemplateMap(Map templates) {
        m_ExtractTemplateMap = templates;
    }

    public void setMethodXML(String xml) {
        m_xmlString = xml;
    }

    public int getOptionsState() {
        return this.m_OptionsState;
    }

    public String getReposID() {
        return m_ReposID;
    }

    public String getNamespace() {
        return m_Namespace;
    }

    public List getMethodCalls() {
        return m_MethodCalls;
    }

    public Map getTemplateMap() {
        return m_ExtractTemplateMap;
    }

    public String getMethodXML() {
        return m_xmlString;
    }

    public void addTemplateForMethod(String s) {
        if (m_TemplateBuffer == null) {
            m_TemplateBuffer = new StringBuffer();
        }

        m_TemplateBuffer.append(s);
    }

    /**
     * With nothing added, this returns an empty string even when addTags is true, so no Options
     * tags are produced.
     */
    public String addExtractTemplates(boolean addTags) {
        if (m_TemplateBuffer == null) {
            return "";
        }

        StringBuffer optionsBuffer = new StringBuffer(m_TemplateBuffer.length());

        // When false, the caller places the templates inside an ExtractTemplates element it
        // already has.
        if (addTags) {
            optionsBuffer.append("<Options>");
            optionsBuffer.append("<ExtractTemplates>");
        }

        optionsBuffer.append(m_TemplateBuffer);
        
        if (addTags) {
            optionsBuffer.append("</ExtractTemplates>");
            optionsBuffer.append("</Options>");
        }

        return optionsBuffer.toString();
    }
}//end ExtractMethod
