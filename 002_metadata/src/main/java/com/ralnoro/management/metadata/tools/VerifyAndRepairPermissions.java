package com.ralnoro.management.metadata.tools;

import com.ralnoro.management.metadata.Log;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdStore;
import com.ralnoro.metadata.remote.MdStoreUtil;
import com.ralnoro.metadata.remote.Permission;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.workspace.MessageUtil;
import com.ralnoro.workspace.Repository;
import com.ralnoro.workspace.WAdminResource;
import com.ralnoro.workspace.Workspace;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class finds grant/deny Permission pairs stored in a non-Foundation
 * repository and moves them (with their access control entries) into the
 * Foundation repository, deleting the originals.
 */
public class VerifyAndRepairPermissions extends AbstractToolImpl {
	
	private final static WAdminResource bundle = new WAdminResource(VerifyAndRepairPermissions.class);
	
	private final static String TOOLNAME = bundle.getString(
		"VerifyAndRepairPermissions.tool.name");
	private final static String TOOLDESCRIPTION = 
				bundle.getString("VerifyAndRepairPermissions.tool.desc");
	private final static String TOOLMNEMONIC = "Permissions";
	static AnalyzeTool _factoryInstance;
	private Set _authDomainNamesSet = new HashSet();

	/**
	 * Static factory method for creating a template tool object.
	 * This only returns the _factoryInstance (no attached MdStore).
	 */
	public static AnalyzeTool getInstance() {
		// The template instance is created lazily on first request and has no attached MdStore.
		if (_factoryInstance == null) {
			_factoryInstance = new VerifyAndRepairPermissions(null, null);
		}
		return _factoryInstance;
	}

	/**
	 * Construct a new instance attached to the default object store on a given
	 * OMIRepositoryInterface instance. 
	 * @param repository 
	 * 		The OMIRepositoryInterface reference OMI via which the default object
	 * 		store access is established on the given repository.
	 */
	private VerifyAndRepairPermissions(OMIRepositoryInterface repository, Log log) {
		super(repository, log);
	}

	public AnalyzeTool newInstance(OMIRepositoryInterface repository, Log log) {
		return new VerifyAndRepairPermissions(repository, log);
	}

	public String getDescription() {
		return TOOLDESCRIPTION;
	}
	public String getMnemonic(){
		return TOOLMNEMONIC;
	}
	public String getName() {
		return TOOLNAME;
	}

	public String getGroup() {
		return "Security";
	}
	/**
	 * This tool can repair problems.
	 */
	public boolean isRepairSupported() {
		return true;
	}
	/**
	 * Analyze method for VerifyAndRepairPermissions.
	 * Called when -action analyze is specified.
	 * <br>
	 * Sets _rc to one of:
	 * <UL>
	 * <LI>0 - OK</LI>
	 * <LI>2 - warning, repair needed</LI>
	 * <LI>8 - error</LI>
	 * </UL>
	 * @throws ServiceException 
	 */
	public void analyze() throws ServiceException {

		// Factory instances are built with a null repository, so analyze() and repair() refuse to
		// run on them.
		if (_repository == null) {
			throw new IllegalStateException("This method cannot be "
					+ "called on a factory instance.");
		}

		List permissionsList = null;
		_isRepairNeeded = false;

		try {

			// if the repository type is Foundation, this analyzer does not apply
			if(_repository.getRepositoryType().equals("FOUNDATION")){
				_log.info(bundle.formatString(
						"VerifyAndRepairPermissions.Analyze.Foundation.txt", 
						_repository.getDefaultRepositoryName()));
				_rc = 0;
				return;
			}

			createObjectStore();
			permissionsList = getPermissionsListInRepository(_repository.getDefaultRepositoryId());
	
			// if the list is empty, this repository doesn't need anything else
			if(permissionsList.size() == 0){
				_log.info(bundle.formatString(
						"VerifyAndRepairPermissions.Analyze.NotFound.txt", 
						_repository.getDefaultRepositoryName()));
				_rc = 0;
				release();
				return;
			}
	
			//only permissions found in non-foundation repositories...
			//create hashtable of permissions
			Hashtable tmpPermissions = buildPermissionsMap(permissionsList);
	
			// convert the hashtable into a list for easier data manipulation		
			List grantDenypairsList = getGrantDenyPairsList(tmpPermissions);
	
			// log a warning for each Permission pair found in the non-foundation repository
			for(int i =0 ; i <  grantDenypairsList.size(); i++){
				
				GrantDenyPair permPair = (GrantDenyPair)grantDenypairsList.get(i);
				
				Permission grant = permPair.getGrantPerm();
				Permission deny = permPair.getDenyPerm();
				// The warning reports the combined access control entry count of both halves of
				// the pair.
				int numAces = grant.getAccessControlEntries().size() +
					deny.getAccessControlEntries().size();
				
				_log.warn(bundle.formatString(
							"VerifyAndRepairPermissions.Analyze.PermissionFoundInNonFoundation.txt", 
							permPair.getGrantPerm().getName(),
							_repository.getDefaultRepositoryName(),
							new Integer(numAces)));				
			}
			
			_log.warn(bundle.formatString(
								"VerifyAndRepairPermissions.Analyze.permissionsFoundInNonFoundation.txt", 
								new Integer(grantDenypairsList.size()),
								_repository.getDefaultRepositoryName()));
			_rc = 2;
			_isRepairNeeded = true;
	}
		catch (MdException e) {
			throw new ServiceException(e);
		}	catch(OutOfMemoryError e){

			_log.error(bundle.getString("VerifyAndRepairPermissions.Analyze.Error.txt"));
			_rc = 8;
	}catch (RemoteException e) {
			throw new ServiceException(e);
		}

	}
	
	

