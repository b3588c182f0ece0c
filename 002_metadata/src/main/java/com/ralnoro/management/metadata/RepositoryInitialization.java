/*
 * Creates or registers a metadata repository and then initializes it, keeping all settings in
 * static fields shared by every instance and by the static entry points. A caller constructs the
 * class with an MdFactory, which stores the factory and opens its connection. The caller then sets
 * the method, project owner, path flag and policy values through the setters, and calls
 * createRepository followed by initializeRepository. createRepository checks the connected
 * identity's rights, validates and normalizes the Repository fields, and asks the server whether a
 * repository already sits at the path. It then persists the repository and, for a project
 * repository, links it to the owner's identity. initializeRepository runs the matching wizard,
 * writes the user-definition policies for Foundation and Custom repositories and refreshes the
 * server after a Foundation one, reporting failures through MetaUtility.MessageSet and a false
 * return.
 */
package com.ralnoro.management.metadata;

import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.meta.SASOMI.IServer;
import com.ralnoro.meta.SASOMI.IServerHelper;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Identity;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdOMRConnection;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Person;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.workspace.MessageUtil;
import com.ralnoro.workspace.Repository;
import com.ralnoro.workspace.WAdminResource;
import com.ralnoro.workspace.mgmt.IdentityReposPair;
import com.ralnoro.workspace.mgmt.RepositoryUtil;
import com.ralnoro.workspace.mgmt.visuals.NewProjectReposWizard;
import com.ralnoro.workspace.mgmt.visuals.NewReposWizard;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Vector;

import org.omg.CORBA.StringHolder;

public class RepositoryInitialization {
	
  /**
   * Factory used by every static method; it is null until the constructor runs, so an instance
   * must be built before createRepository or initializeRepository is called.
   */
  protected static MdFactory m_MdFactory;
  /**
   * Raw policy values; initializeRepository cleans them for XML and writes each one only when it
   * is non-null and differs from the stored property default.
   */
  protected static String m_storeUserDefinitions = null;
  protected static String m_pathToUsersRootFolder = null;
  protected static String m_host;
  protected static String m_port;
  protected static String m_user;
  protected static String m_password;
  protected static String m_wsfile;
  /**
   * Compared case-insensitively with "Yes": that value lets createRepository accept a path the
   * server reports as not existing, and makes it call persist(true) instead of persist().
   */
  protected static String m_createRepositoryPath = null;
  protected static String m_method;
  /**
   * Name of the Person that owns a project repository; required for PROJECT type, used to check
   * the connected user's rights and to link the new repository to that identity.
   */
  protected static String m_projOwner = null;
  protected static IServer m_server;
  protected static int m_platformVersion;
  protected static MdOMRConnection m_metadataWorkspace;
  /**
   * Source of every user message; plain keys go through getString, keys with one argument through
   * formatString.
   */
  protected static WAdminResource bundle =
    new WAdminResource(RepositoryInitialization.class);
  
  /**
   * Resets only the connection settings; the policy values, path flag and project owner keep
   * whatever an earlier instance set, because all fields are static. Connection errors are
   * reported and not thrown, so the object is still built with the factory stored.
   */
  public RepositoryInitialization(MdFactory factory) {
	  
	m_host = null;
  	m_port = null;
  	m_user = null;
  	m_password = null;
  	m_wsfile = null;
  	m_method = null;

    m_MdFactory = factory;
    try {
    	// On MdException or RemoteException the localized message is reported, or the stack trace
    	// is printed when the exception has no message.
    	m_metadataWorkspace = m_MdFactory.getConnection();
		m_platformVersion = m_metadataWorkspace.getPlatformVersion();
    }catch(com.ralnoro.metadata.remote.MdException e) {
		String error = e.getLocalizedMessage();
		if(error!= null)MetaUtility.MessageSet(m_MdFactory, error);
		else e.printStackTrace();
	}catch (RemoteException re) {
  		String error = re.getLocalizedMessage();
  		if(error != null)MetaUtility.MessageSet(m_MdFactory, error);
  		else re.printStackTrace();
  	}
    
  }
  
