package com.ralnoro.management.deployment;

import com.ralnoro.management.deployment.validate.ValidationException;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MetadataResource;
import com.ralnoro.workspace.WorkspaceFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This is the main class responsible for invoking metadata deployment functionality.
 */
public class MetadataDeployment {
  /**
   * The MetadataResource for this class. The value is set to MetadataResource(MetadataDeployment.class).
   */
  protected static MetadataResource bundle = new MetadataResource(MetadataDeployment.class);
  /** Return code for successful processing. RETURN_CODE_SUCCESS=0 */
  public static final  int   RETURN_CODE_SUCCESS    = 0;
  /** Return code for processing with warnings. RETURN_CODE_WARNING=1 */
  public static final  int   RETURN_CODE_WARNING    = 1;  
  /** Return code for unsuccessful processing. RETURN_CODE_ERROR=2 */
  public static final  int   RETURN_CODE_ERROR      = 2;
  /** Return code for validation errors. RETURN_CODE_VALIDATION=4 */
  public static final  int   RETURN_CODE_VALIDATION = 4;
  
  /**  
   * Flag to indicate program should perform extract.
   */
  private static boolean doExtract = false;
  /**  
   * Flag to indicate program should perform deploy.
   */
  private static boolean doDeploy = false;
  /**  
   * Flag to indicate program should perform auto map.
   */
  private static boolean autoMap = false;
  /**  
   * Flag to indicate program should perform auto map and override.
   */
  private static boolean autoMapOverride = false;
  /**  
   * Flag to indicate program should perform deploy only.
   */
  private static boolean deployOnly = false;
  /**  
   * Flag to indicate program should perform expansion only.
   */
  private static boolean expandOnly = false;
  /**  
   * Flag to indicate program should perform extract only.
   */
  private static boolean extractOnly = false;
  /**
   * Flag to indicate program should produce a report when finished. 
   */
  private static boolean createReport = false;
  /**
   * Flag to indicate programs should read passwords from standard io.
   */
  private static boolean passwordOnStandardIn = false;
  /**
   * Flag to indicate program should perform deletion.
   */
  private static boolean doDelete = false;
  /** 
   * Source server userid
   */
  private static String user = null;
  /** 
   * Source server password
   */
  private static String password = null;
  /** 
   * Source server host name
   */
  private static String server = null;
  /** 
   * Source server port
   */
  private static String port = null;
  /** 
   * Target server userid
   */
  private static String targetUser = null;
  /** 
   * Target server password
   */
  private static String targetPassword = null;
  /** 
   * Target server host name
   */
  private static String targetServer = null;
  /** 
   * Target server port
   */
  private static String targetPort = null;
  /** 
   * String containing repository mappings
   */
  private static String mapRepos = null;
  /**
   * Name of source workspace file
   */
  private static String sourceWorkspaceFile = null;
  /**
   * Name of target workspace file
   */
  private static String targetWorkspaceFile = null;
  /**
   * Log file name.
   */
  private static String logFileName = null;
  /**
   * Filename for output of metadata expansion.
   */
  private static String expandFileName = null;
  /**
   * Filename for output of metadata extraction.
   */
  private static String extractFileName = null;
  /**
   * Filename of file used for metadata expansion.
   */
  private static String inputFileName = null;
  /**
   * Filename of XML exported by the metadata server.
   */
  private static String extractedServerXmlFileName = null;
  /**
   * Filename for import XML to apply to metadata server.
   */
  private static String deployFileName = null;
  /**
   * Filename of the XML validation file.
   */
  private static String validationFileName = null;
  /**
   * Value for which metadata types to delete
   */
  private static String deleteMetadataType = null;
  /**
   * Search string for metadata object deletion
   */
  private static String deleteMetadataSearch = null;
  
