/*
 * Loads an XML file named by path and parses it into a DOM Document, with external general and
 * parameter entities switched off in the parser. Any configuration, read or parse failure has its
 * stack trace printed and is rethrown wrapped in a DeploymentException.
 */
package com.ralnoro.management.deployment;

import com.ralnoro.metadata.remote.MetadataResource;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DeployDocument
{
	protected static MetadataResource bundle = new MetadataResource(DeployFile.class);
	/**
	 * Path given to the constructor; nothing checks that the file exists until getDocument reads
	 * it.
	 */
	File m_file = null;
	
	public DeployDocument(String inputFile) {
		m_file = new File(inputFile);
	}
	
	public Document getDocument() throws DeploymentException {
			 
		Document doc = null;
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The whole file is read into a string and parsed from memory, so a failed read comes
			// out through the IOException branch below.
			String xml = AbstractDeployment.getFileContents(m_file);
			StringReader sr = new StringReader(xml);
			InputSource is = new InputSource(sr);
			doc = db.parse(is);

		} 
		catch (ParserConfigurationException parserException) {
			MessageUtil.printStackTrace(parserException);
			throw new DeploymentException(parserException);
		}
		
		catch (IOException io) {
			MessageUtil.printStackTrace(io);
			throw new DeploymentException(io);
		}
		
		catch (SAXException se) {
			MessageUtil.printStackTrace(se);
			throw new DeploymentException(se);
		}
		
		finally {
			// doc is still null on every exception path, so the parse-error message is printed as
			// well as the stack trace before the wrapped exception leaves.
			if(doc==null) {
				MessageUtil.printMessage(bundle.getString("DeployDocument.ParseError.txt"),MessageUtil.ERROR_TYPE);
			} 
		}
		
		return doc;
	}

	
}
