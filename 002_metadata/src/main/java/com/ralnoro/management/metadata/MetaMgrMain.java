package com.ralnoro.management.metadata;

import com.ralnoro.management.util.MetaServerConnection;
import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.meta.SASOMI.IServer;
import com.ralnoro.metadata.remote.AssociationProperty;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdFactoryImpl;
import com.ralnoro.metadata.remote.MdOMRConnection;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Prototype;
import com.ralnoro.workspace.Repository;
import com.ralnoro.workspace.WAdminResource;
import com.ralnoro.workspace.WorkspaceFile;
import com.ralnoro.workspace.mgmt.RepositoryUtil;
import com.ralnoro.workspace.mgmt.visuals.PrototypeWizard;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Vector;

import org.omg.CORBA.StringHolder;

public class MetaMgrMain {

	// RC Values
	protected static final int RETURN_CODE_SUCCESS = 0;
	protected static final int RETURN_CODE_WARNING = 1;
	protected static final int RETURN_CODE_ERROR = 2;

	// Fixed switches, both off
	protected static final boolean STORE_USER_DEFINITIONS = false;
	protected static final boolean USER_PATH_LOCATION = false;

	// Define default values of command line args
	protected static String m_method = null; // [required]
	protected static String m_host = null; // [optional]
	protected static String m_port = null; // [optional]
	protected static String m_user = null; // [optional]
	protected static String m_password = null; // [optional]
	protected static String m_wsfile = null; // [optional]
	private static boolean m_passwordOnStandardIn = false; // [optional]

	// Define constants for commands
	protected static String m_createMethod = "createRepository";
	protected static String m_initializeMethod = "initializeRepository";
	protected static String m_deleteTemplateMethod = "deleteTemplates";
	protected static String m_repositoryUpgradeMethod = "repositoryUpgrade";
	protected static String m_metadataUpgradeMethod = "metadataUpgrade";
	protected static String m_registerMethod = "registerRepository";

	// These are used to test the platform version of the metadata server
	protected static int m_platformVersion;
	protected static int m_argsCount;

	// Define arg for server logging option
	protected static String m_serverlogline = null;

	// Metadata factory and the object store used when creating repositories
	protected static MdFactory m_MdFactory;
	protected static MdObjectStore m_store;

	// booleans to test for required items for connecting to the metadata server
	protected static boolean foundHost = false;
	protected static boolean foundPort = false;
	protected static boolean foundUser = false;
	protected static boolean foundPass = false;
	protected static boolean foundWsfile = false;

	// for connecting to metadata server as an IOMI object
	protected static MetaServerConnection ms = null;

	// translations
	protected static WAdminResource bundle = new WAdminResource(MetaMgrMain.class);

	// template objects collected for deletion
	protected static List m_itemsList;

	private static int _rc = RETURN_CODE_SUCCESS;

	private MetaMgrMain() {
	}