  /**
   * Name of the repository to use for deletion
   */
  private static String repositoryName = null;
  /**
   * Returncode for this instance of the program.
   */
  private int _rc = RETURN_CODE_SUCCESS;
  /**
   * Reader of standard input, shared by every read of a value from it.
   */
  private static BufferedReader stdInReader = null;
  /**
   * Main method for the MetadataDeployment class.
   * @param args String array containing strings to use in deployment processing.
   */
  public static void main(String[] args) {
    
    // process the argument list
    for(int argCt=0; argCt<args.length; argCt++) {
      // Every option that takes a value reads args[argCt+1] and does not step argCt past it. The
      // value is then seen again by the loop, and it is skipped only because it does not start
      // with '-'. If a value-taking option comes last, the read goes past the end of the array and
      // throws ArrayIndexOutOfBoundsException.
      String arg = args[argCt];
      
      // skip over null, empty or arguments that do not begin with a - character
      if(arg==null || arg.length()<=0 || arg.charAt(0)!='-') continue;
      
      // Matching ignores case. Later occurrences overwrite earlier ones, and unknown options are
      // ignored without any message.
      if( arg.equalsIgnoreCase("-sourceServer") ) {
        // request to use a different server
        server = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-sourcePort") ) {
        // request to use a different port
        port = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-sourceUser") ) {
        // request to use a different user
        user = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-sourcePassword") ) {
        // request to use a different password
        password = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-targetServer") ) {
        // request to use a different server
        targetServer = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-targetPort") ) {
        // request to use a different port
        targetPort = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-targetUser") ) {
        // request to use a different user
        targetUser = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-targetPassword") ) {
        // request to use a different password
        targetPassword = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-mapRepos") ) {
        // request to use a repository mapping
        mapRepos = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-sourceWorkspaceFile") ) {    
        // request to use a workspace file
        sourceWorkspaceFile = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-targetWorkspaceFile") ) {
        // request to use a workspace file on the target machine
        targetWorkspaceFile = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-input") ) {   
        // request to use this metadata file to expand 
        inputFileName = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-extractFile") ) {   
        // request to use this metadata file when deploying  
        extractedServerXmlFileName = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-extract") ) {
        // flag to indicate expansion and extraction should execute.
        doExtract = true;
      } else if( arg.equalsIgnoreCase("-deploy") ) {
        // flag to indicate deploy should execute
        doDeploy = true;
      } else if( arg.equalsIgnoreCase("-expandOnly") ) {
        // flag to indicate operation is expand only
        expandOnly = true;
      } else if( arg.equalsIgnoreCase("-extractOnly") ) {
        // flag to indicate operation is extract only
        extractOnly = true;
      } else if( arg.equalsIgnoreCase("-autoMapOnly") ) {
        // flag to indicate operation is auto map only
        autoMap = true;
      } else if( arg.equalsIgnoreCase("-autoMapOverride") ) {
        //Same as autoMapOnly but the user specified values override standard values.
        autoMapOverride = true;
      } else if (arg.equalsIgnoreCase("-deployOnly")) {
        // flag to indicate operation is deploy and update only
        deployOnly = true;
      } else if( arg.equalsIgnoreCase("-deployFile") ) {
        // filename to hold the XML for metadata to deploy 
        deployFileName = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-validate") ) {
        // filename containing the XML to use for validation
        validationFileName = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-debug") ) {
        // indicate output should contain debugging text.
        AbstractDeployment.setDebug(true);
      } else if( arg.equalsIgnoreCase("-logfile") ) {
        //Send this programs console output to a logfile.
        logFileName = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-appendToLog") ) {
        //Append any new content to the existing log file.
        AbstractDeployment.appendToLogFile(true);
      } else if( arg.equalsIgnoreCase("-setExpandFileName") ) {
        // filename containing the XML to save the expansion process output.
        expandFileName = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-setExtractFileName") ) {
        // filename containing the XML to save the extraction process output.
        extractFileName = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-setFileLocation") ) {
        // location to use if extractFileName or expandFileName are simple filenames.
        AbstractDeployment.setFileLocation(args[argCt+1]);
      } else if( arg.equalsIgnoreCase("-quiet") ) {
        // request for the program to not create any output files.
        AbstractDeployment.setQuiet(true);
      } else if( arg.equalsIgnoreCase("-encodePasswords") ) {
        // request for the program to create any output files with encoded passwords.
        AbstractDeployment.setEncodePasswords(true);
      } else if( arg.equalsIgnoreCase("-password_on_stdin") ) {
        // passwords should be read from standard io
        passwordOnStandardIn = true;
      } else if( arg.equalsIgnoreCase("-createReport") ) {
        // a report should be created at the end of processing.
        createReport = true;
      } else if( arg.equalsIgnoreCase("-delete") ) {
        // delete any metadata objects specified in the deletion file.
        doDelete = true;
      } else if( arg.equalsIgnoreCase("-deleteType") ) { 
        //Type of metadata to delete.
        deleteMetadataType = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-deleteSearch") ) { 
        //Search string for finding metadata to delete.
        deleteMetadataSearch = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-repositoryName") ) { 
        //Name of repository to use
        repositoryName = args[argCt+1];
      } else if( arg.equalsIgnoreCase("-help") ) {
        // display help
        StringBuffer sb = new StringBuffer();
        
        // display the intro
        sb.append(bundle.getString("MetadataDeployment.Help.Intro.txt"));
        // The help text is built in full and printed, then main returns without processing
        // anything or calling System.exit, so the exit status is 0.
        sb.append('\n').append('\n');
        
        // display the section about servers
        sb.append(bundle.getString("MetadataDeployment.Help.ServerIntro.txt"));
        sb.append('\n').append("-sourceServer: ").append(bundle.getString("MetadataDeployment.Help.SourceServer.txt"));
        sb.append('\n').append("-sourcePort: ").append(bundle.getString("MetadataDeployment.Help.SourcePort.txt"));
        sb.append('\n').append("-sourceUser: ").append(bundle.getString("MetadataDeployment.Help.SourceUser.txt"));
        sb.append('\n').append("-sourcePassword: ").append(bundle.getString("MetadataDeployment.Help.SourcePassword.txt"));
        sb.append('\n').append("-sourceWorkspaceFile: ").append(bundle.getString("MetadataDeployment.Help.SourceWkspFile.txt"));
        sb.append('\n').append("-targetServer: ").append(bundle.getString("MetadataDeployment.Help.TargetServer.txt"));
        sb.append('\n').append("-targetPort: ").append(bundle.getString("MetadataDeployment.Help.TargetPort.txt"));
        sb.append('\n').append("-targetUser: ").append(bundle.getString("MetadataDeployment.Help.TargetUser.txt"));
        sb.append('\n').append("-targetPassword: ").append(bundle.getString("MetadataDeployment.Help.TargetPassword.txt"));
        sb.append('\n').append("-targetWorkspaceFile: ").append(bundle.getString("MetadataDeployment.Help.TargetWkspFile.txt"));
        sb.append('\n').append('\n');
        
        // display the section about options
        sb.append(bundle.getString("MetadataDeployment.Help.OptionsIntro.txt"));
        sb.append('\n').append("-extract: ").append(bundle.getString("MetadataDeployment.Help.Extract.txt"));
        sb.append('\n').append("-extractOnly: ").append(bundle.getString("MetadataDeployment.Help.ExtractOnly.txt"));
        sb.append('\n').append("-expandOnly: ").append(bundle.getString("MetadataDeployment.Help.ExpandOnly.txt"));
        sb.append('\n').append("-deploy: ").append(bundle.getString("MetadataDeployment.Help.Deploy.txt"));
        sb.append('\n').append("-deployOnly: ").append(bundle.getString("MetadataDeployment.Help.DeployOnly.txt"));
        sb.append('\n').append("-autoMapOnly: ").append(bundle.getString("MetadataDeployment.Help.AutoMap.txt"));
        sb.append('\n').append("-autoMapOverride: ").append(bundle.getString("MetadataDeployment.Help.AutoMapOverride.txt"));
        sb.append('\n').append("-mapRepos: ").append(bundle.getString("MetadataDeployment.Help.MapRepos.txt"));
        sb.append('\n').append("-input: ").append(bundle.getString("MetadataDeployment.Help.Input.txt"));
        sb.append('\n').append("-extractFile: ").append(bundle.getString("MetadataDeployment.Help.ExtractFile.txt"));
        sb.append('\n').append("-deployFile: ").append(bundle.getString("MetadataDeployment.Help.DeployFile.txt"));
        sb.append('\n').append("-logFile: ").append(bundle.getString("MetadataDeployment.Help.LogFile.txt"));
        sb.append('\n').append("-appendToLog: ").append(bundle.getString("MetadataDeployment.Help.AppendToLog.txt"));
        sb.append('\n').append("-setFileLocation: ").append(bundle.getString("MetadataDeployment.Help.SetFileLocation.txt"));
        sb.append('\n').append("-createReport: ").append(bundle.getString("MetadataDeployment.Help.Report.txt"));
        sb.append('\n').append("-debug: ").append(bundle.getString("MetadataDeployment.Help.Debug.txt"));
        sb.append('\n').append("-quiet: ").append(bundle.getString("MetadataDeployment.Help.Quiet.txt"));
        System.out.println( sb.toString() );
        return;
      }
    }
    // All options are held in static fields, so this instance only carries the return code and
    // reads the settings parsed above.
    MetadataDeployment deployment = new MetadataDeployment();
    deployment.process();
    
    // determine the system return code
    int returnCode = deployment.getReturnCode();
    // Each stage ORs its own code into _rc, so several bits can be set at once; the
    // highest-priority bit wins, in the order validation, error, warning. For example, a warning
    // plus a validation failure gives 1|4=5, which is reported as 4.
    if( (returnCode&RETURN_CODE_VALIDATION)>0 ) {
      returnCode = RETURN_CODE_VALIDATION;
    } else if( (returnCode&RETURN_CODE_ERROR)>0 ) {
      returnCode = RETURN_CODE_ERROR;
    } else if( (returnCode&RETURN_CODE_WARNING)>0 ) {
      returnCode = RETURN_CODE_WARNING;
    } else {
      returnCode = RETURN_CODE_SUCCESS;
    }
    
    // stop the JVM
    System.exit( returnCode );
  }
  /**
   * Method which invokes the appropriate deployment methods based on the options
   * indicated by the user.
   */
  public void process() {
    // The three stages run in a fixed order, extract, then deploy, then delete, so one command
    // line can extract and then deploy the file that extract named. Any exception stops the
    // remaining stages.
    try{
      
      // Each of the three extract modes goes through extract(), and the choice between them is
      // made inside it: expandOnly is checked first, then extractOnly.
      if ( doExtract || expandOnly || extractOnly) {   
        extract(); 
      }  
      
      // Auto-map, auto-map-override and deploy-only all go through deploy(); inside it autoMap is
      // checked first, then autoMapOverride, then deployOnly.
      if (doDeploy ||  autoMap || autoMapOverride || deployOnly) {   
        deploy();  
      }
      
      if (doDelete) {
        delete();
      }
      
    } catch (Exception e) {
      // An exception from any stage only sets the error bit and prints its message. The finally
      // block still prints the end-of-process message, including after the early return.
      _rc |= RETURN_CODE_ERROR;
      System.err.println( e.getLocalizedMessage() );
      return;
    } finally {
      MessageUtil.printMessage( 
          bundle.messageString(
              "AbstractDeployment.EndProcess.txt",
              new Date()
              ),
              MessageUtil.INFORMATION_TYPE
              );
    }
      
  }
  