	/**
	 * This method is invoked if the user specifies -action repair. If analyze()
	 * has not run yet, this method calls it, which populates the _isRepairNeeded
	 * instance variable and sets the _rc instance variable.
	 * 
	 * @throws ServiceException
	 */
	public void repair() throws ServiceException {
		
		_authDomainNamesSet.clear();
		
		if (_repository == null) {
			throw new IllegalStateException(
					"This method cannot be "
							+ "called on a factory instance.");
		}

		// A _rc of -1 means analyze() has not run yet, so _isRepairNeeded is not yet valid.
		if (_rc == -1) {
			analyze();
		}

		try {
			if (!_isRepairNeeded) {
				_log.info(bundle.formatString(
						"VerifyAndRepairPermissions.Repair.NoRepairRequired.txt", 
						_repository.getDefaultRepositoryName()));
				return;
			}
			
			_repository.getRepositories();
			String foundationRepositoryID = getFoundationRepositoryFQID();
			
			// getFoundationRepositoryFQID() returns an empty string, not null, when no Foundation
			// repository exists, so both cases are checked.
			if(foundationRepositoryID == null || foundationRepositoryID.length() == 0){
				_log.error(bundle.getString(
						"VerifyAndRepairPermissions.Repair.NoFoundationRepository.error.txt"));
				_rc = 8;
				throw new ServiceException(bundle.getString(
						"VerifyAndRepairPermissions.Repair.NoFoundationRepository.error.txt"));
			}
			
			List permissionsListInFoundation = getPermissionsListInRepository(foundationRepositoryID);
			// The Foundation pairs are keyed by name so that each non-Foundation pair can be
			// matched against them.
			Hashtable permissionsInFoundationTable = buildPermissionsMap(permissionsListInFoundation);
			
			// If non-Foundation, move the Permission objects (and their access control entries) to Foundation
			if(_repository.getRepositoryType()==null || !_repository.getRepositoryType().equalsIgnoreCase("Foundation")){
				
				List permissionsList = getPermissionsListInRepository(_repository.getDefaultRepositoryId());		
				List permissionPairsList = getGrantDenyPairsList(buildPermissionsMap(permissionsList));	
				int numberOfMoved = 0;
				int numberOfDeleted = 0;
				
				for(int i =0 ; i <  permissionPairsList.size(); i++){
					
					GrantDenyPair grantDenyPair = (GrantDenyPair)permissionPairsList.get(i);
					
					Permission grant = grantDenyPair.getGrantPerm();
					Permission deny = grantDenyPair.getDenyPerm();
					
					String permName = grant.getName();
					
					//if the grant & deny permissions don't have any aces, just delete them
					if(grant.getAccessControlEntries().size() == 0 && deny.getAccessControlEntries().size() == 0){
						
						_OMIUtil.deleteMetadataObject("Permission", grant.getId());
						_OMIUtil.deleteMetadataObject("Permission", deny.getId());
						
						
						numberOfDeleted++;
						_log.info(bundle.formatString(
								"VerifyAndRepairPermissions.Repair.Permission.Deleted.txt", 
								permName, _repository.getDefaultRepositoryName()));
					}
					
					// if the permission already exists in Fdn, then move the aces
					else if(permissionsInFoundationTable.containsKey(grant.getName())) {
						GrantDenyPair foundationPair = 
							(GrantDenyPair)permissionsInFoundationTable.get(grant.getName());
						
						Permission foundationGrant = foundationPair.getGrantPerm();
						Permission foundationDeny = foundationPair.getDenyPerm();
						
						foundationGrant.getAccessControlEntries().addAll(grant.getAccessControlEntries());
						foundationDeny.getAccessControlEntries().addAll(deny.getAccessControlEntries());
						
						_OMIUtil.deleteMetadataObject("Permission", grant.getId());
						_OMIUtil.deleteMetadataObject("Permission", deny.getId());
						
						_store.updatedMetadataAll();
						
						numberOfDeleted++;
						_log.info(bundle.formatString(
								"VerifyAndRepairPermissions.Repair.Permission.MovedAndDeleted.txt", 
								permName, _repository.getDefaultRepositoryName()));						
					}
					
					// permission doesn't already exist in Fdn, recreate it in foundation
					// and delete old non-Fdn grant & deny
					else {
						// Both halves are recreated in Foundation, entries included, before the
						// originals are deleted, so no entry is held by neither repository.
						createPermission(grant,foundationRepositoryID);
						createPermission(deny,foundationRepositoryID);
						
						_OMIUtil.deleteMetadataObject("Permission", grant.getId());
						_OMIUtil.deleteMetadataObject("Permission", deny.getId());
						
						_store.updatedMetadataAll();
						
						numberOfMoved++;
						_log.info(bundle.formatString(
								"VerifyAndRepairPermissions.Repair.Permission.MovedAndDeleted1.txt", 
								permName, _repository.getDefaultRepositoryName()));
					}
					
				}	
				
				_log.info(bundle.formatString(
						"VerifyAndRepairPermissions.Repair.Results_NonFoundation.txt",
						new Integer(numberOfMoved),
						new Integer(numberOfDeleted),
						_repository.getDefaultRepositoryName()));
				_rc = 0;
				_isRepairNeeded = false;
				release();
				return;
			}

		}catch(OutOfMemoryError e){
			_log.error(bundle.formatString(
					"VerifyAndRepairPermissions.Repair.Failure.txt", 
					e.getMessage()));
			_rc = 8;
			return;
		} catch (RemoteException e) {
			throw new ServiceException(e);
		} catch (MdException e) {
			throw new ServiceException(e);
		}
		// This is reached when the repository type is Foundation.
		_rc = 0;
		return;
	}
	
