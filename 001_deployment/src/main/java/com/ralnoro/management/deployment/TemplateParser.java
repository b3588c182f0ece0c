package com.ralnoro.management.deployment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Parser for template files. */
class TemplateParser extends DefaultHandler 
{
    // Begin instance variables.
    /** All of the objects in the extract file. */
    String _extractXML=null;
    /** List of ConnectionPoint objects from all metadata repositories. */
    List _connectionsList=null;
    /** Mapping of the objects in the extract file. */
    Map _objectIDMap=null;
    // Map of the predecessor association roles in the extract file.
    /**
     * Here's how the following two maps are used. Let's say we have 4 objects
     * in the extract file with IDs AAAAAAAA.BBBBBBBB.00000001, 
     * AAAAAAAA.BBBBBBBB.00000002, AAAAAAAA.BBBBBBBB.00000003, and
     * AAAAAAAA.BBBBBBBB.00000004, and the following associations:
     * <MdAssoc predType="A" predId="AAAAAAAA.BBBBBBBB.00000001" 
     *   predRole="Role 1" succType="B" succId="AAAAAAAA.BBBBBBBB.00000002" 
     *   succRole="Role 2"/>
     * <MdAssoc predType="A" predId="AAAAAAAA.BBBBBBBB.00000001" 
     *   predRole="Role 3" succType="C" succId="AAAAAAAA.BBBBBBBB.00000003" 
     *   succRole="Role 4"/>
     * <MdAssoc predType="A" predId="AAAAAAAA.BBBBBBBB.00000001" 
     *   predRole="Role 5" succType="D" succId="AAAAAAAA.BBBBBBBB.00000004" 
     *   succRole="Role 6"/>
     *
     * Because 00000001 was a predecessor in all 3 associations, the following
     * map holds one entry for it listing the start position of each of these
     * association lines.
     *
     * This map allows us to move to a specific position in the full extract
     * file where we can get the role name and find the associated object.
     */ 
    Map _predIDMap=null;
    /**
     * Map of the successor association roles in the extract file.
     *
     * this map works the same as _predIDMap above
     */
    Map _succIDMap=null;
    /**
     * Character offsets into _extractXML bounding the association region; every offset stored in
     * _predIDMap and _succIDMap is relative to this region, not to the whole file.
     */
    int _assocSearchBegin;
    int _assocSearchEnd;

    /** Template name tag */
    static final String TEMPLATE="Template";

    /** Output list of parsed objects connected together. */
    Map _mappedObjects;
    
    /**
     * For each top-level object, a stack of lists of StackAssocProperty
     * objects for the association elements currently open.
     */
    List _assocStackList=null;

    /** List of internal lists of stack objects. */
    List _objectStackList=null;

    /** The depth we are inside the XML document. */
    int _level=0;

    /** List of top-level DeploymentObject items. */
    List _deployObjectsList=null;
    /** Number of base level DeploymentObject items in 
        _deployObjectsList. */
    int _numObjects=0;
    /**
     * Not read or written by any method.
     */
    int _numParents=0;

    /** Only process the file if we get to the point where we start processing
        the Template tag. */
    boolean _process=false;

    /**
     * Class Constructor
     *
     * @param items List of deploy template objects. This should be 
     * &lt;1st level item&gt;, then &lt;2nd level item&gt; if any and so on.
     * @param extractFile String XML file with extracted objects.
     * @param connectionsList List of ConnectionPoint objects from all 
     * metadata repositories.
     */
    public TemplateParser (List items, String extractFile,
    		 List connectionsList) 
    {
    	_extractXML = extractFile;
    	_connectionsList = connectionsList;
    	// _numObjects is still 0 here, so this is only the default-sized map; entries keep
    	// insertion order of top-level objects.
    	_mappedObjects=new LinkedHashMap(_numObjects);
    	_deployObjectsList=items;
    	if (_deployObjectsList == null)
    		_numObjects = 0;
    	else {
    		_numObjects=_deployObjectsList.size();
    	}
        // One association stack and one object stack per top-level item, kept index-aligned with
        // _deployObjectsList.
        _assocStackList = new ArrayList(_numObjects);
        _objectStackList = new ArrayList(_numObjects);
        for (int i=0; i< _numObjects; i++){
            Stack stack = new Stack();
            _assocStackList.add(stack);
            List objects = new ArrayList();
            _objectStackList.add(objects);
        }
        // associations lie between the first MdAssoc element and the
        // closing TransportXml tag
        _assocSearchBegin = _extractXML.indexOf("<MdAssoc",0);
        _assocSearchEnd = _extractXML.lastIndexOf("</TransportXml>", _extractXML.length());
        // With no MdAssoc element the objects run up to the closing tag and the association
        // region is empty.
        if (_assocSearchBegin == -1)
            _assocSearchBegin = _assocSearchEnd;

        _objectIDMap = new HashMap();
        // Objects must be indexed before associations, since loadObjectsInExtractFile scans only
        // up to _assocSearchBegin.
        loadObjectsInExtractFile();		//generate object map
        // load association roles into a map
        _predIDMap = new HashMap();
        _succIDMap = new HashMap();
        loadAssociationsInExtractFile();
    }