  /**
   * Handles expansion and extraction of metadata
   */
  public void extract() throws DeploymentException, IOException, MdException {
    
    //Check if passwords were requested to be delivered through standard in.
    if( passwordOnStandardIn ) {
      // read from standard io
      String msg = bundle.getString("MetadataDeployment.SpecifySourcePassword.txt");
      // When password_on_stdin is set, this value replaces any -sourcePassword given on the
      // command line. If nothing usable is read, extract returns with the error code set.
      password = readValueFromStandardIn("-sourcePassword", msg, "UTF-8");
      if(password==null) {
        //Return since not able to obtain the correct password.
        System.err.println(msg);
        _rc |= RETURN_CODE_ERROR;
        return;
      }
    }    
    
    ExtractMetadata extract;
    
    //Create the ExtractMetadata using a workspace or specific server information.
    if (sourceWorkspaceFile == null) {
      // With no workspace file, the raw server, port, user and password are passed, and any of
      // them may still be null.
      extract = new ExtractMetadata(server, port, user, password);
    } else {
      // getWorkspaceFile returns null when a bare name is not found under the Workspaces folder,
      // and that null is passed to the constructor unchanged.
      extract = new ExtractMetadata( getWorkspaceFile(sourceWorkspaceFile) );
    }
    
    // associate the log with this process
    try{
      // If the log file cannot be opened, output stays on standard out and error; this is not
      // treated as a failure.
      AbstractDeployment.setLogFileName(logFileName);
    } catch (FileNotFoundException fnfEx) { 
        //do nothing, just use system standard out/error for logging
    }
    
    //Display a start processing message.
    MessageUtil.printMessage( 
        bundle.messageString(
            "AbstractDeployment.StartProcess.txt",
            new Date()
            ),
            MessageUtil.INFORMATION_TYPE
            );
    
    //Creates the connection etc.
    extract.initialize();
    
    // When the connection has no CMR handle, the whole extract is skipped without a message and
    // _rc is left unchanged.
    if (extract.getFactory().getConnection().getCMRHandle() != null) {
      
      //Verify an input file has been specified.
      if( inputFileName == null) {
        MessageUtil.printMessage( 
            bundle.getString("AbstractDeployment.NoInputFile.txt"), 
            MessageUtil.ERROR_TYPE 
            );
        //cleanup connection etc.
        _rc |= RETURN_CODE_ERROR;
        extract.closeConnection();
        return;
      }     
      
      String sExpandedXML = null;
      String sExtractedXML = null;
      
      File input = new File(inputFileName);
      //Indicate if the expand/extract files should be created.
      boolean createFiles = !AbstractDeployment.isQuiet();

      if (expandOnly) {
        //Run only the expansion process to generate and save the extractXML.

        if (expandFileName == null) { //Use default file name.
          extract.expandXML(input, createFiles);
        } else { //Use filename requested.
          extract.expandXML(input, createFiles, expandFileName);
        }
        
      } else if (extractOnly) {
        //Run only the extract process.

        if (extractFileName == null) { //Use default filename.
          sExtractedXML = extract.extractXML( input, createFiles);
        } else {  //Use filename requested.
          sExtractedXML = extract.extractXML(input, createFiles, extractFileName);
        }

      } else {
        //Run expansion.
        
        if (expandFileName == null) { //Use default file name.
          sExpandedXML = extract.expandXML(input, createFiles);
        } else { //Use filename requested.
          sExpandedXML = extract.expandXML(input, createFiles, expandFileName);
        }
        
        //Validate some objects were found during expansion.
        if(!extract.objectsFoundDuringExpansion() ) { 
           MessageUtil.printMessage( 
               bundle.getString("AbstractDeployment.Expansion.NoObjects.txt"), 
               MessageUtil.WARNING_TYPE 
               );
          //Clean up connection etc.
          extract.closeConnection();
          // Finding no objects is printed as a level 1 message and the method returns before
          // extraction. _rc is not changed here.
          return;
        }
          
        //Run extraction.
        if (extractFileName == null) {  //Use default filename.
          // Extraction here takes the expanded XML string rather than the input file, so the
          // expansion above has to run first.
          sExtractedXML = extract.extractXML(sExpandedXML, createFiles);
        } else {  //Use filename requested.
          sExtractedXML = extract.extractXML(sExpandedXML, createFiles, extractFileName);
        }
      }
      
      // When -deploy was given along with the extract, the extract stage picks the deploy input
      // and output names and then turns on log appending, so that the deploy stage reads the right
      // file and writes to the same log.
      if( doDeploy ) {
        //Generate the filename to hold the extracted objects from the server.
        if( extractedServerXmlFileName == null ) { 
          //set the extractedServerXmlFileName

          if( extractFileName == null ) {
            //User did not specify the name of the extracted XML, so generate the name the extract
            //stage wrote: the one built from the base name of the input file.
            extractedServerXmlFileName = extract.createExtractFileName(new File(inputFileName).getName());
          } else {
            //Use the specified extract XML filename.
            extractedServerXmlFileName = extractFileName; 
          }
          
        }
        
        // The file location is joined directly to the name with no separator added, so it has to
        // end in a separator. It is applied even when -extractFile already supplied a full path.
        if( AbstractDeployment.getFileLocation().length() > 0 ) {
          //User has specified a location to use with a simple extract XML or deploy XML filename.
          extractedServerXmlFileName = AbstractDeployment.getFileLocation() + extractedServerXmlFileName;
        }
        
        //Generate the filename to use for the output from the deploy process.
        deployFileName = extract.getDeployFileName();
        
        //Append the output of the following deploy to the same log file.
        AbstractDeployment.appendToLogFile(true);
      }

      // Expand-only runs never set sExtractedXML, so they are left out of the extract-failure
      // message. In every other mode a null result is reported at level 2.
      if( sExtractedXML == null && !expandOnly) {
        MessageUtil.printMessage( 
            bundle.getString("AbstractDeployment.ExtractFail.txt"),  
            MessageUtil.ERROR_TYPE 
            );
      } 
      
      //Cleaning up for objects used in this class.
      sExpandedXML    = null;
      sExtractedXML   = null;      
      
      //Clean up connection etc.
      extract.closeConnection();
      
      //Transfer return code.
      _rc |= extract.getReturnCode();
    } //Connection Handle.

  }
  /**
   * Handles deployment of metadata.  
   */
  public void deploy() throws DeploymentException, IOException, MdException {

    //Check if passwords were requested to be delivered through standard in.
    if( passwordOnStandardIn ) {
      // read from standard io
      String msg = bundle.getString("MetadataDeployment.SpecifyTargetPassword.txt");
      // The deploy and delete stages each read the target password on their own. When both run,
      // standard input is read twice, and each read gets up to three attempts.
      targetPassword = readValueFromStandardIn("-targetPassword", msg, "UTF-8");
      if(targetPassword==null) {
        //Return since not able to obtain the correct password.
        System.err.println(msg);
        _rc |= RETURN_CODE_ERROR;
        return;
      }
    }
    
    //Do not verify the extract version during deployment.
    DeploymentMapping.setVerifyExtractVersion(false);
    
    DeployMetadata deploy;
    
    //Create the DeployMetadata using a workspace or specific server information.
    if (targetWorkspaceFile == null) {
      deploy = new DeployMetadata(targetServer, targetPort, targetUser, targetPassword);
    } else {
      deploy = new DeployMetadata( getWorkspaceFile(targetWorkspaceFile) );
    }
    
    // associate the log with this process
    try{
      AbstractDeployment.setLogFileName(logFileName);
    } catch (FileNotFoundException fnfEx) { 
      //do nothing, just use system standard out/error for logging
    }
    
    //Only print if someone was not already doing a process
    if( !doExtract && !extractOnly) {
      //Display a start processing message.
      MessageUtil.printMessage( 
          bundle.messageString(
              "AbstractDeployment.StartProcess.txt",
              new Date()
              ),
              MessageUtil.INFORMATION_TYPE
              );
    }
    
    //Creates the connection etc.
    deploy.initialize();
    
    if (deploy.getFactory().getConnection().getCMRHandle() != null) {
      
      //Verify an input file has been specified.
      if( extractedServerXmlFileName == null) {
        MessageUtil.printMessage( 
            bundle.getString("AbstractDeployment.NoExtractFile.txt"), 
            MessageUtil.ERROR_TYPE 
            );
        //cleanup connection etc.
        _rc |= RETURN_CODE_ERROR;
        deploy.closeConnection();
        return;
      }
      
      //Check if the user has requested additional repositories.
      if( mapRepos != null ) {  
        deploy.mapRepositories(mapRepos);
      }
     
      File input     = new File(extractedServerXmlFileName);
      // deployFileName may still be null here when neither -deployFile nor the extract stage set
      // it; new File(null) throws NullPointerException.
      File deployFile = new File(deployFileName);
      
      if( autoMap ) {
        //Map objects to existing objects using the value in associations.
        deploy.autoMapConnectionPoints(input, deployFile, DeployMetadata.AUTOMAP_IFNECESSARY_STATE);
      } else if( autoMapOverride ) {
        //Map objects to existing objects, letting user specified values override.
        deploy.autoMapConnectionPoints(input, deployFile, DeployMetadata.AUTOMAP_OVERRIDE_STATE);
      } else if( deployOnly ) {  
        deploy.deployOnly( input, deployFile);
        //Display the deployed objects.
        List topLevelObjects = deploy.getTopLevelObjects();
        Map targetMappings = deploy.getDeployedObjects();
        displayOutput(topLevelObjects, targetMappings);
      } else {  
        //do full deploy and add process
        
        if (validationFileName != null && validationFileName.length() > 0) {
          File validationFile = new File(validationFileName);
          if( !validationFile.exists()) {
            MessageUtil.printMessage( 
                bundle.messageString("MetadataDeployment.NoValidationFile.txt", validationFileName), 
                MessageUtil.ERROR_TYPE 
                );
            //cleanup connection etc.
            _rc |= RETURN_CODE_ERROR;
            deploy.closeConnection();
            return;
          }
          try {
            // An IOException during validation only adds a warning, and the deployment goes on. A
            // ValidationException from deploy, handled below, sets the validation bit instead.
            deploy.validateMetadata(validationFile);
          } catch (IOException ex) {
            //Record a warning and continue with the deployment.
            _rc |= RETURN_CODE_WARNING;
          }
        }
        
        try {
          deploy.deploy(input, deployFile, DeployMetadata.AUTOMAP_IFNECESSARY_STATE);
          //Display the deployed objects.
          List topLevelObjects = deploy.getTopLevelObjects();
          Map targetMappings = deploy.getDeployedObjects();
          displayOutput(topLevelObjects, targetMappings);
        } catch (ValidationException vex) {
          _rc |= RETURN_CODE_VALIDATION;
        }
      }
      
      // The report is skipped under -quiet, because quiet mode writes no output files.
      if (createReport && !AbstractDeployment.isQuiet() ) { 
        deploy.createReport();
      }
      
      //Clean up connection etc.
      deploy.closeConnection();      
      
      //Transfer return code.
      _rc |= deploy.getReturnCode();
    }//Connection Handle.
  }
  