  /**
   * These setters are instance methods but write static fields, so a value set through one
   * instance is seen by every other instance and by the static methods.
   */
  protected void setHost(String host){m_host = host;}
  protected void setPort(String port){m_port = port;}
  protected void setUser(String user){m_user = user;}
  protected void setPassword(String password){m_password = password;}
  protected void setWorkspaceFile(String wsfile){m_wsfile = wsfile;}
  protected void setStoreUserDefinitions(String storeUsers){m_storeUserDefinitions = storeUsers;}
  protected void setPathToUsersRootFolder(String usersPath){m_pathToUsersRootFolder = usersPath;}
  protected void setProjectOwner(String projOwner){m_projOwner = projOwner;}
  protected void setCreatePathLocation(String createPath){m_createRepositoryPath = createPath;}
  protected void setMethod(String method){m_method = method;}
  
  protected static String getProjectOwner(){
	return m_projOwner;  
  }
  
  /**
   * Runs its steps in a fixed order: method type, authorization, field validation, XML cleaning,
   * then the server existence check. Each step reports its own message and returns false, so
   * nothing is persisted until all pass. A null m_method throws inside the first try and is
   * reported by its catch.
   */
  public static boolean createRepository(MdObjectStore objectStore, Repository repos) {
	  
	String repName = null;
	String repDesc = null;
	String repOptions = null;
	String repEngine = null;
	String repPath = null;
	String methodType;
	boolean userAllowed;

	try{
		// Maps the configured method to the word isAuthorized uses to choose its error text; any
		// other value stops here.
		if(m_method.equalsIgnoreCase(MetaMgrMain.m_createMethod))methodType = "create";
		else if(m_method.equalsIgnoreCase(MetaMgrMain.m_registerMethod))methodType = "register";
		else
		{
			MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.InvalidMethodType.Error.txt"));//$NON-NLS-1$
			return false;
		}
		userAllowed = isAuthorized(m_MdFactory, objectStore, repos, methodType);
		// isAuthorized may already have reported a more specific message; the generic
		// not-authorized text is added after it.
		if (userAllowed == false)
		{
				
			if(methodType.equalsIgnoreCase("create"))
			{
				MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.UserNotAuthorized1.Error.txt"));//$NON-NLS-1$
			}
			else if(methodType.equalsIgnoreCase("register"))
			{
				MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.UserNotAuthorized2.Error.txt"));//$NON-NLS-1$
			}
			return false;
		}
	}
	catch (Exception e)
	{
		MetaUtility.MessageSet(m_MdFactory, e.getLocalizedMessage());
		return false;
	}

	// Validation can fill in defaults and rewrite the type, so it must run before the fields are
	// cleaned and read below.
	boolean ok = validateRepositoryData(repos);//returns msg
	if(!ok)return false;
    
    // If cleaning fails, the error is reported and nothing is created, so no null values are
    // written into repos.
    try
    {
	      repName = m_MdFactory.getOMIUtil().cleanStringForXML(repos.getName());
	      repDesc = m_MdFactory.getOMIUtil().cleanStringForXML(repos.getDesc());
	      repOptions = m_MdFactory.getOMIUtil().cleanStringForXML(repos.getOptions());
	      repEngine = m_MdFactory.getOMIUtil().cleanStringForXML(repos.getEngine());
	      repPath = m_MdFactory.getOMIUtil().cleanStringForXML(repos.getPath());
    }catch (RemoteException e) {
		String error = e.getLocalizedMessage();
		if(error!= null)MetaUtility.MessageSet(m_MdFactory, error);
		else e.printStackTrace();	
		return false;
	}
    

    // The cleaned values replace the originals so that the server status query and persist see the
    // same strings.
    repos.setName(repName);
    repos.setDesc(repDesc);
    repos.setOptions(repOptions);
    repos.setEngine(repEngine);
    repos.setPath(repPath);
    
    String existingReposId = null;
    try
    {
      // Gives a repository id when one is registered at the path, the marker "unknownpath" when
      // the server reports Exists="No", and null otherwise.
      existingReposId = doesRepositoryExistAtPath(repos);//properly checks for create & register
	  
    } catch(Exception e) {
	    
		MetaUtility.MessageSet(m_MdFactory, e.getMessage());
		return false;
    }

    // For create, a real id means the path is taken; the marker is accepted only when
    // m_createRepositoryPath is "Yes"; null lets creation go on.
    if(m_method.equalsIgnoreCase(MetaMgrMain.m_createMethod))
    {
    	if (existingReposId!=null)
    	{
    		if (!existingReposId.equalsIgnoreCase("unknownpath"))
    		{
    			MetaUtility.MessageSet(m_MdFactory, bundle.getString("MetaMgrMain.CreateRepository.RepositoryExists.Error.txt"));//$NON-NLS-1$
    			return false;
    		}
    		else if (!"Yes".equalsIgnoreCase(m_createRepositoryPath))
    		{
    			MetaUtility.MessageSet(m_MdFactory, bundle.getString("MetaMgrMain.CreateRepository.InvalidPath.Error.txt"));//$NON-NLS-1$
    			return false;
    		}
    	}
    }
    else if(m_method.equalsIgnoreCase(MetaMgrMain.m_registerMethod))
    {
    	// Register needs an existing repository at the path, and the lookup never returns the
    	// marker in register mode, so only null is checked.
    	if (existingReposId == null)
    	{
    		MetaUtility.MessageSet(m_MdFactory, bundle.getString("MetaMgrMain.RegisterRepository.NotFound.Error.txt"));//$NON-NLS-1$
    		return false;
    	}	
    }

    try{
      if(m_method.equalsIgnoreCase(MetaMgrMain.m_registerMethod)) {
    	MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.RegisterRepository.txt"));//$NON-NLS-1$  
      }
      else {
        MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.CreateRepository.txt"));//$NON-NLS-1$
      }
      // persist(true) is used only when path creation was allowed; a null flag or any other value
      // takes plain persist().
      if (m_createRepositoryPath != null){
		if (m_createRepositoryPath.equalsIgnoreCase("Yes")){
    		repos.persist(true);
    	}else{
    		repos.persist();
    	}
      }else repos.persist();
      // A project repository is linked to its owner only after it is persisted; if that fails,
      // associateIdentityToProjectRepos removes the repository again and this call returns false.
      if(repos.getType().equalsIgnoreCase("PROJECT")){
    	  if(associateIdentityToProjectRepos(objectStore, repos)==false) {
    		  return false;
    	  }
      }
      return true;
    }catch(Exception e){
	    
    	String error = e.getLocalizedMessage();
		if(error!= null)MetaUtility.MessageSet(m_MdFactory, error);
		else e.printStackTrace();
    	
    	repos = null;
    	return false;
    }
  }
  
/**
 * Decides from the connected identity's user class and the repository type, returning false or
 * throwing an exception that carries the message. Only the Unrestricted, Administrator and
 * Operator classes can pass; any other class falls through to false.
 */
private static boolean isAuthorized(MdFactory factory, MdObjectStore objectStore, Repository repos, String methodType) throws Exception
{
	RepositoryUtil.ConnectedIdentityInfo connUserInfo = null;
	try
	{
		// If the identity cannot be read the decision cannot be made, so the exception thrown
		// names create or register to match the request.
		connUserInfo = new RepositoryUtil.ConnectedIdentityInfo(factory);
	}
	catch(Exception e)
	{
		if(methodType.equalsIgnoreCase("create")){
			throw new Exception(bundle.getString("RepositoryInitializationUnableToDetermineAdminPermission1.Error.txt"));//$NON-NLS-1$	
		}
		else throw new Exception(bundle.getString("RepositoryInitializationUnableToDetermineAdminPermission2.Error.txt"));//$NON-NLS-1$
	}
	String repositoryType = repos.getType();
	
	//verify if valid per user class
	//Unrestricted users can initialize any repository, except a Foundation one unless the unrestricted status comes from the config file
	if(connUserInfo.m_UserClass.indexOf("Unrestricted")!=-1)
	{
		// A null source is treated like the config-file case, so Foundation is refused only when a
		// source is recorded and does not contain ConfigFile.
		if (connUserInfo.m_UnrestrictedSource!=null)
		{
			if(connUserInfo.m_UnrestrictedSource.indexOf("ConfigFile")!=-1)
				return true;
			else if(repositoryType.equalsIgnoreCase("Foundation"))return false;
			else return true;
		}
		else return true;	
	}
					
	// Past this point no user class may initialize a Foundation repository.
	if(repositoryType.equalsIgnoreCase("Foundation")){
	  return false;
	}
	// The Public identity group is rejected with an exception rather than false, so
	// createRepository reports this message instead of the generic one.
	if(connUserInfo.m_Name.equalsIgnoreCase("Public") && connUserInfo.m_Type.equalsIgnoreCase("IdentityGroup"))
		throw new Exception(bundle.getString("RepositoryInitialization.PublicUserNotAuthorizedToInitialize.Error.txt"));//$NON-NLS-1$
	//Administrators and operators are allowed to execute these commands
	if(connUserInfo.m_UserClass.indexOf("Administrator")!=-1 || connUserInfo.m_UserClass.indexOf("Operator")!=-1){
		if(repositoryType.equalsIgnoreCase("Custom")){
			try{
				// The return value is not used here; only an exception from this check stops
				// authorization for Custom.
				RepositoryUtil.isConnectedUserAuthorizedOnBIPService(factory);
			}catch(Exception e){throw e;}
		}
		else if(repositoryType.equalsIgnoreCase("Project")){
			try{
				//The connected user must also be authorized on the project owner's identity
				String projOwner = getProjectOwner();
				if (projOwner != null){
				  // Passing null as the repository id makes the lookup search the Foundation
				  // repository's identities.
				  IdentityReposPair projUser = getIdentityObjectfromOwnerName(objectStore, null, projOwner);
				  if (projUser != null) {
					Identity ident = projUser.getOwner();
					boolean allowed = RepositoryUtil.isConnectedUserAuthorizedOnIdentity(m_MdFactory, ident);
					if (allowed == false) {
					  MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.Identity.NotAuthorized.txt"));//$NON-NLS-1$
				    
					  return false;
					}	
				  } else {
					MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.ProjectOwnerNotFound.txt"));//$NON-NLS-1$
					
					return false;
				  }
				}else{
					MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.MissingProjectOwner.txt"));//$NON-NLS-1$
					
					return false;
				}
			}catch(Exception e){throw e;}
		} 
		// Administrators and Operators pass for any remaining type, and for Custom or Project once
		// the checks above succeed.
		return true;
	}
				
	return false;
}

/**
 * Queries the server status for the path, engine and options and parses the reply text by hand.
 * Connection and parsing failures leave as MdException; a missing server connection gives null,
 * which create treats as no repository and register as not found.
 */
private static String doesRepositoryExistAtPath(Repository repos)
throws com.ralnoro.metadata.remote.MdException
{
	String reposID = null;
	String exists = null;
	IServer serverConn = null;
	
	try
	{
		serverConn = RepositoryInitialization.MakeIServerConnection(m_MdFactory.getConnection().getCMRHandle());
	}
	catch (RemoteException re)
	{
		throw new com.ralnoro.metadata.remote.MdException(re);
	}
	
	if(serverConn == null)	
	{
		return null;
	}
	try
	{
	   // Status writes its reply into this CORBA holder's value field.
	   StringHolder output = new StringHolder();
		  
	   String path = repos.getPath();
	   String engine = repos.getEngine();
	   String options = repos.getOptions();
	   // Values are inserted as given; createRepository has already cleaned them for XML.
	   String input = 
		  new StringBuffer() 
		   .append("<ReposId Path=\"") 
		   .append(path) 
		   .append("\" Engine=\"")
		   .append(engine)
		   .append("\" Options=\"")
		   .append(options)
		   .append("\"/>") 
		   .toString();
	
	   serverConn.Status(input, output, "");
	   String outputStr = output.value;
	   // lastIndexOf takes the final ReposId attribute when the reply holds more than one.
	   int beginReposIdIndex = outputStr.lastIndexOf("ReposId=");
	   if (beginReposIdIndex == -1) 
	   {
		   return null;
	   }
	   // Skip the 8 characters of "ReposId=" so the index sits on the opening quote. For output
	   // ending in ReposId="A0000001.B2" the id is the text between this quote and the next double
	   // quote.
	   int beginQuoteIndex = beginReposIdIndex + 8;
					
	   // The search starts one past the opening quote to find the closing one; with no closing
	   // quote indexOf gives -1 and the difference below is negative.
	   int endQuoteIndex = outputStr.indexOf('"', beginQuoteIndex + 1);
	   
	   // A difference of 1 means ReposId="" and counts as no id: an opening quote at 20 and a
	   // closing quote at 21 give 1, so no substring is taken.
	   if (endQuoteIndex - beginQuoteIndex > 1) 
	   {
		   reposID = outputStr.substring(beginQuoteIndex + 1, endQuoteIndex);
		   return reposID;
	   }
	   else if (m_method.equalsIgnoreCase(MetaMgrMain.m_registerMethod))
	   {
		   return null;
	   }
	   else
	   {
		   // Unlike ReposId, Exists= is found by its first occurrence, and 7 skips its characters
		   // to land on the opening quote.
		   int beginExistsIndex = outputStr.indexOf("Exists=");
		   if (beginExistsIndex == -1) 
		   {
			   return null;
		   }
			beginQuoteIndex = beginExistsIndex + 7;
							
			endQuoteIndex = outputStr.indexOf('"', beginQuoteIndex + 1);
			
			if (endQuoteIndex - beginQuoteIndex > 1) 
			{
				exists = outputStr.substring(beginQuoteIndex + 1, endQuoteIndex);
			}
			else
				return null;
			// Only "No", in any case, yields the marker; every other value gives null, which
			// create accepts.
			if(exists.equalsIgnoreCase("No"))
			{
				reposID = "unknownpath";
				return reposID;
			}
			else
			    return null;
	   }
	   
	}
	catch (Exception e)
	{
		// Any failure in the query, including a null reply reaching lastIndexOf, leaves as
		// MdException.
		throw new com.ralnoro.metadata.remote.MdException(e);    
	}  
	}

/**
 * Turns the CMR handle into an IServer by duplicating the CORBA object reference and narrowing it.
 * A null handle gives null rather than an error; a failed narrow and any other exception leave as
 * MdException.
 */
protected static IServer MakeIServerConnection(IOMI OMRConnection)
 throws MdException
{

	try
	{
		if(OMRConnection == null) 
		{
			return null;
		}

		org.omg.CORBA.Object obj = OMRConnection._duplicate();
	
		IServer iServer = IServerHelper.narrow(obj);
		if (iServer == null)
			throw new com.ralnoro.metadata.remote.MdException("Unable to connect to server");
		   
		return iServer;
	}
	catch(Exception e)
	{
		throw new com.ralnoro.metadata.remote.MdException(e);
	}
}