    /**
     * Releases the cached maps and stacks.
     */
    public void dispose() {
        _extractXML=null;
        if (_predIDMap!=null) {
            _predIDMap.clear();
            _predIDMap = null;
        }
        if (_succIDMap!=null) {
            _succIDMap.clear();
            _succIDMap = null;
        }
        if (_assocStackList!=null) {
            _assocStackList.clear();
            _assocStackList=null;
        }
        if (_objectStackList!=null) {
            _objectStackList.clear();
            _objectStackList=null;
        }
    }

    /**
     * Get a map of metadata objects on a tree for processing.
     *
     * @return Map of top-level object IDs to their object maps.
     */
    public Map getObjectMap() {
        return _mappedObjects;
    }

    
    /**
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
   @Override
   public void startElement(String uri, 
                            String localName, 
                            String qName, 
                            Attributes attributes)
        throws SAXException
    {
        // The Template element itself is not counted in _level; elements before it are ignored
        // entirely.
        if (!_process && qName.equalsIgnoreCase(TEMPLATE)) {
        	_process = true;
        	return;
        } else if (_process) {
            // Even depths hold object elements and odd depths hold association elements, starting
            // with the top-level object at depth 0 inside the Template tag.
            if(_level < 0) return;
            if (!isEven(_level)) {
                processAssociation(qName);
            } else {
                processObject(qName,attributes);
            }
            ++_level;
        }
    }

    /**
     *  Processes XML associations nodes found in startElement() event.
     */
    private void processAssociation (String qName) {
        // Step through the items in the _objectStackList
        for (int i=0; i< _numObjects; i++) {
            // for each item, get the list under the current level
            List objects = (List) _objectStackList.get(i);
            if(objects.size()>0) {
                // Only the entry for the most recent depth matters; an association opened under an
                // object whose slot holds something other than a List is skipped for that tree.
                Object stackObj = objects.get(objects.size()-1);
                if(!( stackObj instanceof List))
                    continue;
                List list = (List)stackObj;
                //construct a list of items to add to stack
                int count=list.size();
                List assocsToAddToStack=new ArrayList(count);
                for (int j=0;j<count;j++) {
                    Object obj = list.get(j);
                    StackAssocProperty prop=null;
                    if(obj instanceof List) {
                        prop = new StackAssocProperty(qName, 
                                (List)obj, _level);
                    } else if (obj instanceof Map){
                        prop = new StackAssocProperty(qName, 
                                (Map)obj, _level);
                    }
                    // Entries that are neither List nor Map get no property, so the pushed list
                    // may be shorter than the parent list.
                    if(prop!=null)
                        assocsToAddToStack.add(prop);
                }
                ((Stack)_assocStackList.get(i)).push(assocsToAddToStack);
            }
        }
    }

