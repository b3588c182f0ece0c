package com.ralnoro.management.deployment;

import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdFactoryImpl;
import com.ralnoro.metadata.remote.MdOMRConnection;
import com.ralnoro.metadata.remote.MetadataResource;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;
import com.ralnoro.workspace.WorkspaceFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.rmi.RemoteException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.NO_PERMISSION;

/**
 * This package contains classes that can act as tools for deployment/importing of metadata
 * objects. There is a base class: "AbstractDeployment" that contains common methods and fields
 * used by the deployment tools. Each Abstract subclass also acts as a base class for the deployment
 * or import tool.
 * 
 */
public abstract class AbstractDeployment
{
	/**
	 * The resource bundle is static and also supplies m_ResDirectory, so it must be declared
	 * before that field for class initialisation to see it.
	 */
	protected static MetadataResource bundle = new MetadataResource(AbstractDeployment.class);
	
	/**
	 * Shared regular expression, used to parse connection XML
	 */
	protected final static Pattern attributesPattern = Pattern.compile("Id=\"([0-9a-zA-Z.]+)\" Name=\"(.*)(?=\")");

	/**
	 * Read once when the class loads; a missing key surfaces at that point rather than at first
	 * use.
	 */
	public static final String m_ResDirectory = bundle.getString("TemplateLocation.notrans");
	
	//Connection handle set through setOMRConnection.
	protected IOMI m_ConnectionHandle = null;
	
	//When m_Debug is true, extra messaging and logging will be turned on.
	protected static boolean m_Debug = false;
	
	// The location for the deployment log file and for the deployment files to be read
	// from/written to. If it is not empty it is prepended to the file names.
	protected static String m_FileLocation = "";
	/**
	 * Joined to m_FileLocation with no separator of its own, so m_FileLocation must end in a
	 * separator or be empty; setFileLocation keeps that rule.
	 */
	protected static String m_LogFileName = "deployment_log.txt";
	protected static String m_InputFileName = null;

	// Should the log file be appended to instead of overwritten?
	protected static boolean m_appendToLog = false;
	
	// Is the tool running in quiet mode, i.e. no log file output stream is set?
	protected static boolean m_quiet = false;
	
	// Should passwords be encrypted if not already encrypted?
	protected static boolean m_encodePasswords = false;
	
	// These fields allow the user to set the connection information directly rather than reading
	// it from the workspace file.
	protected String m_User = null;
	/**
	 * After verifyConnectionParams runs this holds the encoded password, not the text the caller
	 * supplied.
	 */
	protected String m_Password = null;
	protected String m_Host = null;
	protected String m_Port = null;
	protected WorkspaceFile m_WorkspaceFile = null;
	
	protected MdFactory _factory;
	
	// The return code of operation
	protected int _rc = 0;
	
	/**
	 * Constructor. Creates a new metadata factory.
	 */
	public AbstractDeployment() throws MdException, RemoteException 
	{
		// Passing false to the factory constructor decides how the factory is built; every later
		// connection call goes through this factory.
		_factory = new MdFactoryImpl(false);
	}
	
	/**
	 * Constructor. Use the supplied factory object.
	 */
	public AbstractDeployment(MdFactory factory) 
	{
		_factory = factory;
	}
	
	public MdFactory getFactory()
	{
		return _factory;
	}
	
	/**
	 * Return code of operation
	 * @return the return code
	 */
	public int getReturnCode()
	{
		return _rc;
	}
	
	public MdOMRConnection getConnection() throws RemoteException
	{
        if (_factory!=null)
            return _factory.getConnection();
        else
            return null;
	}
	
	/**
	 * Get the OMR connection handle currently in use.
	 * 
	 * @return the connection handle of the factory's connection
	 */
	public IOMI getOMRConnection() throws RemoteException
	{
		// Unlike getConnection, this does not check for a null factory.
		return _factory.getConnection().getCMRHandle();
	}
	
	/**
	 * Store the OMR connection handle for this instance.
	 * 
	 * @param connection
	 */
	public void setOMRConnection(IOMI connection)
	{
		// Stored only; makeOMRConnection and getOMRConnection work through the factory's
		// connection, not this field.
		this.m_ConnectionHandle = connection;
	}
	