  /**
    Initialize a repository

    @param repos The repository to initialize.

    @return true if successful, false otherwise

  **/
  public static boolean initializeRepository(Repository repos) {
	    
	String storeUsers = null;
	String usersPath = null;
    String reposId = null;
    boolean initResult = true;
    IOMI omiConnection = null;

    try {
	    omiConnection = m_MdFactory.getConnection().getCMRHandle();	    
        // The repository is found by name, so it must already be registered; a name with no id is
        // reported below as not found.
        reposId = RepositoryUtil.getReposIdForName(m_MdFactory, repos.getName());
        // Policy values are cleaned here so the comparison with the stored defaults below uses the
        // same form.
        storeUsers = (m_storeUserDefinitions != null) ? m_MdFactory.getOMIUtil().cleanStringForXML(m_storeUserDefinitions) : null;
        usersPath = (m_pathToUsersRootFolder != null) ? m_MdFactory.getOMIUtil().cleanStringForXML(m_pathToUsersRootFolder) : null;
        // Change management is switched on only for a repository that has an id and asks for it.
        if ((reposId != null) && repos.getIsChangeManaged()){
          RepositoryUtil.setChangeManaged(m_MdFactory, reposId);
        }
    } catch(Exception e) {
    	
  		String error = e.getLocalizedMessage();
  		if(error!= null)MetaUtility.MessageSet(m_MdFactory, error);
  		else e.printStackTrace();
  		return false;
  	}

    
    if(reposId!=null)
    {
	  // The property query below reads the repository through this FQID.
	  repos.setFQID(reposId);
	  MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.InitializingRepository.txt"));//$NON-NLS-1$
      // Project repositories use their own wizard; Foundation and Custom use the general one.
      if(repos.getType().equalsIgnoreCase("PROJECT")){
	    initResult = NewProjectReposWizard.initializeProjectRepository(m_MdFactory, repos);
      } else {
    	initResult = NewReposWizard.initializeRepository(m_MdFactory, repos);
      }
      // Policies are written only after a successful wizard run and only for Foundation and Custom
      // types.
      if (initResult && (repos.getType().equalsIgnoreCase("FOUNDATION") || repos.getType().equalsIgnoreCase("CUSTOM"))) {
        try{
	      // flags and options are passed unchanged to getMetadataObjectsSubset; the XMLSELECT
	      // filter limits the Property objects to the two policy names.
	      int flags = 268435840;
	      String options = "<XMLSELECT search=\"@Name = 'Store User Definitions' OR @Name = 'Path to Users Root Folder'\"/>";
	      MdObjectStore store = m_MdFactory.createObjectStore();
	      try {
	      List policiesList = m_MdFactory.getOMIUtil().getMetadataObjectsSubset(store, repos.getFQID(), "Property", flags, options, false);
	      Property propertyPathToRoot = null;
	      Property propertyStoreUsers = null;
	      // If a policy name occurs more than once, the last match is kept.
	      for(int i=0; i<policiesList.size();i++) {
            Property policy = (Property)policiesList.get(i);
            if (policy.getPropertyName().equals("Store User Definitions")){
		      propertyStoreUsers = policy;	
            } else if(policy.getPropertyName().equals("Path to Users Root Folder")){
		      propertyPathToRoot = policy;
            }
	      }
	      // Tracks whether either default changed, so the store is committed only when there is
	      // something to write.
	      boolean commitOutstandingChanges = false;
	      // A policy is updated only when a value was set, the property was found and its default
	      // differs; an equal default writes nothing.
	      if ((storeUsers != null) && (propertyStoreUsers != null) && !storeUsers.equals(propertyStoreUsers.getDefaultValue())){
	        propertyStoreUsers.setDefaultValue(storeUsers);
	        commitOutstandingChanges = true;
	      }
	      if ((usersPath != null) && (propertyPathToRoot != null) && !usersPath.equals(propertyPathToRoot.getDefaultValue())) {
	        propertyPathToRoot.setDefaultValue(usersPath);
	        commitOutstandingChanges = true;
	      }
		  // The finally below disposes store also when the query or the commit throws.
		  if (commitOutstandingChanges) store.updatedMetadataAll();
	      } finally {
		  store.dispose();
	      }
        } catch(MdException e) {
        	
      	  // An MdException with an empty message prints its stack trace; otherwise the message is
      	  // shown through MessageUtil.
      	  if(e.getMessage().length() > 0)
      	  MessageUtil.displayMessage(e.getMessage());
      	  else e.printStackTrace();

         	  initResult = false;
          } catch(RemoteException e) {
		        
      		String error = e.getLocalizedMessage();
      		if(error != null)MetaUtility.MessageSet(m_MdFactory, error);
      		else e.printStackTrace();
  	
      		initResult = false;
      	  }

        // The Foundation refresh sits outside the try, so it runs even when the policy update
        // failed; it uses the handle taken at the start.
        if (repos.getType().equalsIgnoreCase("FOUNDATION") && (omiConnection != null)) {
          refreshServer(omiConnection);
        }
      }
    } else {
      MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.ReposNotFound.txt"));//$NON-NLS-1$
      initResult = false;
    }
    return initResult;

  }

