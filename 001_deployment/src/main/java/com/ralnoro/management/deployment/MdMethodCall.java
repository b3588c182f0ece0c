package com.ralnoro.management.deployment;

/**
 * Storage class for information used in executing
 * MD QuickSteps.
 * 
 */
public class MdMethodCall {

  private String objectType = null;
  private String searchType = null;
  private String searchValue = null;
  private String _template = null;

  /**
   * Constructor that takes in the object type to be searched.
   * The search type and search value will be null.
   * 
   * @param objectType the type of object to search for
   */
  public MdMethodCall(String objectType) {
    this.objectType = objectType;
  }

  /**
   * Constructor that takes in the object type, seach type, and the search value to
   * search for.
   * 
   * 
   * @param objectType the type of object being searched for
   * @param searchType whether or not to search by object id, name, or definition
   * @param searchValue the actual string to search for.
   */
  public MdMethodCall(String objectType, String searchType, String searchValue) {
    this.objectType = objectType;
    this.searchType = searchType;
    this.searchValue = searchValue;
  }

  /**
   * Sets the object type
   * 
   * @param type the object type to search for
   */
  public void setObjectType(String type) {
    objectType = type;
  }

  /**
   * Gets the type of object being searched for
   * @return object type being searched for
   */
  public String getObjectType() {
    return objectType;
  }

  /**
   * Sets the template name
   * @param template the template definition.
   */
  public void setTemplateName(String template) {
    _template = template;
  }

  /**
   * Gets the template definition for the template being generated
   * @return  template definition for the template being generated
   */
  public String getTemplateName() {
    return _template;
  }

  /**
   * Gets the search type, either id, name or definition
   * @return search type
   */
  public String getSearchType() {
    return searchType;
  }

  /**
   * gets the search value being used for the method call
   * @return search value
   */
  public String getSearchValue() {
    return searchValue;
  }

  /**
   * Sets the search value
   * @param search search value
   * @param overwrite flag to determine if the search value should be overwritten or not
   */
  public void setSearchValue(String search, boolean overwrite) {
    // A null or empty current value, or overwrite set, replaces it outright; otherwise the new
    // term is merged only when the search type is "Search" or unset (the one-argument
    // constructor), and for any other type the call leaves the value unchanged.
    if (searchValue == null || overwrite || searchValue.length() == 0)
      searchValue = search;
    else {
      if (searchType == null || searchType.equalsIgnoreCase("Search")) {	//$NON-NLS-1$
        // A bare "*" gains a predicate: "*" plus "@Name='x'" becomes "*[@Name='x']".
        if (searchValue.equalsIgnoreCase("*"))
          searchValue = "*[" + search + "]";
        else {
          int index = searchValue.indexOf('[');
          StringBuffer sb = new StringBuffer(searchValue);
          if (index > -1) {
            // A bracket opening on '@' gets the new term joined in front with " and ", so
            // "*[@Id='1']" plus "@Name='x'" becomes "*[@Name='x' and @Id='1']". A '[' as the last
            // character makes charAt throw.
            if (searchValue.charAt(index + 1) == '@') {
              sb.insert(index + 1, search);
              // The second insert lands right after the newly inserted term, which starts at index
              // + 1.
              sb.insert(index + search.length() + 1, " and ");	//$NON-NLS-1$
            } else {
              // Any other bracket gets a separate predicate placed before it, giving
              // "Obj[new][old...]".
              sb.insert(index, "[" + search + "]");	//$NON-NLS-1$ //$NON-NLS-2$
            }
          } else {
            // With no bracket, the whole old value is wrapped with the new term: "abc" plus "x"
            // becomes "*[x and abc]".
            sb.insert(0, "*[" + search + " and ");	//$NON-NLS-1$ //$NON-NLS-2$
            sb.append("]");
          }
          searchValue = sb.toString();
        }
      }
    }
  }
}