    /**
     * Processes XML nodes found in startElement() event.
     */
    private void processObject (String qName, Attributes attributes) {
        // the objectStack, List of top-level objects
        if(_level == 0)
        {
            // The attribute names on the template element pick which attribute values are copied
            // from the extract line into each object map.
            String [] attributesToFind = getAttributeNames(attributes);
            // create new objects and add them to list of
            //top-level objectStack objects
            for (int i=0; i< _numObjects; i++){	
                // Each template top-level element is applied to every deployment object, so all
                // trees grow in parallel from the same template.
                DeploymentObject obj = (DeploymentObject) _deployObjectsList.get(i);
                if (obj != null) {
                    Map objectMap=createObject(
                            obj.getType(),obj.getObjectID(),obj.getName());
                    // now add all attributes on TemplateObject
                    if(attributesToFind!=null) {
                        getAttributesForObject(objectMap,attributesToFind);
                    }
                    // the mapped object collects all of its associations
                    
                    _mappedObjects.put(obj.getObjectID(), objectMap);
                    // now create a List and add to the objectStack
                    List itemsToAddToStack=new ArrayList(1);
                    itemsToAddToStack.add(objectMap);
                    addObjectToStack(itemsToAddToStack,i);
                }
            }
        }
        // the assocStack - this is a list of stacks that contain
        // intermediate descriptor information. each level of the
        // deploytemplate.xml creates one stack under each tree node.
        else
        {
            // we are no longer inside a top level template object
            String [] attributesToFind = getAttributeNames(attributes);
            // create new associations and add them to current 
            //list item associations stack.  We only want to add 
            //them if a prior association list on the stack contains 
            //properties for the new object 
         
            for (int i=0; i< _numObjects; i++) {
                // if the particular tree node's association stack is empty
                //there is noting to do.
                Stack stack = (Stack) _assocStackList.get(i);
                // get the previous association list from the stack 
               
                if (stack.size() > 0) 
                {
                    // get previous node's properties
                    List assocs = (List) stack.get(stack.size() - 1);			// peek
                    // create a list to add new association objects to.
                    int assocSize = assocs.size();
                    // One result list per StackAssocProperty or per parent, so the object stack
                    // entry becomes a list of lists for the next association level.
                    List itemsToAddToStack = new ArrayList(assocSize);
                    for (int assocIndex = 0; assocIndex < assocSize; assocIndex++) {
                        StackAssocProperty prop = 
                            (StackAssocProperty) assocs.get(assocIndex);

                        if (prop != null) 
                        {
                            // mark the association as having content
                        
                            prop.setEmpty(false);

                    	   
                            // If the parent map was set for the current
                            // 	StackAssocProperty object the parent association 
                            //	was represented as a Map
                            Map parent = prop.getParentMap();
                            if (parent!=null) 
                            {
                                List objects= getAssociationsInExtractFile(
                                        prop.getAssocName(),
                                        (String)parent.get("Id"),
                                        attributesToFind,
                                        qName);
                                String assocName = prop.getAssocName();
                                // An association name repeated in the template appends to the
                                // existing list rather than replacing it.
                                if (parent.containsKey(assocName)) 
                                {
                                    List existingObjects=
                                        (List) parent.get(assocName);
                                    existingObjects.addAll(objects);
                                } else {
                                    
                                    // set objects to parent on Map    
                                    parent.put(prop.getAssocName(),objects);
                                    }
                                // keep track of items added to list
                                itemsToAddToStack.add(objects);

                            } else {
                            
                                // get the list of parent objects 
                                //since there can be more than one 
                                //parent, all of these objects have 
                                //a list of objects to relate to.
                            
                                List parents = prop.getParentObjectList();
                                int parentsSize = parents.size();
                                // go one by one to find all 
                                //association opposite nodes
                                for (int j=0; j < parentsSize; j++) 
                                {
                                    //get the parent mapped object

                                    parent = (Map) parents.get(j);
                                    String assocName=prop.getAssocName();
                                    List objects;
                                    // store a new list for this association,
                                    // or append to the existing one
                                    if (!parent.containsKey(assocName)) 
                                    {
                                        objects= getAssociationsInExtractFile(
                                                assocName,
                                                (String) 
                                                parent.get("Id"),
                                                attributesToFind,
                                                qName);
                                        // set objects to parent on Map    
                                        parent.put(assocName,objects);
                                    } else {
                                        // Same lookup as the branch above; only whether the result
                                        // replaces or extends the parent's list differs.
                                        objects=
                                        getAssociationsInExtractFile(assocName,
                                                (String) 
                                                parent.get("Id"),
                                                attributesToFind,
                                                qName);
                                        // add objects to the existing list
                                        List items=(List)parent.get(assocName);
                                        items.addAll(objects);
                                    } // end if
                                    itemsToAddToStack.add(objects);
                                } // end loop
                            }
                        }
                    }
                    // let's add the gleaned objects from all parents
                    addObjectToStack(itemsToAddToStack,i);
                }
            }
        }
    }

