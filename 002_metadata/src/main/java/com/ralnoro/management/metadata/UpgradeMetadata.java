/*
 * Upgrades every metadata repository that the factory reports and returns the outcome as an
 * UpgradeResult that carries the log file name. upgradeRepositoryMetadata puts foundation
 * repositories first. It stops before changing anything if a repository's format version differs
 * from the server's major model version, or if the user is not unrestricted. Each repository then
 * passes through a chain of level blocks; each block does its work and advances the level string
 * to the next one. Shared post-steps follow, and a breadcrumb record of the level reached is
 * written only when that repository had no problem. The private helpers wrap RepositoryUtil,
 * UpgradeUtility and PrototypeWizard calls with logging, using the static factory and connection
 * that the constructor sets.
 */
package com.ralnoro.management.metadata;

import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.meta.SASOMI.IServer;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdOMRConnection;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.SecurityRuleScheme;
import com.ralnoro.workspace.Repository;
import com.ralnoro.workspace.WAdminResource;
import com.ralnoro.workspace.mgmt.RepositoryUtil;
import com.ralnoro.workspace.mgmt.visuals.PrototypeUtil;
import com.ralnoro.workspace.mgmt.visuals.PrototypeWizard;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * The constructor must run before any method here, because every helper reads m_MdFactory, and
 * batchRefreshServer also reads m_metadataWorkspace and m_omiConnection, all of which the
 * constructor sets.
 */
public class UpgradeMetadata {
	
	/**
	 * All log text is looked up by key in this bundle, so any new message used below needs a
	 * matching key in the bundle's resources.
	 */
	protected static WAdminResource bundle = new WAdminResource(UpgradeMetadata.class);
	
	/**
	 * Static, so constructing a second instance replaces the factory seen by every existing
	 * instance as well.
	 */
	protected static MdFactory m_MdFactory;
	/**
	 * Static like the factory; it is reassigned only when a constructor's getConnection call
	 * succeeds.
	 */
	protected static MdOMRConnection m_metadataWorkspace;
	/**
	 * Handle taken from the connection; batchRefreshServer passes it to MakeIServerConnection. It
	 * stays null when the constructor's connection attempt throws.
	 */
	protected IOMI m_omiConnection;
	
	/**
	 * Obtained by class name in the constructor; every method logs through it.
	 */
	private Log _log = null;
	/**
	 * Copied into each UpgradeResult so the caller can point the user at the log.
	 */
	private String _logFileName = null;
	/**
	 * Set by hasPreAssignedLibraries, upgradeInheritanceRules and the multi-foundation identity
	 * group branch. Nothing here clears it, so once set on an instance it makes later runs on the
	 * same instance end as Warning instead of Success.
	 */
	private boolean warning = false;

	/**
	 * Stores the factory in the shared static field, opens the log, then connects. A
	 * RemoteException is only logged, so construction always completes, even when no connection or
	 * OMI handle was obtained.
	 */
	public UpgradeMetadata( MdFactory m_Factory) {
		m_MdFactory = m_Factory;
		// The log is opened before the connection attempt, so a RemoteException there can be
		// logged.
		_log = Log.getInstance(UpgradeMetadata.class.getName());
		// Read once here and reused for every result this instance returns.
		_logFileName = _log.getLogFileName();
		try {
			m_metadataWorkspace = m_MdFactory.getConnection();
			m_omiConnection = m_metadataWorkspace.getCMRHandle();
		} catch (RemoteException re) {
			handleRemoteException(re);
		}
		
	}
	
