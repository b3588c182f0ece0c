package com.ralnoro.management.deployment;

/**
 *  A object that contains the method parameters needed to perform the
 *  deployment operation on a SAS MetaData element.  It is used by
 *  {@link ExtractMetadata ExtractMetadata}.
 */
public class ExtractTemplate {

    private String _name = null;
    private String _search = null;
    private String _searchAttr = null;
    private String _searchValue = null;
    private String _objectType = null;
    private String _text = null;

    public ExtractTemplate(String name) {
        this._name = name;
    }

    public ExtractTemplate(String name, String text) {
        this._name = name;
        this._text = text;
    }

    public String getTemplateName() {
        return this._name;
    }

    public String getTemplateSearch() {
        return this._search;
    }

    public String getSearchAttribute() {
        return this._searchAttr;
    }

    public String getSearchValue() {
        return this._searchValue;
    }

    public String getObjectType() {
        return this._objectType;
    }

    public String getText() {
        return this._text;
    }

    public void setObjectType(String type) {
        this._objectType = type;
    }

    public void setTemplateSearch(String search) {
        this._search = search;
        if (search != null) {
            // parse the search condition to find the search
            // attribute and the value to search for
            int startIndex = search.indexOf('@');
            int endIndex = search.indexOf('=');

            // This also holds when there is no '@' (-1), and the attribute then starts at index 0.
            if (endIndex > startIndex) {
                // remove the quotes, single or double; an unquoted value starts right after '='
                // and a value without a closing quote runs to the end
                int valueStart = search.indexOf("'", endIndex);
                if (valueStart == -1)
                    valueStart = search.indexOf('"', endIndex);
                if (valueStart == -1)
                    valueStart = endIndex;
                int valueEnd = search.indexOf(search.charAt(valueStart), valueStart + 1);
                if (valueEnd == -1)
                    valueEnd = search.length();

                this._searchAttr = search.substring(startIndex +1, endIndex);
                this._searchValue = search.substring(valueStart + 1, valueEnd);
            }
        } else {
            this._searchAttr = null;
            this._searchValue = null;
        }
    }

}//end ExtractTemplate
