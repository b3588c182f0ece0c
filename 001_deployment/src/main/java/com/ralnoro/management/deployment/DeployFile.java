/*
 * Turns an input XML source into deployment-file content by applying a stylesheet loaded from the
 * classpath, then writes that content, reformatted, as UTF-8 to a file whose name is derived from
 * the input name. createDeployFile must run before writeToFile, or writeToFile formats and writes
 * the empty initial content. After a write, getDeployFileName returns the full path that was used.
 */
package com.ralnoro.management.deployment;

import com.ralnoro.metadata.remote.MetadataResource;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class DeployFile
{
	protected static MetadataResource bundle = new MetadataResource(DeployFile.class);
	String m_DeployFileString = "";
	StreamSource m_InputSource = null;
	String m_InputFileName =  "";
	/**
	 * Set only in writeToFile, so it is null until a write has been attempted.
	 */
	String m_FileName = null;
	
	public DeployFile(String InputFile)
	{
		m_InputSource = new StreamSource(InputFile);
		m_InputFileName = InputFile;
	}
	
	/**
	 * The XML is read from the given string, and InputFile is kept only to build the output file
	 * name.
	 */
	public DeployFile(String InputFile, String xmlSource) {
		m_InputSource =  new StreamSource(new StringReader(xmlSource));
		m_InputFileName = InputFile;
	}
	
	/*
	 * createDeployFile - This method transforms the input into the deployment file content
	 * */
	public void createDeployFile() throws DeploymentException
	{
	
		// With no leading slash, getResourceAsStream resolves this name against this class's
		// package.
		String xslfile = "res/DeployFile.xsl";

		try (InputStream is = this.getClass().getResourceAsStream(xslfile))
		{
			if(is==null)
				throw new DeploymentException(bundle.getString("DeployFile.CouldNotFindFile.txt"));
			StringWriter outWriter =	new StringWriter();
			TransformerFactory tFactory	=	TransformerFactory.newInstance();
			Transformer transformer	=	tFactory.newTransformer(new StreamSource(is));
			transformer.transform(m_InputSource, new StreamResult(outWriter));
			m_DeployFileString = outWriter.toString();
			transformer = null;
			tFactory = null;
		}
		catch(TransformerConfigurationException e)
		{
			MessageUtil.printStackTrace(e);
			throw new DeploymentException(e);
		}
		catch(TransformerException e)
		{
			MessageUtil.printStackTrace(e);
			throw new DeploymentException(e);
		}
		catch(IOException e)
		{
			MessageUtil.printStackTrace(e);
			throw new DeploymentException(e);
		}
	}
	
	/*
	 *  writeToFile -This method writes the deployment file to the file location under the deploy file name
	 * */
	public void writeToFile() throws IOException
	{
		FileOutputStream fs = null;
		OutputStreamWriter ow;
		BufferedWriter bw;
		
		try
		{
			
			// The location and the file name are joined directly, so getFileLocation has to supply
			// any trailing separator.
			m_FileName = AbstractDeployment.getFileLocation() + createDeployFileName(m_InputFileName);
			fs = new FileOutputStream(m_FileName);
			ow = new OutputStreamWriter(fs,"UTF-8");
			bw = new BufferedWriter(ow);
			String content = MetadataUtility.formatXML(m_DeployFileString);
			bw.write(content);
			bw.close();
		}
		catch(IOException e)
		{
			MessageUtil.printMessage(bundle.getString("DeployFile.WriteError.txt"),MessageUtil.ERROR_TYPE);
			MessageUtil.printStackTrace(e);
			throw e;
		}
		finally
		{
			if(fs != null) fs.close();
		}
	}
	
	/*
	 * createDeployFileName - This method create deployment file name
	 * */
	public String createDeployFileName(String defaultName)
	{
		// The name is built from m_InputFileName, not from defaultName. Example:
		// orders_extract.xml loses the 8 characters of _extract to give orders.xml, then
		// _deployFile goes before the last dot, giving orders_deployFile.xml, and everything from
		// the last dot on becomes .xml.
		StringBuffer fileName = new StringBuffer(m_InputFileName);
		
		// A name that already contains _deployFile.xml or _DeployFile.xml is returned unchanged.
		if(fileName.indexOf("_deployFile.xml") == -1 && fileName.indexOf("_DeployFile.xml") == -1)
		{
			int i = fileName.indexOf("_extract");
			
			if(i > -1) fileName.delete(i,i+8);
			
			int index = fileName.lastIndexOf(".");
			
			// With no dot, the suffix goes at the end: orders becomes orders_deployFile, and the
			// append branch below adds .xml.
			if(index < 0)index = fileName.length();
			
			fileName.insert(index, "_deployFile");
		
			index = fileName.lastIndexOf(".");
			
			if(index < 0)fileName.append(".xml");
			
			else
			{
				fileName.replace(index,fileName.length(),".xml");
			}
		}
		return fileName.toString();
	}
	
	public String getDeployFileName()
	{
		return this.m_FileName;
	}
}