	/**
	 * Every exception and OutOfMemoryError is caught and mapped to UpgradeResult.Failure, so
	 * callers only need to inspect the returned result's method result and already-up-to-date
	 * flag.
	 */
	public UpgradeResult upgradeRepositoryMetadata()  {
        // Filled by the discovery loop below and never null after that point.
        List updateList = null;
        boolean upgradeInheritance = false;
        boolean problem = false;
        boolean failure = false;
        boolean nonFoundationFailure = false;
        boolean updateResourceTemplates = false;
        boolean updateTypeDefinitions = false;
        boolean updatePublicObjects = false;
        boolean updatedBipTree = false;
        // Declared outside the repository loop and never reset there, so once one repository sets
        // it, every later repository in the list also gets the admin ACT applied.
        boolean applyAdminACT = false;
		UpgradeResult result = new UpgradeResult();
		int fixpack7FoundationsUpgraded = 0;
		// Set first so that even the early returns below carry the log file name.
		result.setLogFileName( this._logFileName);
		_log.info(bundle.getString("UpgradeMetadata.Start.txt"));
		try {
            // These flags start true and are never set false, so the type dictionary, public type
            // version and resource template post-steps run for every repository whatever its
            // level. The later assignments in the level blocks leave them unchanged in effect.
            updateTypeDefinitions = true;
            updateResourceTemplates = true;
            updatePublicObjects = true; 

            // Because this is true from the start, the inheritance rule step after the level
            // blocks runs for every foundation repository.
            upgradeInheritance = true;
           
            //Get the list of repositories that need to be updated
            //The foundation repositories are always first in the list, followed by the other repositories
            int numFoundations = 0;
            updateList = new ArrayList(0);
            // Any exception from repository discovery reaches the outer catch and yields Failure.
            Repository[] lRepos =  Repository.getRepositories(m_MdFactory); 
                        
       
            for (int x = 0; x < lRepos.length; x++) {
                  Repository iRepos = lRepos[x];

                  if (iRepos.getType().equalsIgnoreCase("FOUNDATION")) {
                	  numFoundations++;
                	  // Inserting at index numFoundations-1 keeps foundations in discovery order
                	  // ahead of all other types. For example, discovery order Custom A,
                	  // Foundation F1, Project P, Foundation F2 builds [F1, A], then [F1, A, P],
                	  // then [F1, F2, A, P].
                	  updateList.add(numFoundations-1, lRepos[x]);
                	  
                  } else {
                      updateList.add(lRepos[x]);
                  }

            }
            
            // Only the part before the first dot is compared, so "12" and "12.5" both give server
            // model version 12.
            String serverModelVerStr = m_MdFactory.getConnection().getServerModelVersion();
            int dotIndex = serverModelVerStr.indexOf('.');
            int serverModelVersion;
            if (dotIndex == -1)
            {
            	// Integer.valueOf throws NumberFormatException for a non-numeric version; the
            	// outer catch turns that into Failure.
            	serverModelVersion = Integer.valueOf(serverModelVerStr);
            }
            else
            {
            	String serverModelshortStr = serverModelVerStr.substring(0,dotIndex);
            	// For "12.5", dotIndex is 2, the substring is "12", and the version is 12.
            	serverModelVersion = Integer.valueOf(serverModelshortStr);
            }
         
            //Every repository to update must have the repository format version of the server
            if (updateList.size() > 0) {
                  for (int i=0;i<updateList.size();i++){
                        Repository repos = (Repository)updateList.get(i);
                        // Every repository is checked before any is changed. For example, a server
                        // at 12 and one repository at format 11 logs two errors and returns
                        // Failure, leaving all repositories untouched.
                        int reposModelVersion = RepositoryUtil.getRepositoryFormatVersion(m_MdFactory,repos.getFQID());
                        if (reposModelVersion != serverModelVersion) {
                            _log.error(bundle.formatString("UpgradeMetadata.RepositoryUpgradeRequired.Error.Msg1.txt", 
                                    repos.getName(),repos.getFQID()));
                            _log.error(bundle.getString("UpgradeMetadata.RepositoryUpgradeRequired.Error.Msg2.txt"));
                            result.setMethodResult(UpgradeResult.Failure);
                            // Returns on the first mismatch, so later repositories are not checked
                            // or reported.
                            return result;
                        }
                  }//end of for loop
            }//end of if
            // The list cannot be null here; an empty list means discovery found no repositories,
            // which is reported as Success with the already-up-to-date flag.
            if (updateList==null || updateList.size() <= 0) {
        		_log.info(bundle.getString("UpgradeMetadata.UpToDate.txt"));
				result.setMethodResult(UpgradeResult.Success);
				result.setAlreadyUpToDate(true);
				return result;
            } 	else {
                  // Check if the current user is Unrestricted
                  if (!MetaUtility.isUnrestricted(m_MdFactory)) {
            		  // The unrestricted-user check runs only after the version check and only
            		  // when there is something to upgrade, and it fails the run before any
            		  // repository is touched.
            		  _log.error(bundle.getString("UpgradeMetadata.UserNotUnrestricted.error.txt"));
            		  result.setMethodResult(UpgradeResult.Failure);
            		  return result;
                  }
           } // End else if no updates are required
            
            // The loop stops after the repository that sets failure. Only a foundation repository
            // with a problem sets it, and because foundations come first, no non-foundation
            // repository is upgraded after a foundation problem.
            for (int i = 0; i < updateList.size() && !failure; i++) {       
                // problem and createdReposAct are per-repository; problem decides which later
                // steps run and whether the breadcrumb is written.
                problem = false; 
                boolean createdReposAct = false;  //used to check if the ACT was created in this upgrade
                updatedBipTree = false;           //used to make sure we only update the bip tree once

                Repository repos = (Repository)updateList.get(i);
                String type = repos.getType();  //repository type
                // Defaults used when the level cannot be read because of a RemoteException, which
                // makes the repository be treated as 9.1.0.
                String currentlevel = "9.1.0";
                String currentRelease = "9.1";
                String currentFixpack = "0"; 
                // Any exception from this try, including those rethrown by upgradeto92ACTs,
                // upgradeFoundationBIPTree, upgradeCustomBIPTree and upgradeto92GenericTemplates,
                // reaches the catch at the end of the loop body.
                try {
                	// Get the current repository upgrade level from the metadata
                	// model version object
        			try {
        				currentRelease = RepositoryUtil.getCurrentRepositoryUpgradeLevel( m_MdFactory, repos.getFQID(), "RELEASE");
        				currentFixpack = RepositoryUtil.getCurrentRepositoryUpgradeLevel( m_MdFactory, repos.getFQID(), "FIXPACK");

        				currentlevel = currentRelease + "." + currentFixpack;    	
        			} 
        			catch (MdException e) {
        				_log.error(bundle.formatString("UpgradeMetadata.GettingUpgradeLevel.Error.txt", repos.getFQID(), e.getMessage()));
                        // The repository is skipped without setting problem, so it counts neither
                        // as a foundation failure nor as a non-foundation failure.
                        continue;
                    } catch (RemoteException re) {
                       // Only logged; processing continues with whatever release and fixpack were
                       // read, or with the 9.1.0 default if the first read failed.
                       handleRemoteException(re);
                    }

                _log.info(bundle.formatString("UpgradeMetadata.UpgradeRepositoryInfo.fmt.txt", 
                		repos.getType(), repos.getName(), repos.getFQID(), currentlevel));
                //These are the List of versions for 9.1. They should stay in this if statement
                if (!problem && (currentlevel.equals("9.1.0") || currentlevel.equals("9.1.2.1") || 
                		currentlevel.equals("9.1.3.2") || 
                		currentlevel.equals("9.1.3.3") ||
                		currentlevel.equals("9.1.3.4") ||
                		currentlevel.equals("9.1.3.5")
                        )) {
                     if (type.equalsIgnoreCase("FOUNDATION")) {
                    	 upgradeInheritance = true;
                         updateResourceTemplates = true;
                                
                   			// A pre-assigned library only produces a warning and sets the warning
                   			// flag; the upgrade of this repository goes on.
                   			if (hasPreAssignedLibraries(repos))
                   			{
                				_log.warn(bundle.getString("UpgradeMetadata.PreAssignedLibraryFound.warning.txt"));
                                warning = true;                          
                                                  
                            }
                    		_log.info(bundle.getString("UpgradeMetadata.FoundationPermissions.txt"));
                                 
                            // Runs for each foundation repository at a 9.1 level; its return code
                            // is not examined on this path.
                            RepositoryUtil.createDefaultPermissions(m_MdFactory,repos.getFQID());
            		} //handle different type
                            
                            
                    if (RepositoryUtil.defaultRepositoryACTExists(m_MdFactory,repos.getFQID()) == false) {
            			_log.warn(bundle.formatString("UpgradeMetadata.MissingACT.Info.txt", 
            			repos.getName(), repos.getFQID()));
            			createdReposAct = RepositoryUtil.createRepositoryACTs(m_MdFactory,repos);
            		}
                       	    
                    
                    // update current release and fixpack to 9.2.0.6  
            		currentRelease = "9.2.0";
            		currentFixpack = "6";
            		currentlevel = currentRelease + "." + currentFixpack;
                    

                } // check if current level is a 9.1 level

                //update metadata at 9.2 level
                if (!problem && currentlevel.equals("9.2.0.6")) {
                    if (type.equalsIgnoreCase("FOUNDATION")) {
                         upgradeInheritance = true;
                        //The creation of default identity groups is only done once, even if there are multiple foundation repositories                    	       
                		if (fixpack7FoundationsUpgraded == 0) {
                    		// Because foundations are first in the list, the first foundation
                    		// reaching this block is the one that creates the groups. A non-zero
                    		// return code marks a problem and stops its remaining level blocks.
                    		int rc = RepositoryUtil.createDefaultIdentityGroups(m_MdFactory, repos.getFQID());
                    		if(rc!=0) {
                    			_log.error(bundle.formatString("UpgradeMetadata.AddIdentityGroups.Error.txt", new Integer(rc)));
                    			problem = true;
                    		}
                		} else {
                           _log.warn(bundle.formatString("UpgradeMetadata.AddIdentityGroupsMultiFoundation.Warn.txt",repos.getName()));
                           warning = true;
                		}
                		// Incremented even when group creation failed, so a failure in the first
                		// foundation still stops later foundations from creating groups.
                		fixpack7FoundationsUpgraded++;

                   }//handle different type     

                    
            		// update current release and fixpack to 9.2.0.7  
            		currentRelease = "9.2.0";
            		currentFixpack = "7";
            		currentlevel = currentRelease + "." + currentFixpack;

                }//updates for 9.2.0.7   
                
                //update policies - check if current level is 9.2.0.7
                if ( !problem && currentlevel.equals("9.2.0.7")) {
                	if (type.equalsIgnoreCase("FOUNDATION")) {
                		_log.info(bundle.getString("UpgradeMetadata.AddDefaultPolicies.txt")); 
                		int rc = RepositoryUtil.upgradeToDefaultPolicies(m_MdFactory, repos.getFQID());       //add default policies
                		if(rc!=0) {
                			_log.error(bundle.formatString("UpgradeMetadata.AddPolicies.Error.txt", new Integer(rc)));
                			problem = true;
                		}
                	}
                	upgradeInheritance = true;
                	updateResourceTemplates = true;

               	// update current release and fixpack to 9.2.0.8  
           		currentRelease = "9.2.0";
           		currentFixpack = "8";
           		currentlevel = currentRelease + "." + currentFixpack;

                }//updates for 9.2.0.8   
         
                if ( !problem && currentlevel.equals("9.2.0.8")) { 

                    updateResourceTemplates = true;
                    updateTypeDefinitions = true;
                    updatePublicObjects = true;
                    applyAdminACT = true;        
                    // upgradeFoundationBIPTree, upgradeCustomBIPTree and upgradeto92ACTs rethrow
                    // their failures instead of setting problem, so a failure in this block ends
                    // the repository through the catch at the end of the loop.
                    if (type.equalsIgnoreCase("Foundation")) {                    
                        _log.info(bundle.getString("UpgradeMetadata.AddIdentityGroups.txt"));
                        int rc = RepositoryUtil.createDefaultIdentityGroups(m_MdFactory, repos.getFQID());
                        if(rc!=0) {
                        	_log.error(bundle.formatString("UpgradeMetadata.AddIdentityGroups.Error.txt", new Integer(rc)));
                        	problem = true;
                        }

                		upgradeFoundationBIPTree(repos);
                		updatedBipTree = true;
                    }
                    else  if (type.equalsIgnoreCase("Custom")) {
                        // Repository types other than foundation and custom get no BIP tree
                        // upgrade here, but still get the ACT upgrade below.
                        upgradeCustomBIPTree(repos);
                    }

                    
                	//Update the default repository ACT
                	upgradeto92ACTs(repos);

               	// update current release and fixpack to 9.2.0.9  
           		currentRelease = "9.2.0";
           		currentFixpack = "9";
           		currentlevel = currentRelease + "." + currentFixpack;

                }//updates for 9.2.0.9   
                
                if ( !problem && currentlevel.equals("9.2.0.9")) {
 
                	// update current release and fixpack to 9.2.0.10  
                	currentRelease = "9.2.0";
                	currentFixpack = "10";
                	currentlevel = currentRelease + "." + currentFixpack;
                	
                	//update the resource templates
                	updateResourceTemplates = true;
                	updateTypeDefinitions = true;
                    updatePublicObjects = true;
                    applyAdminACT = true;        
                    
                }//updates for 9.2.0.10
                
                // The two foundation steps are in separate try blocks, so the folder documents
                // upgrade still runs when the users folder property upgrade fails.
                if ( !problem && currentlevel.equals("9.2.0.10")) {
                	//update the resource templates
                	updateResourceTemplates = true;
                	updateTypeDefinitions = true;
                    updatePublicObjects = true;
                    
                    if (type.equalsIgnoreCase("FOUNDATION")) {
                    	try {
                      		// The UpgradeUtility calls used in these blocks return true when they
                      		// found errors, so true marks a problem.
                      		boolean errors = UpgradeUtility.upgradeUsersFolderProperty(m_MdFactory, repos);
                        	if (errors) {
                        		problem = true;
                        	}
                		} catch (Exception e) {
                			_log.error(bundle.formatString("UpgradeMetadata.UpgradeUsersFolderProperty.Error.txt", e.getMessage()));
                			problem = true;
                		}
                		
                    	try {
                      		boolean errors = UpgradeUtility.upgradeFolderDocuments(m_MdFactory, repos);
                        	if (errors) {
                        		problem = true;
                        	}
                		} catch (Exception e) {
                			_log.error(bundle.formatString("UpgradeMetadata.UpgradeFolderDocuments.Error.txt", e.getMessage()));
                			problem = true;
                		}
                    }
                   
                    // update current release and fixpack to 9.2.0.11  
                    currentRelease = "9.2.0";
                    currentFixpack = "11";
                    currentlevel = currentRelease + "." + currentFixpack;
                    
                }//updates for 9.2.0.11
                
                // Both steps here run for every repository type, each in its own try, so one
                // failing does not stop the other.
                if ( !problem && currentlevel.equals("9.2.0.11")) {
                	//update the resource templates
                	updateResourceTemplates = true;
                	updateTypeDefinitions = true;
                    updatePublicObjects = true;
           
                    upgradeInheritance = true;
                     
                    try {
                    	boolean errors = UpgradeUtility.upgradePublicNotes(m_MdFactory, repos);
                    	if (errors) {
                    		problem = true;
                    	}
                    } catch (Exception e) {
                    	_log.error(bundle.formatString("UpgradeMetadata.UpgradePublicNotes.Error.txt", e.getMessage()));
                    	problem = true;
                    }
                    
                    try {
                      	boolean errors = UpgradeUtility.upgradeResponsibleParty(m_MdFactory, repos);
                        if (errors) {
                        	problem = true;
                        }
                    } catch (Exception e) {
                    	_log.error(bundle.formatString("UpgradeMetadata.UpgradeResponsibleParty.Error.txt", e.getMessage()));
                    	problem = true;
                    }                    

                    // update current release and fixpack to 9.2.0.12  
                    currentRelease = "9.2.0";
                    currentFixpack = "12";
                    currentlevel = currentRelease + "." + currentFixpack;
                    
                }//updates for 9.2.0.12
                
                if ( !problem && currentlevel.equals("9.2.0.12")) {

                	//update the resource templates
                	updateResourceTemplates = true;
                	updateTypeDefinitions = true;
                    updatePublicObjects = true;
                    
                    if (type.equalsIgnoreCase("FOUNDATION")) {
            			_log.info(bundle.getString("UpgradeMetadata.FoundationPermissions.txt"));
                         
            			// Here a non-zero return code from default permission creation is a
            			// problem, ending the level chain for this foundation.
            			int rc = RepositoryUtil.createDefaultPermissions(m_MdFactory,repos.getFQID());
            			if(rc!=0) {
            				_log.error(bundle.formatString("UpgradeMetadata.CreatingDefaultPermissions.Error.txt", new Integer(rc)));
    						problem = true;
    					}
                    }
                    
                    try {
                      	boolean errors = UpgradeUtility.updateMetadataServerClassId(m_MdFactory, repos);
                        if (errors) {
                        	problem = true;
                        }
                    } catch (Exception e) {
                    	_log.error(bundle.formatString("UpgradeMetadata.UpgradeMSClassIdentifier.Error.txt", e.getMessage()));
                    	problem = true;
                    }
                    
                    // Repositories of type PROJECT are excluded from the admin permission cleanup;
                    // every other type gets it.
                    if (!type.equalsIgnoreCase("PROJECT")) {
                        try {
                          	// Only an exception counts as a failure here; the call has no result
                          	// to check.
                          	UpgradeUtility.adminMetadataPermissionCleanup(m_MdFactory, repos);
                        } catch (Exception e) {
                        	_log.error(bundle.formatString("UpgradeMetadata.AdminMetadataCleanup.Error.txt", e.getMessage()));
                        	problem = true;
                        }
                    }
                    

                    // update current release and fixpack to 9.2.0.13  
                    currentRelease = "9.2.0";
                    currentFixpack = "13";
                    currentlevel = currentRelease + "." + currentFixpack;
                    
                }//updates for 9.2.0.13
                
                if ( !problem && currentlevel.equals("9.2.0.13")) {

                	//update the resource templates
                	updateResourceTemplates = true;
                	updateTypeDefinitions = true;
                    updatePublicObjects = true;
                    
                    if (type.equalsIgnoreCase("FOUNDATION")) {

                    	try {
                           	// A missing channels folder only logs a warning and does not set the
                           	// warning flag, while missing tree types below is a problem.
                           	boolean setPermission = RepositoryUtil.setChannelsFolderPermissioninBIPTree(m_MdFactory, repos);
                    		if (!(setPermission)){
            					_log.warn(bundle.getString("UpgradeMetadata.UpdateChannelFolder.NotFound.Warning.txt"));
                    		}
                    	} catch (Exception e) {
                    		_log.error(bundle.formatString("UpgradeMetadata.UpdateChannelPermission.Error.txt", e.getMessage()));
                    		problem = true;
                    	}
                    	
                    	try {
                           	boolean updated = RepositoryUtil.updateTreeTypesinBIPTree(m_MdFactory, repos);
                    		if (!(updated)){
            					_log.error(bundle.getString("UpgradeMetadata.UpdateTreeTypes.NotFound.Error.txt"));
            					problem = true;
                    		}
                    	} catch (Exception e) {
                    		_log.error(bundle.formatString("UpgradeMetadata.UpdateTreeTypes.Error.txt", e.getMessage()));
                    		problem = true;
                    	}
                    }
                    

                    //display name and description updates for the security objects
                    try {
                    	// Runs for every repository type, after the foundation-only BIP tree
                    	// steps.
                    	RepositoryUtil.upgradeSecurityDisplayNamesAndDescriptions(m_MdFactory, repos);
                    } catch (Exception e) {
                    	_log.error(bundle.formatString("UpgradeMetadata.UpdateSecurityInfo.Error.txt", e.getMessage()));
                    	problem = true;
                    }

                    // update current release and fixpack to 9.2.0.14  
                    currentRelease = "9.2.0";
                    currentFixpack = "14";
                    currentlevel = currentRelease + "." + currentFixpack;
                    
                }//updates for 9.2.0.14
                
                // The library, OLAP and orphaned directory steps are independent; each runs even
                // if an earlier one reported errors.
                if ( !problem && currentlevel.equals("9.2.0.14")) {
                	//update the resource templates
                	updateResourceTemplates = true;
                	updateTypeDefinitions = true;
                    updatePublicObjects = true;
                	upgradeInheritance = true;
                    
                    try {                            
                      	boolean libUpgradeError = UpgradeUtility.upgradeLibraryDirectory(m_MdFactory, repos);
                        if (libUpgradeError) {
                        	problem = true;
                        }
                    } catch (Exception e) {
                    	_log.error(bundle.formatString("UpgradeMetadata.UpdateLibraryDirectory.Error.txt", e.getMessage()));
                    	problem = true;
                    }
                    
                    try {
                    	boolean olapUpgradeError = UpgradeUtility.upgradeOLAPDirectory(m_MdFactory, repos);
                        if (olapUpgradeError) {
                        	problem = true;
                        }
                    } catch (Exception e) {
                    	_log.error(bundle.formatString("UpgradeMetadata.UpdateOLAPDirectory.Error.txt", e.getMessage()));
                    	problem = true;
                    }
                    
                    try {
                    	boolean orphansError = UpgradeUtility.removeOrphanedDirectories(m_MdFactory, repos);
                        if (orphansError) {
                        	problem = true;
                        }
                    } catch (Exception e) {
                    	_log.error(bundle.formatString("UpgradeMetadata.CleanupDirectoryOrphans.Error.txt", e.getMessage()));
                    	problem = true;
                    }
                
                    // update current release and fixpack to 9.2.0.15  
                    currentRelease = "9.2.0";
                    currentFixpack = "15";
                    currentlevel = currentRelease + "." + currentFixpack;
                    
                }//updates for 9.2.0.15
                
                if ( !problem && currentlevel.equals("9.2.0.15")) {
                	//update the resource templates
                	updateResourceTemplates = true;
                	updateTypeDefinitions = true;
                    updatePublicObjects = true;
                	upgradeInheritance = true;
                    

                    if (type.equalsIgnoreCase("Foundation")) {
                        
                    	//Skip if this upgrade previously updated the BIP tree
                        if (!updatedBipTree) {
                        	upgradeFoundationBIPTree(repos);
                        }
                        
                        try {
                            // The foundation's admin ACT and role associations are upgraded in
                            // separate try blocks, so a failure in one does not skip the other.
                            RepositoryUtil.upgradeSASAdminACT(m_MdFactory, repos.getFQID());
                        } catch (Exception e) {
                        	_log.error(bundle.formatString("UpgradeMetadata.UpgradeSASAdminACT.Error.txt", e.getMessage()));
                        	problem = true;
                        }
                	
                        try {
                            RepositoryUtil.upgradeSASAdminGroupRoleAssociations(m_MdFactory, repos.getFQID(), false);
                        } catch (Exception e) {
                        	_log.error(bundle.formatString("UpgradeMetadata.upgradeSASAdminRoleAssociations.Error.txt", e.getMessage()));
                        	problem = true;
                        }
                     }
                     
                     if (!type.equalsIgnoreCase("PROJECT")) {
                    	 //skip this step if we already created the ACT in this upgrade
                    	 if (createdReposAct==false) {
                    		 try {
                    			 RepositoryUtil.upgradeRepositoryACT(m_MdFactory, repos);
                    		 } catch (Exception e) {
                    			 _log.error(bundle.formatString("UpgradeMetadata.UpgradeRepositoryACT.Error.txt", e.getMessage()));
                    			 problem = true;
                    		 }
                    	 }
                     }// if not PROJECT

                try {                            
                          	// The library schema upgrade runs for every repository type.
                          	boolean libSchemaUpgradeError = UpgradeUtility.upgradeLibrarySchema(m_MdFactory, repos);
                            if (libSchemaUpgradeError) {
                            	problem = true;
                            }
                } catch (Exception e) {
                           _log.error(bundle.formatString("UpgradeMetadata.UpdateLibrarySchema.Error.txt", e.getMessage()));
                           problem = true;
                }
                                      
                    // update current release and fixpack to 9.2.0.16  
                    currentRelease = "9.2.0";
                    currentFixpack = "16";
                    currentlevel = currentRelease + "." + currentFixpack;
                    
                }//updates for 9.2.0.16
                
                //Both 9.2.0.17 and 9.2.0.16 need the same updates
                if ( !problem && (currentlevel.equals("9.2.0.16") || currentlevel.equals("9.2.0.17"))) {
                	//update the resource templates
                	updateResourceTemplates = true;
                	updateTypeDefinitions = true;
                    updatePublicObjects = true;
                	upgradeInheritance = true;
                	applyAdminACT = true;
                    

                    if (type.equalsIgnoreCase("Foundation")) {
                        try {
                            RepositoryUtil.upgradeSASAdminACT(m_MdFactory, repos.getFQID());
                        } catch (Exception e) {
                        	_log.error(bundle.formatString("UpgradeMetadata.UpgradeSASAdminACT.Error.txt", e.getMessage()));
                        	problem = true;
                        }

                        //Update the ACT of the private user folders
                        try {
                            // Run in its own try, so the private user folder ACT is still updated
                            // when the admin ACT upgrade above fails.
                            RepositoryUtil.upgradePrivateUserFolderACT(m_MdFactory, repos.getFQID());
                        } catch (Exception e) {
                            _log.error(bundle.formatString("UpgradeMetadata.UpgradePrivateFolderACT.Error.txt",e.getMessage()));
                            problem = true;
                        }


                    } //don't do this for other types
                
                    try {
                    	// The SAP server upgrade applies to every repository type.
                    	boolean serverUpgradeError = UpgradeUtility.upgradeSAPServer(m_MdFactory, repos);
                    	if (serverUpgradeError) {
                    		problem = true;
                    	}
                    } catch (Exception e) {
                    	_log.error(bundle.formatString("UpgradeMetadata.UpdateSAPServerDefinition.Error.txt", e.getMessage()));
                    	problem = true;
                    }
                    
                    // update current release and fixpack to 9.2.0.18  
                    currentRelease = "9.2.0";
                    currentFixpack = "18";
                    currentlevel = currentRelease + "." + currentFixpack;
                   
                }//updates for 9.2.0.18
                
                if ( !problem && currentlevel.equals("9.2.0.18")) {
                	
                	//Update the Netezza servers and libraries
                	try {  
                		_log.info(bundle.getString("UpgradeMetadata.UpdateNetezzaDefinitions.txt"));
                		boolean netezzaUpgradeError = UpgradeUtility.upgradeNetezzaServersandLibraries (m_MdFactory, repos);
                		if (netezzaUpgradeError) { 
                			problem = true; 
                		}
                	} catch (Exception e) { 
                		_log.error(bundle.formatString("UpgradeMetadata.UpdateNetezzaDefinitions.Error.txt", e.getMessage()));
                    	problem = true;
                	}
                    // update current release and fixpack to 9.2.0.19  
                    currentRelease = "9.2.0";
                    currentFixpack = "19";
                    currentlevel = currentRelease + "." + currentFixpack;
                	
                }//updates for 9.2.0.19
                
                if (upgradeInheritance && type.equalsIgnoreCase("FOUNDATION")) {
                	// Runs even when problem is already set. It returns false only when adding the
                	// new rules fails; in that case the server is not paused and resumed.
                	boolean success = upgradeInheritanceRules(repos);
                	if (!success) {
                		problem = true;
                	}
                }

                //Update the type dictionary definitions if required.
                if (updateTypeDefinitions) {
                    // The type dictionary is updated only for foundation repositories, even though
                    // the flag is set for all.
                    if ( type.equalsIgnoreCase("FOUNDATION")) {
                		_log.info(bundle.formatString("UpgradeMetadata.UpdateTypeDictionary.fmt.txt",repos.getName()));
                		// Passed to addTypeDictionaryDefinitions to collect individual failures;
                		// it is logged only when the call throws.
                		ArrayList errorList = new ArrayList();
                		try { 
                			RepositoryUtil.addTypeDictionaryDefinitions(m_MdFactory,repos.getFQID(),errorList, false); 
                		} 
                		catch (Exception e) {
                			//log the individual failures collected in errorList as well
                			_log.error(e.getMessage());
                			for(int ind=0;ind<errorList.size();ind++) {
                				_log.error(errorList.get(ind));
                            }
                			problem = true;
                		} //end catch
                	}
                }//check if type definition update is required

                
                //Check if public objects upgrades are required.
                if (updatePublicObjects) 
                {
                		// The helper returns true when it found errors, the opposite of
                		// upgradeInheritanceRules.
                		boolean errors = upgradePublicTypeUsageVersion(repos);
                		if (errors) 
                		{
                			problem = true;
                		}
                }
                
                //Check if resource templates upgrades are required.
                if (updateResourceTemplates) {
                	//First delete all the resource templates
                    _log.info(bundle.getString("UpgradeMetadata.ResourceTemplatesDelete.txt"));
                    try {
                    	// Every repository loses all resource templates here, and only foundation
                    	// repositories get the generic templates back. A failed delete is a
                    	// problem but the add still runs.
                    	PrototypeUtil.deleteTemplates(m_MdFactory, repos, "All");
					} catch (Exception e) {
		                _log.error(bundle.formatString("UpgradeMetadata.DeleteTemplates.Error.txt",e.getMessage()));
		                problem = true;
					}
                	
                    if (type.equalsIgnoreCase("FOUNDATION")) {
                           _log.info(bundle.getString("UpgradeMetadata.AddGenericResourceTemplates.txt"));
                          try {    
                              upgradeto92GenericTemplates(repos);
                          } catch (Exception e) {
                              _log.error(bundle.getString("UpgradeMetadata.AddGenericResourceTemplates.Error.txt"));
                              problem = true;
                          }
                            
                   }
                }
                
                //Add the breadcrumb upgrade metadata object if there have been no problems at this stage.	
                if (!problem ) 
                {
                	try {
                		//Update the breadcrumb                   
                		RepositoryUtil.createUpdateRecord(m_MdFactory,repos,currentRelease,currentFixpack);
                	} catch (Exception e) {
                		_log.error(bundle.formatString("UpgradeMetadata.RepositoryId.Message.txt",repos.getFQID()) + " " + 
                				bundle.formatString("UpgradeMetadata.BreadcrumbFailed.txt", e.getLocalizedMessage()));
                		problem = true;
                	}
                }
                
                //Apply the admin ACT if required
                if (applyAdminACT) 
                {
                	// Applied whenever the flag is set, even after a problem, and after the
                	// breadcrumb, so a failure here does not undo the breadcrumb already written.
                	_log.info(bundle.getString("UpgradeMetadata.ApplyAdminACT.txt"));
                    try {
                    	RepositoryUtil.applyAdminACT(m_MdFactory, repos);
                	} catch (Exception e) {
                		_log.error(bundle.formatString("UpgradeMetadata.ApplyAdminACT.Error.txt", e.getMessage()));
                		problem = true;
                	}
                	
                }//end applyAdminACT
                
               // A foundation problem sets failure, which ends the loop and the run as Failure; a
               // problem elsewhere only downgrades the final result to Warning.
               if (problem) {
				
					if (repos.getType().equalsIgnoreCase("FOUNDATION")) {
						failure = true;
					} else {
						nonFoundationFailure = true;										
					}
               		_log.error(bundle.formatString("UpgradeMetadata.UpgradeRepository.CompletedWithErrors.txt",repos.getName()));   

                } else {
                	_log.info(bundle.formatString("UpgradeMetadata.UpgradeRepository.Completed.txt",repos.getName()));   
                }
            } catch (Exception e) {
          		  // Reached for any exception thrown inside the per-repository try, including
          		  // those rethrown by the BIP tree, ACT and template helpers.
          		  problem = true;
				    _log.error(bundle.formatString("UpgradeMetadata.GenericException.txt",e.getMessage()));
					    
					if (repos.getType().equalsIgnoreCase("FOUNDATION")) {
						// The rethrow goes to the outer catch, which logs and returns Failure
						// without processing any remaining repository.
						failure = true;
						// if there was an error upgrading the foundation repository, go to exception handler
						throw e;
					} else {					
						_log.error(bundle.formatString("UpgradeMetadata.UpgradeRepository.AbortedWithErrors.txt",repos.getName()));
						_log.warn(bundle.getString("UpgradeMetadata.UpgradeRepository.StatusOffline.txt"));
						nonFoundationFailure = true;
						//make bad repository offline
						repos.setExtendedAccess(3);
						// Persisting saves the changed access value; if that fails, the message is
						// logged, or the stack trace is printed when there is no message, and the
						// loop goes on.
						try {
						    repos.persist();
						} catch (Exception exc) {
						    if(exc.getMessage() != null && exc.getMessage().length() > 0)
						    	_log.error(exc.getMessage());
						    else
						    {
						        exc.printStackTrace();
						    }
				        }
					}
       }
              
       } // End of for loop for all repositories that need to be updated     
            
       
       //the failed non-foundation repositories are offline now, return the corresponding value
       if (!failure) {

            // Results are ranked: foundation failure gives Failure, else a non-foundation failure
            // gives Warning, else the warning flag gives Warning, else Success. For example, one
            // custom repository taken offline with clean foundations gives Warning.
            if ( nonFoundationFailure ) {
                _log.warn(bundle.getString("UpgradeMetadata.NonFoundationFailure.txt"));
                _log.warn(bundle.getString("UpgradeMetadata.NonFoundationFailure2.txt"));
                _log.warn(bundle.getString("UpgradeMetadata.NonFoundationFailure3.txt"));		
        		result.setMethodResult(UpgradeResult.Warning);
				return result;

            }  
			// The warning flag is an instance field, so it also reflects warnings from earlier
			// calls on this instance.
			if ( warning ) {
				_log.info(bundle.getString("UpgradeMetadata.Warning.txt"));
				result.setMethodResult(UpgradeResult.Warning);

				
			} else {
			    _log.info(bundle.getString("UpgradeMetadata.Success.txt"));
				result.setMethodResult(UpgradeResult.Success);

			}
        	return result;
            
       } else {
		   _log.error(bundle.getString("UpgradeMetadata.Failed.txt"));
		   result.setMethodResult(UpgradeResult.Failure);
		   return result;

       }
		}  //end try block
       catch (Exception e) {
    		// Catches version parsing and discovery errors as well as the foundation failures
    		// rethrown from the loop.
    		_log.error(bundle.formatString("UpgradeMetadata.GenericException.txt",e.getMessage()));
    		_log.info("");
		    _log.error(bundle.getString("UpgradeMetadata.Failed.txt"));
			 result.setMethodResult(UpgradeResult.Failure);
			 return result;

       }     
       catch (OutOfMemoryError me) {
    		// An OutOfMemoryError is caught as well, and mapped to the same Failure result as any
    		// other error.
    		_log.error(bundle.formatString("UpgradeMetadata.OutofMemoryError.txt",me.getMessage()));
    		_log.info("");
		    _log.error(bundle.getString("UpgradeMetadata.Failed.txt"));
			 result.setMethodResult(UpgradeResult.Failure);
			 return result;
       }              
		
	}
	