	/*
	 * This is the main entry point for Metadata Manager. It parses the command
	 * line arguments, then checks that a method was specified. If the method
	 * is create, initialize, register or delete templates, it connects to the
	 * metadata server and processes the method. The upgrade methods are
	 * referred to the upgrade driver; any other method is rejected.
	 * 
	 * Command line format: -method <methodType> -host <hostname> -port <port>
	 * -user <username> -password <passwd> [<arguments>], or -wsfile <file>
	 * instead of the connection parameters.
	 * 
	 * The process exits with the resulting return code.
	 */
	public static void main(String[] args) {
		MdOMRConnection metaws = null;

		try {
			// The factory is built before the arguments are parsed, because -logfile, -debug and
			// -help all write through it. If it cannot be built, the process exits with code 2.
			m_MdFactory = new MdFactoryImpl(false);
			m_MdFactory.setDebug(false);
			m_MdFactory.setLoggingEnabled(false);
			m_MdFactory.getUtil().setLogStream(System.out);
			m_MdFactory.getUtil().setOutputStream(System.out);

			// Connect to the metadata server from the added factory.
			metaws = m_MdFactory.getConnection();
		} catch (Exception e) {
			String error = e.getLocalizedMessage();
			if (error != null)
				MetaUtility.MessageSet(m_MdFactory, error);
			else
				e.printStackTrace();

			System.exit(RETURN_CODE_ERROR);
		}

		// Flags are matched without regard to case. A repeated flag overwrites the earlier value,
		// so the last one wins.
		m_argsCount = args.length;

		// get run-time arguments
		for (int i = 0; i < m_argsCount; i++) {
			if (args[i].equalsIgnoreCase("-method")) {
				m_method = MetaUtility.getArgumentValue(i + 1, m_argsCount,
						args);
			}

			else if (args[i].equalsIgnoreCase("-host")) {
				String host = MetaUtility
						.getArgumentValue(i + 1, m_argsCount, args);
				// The found* flags are set only when a value is present. connecttoMetadataServer
				// depends on them rather than on the m_* fields.
				if (host != null) {
					m_host = host;
					foundHost = true;
				}
			}

			else if (args[i].equalsIgnoreCase("-port")) {
				String port = MetaUtility
						.getArgumentValue(i + 1, m_argsCount, args);
				if (port != null) {
					m_port = port;
					foundPort = true;
				}
			}

			else if (args[i].equalsIgnoreCase("-user")) {
				String user = MetaUtility
						.getArgumentValue(i + 1, m_argsCount, args);
				if (user != null) {
					m_user = user;
					foundUser = true;
				}
			}

			else if (args[i].equalsIgnoreCase("-password")) {
				String pass = MetaUtility
						.getArgumentValue(i + 1, m_argsCount, args);
				if (pass != null) {
					m_password = pass;
					foundPass = true;
				}
			}

			else if (args[i].equalsIgnoreCase("-wsfile")) {
				String wsfile = MetaUtility.getArgumentValue(i + 1,
						m_argsCount, args);
				if (wsfile != null) {
					m_wsfile = wsfile;
					foundWsfile = true;
				}
			}

			else if (args[i].equalsIgnoreCase("-logfile")) {
				String log = MetaUtility
						.getArgumentValue(i + 1, m_argsCount, args);
				if (log != null)
					MetaUtility.setOutputStream(m_MdFactory, log);
			}

			// With -password_on_stdin true, the metadata password is read
			// from standard in, replacing any -password value.
			else if (args[i].equalsIgnoreCase("-password_on_stdin")) {
				String stdinpass = MetaUtility.getArgumentValue(i + 1,
						m_argsCount, args);
				if (stdinpass.equalsIgnoreCase("true"))
					m_passwordOnStandardIn = true;
			}

			// Is there a debug parameter?
			else if (args[i].equalsIgnoreCase("-debug")) {
				try {
					MetaUtility.setDebugOn(m_MdFactory, true);
				} catch (Exception e) {
					String error = e.getLocalizedMessage();
					if (error != null)
						MetaUtility.MessageSet(m_MdFactory, error);
					else
						e.printStackTrace();

					System.exit(RETURN_CODE_ERROR);
				}
			}

			// Is there a logging option parameter for the server?
			else if (args[i].equalsIgnoreCase("-serverlogline")) {
				m_serverlogline = MetaUtility.getArgumentValue(i + 1,
						m_argsCount, args);
			}

			else if (args[i].equalsIgnoreCase("-help")) {
				// -help prints usage and exits with 0 as soon as it is reached. Flags after it are
				// never parsed, and no connection is made.
				MetaUtility.MessageSet(m_MdFactory,
						bundle.getString("MetaMgrMain.HelpText.txt"));
				MetaUtility.MessageSet(m_MdFactory, "-method: "
						+ bundle.getString("MetaMgrMain.HelpMethod.txt"));
				MetaUtility.MessageSet(m_MdFactory, "-host: "
						+ bundle.getString("MetaMgrMain.HelpHost.txt"));
				MetaUtility.MessageSet(m_MdFactory, "-port: "
						+ bundle.getString("MetaMgrMain.HelpPort.txt"));
				MetaUtility.MessageSet(m_MdFactory, "-user: "
						+ bundle.getString("MetaMgrMain.HelpUser.txt"));
				MetaUtility.MessageSet(m_MdFactory, "-password: "
						+ bundle.getString("MetaMgrMain.HelpPassword.txt"));
				MetaUtility.MessageSet(m_MdFactory, "-wsfile: "
						+ bundle.getString("MetaMgrMain.HelpWsfile.txt"));
				MetaUtility.MessageSet(m_MdFactory, "-reposName: "
						+ bundle.getString("MetaMgrMain.HelpName.txt"));
				MetaUtility.MessageSet(m_MdFactory, "-reposPath: "
						+ bundle.getString("MetaMgrMain.HelpPath.txt"));
				MetaUtility.MessageSet(m_MdFactory, "-reposDesc: "
						+ bundle.getString("MetaMgrMain.HelpDesc.txt"));
				MetaUtility.MessageSet(m_MdFactory, "-reposEngine: "
						+ bundle.getString("MetaMgrMain.HelpEngine.txt"));
				MetaUtility.MessageSet(m_MdFactory, "-reposOptions: "
						+ bundle.getString("MetaMgrMain.HelpOptions.txt"));
				MetaUtility.MessageSet(m_MdFactory, "-reposType: "
						+ bundle.getString("MetaMgrMain.HelpType.txt"));
				MetaUtility.MessageSet(m_MdFactory, "-reposAccess: "
						+ bundle.getString("MetaMgrMain.HelpAccess.txt"));
				MetaUtility.MessageSet(m_MdFactory, "-reposIsCM: "
						+ bundle.getString("MetaMgrMain.HelpIsCM.txt"));
				MetaUtility.MessageSet(m_MdFactory, "-projectOwner: "
						+ bundle.getString("MetaMgrMain.HelpProjectOwner.txt"));
				MetaUtility.MessageSet(m_MdFactory, "-silentmode: "
						+ bundle.getString("MetaMgrMain.HelpSilentMode.txt"));
				MetaUtility.MessageSet(m_MdFactory, "-logfile: "
						+ bundle.getString("MetaMgrMain.HelpLogFile.txt"));
				MetaUtility.MessageSet(m_MdFactory, "-debug: "
						+ bundle.getString("MetaMgrMain.HelpDebug.txt"));
				MetaUtility.MessageSet(m_MdFactory, "-password_on_stdin: "
						+ bundle.getString("MetaMgrMain.HelpPasswdStdIn.txt"));

				MetaUtility.MessageSet(m_MdFactory, "-refreshTemplates: "
						+ bundle.getString("MetaMgrMain.HelpRefresh.txt"));
				MetaUtility.MessageSet(m_MdFactory, "-help: "
						+ bundle.getString("MetaMgrMain.HelpHelp.txt"));

				try {
					m_MdFactory.dispose();
				} catch (RemoteException re) {
				}

				System.exit(RETURN_CODE_SUCCESS);
			}
		}

		try {
			// If method isn't set, then write out message, and exit
			IOMI omiConnection = null;

			if (m_method != null) {
				// Only these four methods connect to the server. The upgrade methods return 1 with
				// a pointer to the upgrade driver, and anything else returns 2.
				if (m_method.equalsIgnoreCase(m_createMethod) || m_method.equalsIgnoreCase(m_initializeMethod) || m_method.equalsIgnoreCase(m_registerMethod)
						|| m_method.equalsIgnoreCase(m_deleteTemplateMethod)) {
					omiConnection = connecttoMetadataServer();
					if (omiConnection == null) {
						_rc = RETURN_CODE_ERROR;
					} else {

						// Set loginfo on server
						if (m_serverlogline != null)
							setupLogInfoOnServer();

						if (m_method.equalsIgnoreCase(m_deleteTemplateMethod))
							deleteResourceTemplates(args);
						else {

							// The server's platform version decides how the
							// repository access is set.
							m_platformVersion = metaws.getPlatformVersion();

							processCreateInitRegisterRepository(args);
						}
					}
				} // end if-else on an allowed method

				else if (m_method.equalsIgnoreCase(m_repositoryUpgradeMethod)
						|| m_method.equalsIgnoreCase(m_metadataUpgradeMethod)) {
					MetaUtility.MessageSet(m_MdFactory, bundle
							.getString("MetaMgrMain.UseUpgradeDriver.txt"));

					_rc = RETURN_CODE_WARNING;
				} else {
					MetaUtility.MessageSet(m_MdFactory, bundle
							.getString("MetaMgrMain.InvalidMethod.txt"));

					_rc = RETURN_CODE_ERROR;
				}
			} else // required method was not supplied on command line
			{
				MetaUtility.MessageSet(m_MdFactory, bundle
						.getString("MetaMgrMain.MissingMethodParm.txt"));
				_rc = RETURN_CODE_ERROR;
			}

		} catch (Exception e) {
			MetaUtility.MessageSet(m_MdFactory, e.getLocalizedMessage());
			_rc = RETURN_CODE_ERROR;
		} finally {
			if (ms != null)
				ms.disconnect();

			try {
				m_MdFactory.dispose();
			} catch (RemoteException re) {
			}
		}

		// _rc stays 0 unless a step sets 1 or 2.
		System.exit(_rc);
	}

