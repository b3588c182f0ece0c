/*
 * Builds the text pieces of a ReplicateMetadata XML request and the quoted connect strings for
 * target databases. createSourceTargetPair checks its arguments against the mode and the engine
 * name. On any failure it logs an error and returns null; otherwise it joins an opening source
 * RepositoryBase tag from createSourceRepos with the CopyTarget block and closing tag from
 * createTargetRepos. REPL_HEADER opens the ReplicateMetadata and Metadata elements that each
 * trailer closes, and the trailers differ only in their Options child. createConnectString works
 * apart from the XML methods, picking a local or remote form by bMDTier and an engine by its int
 * code.
 */
package com.ralnoro.management.metadata;

import com.ralnoro.workspace.WAdminResource;

public class ReplicateXML
{
	/**
	 * Supplies the error texts logged by createSourceTargetPair, looked up by key; formatString is
	 * used where the target repository name goes into the text.
	 */
	protected static WAdminResource bundle = new WAdminResource(ReplicateXML.class);

	/**
	 * A full request is this header, the source-target pairs, then one of the trailers below.
	 */
	public static final String REPL_HEADER =
		"<ReplicateMetadata> \n"
		+ "  <Metadata>\n";

	public static final String REPL_TRAILER =
		"  </Metadata> \n"
		+ "  <NS>REPOS</NS>\n"
		+ "  <Flags>268435456</Flags>\n"
		+ "  <Options><UPGRADE/></Options>\n"
		+ "</ReplicateMetadata>\n";

    public static final String REPL_INPLACE_TRAILER =
            "  </Metadata> \n"
            + "  <NS>REPOS</NS>\n"
            + "  <Flags>268435456</Flags>\n"
            + "  <Options><INPLACEUPGRADE/></Options>\n"
            + "</ReplicateMetadata>\n";

    public static final String REPL_FORCE_INPLACE_TRAILER =
            "  </Metadata> \n"
            + "  <NS>REPOS</NS>\n"
            + "  <Flags>268435456</Flags>\n"
            + "  <Options><FORCEUPGRADE/></Options>\n"
            + "</ReplicateMetadata>\n";

    public static final String CLEANUP_TRAILER =
		"  </Metadata> \n"
		+ "  <NS>REPOS</NS>\n"
		+ "  <Flags>268435456</Flags>\n"
		+ "  <Options><CLEANUP/></Options>\n"
		+ "</ReplicateMetadata>\n";

	//Constants used for sql repositories
	public static final int ORACLE = 1;
	/**
	 * These codes are the dbName values createConnectString switches on; any other value gives an
	 * empty connect string.
	 */
	public static final int DB2 = 2;
	public static final int FIREBIRD = 3;

	public static final String ForwardSlash = "/";
	public static final String BackwardSlash = "\\";

    /**
     * Receives the reason for each rejected request, since callers of createSourceTargetPair only
     * get null back.
     */
    private static Log _log = Log.getInstance(ReplicateXML.class.getName());