    /**
     * Triggered at the end of an element. Removes the most recent set of
     * StackAssocProperty objects from the stacks currently tracked for
     * this object.
     *
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        if (_level == 0)
            {
            // Closing Template stops processing; later elements at depth 0 are ignored until
            // another Template tag opens.
            if (_process && qName.equalsIgnoreCase(TEMPLATE)) {
            	_process = false;
            	return;
            }
        }
        else
        {
            // _level here is one past the element being closed, so an even value means an
            // association element is ending.
            if(isEven(_level)) {
                for (int i=0; i< _numObjects; i++){
                    // clear the the stack from the tree node
                    Stack stack = null;
                    stack = (Stack)_assocStackList.get(i);
                    if(stack.size()>0) {
                        // get the list and update null items
                        List list = (List)stack.pop();
                        for (int index=0; index<list.size(); index++) {
                            StackAssocProperty prop = 
                                    (StackAssocProperty)list.get(index);
                            // if no object element was found under the
                            // association, still store its associations
                            // so clients get a list, possibly empty.
                            if(prop.isEmpty()) 
                            {
                                Map parent = prop.getParentMap();
                                if (parent!=null) 
                                {
                                    List objects=
                                        getAssociationsInExtractFile(
                                        prop.getAssocName(),
                                        (String) 
                                        parent.get("Id"),
                                        null, null);
                                    // Replaces any existing list for this name, unlike the append
                                    // done in processObject.
                                    parent.put(prop.getAssocName(),objects);
                                }
                                else {
                                    List parents=prop.getParentObjectList();
                                    for ( int j=0; 
                                    j<parents.size(); j++) 
                                    {
                                        parent=(Map)parents.get(j);
                                        List objects=
                                            getAssociationsInExtractFile(
                                            prop.getAssocName(),
                                            (String) 
                                            parent.get("Id"),
                                            null, null);
                                        parent.put(prop.getAssocName(),
                                                   objects);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // lets now pop last guys off of the complex object
                // properties
                for (int i=0; i< _numObjects; i++) 
                {
                    List stack = null;
                    stack = (List)_objectStackList.get(i);
                    // drop the most recent entry of the object stack
                    
                    int size = stack.size();
                    
                    // Removes the deepest entry only when the stack has fewer entries than the
                    // depth, keeping the slot for the top-level object.
                    if (size > 0 && _level > size) {
                        stack.remove(size-1);
                    } 
                }
            }
            --_level;
        }
    }

     /**
      * Get an array of attribute names that we cache.
      *
      * @param attributes SAX attributes collection.
      * @return String[] Array of attribute names, or null if there are none.
      */
     private String[] getAttributeNames(Attributes attributes) {
         int attrLength = attributes.getLength();
         if (attrLength > 0) {
             String[] attributesToFind = new String[attrLength];
             for (int i=0; i<attrLength; i++) {
                 // Qualified names are used, matching attribute text as written in the extract
                 // file.
                 attributesToFind[i] = attributes.getQName(i);
             }
             return attributesToFind;
         }
         return null;
     }
   