  /**
   * Delete metadata based on search strings and/or metadata type.
   */
  public void delete() throws DeploymentException, IOException, MdException {
    //Check if passwords were requested to be delivered through standard in.
    if( passwordOnStandardIn ) {
      // read from standard io
      String msg = bundle.getString("MetadataDeployment.SpecifyTargetPassword.txt");
      targetPassword = readValueFromStandardIn("-targetPassword", msg, "UTF-8");
      if(targetPassword==null) {
        //Return since not able to obtain the correct password.
        System.err.println(msg);
        _rc |= RETURN_CODE_ERROR;
        return;
      }
    }
    
    DeleteMetadata delete;
    
    //Create the DeleteMetadata using a workspace or specific server information.
    if (targetWorkspaceFile == null) {
      delete = new DeleteMetadata(targetServer, targetPort, targetUser, targetPassword);
    } else {
      delete = new DeleteMetadata( getWorkspaceFile(targetWorkspaceFile) );
    }
    
    // associate the log with this process
    try{
      AbstractDeployment.setLogFileName(logFileName);
    } catch (FileNotFoundException fnfEx) { 
      //do nothing, just use system standard out/error for logging
    }
    
    //Display a start processing message.
    MessageUtil.printMessage( 
        bundle.messageString(
            "AbstractDeployment.StartProcess.txt",
            new Date()
            ),
            MessageUtil.INFORMATION_TYPE
            );
    
    //Creates the connection etc.
    delete.initialize();
    
    if (delete.getFactory().getConnection().getCMRHandle() != null) {
      
      //Verify an input file has been specified.
      if( extractedServerXmlFileName == null) {
        MessageUtil.printMessage( 
            bundle.getString("AbstractDeployment.NoExtractFile.txt"), 
            MessageUtil.ERROR_TYPE 
            );
        //cleanup connection etc.
        _rc |= RETURN_CODE_ERROR;
        delete.closeConnection();
        return;
      }
      
      File extractXML = new File(extractedServerXmlFileName);
      // repositoryName, deleteMetadataType and deleteMetadataSearch are passed as given and may be
      // null when their options were not supplied.
      delete.delete(extractXML, repositoryName, deleteMetadataType, deleteMetadataSearch);
      
      if (createReport && !AbstractDeployment.isQuiet() ) { 
        delete.createReport();
      }
      
      //Clean up connection etc.
      delete.closeConnection();
      
      
      //Transfer return code.
      _rc |= delete.getReturnCode();
    }//Connection Handle.
  }

