package com.ralnoro.management.deployment;

import com.ralnoro.metadata.remote.MetadataResource;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that rebuilds the request XML into methodBuffer while collecting method calls,
 * extract templates, repository id, namespace and options state, then hands one ExtractMethod to
 * the extract at the ExtractMetadata end tag.
 */
public class SAXHandler extends DefaultHandler {
	protected static MetadataResource bundle = new MetadataResource(ExtractMetadata.class);

	private int optionsState = ParsingUtility.OPTIONS_STATE_DEFAULT;
	private ExtractMetadata extract = null;
	private String namespace = null;
	private String reposID = null;
	private StringBuffer methodBuffer = null;
	private int extractLevel = 0;
	private String currentExtractType = "";
	private String elementData = "";
	private boolean processingMetadata = false;
	private boolean processingTemplates = false;
	private boolean foundTemplate = false;
	private boolean foundOptions = false;
	private boolean doNotDeleteOptions = false;
	private Map templateMap = null;
	private List methodList = null;

	public SAXHandler(ExtractMetadata extract) { 
		this.extract = extract;
	}//SAXHandler Constructor()

	//Capture the start of each element
	public void startElement(String uri, String localName,
			String qName, Attributes attrs) throws SAXException {
		//check for invalid opening element
		if (qName.equalsIgnoreCase("multiple_requests"))
			throw new SAXException(bundle.getString("SAXHandler.MultipleRequests.Warning.txt"));
		//capture metadata elements
		else if (processingMetadata) {
			//capture attributes in metadata elements and image elements
			if (attrs != null) { 
				String idValue = attrs.getValue("Id");
				if (idValue == null)
					idValue = attrs.getValue("id");
				String searchValue = attrs.getValue("Search");
				if (searchValue == null)
					searchValue = attrs.getValue("search");
				MdMethodCall methodCall = null;
				if (idValue != null && idValue.length() > 0)
					methodCall = new MdMethodCall(qName, "Id", idValue);
				else if (searchValue != null && searchValue.length() > 0)
					methodCall = new MdMethodCall(qName, "Search", searchValue);
				else {
					// With neither Id nor Search given, the call matches all objects of this
					// element type.
					searchValue = "*";
					methodCall = new MdMethodCall(qName, "Search", searchValue);
				}
				String templateName = attrs.getValue("TemplateName");
				if (templateName != null)
					methodCall.setTemplateName(templateName);
				methodList.add(methodCall);
			}	//if attributes not null
		} //if processingMetadata
		//capture extract elements
		else if (processingTemplates) {
			// Depth 0 is the template element itself; depth 1 is its single child naming the
			// object type. extractLevel goes up on every start and down on every end while
			// templates are processed.
			if (extractLevel == 0) {
				foundTemplate = true;
				currentExtractType = attrs.getValue("Type");
				if (currentExtractType == null)
					currentExtractType = attrs.getValue("type");
				String searchValue = attrs.getValue("Search");
				if (searchValue == null)
					searchValue = attrs.getValue("search");
				// The template's Search only narrows calls already collected, so Metadata must
				// come before ExtractTemplates in the input.
				if (searchValue != null && methodList.size() > 0) {
					customizeSearch(searchValue);
				} //if search attribute is not null
			} //if operating on template element
			else if (extractLevel == 1 && foundTemplate) {
				// With no Type attribute, the child element name serves as the template key.
				if (currentExtractType == null)
					currentExtractType = qName;
				ExtractTemplate currentExtractMethod = new ExtractTemplate(currentExtractType);
				currentExtractMethod.setObjectType(qName);
				templateMap.put(currentExtractType, currentExtractMethod);
				foundTemplate = false;
			}	//else if operating on extract object	
			extractLevel++;
		} //else if processing extract
		else if (qName.equalsIgnoreCase("ExtractMetadata")) {
			//Initialize method elements at the start of the file
			methodBuffer = new StringBuffer();
			methodList = new ArrayList();
			templateMap = new HashMap();
			optionsState = ParsingUtility.OPTIONS_STATE_DEFAULT;
			namespace = null;
			reposID = null;
			extractLevel = 0;
		}
		else if (qName.equalsIgnoreCase("Metadata"))
			processingMetadata = true;
		else if (qName.equalsIgnoreCase("ExtractTemplates"))
			processingTemplates = true;
		else if (qName.equalsIgnoreCase("Options")) {
			foundOptions = true;
			doNotDeleteOptions = true;
		}	//else if options open tag
		//Capture the element with its attributes if necessary
		if (attrs.getLength() > 0)
			appendStartTagAndAttributes(qName, attrs);
		else
			appendStartTag(qName);
	}//startElement()

