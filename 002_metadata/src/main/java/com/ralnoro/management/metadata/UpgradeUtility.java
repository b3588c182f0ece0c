/*
 * Static helpers that support a metadata repository upgrade. They decide which repositories, and
 * whether the repository manager, are behind the server's model version, and they build the
 * ReplicateMetadata XML request for the repository manager. They then rewrite metadata objects
 * inside one repository at a time. The short buildUpgradeXMLRequest overloads fill in defaults for
 * the full one, which calls checkRepositoryMgrNeedsUpgrade and buildReposMgrXML and then appends a
 * trailer chosen by upgradeType. Most per-repository steps follow one pattern: create an
 * MdObjectStore, query objects into it through getMetadataObjectsSubset with an XMLSELECT search
 * and/or templates, change or create objects in memory, commit with updatedMetadataAll, and
 * dispose the store. Failures are logged and reported as a boolean where true means an error, or
 * are rethrown.
 */
package com.ralnoro.management.metadata;

import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.meta.SASOMI.IServer;
import com.ralnoro.metadata.remote.AbstractExtension;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.Change;
import com.ralnoro.metadata.remote.CustomAssociation;
import com.ralnoro.metadata.remote.DatabaseSchema;
import com.ralnoro.metadata.remote.DeployedComponent;
import com.ralnoro.metadata.remote.Directory;
import com.ralnoro.metadata.remote.Extension;
import com.ralnoro.metadata.remote.File;
import com.ralnoro.metadata.remote.Identity;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdFactoryImpl;
import com.ralnoro.metadata.remote.MdOMRConnection;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.NumericExtension;
import com.ralnoro.metadata.remote.Permission;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.ResponsibleParty;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.SASClientConnection;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.metadata.remote.ServerComponent;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.workspace.Repository;
import com.ralnoro.workspace.WAdminResource;
import com.ralnoro.workspace.mgmt.RepositoryUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.omg.CORBA.StringHolder;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *   Utility methods for upgrading metadata repositories.
 *
 */
public class UpgradeUtility
{

    /**
     * Resource bundle used by the methods below for log text; getString fetches a fixed message
     * and formatString fills one argument, usually an exception message, into a keyed pattern.
     */
    protected static WAdminResource bundle =
        new WAdminResource(UpgradeUtility.class);

    // -------------------------------------------------------
    //    Constants
    // -------------------------------------------------------
    // Repository Id for the Repository Manager repository
    protected static final String RMGR_ID = "A0000001.A0000001";
    /**
     * Fixed schema name that buildReposMgrXML uses for the repository manager in TKTS mode, where
     * the manager's Path from getRepositoryMgrInfo is not used.
     */
    protected static final String RMGR_LIBREF = "rposmgr";

    /**
     * Shared logger; many steps below log a caught exception here and return an error flag instead
     * of letting it propagate.
     */
    private static Log _log = Log.getInstance(UpgradeUtility.class.getName());

    /**
     * Static Public Method that checks the given repositories against the
     *   metadata server's model version. Any repository that is not
     *   OFFLINE and whose Repository Format Version is lower than the
     *   model version is a candidate to be upgraded and is returned
     *   in an array.
     *
     * @param m_Factory com.ralnoro.metadata.remote.MdFactory
     * @param metaWorkspace com.ralnoro.metadata.remote.MdOMRConnection
     * @param m_server com.ralnoro.meta.SASOMI.IServer
     * @param reposArray com.ralnoro.workspace.Repository[]
     * @return the repositories to upgrade, or null if the model version
     *         is not available
     * @exception Exception
     */
    public static Repository[]
    getUpgradeableRepositories(MdFactory m_Factory,
                                            MdOMRConnection metaWorkspace,
                                            IServer m_server,
                                            Repository[] reposArray)
        throws Exception
    {
        // Holds the repositories that qualify; it is turned into an array at the end, so "nothing
        // to upgrade" comes back as a zero-length array, never null.
        ArrayList upgradeList = new ArrayList();
        int repcount = reposArray.length;
        int modelVersion = -1;

        //  Get the Metadata Server Model Version information:
        //  (this is the version info used to check for upgrades)
        modelVersion = convertModelVersionToInteger(
                                        metaWorkspace.getServerModelVersion(m_server));

        // -1 comes from convertModelVersionToInteger for a null or empty version string; returning
        // null here, unlike an empty array, tells the caller that no comparison could be made at
        // all.
        if (modelVersion == -1)
        {
            return null;
        }

        //  loop through the registered repositories to see if they contain
        //    a RepositoryFormatVersion value less than the model version.
        for (int i = 0; i < repcount; i++)
        {
            // The pause state is compared case-insensitively, so a repository whose state is
            // "OFFLINE" in any case is skipped without its format version being read.
            Repository rep = reposArray[i];

            //  ONLY repositories that are not OFFLINE are checked.
            if (!rep.getPauseState().equalsIgnoreCase("OFFLINE"))
            {
                // A failure reading any one repository's format version is rethrown unchanged, so
                // the whole call fails and no partial list is returned.
                try
                {
                    int reposVersion =
                        RepositoryUtil.getRepositoryFormatVersion( m_Factory,
                                                                   rep.getFQID() );

                    // Only strictly lower versions qualify. Example: a model version string "12.3"
                    // becomes 12, so a repository at format 11 is added and one at 12 is not.
                    if (reposVersion < modelVersion)
                    {
                       upgradeList.add(rep);
                    }
                }
                catch(Exception rfe)
                {
                  throw rfe;
                }
             }
        }

        // Passing a typed zero-length array makes toArray allocate a Repository[] of the list's
        // size, which is why the cast succeeds.
        return (Repository[])upgradeList.toArray(new Repository[0]);
    }

    /**
     *   This routine converts the metadata version to a numeric
     *    value so that it can be compared to a repository's
     *    format version.
     *
     * @param strVersion The version number as a string.
     * @return The version number as a number, or -1 if no version was given
     */
    public static int convertModelVersionToInteger(String strVersion)
    {
        // Both null and the empty string return -1; callers use -1 to mean the version is unknown.
        if(strVersion != null && strVersion.length() > 0)
        {

            //Strip the period and everything after it
            int dotloc = strVersion.indexOf('.');
            // Only the text before the first period is kept: "9.2" and "9.2.1" both give "9", and
            // "10" with no period is used whole.
            StringBuffer sb = new StringBuffer();

            if ( dotloc != -1 )
                sb.append(strVersion.substring(0, dotloc));
            else
                sb.append(strVersion);

            // Integer.parseInt throws NumberFormatException when the kept text is not a plain
            // integer, for example ".5" (kept text empty) or "v9"; it is not caught here and
            // reaches the caller.
            return Integer.parseInt(sb.toString());
        }
        else
            return -1;
    }

    /**
     * Static Public Method that validates the target metadata server:
     *   1) connects to it.
     *   2) are there any metadata repositories registered.
     *
     * @param host      The hostname or IP Address of the
     *                  Target Metadata Server.
     * @param port      The port number of the Target Metadata Server.
     * @param user      The user's logon ID.
     * @param password  The password associated with the logonID,user parameter.
     * @exception Exception
     * @return              Indicates if the target server is able to be
     *                      used by the upgrade process.
     */
    public static boolean
    validateTargetServerisUpgradeable(  String host,
                                        String port,
                                        String user,
                                        String password)
                    throws Exception
    {
        //  Alloc new factory since we do not want to mess with
        //    the source connection:
        MdFactory m_Factory = new MdFactoryImpl(false);
        // Filled by the second step only after the connect step succeeds.
        List reposList;

        //  1) connect to the target metadata server:
        try
        {
            // Only MdException from connecting is caught and turned into false; any other
            // exception propagates to the caller. The factory is disposed before every return in
            // this method, so each exit drops this separate connection.
            m_Factory.getConnection().makeOMRConnection(host,
                                                       port,
                                                       user,
                                                       password);
        }
        catch (MdException ct)
        {
            _log.error(bundle.getString("UpgradeUtil.TargetMetaConnectionHandleFailure.txt"));
            m_Factory.dispose();
            return false;
        }

        //  2) See if there are any repositories registered:
        try
        {
            // Any exception while listing repositories makes the server count as unusable; the
            // message, or toString when the message is null, goes into the log pattern.
            reposList = m_Factory.getOMIUtil().getRepositories();
       }
       catch (Exception mdobj)
       {
            m_Factory.dispose();
            String error = mdobj.getMessage();
            if (error == null)
            {
                _log.error(bundle.formatString("UpgradeUtility.GetTargetServerRepositoriesError.txt", mdobj.toString()));
            }
            else
            {
                _log.error(bundle.formatString("UpgradeUtility.GetTargetServerRepositoriesError.txt", error));
            }
            return false;
       }

       // if there are no repositories or the number is 0, connection should be
       // dropped
       if(reposList == null || reposList.size() == 0)
       {
           // A server that answers but has no registered repositories is rejected, whether the
           // list comes back null or empty.
           m_Factory.dispose();
           return false;
       }

       //  Drop the custom connection to the target metadata server:
       m_Factory.dispose();
       return true;
    } //  END: validateTargetServerisUpgradeable

    /**
     * Create the xml buffer to be sent to the repository
     * manager to perform the metadata replication.
     *
     * @param xmlRequest    (StringBuffer) String Buffer to return the
     *        request XML.
     * @param reposMgrMap   Map containing the Repository manager information
     * @param upgradeReposArray  (Repository) Array of Repositories.
     * @return              Indicates if the utility succeeded or not.
     */
    public static boolean
    buildUpgradeXMLRequest( MdFactory factory,
                            StringBuffer xmlRequest,
                            Map reposMgrMap,
                            Repository[] upgradeReposArray,
                            IServer server)
    {
        // Delegates with upgradeType 1, mode MVA, engine BASE, no cross-host target and no
        // database settings, so the manager check runs and the request ends with the in-place
        // trailer.
        return buildUpgradeXMLRequest(factory, xmlRequest, reposMgrMap, upgradeReposArray,
                                      server, 1, "MVA", "BASE", false, null, null, null, null,
                                      null, null, null, null);
    }

    /**
     * Create the xml buffer to be sent to the repository
     * manager to perform the metadata replication.
     *
     * @param xmlRequest    (StringBuffer) String Buffer to return the
     *        request XML.
     * @param reposMgrMap   Map containing the Repository manager information
     * @param upgradeReposArray  (Repository) Array of Repositories.
     * @param forceUpgrade  true to request a forced upgrade
     * @return              Indicates if the utility succeeded or not.
     */
    public static boolean
    buildUpgradeXMLRequest( MdFactory factory,
                            StringBuffer xmlRequest,
                            Map reposMgrMap,
                            Repository[] upgradeReposArray,
                            IServer server,
                            boolean forceUpgrade)
    {
        // forceUpgrade selects upgradeType 4. In the full overload, type 4 skips the repository
        // manager version check and appends the forced in-place trailer; false selects type 1.
        return buildUpgradeXMLRequest(factory, xmlRequest, reposMgrMap, upgradeReposArray,
                                      server, forceUpgrade?4:1, "MVA", "BASE", false, null, null,
                                      null, null, null, null, null, null);
    }