	/**
	 * Adds all templates through PrototypeWizard for this repository; a failure propagates, and
	 * the caller logs it and marks a problem.
	 */
	private void upgradeto92GenericTemplates(Repository repos) throws Exception {

		String strReposid = repos.getFQID();
		try {
			PrototypeWizard.addAll(m_MdFactory, strReposid);
        } catch (Exception e) {
              throw e;
        }
          
    }
	

    /**
     * The default repository ACT is upgraded first; only when that succeeds are the extra
     * foundation ACTs added. Either failure is logged and rethrown to the caller.
     */
    private void upgradeto92ACTs(Repository repos) throws Exception {
    
            _log.info(bundle.getString("UpgradeMetadata.UpgradeExistingDefaultACT.txt"));
            try {
            	RepositoryUtil.upgradeRepositoryACT(m_MdFactory, repos);
            } catch (Exception e) {
                  _log.error(bundle.formatString("UpgradeMetadata.UpgradeExistingDefaultACT.Error.txt",e.getMessage()));
                  throw e;
            }
            
            if (repos.getType().equalsIgnoreCase("FOUNDATION")) {
                _log.info(bundle.getString("UpgradeMetadata.AddAdditionalFoundationACTs.txt"));
                
                try {
                	RepositoryUtil.addAdditionalFoundationRepositoryACTs(m_MdFactory, repos);
                } catch (Exception e) {
                   _log.error(bundle.formatString("UpgradeMetadata.AddAdditionalFoundationACTs.Error.txt",e.getMessage()));
                   throw e;
                }
            }

    }//end of upgradeto92ACT
    