	// Connect to the metadata server, either with host/port/user/password
	// (the password optionally read from standard in) or with a workspace
	// file.
	//
	// Return an IOMI connection to the metadata server or null
	//
	protected static IOMI connecttoMetadataServer() {

		// Read in the metadata password from standard in.
		if (m_passwordOnStandardIn) {
			// When the password is read from standard in, an empty result (null) ends the
			// connection attempt. If an exception is thrown instead, a message is written and the
			// checks below run with the flags as they were.
			try {
				String msg = bundle.getString("MetaMgrMain.SpecifyMetaPassword.txt");
				m_password = MetaUtility.readValueFromStandardIn("-password", msg, "UTF-8");

				if (m_password == null) {
					MetaUtility.MessageSet(m_MdFactory, bundle.getString("MetaMgrMain.StandardIn.MetaPassword.Error.txt"));

					return (null);
				}
				foundPass = true;
			} catch (Exception e) {
				String error = e.getLocalizedMessage();
				if (error != null)
					MetaUtility.MessageSet(m_MdFactory, error);
				else
					MetaUtility.MessageSet(m_MdFactory, bundle.getString("MetaMgrMain.StandardIn.MetaPassword.Error.txt"));
			}
		}

		// Did we get all 4 necessary parameters to connect to a metadata
		// server?
		if (foundHost && foundPort && foundUser && foundPass) {
			try {
				ms = new MetaServerConnection(m_MdFactory, m_host, m_port, m_user, m_password, null);
				ms.connect();
			} catch (Exception e) {
				MetaUtility.MessageSet(m_MdFactory, bundle.getString("MetaMgrMain.MetaConnectionFailed.txt"));
				return null;
			}
		} else if (!foundWsfile) // neither connection parameters nor a
									// workspace file
		{
			MetaUtility.MessageSet(m_MdFactory, bundle.getString("MetaMgrMain.MetaConnectionInfoMissing.txt"));
			return null;
		}
		// we were fed a workspace file, so try connecting with that.
		else {
			try {
				// A workspace file is used only when the four-part credentials are incomplete.
				WorkspaceFile ws = MetaUtility.getWorkspaceFile(m_wsfile);
				ms = new MetaServerConnection(m_MdFactory, ws);
				ms.connect();
			} catch (Exception e) {
				MetaUtility.MessageSet(m_MdFactory, bundle.getString("MetaMgrMain.MetaWsfileConnectionFailed.txt"));
				return null;
			}
		}

		// Try to get an IOMI connection to the metadata server.
		IOMI omiConnection = ms.getConnection();
		if (omiConnection == null) {
			MetaUtility.MessageSet(m_MdFactory, bundle.getString("MetaMgrMain.MetaConnectionFailed.txt"));
			return null;
		}

		return omiConnection;
	}