	/** 
	 *	Dispose off the resources used by this instance.
	 * 
	 */	
	public void dispose() throws RemoteException
	{
		closeConnection();
	}
	
	
	/**
	 * This method attempts to use the OMI to establish a connection to SAS/MS. If the connection
	 * fails a DeploymentException is thrown.
	 * 
	 * @throws DeploymentException
	 */
	protected void makeOMRConnection() throws DeploymentException, RemoteException
	{
		// Incomplete direct parameters raise IllegalStateException rather than
		// DeploymentException, so callers catching only the declared exception will not see it.
		if (!verifyConnectionParams())
		{
			String msg = bundle.getString("AbstractDeployment.InvalidConnectParameters.txt");			
			throw new IllegalStateException(msg);
		}
		
		MdOMRConnection connection = _factory.getConnection();
		// A connection that already has a handle is reused, so calling this twice does not
		// reconnect or pick up changed parameters.
		if (connection.getCMRHandle() == null) 
		{
			String errorMsg = null;
			try {		
				connection.makeOMRConnection(m_Host, m_Port, m_User, m_Password);
			}
			catch (MdException e){
	            Throwable t = e.getCause();
	            if (t != null)
	            {
	                errorMsg = null;
	                // This severity-based message is always replaced by one of the branches below;
	                // only the cause type decides the final text.
	                String ErrorType = e.getSASMessageSeverity();
	                if (ErrorType != null) {
	                	String ErrorMsg = e.getSASMessage();
	                	errorMsg = ErrorType + ": " + ErrorMsg;
	                }
	                
	                // The cause type picks the message: communication failure, a port that is not
	                // a number, a refused login or a bad server reference.
	                if (t instanceof COMM_FAILURE) {
	                	errorMsg = bundle.getString("AbstractDeployment.ConnectError.txt");
	                }
	                else if (t instanceof NumberFormatException){
	                    errorMsg = bundle.getString("AbstractDeployment.InvalidServerPort.txt");
	                }
	                else if (t instanceof NO_PERMISSION)
	                {
	                    errorMsg = bundle.getString("AbstractDeployment.LoginError.txt");
	                }
	                else if (t instanceof INV_OBJREF)
	                {
	                    errorMsg = bundle.getString("AbstractDeployment.InvalidServerError.txt");
	                }
	                else            
	                {
	                    errorMsg = bundle.getString("AbstractDeployment.UnknownConnectError.txt");
	                }
	            }
	            else
	            {
	                errorMsg = bundle.getString("AbstractDeployment.UnknownConnectError.txt");
	            }
	            MessageUtil.printStackTrace(e);
	            throw new DeploymentException(errorMsg, e);
			}
			catch (RemoteException re) {
				errorMsg = bundle.getString("AbstractDeployment.UnknownConnectError.txt");
				MessageUtil.printStackTrace(re);
				throw new DeploymentException(errorMsg, re);
			}
		}
	}
	
	/**
	 * Verifies and extracts the connection information. If no workspace file is set, the directly
	 * supplied host, port, user and password must all be present; otherwise they are read from
	 * the workspace file. The password is stored in its encoded form.
	 * 
	 * @return false if directly supplied connection information is incomplete
	 */
	private boolean verifyConnectionParams()
	{
		// A workspace file takes precedence: when one is set, any directly supplied host, port,
		// user and password are overwritten.
		if (m_WorkspaceFile == null) {
			if (m_Host == null || m_Port == null || 
					m_User == null || m_Password == null)
				return false;
			
			// Direct passwords are encoded only when they lack the "{sas001}" marker, so an
			// already encoded value is not encoded twice.
			m_Password = getEncodedPassword(m_Password);
		}
		else {
			m_Host = m_WorkspaceFile.getPropertyString("host");
			m_Port = m_WorkspaceFile.getPropertyString("port");
			m_User = m_WorkspaceFile.getPropertyString("userid");
			try {
				String pwd = m_WorkspaceFile.getPropertyString("password");
				// Workspace passwords are decrypted by the factory utility first, then encoded, so
				// m_Password ends up in the same form on both paths.
				m_Password = SasPasswordString.encode("sas001", _factory.getUtil().decrypt(pwd));
			}
			catch (Exception e) {
				throw new IllegalStateException("Could not encrypt password. Cause: " + e.getMessage());
			}
		}
		
		return true;
	}
	
	/**
	 * This method attempts close the connection to the SAS/MS that is currently connected. This
	 * does not perform any error checking.
	 * 
	 */
	protected void closeConnection() throws RemoteException
	{
		MdOMRConnection connection = _factory.getConnection();
		if (connection != null)
			connection.closeOMRConnection();
	}
	