    /**
     * This method will find the definitive version of every attribute that we
     * are keeping track of for every object.
     * 
     * @param objectMap A map of object values, contains all fields and values 
     * for a particular metatdata object; found attributes are put into it.
     * @param attributesToFind An array of attribute names we need to find in
     * the extract file.
     */
    private void getAttributesForObject(Map objectMap,
                                        String[] attributesToFind) {
        // Get the line that matches the id in the extract file.
        String id = (String)objectMap.get("Id");
        Integer index = (Integer) _objectIDMap.get(id);
        if (index != null) {
            int lineBegin = index.intValue();
            // The object line is taken as everything from its '<' up to the next '>', so attribute
            // values must not contain '>'.
            int lineEnd = _extractXML.indexOf('>', lineBegin);
            // This is the full line that matches the object ID
            String line = _extractXML.substring(lineBegin,lineEnd);
            // Get the type of the object here
            int typeEnd = line.indexOf(' ',0);
            // The element name runs from after '<' to the first space, e.g. "<Person Id=..." gives
            // "Person".
            String type = line.substring(1,typeEnd);
            if (objectMap.get("MetadataObjectType") != null && 
                !type.equalsIgnoreCase((String)objectMap.get("MetadataObjectType")))
            {
                    // A type mismatch leaves the map with only its created fields and no extra
                    // attributes.
                    return;
            }

            if (attributesToFind!=null && attributesToFind.length>0) {
                for (int i=0; i<attributesToFind.length; i++) {
                    String attrName = attributesToFind[i];
                    // Matching requires a leading space and a following =", so "Id" does not match
                    // inside "ObjectId".
                    int attrStart = line.indexOf(" "+attrName+"=\"",0);
                    if (attrStart > -1 && attrStart < line.length()) {
                        // Skips the space, the name, '=' and the opening quote; for "Name" the
                        // value starts 7 characters after attrStart.
                        int offset = attrName.length() + 3;
                        int attrEnd = line.indexOf('"',attrStart + offset);
                        String attrValue = line.substring(
                                attrStart + offset, attrEnd);
                        objectMap.put(attrName, attrValue);

                    } else {
                        // Attributes absent from the line are still stored, as empty strings, so
                        // callers always find each requested key.
                        objectMap.put(attrName, "");
                    }
                }
           
            }
        }
    }

    /**
     * Adds an object to the objectStack list. This is the tracking list for the
     * activity of the parser in processing the Template section.
     */
    protected void addObjectToStack(Object input,int num) {
        List list = (List) _objectStackList.get(num);
        if (list != null) {
            // The object stack holds one entry per depth; deeper entries are appended and
            // revisited depths are overwritten in place.
            if (list.size() <= _level) {
                list.add(input);
            } else {
                // add to list at current depth
                list.set(_level, input);
            }
        }
    }

    /**
     * Boiled down convenience method to test if an integer is even or odd.
     *
     * @return boolean True if an integer is even, otherwise false.
     */
    private boolean isEven(int number) {
        return (number%2 == 0);
    }

    /**
     * Find all associations matching an association type.
     *
     * @param associationType Association role we are looking for.
     * @param associatedObjectID ID of the object whose associations are
     * searched in the full metadata extract file.
     * @param attributes Array of fields to retrieve the value of, and
     * put into the result Map.
     * @param objectType Type of the oppositely related object.
     *
     * @return List List of Map objects of associations found in full metadata
     * extract file.
     */
    private List getAssociationsInExtractFile(
            String associationType, 
            String associatedObjectID, 
            String[] attributes, 
            String objectType) 
    {
        List objectsList=new ArrayList();
        // check predecessor
        String searchString=_extractXML.substring
        (_assocSearchBegin,_assocSearchEnd);
        List predIndex =(List)_predIDMap.get(associatedObjectID);
        if (predIndex != null) {
            int size=predIndex.size();
            for (int i=0;i<size;i++)
            {
                int index = ((Integer)predIndex.get(i)).intValue();
                // we have a match or not
                String assoc=null;
                // 10 is the length of SuccRole=" so the value starts right after the quote.
                // indexOf finds the first match at or after the line start, assuming the attribute
                // lies on that line.
                int startIndex=searchString.indexOf("SuccRole=\"",index)+10;
                int endIndex=searchString.indexOf('"',startIndex);
                assoc=searchString.substring(startIndex,endIndex);
                if (assoc!=null && assoc.equalsIgnoreCase(associationType)) {
                    // get the other id
                    String oppositeID=null;
                    // 8 is the length of SuccId=" and skips to the value.
                    startIndex=searchString.indexOf("SuccId=\"",index)+8;
                    endIndex=searchString.indexOf('"',startIndex);
                    oppositeID=searchString.substring(startIndex,endIndex);
                    Map map=
                        getObjectInExtractFile
                        (oppositeID,attributes,objectType);
                    // Objects that are missing or of the wrong type yield null and are left out of
                    // the result.
                    if (map!=null)
                        objectsList.add(map);
                }
            }
        }

        // check successor
        List succIndex = (List)_succIDMap.get(associatedObjectID);
        if (succIndex != null) {
            int size=succIndex.size();
            for (int i=0;i<size;i++)
            {
                int index = ((Integer)succIndex.get(i)).intValue();
                // we have a match or not
                String assoc=null;
                int startIndex=searchString.indexOf("PredRole=\"",index)+10;
                int endIndex=searchString.indexOf('"',startIndex);
                assoc=searchString.substring(startIndex,endIndex);
                if (assoc!=null && assoc.equalsIgnoreCase(associationType)) {
                    // get the other id
                    String oppositeID=null;
                    startIndex=searchString.indexOf("PredId=\"",index)+8;
                    endIndex=searchString.indexOf('"',startIndex);
                    oppositeID=searchString.substring(startIndex,endIndex);
                    Map map=
                        getObjectInExtractFile
                        (oppositeID,attributes,objectType);
                    if (map!=null)
                        objectsList.add(map);
                }
            }
        }
        return objectsList;
    }

