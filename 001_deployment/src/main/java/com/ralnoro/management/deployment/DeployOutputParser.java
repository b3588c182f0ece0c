/*
 * Reads deployment output XML with SAX and collects, for each element inside the Objects element
 * under Metadata, its Source_Id attribute mapped to its Id attribute. Two handler flags track
 * position: Metadata has to be seen before an Objects element counts, and once inside Objects
 * every start element is recorded. Parsing is cut short at the closing Objects tag by throwing a
 * SAXException.
 */
package com.ralnoro.management.deployment;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class DeployOutputParser
{

	/**
	 * Raw map from source id to target id; a missing attribute gives a null key or value, and a
	 * repeated Source_Id keeps the last Id seen.
	 */
	private Map _deployedObjectsMap;
	public DeployOutputParser()
	{
		_deployedObjectsMap = new HashMap();
	}
	
	public void parse(String deploymentXML) throws SAXException
	{
              try
              {
    	    	SAXParserFactory parserFactory = SAXParserFactory.newInstance();
    	    	parserFactory.setNamespaceAware(false);
    	    	parserFactory.setValidating(true);
    	    	// do not resolve external entities
    	    	parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	    	parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	    	SAXParser parser = parserFactory.newSAXParser();

              	// Null or empty input skips parsing and leaves the map as it was.
              	if (deploymentXML != null && deploymentXML.length() > 0)
              	{
              		StringReader sr = new StringReader(deploymentXML);
              		InputSource is = new InputSource(sr);

				// A new handler is made on each call but the map is shared, so repeated parse
				// calls add to the same map.
				parser.parse(is, new OutputHandler());
				parser = null;
              	}
              }
              catch (ParserConfigurationException pce)
              {
                      throw new SAXException(pce);

              }
              catch (IOException io)
              {
                      throw new SAXException(io);
              }
      	}
	
	public Map getDeployedObjectsMap(){
		return this._deployedObjectsMap;
	}
	
      protected class OutputHandler extends DefaultHandler
      {

	  	boolean _processingMetadata = false;
		boolean _processingTopLevelObjects = false;
              public OutputHandler()
              {
              }

              public void startElement(String uri, String localName, String qName,
                                          Attributes attributes) throws SAXException
              {
	      		// This branch is tested first, so after Objects opens, elements nested at any
	      		// depth are recorded and their names are not checked.
	      		if(_processingTopLevelObjects)
	      		{
					if (attributes != null)
					{
						String sourceID = attributes.getValue("Source_Id");
						String targetID = attributes.getValue("Id");
						_deployedObjectsMap.put(sourceID, targetID);
					}
	      		}
	      		else if(qName.equalsIgnoreCase("Metadata"))
	      		{
	      			_processingMetadata = true;
	      		}
	      		else if(_processingMetadata && qName.equalsIgnoreCase("Objects"))
	      		{
	      			_processingTopLevelObjects = true;
	      		}
              }

              // stops parsing once the top level objects have been read
              public void endElement(String uri, String localName, String qName)
                                            throws SAXException
              {
				if(_processingTopLevelObjects && qName.equalsIgnoreCase("Objects") ) 
				{
					// parse catches only ParserConfigurationException and IOException, so this
					// exception reaches the caller of parse even after every object was read; the
					// map is already filled when it is thrown.
					throw new SAXException("Finished Parsing");
				}
              }
      }		
}