	/** 
	 * Utility method to assist with extracting the entire contents of a file so that it can be
	 * parsed. The method returns a String containing all of the text of the file, with the
	 * lines joined together.
	 * 
	 * @param fileName location of the file to parse
	 * 
	 * @return String the contents of the file
	 * 
	 * @throws IOException
	 */
	public static String getFileContents(String fileName) throws IOException 
	{
		File inputFile = new File(fileName);
		return getFileContents(inputFile);
	}
	
	/** 
	 * Utility method to assist with extracting the entire contents of a file so that it can be
	 * parsed. The method returns a String containing all of the text of the file, with the
	 * lines joined together.
	 * 
	 * @param inputFile location of the file to parse
	 * 
	 * @return String the contents of the file
	 * 
	 * @throws IOException
	 */
	public static String getFileContents(File inputFile) throws IOException
	{
		try 
		{
			// The capacity is the file size in bytes, which suits ASCII text; a length over
			// Integer.MAX_VALUE wraps when narrowed to int.
			StringBuffer text = new StringBuffer((int) inputFile.length());
			FileInputStream fs = new FileInputStream(inputFile);
			InputStreamReader ir = new InputStreamReader(fs, "UTF-8");
			BufferedReader br = new BufferedReader(ir);
			
			String in;
			// readLine drops line terminators, so lines are run together with no separator: "a\nb"
			// becomes "ab".
			while ((in = br.readLine()) != null)
			{
				// The UTF-8 encoding actually includes the byte order char at the beginning 
				// of the input stream. It needs to be stripped out first because in the 
				// global case it is not required and actually breaks parsing.
				if (in.length() > 0 && ((in.charAt(0) == '\uFEFF') || (in.charAt(0) == '\uFFFE')))
					in = in.substring(1);
				// A mark at the start of any line is removed, not only on the first line.
				text.append(in);
			}
			
			// The reader is closed only on success; if reading throws, the stream stays open until
			// it is collected.
			br.close();

			return text.toString();
		}
		
		catch (IOException e)
		{
			MessageUtil.printMessage(bundle.messageString("AbstractDeployment.FileNotFound.txt", inputFile.getName()), MessageUtil.ERROR_TYPE);
			MessageUtil.printStackTrace(e);
			throw (e);
		}
	}
	
	/** 
	 * Write the given text out to a file of given name
	 * @param fileName the name of the file to write
	 * @param text the text to be written to the file
	 * @throws IOException
	 */
	protected void writeToFile(String fileName, String text) throws IOException
	{
		// Prepends the location only when it is non-empty; setFileLocation makes sure a
		// separator ends it.
		try (FileOutputStream fs = new FileOutputStream(m_FileLocation.length() > 0 ? m_FileLocation + fileName : fileName)) {
			OutputStreamWriter ow = new OutputStreamWriter(fs, "UTF-8");
			BufferedWriter bw = new BufferedWriter(ow);
			bw.write(text);
			bw.close();
			bw = null;
			ow = null;
		}
		catch (IOException e) {
			// The message names only fileName, not the full path with the location prefix.
			MessageUtil.printMessage(bundle.messageString("AbstractDeployment.WriteError.IncludeFilename.txt", fileName), MessageUtil.WARNING_TYPE);
			throw e;
		}
	}
	
	
	/**
	 * Attempts to identify the search result for the repository
	 * 
	 * @param repository			Name or ID of repository to search for
	 * @param searchForName			Indicates whether the query is being done to resolve a Name or Id
	 * @return the Name or Id of the first matching repository, or null if none was found
	 * @throws DeploymentException
	 */
	protected String getTargetRepositoryInfo(String repository, boolean searchForName)
		throws DeploymentException
	{
		String targetRepos = null; 
		String serverXML = MetadataUtility.getRepositories(_factory, repository, searchForName);
		// Group 1 captures the Id and group 2 the Name; the Name group runs greedily up to the
		// last quote the lookahead can match on the line.
		Matcher m = attributesPattern.matcher(serverXML);
		int count = 0;
		while (m.find()) {
			// On a second match the method warns and keeps the first result, so duplicates never
			// replace the earlier value.
			if (count > 0) {
				MessageUtil.printMessage(bundle.messageString("AbstractDeployment.Warning.MultipleRepositories.txt", repository), MessageUtil.WARNING_TYPE);
				break;
			}
			if (searchForName)
				targetRepos = m.group(2);
			else
				targetRepos = m.group(1);
			count++;
		}
		if (count == 0)
		{
			MessageUtil.printMessage(bundle.messageString("AbstractDeployment.Warning.TargetReposNotFound.txt", repository), MessageUtil.ERROR_TYPE);
			return null;
		}
		return targetRepos;
	}