    /**
     * Load up our fast hashtables of association line positions, keyed by
     * predecessor and successor IDs.
     */
    private void loadAssociationsInExtractFile() {

        // make local vars for fast property access
        String searchString=_extractXML.substring
        (_assocSearchBegin,_assocSearchEnd);
        
        // start our search locator
        int index=-1;
        int lineStart=0;
        // Each association line is located by its first quote followed by a space, which assumes a
        // fixed attribute order: type, id, role for the predecessor, then the successor.
        while((index=searchString.indexOf("\" ",lineStart))>-1) {
             // start index we'll be hashing to.
            Integer start = new Integer(lineStart);
            // get predecessor
            int predStart = searchString.indexOf('"',index+1)+1;
            int predEnd = searchString.indexOf('"',predStart+1);
            String predID = searchString.substring(predStart,predEnd);
            List value = (List) _predIDMap.get(predID);
            if (value==null) {
                value = new ArrayList();
                value.add(start);
                _predIDMap.put(predID,value);
            } else {
                value.add(start);
                _predIDMap.put(predID,value);
            }
            // get successor
            int succStart = searchString.indexOf('"',predEnd+1)+1;
            int succEnd = searchString.indexOf('"',succStart+1);
            String succID = searchString.substring(succStart,succEnd);
            value = (List) _succIDMap.get(succID);
            if (value==null) {
                value = new ArrayList();
                value.add(start);
                _succIDMap.put(succID,value);
            } else {
                value.add(start);
                _succIDMap.put(succID,value);
            }			
            // Lines are delimited by '<', so the next search starts at the following element.
            lineStart = searchString.indexOf('<',succEnd);
            if (lineStart==-1) {
                break;
            }
        }
        return;
    }

    /**
     * Load up our fast hashtable of object descriptions.
     */
    private void loadObjectsInExtractFile() {

        // make local vars for fast property access
        String idSearchString=_extractXML.substring(0,_assocSearchBegin);
        
        // start our search locator
        int index=-1;
        int lineBegin=0;
        // Every Id=" in the object region is indexed, mapping the id to the offset of the '<'
        // starting its element; a later duplicate id replaces the earlier offset.
        while((index=idSearchString.indexOf("Id=\"",lineBegin))>-1) {
            // start index we'll be hashing to.
            int lineStart = idSearchString.lastIndexOf('<',index);
            int idEnd = idSearchString.indexOf('"',index+4);
            String id = idSearchString.substring(index+4,idEnd);
            _objectIDMap.put(id, new Integer(lineStart));
            // Skipping to the end of the tag avoids picking up a second Id=" on the same element.
            lineBegin = idSearchString.indexOf('>',index+4);
        }
        return;
    }

