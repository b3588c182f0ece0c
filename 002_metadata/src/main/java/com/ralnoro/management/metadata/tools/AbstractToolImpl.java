package com.ralnoro.management.metadata.tools;

import com.ralnoro.management.metadata.Log;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.OMIServer;
import com.ralnoro.workspace.WAdminResource;

import java.rmi.RemoteException;

import javax.swing.ImageIcon;

/**
 * Tool implementations extend this abstract class and implement the AnalyzeTool
 * interface. Clients should call the {@link #release()} method to release any
 * resources held by the tool before releasing the tool itself for GC.
 */
public abstract class AbstractToolImpl implements AnalyzeTool
{

    private final static WAdminResource bundle = new WAdminResource(
            AbstractToolImpl.class) ;

    private final static ImageIcon      ICON   = bundle
                                                       .getImageIcon("AbstractToolImpl.tool.image") ;

    OMIRepositoryInterface   _repository ;
    Log                      _log ;
    // -1 until an analysis has been run
    int                      _rc              = -1 ;
    boolean                  _isRepairNeeded    = false ;
    boolean                  _cancelPending   = false ;

    MdFactory                _factory ;
    MdOMIUtil                _OMIUtil ;
    MdObjectStore            _store ;

    AbstractToolImpl()
    {
    }

    AbstractToolImpl(OMIRepositoryInterface repos, Log log)
    {
        this._repository = repos ;
        this._log = log ;
    }

    public int getReturnCode()
    {
        // A tool built with no repository acts only as a factory instance, so it has no return
        // code.
        if ( this._repository == null )
            throw new IllegalStateException(
                    "This method cannot be called on a factory instance.") ;

        return this._rc ;
    }

    public ImageIcon getIcon()
    {
        return ICON ;
    }

    public OMIRepositoryInterface getRepository()
    {
        return this._repository ;
    }

    /**
     * This method returns true if the analyze process has found objects that
     * need to be removed.
     */
    public boolean isRepairNeeded()
    {
        return this._isRepairNeeded ;
    }

    /**
     * This method returns false, preventing this tool from being included in
     * repair runs.
     * 
     * @return boolean Whether the tool can be repaired.
     */
    public boolean isRepairSupported()
    {
        return false;
    }

    /**
     * This method raises an UnsupportedOperationException. It should be
     * overridden by supported tools.
     * 
     * @throws ServiceException
     */
    public void repair() throws ServiceException
    {
        throw new UnsupportedOperationException(
                "This tool does not support repair.");
    }

    /**
     * This method sets a flag that is used by tool implementations to recognize
     * that a cancel has been requested.
     */
    public void cancel()
    {
        synchronized (this)
        {
            _cancelPending = true ;
        }
    }

    /**
     * This method resets the cancel flag and return code. Tool implementations
     * may call this method when they are prepared to act on a cancel request
     * from the user.
     * 
     */
    protected void acceptCancel()
    {
        // Accepting a cancel clears the request and sets return code 4, overwriting any bits
        // already set.
        synchronized (this)
        {
            _cancelPending = false ;
            _rc = 4 ;
        }
    }

    /**
     * Sets the return code to the failure code 8.
     */
    public void fail()
    {
        _rc = 8 ;
    }

    /**
     * This method frees any resources held by the tool before releasing the
     * instance for GC.
     */
    public void release()
    {
        releaseObjectStore() ;
    }

    /**
     * This method returns false unless overridden by a tool implementation. By
     * default, Tools do not require SAS Services.
     * 
     * @return boolean
     */
    public boolean requiresServices()
    {
        return false ;
    }

    protected void createObjectStore() throws ServiceException, RemoteException
    {
        this._factory = ((OMIServer) this._repository.getServer())
                .getMdFactory() ;
        this._OMIUtil = this._factory.getOMIUtil() ;

        // An existing store is reused, but the factory and OMI utility are fetched again on every
        // call.
        if ( this._store == null )
        {
            this._store = this._factory.createObjectStore(null, "AnalyzeRepairStore: " + getName() ) ;
        }
    }

    protected void releaseObjectStore()
    {
        try
        {
            if ( this._store != null )
            {
                // The store reference is cleared only after a successful dispose. If dispose
                // throws a RemoteException the reference is kept, so a later call will try to
                // dispose it again.
                this._store.dispose() ;
                this._store = null ;
            }
        }
        catch (RemoteException e)
        {
            // Do nothing
        }
    }

}