    /*
     * createSourceTargetPair
     *
     * @param SourceRepName String, SourceRepId String, TargetRepName String, TargetRepPath String, TargetOptions String
     * @return String
     */
	public static String createSourceTargetPair(String mode, String connectDatabase, String SourceRepName, String SourceRepId, String TargetRepName, String TargetRepPath, String TargetOptions, boolean bMDTier, String TgtUserID, String TgtPassword)
	{
		// Verify minimum necessary parameters are not null
		if (SourceRepName == null || SourceRepName.length() == 0
			|| SourceRepId == null || SourceRepId.length() == 0
			|| TargetRepName == null || TargetRepName.length() == 0 )
		{
			// These three names are required in every mode, and null is the only failure signal
			// returned to the caller.
			_log.error(bundle.getString("ReplicateXML.SourceRepositoryInfoNotFound.txt"));
			return null;
		}

		// MVA mode accepts only the BASE engine and needs a target path; every other mode refuses
		// BASE instead.
		if( mode.equalsIgnoreCase("MVA"))
		{
			if(!connectDatabase.equalsIgnoreCase("BASE"))
			{
				_log.error(bundle.getString("RepositoryUpgrade.InvalidEngineforMode.txt"));
				return null;
			}
			if( TargetRepPath == null || TargetRepPath.length() == 0 )
			{
				_log.error(bundle.formatString("ReplicateXML.TargetRepositoryPathNotFound.txt", TargetRepName));
				return null;
			}
			// For example, options COPY become "COPY" in the else branch, so the element reads
			// Options="COPY".
			if( TargetOptions == null || TargetOptions.trim().length() == 0 )
			{
				// An empty options value becomes a pair of double quotes, and the repository's own
				// options are put in them, because createTargetRepos writes Options= with no
				// quoting of its own, so the attribute would otherwise be left unquoted.
				TargetOptions = "\"\"";
			}
			else
				TargetOptions = "\"" + TargetOptions + "\"";

		}
		else
		{
			// Outside MVA the engine check is inverted: BASE is refused and any other engine name
			// passes.
			if(connectDatabase.equalsIgnoreCase("BASE"))
			{
				_log.error(bundle.getString("RepositoryUpgrade.InvalidEngineforMode.txt"));
				return null;
			}
			// Outside MVA, either a path or options is enough; a null path is then written into the
			// XML as the text "null", and no options as a pair of double quotes, as in MVA.
			if( (TargetOptions == null || TargetOptions.length() == 0) && (TargetRepPath == null || TargetRepPath.length() == 0) )
			{
				_log.error(bundle.formatString("ReplicateXML.TargetRepositoryPathorOptionsRequired.txt", TargetRepName));
				return null;
			}
			// Non-empty options are passed on as given, with no quotes added, and
			// createTargetRepos writes them straight after Options=.
			if( TargetOptions == null || TargetOptions.trim().length() == 0 )
				TargetOptions = "\"\"";

		}

		// With bMDTier the target login is written into the XML, so both user and password must be
		// non-null; without it they are not used.
		if (bMDTier && (TgtUserID == null || TgtPassword == null))
		{
			_log.error(bundle.getString("ReplicateXML.TargetServerUserandPasswordRequired.txt"));
			return null;
		}

		//Create a new string buffer for SourceTargetRepos XML
		return(new StringBuffer()).append(createSourceRepos(SourceRepName,SourceRepId)).append(createTargetRepos(TargetRepName,TargetRepPath,TargetOptions,bMDTier, TgtUserID, TgtPassword)) .toString();
	}

    /*
     * createSourceRepos
     *
     * @param SourceRepName String, SourceRepId String
     * @return String
     */
	private static String createSourceRepos(String SourceRepName, String SourceRepId)
	{
		StringBuffer Source = new StringBuffer();
		// Writes only the opening tag with Name and ID; createTargetRepos appends the matching
		// close, so the two outputs form one element only when joined in this order.
		Source.append( new StringBuffer().append("     <RepositoryBase Name=\"").append(SourceRepName).append("\" ID=\"").append(SourceRepId).append("\">\n").toString() );
		return Source.toString();
	}

    /*
     * createTargetRepos
     *
     * @param TargetRepName String, TargetRepPath String, TargetOptions String
     * @return String
     */
	private static String createTargetRepos(String TargetRepName, String TargetRepPath, String TargetOptions, boolean bMDTier, String TgtUserID, String TgtPassword)
	{
		//Initialize a new Stringbuffer for Target Repos
		StringBuffer Target = new StringBuffer();
		// Example: name T, path /p and options "" give <RepositoryBase Name="T" Path="/p"
		// Options=""/> inside the CopyTarget element.
		Target.append( new StringBuffer().append("       <CopyTarget>\n         <RepositoryBase Name=\"").append(TargetRepName)
		.append("\" Path=\"").append(TargetRepPath)
		.append("\" Options=").append(TargetOptions).append("/>\n")
         .append("       </CopyTarget>\n").toString() );

		// The LoginTarget block goes between CopyTarget and the closing tag only when bMDTier is
		// set, carrying the user and password checked by createSourceTargetPair.
		if(bMDTier)
		{
			//Login Target for Cross host user Information
			Target.append( new StringBuffer().append("       <LoginTarget>\n         <Login userid=\"").append(TgtUserID).append("\" password=\"").append(TgtPassword).append("\"/>")
            .append("\n       </LoginTarget>\n").toString());
		}
		// Closes the RepositoryBase element opened by createSourceRepos, not one opened in this
		// method.
		Target.append("     </RepositoryBase>\n");
		return Target.toString();
	}

