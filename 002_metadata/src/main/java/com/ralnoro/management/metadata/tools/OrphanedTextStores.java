/*
 * Flags TextStore metadata objects as orphaned when their name is not one of the two configuration
 * names, their PublicType and ChangeState are empty, and they have no associations. getInstance
 * builds one shared instance with no repository or log, and newInstance builds further ones bound
 * to a repository and log. analysisSetup must run before getAnalyzeTemplate returns anything but
 * null: it looks up the TextStore association names once and builds the template from them. The
 * tool acts as its own parent.
 */
package com.ralnoro.management.metadata.tools;

import com.ralnoro.management.metadata.Log;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.workspace.WAdminResource;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class OrphanedTextStores extends AbstractOrphanObjectTool implements OrphanObjectComponentInterface {

    private final static WAdminResource bundle = new WAdminResource(OrphanedTextStores.class);
    private final static String TOOLNAME = bundle.getString("OrphanedTextStores.tool.name");

    private String ANALYZE_TEMPLATE = null;
    /**
     * Keeps the association lookup to one run per instance; it is set even when no names come
     * back, so a null template then stays.
     */
    private boolean _templateSet = false;
    /**
     * Matches objects whose PublicType and ChangeState are both empty, the same tests isOrphan
     * repeats per object.
     */
    private final static String SELECT = "<XMLSelect search=\"*[@PublicType='' and @ChangeState='']\"/>";
    private final static String PUBLIC_CONFIGURATION = "Public Configuration Properties";
    private final static String PRIVATE_CONFIGURATION = "Private Configuration Properties";
    /**
     * Built on the first getInstance call and returned on every later call.
     */
    static AnalyzeTool _factoryInstance = null;

    public static AnalyzeTool getInstance(){
        if (_factoryInstance == null){
            _factoryInstance = new OrphanedTextStores(null, null);
        }
        return _factoryInstance;
    }

    private OrphanedTextStores(OMIRepositoryInterface repository, Log log){
        super(repository, log);
        setProcessCount(1000);
    }

    public AnalyzeTool newInstance(OMIRepositoryInterface repository, Log log){
        return new OrphanedTextStores(repository, log);
    }

    public String getDescription(){
        return bundle.getString("OrphanedTextStores.tool.desc");
    }

    public String getMnemonic(){
        return "OrphTxtStr";
    }

    public String getName(){
        return TOOLNAME;
    }

    public String getLabel(){
        return bundle.getString("OrphanedTextStores.tool.label");
    }

    public String getAnalyzeTemplate(){
        return ANALYZE_TEMPLATE;
    }

    public String getXMLSelectString(){
        return SELECT;
    }

    public String getMetadataType(){
        return "TextStore";
    }

    public String getRepairTemplate(){
        return null;
    }

    public boolean isOrphan(Map objectMap) throws MdException, RemoteException{
        if(objectMap == null){
            return false;
        }

        String name = (String)objectMap.get("Name");
        // The two configuration stores are skipped by name, ignoring case, so they are never
        // reported even with no associations.
        if(PUBLIC_CONFIGURATION.equalsIgnoreCase(name) ||
           PRIVATE_CONFIGURATION.equalsIgnoreCase(name)) {
            return false;
        }

        String publicType = (String)objectMap.get("PublicType");
        if(publicType != null && publicType.length() > 0){
            return false;
        }

        String changeState = (String)objectMap.get("ChangeState");
        if(changeState != null && changeState.length() > 0){
            return false;
        }

        // Any association found by the inherited check keeps the object.
        if(containsAssociations(objectMap)){
            return false;
        }
        return true;
    }

    public AnalyzeTool getParentAnalyzeTool(){
        return this;
    }

    /**
     * Used to dynamically set the analyze template.
     *
     */
    public void analysisSetup(){
        super.analysisSetup();
        if(!_templateSet){
            Set assocs = getAssociationNames();
            // A null or empty set, including a failed lookup, leaves the template null.
            if(assocs != null && assocs.size() > 0){
                StringBuilder sb = new StringBuilder(850);
                sb.append("<Templates><TextStore Name=\"\" PublicType=\"\" ChangeState=\"\">");
                Iterator iter = assocs.iterator();
                while(iter.hasNext()){
                    String assocName = (String)iter.next();
                    // Each association name X adds an empty element <X/>, so the fetch brings that
                    // association back with each TextStore.
                    sb.append("<").append(assocName).append("/>");
                }
                sb.append("</TextStore></Templates>");
                ANALYZE_TEMPLATE = sb.toString();
            } else {
                ANALYZE_TEMPLATE = null;
            }
            _templateSet = true;
        }
    }

    /**
     * Gets the names of the possible associations for a TextStore.
     *
     */
    private Set getAssociationNames(){
        try {
            Map attrs = new HashMap();
            Map assocs = new HashMap();
            // getTypeProperties fills both maps; only the association keys are kept and the
            // attribute map is dropped.
            _factory.getOMIUtil().getTypeProperties("TextStore", attrs, assocs);
            return assocs.keySet();
        } catch (Exception e){
            // Any failure is logged at debug level and null is returned.
            _log.debug("Unable to retrieve the list of associations for a TextStore");
        }
        return null;
    }

}