	private Permission createPermission(Permission permission, String reposID) 
		throws RemoteException, MdException{
		
		//create the permission in the repository
		Permission newPermission = (Permission) _factory.createComplexMetadataObject(
				_store, null, permission.getName(), "Permission", reposID.substring(9));
		newPermission.setType(permission.getType());
		newPermission.setDesc(permission.getDesc());
		newPermission.getAccessControlEntries().addAll(permission.getAccessControlEntries());
		
		return newPermission;
		
	}
	/**
	 * Returns a FQID for the Foundation repository in this studio host.
	 * @return
	 * 		The FQID for the Foundation repository, or an empty string if no 
	 * 		such repository could be found.
	 */
	private String getFoundationRepositoryFQID() {
		try {
			Repository[] reposArray = Repository.getRepositories(_factory);
			for (int i = 0; i < reposArray.length; i++) {
				if (reposArray[i].getType().equalsIgnoreCase("Foundation")) {
					return reposArray[i].getFQID();
				}
			}
		} catch (Exception e) {
			MessageUtil.displayMessage(e.getMessage());
		}
		return "";
	}
	/**
	 * Takes Hashtable of GrantDenyPair objects and returns them as a list.
	 *
	 * @param permissionTable - Hashtable of GrantDenyPair objects keyed by
	 * 		Permission name.
	 * @return
	 * 		List (ArrayList) of the GrantDenyPair objects in the table.
	 */
	public static List getGrantDenyPairsList(Hashtable permissionTable) {
		
		// A null or empty table yields an empty list. The list order follows Hashtable enumeration
		// order, which is unspecified.
		if(permissionTable == null || permissionTable.size() < 1){
			return new ArrayList(0);
		}
		
		Enumeration gdps = permissionTable.elements();
		
		ArrayList retList = new ArrayList(permissionTable.size());
		
		while(gdps.hasMoreElements()){
			GrantDenyPair gdPair = (GrantDenyPair)gdps.nextElement();
			retList.add(gdPair);
		}
		
		return retList;
	}
	