    /*
     *  Create the xml buffer to be sent to the repository manager
     *  to perform the metadata replication.
     *
     * @param xmlRequest    (StringBuffer) String Buffer to return the
     *        request XML.
     * @param reposMgrMap   Map containing the Repository manager information
     * @param upgradeReposArray  (Repository) Array of Repositories.
     * @return              Indicates if the utility succeeded or not.
     */
    public static boolean
    buildUpgradeXMLRequest( MdFactory m_Factory,
                            StringBuffer xmlRequest,
                            Map reposMgrMap,
                            Repository[] upgradeReposArray,
                            IServer m_server,
                            int upgradeType,
                            String mode,
                            String engine,
                            boolean crossHost,
                            String targetHost,
                            String targetPort,
                            String targetUser,
                            String targetPass,
                            String fdbLocation,
                            String dbUser,
                            String dbPass,
                            String dbDSN)
    {
        //  Start the ReplicateMetadata request
        xmlRequest.append("<ReplicateMetadata> \n");

        // Text is appended to the caller's buffer, so anything the caller already put in
        // xmlRequest stays ahead of the request.
        xmlRequest.append("  <Metadata>\n");


        int repcount = upgradeReposArray.length;
        // Starts true, so the manager is included in three cases: when upgradeType is 4 and no
        // check is made, when the check says it is behind, and when the check throws and the error
        // is only logged.
        boolean rmgrUpgrade = true;

        if (upgradeType != 4)
        {
           //  Rebuild of repos manager needed??
           try
           {
              // checkRepositoryMgrNeedsUpgrade also returns true when the server gives no model
              // version, so that case rebuilds the manager as well.
              rmgrUpgrade =
                checkRepositoryMgrNeedsUpgrade( m_Factory, m_server, RMGR_ID );
           }
           catch (Exception mmr)
           {
              // getMessage may be null, in which case toString is logged so the entry still names
              // the exception type.
              String error = mmr.getMessage();
              if (error == null)
              {
                 _log.error(bundle.formatString("UpgradeUtility.CheckRepositoryManagerUpgradeError.txt", mmr.toString()));

              }
              else
              {
                 _log.error(bundle.formatString("UpgradeUtility.CheckRepositoryManagerUpgradeError.txt", error));
              }
           }
        }

        //  Rebuild of repos manager needed??
        if (rmgrUpgrade)
        {
           // When built, the manager's source/target pair goes ahead of every repository pair.
           // buildReposMgrXML logs its own failure and then appends nothing.
           buildReposMgrXML( xmlRequest,
                                    reposMgrMap,
                                    mode,
                                    engine,
                                    crossHost,
                                    targetHost,
                                    targetPort,
                                    targetUser,
                                    targetPass,
                                    fdbLocation,
                                    dbUser,
                                    dbPass,
                                    dbDSN);
           _log.info(bundle.getString("UpgradeUtility.UpgradingRepositoryManager.txt"));
        }

        //    Now Add the Repositories:
        for (int i = 0; i < repcount; i++)
        {
          String srcTgtPair  = null;
          Repository rep = upgradeReposArray[i];

          // MVA mode passes each repository's own path and options through. Any other mode is
          // handled as a database target whose connect string comes from the target and db*
          // arguments.
          if (mode.equalsIgnoreCase("MVA"))
          {
             // Name serves both as target name and as libref, and the FQID identifies the source
             // repository; crossHost and the target credentials are passed unchanged for every
             // repository.
             srcTgtPair =
                ReplicateXML.createSourceTargetPair(
                                mode,
                                engine,
                                rep.getName(),                   //  targetName
                                rep.getFQID(),                   //  targetId
                                rep.getName(),                   //  reposLibref
                                rep.getPath(),                   //  physPath
                                rep.getOptions(),                //  passthru
                                crossHost,
                                targetUser,
                                targetPass);

             // A null pair ends the build with false; pairs already appended for earlier
             // repositories, and the manager pair, remain in the buffer.
             if (srcTgtPair == null)
             {
                _log.error(bundle.getString("UpgradeUtility.XMLRequestBuildFailure.txt"));
                return false;
             }
           }
           else
           {
                // Both stay null when engine matches none of the three names tested below;
                // createSourceTargetPair then receives null for the path and options slots.
                String tgtOptions = null;
                String schemaName = null;
                if (engine.equalsIgnoreCase("FIREBIRD"))
                {
                   // The first engine branch passes fdbLocation where the other two pass dbDSN,
                   // and it is the only branch that sets a schema name.
                   tgtOptions =
                        ReplicateXML.createConnectString(ReplicateXML.FIREBIRD,
                                                         dbUser, dbPass,
                                                         fdbLocation,
                                                         crossHost,
                                                         targetHost,
                                                         targetPort);
                   // Takes the eight characters from index 9 of the FQID; for an id shaped like
                   // RMGR_ID, "A0000001.A0000001", that is "A0000001". An FQID shorter than 17
                   // characters throws StringIndexOutOfBoundsException here.
                   schemaName = rep.getFQID().substring(9, 17);
                }
                else if (engine.equalsIgnoreCase("ORACLE"))
                {
                   // Same call as the branch above, except that the data source name dbDSN
                   // replaces the file location; schemaName stays null for this engine.
                   tgtOptions =
                        ReplicateXML.createConnectString(ReplicateXML.ORACLE,
                                                             dbUser, dbPass, dbDSN,
                                                             crossHost,
                                                             targetHost,
                                                             targetPort);
                }
                else if (engine.equalsIgnoreCase("DB2"))
                {
                   tgtOptions =
                        ReplicateXML.createConnectString(ReplicateXML.DB2,
                                                             dbUser, dbPass, dbDSN,
                                                             crossHost,
                                                             targetHost,
                                                             targetPort);
                }
                // In database mode the path slot carries schemaName and the options slot carries
                // the connect string built above, instead of the repository's own path and
                // options.
                srcTgtPair =
                    ReplicateXML.createSourceTargetPair(
                                    mode,
                                    engine,
                                    rep.getName(),                   //  targetName
                                    rep.getFQID(),                   //  SourceFQID
                                    rep.getName(),                   //  reposname
                                    schemaName,                      //  physPath
                                    tgtOptions,                      //  passthru
                                    crossHost,
                                    targetUser,
                                    targetPass);

                if (srcTgtPair == null)
                {
                   _log.error(bundle.getString("UpgradeUtility.XMLRequestBuildFailure.txt"));
                   return false;
                }
            }

          xmlRequest.append(srcTgtPair);
        } //  END: FOR: Outputing these Repositories:

        // The logged count is the number of repositories passed in; the manager, if included, is
        // not counted.
        _log.info(bundle.formatString("UpgradeUtility.UpgradingRepositories.fmt.txt", new Integer(repcount)));

        // upgradeType picks the trailer: 1 gives REPL_INPLACE_TRAILER, 4
        // REPL_FORCE_INPLACE_TRAILER, 2 CLEANUP_TRAILER, and any other value, such as 0 or 3,
        // REPL_TRAILER.
        if (upgradeType == 1)
            xmlRequest.append(ReplicateXML.REPL_INPLACE_TRAILER);
        else if (upgradeType == 4)
            xmlRequest.append(ReplicateXML.REPL_FORCE_INPLACE_TRAILER);
        else if (upgradeType == 2)
            xmlRequest.append(ReplicateXML.CLEANUP_TRAILER);
        else
            xmlRequest.append(ReplicateXML.REPL_TRAILER);

        return true;
    } //  END: buildUpgradeXMLRequest


    /*
     *   Build the XML Output into the String buffer to request the registration
     * of a repository manager into a target metadata server.
     *
     * @param xmlRequest   (StringBuffer) output/return the repos manager xml data
     * @param repmgrMap    (Map) The map containing the repository manager information
     * @return             (boolean) Indicates if the source/target pair was
     *                      successfully built.
     */
    private static boolean
    buildReposMgrXML(   StringBuffer xmlRequest,
                        Map repmgrMap,
                        String mode,
                        String engine,
                        boolean crossHost,
                        String targetHost,
                        String targetPort,
                        String targetUser,
                        String targetPass,
                        String fdbLocation,
                        String dbUser,
                        String dbPass,
                        String dbDSN)
    {

        String srcTgtPair = null;
        String tgtOptions = null;
        // TKTS mode builds options from a database connect string and uses the fixed RMGR_LIBREF
        // as schema. Every other mode reuses the Path and Options stored in the manager map. The
        // map must be non-null in both branches.
        if (mode.equalsIgnoreCase("TKTS"))
        {
            if (engine.equalsIgnoreCase("FIREBIRD"))
            {
               tgtOptions =
                    ReplicateXML.createConnectString(ReplicateXML.FIREBIRD,
                                                         dbUser, dbPass,
                                                         fdbLocation,
                                                         crossHost,
                                                         targetHost,
                                                         targetPort);
            }
            else if (engine.equalsIgnoreCase("ORACLE"))
            {
               tgtOptions =
                    ReplicateXML.createConnectString(ReplicateXML.ORACLE,
                                                         dbUser, dbPass, dbDSN,
                                                         crossHost,
                                                         targetHost,
                                                         targetPort);
            }
            else if (engine.equalsIgnoreCase("DB2"))
            {
               tgtOptions =
                    ReplicateXML.createConnectString(ReplicateXML.DB2,
                                                         dbUser, dbPass, dbDSN,
                                                         crossHost,
                                                         targetHost,
                                                         targetPort);
            }

            //  need to add the database schema name
            String schemaName = RMGR_LIBREF;
            // Name is used twice, as target name and repository name, and Id as the source; these
            // are the keys getRepositoryMgrInfo fills from the manager's attributes.
            srcTgtPair  =
                ReplicateXML.createSourceTargetPair(
                                    mode,                            //  mode
                                    engine,                          //  engine
                                    (String)repmgrMap.get("Name"),   //  targetName
                                    (String)repmgrMap.get("Id"),     //  SourceFQID
                                    (String)repmgrMap.get("Name"),   //  reposName
                                    schemaName,                      //  repospath
                                    tgtOptions,
                                    crossHost,
                                    targetUser,
                                    targetPass);
        }
        else
        {
           // A key missing from the map yields null, which is then passed to
           // createSourceTargetPair as-is; this applies to Options and Path alike.
           tgtOptions =
              (String) repmgrMap.get("Options");

            srcTgtPair  =
                ReplicateXML.createSourceTargetPair(
                                    mode,                            //  mode
                                    engine,                          //  engine
                                    (String)repmgrMap.get("Name"),   //  targetName
                                    (String)repmgrMap.get("Id"),     //  targetId
                                    (String)repmgrMap.get("Name"),   //  reposName
                                    (String)repmgrMap.get("Path"),   //  repospath
                                    tgtOptions,
                                    crossHost,
                                    targetUser,
                                    targetPass);
        }

        // On failure nothing is appended, so the buffer holds only what callers wrote before.
        if (srcTgtPair == null)
        {
           _log.error(bundle.getString("UpgradeUtility.XMLRequestBuildFailure.txt"));
           return false;
        }

        xmlRequest.append(srcTgtPair);

        return true;
    } //  END: buildReposMgrXML

    /*
     * Query for the metadata for the repository manager from the metadata
     *   server information.
     *
     * @return map - The map with the repository manager information or
     *               null. The keys are:
     *    1) Id
     *    2) Name
     *    3) Path
     *    4) Options
     *    5) Engine
     *    6) RepositoryFormat
     */
    public static Map
    getRepositoryMgrInfo(MdFactory m_Factory)
    {
        IOMI omiConnection;
        Map repMgrMap = new HashMap();
        // The input names the manager only by id, for example <RepositoryMgrBase
        // Id="A0000001.A0000001" />, and GetMetadata returns its attributes.
        StringBuffer inXMLBuffer =
            new StringBuffer("<RepositoryMgrBase Id=\"").append(RMGR_ID).
            append("\" />");

        // The CORBA StringHolder is the out-parameter through which GetMetadata hands back its
        // XML, read below from outXML.value.
        StringHolder outXML = new StringHolder();
        String inXML = inXMLBuffer.toString();

        try
        {
            //Execute the getMetadata request
            omiConnection = m_Factory.getConnection().getCMRHandle();
            // The request goes straight to the raw connection handle rather than through an object
            // store, so nothing here needs disposing.
            omiConnection.GetMetadata(inXML, outXML, "REPOS", 1, "");

            String outXMLString = outXML.value.toString();

            //Create the entire XML
            StringBuffer sb =
                new StringBuffer(outXMLString.length()+ "<Metadata>".length() +
                             "</Metadata>".length());
            // The reply is wrapped in one Metadata element so the parser gets a single root even
            // if several objects come back; the buffer is sized to the reply plus both tags.
            sb.append("<Metadata>");
            sb.append(outXMLString);
            sb.append("</Metadata>");

            //  Build the Document:
            Document mainDoc = m_Factory.getOMIUtil().parseXML(sb.toString());
            // A null document leaves the map empty rather than null, so callers see an empty map
            // for "no data" and null only for an exception.
            if (mainDoc != null)
            {
                //  Get the toplevel node:
                Node firstNode = mainDoc.getFirstChild();

                //Get a node list of the metadata object children
                 NodeList nodeList = firstNode.getChildNodes();

                // Each child's attributes are copied under shorter keys: RepositoryPath becomes
                // Path, RepositoryOptions Options, RepositoryEngine Engine, while Id, Name and
                // RepositoryFormat keep their names. With several children, a later one overwrites
                // an earlier one key by key.
                for(int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++)
                {
                    Node currentNode = nodeList.item(nodeIndex);
                    // DOM returns null attributes for non-element children such as whitespace
                    // text, which would throw here. The catch below then turns the whole call into
                    // a null result, so the reply is expected to hold element children only.
                    NamedNodeMap nodeMap = currentNode.getAttributes();
                    if(nodeMap.getNamedItem("Id") != null)
                        repMgrMap.put("Id", nodeMap.getNamedItem("Id").getNodeValue());
                    if(nodeMap.getNamedItem("Name") != null)
                        repMgrMap.put("Name", nodeMap.getNamedItem("Name").getNodeValue());
                    if(nodeMap.getNamedItem("RepositoryPath") != null)
                        repMgrMap.put("Path", nodeMap.getNamedItem("RepositoryPath").getNodeValue());
                    if(nodeMap.getNamedItem("RepositoryOptions") != null)
                        repMgrMap.put("Options", nodeMap.getNamedItem("RepositoryOptions").getNodeValue());
                    if(nodeMap.getNamedItem("RepositoryEngine") != null)
                        repMgrMap.put("Engine", nodeMap.getNamedItem("RepositoryEngine").getNodeValue());
                    if(nodeMap.getNamedItem("RepositoryFormat") != null)
                        repMgrMap.put("RepositoryFormat", nodeMap.getNamedItem("RepositoryFormat").getNodeValue());

              } //  END: For: each returned node
           } //  END: We Have a valid BUFFER with Metadata Object Data
        }
        catch (Exception e2)
        {
            // Any failure in connecting, calling, parsing or reading attributes is logged and
            // gives null, so callers must check for null before using the map.
            String error = e2.getMessage();
            if (error == null)
            {
                _log.error(bundle.formatString("UpgradeUtility.GetRepositoryMgrInfo.Error.txt", e2.toString()));
            }
            else
            {
                _log.error(bundle.formatString("UpgradeUtility.GetRepositoryMgrInfo.Error.txt", error));
            }
            return null;
        }

        return repMgrMap;
    } //  END: getRepositoryMgrInfo