	// **************
	// END connecttoMetadataServer
	// **************

	/*
	 * Handles the create, initialize and register methods, which share the
	 * same parameters. The repository settings are read from the command line
	 * arguments, then the method is carried out.
	 */
	protected static void processCreateInitRegisterRepository(String[] args) {

		boolean folderLocation = false;
		String m_createPath = null;

		try {
			m_store = m_MdFactory.createObjectStore();
		} catch (RemoteException re) {
			MetaUtility.MessageSet(m_MdFactory, re.getLocalizedMessage());
		}

		RepositoryInitialization riObj = new RepositoryInitialization(
				m_MdFactory);

		Repository repos = new Repository(m_MdFactory);

		// Flags are matched without regard to case, and a repeated flag keeps its last value.
		for (int i = 0; i < args.length; i++) {

			if (args[i].equalsIgnoreCase("-repostype")) {
				repos.setType(MetaUtility.getArgumentValue(i + 1, m_argsCount,
						args));
			} else if (args[i].equalsIgnoreCase("-reposname")) {
				repos.setName(MetaUtility.getArgumentValue(i + 1, m_argsCount,
						args));
			} else if (args[i].equalsIgnoreCase("-repospath")) {
				repos.setPath(MetaUtility.getArgumentValue(i + 1, m_argsCount,
						args));
			} else if (args[i].equalsIgnoreCase("-reposdesc")) {
				repos.setDesc(MetaUtility.getArgumentValue(i + 1, m_argsCount,
						args));
			} else if (args[i].equalsIgnoreCase("-reposengine")) {
				String repEngine = MetaUtility.getArgumentValue(i + 1,
						m_argsCount, args);

				// DEFAULT maps to the BASE engine
				if (repEngine.equalsIgnoreCase("DEFAULT"))
					repos.setEngine("BASE");
				else
					repos.setEngine(repEngine);
			} else if (args[i].equalsIgnoreCase("-reposoptions")) {
				repos.setOptions(MetaUtility.getArgumentValue(i + 1,
						m_argsCount, args));
			} else if (args[i].equalsIgnoreCase("-reposaccess")) {
				String strAccess = MetaUtility.getArgumentValue(i + 1,
						m_argsCount, args);

				// Servers below platform version 9200 only take a read-only
				// flag; newer ones take an extended access mode.
				if (m_platformVersion < 9200) {

					repos.setAccess(strAccess
							.equalsIgnoreCase("readonly") ? true : false);
				} else {
					// Maps the access name to a mode, ignoring case: online 0, readonly 1, admin
					// 2, offline 3. Any other text gives -1.
					repos.setExtendedAccess(strAccess
							.equalsIgnoreCase("online") ? 0 : (strAccess
							.equalsIgnoreCase("readonly") ? 1 : (strAccess
							.equalsIgnoreCase("admin") ? 2 : (strAccess
							.equalsIgnoreCase("offline") ? 3 : -1))));
				}
			} else if (args[i].equalsIgnoreCase("-reposiscm")) {
				String isCM = MetaUtility.getArgumentValue(i + 1, m_argsCount,
						args);
				// Only "NO", in any case, turns change management off. Any other value turns it
				// on.
				if (isCM.equalsIgnoreCase("NO"))
					repos.setIsChangeManaged(false);
				else
					repos.setIsChangeManaged(true);
			} else if (args[i].equalsIgnoreCase("-reposstoreusers")) {
				// Accepted but ignored; user definitions follow the
				// repository type.
			} else if (args[i].equalsIgnoreCase("-reposuserspath")) {
				// Accepted but ignored.
			}

			else if (args[i].equalsIgnoreCase("-projectowner")) {
				riObj.setProjectOwner(MetaUtility.getArgumentValue(i + 1,
						m_argsCount, args));
			} else if (args[i].equalsIgnoreCase("-createReposPath")) {
				m_createPath = MetaUtility.getArgumentValue(i + 1, m_argsCount,
						args);
				riObj.setCreatePathLocation(m_createPath);
			}
		}

		// If createReposPath isn't set, set a default value.
		if (m_createPath == null)
			riObj.setCreatePathLocation("No");

		riObj.setMethod(m_method);

		/*
		 * Is there a repostype set? If not, throw an error and exit
		 */
		if (repos.getType() == null || repos.getType().length() == 0) {
			MetaUtility.MessageSet(m_MdFactory,
					bundle.getString("MetaMgrMain.MissingReposType.txt"));
			_rc = RETURN_CODE_ERROR;
			return;
		}

		// User definitions are stored only in a FOUNDATION repository.
		riObj
				.setStoreUserDefinitions(repos.getType().equalsIgnoreCase(
						"FOUNDATION") ? "Y" : "N");

		// If the type is Foundation, then set the PathToUsersRootFolder
		if (repos.getType().equalsIgnoreCase("FOUNDATION"))
			riObj.setPathToUsersRootFolder("/"
					+ bundle.getString("Common.DefaultFolderPolicy.txt"));

		if (!repos.getType().equalsIgnoreCase("FOUNDATION")) {
		}

		// Create runs createRepository and then initializeRepository. Initialization runs only if
		// creation succeeded.
		if (m_method.equalsIgnoreCase(m_createMethod)) {

			/*
			 * A read-only (1) or offline (3) repository is created with admin
			 * access (2) first; the requested access is set afterwards.
			 */
			int finalAccess = -1;
			// getExtendedAccess() holds the mode parsed from -reposAccess: 0 online, 1 readonly, 2
			// admin, 3 offline, or -1. Only 1 and 3 are held back in finalAccess. For example,
			// -reposAccess offline gives finalAccess 3, and the repository is built with mode 2.
			int accessMode = repos.getExtendedAccess();
			switch (accessMode) {
			case 1:
			case 3:
				finalAccess = accessMode;
				repos.setExtendedAccess(2);
				break;
			}

			boolean createSuccess = RepositoryInitialization
					.createRepository(m_store, repos);
			if (createSuccess) {
				boolean initSuccess = RepositoryInitialization
						.initializeRepository(repos);
				if (!initSuccess) {
					_rc = RETURN_CODE_ERROR;
				}
			}

			else {
				_rc = RETURN_CODE_ERROR;
			}

			// Sends one UpdateMetadata call that restores the held-back mode. For finalAccess 3
			// and an FQID of X, the XML is <RepositoryBase  ID="X" Access="3"/>.
			if (finalAccess != -1
					&& (finalAccess != repos.getExtendedAccess())) {
				String accessSetting = null;

				StringHolder outXML = new StringHolder();

				// finalAccess here can only be 1 or 3, because the switch above sets nothing else.
				// The 0 and 2 cases are never reached.
				switch (finalAccess) {
				case 0:
					accessSetting = " " + "Access" + "=\"" + "0" + "\"";
					break;

				case 1:
					accessSetting = " " + "Access" + "=\"" + "1" + "\"";
					break;

				case 2:
					accessSetting = " " + "Access" + "=\"" + "2" + "\"";
					break;

				case 3:
					accessSetting = " " + "Access" + "=\"" + "3" + "\"";
					break;
				}

				StringBuffer resetAccessXMLBuffer = new StringBuffer(
						"<RepositoryBase ");
				resetAccessXMLBuffer.append((new StringBuffer())
						.append(" ").append("ID").append("=\"")
						.append(repos.getFQID()).append("\"")
						.append(accessSetting).append(
								"/>").toString());

				String resetAccessXML = resetAccessXMLBuffer.toString();

				try {
					IOMI omiConnection = m_MdFactory.getConnection()
							.getCMRHandle();

					omiConnection.UpdateMetadata(resetAccessXML, outXML,
							"REPOS", 268435456, "");
				} catch (Exception e) {
					MetaUtility.MessageSet(m_MdFactory, e
							.getLocalizedMessage());
					_rc = RETURN_CODE_ERROR;
				}
			}
		} else if (m_method.equalsIgnoreCase(m_initializeMethod)) {
			boolean initSuccess = RepositoryInitialization
					.initializeRepository(repos);
			if (!initSuccess) {
				_rc = RETURN_CODE_ERROR;
			}
		}

		else if (m_method.equalsIgnoreCase(m_registerMethod)) {

			/*
			 * A read-only (1) or offline (3) repository is registered with
			 * admin access (2) first; the requested access is set afterwards.
			 */
			int finalAccess = -1;
			// This is the same hold-back of modes 1 and 3 as in create, but register calls only
			// createRepository and never initializes.
			int accessMode = repos.getExtendedAccess();
			switch (accessMode) {
			case 1:
			case 3:
				finalAccess = accessMode;
				repos.setExtendedAccess(2);
				break;
			}

			riObj.setCreatePathLocation("No");
			boolean createSuccess = RepositoryInitialization
					.createRepository(m_store, repos);
			if (!createSuccess)
				_rc = RETURN_CODE_ERROR;

			if (finalAccess != -1
					&& (finalAccess != repos.getExtendedAccess())) {
				String accessSetting = null;

				StringHolder outXML = new StringHolder();

				switch (finalAccess) {
				case 0:
					accessSetting = " " + "Access" + "=\"" + "0" + "\"";
					break;

				case 1:
					accessSetting = " " + "Access" + "=\"" + "1" + "\"";
					break;

				case 2:
					accessSetting = " " + "Access" + "=\"" + "2" + "\"";
					break;

				case 3:
					accessSetting = " " + "Access" + "=\"" + "3" + "\"";
					break;
				}

				StringBuffer resetAccessXMLBuffer = new StringBuffer(
						"<RepositoryBase ");
				resetAccessXMLBuffer.append((new StringBuffer())
						.append(" ").append("ID").append("=\"")
						.append(repos.getFQID()).append("\"")
						.append(accessSetting).append("/>").toString());

				String resetAccessXML = resetAccessXMLBuffer.toString();

				try {
					IOMI omiConnection = m_MdFactory.getConnection()
							.getCMRHandle();
					
					omiConnection.UpdateMetadata(resetAccessXML, outXML,
							"REPOS", 268435456, "");
				} catch (Exception e)

				{
					MetaUtility.MessageSet(m_MdFactory, e
							.getLocalizedMessage());
					_rc = RETURN_CODE_ERROR;
				}
			}

			// The outcome message reports _rc. _rc is static and is shared by every step of the
			// run.
			if (_rc == RETURN_CODE_ERROR)
				MetaUtility.MessageSet(m_MdFactory, bundle
						.getString("MetaMgrMain.RegisterRepository.NotSuccessful.txt"));

			else
				MetaUtility.MessageSet(m_MdFactory, bundle
						.getString("MetaMgrMain.RegisterRepository.Successful.txt"));
		}

		else {
			MetaUtility.MessageSet(m_MdFactory, bundle
					.getString("MetaMgrMain.InvalidMethod.txt"));
			_rc = RETURN_CODE_ERROR;
		}

	} // END processCreateInitRegisterRepository