	/**
	 * Takes a list of Permissions and groups the Permission objects that share
	 * a name into GrantDenyPair objects. Only pairs that have both a grant and a
	 * deny Permission are returned, keyed by Permission name.
	 * @param permissions
	 * 		List of Permission objects.
	 * @return
	 * 		Hashtable of complete GrantDenyPair objects keyed by Permission name.
	 */
	public static Hashtable buildPermissionsMap(List permissions) {
		if(permissions ==null || permissions.size()<1){
			return new Hashtable(0);
		}
		Iterator permIter =permissions.iterator();
		// Each name is expected twice, once as grant and once as deny, so half the list size is
		// the initial capacity.
		Hashtable gdp_tbl = new Hashtable(permissions.size()/2);
		

		while(permIter.hasNext()){
			Permission perm = (Permission)permIter.next();
			GrantDenyPair gdp;
			
			try{
				if(!gdp_tbl.containsKey(perm.getName())){
					gdp = new GrantDenyPair();
					// The first Permission seen for a name opens a new pair. The setters accept
					// only the exact types "GRANT" and "DENY", so any other type leaves that half
					// unset.
					if(perm.getType().toUpperCase().compareTo("GRANT")==0){
						gdp.setGrantPerm(perm);
					}else{
						gdp.setDenyPerm(perm);	
					}
					gdp_tbl.put(perm.getName(), gdp);
				}else{
					gdp = (GrantDenyPair)gdp_tbl.get(perm.getName());
					MdStore gdpStore = (gdp.getDenyPerm()!=null)? 
							gdp.getDenyPerm().getObjectStore() :
							gdp.getGrantPerm().getObjectStore();
					// The setters reject a partner from a different object store. The second
					// Permission is therefore replicated into the store of the half already held
					// and taken from there.
					MdStoreUtil.refreshMetaObject(perm.getObjectStore(), gdpStore, perm.getFQID());
					Permission scndPairObj = (Permission)gdpStore.getObject(perm.getFQID());
					if((scndPairObj != null)
							&&(scndPairObj.getType().toUpperCase().compareTo("GRANT")==0)){
						gdp.setGrantPerm(scndPairObj);
					}else{
						gdp.setDenyPerm(scndPairObj);
					}
				}
			}catch(RemoteException e){
				Workspace.handleRemoteException(e);
			}
		}
		//Keep only the pairs that have both a grant and a deny Permission.
		Enumeration gdps = gdp_tbl.elements();
		
		Hashtable returnTable = new Hashtable(gdp_tbl.size());
		
		while(gdps.hasMoreElements()){
			GrantDenyPair gdPair = (GrantDenyPair)gdps.nextElement();
			// Only complete pairs are kept, so a lone grant or a lone deny is never moved or
			// deleted by this tool.
			if((gdPair.getDenyPerm()!=null) && (gdPair.getGrantPerm()!=null)){
				//both grant and deny exist. Include the permission. 
				try{
					// The setters require both halves to share a name, so keying by the deny name
					// gives the same key as the grant name.
					returnTable.put(gdPair.getDenyPerm().getName(),
							gdPair);
				}catch(RemoteException e){/*can't get here*/}
			}
		}
		return returnTable;
	}

	
	private List getPermissionsListInRepository(String reposID) throws RemoteException, MdException
	{

		String strTemplate = "<TEMPLATES>" +

				"<Permission Name=\"\" Type=\"\"><AccessControlEntries/>" +
				
				"</Permission>" +

				"</TEMPLATES>";

		return retrieve(_store, "Permission",strTemplate, "", reposID, false, false);
	}
	