	//Capture the end of each element
	public void endElement(String uri, String localName,
			String qName) throws SAXException {
		// The end tag is written first so the ReposName rewrite can count back from the buffer
		// end.
		appendEndTag(qName);
		if (processingMetadata) {
			if (qName.equalsIgnoreCase("Metadata"))
				processingMetadata = false;
		}	//if processing metadata
		else if (processingTemplates) {
			if (qName.equalsIgnoreCase("ExtractTemplates"))
				processingTemplates = false;
			extractLevel--;
		}	//if processing templates
		//Capture options end tag
		else if (foundOptions) {
			if (qName.equalsIgnoreCase("Options")) {
				//becomes empty b/c no options exist in template
				if (templateMap.size() <= 0 && !doNotDeleteOptions)
					optionsState = ParsingUtility.OPTIONS_STATE_EMPTY;
				else
					optionsState = ParsingUtility.OPTIONS_STATE_EXIST;
				foundOptions = false;
			}	//if options end tag
		}	//else if found options
		else if (qName.equalsIgnoreCase("ReposId")) 
			reposID = elementData;
		else if (qName.equalsIgnoreCase("ReposName")) {
			if (reposID == null) {
				//if element data is already an ID then use it directly
				if (elementData.startsWith("A0000001."))
					reposID = elementData;
				else {
					try {
						reposID = extract.getTargetRepositoryInfo(elementData, false);
					}	//try to get repository information
					catch (DeploymentException exc) {}
					if (reposID != null) {
						//remove the <ReposName>...</ReposName> element (tags take 23 characters)
						int length = methodBuffer.length();
						// Each of <ReposName> and </ReposName> is counted in the 23; e.g. name
						// "Foundation" (10 chars) removes the last 33 characters. This assumes
						// characters() appended the trimmed name in one piece just before the end
						// tag.
						int startLength = length - (elementData.length() + 23);
						methodBuffer.delete(startLength, length);
						methodBuffer.append("<");
						methodBuffer.append("ReposId");
						methodBuffer.append(">");
						methodBuffer.append(reposID);
						methodBuffer.append("</");
						methodBuffer.append("ReposId");
						methodBuffer.append(">");
					}	//if repository id not null
				}	//else set actual repository to retrieved repository id
			}	//if repository id is null
		}	//else if ReposName close tag
		else if (qName.equalsIgnoreCase("Ns"))
			namespace = elementData;
		//Once we have obtained all information, lets set it to the extract method
		else if (qName.equalsIgnoreCase("ExtractMetadata")) {
			ExtractMethod method = new ExtractMethod();
			method.setReposID(reposID);
			method.setNamespace(namespace);
			method.setOptionsState(optionsState);
			method.setMethodCalls(methodList);
			method.setTemplateMap(templateMap);
			method.setMethodXML(methodBuffer.toString());
			extract.setExtractMethod(method);
		}	//else set to extract method
	}//endElement()

	//Capture the characters and store them in an internal buffer
	public void characters(char buf[], int offset, int len) {
		// Whitespace-only runs reset elementData, so a text-free end tag does not pick up an
		// earlier value.
		if (len > 0 && !isTab(buf, offset, len)) {
			String s = new String(buf, offset, len);
			s = s.trim();
			elementData = s;
			methodBuffer.append(s);
		}
		else
			elementData = "";
	} //characters()