    /**
     * Logs the start, upgrades the foundation BIP tree, and logs then rethrows any failure, which
     * ends the repository in the loop's catch.
     */
    private void upgradeFoundationBIPTree(Repository repos) throws Exception {

        _log.info(bundle.formatString("UpgradeMetadata.BIPSoftwareTree.txt", repos.getName()));
        try {
        	RepositoryUtil.upgradeBIPTree(m_MdFactory, repos);
        } catch (Exception e) {
              _log.error(bundle.formatString("UpgradeMetadata.BIPSoftwareTree.Error.txt",e.getMessage()));
              throw e;
        }
          
    }
    
    /**
     * Same as upgradeFoundationBIPTree but for custom repositories; it shares the same log
     * messages.
     */
    private void upgradeCustomBIPTree(Repository repos) throws Exception {

        _log.info(bundle.formatString("UpgradeMetadata.BIPSoftwareTree.txt", repos.getName()));
        try {
        	RepositoryUtil.upgradeCustomBIPTree(m_MdFactory, repos);
        } catch (Exception e) {
              _log.error(bundle.formatString("UpgradeMetadata.BIPSoftwareTree.Error.txt",e.getMessage()));
              throw e;
        }
          
    }
	      

  	/**
  	 * Replaces a foundation repository's default inheritance scheme in three steps: find the old
  	 * scheme, add the new rules, delete the old scheme, then refresh the server. Only a failure
  	 * while adding the rules returns false.
  	 */
  	private boolean upgradeInheritanceRules(Repository repos) {

           SecurityRuleScheme defaultScheme	= null;
           String strReposid = repos.getFQID();
 
           //STEP 1  Find default scheme - delete it at the end (may be null)  
           try {
        	   // The old scheme is fetched before the new rules are added, so step 3 deletes only
        	   // the scheme that existed beforehand; it may be null.
        	   defaultScheme = RepositoryUtil.findDefaultInheritanceRule(m_MdFactory,strReposid);
        	} catch (Exception e) {
        		//scheme may not exist - ignore exception (continue)   
        		_log.info(bundle.getString("UpgradeMetadata.SecurityRuleFetchError.txt"),e);

           }
    
           //STEP 2  Add security scheme metadata objects
           try {           
        	   _log.info(bundle.getString("UpgradeMetadata.AddSecurityRules.txt"));           
        	   RepositoryUtil.upgradeDefaultInheritanceRules(m_MdFactory,strReposid);
           } catch (Exception e){
        	   _log.error(bundle.getString("UpgradeMetadata.SecurityRuleAddError.txt"),e);
        	   // Returning here skips both the old-scheme deletion and the server pause and
        	   // resume.
        	   return false;
           }

         try {
              //STEP 3
        	 
        	 //Delete old inheritance rules
        	 if (defaultScheme != null) {
        		 _log.info(bundle.getString("UpgradeMetadata.DeleteSecurityRules.txt"));
        		 // A false result or exception from the deletion only logs a warning and sets the
        		 // warning flag, because the new rules are already in place.
        		 boolean success = RepositoryUtil.deleteInheritanceRules(m_MdFactory, strReposid, defaultScheme);
        		 if (!success) {                           
        			 _log.warn(bundle.getString("UpgradeMetadata.SecurityRuleDeleteError.txt"));
        			 warning = true;                           
        		 }
        	 } else {
                _log.info(bundle.getString("UpgradeMetadata.NoSecurityRules.txt"));  
           }
        } catch (Exception e){
                _log.warn(bundle.getString("UpgradeMetadata.SecurityRuleDeleteError.txt"),e);
                warning = true;
        }
        
         //Pause and resume the metadata server for the new inheritance rules
         batchRefreshServer();

      // Reaching here means the new rules were added; problems finding or deleting the old scheme
      // and in the server refresh are only logged, so the result is still true.
      return true;
  }
  	