	/*
	 * Pass the -serverlogline text to the server's log and return the server
	 * state, or -1 on failure.
	 */
	private static int setupLogInfoOnServer() {

		int iStatus = 0;

		MdOMRConnection metaws;
		IServer serverConn = null;

		try {
			metaws = m_MdFactory.getConnection();

			// Any failure while opening the server connection is reported the same way and returns
			// -1.
			serverConn = RepositoryInitialization.MakeIServerConnection(metaws
					.getCMRHandle());

		} catch (Exception re) {
			MetaUtility.MessageSet(m_MdFactory, bundle
					.getString("MetaMgrMain.SetupLogInfo.NotSuccessful.txt"));
			return -1;
		}

		if (serverConn != null) {
			String input = "<State/>";
			StringHolder output = new StringHolder();

			try {
				StringBuffer parsed;
				String sStatus;
				String options = "";

				/*
				 * m_serverlogline can come with 2 or more elements separated by
				 * a comma char. Each element is passed on to the server in its
				 * own <Log text=""/> tag.
				 */
				if (m_serverlogline.indexOf(',') > -1) {
					// <Log text=\"first\"/><Log text=\"second\"/> ...
					parsed = new StringBuffer();
					parsed.append("<Log text=\"");
					for (int i = 0; i < m_serverlogline.length(); i++) {
						char c = m_serverlogline.charAt(i);
						switch (c) {
						case ',':
							parsed.append("\"/>");
							parsed.append("<Log text=\"");
							break;
						default:
							parsed.append(c);
						}
					}

					parsed.append("\"/>");
					options = parsed.toString();
				}

				else {
					options = "<Log text=\"" + m_serverlogline + "\"/>";
				}

				serverConn.Status(input, output, options);
				sStatus = output.value;
				String s1 = "<State>";
				String s2 = "</State>";
				// Takes the text between the first <State> and </State>. For example,
				// "<State>3</State>" gives 3. If a tag is missing or the text is not a number, an
				// exception is thrown, and it is reported as -1.
				sStatus = sStatus.substring(sStatus.indexOf(s1) + s1.length(),
						sStatus.indexOf(s2));
				iStatus = Integer.parseInt(sStatus);

				return iStatus;
			} catch (Exception e) {
				MetaUtility.MessageSet(m_MdFactory, bundle
						.getString("MetaMgrMain.SetupLogInfo.NotSuccessful.txt"));
				return -1;
			}
		}

		else {
			MetaUtility.MessageSet(m_MdFactory, bundle
					.getString("MetaMgrMain.SetupLogInfo.NotSuccessful.txt"));
			return -1;
		}
	} // END setupLogInfoOnServer