  /**
   * Links the persisted project repository to its owner's Person identity, searched among that
   * repository's own identities. On an unknown owner or a failed link it reports the error and
   * deletes the repository with flag 0x00000020. A null owner returns false without a message; for
   * project repositories validateDependentRepositoryData rejects that case before persist.
   */
  private static boolean associateIdentityToProjectRepos(MdObjectStore objectStore, Repository repos) throws Exception
  {
	String reposId = repos.getFQID();
	String projOwner = getProjectOwner();
	if (projOwner != null)
	{
		IdentityReposPair projUser = getIdentityObjectfromOwnerName(objectStore, reposId, projOwner);
		if (projUser != null)
		{
			try
			{
				RepositoryUtil.associateIdentityToProjectRepos(m_MdFactory, reposId, projUser.getOwner());			
				return true;
			}
			catch (Exception e)
			{
				MetaUtility.MessageSet(m_MdFactory, bundle.formatString("RepositoryInitialization.AssociateIdentitytoProjectFailed.Error.txt", e.getMessage()));//$NON-NLS-1$
				repos.deleteRepository(repos.getName(), reposId, 0x00000020);
				
				return false;
			}
		}
		else 
		{
			MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.ProjectOwnerNotFound2.txt"));//$NON-NLS-1$
		    repos.deleteRepository(repos.getName(), reposId, 0x00000020);

			return false;
		}
	}
	return false;
  }
  