    /**
     *   Determine if the Repository Manager needs to be upgraded.
     *
     * @return boolean    TRUE if the repository manager's format version is
     *                    lower than the server model version, or if the
     *                    model version is not available.
     * @param strReposMgrId  The ID of the repository manager to be checked.
     * @param m_server    The server component
     */
    public static boolean
    checkRepositoryMgrNeedsUpgrade( MdFactory m_Factory,
                                    IServer m_server,
                                    String strReposMgrId)
          throws Exception
    {

        // Exceptions from reading either version are rethrown to the caller unchanged.
        int modelVersion = -1;
        try
        {
            //  Get the Metadata Server Model version information:
            //  (this is the version info used to check for upgrades)
            modelVersion =
                     convertModelVersionToInteger(
                            m_Factory.getConnection().getServerModelVersion(m_server));
        }
        catch (Exception mdobj)
        {
            throw mdobj;
        }

        // An unknown model version is logged as a warning and counted as needing an upgrade, so
        // the caller includes the manager.
        if (modelVersion == -1)
        {
            _log.warn(bundle.getString("UpgradeUtility.ModelVersionWarning.txt"));
            return true;
        }
        //  Check the Repository Manager Repository Version
        int reposMgrVersion = 0;
        try
        {
           // Reads the format version of the repository named by strReposMgrId;
           // buildUpgradeXMLRequest always passes RMGR_ID.
           reposMgrVersion =
                RepositoryUtil.getRepositoryFormatVersion( m_Factory,
                                                           strReposMgrId);
        }
        catch (Exception mdobj)
        {
            throw mdobj;
        }
        // Strictly lower only: format 11 against model 12 gives true, while 12 against 12 gives
        // false.
        if ( reposMgrVersion < modelVersion )
            return true;
        else
            return false;
    } //  END: checkRepositoryMgrNeedsUpgrade

    /**
     * Sets the public type and usage version of the repository objects
     * according to the rules in PublicObjectRules.xml, and of the files in
     * the BI dashboard folders.
     *
     * @param repos
     * @return true if errors occurred
     */
    public static boolean addPublicTypeUsageVersion( MdFactory m_Factory,
                                                     Repository repos)
                    throws Exception
    {
        // errors gathers results from every rule and all three dashboard passes; a step that
        // reports an error through its return value does not stop the later steps.
        boolean errors = false;
        String publicObjectRulesStr = null;
        try
        {
            // The rules file is read as a class resource; a missing file or read failure ends the
            // method with true before any object is touched.
            publicObjectRulesStr = buildStringfromXMLfile("PublicObjectRules.xml");
        }
        catch(Exception exc)
        {
            _log.error(bundle.formatString("UpgradeUtility.BuildPublicObjectRulesStr.Error.txt",
                                               exc.getMessage()));
            return true;
        }

        //Make sure the method returned a string
        if(publicObjectRulesStr == null)
        {
            _log.error(bundle.getString("UpgradeUtility.PublicObjectRulesStr.Error.txt"));
            return true;
        }

        Document doc;
        try
        {
           // Only MdException from parsing is caught; its message goes both to the factory's util
           // output and to the log, and the method ends with true.
           doc = m_Factory.getOMIUtil().parseXML(publicObjectRulesStr);
        }
        catch ( MdException exc)
        {
            m_Factory.getUtil().printOutputln(exc.getMessage());
            _log.error(bundle.formatString("UpgradeUtility.ParsingPublicObjectRules.Error.txt",
                                               exc.getMessage()));
            return true;
        }

        // A null document is logged as an error but does not end the method, unlike a parse
        // exception; the dashboard passes below still run.
        if (doc != null)
        {
            //Get the first node
            Node firstNode = doc.getFirstChild();

            if (firstNode != null)
            {
                //Get the child nodes
                NodeList children = firstNode.getChildNodes();

                //Execute the given rules from the PublicObjectRules file
                for(int i = 0; i < children.getLength(); i++)
                {
                    // Every child of the root is passed on, including whitespace text nodes;
                    // processTypeUsageRules acts only on nodes named Rule and returns false for
                    // the rest.
                    boolean errorFound =
                        processTypeUsageRules(m_Factory, children.item(i), repos);

                    if(errorFound)
                    {
                        errors=true;
                    }

                }//End for process all the rules
            }//End if the first node is not null
        }//End if the document is not null
        else
        {
            _log.error(bundle.formatString("UpgradeUtility.ParsingPublicObjectRules.Error.txt",
                                               "No Public Object Rules XML document object returned to Parse"));
            errors =true;
        }

        //Set the public type of the files in the BI dashboard folders
        if(addPublicTypeForBIDashboard(m_Factory,repos,"Dashboard", "Dashboards"))
        {
            errors=true;
        }
        // Each dashboard pass, including the one just above, pairs a public type with a folder
        // name: Dashboard with "Dashboards", Indicator with "Indicator Definitions", and
        // IndicatorData with "Data Point Models".
        if(addPublicTypeForBIDashboard(m_Factory,repos,"Indicator",
                                       "Indicator Definitions"))
        {
            errors=true;
        }
        if(addPublicTypeForBIDashboard(m_Factory,repos,"IndicatorData",
                                       "Data Point Models"))
        {
            errors=true;
        }

        return errors;
    }//End addPublicTypeUsageVersion method

    /**
     *  Helper method for addPublicTypeUsageVersion method.  This method
     *  parses the rule and executes it for the type.
     *
     * @param node
     */
    private static boolean processTypeUsageRules(MdFactory m_Factory,
                                                 Node node,
                                                 Repository repos)
                    throws Exception
    {
        // Stays false for nodes that are not rules and for rules that run without an exception.
        boolean error = false;

        //If the node is a rule then apply the rule
        if(node.getNodeName().equals("Rule"))
        {
            //Get the attributes for the rule
            NamedNodeMap childNodeMap = node.getAttributes();
            // All four attributes are required. A Rule missing one makes getNamedItem return null,
            // and the NullPointerException leaves this method because these reads sit outside the
            // try.
            String publicType = childNodeMap.getNamedItem("PublicType").getNodeValue();
            String strMetadataType = childNodeMap.getNamedItem("MetadataType").getNodeValue();
            String usageVersion = childNodeMap.getNamedItem("UsageVersion").getNodeValue();
            // Match is placed verbatim into the search attribute: a Match of *[@Name='X'] gives
            // <XMLSELECT search="*[@Name='X']"/>.
            String xmlMatchCriteria = childNodeMap.getNamedItem("Match").getNodeValue();

            String strSelect = new StringBuffer("<XMLSELECT search=\"")
                      .append(xmlMatchCriteria).append("\"/>").toString();

            int flags = 384;


            try
            {
                //Query for the objects
                List objectList =
                    m_Factory.getOMIUtil().getMetadataObjectsNoCache(
                                strMetadataType,
                                repos.getFQID(),
                                strSelect,
                                flags );

                //Set the public usage version and public type to the object
                StringBuffer updateXmlBuffer = new StringBuffer(1000);

                // Each result is a HashMap read through its MetadataObjectType and Id keys, and
                // one update element is written per object, for example <Document Id="..."
                // PublicType="Report" UsageVersion="..." />.
                if(objectList != null && objectList.size() > 0)
                {


                  for ( int i = 0 ; i < objectList.size() ; i++ )
                  {
                    HashMap obj = (HashMap)objectList.get(i);
                    updateXmlBuffer.append("<");
                    updateXmlBuffer.append((String)obj.get("MetadataObjectType"));
                    updateXmlBuffer.append(" Id=\"");
                    updateXmlBuffer.append((String)obj.get("Id"));
                    updateXmlBuffer.append("\" PublicType=\"");
                    updateXmlBuffer.append(publicType);
                    updateXmlBuffer.append("\" UsageVersion=\"");
                    updateXmlBuffer.append(usageVersion);
                    updateXmlBuffer.append("\" />");

                    // Buffered elements are sent through updateMetadata, and the buffer is
                    // emptied, whenever the index is a multiple of 1000. With 2500 objects, sends
                    // happen after indexes 0, 1000 and 2000, and the last 499 elements go out
                    // after the loop.
                    if(i%1000 == 0)
                    {
                        m_Factory.getOMIUtil().updateMetadata(updateXmlBuffer.toString());
                        updateXmlBuffer.setLength(0);
                    }


                  }

                  // Sends whatever was appended since the last send. The buffer is empty when the
                  // final index was itself a multiple of 1000, as with 1001 objects.
                  if( updateXmlBuffer.length() > 1)
                  {
                    m_Factory.getOMIUtil().updateMetadata(updateXmlBuffer.toString());
                  }
                  _log.info(bundle.formatString("UpgradeMetadata.ObjectCount.fmt.txt",
                                                publicType, new Integer(objectList.size())));
                }
            }
            catch (Exception mde)
            {
                // A query or update failure is logged with the rule's public type and turns into
                // an error result; any batch already sent stays applied.
                _log.error(bundle.formatString("UpgradeUtility.ApplyingPublicObjectTypeUsageRules.Error.txt",
                                               publicType, mde.getMessage()));
                error=true;
            }

        }

        return error;
    }//End processTypeUsageRules method

    /**
     *  Helper method for addPublicTypeUsageVersion method.  Sets the public
     *  type and usage version of the files in the folders with the given
     *  name that have no public type yet.
     *
     * @param publicType the public type to set
     * @param folderName the name of the folders to search
     */
    private static boolean addPublicTypeForBIDashboard(MdFactory factory,
                                                          Repository repos,
                                                          String publicType,
                                                          String folderName)
                    throws Exception
    {
        boolean error = false;

        String strReposId = repos.getFQID();

        // Every object read and changed below lives in this store, so the single write at the end
        // commits all changes to the files.
        MdObjectStore store = factory.createObjectStore();

        // Selects Trees whose Name equals folderName and whose PublicType is Folder, for example
        // *[@Name='Dashboards' and @PublicType='Folder']. The templates request each tree's
        // Members and each File's Name, PublicType and UsageVersion, which the loops below read.
        String strOptions =
            new StringBuffer("<XMLSELECT search=\"*[@Name='")
                      .append(folderName)
                      .append("' and @PublicType='Folder']\"/>")
                      .append("<Templates><Tree><Members/></Tree><File Name='' PublicType='' UsageVersion=''/></Templates>")
                      .toString();

        int flags = 388;


        //Get the folder
        List trees = factory.getOMIUtil().getMetadataObjectsSubset(
                            store,
                            strReposId,
                            "Tree",
                            flags,
                            strOptions,
                            false);


        // objectCount counts only files that were changed, and it decides whether anything is
        // written.
        Iterator iter = trees.iterator();
        int objectCount = 0;
        while(iter.hasNext())
        {

            Tree tree = (Tree)iter.next();

            List files = tree.getMembers(false);
            Iterator fileIter = null;

            // A tree whose members come back null is skipped.
            if(files == null)
            {
                continue;
            }
            else
            {
                fileIter = files.iterator();
            }

            while(fileIter.hasNext())
            {
                Root object = (Root)fileIter.next();


                // Only direct File members are changed; other member types, including nested
                // folders, are neither changed nor searched.
                if(object instanceof File)
                {
                    File file = (File)object;

                    // A file that already has any public type keeps it, so a second run changes
                    // and counts nothing.
                    if(file.getPublicType().length() > 0 )
                    {
                        continue;
                    }
                    objectCount++;

                    file.setPublicType(publicType);
                    // Every file set here gets the same fixed usage version, 1000000.0, whatever
                    // the folder.
                    file.setUsageVersion(1000000.0);

                }

            }

        }
        // Changed files are written in one call and the count is logged only when at least one
        // file changed.
        if ( objectCount > 0 )
        {
            store.updatedMetadataAll();
            _log.info(bundle.formatString("UpgradeMetadata.ObjectCount.fmt.txt",
                                          publicType, new Integer(objectCount)));
        }
        return error;
    }// End addPublicTypeForBIDashboard method



    /**
     *  Helper method for addPublicTypeUsageVersion method.  This method reads
     *  an XML file from the same package as UpgradeUtility and returns a
     *  string built from the XML file.
     */
    private static String buildStringfromXMLfile(String indexFile)
                    throws Exception
    {
        String xmlString = null;

        try
        {
            // A relative name passed to getResourceAsStream resolves against this class's package,
            // so the file has to sit beside UpgradeUtility on the classpath.
            InputStream is = UpgradeUtility.class.getResourceAsStream(
                                                 indexFile );

            if(is==null)
                throw new IllegalStateException("InputStream for "+
                                                "PublicObjectRules file is null");

            StringBuffer sb = new StringBuffer();
            // InputStreamReader without a charset decodes with the platform default. readLine
            // drops line ends, so lines are joined with no separator: "<a>" and "</a>" become
            // "<a></a>", and two words on separate lines run together.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;

            while ((line = br.readLine()) != null)
            {
                sb.append(line);
            }

            xmlString = sb.toString();

            //close the inputStream
            is.close();

            return xmlString;
        }
        catch(Exception exc)
        {
            throw exc;
        }
    }

