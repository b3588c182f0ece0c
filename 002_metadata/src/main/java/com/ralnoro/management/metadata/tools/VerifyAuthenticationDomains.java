/*
 * Checks the AuthenticationDomain objects in the default repository and repairs them. In a
 * repository whose type is Foundation, analyze() counts domains whose names repeat, and repair()
 * renames each repeat in place. In any other repository, every domain found is reported, and
 * repair() recreates each one in the Foundation repository and deletes the original, renaming it
 * when the name is already used there. The name set _authDomainNamesSet is shared by both passes
 * and cleared before each one. Results go to the log, _rc and _isRepairNeeded, and repair() runs
 * analyze() first when _rc is -1.
 */
package com.ralnoro.management.metadata.tools;

import com.ralnoro.management.metadata.Log;
import com.ralnoro.metadata.remote.AuthenticationDomain;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.workspace.MessageUtil;
import com.ralnoro.workspace.Repository;
import com.ralnoro.workspace.WAdminResource;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VerifyAuthenticationDomains extends AbstractToolImpl
{
    private static final WAdminResource bundle = 
        new WAdminResource(VerifyAuthenticationDomains.class);

    private static final String TOOLNAME = bundle.getString("VerifyAuthenticationDomains.tool.name");
    private static final String TOOLDESCRIPTION = bundle.getString("VerifyAuthenticationDomains.tool.desc");
    private static final String TOOLMNEMONIC = "AuthDomains";

    /**
     * Created on the first getInstance() call, with a null repository and log; it only creates
     * working instances.
     */
    static AnalyzeTool _factoryInstance = null;
    /**
     * Holds the domain names already seen in one pass to detect duplicates. It is cleared at the
     * start of analyze() and before repair() reads the domains, so it never carries over between
     * runs.
     */
    private Set _authDomainNamesSet = new HashSet();

    /**
     * Returns a single, factory instance for this framework.  Use this instance to create
     * real instances. 
     * @return the factory instance. 
     */
    public static AnalyzeTool getInstance()
    {
        if ( _factoryInstance == null )
            _factoryInstance = new VerifyAuthenticationDomains(null, null);
        return _factoryInstance;
    }
    
    /**
     * Private, so instances come only from getInstance() or newInstance().
     */
    private VerifyAuthenticationDomains(OMIRepositoryInterface repository, Log log)
    {
        super(repository, log);
    }

    /**
     * Create an instance of an AnalyzeTool.
     * @param repository the repository on which to operate (where applicable).
     * @param log a Log object which is used to log all messages. 
     * @return  the newly created AnalyzeTool.
     * @see com.ralnoro.management.metadata.tools.AnalyzeTool
     */
    public AnalyzeTool newInstance(OMIRepositoryInterface repository, Log log)
    {
        // Each call returns a new tool with its own empty name set.
        return new VerifyAuthenticationDomains(repository, log);
    }
    
    /** {@inheritDoc} */
    public String getDescription()
    {
        return TOOLDESCRIPTION;
    }

    /** {@inheritDoc} */
    public String getMnemonic()
    {
        return TOOLMNEMONIC;
    }

    /** {@inheritDoc} */
    public String getName()
    {
        return TOOLNAME;
    }
    
    /** {@inheritDoc} */
    public String getGroup()
    {
    	return "Security";		
    }	
    	
    /** {@inheritDoc} */
    public boolean isRepairSupported()
    {
    	return true;
    }	

    /** {@inheritDoc} */
    public void analyze() throws ServiceException
    {
        // Names from an earlier pass are dropped, so duplicates are counted within this listing
        // only.
        _authDomainNamesSet.clear();

        if (_repository == null) {
            throw new IllegalStateException("This method cannot be called on a factory instance.");
        }
        List authDomains = null; 
        // Reset before any query, so a call that fails leaves no repair flag from an earlier run.
        _isRepairNeeded = false;
        try {
            // Runs before _store is passed to the query. release() is called only on the paths
            // that end with no repair pending.
            createObjectStore();	    
            // Flag bits passed unchanged to the subset query; repair() uses the same value.
            int flags = 0x0800|0x0100;           
            // Fetches the AuthenticationDomain objects of the default repository.
            authDomains = _OMIUtil.getMetadataObjectsSubset(_store, _repository.getDefaultRepositoryId(), 
                "AuthenticationDomain", flags, "", false);
            // With no domains there is nothing to check in any repository type, so the store is
            // released and _rc is 0.
            if (authDomains.size() == 0) {
                _log.info(bundle.getString("VerifyAuthenticationDomains.Analyze.NotFound.txt"));
                _rc = 0;
                release();
                return;
            }
            // The type check ignores case, and a null type is treated as not Foundation, which
            // leads to the misplaced-domain branch below.
            if ((_repository.getRepositoryType() != null) &&
                (_repository.getRepositoryType().equalsIgnoreCase("Foundation"))) {
                int numOfDuplicates = 0; 
                // The first domain with a given name is recorded, and each later one with that
                // name counts as a duplicate. For example, names A, B, A, A give two duplicates.
                for(int i = 0; i < authDomains.size(); i++) {
                    AuthenticationDomain domain = (AuthenticationDomain) authDomains.get(i);
                    if ((domain == null) || (_authDomainNamesSet.contains(domain.getName()))) {
                        numOfDuplicates++;
                        _log.warn(bundle.formatString("VerifyAuthenticationDomains.Analyze.DuplicatedDomainFound.txt",
                                                      domain.getName(), _repository.getDefaultRepositoryName()));
                    } else
                        _authDomainNamesSet.add(domain.getName());
                }
                // Any duplicate sets _rc to 2, flags a repair and skips release(), unlike the
                // branch with no duplicates.
                if (numOfDuplicates > 0) {
                    _log.warn(bundle.formatString("VerifyAuthenticationDomains.Analyze.DuplicatedDomainsFound.txt",
                                                  new Integer(numOfDuplicates), _repository.getDefaultRepositoryName()));
                    _rc = 2;
                    _isRepairNeeded = true;
                } else {
                    _log.info(bundle.formatString("VerifyAuthenticationDomains.Analyze.NoDuplicatedDomainFound.txt",
                                                  _repository.getDefaultRepositoryName()));
                    _rc = 0;
                    release();
                }
                return;
            }
            // Outside Foundation, every domain counts as misplaced. Each one is logged, then the
            // total, and a repair is flagged with _rc 2.
            for(int i = 0; i < authDomains.size(); i++) {
                AuthenticationDomain domain = (AuthenticationDomain) authDomains.get(i);
                _log.warn(bundle.formatString("VerifyAuthenticationDomains.Analyze.DomainFoundInNonFoundation.txt",
                                              domain.getName(), _repository.getDefaultRepositoryName()));
            }
            _log.warn(bundle.formatString("VerifyAuthenticationDomains.Analyze.DomainsFoundInNonFoundation.txt",
                                          new Integer(authDomains.size()), _repository.getDefaultRepositoryName()));
            _rc = 2;
            _isRepairNeeded = true;
        } catch (MdException e) {
            throw new ServiceException(e);
        } catch (OutOfMemoryError e) {     
            // Running out of memory here is logged and _rc set to 8 without rethrowing.
            _log.error(bundle.getString("VerifyAuthenticationDomains.Analyze.Error.txt"));
            _rc = 8;
        } catch (RemoteException e) {
            throw new ServiceException(e);
        }
    }


    /** {@inheritDoc} */
    public void repair() throws ServiceException
    {
        if (_repository == null) {
            throw new IllegalStateException("This method cannot be called on a factory instance.");
        }

        // When _rc is -1, analyze() runs first so that _isRepairNeeded is set for this repository.
        if (_rc == -1) {
            analyze();           
        }
        // analyze() leaves the names it saw in the set; the repair counts them again itself
        _authDomainNamesSet.clear();

        try {
            // With no repair pending, the method only logs and returns, leaving _rc unchanged.
            if (!_isRepairNeeded) {
                _log.info(bundle.formatString("VerifyAuthenticationDomains.Repair.NoRepairRequired.txt",
                    _repository.getDefaultRepositoryName()));
                return;
            }

            // The return value is discarded; the Foundation id is looked up separately through
            // _factory.
            _repository.getRepositories();
            String foundationRepositoryID = getFoundationRepositoryFQID();

            // Null or empty means no repository of type Foundation was found or the lookup threw.
            // The error is logged, _rc becomes 8 and a ServiceException is thrown.
            if ((foundationRepositoryID == null) || (foundationRepositoryID.length() == 0)) {
                _log.error(bundle.getString("VerifyAuthenticationDomains.Repair.NoFoundationRepository.error.txt"));
                _rc = 8;
                throw new ServiceException(bundle.getString("VerifyAuthenticationDomains.Repair.NoFoundationRepository.error.txt"));
            }            
	    List authDomainsInFoundation = null;                
            int flags = 0x0800|0x0100;      
            // Both branches below use Foundation's domains: the first as the list to deduplicate,
            // the second as the names that moved domains must avoid.
            authDomainsInFoundation = _OMIUtil.getMetadataObjectsSubset(_store,
                foundationRepositoryID, "AuthenticationDomain", flags, "", false);

            if ((_repository.getRepositoryType() != null) && 
                (_repository.getRepositoryType().equalsIgnoreCase("Foundation"))) {
                int numOfDuplicates = 0;
                for(int i = 0; i < authDomainsInFoundation.size(); i++) {
                    AuthenticationDomain domain = (AuthenticationDomain) authDomainsInFoundation.get(i);
                    // The first domain with a name keeps it, and each repeat gets "_Foundatition"
                    // appended, plus an increasing counter while the name is taken. For example,
                    // X, X, X gives X, X_Foundatition, X_Foundatition0; a further clash appends
                    // again, giving X_Foundatition01.
                    if ((domain != null) && (!_authDomainNamesSet.contains(domain.getName()))) {
                        _authDomainNamesSet.add(domain.getName());
                    } else {
                        numOfDuplicates++;
                        String oldName = domain.getName();
                        String newName = domain.getName() + "_Foundatition";
                        int j = 0;
                        while (_authDomainNamesSet.contains(newName))
                            newName = newName + j++;
                        domain.setName(newName);
                        domain.setPublicType("AuthenticationDomain");
                        domain.setUsageVersion(1000000); 
                        // If the save is rejected, one more try appends "_" and the current time
                        // in milliseconds. A failure there propagates to the outer MdException
                        // handler.
                        try {
                            domain.updateMetadataAll();
                        } catch (MdException e1) {
                            domain.setName(domain.getName() + "_" + System.currentTimeMillis());
                            domain.updateMetadataAll();
                        }
                        _log.info(bundle.formatString("VerifyAuthenticationDomains.Repair.Rename_Foundation.txt",
                                                      oldName, domain.getName(), _repository.getDefaultRepositoryName()));
                        // The final name joins the set, so later repeats must avoid it.
                        _authDomainNamesSet.add(domain.getName());
                    }                    
                }
                _log.info(bundle.formatString("VerifyAuthenticationDomains.Repair.Results_Foundation.txt",
                                              new Integer(numOfDuplicates), _repository.getDefaultRepositoryName()));                
                // After the pass, _rc is 0, no repair is pending and the store is released.
                _rc = 0;
                _isRepairNeeded = false;
                release();
                return;
            }          
            // Outside Foundation, the set is seeded with Foundation's names so each moved domain
            // can be checked for a clash.
            for(int i = 0; i < authDomainsInFoundation.size(); i++) {
                AuthenticationDomain domain = (AuthenticationDomain) authDomainsInFoundation.get(i);
                _authDomainNamesSet.add(domain.getName());
            }
            List authDomainsList = null;
            // Re-reads the default repository's domains, which are the ones to move.
            authDomainsList = _OMIUtil.getMetadataObjectsSubset(_store,
                _repository.getDefaultRepositoryId(), "AuthenticationDomain", flags, "", false);
            // numberOfMoved counts copies saved under their own name; numberOfMovedAndRenamed
            // counts those saved under a changed one.
            int numberOfMoved = 0;
            int numberOfMovedAndRenamed = 0;
            for(int i = 0; i < authDomainsList.size(); i++) {
                AuthenticationDomain domain = (AuthenticationDomain) authDomainsList.get(i);             
                String oldDomainName = domain.getName();                               
                if ((domain != null) && (!_authDomainNamesSet.contains(domain.getName()))) {                    
                    AuthenticationDomain newDomain = createDomain(domain, foundationRepositoryID);
                    // The source domain is deleted before the copy is saved, as the copy takes its
                    // name. If the save and both renames in renameAndSave fail, the domain is put
                    // back in its repository and the repair fails.
                    _OMIUtil.deleteMetadataObject("AuthenticationDomain", domain.getId());
                    try {
                        newDomain.updateMetadataAll();
                        numberOfMoved++;
                        _log.info(bundle.formatString("VerifyAuthenticationDomains.Repair.MoveTo_Foundation.txt", oldDomainName));
                    } catch (MdException e1) {
                        // renameAndSave appends the repository name, then a timestamp. The restore
                        // copies fields from the deleted object into a new one in the default
                        // repository.
                        if (!renameAndSave(newDomain)) {
                            createDomain(domain, _repository.getDefaultRepositoryId()).updateMetadataAll();
                            throw new ServiceException(bundle.formatString("VerifyAuthenticationDomains.Repair.Failure.txt", oldDomainName));
                        }
                        _log.info(bundle.formatString("VerifyAuthenticationDomains.Repair.RenamedAndMovedTo_Foundation.txt",
                                                      oldDomainName, newDomain.getName()));
                        numberOfMovedAndRenamed++;
                    }
                    // The saved name, renamed or not, joins the set so later domains in this list
                    // avoid it.
                    _authDomainNamesSet.add(newDomain.getName());                    
                } else {
                    // A name clash with Foundation always leads to a rename-and-save, with no
                    // attempt to save under the original name; the source domain is deleted once
                    // the renamed copy is saved.
                    AuthenticationDomain newDomain = createDomain(domain, foundationRepositoryID);
                    // If both renamed saves fail, the source domain has not yet been deleted when
                    // the exception is thrown.
                    if (!renameAndSave(newDomain)) {
                        throw new ServiceException(bundle.formatString("VerifyAuthenticationDomains.Repair.Failure.txt", oldDomainName));
                    }
                    _OMIUtil.deleteMetadataObject("AuthenticationDomain", domain.getId());
                    numberOfMovedAndRenamed++; 
                    _authDomainNamesSet.add(newDomain.getName());
                    _log.info(bundle.formatString("VerifyAuthenticationDomains.Repair.RenamedAndMovedTo_Foundation.txt",
                                                  oldDomainName, newDomain.getName()));
                }
            }
            // The first count is every domain moved; renamed ones are also reported separately,
            // e.g. 5 moved, 2 of them renamed.
            _log.info(bundle.formatString("VerifyAuthenticationDomains.Repair.Results_NonFoundation.txt",
                                          new Integer(numberOfMoved + numberOfMovedAndRenamed),
                                          _repository.getDefaultRepositoryName(), new Integer(numberOfMovedAndRenamed)));
            _rc = 0;
            _isRepairNeeded = false;
            release();
        } catch (OutOfMemoryError e) {     
            // Memory exhaustion mid-repair is logged with _rc 8 and not rethrown; _isRepairNeeded
            // keeps its value.
            _log.error(bundle.formatString("VerifyAuthenticationDomains.Repair.Failure.txt", e.getMessage()));
            _rc = 8;
        } catch (RemoteException e) {
            throw new ServiceException(e);
        } catch (MdException e) {
            throw new ServiceException(e);
        }
    }    
             
    /**
     * Builds a copy of a domain in repository reposID, which the caller saves with
     * updateMetadataAll(). It carries over the name, description, logins and connections, and sets
     * the public type and usage version. The first nine characters of reposID are dropped before
     * it is passed to the factory.
     */
    private AuthenticationDomain createDomain(AuthenticationDomain domain, String reposID) throws RemoteException, MdException
    {
        AuthenticationDomain newDomain = null;
        newDomain = (AuthenticationDomain) _factory.createComplexMetadataObject(_store,
            null, domain.getName(), "AuthenticationDomain", reposID.substring(9));
        newDomain.setDesc(domain.getDesc());
        newDomain.setPublicType("AuthenticationDomain");
        newDomain.setUsageVersion(1000000);
        newDomain.getLogins().addAll(domain.getLogins());
        newDomain.getConnections().addAll(domain.getConnections());
        return newDomain;
    }

    /**
     * Tries two names in turn: first "_" plus the default repository name is appended, then, on
     * MdException, "_" plus the current time in milliseconds, so D becomes D_Repo and then
     * D_Repo_<millis>. Returns true on the first successful save and false otherwise. The changed
     * name stays on the object either way.
     */
    private boolean renameAndSave(AuthenticationDomain domain)
    {
        try {
            domain.setName(domain.getName() + "_" + _repository.getDefaultRepositoryName());
            domain.updateMetadataAll();
            return true;
        } catch (MdException e) {
            try {
                domain.setName(domain.getName() + "_" + System.currentTimeMillis());
                domain.updateMetadataAll();
                return true;
            } catch (RemoteException e2) {
                e2.printStackTrace();
                return false;
            } catch (MdException e1) {
                e1.printStackTrace();
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } 
        return false;       
    }

    /**
     * Returns the fully qualified id of the first repository whose type equals "Foundation",
     * ignoring case. It returns "" when none matches, or when the lookup throws, after showing the
     * exception message.
     */
    private String getFoundationRepositoryFQID()
    {
        try {
            Repository[] reposArray = Repository.getRepositories(_factory);
            for (int i = 0; i < reposArray.length; i++) {
                if (reposArray[i].getType().equalsIgnoreCase("Foundation"))
                    return reposArray[i].getFQID();
            }
            return "";
        } catch (Exception e) {
            MessageUtil.displayMessage(e.getMessage());
            return "";
        }
    }

}