	/*
	 * Delete the resource templates of a FOUNDATION or CUSTOM repository and,
	 * with -refreshTemplates on a FOUNDATION repository, add them again.
	 */
	protected static void deleteResourceTemplates(String[] args) {
		Repository repos = new Repository(m_MdFactory);
		boolean refresh = false;

		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-repostype"))
				repos.setType(MetaUtility.getArgumentValue(i + 1, m_argsCount,
						args));

			else if (args[i].equalsIgnoreCase("-reposname")) {
				repos.setName(MetaUtility.getArgumentValue(i + 1, m_argsCount,
						args));
			} else if (args[i].equalsIgnoreCase("-refreshTemplates"))
				refresh = true;
		}

		String reposType = repos.getType();
		// Is there a repostype set? If not, throw an error and exit
		if (reposType != null && reposType.length() != 0) {
			// Only FOUNDATION and CUSTOM repositories allow template deletion. PROJECT gets its
			// own message, and any other type is rejected as invalid.
			if (reposType.equalsIgnoreCase("FOUNDATION")
					|| reposType.equalsIgnoreCase("CUSTOM")) {
				repos.setAccess(false);
			} else if (reposType.equalsIgnoreCase("PROJECT")) {
				MetaUtility.MessageSet(m_MdFactory, bundle
						.getString("MetaMgrMain.ProjectDeleteNotAllowed.txt"));
				_rc = RETURN_CODE_ERROR;
				return;
			} else {
				MetaUtility.MessageSet(m_MdFactory, bundle
						.getString("RepositoryInitialization.InvalidReposType.txt"));
				_rc = RETURN_CODE_ERROR;
				return;
			}

			/*
			 * Look up the repository id for the given name
			 */
			String reposId = null;
			try {
				reposId = RepositoryUtil.getReposIdForName(m_MdFactory, repos
						.getName());
			} catch (Exception exc) {
				String error = exc.getLocalizedMessage();
				if (error != null)
					MetaUtility.MessageSet(m_MdFactory, error);
				else
					exc.printStackTrace();

				_rc = RETURN_CODE_ERROR;
				return;
			}

			if (reposId != null) {
				MetaUtility.MessageSet(m_MdFactory, bundle
						.getString("MetaMgrMain.ResourceTemplatesDelete.txt"));

				// Fills m_itemsList with the repository's template objects. The list is created
				// only once and is appended to, so it holds every item collected during this
				// process run.
				populateList(reposId);
				/*
				 * For each prototype, find and delete its association
				 * properties, plus find and delete all prototypes that
				 * reference those association properties
				 */
				for (int index = 0; index < m_itemsList.size(); index++) {
					// A null entry in the list is skipped.
					Prototype item = (Prototype) m_itemsList.get(index);
					if (item != null) {
						String strTemplate = bundle
								.getString("MetaMgrMain.PrototypeTemplate.notrans");
						String strAssocTemplate = bundle
								.getString("MetaMgrMain.AssocTemplate.notrans");

						try {
							List assocPropertyList = new Vector();
							List prototypeList = new Vector();

							prototypeList.add(item);

							// iteratively gather the closure of all
							// prototypes and association properties that
							// reference each other
							for (int i = 0; i < prototypeList.size(); i++) {
								Prototype p = (Prototype) prototypeList.get(i);
								String strPrototypeID = p.getFQID();

								// 1. Find and store all AssociationProperty
								// objects owned by this Prototype.
								String strAssocSelect = "<XMLSELECT search="
										+ "\"*[OwningPrototype/*[@Id='"
										+ strPrototypeID + "']]\" />";
								String strAssocOptions = strAssocSelect;
								int assocFlags = 392;
								// Marks where this pass's newly found association properties
								// start. Step 2 then searches only from this index, so properties
								// handled on an earlier pass are not queried again.
								int assocIndex = assocPropertyList.size();
								List assocObjectList = m_MdFactory
										.getOMIUtil()
										.getMetadataObjectsSubset(
												item.getObjectStore(),
												reposId,
												"AssociationProperty",
												assocFlags,
												strAssocOptions);
								for (int j = 0; j < assocObjectList.size(); j++) {
									AssociationProperty property = (AssociationProperty) assocObjectList
											.get(j);
									// Two prototypes can own or reference the same property.
									// Skipping duplicates keeps it from being deleted twice.
									if (!assocPropertyList.contains(property))
										assocPropertyList.add(property);
								}

								// 2. Find and store all Prototype objects whose
								// Associations reference the association
								// properties newly found at step 1.
								for (int j = assocIndex; j < assocPropertyList
										.size(); j++) {
									AssociationProperty property = (AssociationProperty) assocPropertyList
											.get(j);
									String strPropertyID = property.getFQID();

									String strSelect = "<XMLSELECT search="
											+ "\"*[Associations/*[@Id='"
											+ strPropertyID + "']]\" />";
									String strOptions = strSelect;
									int flags = 392;
									List objectList = m_MdFactory
											.getOMIUtil()
											.getMetadataObjectsSubset(
													item.getObjectStore(),
													reposId,
													"Prototype",
													flags,
													strOptions);
									for (int k = 0; k < objectList.size(); k++) {
										Prototype prototype = (Prototype) objectList
												.get(k);
										if (!prototypeList.contains(prototype))
											prototypeList.add(prototype);
									}
								}
							}

							// Delete the gathered AssociationProperty objects
							for (int i = 0; i < assocPropertyList.size(); i++) {
								AssociationProperty property = (AssociationProperty) assocPropertyList
										.get(i);
								m_MdFactory.deleteMetadataObjects(property,
										strAssocTemplate);
							}

							// Delete the gathered Prototype objects
							for (int i = 0; i < prototypeList.size(); i++) {
								Prototype prototype = (Prototype) prototypeList
										.get(i);
								m_MdFactory.deleteMetadataObjects(prototype,
										strTemplate);
							}
						} catch (MdException exc) {
							String error = exc.getLocalizedMessage();
							if (error != null)
								MetaUtility.MessageSet(m_MdFactory, error);
							else
								exc.printStackTrace();

							_rc = RETURN_CODE_ERROR;
						} catch (RemoteException re) {
							String error = re.getLocalizedMessage();
							if (error != null)
								MetaUtility.MessageSet(m_MdFactory, error);
							else
								re.printStackTrace();

							_rc = RETURN_CODE_ERROR;
						}
					}
				}

				/*
				 * If refresh resource templates is set and reposType is
				 * Foundation, re-add all
				 */
				if (refresh && reposType.equalsIgnoreCase("FOUNDATION")) {
					MetaUtility
							.MessageSet(m_MdFactory, bundle
									.getString("MetaMgrMain.ResourceTemplatesRefresh.txt"));
					try {
						PrototypeWizard.addAll(m_MdFactory, reposId);
					} catch (Exception e) {
						MetaUtility
								.MessageSet(m_MdFactory, bundle
										.getString("MetaMgrMain.AddResourceTemplates.Error.txt"));
						_rc = RETURN_CODE_ERROR;
					}
				}
			} else // repository wasn't located
			{
				MetaUtility.MessageSet(m_MdFactory, bundle
						.getString("RepositoryInitialization.ReposNotFound.txt"));
				_rc = RETURN_CODE_ERROR;
				return;
			}
		} // reposType wasn't supplied
		else {
			MetaUtility.MessageSet(m_MdFactory, bundle
					.getString("MetaMgrMain.MissingReposType.txt"));
			_rc = RETURN_CODE_ERROR;
		}
	} // END deleteResourceTemplates

	/*
	 * Add the repository's template objects to m_itemsList
	 */
	protected static void populateList(String reposId) {
		String strType = bundle.getString("MetaMgrMain.Type.notrans");
		String strTemplate = bundle.getString("MetaMgrMain.Template.notrans");
		String strSelect = bundle.getString("MetaMgrMain.Select.notrans");
		String strOptions = strTemplate + strSelect;
		int flags = 396;

		try {
			// flags 396 and the bundle-supplied template and select text decide which objects are
			// returned. A failure leaves m_itemsList as it was and sets code 2.
			List objectList = m_MdFactory.getOMIUtil().getMetadataObjectsSubset(
					m_MdFactory.createObjectStore(), reposId, strType, flags,
					strOptions);

			if (m_itemsList == null)
				m_itemsList = new Vector();

			m_itemsList.addAll(objectList);
		} catch (Exception exc) {
			String error = exc.getLocalizedMessage();
			if (error != null)
				MetaUtility.MessageSet(m_MdFactory, error);
			else
				exc.printStackTrace();

			_rc = RETURN_CODE_ERROR;
		}
	} // END populateList
}