    /**
     *   This method converts each public TextStore note into a
     *   Document object with Name = note.getName().
     *   Additionally, it preserves the Extensions and ResponsibleParties
     *   that the previous note had.
     *
     * @param m_Factory
     * @param repos
     * @return boolean: error state of the method upon completion
     * @exception Exception
     */
    public static boolean upgradePublicNotes(MdFactory m_Factory,
                                             Repository repos)
                   throws Exception
    {
        //Error Status
        boolean error = false;
        List resultList = null;
        List upgradeTSlist = new ArrayList();

        //Set the repository id
        String reposFQID = repos.getFQID();
        // Takes the eight characters from index 9 of the FQID, for example "A0000001" from
        // "A0000001.A0000001", and passes them as the repository argument for every object created
        // below.
        String reposId = reposFQID.substring(9, 17);

        //Build the query
        String strSelect ="<XMLSELECT search=\"TextStore[@TextRole='Note']\"/>";
        // The options string is this template followed by the search. The template loads each
        // selected TextStore's Objects and ResponsibleParties, which the conversion below reads.
        String strTemplate = "<Templates><TextStore><Objects/><Extentions/><ResponsibleParties/></TextStore></Templates>";
        String strOptions = new StringBuffer()
                                    .append(strTemplate).append(strSelect)
                                    .toString();
        int flags = 396;

        MdObjectStore store = m_Factory.createObjectStore();
        try
        {
            //Execute the query and get the results
            resultList =
                    m_Factory.getOMIUtil().getMetadataObjectsSubset(
                        store,
                        reposFQID,
                        "TextStore",
                        flags,
                        strOptions, false);
        }
        catch(Exception exc)
        {
            // A failed query is logged, the store is disposed, and the method returns true before
            // anything changes.
            _log.error(bundle.formatString("UpgradeUtility.UpgradePublicNotes.Error.txt",
                                           exc.getMessage()));
            error = true;
            store.dispose();
            return error;
        }


        //Make sure data was returned from the query
        if(resultList != null && resultList.size() != 0)
        {
            //Skip the private notes and collect the notes to convert
            for(int i=0; i < resultList.size(); i++)
            {
                //Get the TextStore note and then the objects
                TextStore ts = (TextStore)resultList.get(i);
                // Notes named PrivateNote are never converted.
                if ( ts.getName().equals("PrivateNote") )
                {
                    continue;
                }

                List objectsList = ts.getObjects();

                if ( objectsList != null )
                {
                    // A note already tied to a Document whose public type is Note counts as
                    // converted and is skipped, so a rerun does not create a second Document for
                    // it.
                    boolean publicDocumentFound = false;

                    for(int j=0; j < objectsList.size(); j++)
                    {
                        Root obj = (Root)objectsList.get(j);

                        //See if any of the objects are of type Document and
                        //the public type is 'Note'
                        if(obj.getCMetadataType().equalsIgnoreCase("Document"))
                        {
                            // The metadata Document type is written out in full because the simple
                            // name Document refers to the imported DOM type.
                            com.ralnoro.metadata.remote.Document doc =
                                (com.ralnoro.metadata.remote.Document)obj;

                            if(doc.getPublicType().equalsIgnoreCase("Note"))
                            {
                                publicDocumentFound = true;
                                break;
                            }
                        }
                    }

                    //If no public type Document then add the TextStore
                    if(!publicDocumentFound)
                    {
                        upgradeTSlist.add(ts);
                    }
                }
                else
                    upgradeTSlist.add(ts);
            }

            //Convert each collected note to a document and set all of the sub values
            for(int i=0; i < upgradeTSlist.size(); i++)
            {
              //Get each TextStore Object
              TextStore ts = (TextStore)upgradeTSlist.get(i);

              //The objects associated with the note are moved to the new
              //Document object.
              List objList = ts.getObjects();

              //Create the note as a document
              com.ralnoro.metadata.remote.Document doc =
              (com.ralnoro.metadata.remote.Document)m_Factory.createComplexMetadataObject(
                                    store,
                                    ts.getName(),
                                    "Document",
                                    reposId);

              // The new Document copies the note's name and description, gets public type and text
              // role Note, and gets an empty URI.
              doc.setDesc(ts.getDesc());
              doc.setPublicType("Note");
              doc.setTextRole("Note");
              doc.setURI("");

              // Here objList comes from ts.getObjects(). A TextStore whose object list was null
              // was still collected above; it becomes a Document without objects.
              for(int j=0; objList != null && j < objList.size(); j++)
              {
                // Objects are added to the Document here, and the note's own list is emptied
                // further down after extensions and parties are handled, so in the end the objects
                // hang off the Document only.
                doc.getObjects().add(objList.get(j));
              }

              //Set the Extensions
              AssociationList extensionList = ts.getExtensions();
              Iterator iterator = extensionList.iterator();

              while(iterator.hasNext())
              {
                  AbstractExtension extension =
                      (AbstractExtension)iterator.next();

                  // newExt stays null for an extension of neither handled kind; such an extension
                  // is not copied to the Document, but it is still deleted below with the rest of
                  // extensionList.
                  AbstractExtension newExt = null;

                  //See if the extension is a NumericExtension
                  if(extension instanceof NumericExtension)
                  {
                      // Extensions are recreated rather than moved: each new object in this store
                      // takes the old one's name, extension type, description and value, and is
                      // then attached to the Document.
                      newExt =
                          (NumericExtension)m_Factory.createComplexMetadataObject(
                                                    store,
                                                    extension.getName(),
                                                    "NumericExtension",
                                                    reposId);

                      newExt.setExtensionType(extension.getExtensionType());
                      newExt.setDesc(extension.getDesc());
                      ((NumericExtension)newExt).setNumericValue(
                          ((NumericExtension)extension).getNumericValue());

                  }

                  //See if the extension is a Extension
                  if(extension instanceof Extension)
                  {
                      newExt =
                          (Extension)m_Factory.createComplexMetadataObject(
                                                    store,
                                                    extension.getName(),
                                                    "Extension",
                                                    reposId);

                      newExt.setExtensionType(extension.getExtensionType());
                      newExt.setDesc(extension.getDesc());
                      ((Extension)newExt).setValue(((Extension)extension).getValue());
                  }

                  //If newExt not null then add it to the new document
                  if(newExt != null)
                  {
                      doc.getExtensions().add(newExt);
                  }
              }

              //Remove all of the old extensions
              m_Factory.deleteMetadataObjects(extensionList);

              //Set the Responsible Parties
              AssociationList rpList = ts.getResponsibleParties();
              // Responsible parties are moved, not recreated: the same objects are added to the
              // Document, then the note's list is emptied.
              iterator = rpList.iterator();

              while(iterator.hasNext())
              {
                  ResponsibleParty rp = (ResponsibleParty)iterator.next();
                  doc.getResponsibleParties().add(rp);
              }

              //Remove all the Responsible Parties
              rpList.removeAllElements();

              //Now remove the objects from the TextStore
              if(objList != null)
                  ts.getObjects().removeAllElements();

              //Add the TextStore to the notes of the document object
              doc.getNotes().add(ts);
            }

            //Save the data
            store.updatedMetadataAll();
        }

        //Clear the object store
        store.dispose();

        return error;
    }

    /**
     *   This method merges the ResponsibleParty objects of an Identity that
     *   have the same role, recreates ResponsibleParty objects that are in
     *   another repository than their Identity, and splits ResponsibleParty
     *   objects with multiple persons into one ResponsibleParty per person.
     * @param  m_Factory
     * @param  repos
     * @return     boolean:  error state of the method upon completion
     * @exception  Exception
     */
    public static boolean upgradeResponsibleParty(MdFactory m_Factory,
                                                  Repository repos)
                   throws Exception
    {
        //Error Status
        boolean        error = false;
        List           resultList = null;
        Identity       ident;
        ResponsibleParty rp;
        ResponsibleParty rpNew;
        AssociationList responsList;
        AssociationList idents;
        int i;
        int j;
        String strTemplate;

        // Identity objects
        MdObjectStore store = m_Factory.createObjectStore();

        // The template loads each Identity's Responsibilities together with the identities; the
        // first two passes below walk them.
        strTemplate = new StringBuffer()
            .append("<Templates>")
              .append("<Identity>")
                .append("<Responsibilities/>")
              .append("</Identity>")
            .append("</Templates>")
            .toString();

        int flags = 284;

        try
        {
             //Execute the query and get the results
            resultList = m_Factory.getOMIUtil().getMetadataObjectsSubset(
                              store,
                              repos.getFQID(),
                              "Identity",
                              flags,
                              strTemplate,
                              false);
        }
        catch(MdException exc)
        {
            // Only MdException from the query is caught; the store is disposed and true returned
            // before any change.
            _log.error(bundle.formatString("UpgradeUtility.UpgradeResponsibleParty.Error.txt",
                                           exc.getMessage()));
            error = true;
            store.dispose();
            return error;
        }

        //Merge the Responsibilities of each Identity that share a role
        for (i = 0; i < resultList.size(); i++)
        {
            ident = (Identity)resultList.get(i);
            responsList = ident.getResponsibilities();
            // Merging needs at least two responsibilities, so an Identity with one or none is
            // skipped here.
            if(responsList.size() > 1)
            {
                // roleMap keeps the first ResponsibleParty seen for each role; later ones with
                // that role move their objects onto it and are deleted. Example: roles Owner,
                // Owner, Editor end as one Owner holding both Owners' objects, plus the Editor.
                HashMap roleMap = new HashMap();
                List responsListCopy = new ArrayList();
                ResponsibleParty existingRP;
                // The loop walks a copy, so deleting parties cannot shift the indexes it iterates
                // over.
                responsListCopy.addAll(responsList);
                int rSize = responsListCopy.size();
                for (j = 0; j < rSize; j++)
                {
                    rp = (ResponsibleParty)responsListCopy.get(j);
                    if (roleMap.containsKey(rp.getRole()))
                    {
                        existingRP = (ResponsibleParty)roleMap.get(rp.getRole());
                        existingRP.getObjects().addAll( rp.getObjects() );
                        rp.delete();
                    }
                    else
                    {
                        roleMap.put(rp.getRole(), rp);
                    }
                }
                roleMap.clear();
                roleMap = null;
            }
        }

        // The merges are committed before the next pass, which then reads each Identity's
        // remaining responsibilities.
        if(resultList.size() != 0)
            store.updatedMetadataAll();

        // Identity assocations
        for (i = 0; i < resultList.size(); i++)
        {
            String identReposId;
            ident = (Identity)resultList.get(i);
            // identReposId holds the first eight characters of the Identity's FQID, for example
            // "A0000001" from "A0000001.A0000001".
            identReposId = ident.getFQID().substring(0, 8);
            responsList = ident.getResponsibilities();
            if ( responsList.size() > 0 )
            {
                List responsListCopy = new ArrayList();
                responsListCopy.addAll(responsList);
                int resSize = responsListCopy.size();

                for (j = 0; j < resSize; j++)
                {
                    // A party is recreated when its first eight FQID characters differ from
                    // identReposId, compared case-insensitively; matching parties are left alone.
                    rp = (ResponsibleParty)responsListCopy.get(j);
                    //check RP ID against ident
                    if(!rp.getFQID().substring(0, 8).equalsIgnoreCase(identReposId))
                    {
                       //the ids don't match, so let's create a new RP
                       rpNew =
                            (ResponsibleParty)m_Factory.createComplexMetadataObject(
                                   store,
                                   rp.getName(),
                                   "ResponsibleParty",
                                   identReposId);
                       // The replacement, created with identReposId, copies the name, role,
                       // persons and objects, and the original party is deleted.
                       rpNew.setRole(rp.getRole());
                       rpNew.getPersons().addAll(rp.getPersons());
                       rpNew.getObjects().addAll(rp.getObjects());
                       rp.delete();

                    }

                }

           }
        }

        if(resultList.size() != 0)
           store.updatedMetadataAll();

        // The third pass re-queries parties with their Persons loaded, after the two commits
        // above, so it also sees parties created by the first two passes.
        strTemplate = new StringBuffer()
            .append("<Templates>")
              .append("<ResponsibleParty>")
                .append("<Persons/>")
              .append("</ResponsibleParty>")
            .append("</Templates>")
            .toString();

        flags = 268;

        try
        {
             //Execute the query and get the results
            resultList = m_Factory.getOMIUtil().getMetadataObjectsSubset(
                              store,
                              repos.getFQID(),
                              "ResponsibleParty",
                              flags,
                              strTemplate,
                              false);
        }
        catch(MdException mde)
        {
            _log.error(bundle.formatString("UpgradeUtility.UpgradeResponsibleParty.Error.txt",
                                           mde.getMessage()));
            error = true;
            store.dispose();
            return error;
        }

        for (i = 0; i < resultList.size(); i++)
        {
            rp = (ResponsibleParty)resultList.get(i);
            idents = rp.getPersons();
            // A party is split only when it has two or more persons: the first stays on the
            // original, and each further person gets a new party with the same role and a copy of
            // the objects. Example: persons A, B, C leave A on the original and give B and C
            // parties of their own.
            if(idents != null && idents.size() > 1)
            {
                // Iterates a copy because each moved person is removed from the party's own
                // persons list inside the loop.
                List identsCopy = new ArrayList(idents);
                for (j = 1; j < identsCopy.size(); j++)
                {
                    ident = (Identity)identsCopy.get(j);
                    // Each new party is named after its person and created with the eight
                    // characters from index 9 of the repository FQID.
                    rpNew = (ResponsibleParty)m_Factory.createComplexMetadataObject(
                            store, ident.getName(), "ResponsibleParty", repos.getFQID().substring(9, 17));
                    rpNew.setRole(rp.getRole());
                    rpNew.getPersons().add(ident);
                    rpNew.getObjects().addAll(rp.getObjects());
                    rp.getPersons().removeElement(ident);
                }
            }
        }

        if(resultList.size() != 0)
            store.updatedMetadataAll();

        //Clear the object store
        store.dispose();

        return error;
    }