	/**
	 * True when every char in the range is at most a space, i.e. the run is whitespace or control
	 * characters only.
	 */
	public boolean isTab(char[] buf, int offset, int len) {
		for (int i = (offset + len) - 1; i >= offset; i--) {
			if (buf[i] > 0x20)
				return false;
		}
		return true;
	}

	public void appendStartTag(String element) {
		methodBuffer.append("<")
		.append(element)
		.append(">");
	}//appendStartTag()

	public void appendEndTag(String element) {
		methodBuffer.append("</")
		.append(element)
		.append(">");
	}//appendEndTag()

	public void appendShortEndTag(String element) {
		methodBuffer.append("<")
		.append(element)
		.append("/>");
	}//appendShortEndTag()

	public void replaceWithShortEndTag() {
		// Puts "/" before the last character, turning a trailing "<x>" into "<x/>".
		methodBuffer.insert(methodBuffer.length() - 1, "/");
	}//replaceWithShortEndTag()

	public void useShortEndTag(String element) {
		// Keeps the first element.length()+4 characters of the buffer and drops the rest before
		// closing it as "/>".
		int start = element.length() + 4;
		methodBuffer.delete(start, methodBuffer.length());
		methodBuffer.append("/>");
	}//useShortEndTag()

	public void appendStartTagAndAttributes(String element, Attributes attr) {
		methodBuffer.append("<")
		    .append(element);
		int len = attr.getLength();
		for (int i = 0; i < len; i++) {
			methodBuffer.append(" ")
				.append(attr.getQName(i))
				.append("=\"");
			//Clean the attributes for metadata
			if (!processingMetadata && !processingTemplates) 
				methodBuffer.append(attr.getValue(i));
			else {
				try {
					String tmp = extract.getFactory().getOMIUtil().cleanStringForXML(attr.getValue(i));
					methodBuffer.append(tmp);
				}	//clean the metadata for xml
				catch (RemoteException exc) {}
			}
			methodBuffer.append("\"");
		}	//for each attribute
		methodBuffer.append(">");
	}//appendStartTagAndAttributes()
	
	protected void customizeSearch(String currentSearch) {
		//Retrieve the search on each Method
		for (int i=0; i<methodList.size(); i++) {
			MdMethodCall currentMethod = (MdMethodCall) methodList.get(i);
			//Only modify search criteria of methods with template names that are
			//the same as the current search template
			String methodTemplate = currentMethod.getTemplateName();
			// Only calls tagged with this template's name and using Search are changed; calls
			// looked up by Id keep their value.
			if (methodTemplate != null && methodTemplate.equals(currentExtractType) && 
					currentMethod.getSearchType().equalsIgnoreCase("Search")) {
				String tmpSearch = currentMethod.getSearchValue();
				if (tmpSearch.equalsIgnoreCase("*")) 
					currentMethod.setSearchValue("*[" + currentSearch + "]", true);
				else {
					int begIndex = tmpSearch.indexOf('[');
					StringBuffer searchBuffer = new StringBuffer(tmpSearch);
					if (begIndex > -1) {
						// An existing attribute predicate gets the new one prepended inside the
						// same brackets, e.g. "Obj[@A='1']" with "@B='2'" becomes "Obj[@B='2' and
						// @A='1']".
						if (tmpSearch.charAt(begIndex+1) == '@') {
							searchBuffer.insert(begIndex + 1, currentSearch);
							searchBuffer.insert(begIndex + currentSearch.length() + 1, " and ");
						}	//if need to insert search into attribute brackets
						else 
							searchBuffer.insert(begIndex, "[" + currentSearch + "]");
					}	//if search already has a bracket
					else {
						// A search with no bracket is wrapped whole, e.g. "Foo" with "@Name='x'"
						// becomes "*[(@Name='x') and Foo]".
						searchBuffer.insert(0, "*[(" + currentSearch  + ") and ");
						searchBuffer.append("]");
					}
					currentMethod.setSearchValue(searchBuffer.toString(), true);
				}	//else does not equal *
			}	//if method template matches the current template and uses a search
		}	//for each method searchValue	
	}
}	//SAXHandler()