  /**
   * Get the return code for this process.
   * @return The int for the return code.
   */
  public int getReturnCode() {
    return _rc;
  }
  
  /**
   *  Display the top-level objects, like a Root or RootFolder plus the Name.
   *  @param topLevelObjects List containing the top-level object mappings.
   *  @param targetMappings Map containing connectionPoint to FQID mappings.
   */
  private void displayOutput(List topLevelObjects, Map targetMappings) {
    if(topLevelObjects != null && targetMappings != null) {
      int count = 0;
      for (Iterator iter = topLevelObjects.iterator(); iter.hasNext();) {
        // A blank separator is printed once, before the first object, and only when the list is
        // not empty.
        if(count==0) System.out.println("\r\n");
        count++;
        DeploymentObject obj = (DeploymentObject)iter.next();
        String sourceID = obj.getObjectID();
        String targetID = (String)targetMappings.get(sourceID);
        // Objects that have no target mapping for their source ID are skipped and not printed.
        if( targetID != null ) {
          StringBuilder sb = new StringBuilder();
          sb.append("fqid=");
          sb.append(targetID);
          sb.append(" type=");
          sb.append(obj.getType()); 
          sb.append(" name=");
          sb.append(obj.getName());
          System.out.println(sb.toString() );
        }
      }
    }
  }
  /**
   * Generates a WorkspaceFile using the information provided.
   * <p>If the filename contains the platform file separator then the full path is
   * passed to the WorkspaceFile object.  Otherwise the file is looked up in
   * {user.home}/Workspaces.</p>
   * @param strFile String containing the filename.
   * @return WorkspaceFile object for the requested file, or null if it does not exist. 
   */
  public static WorkspaceFile getWorkspaceFile(String strFile) {
    
    //Test for a path.
    if( strFile.lastIndexOf(java.lang.System.getProperty("file.separator") ) > -1) {
      return new WorkspaceFile(strFile);
    } 
    
    WorkspaceFile wksp = new WorkspaceFile();
    StringBuffer workspacePath = new StringBuffer();

    //Build the path name.
    workspacePath.append(java.lang.System.getProperty("user.home") );
    workspacePath.append(java.lang.System.getProperty("file.separator") );
    workspacePath.append("Workspaces");
    workspacePath.append(java.lang.System.getProperty("file.separator") );
    workspacePath.append(strFile);
    
    String name = workspacePath.toString();
    
    File f = new File(name);
    
    //Test if the file exists.
    if ( f.exists()  ) {
      wksp.setFileName(name);
      wksp.openExisting(name);
    } else {
      MessageUtil.printMessage( 
          bundle.messageString("AbstractDeployment.NoWorkspaceFile.txt", name), 
          MessageUtil.ERROR_TYPE 
          );
      // A missing workspace file is printed at level 2 and null is returned; callers pass that
      // null straight on.
      return null;
    }
    
    return wksp;    
  }
  