    /**
     *   This method updates the content mapping Documents of the software
     *   trees of the SoftwareComponent with the class identifier
     *   E5F27790-2149-11D6-8828-AA0004006D06.
     * @param  m_Factory
     * @param  repos
     * @return     boolean:  true if there is not exactly one such component
     * @exception  Exception
     */
    public static boolean upgradeFolderDocuments(MdFactory m_Factory,
                                                    Repository repos) throws Exception
    {
        //Error Status
        boolean error = false;

        String strReposId = repos.getFQID();

        MdObjectStore store = m_Factory.createObjectStore();

         // Service Objects
        String strOptions = new StringBuffer()
            .append("<XMLSelect ")
            .append("search=\"*[@ClassIdentifier = 'E5F27790-2149-11D6-8828-AA0004006D06']\"/>").toString();

        // Selects SoftwareComponents by a single ClassIdentifier; exactly one must come back, and
        // zero or several make the method return true with nothing changed.
        List comps = m_Factory.getOMIUtil().getMetadataObjectsSubset(
                            store,
                            strReposId,
                            "SoftwareComponent",
                            128,
                            strOptions,
                            false);

        if(comps.size() != 1)
        {
            error = true;
            return error;
        }

        SoftwareComponent sc = (SoftwareComponent)comps.get(0);

        //Now get all the Trees for the component
        strOptions = new StringBuffer()
            .append("<Templates>")
              .append("<SoftwareComponent Name=\"\">")
                .append("<SoftwareTrees/>")
              .append("</SoftwareComponent>")
            .append("</Templates>")
            .toString();

        int flags = 268;

        // Re-reads the component by Id with a template naming SoftwareTrees, which loads the trees
        // walked below.
        SoftwareComponent softComp =
            (SoftwareComponent)m_Factory.getOMIUtil().getMetadataAllDepths(
                                      store,
                                      "SoftwareComponent",
                                      sc.getId(),
                                      new Vector(),
                                      new Vector(),
                                      strOptions,
                                      flags);

        // The trees are copied into a new Vector, so the loop walks a snapshot instead of the live
        // association.
        Vector trees = new Vector(softComp.getSoftwareTrees());
        for (int i = 0; i < trees.size(); i++)
        {
            Tree tr = (Tree)trees.get(i);
            updateTreeDocuments(tr);
        }

        store.updatedMetadataAll();

        //Clear the object store
        store.dispose();

        return error;
    }

    /**
     *   Sets the URI type of the tree's Documents that have the tree's name,
     *   based on the URI scheme, and renames them.
     * @param  tr  the tree whose documents are updated
     * @exception  Exception
     */
    private static void updateTreeDocuments(Tree tr) throws Exception
    {
        String uriField;

        List docsList = tr.getDocuments();
        for (int j = 0; j < docsList.size(); j++)
        {
            com.ralnoro.metadata.remote.Document doc = (com.ralnoro.metadata.remote.Document)docsList.get(j);
            // Only Documents whose name equals the tree's name, compared case-sensitively, are
            // changed, and each is renamed afterwards, so a rerun no longer matches them.
            if (tr.getName().equals(doc.getName()))
            {
                uriField = doc.getURI();
                if(!(uriField.startsWith("http:") ||
                    uriField.startsWith("https:") ) )
                    doc.setURIType("File");
                else
                    doc.setURIType("DAV");
                // Every matched Document gets this same fixed name, whichever tree it belongs to.
                doc.setName("Report Repository Content Mapping");
            }
        }
    }


    /**
     *   Sets a default value on the 'Path to Users Root Folder' property
     *   when it has none.
     * @param  m_Factory
     * @param  repos
     * @return     boolean:  true if the property was not found
     * @exception  Exception
     */
    public static boolean upgradeUsersFolderProperty(MdFactory m_Factory,
                                                 Repository repos)
                   throws Exception
    {
        //Error Status
        boolean error = false;

        String strReposId = repos.getFQID();

        MdObjectStore store = m_Factory.createObjectStore();

        // The search matches on PropertyName; only the first Property returned is examined below.
        String strOptions = new StringBuffer()
            .append("<XMLSELECT ")
            .append("search=\"Property[@PropertyName='Path to Users Root Folder']\"/>").toString();

        int flags = 392;

        List props = m_Factory.getOMIUtil().getMetadataObjectsSubset(
                            store,
                            strReposId,
                            "Property",
                            flags,
                            strOptions,
                            false);

        Property prop = null;

        // No match makes the method return true; with several matches, only the first in the
        // returned order is used.
        if(props.size() > 0)
        {
            prop = (Property)props.get(0);
            // The default is written only when the current value is empty; an existing path is
            // kept.
            String pathValue = prop.getDefaultValue();
            if (pathValue.equalsIgnoreCase("") ||
                            pathValue.equals(null))
            {
                // The value is a slash followed by the bundle text for
                // Common.DefaultFolderPolicy.txt; a bundle value of "Users" would give "/Users".
                prop.setDefaultValue("/"+bundle.getString("Common.DefaultFolderPolicy.txt"));
                // This Property is written through its own updateMetadataAll call rather than
                // through the store.
                prop.updateMetadataAll();
            }
        }
        else
        {
            // true tells the caller that the property was not found.
            error = true;
            return error;
        }

        //Clear the object store
        store.dispose();

        return error;
    }


    /**
     * Deletes the AdminMetadata Permission objects and the
     * 'AdminMetadata Conversion' marker TextStore objects.
     * @param  m_Factory
     * @param  repos
     * @exception  Exception
     */
    public static void adminMetadataPermissionCleanup(MdFactory m_Factory,
                                                 Repository repos)
                   throws Exception
    {
        String strReposId = repos.getFQID();
        List permsList;
        List tStoreList;
        String strOptions;
        int flags;
        String inXML;
        StringHolder outXML;
        IOMI omiConnection;
        Permission perm;
        TextStore ts;
        MdObjectStore store = m_Factory.createObjectStore();

        // Permission cleanup:
        strOptions = new StringBuffer()
            .append("<XMLSELECT search=\"Permission[@Name='AdminMetadata']\"/>").toString();

        flags = 392;

        permsList = m_Factory.getOMIUtil().getMetadataObjectsSubset(
                            store,
                            strReposId,
                            "Permission",
                            flags,
                            strOptions,
                            false);

        perm = null;
        // inXML grows by one Permission element per match, so two matches give <Permission
        // ID="..."></Permission><Permission ID="..."></Permission>, and all of them go out in one
        // DeleteMetadata call.
        inXML = "";
        // Deletes bypass the object store and are sent on the raw connection handle, so the store
        // only serves the queries.
        omiConnection = m_Factory.getConnection().getCMRHandle();

        // collect the permissions to delete
        for (int i = 0; i < permsList.size(); i++)
        {
            perm = (Permission)permsList.get(i);
            inXML = new StringBuffer(inXML)
                    .append("<Permission ID=\"")
                    .append(perm.getFQID())
                    .append("\"></Permission>")
                    .toString();
        }
        if (inXML != "")
        {
            try
            {
                outXML = new StringHolder();
                omiConnection.DeleteMetadata(inXML, outXML, "SAS",
                                        268435456 , "");
            }
            catch (Exception e)
            {
                // The store is disposed before the exception is rethrown, so the marker cleanup
                // below does not run when the permission delete fails.
                store.dispose();
                throw e;
            }
        }

        // Marker TextStore clean-up piece
        strOptions = new StringBuffer()
            .append("<XMLSELECT search=\"TextStore[@TextRole='Marker' and ")
            .append("@Name='AdminMetadata Conversion']\"/>")
            .toString();

        flags = 392;

        tStoreList = m_Factory.getOMIUtil().getMetadataObjectsSubset(
                            store,
                            strReposId,
                            "TextStore",
                            flags,
                            strOptions,
                            false);

        ts = null;

        // Unlike the permissions, each marker is deleted with its own DeleteMetadata call; a
        // failure stops at that marker and leaves the later ones in place.
        for (int i = 0; i < tStoreList.size(); i++)
        {
            ts = (TextStore)tStoreList.get(i);
            try
            {
                // delete each marker
                outXML = new StringHolder();
                // inXML is rebuilt from empty for each marker, so every call carries exactly one
                // TextStore element.
                inXML = "";
                inXML = new StringBuffer(inXML)
                        .append("<TextStore ID=\"")
                        .append(ts.getFQID())
                        .append("\"></TextStore>")
                        .toString();
                omiConnection.DeleteMetadata(inXML, outXML, "SAS",
                                      268435456 , "");
            }
            catch (Exception e)
            {
                store.dispose();
                throw e;
            }
        }

        //Clear the object store
        store.dispose();
    } //adminMetadataPermissionCleanup

    /**
     *  Upgrade the Class Identifier of the metadata server
     *  SoftwareComponent objects.
     * @param   m_Factory
     * @param   repos
     * @return  boolean:  error state of the method upon completion
     * @exception  Exception
     */
    public static boolean updateMetadataServerClassId(MdFactory m_Factory,
                                                  Repository repos)
                   throws Exception
    {
        boolean error = false;
        String strSelect,
                strReposId;

        strReposId = repos.getFQID();

        // Server Components Object Store
        MdObjectStore store = m_Factory.createObjectStore();

        // Selects SoftwareComponents by one ClassIdentifier and gives each the other identifier
        // set in the loop; once changed they no longer match this search, so a rerun changes
        // nothing.
        strSelect = "<XMLSelect search=\"*[@ClassIdentifier='2887E7D7-4780-11D4-879F-00C04F38F0DB']\"/>" ;
        int flags = 408;
        List comps = m_Factory.getOMIUtil().getMetadataObjectsSubset(
                            store,
                            strReposId,
                            "SoftwareComponent",
                            flags,
                            strSelect,
                            false);
        SoftwareComponent sc;
        for( int i = 0; i < comps.size(); i++ )
        {
            sc = (SoftwareComponent)comps.get( i );
            sc.setClassIdentifier("0217e202-b560-11db-ad91-001083ff6836");
        }
        // The store is committed even when nothing matched. No path here returns true; query and
        // update failures leave the method as exceptions.
        store.updatedMetadataAll();
        store.dispose();
        return error;
    }

    /**
     * Change Objects
     * Sets the ChangeState of the Change objects to the name of their
     * change identity, then deletes the Change objects with an empty
     * ChangeState.
     *
     * @param   m_Factory
     * @param   repos  the repository, or null for the foundation repository
     */
    public static void updateChangeObjects(MdFactory m_Factory,
                                           Repository repos) throws Exception
    {

        int i, j;
        String strOptions,
                strTemplate,
                strSelect,
                strReposId;
        List changeList;
        int flags = 396;

       Change chObj;
       Identity idObj;
       String idName;

        // With a null repos the query targets the id from getFoundationReposID and ORs 0x2000 into
        // the flags, which turns 396 into 8588; otherwise it targets the repository's FQID with
        // flags 396.
        if (repos == null)
        {
            // update everything
            strReposId = m_Factory.getOMIUtil().getFoundationReposID();
            flags |=  0x2000;
        }
        else
        {
            strReposId = repos.getFQID();
        }

        MdObjectStore store = m_Factory.createObjectStore();

        // Service Objects
        strSelect = "<XMLSelect search=\"*[Objects/*[@PublicType NE '']]\"/>";
        // Selects Change objects that have any associated object with a non-empty PublicType; the
        // template loads each Change's ChangeIdentity, and the options are template followed by
        // search.
        strTemplate = "<Templates><Change Name=\"\">" +
            "<ChangeIdentity/></Change></Templates>";
        strOptions = new StringBuffer().append(strTemplate).
            append(strSelect).toString();

        changeList = m_Factory.getOMIUtil().getMetadataObjectsSubset(
                            store,
                            strReposId,
                            "Change",
                            flags,
                            strOptions,
                            false);
        int changedCount = 0;
        for (i = 0; i < changeList.size(); i++)
        {
            chObj = (Change)changeList.get(i);
            idObj = chObj.getChangeIdentity();
            // Changes without a ChangeIdentity are skipped here; an identity whose name is null or
            // empty contributes "unknown" instead.
            if(idObj != null)
            {
                idName = idObj.getName();
                if(idName == null  ||  idName.length() == 0)
                    idName = "unknown";
                // The state is set only when it differs, so changedCount counts real changes.
                // Example: an identity named "builder" and a ChangeState of "" set the state and
                // count 1, while a rerun finds them equal and counts nothing.
                if(!idName.equals(chObj.getChangeState()))
                {
                    chObj.setChangeState(idName);
                    changedCount++;
                }
            }
        }

        // Committed whether or not anything changed; the info line is logged only for a non-zero
        // count.
        store.updatedMetadataAll();

        if (changedCount > 0)
        {
          _log.info(bundle.formatString("UpgradeUtility.UpdateChangeObjects.fmt.txt",
                                        new Integer(changedCount)));
        }

        // The second query finds Changes whose ChangeState is still empty, meaning those the first
        // pass did not set, such as ones without a ChangeIdentity or outside its search, and each
        // is deleted.
        strSelect = "<XMLSelect search=\"*[@ChangeState='']\"/>";
        flags = 392;
        changeList = m_Factory.getOMIUtil().getMetadataObjectsSubset(
                            store,
                            strReposId,
                            "Change",
                            flags,
                            strSelect,
                            false);

        // eliminate these from the metadata
        for (j = 0; j < changeList.size(); j++)
        {
            // Each deletion is committed at once with its own updatedMetadataAll call inside the
            // loop.
            chObj = (Change)changeList.get(j);
            chObj.delete();
            // update it right now
            store.updatedMetadataAll();
        }
        if (changeList.size() > 0)
        {
          _log.info(bundle.formatString("UpgradeUtility.DeleteChangeObjects.fmt.txt", new Integer(changeList.size())));
        }

        //Clear the object store
        store.dispose();

    } //updateChangeObjects