  /**
   * Finds the first Person whose name equals projectOwner exactly, case included, in the given
   * repository, or in the first Foundation repository when reposId is null. Gives null when the
   * owner is null, no Foundation repository exists, no Person matches or any lookup throws. Errors
   * are printed and not passed on, so callers cannot tell a failure from an absent owner.
   */
  private static IdentityReposPair getIdentityObjectfromOwnerName(MdObjectStore objectStore, String reposId, String projectOwner) throws Exception
  {
	IdentityReposPair projUser = null;
	if (projectOwner != null)
	{
		try{
			if(reposId == null)//No repository given: look the owner up in the Foundation repository
			{
				Repository repos = null;
				Repository[] repositories = Repository.getRepositories(m_MdFactory);
				for(int j = 0; j<repositories.length; j++)
				{
					if(repositories[j].getType().equalsIgnoreCase("FOUNDATION"))
					{
						repos = repositories[j];
						break;
					}
				}

				if(repos == null)return projUser;
				reposId = repos.getFQID();
			}

			Vector tempIdList = RepositoryUtil.getIdentityObjects(objectStore, m_MdFactory, reposId);
			for (int j = 0; j < tempIdList.size(); j++)
			{
				IdentityReposPair obj = (IdentityReposPair) tempIdList.get(j);
				CMetadata cmObj = obj.getOwner();

				// Only Person identities can match; an identity of another kind with the same name
				// is skipped.
				if (cmObj instanceof Person) 
				{
					if (cmObj.getName().equals(projectOwner)) 
					{
						// The pair records the repository actually searched, which is the
						// Foundation id when none was given.
						projUser = new IdentityReposPair((Identity)cmObj, reposId);
						break;//once the object is found, no need to move foward.
					}
				}
			}
    	}catch (Exception e){
    		e.printStackTrace();
    	}
	}
	return projUser;
  }
 