  /**
   * Read the value for the option from the standard input file. Usually used to read a password.
   * <p>The optionName is used to locate the correct password. The expected format is <br>
   *   optionName password
   * </p>
   * @param optionName option name preceding the value
   * @param promptMessage message printed before each read attempt, may be null
   * @param charsetName charset used to read standard input
   * @return the value found, or null if none was read
   * @throws IOException if standard input cannot be read
   */
  public static String readValueFromStandardIn(String optionName, String promptMessage, String charsetName) throws IOException 
{
    String value = null;
    // One reader serves every call and standard input is never closed, so a later stage, such as
    // deploy after extract, reads the lines that follow the ones read here.
    if (stdInReader == null) {
      stdInReader = new BufferedReader(new InputStreamReader(System.in, charsetName));
    }
    BufferedReader reader = stdInReader;

    // Up to three lines are read, and the prompt is printed before each one. Reading stops at
    // end of input or at the first line that yields a value.
    for (int i = 0; i < 3; i++) {
      if (promptMessage != null) {
        System.out.print(promptMessage);
      }

      String inData = reader.readLine();
      if (inData == null) {
        break;
      } else {
        // Lines are split on spaces only. The first token equal to optionName (compared with
        // case) takes the token after it. For example, the line "-sourcePassword abc" gives
        // "abc", and a line holding only "-sourcePassword" gives no value.
        StringTokenizer stringTokenizer = new StringTokenizer(inData.trim(), " ");
        String token = null;
        while (stringTokenizer.hasMoreTokens()) {
          token = stringTokenizer.nextToken();
          if (optionName.equals(token)) {
            token = stringTokenizer.hasMoreTokens() ? stringTokenizer.nextToken() : null;
            if (token != null) {
              token = token.trim();
              if (token.length() > 0) {
                value = token;
                break;
              }
            }
          }
        }
        if (value != null) {
          break;
        }
      }
    }

    return value;
  }
  
  
}