    /**
     * Get an object from a faster hash lookup
     *
     * @param id MetadataObject to look for in the extract file.
     * @param attributes Set of attributes to get values for in the final
     * result set from the full extract file. This is an array of attribute
     * name Strings.
     * @param objectType Type of the oppositely related object.
     *
     * @return Map Attribute-value map of fields for a metadata object.
     */
    private Map getObjectInExtractFile(
            String id, 
            String[] attributes,
            String objectType) 
    {
        Map map=null;
        Integer index = (Integer) _objectIDMap.get(id);
        // check list of default objects
        if (index == null) 
        {
            // Ids absent from the extract are looked up among the connection points, and kept only
            // when a type is given and matches.
            int size = _connectionsList.size();
            for (int i=0;i<size;i++)
            {
                ConnectionPoint pt = (ConnectionPoint)_connectionsList.get(i);
                if (id.equalsIgnoreCase(pt.getObjectID()))
                {
                    if (objectType!=null && 
                        objectType.equalsIgnoreCase(pt.getType())) 
                    {
                        map=createObject(pt.getType(),id,pt.getName());
                        return map;
                    }
                }
            }
            return map;
        }
        int lineBegin = index.intValue();
        int lineEnd = _extractXML.indexOf('>', lineBegin);
        // This is the full line that matches the object ID
        String line = _extractXML.substring(lineBegin,lineEnd);
        // Get the type of the object here
        int typeEnd = line.indexOf(' ',0);
        String type = line.substring(1,typeEnd);
        if (objectType!=null && 
                !type.equalsIgnoreCase(objectType))
        {
            return null;
        }
        // Get the name of the object here
        int nameStart = line.indexOf(" Name=\"",typeEnd)+7;
        int nameEnd = line.indexOf('"',nameStart);
        String name = line.substring(nameStart,nameEnd);
        // create the standard object. So create the standard Map
        map=createObject(type,id,name);
        // Process the attribute walking
        if (attributes!=null && attributes.length>0) {
            for (int i=0; i<attributes.length; i++) {
                String attrName = attributes[i];
                int attrStart = line.indexOf(" "+attrName+"=\"",0);
                if (attrStart > -1 && attrStart < line.length()) {
                    int offset = attrName.length() + 3;
                    int attrEnd = line.indexOf('"',attrStart + offset);
                    String attrValue = line.substring(
                            attrStart + offset, attrEnd);
                    map.put(attrName, attrValue);

                } else {
                    map.put(attrName, "");
                }
            }
        }
        // Whatever we got at this point is the line satisfying
        // all of our search arguments.
        return map;
    }

    /**
     * Return a metadata object map.
     *
     * @param type Metadata object type
     * @param id Metadata object ID.
     * @param name Metadata object name.
     *
     * @return Map Map of the metadata object represented as key-value pairs.
     */
    private Map createObject(String type, String id, String name) {
        // Keys MetadataObjectType, Id and Name are always present; the Id key is what later
        // lookups read.
        Map objectMap = new HashMap();
        objectMap.put("MetadataObjectType",type);
        objectMap.put("Id",id);
        objectMap.put("Name",name);
        return objectMap;
    }

    /**
     * Class that keeps track of association properties for a temporary stack.
     *
     */
    private class StackAssocProperty {

        /** True until an object element is found under the association. */
        private boolean _isEmpty = true;
        /** The depth at which the association was found in the template. */
        private int _level=0;
        /** Parent on which to put the current association objects. */
        private Map _parentMap=null;
        /** List of parent object, each will receive a list of the current 
            association objects. */
        private List _parentObjectList=null;
        
        /** Name of the association. */
        private String _assocName=null;

        /** Public constructor
         *
         * @param name Name of the association
         * @param parent Parent of the association
         * @param level Level of the current processing
         */
        public StackAssocProperty(
                                  String name,
                                  Map parent, 
                            int level)
        {
            _assocName=name;
            _parentMap=parent;
            _level=level;
        }
        
        /** Public constructor
         *
         * @param name Name of the association
         * @param parent Parent of the association
         * @param level Level of the current processing
         */
        public StackAssocProperty(
                                  String name,
                                  List parent, 
                            int level)
        {
            _assocName=name;
            _parentObjectList=parent;
            _level=level;
        }

        /**
         * Return the numeric level (depth) we were at.
         *
         * @return int Processor depth level while constructing the tree.
         */
        public int getLevel() {
            return _level;
        }

        /** Return the association name of the StackAssocProperty */
        public String getAssocName() {
            return _assocName;
        }

        /** Return the parent as a map of the StackAssocProperty */
        public Map getParentMap() {
            return _parentMap;
        }

        /** Return the parent as a list of objects of the StackAssocProperty */
        public List getParentObjectList() {
            return _parentObjectList;
        }

        /** Set a value if something was found */
        public void setEmpty(boolean b) {
            _isEmpty = b;
        }
        
        /** Determine if the property at question is empty or not. */
        public boolean isEmpty() {
            return _isEmpty;
        }
        
    }

}