  /**
   * Order matters: the Foundation check fills in a default name and path before the common check
   * requires them. Each check reports its own message, so this method only passes on the first
   * false.
   */
  private static boolean validateRepositoryData(Repository repos){
	  
	  String rType = repos.getType();
	  if (rType == null || rType.length() == 0){
	    MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.MissingReposType.txt"));//$NON-NLS-1$

	    return false;
	  }
	  if(repos.getType().equalsIgnoreCase("FOUNDATION")){
		boolean okfoundation = validateFoundationRepositoryData(repos);
	    if (!okfoundation){
	      return false;
	    }
	  }
	  if(repos.getType().equalsIgnoreCase("PROJECT") ||repos.getType().equalsIgnoreCase("CUSTOM")){
		boolean okdependent = validateDependentRepositoryData(repos);
	    if (!okdependent){
	      return false;
	    }
	  }
	  boolean okcommon = validateCommonRepositoryData(repos);
	  if (!okcommon){
	    return false;
	  }
	  return true;    
  }
  
  /**
   * Fills defaults and refuses a second Foundation repository. If the repository list cannot be
   * read, the error is reported but validation still passes as if no Foundation existed.
   */
  private static boolean validateFoundationRepositoryData(Repository repos){
	  
	  String rName = repos.getName();
	  if ( rName == null || rName.length() == 0){
	    repos.setName("Foundation");
	  }
	  if (repos.getEngine().equalsIgnoreCase("BASE")){
	    if ((repos.getPath() == null) || (repos.getPath().length() == 0)) 
	    	repos.setPath("MetadataRepositories/Foundation");
	  }
	  boolean foundationExists = false;
	  Repository[] reposArray = null;  
	  try {
	    reposArray = Repository.getRepositories(m_MdFactory);
	  }catch(Exception e) {
			    
		String strMessage = e.getMessage();
		if(strMessage != null)MetaUtility.MessageSet(m_MdFactory, strMessage);
		else e.printStackTrace();
	  }
	  if((reposArray != null) && (reposArray.length != 0))
	  {
	    int repcount = reposArray.length;
	    
	    // Any existing repository of type FOUNDATION, in any case, makes this one a duplicate.
	    for (int i=0; ((i < repcount) && (foundationExists==false)) ; i++){
		  Repository rep = reposArray[i];
		  String rType = rep.getType();
		  if (rType.equalsIgnoreCase("FOUNDATION"))
		  {
			 foundationExists = true;
			 MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.DuplicateFoundationError.txt"));//$NON-NLS-1$
			 return false;
		  }
	    }
	  }
	  return true;
  }
  