    /**
     * Update the Library Directories associated with SASLibraries so that
     * each library has its own LibraryPath Directory.
     *
     * @param   m_Factory
     * @param   repos
     * @return  boolean:  error state of the method upon completion
     * @exception  Exception
     */
    public static boolean upgradeLibraryDirectory(MdFactory m_Factory,
                                                  Repository repos)
                   throws Exception
    {
        //Error Status
        boolean error = false;
        List resultList = null;
        Directory dir;
        boolean spRepos;
        Root obj;
        int flags;
        List objList, libList;
        SASLibrary lib;
        String strOptions;

        // Directory Objects
        strOptions =
            new StringBuffer()
            .append("<XMLSELECT search=")
            .append("\"*[UsedByPackages/SASLibrary]\"/>")
            .append("<Templates><Property ")
            .append("PropertyRole=\"\"/></Templates>")
            .toString();

        flags = 2437;

        // Selects Directories used by at least one SASLibrary; the template loads each Property's
        // PropertyRole, which the loop checks.
        MdObjectStore store = m_Factory.createObjectStore();
        try
        {
            resultList = m_Factory.getOMIUtil().getMetadataObjectsSubset(
                              store,
                              repos.getFQID(),
                              "Directory",
                              flags,
                              strOptions,
                              false);
        }
        catch (Exception e)
        {
           // A failed query is logged, the store is disposed, and true is returned before any
           // change.
           _log.error(bundle.formatString("UpgradeUtility.UpgradeLibraryDirectory.Error.txt",
                                          e.getMessage()));

            error = true;
            store.dispose();
            return error;
        }

        Map assocMap;
        //Make sure data was returned from the query
        if(resultList != null && resultList.size() != 0)
        {
            for(int i = 0; i < resultList.size(); i++)
            {
                dir = (Directory) resultList.get(i);
                // The size of the populated association map, compared with 1, decides below
                // whether the directory is replaced or only given the LibraryPath role.
                assocMap = dir.getPopulatedAssocs();
                spRepos = false;
                List props = dir.getProperties();
                // A directory carrying a Property of role SPSourceCodeRepository, compared
                // case-insensitively, or named "Base Path" is left untouched.
                if ( props != null  &&  props.size() > 0 )
                {
                    Iterator pItr = props.iterator();
                    while ( pItr.hasNext() )
                    {
                        Property prop = (Property)pItr.next();
                        if ( prop.getPropertyRole().equalsIgnoreCase("SPSourceCodeRepository") )
                        {
                            spRepos = true;
                        }
                    }
                }
                if (!spRepos  &&
                    !dir.getName().equals("Base Path") )
                {
                    objList = dir.getUsedByPackages();
                    // First case: more than one using package. The SASLibraries are picked out of
                    // them, and each library after the first gets its own new Directory.
                    if(objList != null  &&  objList.size() > 1)
                    {
                        libList = new ArrayList();
                        for (int j = 0; j < objList.size(); j++)
                        {
                            obj = (Root)objList.get(j);
                            if (obj.getCMetadataType().equalsIgnoreCase("SASLibrary"))
                            {
                                libList.add(obj);
                            }
                        }
                        // Example: a directory used by libraries L1, L2 and L3 stays with L1, and
                        // two new LibraryPath directories replace it in the UsingPackages of L2
                        // and L3.
                        if(libList != null  &&  libList.size() > 1)
                        {
                            for (int j = 1; j < libList.size(); j++)
                            {
                                // The copy takes the name and DirectoryName and the role
                                // LibraryPath. When the original's IsRelative is 0,
                                // addUpgradeDirectoryNote attaches a note holding the original
                                // FQID; otherwise the IsRelative value is copied.
                                Directory newdir =
                                    (Directory)m_Factory.createComplexMetadataObject(
                                        store,
                                        dir.getName(),
                                        "Directory",
                                        repos.getShortRepositoryID());
                                newdir.setDirectoryRole("LibraryPath");
                                newdir.setDirectoryName(dir.getDirectoryName() );
                                if(dir.getIsRelative() == 0)
                                {
                                    addUpgradeDirectoryNote(  m_Factory,newdir,
                                                              dir.getFQID(),
                                                              store,
                                                              repos.getShortRepositoryID() );
                                }
                                else
                                {
                                    newdir.setIsRelative(dir.getIsRelative());
                                }
                                lib = (SASLibrary)libList.get(j);
                                AssociationList pkgList =
                                    lib.getUsingPackages();
                                // indexOf, remove and add at the same index keep the library's
                                // package order, so the new directory takes the exact slot of the
                                // shared one; if the library does not list the directory, nothing
                                // is swapped.
                                int idx = pkgList.indexOf(dir);
                                if ( idx > -1 )
                                {
                                    pkgList.remove(dir);
                                    pkgList.add(idx, newdir);
                                }
                            }
                        }
                        // With more than one populated association, the first library also gets
                        // its own copy, so every library in libList ends up on a new directory.
                        // Otherwise the shared directory itself becomes LibraryPath for the first
                        // library.
                        if ( assocMap.size() > 1 )
                        {
                            lib = (SASLibrary)libList.get(0);
                            if (lib.getCMetadataType().equalsIgnoreCase("SASLibrary"))
                            {
                                Directory newdir =
                                    (Directory)m_Factory.createComplexMetadataObject(
                                                     store,
                                                     dir.getName(),
                                                     "Directory",
                                                     repos.getShortRepositoryID());
                                newdir.setDirectoryRole("LibraryPath");
                                newdir.setDirectoryName(dir.getDirectoryName());
                                if(dir.getIsRelative() == 0)
                                {
                                    addUpgradeDirectoryNote(  m_Factory,newdir,
                                                              dir.getFQID(),
                                                              store,
                                                              repos.getShortRepositoryID());
                                }
                                else
                                {
                                    newdir.setIsRelative(dir.getIsRelative());
                                }
                                AssociationList pkgList =
                                    lib.getUsingPackages();
                                int idx = pkgList.indexOf(dir);
                                if ( idx > -1 )
                                {
                                    pkgList.remove(dir);
                                    pkgList.add(idx, newdir);
                                }
                            }
                         }
                         else
                         {
                             dir.setDirectoryRole("LibraryPath");
                         }
                     }
                     else
                     {
                         // Second case: at most one using package. Because the search requires a
                         // using SASLibrary, that single package is taken to be the library whose
                         // slot is swapped.
                         if ( assocMap.size() > 1 )
                         {
                             Directory newdir =
                                 (Directory)m_Factory.createComplexMetadataObject(
                                     store,
                                     dir.getName(),
                                     "Directory",
                                     repos.getShortRepositoryID());
                             newdir.setDirectoryRole("LibraryPath");
                             newdir.setDirectoryName(dir.getDirectoryName());
                             if(dir.getIsRelative() == 0)
                             {
                                 addUpgradeDirectoryNote(  m_Factory,newdir,
                                                           dir.getFQID(),
                                                           store,
                                                           repos.getShortRepositoryID());
                             }
                             else
                             {
                                 newdir.setIsRelative(dir.getIsRelative());
                             }
                             // Reads the package list from the directory again rather than from
                             // objList, and takes its first entry.
                             lib = (SASLibrary)dir.getUsedByPackages().get(0);
                             AssociationList pkgList =
                                 lib.getUsingPackages();
                             int idx = pkgList.indexOf(dir);
                             if ( idx > -1 )
                             {
                                 pkgList.remove(dir);
                                 pkgList.add(idx, newdir);
                             }
                         }
                         else
                         {
                             dir.setDirectoryRole("LibraryPath");
                         }
                     }
                  }
             }
        }
        // All new directories, notes and package swaps from both cases are committed in this one
        // call.
        store.updatedMetadataAll();

        //Clear the object store
        store.dispose();

        return error;
    }


    /**
     * Update the DatabaseSchemas shared by several SASLibraries so that
     * each library has its own schema, then remove the schemas that are
     * no longer associated.
     *
     * @param   m_Factory
     * @param   repos
     * @return  boolean:  error state of the method upon completion
     * @exception  Exception
     */
    public static boolean upgradeLibrarySchema(MdFactory m_Factory,
                                               Repository repos)
                   throws Exception
    {
        //Error Status
        boolean error = false;
        List resultList = null;
        Root obj;
        String strOptions;
        int flags;

        // DatabaseSchema Objects
        strOptions =
                new StringBuffer()
                .append("<XMLSELECT search=")
                .append("\"*[UsedByPackages/SASLibrary]\"/>")
                .toString();

        flags = 2433;

        MdObjectStore store = m_Factory.createObjectStore();
        try
        {
            resultList = m_Factory.getOMIUtil().getMetadataObjectsSubset(
                              store,
                              repos.getFQID(),
                              "DatabaseSchema",
                              flags,
                              strOptions,
                              false);
        }
        catch(Exception exc)
        {
           _log.error(bundle.formatString("UpgradeUtility.UpgradeLibrarySchema.Error.txt",
                                          exc.getMessage()));

            error = true;
            store.dispose();
            return error;
        }

        List libList = null;
        //Make sure data was returned from the query
        if(resultList != null && resultList.size() != 0)
        {
           for(int i = 0; i < resultList.size(); i++)
           {
              DatabaseSchema schema = (DatabaseSchema) resultList.get(i);
              List objList = schema.getUsedByPackages();
              // Same splitting rule as for directories: the first SASLibrary keeps the shared
              // schema, and each later one gets a new DatabaseSchema with the same Name and
              // SchemaName, swapped into the same slot of its UsingPackages and logged as a
              // warning with the library name.
              if(objList != null  &&  objList.size() > 1)
              {
                  libList = new ArrayList();
                  for(int j = 0; j < objList.size(); j++)
                  {
                      obj = (Root)objList.get(j);
                      if(obj.getCMetadataType().equals("SASLibrary"))
                      {
                          libList.add(obj);
                      }
                  }
                  if(libList != null  &&  libList.size() > 1)
                  {
                      for(int j = 1; j < libList.size(); j++)
                      {
                          SASLibrary lib = (SASLibrary)libList.get(j);
                          DatabaseSchema newSchema =
                              (DatabaseSchema)m_Factory.createComplexMetadataObject(
                                      store,
                                      schema.getName(),
                                      "DatabaseSchema",
                                      repos.getShortRepositoryID());
                          newSchema.setSchemaName(schema.getSchemaName());
                          // Only the first DeployedComponent of the original schema is attached to
                          // each copy.
                          List dcList = schema.getDeployedComponents(true);
                          if ( dcList != null  &&  dcList.size() >= 1 )
                          {
                              DeployedComponent dc = (DeployedComponent)dcList.get(0);
                             newSchema.getDeployedComponents().add(dc);
                          }
                          AssociationList pkgList = lib.getUsingPackages();
                          int idx = pkgList.indexOf(schema);
                          if ( idx > -1 )
                          {
                              pkgList.remove(schema);
                              pkgList.add(idx, newSchema);
                          }
                          _log.warn(bundle.formatString("UpgradeUtility.UpgradeLibrarySchema.Warn.txt",lib.getName()) );
                      }
                  }
              }
           }
        }
        // The splits are committed before the second query, whose association counts decide which
        // schemas are removed.
        store.updatedMetadataAll();

        // DELETE DatabaseSchema objects that aren't used
        try
        {
            // The same flags are reused, but no search or template is passed this time.
            resultList = m_Factory.getOMIUtil().getMetadataObjectsSubset(
                              store,
                              repos.getFQID(),
                              "DatabaseSchema",
                              flags,
                              null,
                              false);
        }
        catch(Exception exc)
        {
           // A failure from here on is only a warning and error stays false, since the splits
           // above are already committed.
           _log.warn(bundle.formatString("UpgradeUtility.CleanupLibrarySchemaOrphans.Warning.txt",
                                          exc.getMessage()));
            store.dispose();
            return error;
        }

        try
        {
           if ( resultList != null  && resultList.size() > 0 )
           {
              Map assocList;
              for ( int i = 0; i < resultList.size(); i++ )
              {
                  DatabaseSchema schema = (DatabaseSchema)resultList.get(i);
                  assocList = schema.getPopulatedAssocs();
                  // Schemas with no populated associations are passed to removeObjectFromStore
                  // before the final commit.
                  if ( assocList.size() < 1 )
                  {
                      store.removeObjectFromStore(schema, null);
                  }
              }
           }
          store.updatedMetadataAll();
         }
         catch(Exception exc)
         {
           _log.warn(bundle.formatString("UpgradeUtility.CleanupLibrarySchemaOrphans.Warning.txt",
                                          exc.getMessage()));
         }

         //Clear the object store
         store.dispose();

         return error;
      }