	public  List retrieve(MdStore mdStore, String strMetaType,
	        String strTemplate, String strSelect, String strReposid, boolean bIncSubtypes, boolean bParentRepos)
	        throws RemoteException, MdException
	{
	    String strOptions = "";
	    // 256 = incremental retrieval
	    int flags = 256;

	    boolean bMultipeOptions = false;
	    // The template and selection strings are wrapped in an Options element only when both are
	    // present. A single one is passed as is.
	    if (strTemplate != null && strTemplate.length() > 0 && strSelect != null && strSelect.length() > 0)
	        bMultipeOptions = true;
	    
	    if(strTemplate != null && strTemplate.length() > 0)
	    {
	    	strOptions = strOptions + strTemplate;
	    	// Each supplied option turns on its matching bit in the flags passed to
	    	// getMetadataObjectsSubset.
	    	flags = flags | 4;
	    }

	    if(strSelect != null && strSelect.length() > 0)
	    {
	    	strOptions = strOptions + strSelect;
	    	flags = flags | 0x80;
	    }
	    if(bIncSubtypes)
	    	flags = flags | 0x10;
	    if (bParentRepos)
	    	flags = flags | 0x4000;
	    if(bMultipeOptions)
	    	strOptions = "<Options>" + strOptions + "</Options>";
	
	    ArrayList retList = null;
	    try
	    {
	    	List metaList = _store.getFactory().getOMIUtil().getMetadataObjectsSubset(mdStore, strReposid, strMetaType, flags,
	            strOptions);
	    	retList = new ArrayList(metaList.size());	    	
	    	for(int i = 0; i < metaList.size(); i++){
	    		CMetadata rtrvdObj = (CMetadata)metaList.get(i);
	    		// Every returned object must belong to mdStore, so objects retrieved into another
	    		// store are replicated into it first.
	    		if (mdStore.getObject(rtrvdObj.getFQID())==null){
	    			//must replicate the object into mdStore first
	    			MdStoreUtil.refreshMetaObject(rtrvdObj.getObjectStore(), 
	    					mdStore, rtrvdObj.getFQID());
	    		}
	    		retList.add(mdStore.getObject(rtrvdObj.getFQID()));
	    	}
	    }catch (MdException e)
	    {
	    	// A retrieval failure is passed on: an empty list would read as no Permissions.
	    	e.printStackTrace();
	    	throw e;
	    }catch(RemoteException re){
	    	throw re;
	    }
	    return retList;
	}
	
	/**
	 * 
	 * This class is a wrapper which is used to associate two permissions
	 * with the same names, and with opposing types.
	 *
	 */
	static class GrantDenyPair{
		
		protected Permission m_gp = null;
		protected Permission m_dp = null;
		
		/**
		 * The deny is set before the grant, so the grant is checked against the deny's name and
		 * store.
		 */
		public GrantDenyPair(Permission grant, Permission deny){
			setDenyPerm(deny);
			setGrantPerm(grant);
		}
		public GrantDenyPair() {
			//empty constructor
		}
		
		/**
		 * This returns false and leaves the pair unchanged if the type is not exactly "GRANT", or
		 * if a deny is already held under a different name or in a different object store.
		 */
		public boolean setGrantPerm(Permission grant){
			try{
				if(grant.getType().compareTo("GRANT")!=0){
					return false;
				}else if(m_dp!=null){
					if(m_dp.getName().compareTo(grant.getName())!=0){
						return false;
					}
					if(m_dp.getObjectStore()!=grant.getObjectStore()){
						return false;
					}
				}
				//type matches
				m_gp = grant;
				return true;
			}catch(RemoteException e){
				// A remote failure is handled by the workspace and reported as a rejected
				// assignment.
				Workspace.handleRemoteException(e);
				return false;
			}
		}
		/**
		 * This mirrors setGrantPerm: the type must be exactly "DENY", and the name and object
		 * store must match any grant already held.
		 */
		public boolean setDenyPerm(Permission deny){
			try{
				if(deny.getType().compareTo("DENY")!=0){
					return false;
				}else if(m_gp!=null){
					if(m_gp.getName().compareTo(deny.getName())!=0){
						return false;
					}
					if(m_gp.getObjectStore()!=deny.getObjectStore()){
						return false;
					}
				}
				//type matches
				m_dp = deny;
				return true;
			}catch(RemoteException e){
				Workspace.handleRemoteException(e);
				return false;
			}			
		}
		public Permission getGrantPerm(){
			return m_gp;
		}		
		public Permission getDenyPerm(){
			return m_dp;
		}
	}
}
