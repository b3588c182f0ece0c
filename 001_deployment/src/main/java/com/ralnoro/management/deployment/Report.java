package com.ralnoro.management.deployment;

import com.ralnoro.metadata.remote.MetadataResource;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 *This class is responsible to create a report of the deploy method.
 */
public class Report
{
	
	//The InputStream	
		StreamSource m_InputSource = null;
				
		String m_InputFileName = "";
		
		//The final Report that will be written to disk
		String m_ReportString = "";
		String m_FileName = null;
		
		/**
		 * The Report constructor
		 * @param InputFile the name of the input file to deploy.
		 * @param serverReturn the <code>DeployResult</code> that the Server returns.
		 */
		public Report(String InputFile, String serverReturn)
		{
			// Ok, we need to convert the String serverReturn in a StreamSource in order to use the transform method
			m_InputSource = new StreamSource(new StringReader(serverReturn));
			m_InputFileName = InputFile;
        
			// The report is built immediately; on failure the error is only logged and
			// m_ReportString stays empty.
			createReport(m_InputSource);  
		}
		
		private void createReport(StreamSource source)
		{           
			String xslfile = "com/ralnoro/management/deployment/res/Report.xsl";
			try {
				String jarlocation = MetadataUtility.getJarLocation();
				// The XSL stylesheet is read out of the deployment jar, so this fails with
				// IOException when classes are not loaded from that jar.
				JarFile jf=new JarFile(jarlocation);
				JarEntry entry=(JarEntry) jf.getEntry(xslfile);
				BufferedReader br = new BufferedReader(new InputStreamReader(jf.getInputStream(entry)));
				// output stream
				StringWriter outWriter = new StringWriter();
				TransformerFactory tFactory = TransformerFactory.newInstance();
				Transformer transformer = tFactory.newTransformer(new StreamSource(br));    
				transformer.setParameter("file", m_InputFileName);
				Date date = new Date();
				// The date parameter uses the default locale format of the machine running the
				// deployment.
				String fd = DateFormat.getDateTimeInstance().format(date);
				transformer.setParameter("date", fd);
				transformer.transform(source, new StreamResult(outWriter));
				m_ReportString = outWriter.toString();
				jf.close();
				transformer = null;
				tFactory = null;
			} catch (IOException io) {
				MessageUtil.printStackTrace(io);
			} catch (TransformerConfigurationException e) {  
				MessageUtil.printStackTrace(e);
			} catch (TransformerException e) {
				MessageUtil.printStackTrace(e);
			}    
		}
		
		/**
	     * This method is responsible to write the report to the disk.
	     */
	    public void writeToFile()
	    {
	        try {
	        	// Write output file
	        	StringBuffer fileName = new StringBuffer(m_InputFileName);
	        	//replace the file name from the last underscore on
	        	int index = m_InputFileName.lastIndexOf('_');
	        	if (index < 0){  //underscore not found; start at last dot
	        		index = m_InputFileName.lastIndexOf('.');
	        	}
	        	if (index < 0){  //no dot either; append to the whole name
	        		index = fileName.length();
	        	}
	        	fileName.replace(index, fileName.length(), "_report.html");
	        	m_FileName = fileName.toString();
	            // The file location is prefixed by plain concatenation, so it needs to end with a
	            // path separator.
	            BufferedWriter bw = new BufferedWriter(new FileWriter(AbstractDeployment.getFileLocation() + m_FileName));
	            // The report is reindented by formatXML before writing; an empty report writes an
	            // empty file.
	            String st = MetadataUtility.formatXML(m_ReportString);            
	            bw.write(st);    
	            bw.close();        
	        } catch (IOException e) {	            
	            // Ok, unable to create the report
	            // print the exception
	            MessageUtil.printMessage(bundle.getString("Report.error.WritingReport.txt"), MessageUtil.ERROR_TYPE);
	            MessageUtil.printStackTrace(e);
	            // Do not write the output file
	        }
	    }
		
		protected static MetadataResource bundle = new MetadataResource(Report.class); 	
		
}