      /**
       * Returns true when errors occurred, either reported by addPublicTypeUsageVersion or thrown
       * by it.
       */
      private boolean upgradePublicTypeUsageVersion(Repository repos) {
          boolean problem = false;
            _log.info(bundle.getString("UpgradeMetadata.AddTypeVersion.txt"));
            try {                            
                boolean errorsFound = UpgradeUtility.addPublicTypeUsageVersion(m_MdFactory, repos);
                if (errorsFound) {
                    problem = true;
                }
            } catch (Exception e) {
                _log.error(bundle.formatString("UpgradeMetadata.AddTypeVersion.Error.txt",e.getMessage()));
                problem = true;
            }
        return problem;
  }                  

  /**
   * Queries the repository's SASLibrary objects whose IsPreAssigned attribute is 1 into a
   * temporary store and reports whether any exist.
   */
  private boolean hasPreAssignedLibraries (Repository repos) {

		List libraries = null;
  		MdObjectStore tempStore = createStore();
  	    // The XMLSELECT search limits the subset query to pre-assigned libraries; the flags value
  	    // is passed through unchanged.
  	    String options = "<XMLSELECT search=\"@IsPreAssigned='1'\"/>";
  	    int flags = 16512;
  	    String otype = "SASLibrary";
  	    String reposId = repos.getFQID();

  		_log.info("Query PreAssigned Libraries.");

  		try {
  			//query the preassigned libraries in the current repository
  			libraries= m_MdFactory.getOMIUtil().getMetadataObjectsSubset(tempStore, reposId, otype, flags, options, false);
  		    //Check for any PreAssigned Libraries
	  		if (libraries.size() > 0) {
	  			// The store is disposed here because this early return skips the disposeStore call
	  			// at the end.
	  			tempStore.dispose(); 
	  			return true;
  		    }
  		}catch (MdException e)
  		{
	  		// A metadata error only logs a warning and sets the warning flag, and the method
	  		// returns false as if none were found.
	  		_log.warn(new StringBuffer().append("Result of hasPreAssignedLibraries:").append(e.getMessage()).toString());
	            warning = true;
	    } catch (RemoteException re) {
	         handleRemoteException(re);
	    }
            // Reached when no pre-assigned library was found or the query failed, so the store is
            // disposed on every path that returns false.
            disposeStore(tempStore);    
            return false;

  		}  
	    /**
	     * Pauses then resumes the metadata server so that the new inheritance rules take effect.
	     * If an exception occurs after the pause succeeded, one more resume is attempted.
	     */
	    protected void batchRefreshServer() {
	        boolean paused = false;
	        IServer m_server = null;
	        try{
	          m_server = m_metadataWorkspace.MakeIServerConnection(m_omiConnection);          

	          _log.info(bundle.getString("UpgradeMetadata.PausingServerForSecurityRules.txt"));
	          m_server.Pause("");
	          // Marks that this method did the pause, so the catch knows whether a resume is its
	          // own job.
	          paused = true;

	          _log.info(bundle.getString("UpgradeMetadata.ResumingServer.txt"));
	          m_server.Resume("");   
	        } catch(Exception exc) {
	              // The same message covers connection, pause and resume failures; the exception
	              // is logged along with it.
	              _log.error(bundle.getString("UpgradeMetadata.ErrorResumingServer.txt"),exc);
	              //Only try to resume if this was our problem.  If other's have paused, they must resume later.
	              if (paused) {
	                try {
	                    m_server.Resume("");
	                } catch(Exception exc2) {
	                    _log.error(bundle.getString("UpgradeMetadata.ErrorResumingServer.txt"),exc2);
	                }
	              }
	        } 
	    }

	    /**
	     * Returns null when the factory throws a RemoteException, after logging it.
	     */
	    protected MdObjectStore createStore() {
			MdObjectStore newStore = null;
			try {
				newStore = m_MdFactory.createObjectStore();
			} catch (RemoteException re) {
				handleRemoteException(re);
			}
			return newStore;
		}

		/**
		 * Frees a store from createStore; a RemoteException is logged and not rethrown.
		 */
		protected void disposeStore(MdObjectStore store) {
			try {
			        store.dispose();
			} catch (RemoteException re) {
				handleRemoteException(re);
			}
		}

	    /**
	     * Logs with the stack trace and returns, so each caller continues with whatever state it
	     * had when the exception occurred.
	     */
	    private void handleRemoteException(RemoteException re) {
	    	_log.error("Unexpected RemoteException.", re);
		}
}