  /**
   * Custom repositories have nothing extra to check here and always pass.
   */
  private static boolean validateDependentRepositoryData(Repository repos){
    if(repos.getType().equalsIgnoreCase("PROJECT")){
      //Project repositories are never change managed
      repos.setIsChangeManaged(false);
      
  		String projOwner = getProjectOwner();
		// An empty owner name counts as missing, the same as null.
		if (projOwner == null || projOwner.length() == 0){
		  MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.MissingProjectOwner.txt"));//$NON-NLS-1$
		  return false;
		}
    }
    return true;
  }

  /**
   * Repeats the type check so it holds on its own, then rewrites the type in upper case, for
   * example "project" becomes "PROJECT", so a passing repository always carries one of the three
   * upper-case forms.
   */
  private static boolean validateCommonRepositoryData(Repository repos){
	  
    String repType = repos.getType();
    if (repType == null || repType.length() == 0){
      MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.MissingReposType.txt"));//$NON-NLS-1$

      return false;
    }
    
    if (repType.equalsIgnoreCase("FOUNDATION"))
    	repos.setType("FOUNDATION");
    else if (repType.equalsIgnoreCase("CUSTOM"))
    	repos.setType("CUSTOM");
    else if (repType.equalsIgnoreCase("PROJECT"))
    	repos.setType("PROJECT");
    else
    {
      MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.InvalidReposType.txt"));//$NON-NLS-1$

      return false;
    }
    String rName = repos.getName();
    if ( rName == null || rName.length() == 0){
      MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.MissingReposName.txt"));//$NON-NLS-1$

      return false;
    }else{
		// Name rules depend on the type and are left to RepositoryUtil; a rejected name is quoted
		// in the message.
		boolean valid = RepositoryUtil.validateRepositoryName(m_MdFactory, rName, repType);
		if (!valid)
		{
			MetaUtility.MessageSet(m_MdFactory, bundle.formatString("RepositoryInitialization.InvalidReposName.txt", rName));//$NON-NLS-1$
			return false;
		}
    }
    
    // Only the BASE engine is accepted and it needs a path: a BASE repository without one gets the
    // path message, any other engine the engine message.
    if ((repos.getPath() == null || repos.getPath().length() == 0) && (repos.getEngine().equalsIgnoreCase("BASE")))
    {
    	MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.RequiredPath.txt"));//$NON-NLS-1$
		return false;
    }
    else if (!repos.getEngine().equalsIgnoreCase("BASE"))
    {
    	MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.InvalidEngine2.txt"));//$NON-NLS-1$
		return false;   	
    }
    else
    {
 	 	    // Access modes 0 and 1 are allowed for every type, 2 and 3 for all but Foundation; any
 	 	    // other value is rejected, with a Foundation-specific message for Foundation.
 	 	    switch (repos.getExtendedAccess())
 		 	{
 				case 0:
 					break;
 				case 1:
 					break;
 				case 2:
 				case 3:
 					if (repos.getType().equalsIgnoreCase("FOUNDATION"))
 					{
 						MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.InvalidAccessMode2.txt"));//$NON-NLS-1$
 						return false;
 				    }
 					break;
 				default:
 					if (repos.getType().equalsIgnoreCase("FOUNDATION"))
 					{
 						MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.InvalidAccessMode2.txt"));//$NON-NLS-1$
 					}
 					else
 					    MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryInitialization.InvalidAccessMode.txt"));//$NON-NLS-1$
 					return false;
 			}
    }
    return true;
  }

  /**
     * Get local metadata server      
     * Refresh the local metadata server using OMI calls
     */

  private static void refreshServer(IOMI omiConnection){
	  
    // get the server connection, then pause, refresh and resume the server
    boolean paused = false;
    try {
      // The server handle is kept in the static m_server so the finally block can reach it.
      m_server = m_MdFactory.getConnection().MakeIServerConnection(omiConnection);
      m_server.Pause(""); 
      // paused turns true right after Pause succeeds and false only after Resume succeeds, so a
      // failure in Refresh or Resume leaves it true.
      paused = true;
	  m_server.Refresh(""); 
      m_server.Resume(""); 
      paused = false;
    } catch (Exception exc) {
    	
  		String error = exc.getMessage();
  		MetaUtility.MessageSet(m_MdFactory, error);
    } finally {
      // Resumes the server if the sequence stopped while it was paused, so a failed refresh does
      // not leave it paused; a Resume that already failed once is tried again here.
      if(paused) {
        try {
    	  m_server.Resume(""); 
        } catch (Exception exc) {
        	
      		String error = exc.getMessage();
      		MetaUtility.MessageSet(m_MdFactory, error);
        }
      }
    }
  }
}//class RepositoryInitialization