      /**
       * Update the OLAPPath Directories of the Files associated with Cubes
       * and of the Cube and Aggregation custom associations.
       *
       * @param   m_Factory
       * @param   repos
       * @return  boolean:  error state of the method upon completion
       * @exception  Exception
       */
      public static boolean upgradeOLAPDirectory(MdFactory m_Factory,
                                                 Repository repos)
                     throws Exception
      {
          // Role given to every replacement directory in all three passes of this method.
          final String OLAPPath = "OLAPPath";

          //Error Status
          boolean error = false;
          List resultList = null;
          String strOptions;
          int flags;
          Directory dir;
          List fileList;
          List files;
          File file;
          List cubeList;
          Directory newdir;

          // Directory Objects
          strOptions =
              new StringBuffer()
              .append("<XMLSELECT search=")
              .append("\"*[Files/File/AssociatedCube/*]\"/>")
              .toString();

          flags = 2433;

          MdObjectStore store = m_Factory.createObjectStore();
          try
          {
              // First pass: selects Directories that hold a File associated with any Cube.
              resultList = m_Factory.getOMIUtil().getMetadataObjectsSubset(
                                store,
                                repos.getFQID(),
                                "Directory",
                                flags,
                                strOptions,
                                false);
          }
          catch(Exception exc)
          {
              _log.error(bundle.formatString("UpgradeUtility.UpgradeOLAPDirectory.Error.txt",
                                             exc.getMessage()));
              error = true;
              store.dispose();
              return error;
          }

          //Make sure data was returned from the query
          if(resultList != null && resultList.size() != 0)
          {
              for(int i = 0; i < resultList.size(); i++)
              {
                  dir = (Directory) resultList.get(i);
                  fileList = dir.getFiles();
                  if ( fileList != null  &&  fileList.size() > 0 )
                  {
                      files = new ArrayList();
                      for (int j = 0; j < fileList.size(); j++)
                      {
                          file = (File)fileList.get(j);
                          // Only files with at least one associated cube are collected; the other
                          // files stay on the original directory.
                          cubeList = file.getAssociatedCubes(true);
                          if(cubeList.size() > 0)
                          {
                              files.add(file);
                          }
                      }
                      if(files != null  &&  files.size() > 0)
                      {
                          // Unlike the library split, every collected file gets a new directory,
                          // the first one included: the file drops the shared directory and gains
                          // its own OLAPPath copy. Example: cube files F1 and F2 with a plain file
                          // F3 give two new directories, and F3 stays on the original.
                          for (int j = 0; j < files.size(); j++)
                          {
                              file = (File)files.get(j);
                              file.getDirectories().remove(dir);
                              newdir =
                                  (Directory)m_Factory.createComplexMetadataObject(
                                                   store,
                                                   dir.getName(),
                                                   "Directory",
                                                   repos.getShortRepositoryID());
                              newdir.setDirectoryRole(OLAPPath);
                              newdir.setDirectoryName(dir.getDirectoryName() );
                              file.getDirectories().add(newdir);
                              if(dir.getIsRelative() == 0)
                              {
                                  addUpgradeDirectoryNote( m_Factory,newdir,
                                                           dir.getFQID(),
                                                           store,
                                                           repos.getShortRepositoryID());
                              }
                              else
                              {
                                  newdir.setIsRelative(dir.getIsRelative());
                              }
                          }
                      }
                  }
              }
          }

          store.updatedMetadataAll();
          // Each pass commits its changes and then clears the store, so the next query starts from
          // an empty store.
          store.clearObjectsFromStore();

          // Cubes Objects
          strOptions =
              new StringBuffer()
              .append("<XMLSELECT search=")
              .append("\"*[ReferencedObjects/CustomAssociation/OwningObject/Cube]\"/>")
              .toString();
          try
          {
              // Second pass: selects Directories referenced by a CustomAssociation whose owning
              // object is a Cube.
              resultList = m_Factory.getOMIUtil().getMetadataObjectsSubset(
                                store,
                                repos.getFQID(),
                                "Directory",
                                flags,
                                strOptions,
                                false);
          }
          catch(Exception exc)
          {
              _log.error(bundle.formatString("UpgradeUtility.UpgradeOLAPDirectory.Error.txt",
                                             exc.getMessage()));
              error = true;
              store.dispose();
              return error;
          }

          //Make sure data was returned from the query
          if(resultList != null && resultList.size() != 0)
          {
              for(int i = 0; i < resultList.size(); i++)
              {
                  dir = (Directory) resultList.get(i);
                  List caList = dir.getReferencedObjects();
                  List custAssocs;
                  if ( caList != null  &&  caList.size() > 0 )
                  {
                      custAssocs = new ArrayList();
                      for (int j = 0; j < caList.size(); j++)
                      {
                          CustomAssociation ca = (CustomAssociation)caList.get(j);
                          // Only the first owning object's type is checked to decide whether the
                          // association belongs to a Cube.
                          cubeList = ca.getOwningObjects(true);
                          if(cubeList.size() > 0)
                          {
                              Root obj = (Root)cubeList.get(0);
                             if ( obj.getCMetadataType().equals("Cube") )
                             {
                                 custAssocs.add(ca);
                             }
                          }
                      }
                      if(custAssocs != null  &&  custAssocs.size() > 0)
                      {
                          for (int j = 0; j < custAssocs.size(); j++)
                          {
                              CustomAssociation ca =
                                     (CustomAssociation)custAssocs.get(j);
                              // The association swaps the shared directory for a new OLAPPath copy
                              // and is then flagged with setisOwned(1).
                              ca.getAssociatedObjects().remove(dir);
                              newdir =
                                  (Directory)m_Factory.createComplexMetadataObject(
                                                          store,dir.getName(),
                                                          "Directory",
                                                          repos.getShortRepositoryID());
                              newdir.setDirectoryRole(OLAPPath);
                              newdir.setDirectoryName(dir.getDirectoryName() );
                              ca.getAssociatedObjects().add(newdir);
                              ca.setisOwned(1);
                              if(dir.getIsRelative() == 0)
                              {
                                  addUpgradeDirectoryNote(  m_Factory,newdir,
                                                            dir.getFQID(),
                                                            store,
                                                            repos.getShortRepositoryID());
                              }
                              else
                              {
                                  newdir.setIsRelative(dir.getIsRelative());
                              }
                          }
                      }
                  }
              }
          }

          store.updatedMetadataAll();
          store.clearObjectsFromStore();

          // Aggregation Objects
          strOptions =
                  new StringBuffer()
                  .append("<XMLSELECT search=")
                  .append("\"*[ReferencedObjects/CustomAssociation/OwningObject/Aggregation]\"/>")
                  .toString();
          try
          {
              // Third pass: same as the second, but for associations owned by an Aggregation.
              resultList = m_Factory.getOMIUtil().getMetadataObjectsSubset(
                                store,
                                repos.getFQID(),
                                "Directory",
                                flags,
                                strOptions,
                                false);
          }
          catch(Exception exc)
          {
              _log.error(bundle.formatString("UpgradeUtility.UpgradeOLAPDirectory.Error.txt",
                                             exc.getMessage()));
              error = true;
              store.dispose();
              return error;
          }
          //Make sure data was returned from the query
          if(resultList != null && resultList.size() != 0)
          {
              for(int i = 0; i < resultList.size(); i++)
              {
                  dir = (Directory) resultList.get(i);
                  List caList = dir.getReferencedObjects();
                  List custAssocs;
                  if ( caList != null  &&  caList.size() > 0 )
                  {
                      custAssocs = new ArrayList();
                      for (int j = 0; j < caList.size(); j++)
                      {
                          CustomAssociation ca = (CustomAssociation)caList.get(j);
                          List aggList = ca.getOwningObjects(true);
                          if(aggList.size() > 0)
                          {
                              Root obj = (Root)aggList.get(0);
                              if ( obj.getCMetadataType().equals("Aggregation") )
                              {
                                  custAssocs.add(ca);
                              }
                          }
                      }
                      if(custAssocs != null  &&  custAssocs.size() > 0)
                      {
                          for (int j = 0; j < custAssocs.size(); j++)
                          {
                              CustomAssociation ca = (CustomAssociation)custAssocs.get(j);
                              ca.getAssociatedObjects().remove(dir);
                              newdir =
                                  (Directory)m_Factory.createComplexMetadataObject(
                                                   store,
                                                   dir.getName(),
                                                   "Directory",
                                                   repos.getShortRepositoryID());
                              newdir.setDirectoryRole(OLAPPath);
                              newdir.setDirectoryName(dir.getDirectoryName() );
                              ca.getAssociatedObjects().add(newdir);
                              ca.setisOwned(1);
                              if(dir.getIsRelative() == 0)
                              {
                                  addUpgradeDirectoryNote( m_Factory,
                                                           newdir,
                                                           dir.getFQID(),
                                                           store,
                                                           repos.getShortRepositoryID());
                              }
                              else
                              {
                                  newdir.setIsRelative(dir.getIsRelative());
                              }
                          }
                      }
                  }
              }
          }

          // The last pass commits and then disposes the store instead of clearing it.
          store.updatedMetadataAll();
          store.dispose();

          return error;
      } //  END: upgradeOLAPDirectory


      /**
       * Adds a note to the new directory that records the id of the
       * directory it replaces.
       */
      private static void addUpgradeDirectoryNote( MdFactory m_Factory,
                                                   Directory newDir,
                                                   String origId,
                                                   MdObjectStore store,
                                                   String reposId)
                    throws RemoteException, MdException
      {
          String upgradeNoteName = "UpgradeNote";
          // The note text is this key followed directly by the original directory's FQID, so an
          // original id X gives "prior.directory.fqid=X".
          String priorDirProp = "prior.directory.fqid=";
          // The note is created in the caller's store with the caller's repository id, so it is
          // committed by the caller's next updatedMetadataAll together with the new directory.
          TextStore note =
            (TextStore)m_Factory.createComplexMetadataObject(
                                      store,
                                      upgradeNoteName,
                                      "TextStore",
                                      reposId);

          note.setStoredText(new StringBuffer()
                             .append(priorDirProp)
                             .append(origId).toString());
          newDir.getNotes().add(note);
      }

    /**
     * Remove Directory objects that have no associations, except the
     * 'Base Path' and 'SP Source Directory' directories and the
     * LibraryPath directories.
     *
     * @param   m_Factory
     * @param   repos
     * @return  boolean:  error state of the method upon completion
     * @exception  Exception
     */
    public static boolean removeOrphanedDirectories(MdFactory m_Factory,
                                                    Repository repos)
                   throws Exception
    {
        //Error Status
        boolean error = false;
        List resultList = null;

        String strOptions;
        int flags;

        // Directory Objects
        flags = 2437;

        MdObjectStore store = m_Factory.createObjectStore();
        // The two protected names, "Base Path" and "SP Source Directory", are excluded in the
        // search itself, so those directories never reach the loop.
        strOptions =
            new StringBuffer()
              .append("<XMLSELECT search=")
              .append("\"*[@Name ne 'Base Path' and ")
              .append("@Name ne 'SP Source Directory']\"/>")
            .toString();

        try
        {
           resultList = m_Factory.getOMIUtil().getMetadataObjectsSubset(
                                 store,
                                 repos.getFQID(),
                                 "Directory",
                                 flags,
                                 strOptions,
                                 false);
        }
        catch(Exception exc)
        {
           // A failed query logs only a warning and returns false; this cleanup never reports an
           // error.
           _log.warn(bundle.formatString("UpgradeUtility.CleanupDirectoryOrphans.Warning.txt",
                                         exc.getMessage()));
            store.dispose();
            return error;
        }

        try
        {
            if ( resultList != null  && resultList.size() > 0 )
            {
                Map assocMap;
                Directory dir;
                String role;
                for (int i = 0; i < resultList.size(); i++)
                {
                    dir = (Directory)resultList.get(i);
                    // A LibraryPath directory is kept even with no associations, which protects
                    // the directories that upgradeLibraryDirectory creates or re-roles.
                    role = dir.getDirectoryRole();
                    // LibraryPath directories are always kept
                    if(!role.equalsIgnoreCase("LibraryPath"))
                    {
                        assocMap = dir.getPopulatedAssocs();
                        // Any other directory with no populated associations is removed; one with
                        // at least one association stays.
                        if(assocMap.size() < 1)
                        {
                            store.removeObjectFromStore(dir, null);
                        }
                    }
                }
            }
            store.updatedMetadataAll();
        }
        catch(Exception exc)
        {
            _log.warn(bundle.formatString("UpgradeUtility.CleanupDirectoryOrphans.Warning.txt",
                                          exc.getMessage()));
        }

        //Clear the object store
        store.dispose();

        return error;
    }