	/**
	 * Process the action of a connection. The first character of the action is checked: a failure
	 * action prints the message as an error and throws a DeploymentException, a warning action
	 * prints the message as a warning, and any other action is ignored. A message starting with
	 * "SAS_" is looked up as a resource key, falling back to the key itself.
	 * 
	 * @param connectAction String action of the connection, indicates whether its valid or invalid
	 * @param connectMessage String message to display when a connection action is invalid/warning
	 * @throws DeploymentException 
	 */
	protected static void checkConnectionAction(String connectAction, String connectMessage) 
		throws DeploymentException
	{
		String msg = "";
		
		// An empty action is ignored, so no message is shown and nothing is thrown.
		if (connectAction.length() > 0)
		{
			char action = connectAction.charAt(0);
			
			if (Character.isUpperCase(action))
				action = Character.toLowerCase(action);
			
			if (connectMessage == null) {
				connectMessage = "";
			}

			// "SAS_Key" becomes a lookup of "Key"; if the bundle has no entry, "Key" itself is
			// shown.
			if (connectMessage.startsWith("SAS_")) {
				connectMessage = connectMessage.substring(4);
				msg = bundle.getRawString(connectMessage);
				if (msg == null)
					msg = connectMessage;
			}
			else 
				msg = connectMessage;
	
			// The action has been lowercased above
			switch (action)
			{
				// Actions other than failure or warning, including the default 'D', print nothing.
				default:
					break;
				case 'f':
					MessageUtil.printMessage(msg, MessageUtil.ERROR_TYPE);
					throw new DeploymentException(bundle.getString("AbstractDeployment.ConnectionPointFailure.txt"));
				case 'w':
					MessageUtil.printMessage(msg, MessageUtil.WARNING_TYPE);
					break;
			}
		}
	}

	// set the outputStream
	private static void setOutputStream() throws FileNotFoundException {
		if (isQuiet()) {
			// do nothing - output is suppressed
		}
		else {
			try {
				// No separator is added between location and name, relying on setFileLocation to
				// end the location with one.
				FileOutputStream logFile = new FileOutputStream(m_FileLocation + m_LogFileName, m_appendToLog);
				MessageUtil.setOutputStream(logFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw e;
			}				
		}

	}

	public static void setDebug(boolean debug){
		m_Debug = debug;
	}
	
	public static boolean getDebug(){
		return m_Debug;
	}
	
	public static void setLogFileName(String fileName) throws FileNotFoundException {
		if (fileName != null) {
			m_LogFileName = fileName;
		}
		// Opens the log even when fileName is null, using the existing name, so this call also
		// starts logging.
		setOutputStream();
	}
	
	public static String getLogFileName(){
		return m_LogFileName;
	}
	
	public static void setFileLocation(String location){
		String file_separator = System.getProperty("file.separator");
		// Null is stored as given, which would put "null" in the front of paths built by string
		// concatenation.
		if (location != null && location.length() > 0 && !location.endsWith(file_separator)) {
			location = location + file_separator;
		}
		m_FileLocation = location;
	}
	
	public static String getFileLocation(){
		return m_FileLocation;
	}
	
	public static void setQuiet(boolean quiet){
		m_quiet = quiet;
	}
	
	public static boolean isQuiet(){
		return m_quiet;
	}
	
	public static void appendToLogFile(boolean append){
		m_appendToLog = append;
	}
	
	public static boolean isAppendToLogFile(){
		return m_appendToLog;
	}
	
	public static void setEncodePasswords(boolean encode){
		m_encodePasswords = encode;
	}
	
	public static boolean isEncodingPasswords(){
		return m_encodePasswords;
	}

	private String getEncodedPassword(String password)
	{
		String encodedPassword = password;
		// A password containing "{sas001}" anywhere is treated as already encoded and returned
		// unchanged.
		if (password != null && password.indexOf("{sas001}") == -1) {
			try {
				encodedPassword = SasPasswordString.encode("sas001", password);
			}
			catch (SasPasswordEncodingException e) {
				throw new IllegalStateException("Could not encrypt password. Cause: " + e.getMessage());
			}
		}
		return encodedPassword;
	}
	
	
}