	/**
	 * Returns the connect string with its surrounding double quotes included; TgtServerName and
	 * TgtPort are used only in the bMDTier form.
	 */
	public static String createConnectString ( int dbName, String TargetUserID, String TgtPassword, String DSNorPath, boolean bMDTier, String TgtServerName, String TgtPort)
    {
        // Stays empty when dbName matches no case, so callers get an empty string rather than
        // null.
        String conStr = new String();

		// The FIREBIRD code always uses this fixed database name, so any DSNorPath passed in is
		// replaced before either branch.
		if(dbName==FIREBIRD)
			DSNorPath = "default.fdb";

        if (!bMDTier)
        {
            //Create ConnectString for Non Cross Host Environments
            switch (dbName)
            {
                case ORACLE:
                    //Connect String DRIVER=SQL;CONOPTS=((CATALOG=CATALOG_ORACLE;DRIVER=ORACLE;UID=xxx;PWD=xxx;CONOPTS=(DSN=xxx);))
                    conStr = new StringBuffer()
                        .append("\"").append("DRIVER=SQL;CONOPTS=((CATALOG=CATALOG_ORACLE;DRIVER=ORACLE;UID=").append(TargetUserID)
                        .append(";PWD=").append(TgtPassword)
                        .append(";CONOPTS=(DSN=").append(DSNorPath)
                        .append(");))\"")
                        .toString();
                    break;
                case DB2:
                    //Connect String DRIVER=SQL;CONOPTS=((CATALOG=CATALOG_DB2;DRIVER=DB2;UID=xxx;PWD=xxx;CONOPTS=(DSN=xxx);))
                    conStr = new StringBuffer()
                        .append("\"").append("DRIVER=SQL;CONOPTS=((CATALOG=CATALOG_DB2;DRIVER=DB2;UID=").append(TargetUserID)
                        .append(";PWD=").append(TgtPassword)
                        .append(";CONOPTS=(DSN=").append(DSNorPath)
                        .append(");))\"")
                        .toString();
                    break;

				// The FIREBIRD connect string carries no user or password, so TargetUserID and
				// TgtPassword are not used for this code.
				case FIREBIRD:
					//Connect String "CATALOG=CATALOG_FIREBIRD;DRIVER=FIREBIRD;DATABASE=default.fdb"
					conStr = new StringBuffer()
						.append("\"").append("CATALOG=CATALOG_FIREBIRD;DRIVER=FIREBIRD;DATABASE=").append(DSNorPath)
						.append("\"")
						.toString();
                    break;

				default:
                    break;
            }
        }
        else
        {
            // Create ConnectString for Cross Host Environments
            //DRIVER=REMTS;SERVER=serverName;PROTOCOL=BRIDGE;PORT=port;CONOPTS=(CATALOG=...;DRIVER=ORACLE;UID=xxx;PWD=xxx;CONOPTS=(DSN=xxx);)
            switch (dbName)
            {
                // Server h, port 1, user u, password p and DSN d give
                // "DRIVER=REMTS;SERVER=h;PROTOCOL=BRIDGE;PORT=1;CONOPTS=(CATALOG=CATALOG_ORACLE;DRIVER=ORACLE;UID=u;PWD=p;CONOPTS=(DSN=d);)",
                // with one CONOPTS parenthesis fewer than the local form.
                case ORACLE:
                    conStr = new StringBuffer()
                            .append("\"").append("DRIVER=REMTS;SERVER=").append(TgtServerName).append(";PROTOCOL=BRIDGE;").append("PORT=").append(TgtPort)
                            .append(";CONOPTS=(CATALOG=CATALOG_ORACLE;DRIVER=ORACLE;UID=").append(TargetUserID)
                            .append(";PWD=").append(TgtPassword)
                            .append(";CONOPTS=(DSN=").append(DSNorPath).append(");)")
							.append("\"")
							.toString();
                    break;

                case DB2:
                    conStr = new StringBuffer()
                            .append("\"").append("DRIVER=REMTS;SERVER=").append(TgtServerName).append(";PROTOCOL=BRIDGE;").append("PORT=").append(TgtPort)
                            .append(";CONOPTS=(CATALOG=CATALOG_DB2;DRIVER=DB2;UID=").append(TargetUserID)
                            .append(";PWD=").append(TgtPassword)
                            .append(";CONOPTS=(DSN=").append(DSNorPath).append(");)")
							.append("\"")
                            .toString();
                    break;

                // The inner group holds only catalog, driver and the fixed database name, closed
                // by a single parenthesis before the closing quote.
                case FIREBIRD:
					conStr = new StringBuffer()
							.append("\"").append("DRIVER=REMTS;SERVER=").append(TgtServerName).append(";PROTOCOL=BRIDGE;").append("PORT=").append(TgtPort)
							.append(";CONOPTS=(CATALOG=CATALOG_FIREBIRD;DRIVER=FIREBIRD;DATABASE=").append(DSNorPath)
							.append(")")
							.append("\"")
							.toString();
					break;

                default:
                    break;
            }
        }

        return conStr;
    }
}