    /**
     *   Removes the RFC_Server_Port and RFC_Server_Host Properties from
     *   the client connections of the SAPR3 server components.
     * @param  m_Factory
     * @param  repos
     * @return     boolean:  error state of the method upon completion
     * @exception  Exception
     */
    public static boolean upgradeSAPServer(MdFactory m_Factory,
                                           Repository repos)
                   throws Exception
    {
        //Error Status
        boolean error = false;
        List serverComponents = null;
        String strOptions;
        int flags;
        MdObjectStore store;

        // Property names matched case-sensitively against getPropertyName; a property with either
        // name is removed from each client connection.
        String   rfcServerPortPropertyPropertyName = "RFC_Server_Port";
        String   rfcServerHostPropertyPropertyName = "RFC_Server_Host";

        AssociationList sourceConnections;

        // Object Store
        store = m_Factory.createObjectStore();

// -------------------------------------------------------------
//          SAPR3 ServerComponents
// -------------------------------------------------------------
        strOptions =
              new StringBuffer()
              .append("<XMLSelect Search=\"@ProductName='SAPR3'\"/>")
              .append("<Templates>")
              .append("<ServerComponent><SourceConnections><SASClientConnection/></SourceConnections>")
              .append("</ServerComponent>")
              .append("<SASClientConnection><Properties/></SASClientConnection>")
              .append("<Property Id=\"\" Name=\"\" DefaultValue=\"\" PropertyName=\"\"><OwningType/>")
              .append("</Property></Templates>")
             .toString();

         flags  = 2437;

        try
        {
           // Selects ServerComponents by ProductName. The templates load their SourceConnections,
           // each SASClientConnection's Properties, and each Property's naming attributes, which
           // the nested loops read.
           serverComponents = m_Factory.getOMIUtil().getMetadataObjectsSubset(
                                store,
                                repos.getFQID(),
                                "ServerComponent",
                                flags,
                                strOptions,
                                false);

           for (int i = 0; i < serverComponents.size(); i++)
           {
              ServerComponent serverComponent =
                (ServerComponent)serverComponents.get( i );

             sourceConnections = serverComponent.getSourceConnections();
             for ( int j = 0; j < sourceConnections.size(); j++ )
             {
                 // Source connections of any other type are skipped.
                 if ( sourceConnections.get(j) instanceof SASClientConnection )
                 {
                     SASClientConnection clientConn =
                        (SASClientConnection)sourceConnections.get(j);
                     List properties = clientConn.getProperties();

                     // As property objects are removed from the
                     // properties and deleted the properties list
                     // is modified. To avoid concurrent modification
                     // exceptions copy the list of properties and
                     // iterate over that
                     Property[] aProperties =
                        (Property[])(
                        properties.toArray(new Property[properties.size()]));

                     Property property;
                     for ( int k = 0; k < aProperties.length; k++ )
                     {
                         property = aProperties[k];
                         // Only properties with one of the two names are removed; all others stay
                         // on the connection.
                         if ( rfcServerPortPropertyPropertyName.equals(
                                                   property.getPropertyName()) )
                         {
                             store.removeObjectFromStore( property, null);
                         }

                         else if ( rfcServerHostPropertyPropertyName.equals(
                                                    property.getPropertyName()) )
                         {
                             store.removeObjectFromStore( property, null);
                         }

                     }//for
                 }
             }

           }

           store.updatedMetadataAll();

         }
         catch(Exception exc)
         {
             // Any failure in the query, the loops or the commit is logged and gives true; the
             // finally block disposes the store on this path and on the normal one.
             _log.error(bundle.formatString("UpgradeUtility.UpgradeSAPServerDefinition.Error.txt",
                                           exc.getMessage()));

            error = true;
            return error;
         }
         finally
         {
            //Clear the object store
            store.dispose();
         }

         return error;
    } //  END: upgradeSAPServer()

    /**
     * Method to move the DATABASE Properties from the client connections
     *     of the Netezza server components to their NETEZZA libraries.
     *
     * @param   m_Factory
     * @param   repos
     * @return  boolean:  error state of the method upon completion
     * @exception  Exception
     */
    public static boolean upgradeNetezzaServersandLibraries(MdFactory m_Factory,
                                               Repository repos)
                   throws Exception
    {
        //Error Status
        boolean error = false;
        List serverComponents = null;
        String strSelect = "";
        String strOptions = "";
        String strTemplate = "";
        MdObjectStore store;
        int flags = 0;

        // Server Objects
        strSelect = "<XMLSelect search=\"*[@ClassIdentifier='Netezza']\"/>";
        // The template loads each server's SourceConnections, each SASClientConnection's
        // Properties and Libraries, each SASLibrary's Properties, and each Property's OwningType,
        // all of which the loops below read.
        strTemplate = "<Templates><ServerComponent><SourceConnections/></ServerComponent> <SASClientConnection><Properties/><Libraries/></SASClientConnection><SASLibrary><Properties/></SASLibrary><Property><OwningType/></Property></Templates>";

        // Here the search comes first and the templates after it, joined into one options string.
        strOptions = new StringBuffer(strSelect).append(strTemplate).toString();

        flags = 396;


        store = m_Factory.createObjectStore();
        // via XMLSelect
        try
        {
             serverComponents =
                m_Factory.getOMIUtil().getMetadataObjectsSubset(
                    store,
                    repos.getFQID(),
                    "ServerComponent",
                    flags,
                    strOptions, false);
         }
         catch(Exception exc)
         {
             // A failed query is logged, the store is disposed, and true is returned before
             // anything changes.
             _log.error(bundle.formatString("UpgradeUtility.QueryNetezzaServers.Error.txt",
                                           exc.getMessage()));
             error = true;
             store.dispose();
             return error;
         }

         try
         {
              ServerComponent netServer;
              Iterator scItr;
              List connectList;
              Property prop;
              SASClientConnection scc;
              List libsList;
              List libPropsList;
              List propsList;
              Property[] connectProperties;
              SASLibrary lib;
              Property movingProperty;
              Property existingProperty;
              Property newProp;
              Property deleteProperty;

              //Make sure data was returned from the query
              if(serverComponents != null && serverComponents.size() > 0)
              {
                 // Now (for each) process the result set
                 scItr = serverComponents.iterator();
                 while(scItr.hasNext())
                 {
                     netServer = (ServerComponent)scItr.next();
                     connectList =   netServer.getSourceConnections();
                     for(int i = 0; i < connectList.size(); i++)
                     {
                         if(connectList.get(i) instanceof SASClientConnection)
                         {
                             // Built fresh for each client connection, so properties found on one
                             // connection are never moved to another connection's libraries.
                             List propsToMoveList = new ArrayList();
                             scc = (SASClientConnection)connectList.get(i);
                             libsList = scc.getLibraries();
                             // A connection with no libraries keeps its properties; nothing is
                             // copied or deleted for it.
                             if ( libsList != null  &&
                                  libsList.size() != 0 )
                             {
                                 propsList = scc.getProperties();
                                 connectProperties =
                                    (Property [])propsList.toArray(
                                        new Property[propsList.size()] );

                                 for ( int propIndex = 0;
                                       propIndex < connectProperties.length;
                                       propIndex++ )
                                 {
                                   prop =
                                     connectProperties[propIndex];
                                   // PropertyName is compared with DATABASE case-insensitively;
                                   // only matching properties are moved.
                                   if ( prop.getPropertyName().equalsIgnoreCase("DATABASE") )
                                   {
                                       propsToMoveList.add(prop);
                                   }
                                 }

                                 // Now MOVE the properties from the
                                 // SASClientConnection
                                 // and add them to the SAS Library object
                                 if ( propsToMoveList != null  &&
                                      propsToMoveList.size() > 0 )
                                 {
                                     for ( int j = 0;
                                           j < libsList.size();
                                           j++ )
                                     {
                                          // foundProp is reset for each property, so a property
                                          // the library already has does not keep the others off it.
                                          boolean foundProp = false;
                                          lib = (SASLibrary)libsList.get( j );
                                          // Only libraries whose engine matches the name tested
                                          // here, case-insensitively, receive copies; other
                                          // libraries are skipped.
                                          if ( lib.getEngine().
                                                            equalsIgnoreCase("NETEZZA") )
                                          {
                                              // Don't add a Property that already
                                              // exists on the library.
                                              libPropsList = lib.getProperties();
                                              // A library that already has properties receives
                                              // only the moving properties whose Name, not
                                              // PropertyName, is absent from its list, compared
                                              // case-insensitively.
                                              if ( libPropsList != null  &&
                                                   libPropsList.size() > 0 )
                                              {
                                                  for ( int k = 0;
                                                        k < propsToMoveList.size();
                                                        k++ )
                                                  {
                                                      movingProperty =
                                                          (Property)propsToMoveList.get(k);
                                                      foundProp = false;
                                                      Iterator lpItr =
                                                          libPropsList.iterator();
                                                     while ( lpItr.hasNext() )
                                                     {
                                                         existingProperty =
                                                             (Property)lpItr.next();
                                                         if ( movingProperty.getName().
                                                              equalsIgnoreCase(existingProperty.getName() ) )
                                                         {
                                                             foundProp = true;
                                                             break;
                                                         }
                                                      }
                                                      if ( !foundProp )
                                                      {
                                                          // Each copy is a new Property in this store with the
                                                          // same name, default value, delimiter, description,
                                                          // PropertyName and SQL type, plus the source's
                                                          // owning type, and it is added to the library.
                                                          newProp =
                                                           (Property)m_Factory.createComplexMetadataObject(
                                                                   store,
                                                                   movingProperty.getName(),
                                                                   "Property",
                                                                   repos.getShortRepositoryID());
                                                          newProp.setDefaultValue(
                                                              movingProperty.getDefaultValue());
                                                          newProp.setDelimiter(
                                                              movingProperty.getDelimiter());
                                                          newProp.setDesc(
                                                              movingProperty.getDesc());
                                                          newProp.setPropertyName(
                                                              movingProperty.getPropertyName());
                                                          newProp.setSQLType(
                                                              movingProperty.getSQLType());
                                                          newProp.getOwningTypes().add(
                                                              movingProperty.getOwningType());
                                                          lib.getProperties().add(newProp);
                                                      }
                                                  }
                                              }
                                              else
                                              {
                                                  // The library has no properties:
                                                  // add all of them
                                                  for ( int k = 0;
                                                        k < propsToMoveList.size();
                                                        k++ )
                                                  {
                                                      // A library with no properties receives a copy of
                                                      // every moving property, with no name check.
                                                      movingProperty =
                                                          (Property)propsToMoveList.get(k);
                                                      newProp =
                                                          (Property)m_Factory.createComplexMetadataObject(
                                                              store,
                                                              movingProperty.getName(),
                                                              "Property",
                                                              repos.getShortRepositoryID());
                                                      newProp.setDefaultValue(
                                                          movingProperty.getDefaultValue());
                                                      newProp.setDelimiter(
                                                          movingProperty.getDelimiter());
                                                      newProp.setDesc(
                                                          movingProperty.getDesc());
                                                      newProp.setPropertyName(
                                                          movingProperty.getPropertyName());
                                                      newProp.setSQLType(
                                                          movingProperty.getSQLType());
                                                      newProp.getOwningTypes().add(
                                                          movingProperty.getOwningType());
                                                      lib.getProperties().add(newProp);
                                                  }
                                              }
                                          }
                                     } //  END: For Loop thru Libraries

                                     // Now wipe out the old Properties of the client connection
                                     for ( int delIt = 0;
                                           delIt < propsToMoveList.size();
                                           delIt++ )
                                     {
                                         // The originals are deleted once per connection after the
                                         // library loop, whether or not any library received a
                                         // copy.
                                         deleteProperty =
                                             (Property)propsToMoveList.get(delIt);
                                         deleteProperty.delete();
                                     }
                                 } //  END: if (propsToMoveList != null) // Actual moving
                             } //  END: if(libsList != null)
                         }
                     } //  END: FOR: Processing connect List items per SC
                 } //  END: WHILE: Processing Search Results Records Iteration
              } //  END: IF: The search had results to process.
              store.updatedMetadataAll();
         }
         catch(Exception exc)
         {
             _log.error(bundle.formatString("UpgradeUtility.UpgradeNetezzaServers.Error.txt",
                                       exc.getMessage()));

             error = true;
             return error;
         }
         finally
         {
             // Runs on every exit from the second try, including the return inside its catch, so
             // the store is disposed on both the normal and the error path.
             store.dispose();
         }

         return error;
    } //  END: upgradeNetezzaServersandLibraries()
}
