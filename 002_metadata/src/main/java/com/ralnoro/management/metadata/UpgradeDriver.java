package com.ralnoro.management.metadata;

import com.ralnoro.management.util.MetaServerConnection;
import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.workspace.WAdminResource;
import com.ralnoro.workspace.WorkspaceFile;

import java.rmi.RemoteException;

/**
 * This application provides the ability to upgrade a metadata repository from
 * an earlier version of the SAS application to the current version.
 * 
 */
public class UpgradeDriver {
	/**
	 * Used for internationalization of messages.
	 */

	protected static WAdminResource bundle = new WAdminResource(UpgradeDriver.class);

	// Return codes used to control the exit code of this program
	protected static final int RETURN_CODE_SUCCESS = 0;

	protected static final int RETURN_CODE_WARNING = 1;

	protected static final int RETURN_CODE_ERROR = 2;

	protected static MdFactory m_MdFactory;

	protected static MdObjectStore m_store;

	protected static String m_method = null;

	protected static String m_host = null;

	protected static String m_port = null;

	protected static String m_user = null;

	protected static String m_password = null;

	protected static String m_wsfile = null;

	protected static String m_upMode = null;

	protected static String m_dbEngine = null;

	// Method names recognized by the -method switch.
	protected static String m_repositoryUpgradeMethod = "repositoryUpgrade";

	protected static String m_metadataUpgradeMethod = "metadataUpgrade";

	protected static String m_physicalUpgradeMethod = "physicalUpgrade";

	// Indicates whether the metadata server password is read from standard in.
	private static boolean m_passwordOnStandardIn = false;

	// Indicates if the input parameters indicate that the user would like to
	// login with the userid and password supplied on the command line.
	protected static boolean foundHost = false;

	protected static boolean foundPort = false;

	protected static boolean foundUser = false;

	protected static boolean foundPass = false;

	protected static boolean foundWsfile = false;

	// This is used to hold the MetaServer connection which contains an
	// IOMI type connection handle to the metadata server.
	protected static MetaServerConnection ms = null;

	private static Log _log;

	// Contains the full path and name of the log file.
	private static String _logFileName = null;

	private static int _rc = RETURN_CODE_SUCCESS;

	// Constructor is private to avoid having the class instantiated outside the
	// scope of main.
	private UpgradeDriver() {
	}

	/**
	 * This driver application provides a method to automate the process of
	 * upgrading a repository to the current release. Depending on the method
	 * selected, this application will upgrade the physical data in the
	 * repository, the metadata contained within the repository, or both. This
	 * application allows the caller to specify the connection information to
	 * the metadata server on the command line or the name of a workspace file
	 * containing it, and optionally to supply the password on standard in.
	 * This application writes logging information to a log file.
	 * 
	 */
	public static void main(String args[]) {
		// initialize the logger
		_log = Log.getInstance(UpgradeDriver.class.getName());
		_logFileName = _log.getLogFileName();
		try {
			// First create the connection to the Metadata Server so that it can
			// be used for database upgrade and metadata upgrade methods.
			m_MdFactory = new com.ralnoro.metadata.remote.MdFactoryImpl(false);
			m_MdFactory.setDebug(false);
			m_MdFactory.getUtil().setOutputStream(System.out);
			m_MdFactory.setLoggingEnabled(false);
			m_MdFactory.getUtil().setLogStream(System.out);
			// The connection is requested only to fail early: any setup problem exits with
			// RETURN_CODE_ERROR before switches are read or anything is upgraded.
			m_MdFactory.getConnection(); // just to make sure it is all set.
		} catch (Exception e) {
			String error = e.getLocalizedMessage();
			// catch all exception with formatted messages
			if (error != null) {
				// m_MdFactory may still be null here if its constructor threw; that is passed to
				// MessageSet unchanged.
				MetaUtility.MessageSet(m_MdFactory, error);
			} else {

				e.printStackTrace();
			}
			System.exit(RETURN_CODE_ERROR);
		}

		// **************************************************************************
		// Process any switches supplied on the command line.
		// Switches take the form of -switchname switchvalue
		// ***************************************************************************

		int argsCount = args.length;
		// Loop through the switches supplied on the command line
		for (int i = 0; i < argsCount; i++) {
			// Switch names are matched ignoring case. The value comes from the next argument, but
			// i is not advanced past it, so a value spelled like a switch name is also processed
			// as that switch.
			if (args[i].equalsIgnoreCase("-method")) {
				m_method = MetaUtility.getArgumentValue(i + 1, argsCount, args);
				_log.debug("parameter -method value is |" + m_method + "|");
			} else if (args[i].equalsIgnoreCase("-host")) {
				String host = MetaUtility.getArgumentValue(i + 1, argsCount, args);
				_log.debug("parameter -host value is |" + host + "|");
				// An empty or missing value leaves the field and its found flag unset, so that
				// item counts as not supplied when choosing how to connect.
				if (host != null && host.length() > 0) {
					m_host = host;
					foundHost = true;
				}
			} else if (args[i].equalsIgnoreCase("-port")) {
				String port = MetaUtility.getArgumentValue(i + 1, argsCount, args);
				_log.debug("parameter -port value is |" + port + "|");
				if (port != null && port.length() > 0) {
					m_port = port;
					foundPort = true;
				}
			} else if (args[i].equalsIgnoreCase("-user")) {
				String user = MetaUtility.getArgumentValue(i + 1, argsCount, args);
				_log.debug("parameter -user value is |" + user + "|");
				if (user != null && user.length() > 0) {
					m_user = user;
					foundUser = true;
				}
			} else if (args[i].equalsIgnoreCase("-password")) {
				String pass = MetaUtility.getArgumentValue(i + 1, argsCount, args);
				// The password value is masked in the debug log; the same masking is used for the
				// database and target passwords in doRepositoryUpgrade.
				_log.debug("parameter -password value is |********|");
				if (pass != null && pass.length() > 0) {
					m_password = pass;
					foundPass = true;
				}
			} else if (args[i].equalsIgnoreCase("-wsfile")) {
				String wsfile = MetaUtility.getArgumentValue(i + 1, argsCount, args);
				_log.debug("parameter -wsfile value is |" + wsfile + "|");
				if (wsfile != null && wsfile.length() > 0) {
					m_wsfile = wsfile;
					foundWsfile = true;
				}
			} else if (args[i].equalsIgnoreCase("-upgradeMode")) {
				String upMode = MetaUtility.getArgumentValue(i + 1, argsCount, args);
				_log.debug("parameter -upgradeMode value is |" + upMode + "|");
				if (upMode != null && upMode.length() > 0) {
					m_upMode = upMode;
				}
			} else if (args[i].equalsIgnoreCase("-databaseEngine")) {
				String dbEngine = MetaUtility.getArgumentValue(i + 1, argsCount, args);
				_log.debug("parameter -databaseEngine value is |" + dbEngine + "|");
				if (dbEngine != null && dbEngine.length() > 0) {
					m_dbEngine = dbEngine;
				}
			} else if (args[i].equalsIgnoreCase("-password_on_stdin")) {
				String stdinpass = MetaUtility.getArgumentValue(i + 1, argsCount, args);
				// The switch turns on only for the value "true", ignoring case; any other value or
				// a missing value leaves standard-in reading off.
				if ("true".equalsIgnoreCase(stdinpass)) {
					m_passwordOnStandardIn = true;
				}

			} else if (args[i].equalsIgnoreCase("-debug")) {
				try {
					MetaUtility.setDebugOn(m_MdFactory, true);
				} catch (Exception e) {
					String error = e.getLocalizedMessage();
					// catch all exception with formatted messages
					if (error != null) {
						MetaUtility.MessageSet(m_MdFactory, error);
					} else {
						e.printStackTrace();
					}
					System.exit(RETURN_CODE_ERROR);
				}
			} else if (args[i].equalsIgnoreCase("-help")) {
				// -help prints usage, releases the factory and exits with RETURN_CODE_SUCCESS at
				// once, so switches after it are ignored and no upgrade runs. It also lists the
				// database and target switches that doRepositoryUpgrade reads.
				_log.info(bundle.getString("UpgradeDriver.HelpText.txt"));
				_log.info("-method: " + bundle.getString("UpgradeDriver.HelpMethod.txt"));
				_log.info("-host: " + bundle.getString("UpgradeDriver.HelpHost.txt"));
				_log.info("-port: " + bundle.getString("UpgradeDriver.HelpPort.txt"));
				_log.info("-user: " + bundle.getString("UpgradeDriver.HelpUser.txt"));
				_log.info("-password: " + bundle.getString("UpgradeDriver.HelpPassword.txt"));
				_log.info("-wsfile: " + bundle.getString("UpgradeDriver.HelpWsfile.txt"));
				_log.info("-upgradeMode: " + bundle.getString("UpgradeDriver.HelpUpgradeMode.txt"));
				_log.info("-databaseEngine: " + bundle.getString("UpgradeDriver.HelpDatabaseEngine.txt"));
				_log.info("-databaseUser: " + bundle.getString("UpgradeDriver.HelpDatabaseUser.txt"));
				_log.info("-databasePassword: " + bundle.getString("UpgradeDriver.HelpDatabasePassword.txt"));
				_log.info("-databaseDSN: " + bundle.getString("UpgradeDriver.HelpDatabaseDSN.txt"));
				_log.info("-targetHost: " + bundle.getString("UpgradeDriver.HelpTargetHost.txt"));
				_log.info("-targetPort: " + bundle.getString("UpgradeDriver.HelpTargetPort.txt"));
				_log.info("-targetUser: " + bundle.getString("UpgradeDriver.HelpTargetUser.txt"));
				_log.info("-targetPassword: " + bundle.getString("UpgradeDriver.HelpTargetPassword.txt"));
				_log.info("-password_on_stdin: " + bundle.getString("UpgradeDriver.HelpPasswdStdIn.txt"));
				_log.info("-debug: " + bundle.getString("UpgradeDriver.HelpDebug.txt"));
				_log.info("-help: " + bundle.getString("UpgradeDriver.HelpHelp.txt"));

				try {
					// A RemoteException from dispose is ignored so that shutdown always reaches
					// the exit call.
					m_MdFactory.dispose();
				} catch (RemoteException re) {
				}
				System.exit(RETURN_CODE_SUCCESS);
			}
		} // end of command line switch processing loop

		// **************************************************************************
		// Call the appropriate object to perform the requested operation. The
		// m_method value determines the function to be performed.
		// **************************************************************************
		// Enclosed all logic in a try catch to catch any unexpected exceptions

		try {
			IOMI omiConnection = null;

			// Create a MdObjectStore to be used for all subsequent operations
			m_store = m_MdFactory.createObjectStore();

			// Check if the user asked for repository physical data upgrade with
			// or without metadata upgrade
			if (m_method != null) {
				if (m_method.equalsIgnoreCase(m_repositoryUpgradeMethod)) {
					// All three methods connect through the same helper, and a null result sets
					// RETURN_CODE_ERROR without trying any upgrade.
					omiConnection = connecttoMetadataServer();
					// If the connection fails, do not try to upgrade the
					// database.
					if (omiConnection != null) {
						// Check to see if user is unrestricted before trying
						// any upgrades
						boolean isUnrestricted = MetaUtility.isUnrestricted(m_MdFactory);
						if (!isUnrestricted) {

							_log.error(bundle.getString("UpgradeMetadata.UserNotUnrestricted.error.txt"));
							_rc = RETURN_CODE_ERROR;
						} else {
							boolean success = doRepositoryUpgrade(args);
							if (success) {
								// If we are in a MVA environment, then continue
								// with the metadata upgrade on the 1st server.
								// If we are in SVA don't do the cleanup because
								// this is not needed.
								if ("MVA".equalsIgnoreCase(m_upMode)) {
									doMetadataUpgrade();
								}
							} else {
								_rc = RETURN_CODE_ERROR;
							}
						}
					} // end of if connection not null
					else {
						_rc = RETURN_CODE_ERROR;
					}
				}
				// Check if the user asked for metadata upgrade
				else if (m_method.equalsIgnoreCase(m_metadataUpgradeMethod)) {
					omiConnection = connecttoMetadataServer();
					if (omiConnection != null) {
						doMetadataUpgrade();
					} else {
						// The connection failed.
						_rc = RETURN_CODE_ERROR;
					}
				} else if (m_method.equalsIgnoreCase(m_physicalUpgradeMethod)) {
					omiConnection = connecttoMetadataServer();
					// If the connection fails, do not try to upgrade the
					// database.
					if (omiConnection != null) {
						boolean success = doRepositoryUpgrade(args);
						if (success) {
							_log.warn(bundle.getString("UpgradeDriver.PhysicalConversion.Warning.txt"));
							// A successful physical-only upgrade still ends with
							// RETURN_CODE_WARNING, not success, because the metadata upgrade step
							// has not been run.
							_rc = RETURN_CODE_WARNING;
						} else {
							_log.error(bundle.getString("UpgradeDriver.PhysicalConversion.Error.txt"));
							_rc = RETURN_CODE_ERROR;
						}
					} else {
						// The connection failed.
						_rc = RETURN_CODE_ERROR;
					}
				} else {
					_log.error(bundle.getString("UpgradeDriver.InvalidMethod.txt"));
					_rc = RETURN_CODE_ERROR;
				}
			} else {
				// Without -method nothing is upgraded and the run ends with RETURN_CODE_ERROR.
				_log.error(bundle.getString("UpgradeDriver.MissingMethodParm.txt"));
				_rc = RETURN_CODE_ERROR;
			}
		} catch (Exception e) {
			String error = e.getLocalizedMessage();
			// catch all exception with formatted messages
			if (error != null) {
				_log.error(bundle.formatString("UpgradeDriver.ExceptionMessage.txt", error));
			} else {
				_log.error(bundle.formatString("UpgradeDriver.ExceptionMessage.txt", e.toString()));
			}
			_rc = RETURN_CODE_ERROR;
			// The return does not skip cleanup or the exit call: the finally block still prints
			// the log-file message, disconnects, disposes the factory and exits with
			// RETURN_CODE_ERROR.
			return;
		} finally { // needed to properly return status!
			MetaUtility.MessageSet(m_MdFactory, bundle.formatString("UpgradeDriver.ForMoreInfo.Message.txt", _logFileName));
			// Clean up the connections
			if (ms != null) {
				// ms is set only once a connection attempt was made, so a run with no connection
				// skips the disconnect.
				ms.disconnect();
			}

			try {
				m_MdFactory.dispose();
			} catch (RemoteException re) {
			}

			// System.exit here runs on every path out of the try, including the catch that returns
			// early, so the process exit code is always the final _rc; removing it would make the
			// JVM exit with 0 after an error.
			System.exit(_rc);
		} // end of try-catch-finally block

	} // end of main routine.

	/**
	 * This method is designed to encapsulate the connectivity code that is
	 * shared between all of the various upgrade methods.
	 *
	 */
	protected static IOMI connecttoMetadataServer() {
		// If the user chose to provide the password on standard in, read the
		// password from standard in.
		if (m_passwordOnStandardIn) {
			try {
				String msg = bundle.getString("MetaMgrMain.SpecifyMetaPassword.txt");
				m_password = MetaUtility.readValueFromStandardIn("-password", msg, "UTF-8");
				if (m_password == null) {
					MetaUtility.MessageSet(m_MdFactory, bundle.getString("MetaMgrMain.StandardIn.MetaPassword.Error.txt"));
					return null;
				}
				// Reading the password from standard in counts as supplying it, so it can complete
				// the command-line credential set; this read replaces any -password value.
				foundPass = true;
			} catch (Exception e) {
				String error = e.getLocalizedMessage();
				// catch all exception with formatted messages
				if (error != null) {
					MetaUtility.MessageSet(m_MdFactory, error);
				} else {
					MetaUtility.MessageSet(m_MdFactory, bundle.getString("MetaMgrMain.StandardIn.MetaPassword.Error.txt"));
				}
			}
		}

		// Command-line credentials win only when all four of host, port, user and password are
		// present; if any one is missing, the workspace file is used instead, even when the other
		// three were given.
		if (foundHost && foundPort && foundUser && foundPass) {
			// If the user supplied the metadata connection information on the
			// command line, then use the information supplied to connect to the
			// metadata server. If the values are not found, then the program
			// can use the wsfile that was supplied on the command line to
			// connect to metadata server.
			try {
				ms = new MetaServerConnection(m_MdFactory, m_host, m_port, m_user, m_password, null);
				ms.connect();
			} catch (Exception e) {
				String error = e.getLocalizedMessage();
				// catch all exception with formatted messages
				if (error != null) {
					_log.error(bundle.formatString("UpgradeDriver.MetaConnectionFailed.txt", error));
					MetaUtility.MessageSet(m_MdFactory, bundle.formatString("UpgradeDriver.MetaConnectionFailed.txt", error));
				} else {
					_log.error(bundle.formatString("UpgradeDriver.MetaConnectionFailed.txt", e.toString()));
				}
				return null;
			}
		} // end of if host, port, user, and pass found.
		else {
			// Check if the user supplied the wsfile option on the command line
			if (!foundWsfile) {
				_log.error(bundle.getString("UpgradeDriver.MetaConnectionInfoMissing.txt"));
				MetaUtility.MessageSet(m_MdFactory, bundle.getString("UpgradeDriver.MetaConnectionInfoMissing.txt"));
				return null;
			} else {
				try {
					WorkspaceFile ws = MetaUtility.getWorkspaceFile(m_wsfile);
					ms = new MetaServerConnection(m_MdFactory, ws);
					// connect now, so the connection handle is available
					ms.connect();
				} catch (Exception e) {
					String error = e.getLocalizedMessage();
					// catch all exception with formatted messages
					if (error != null) {
						_log.error(bundle.formatString("UpgradeDriver.MetaWsfileConnectionFailed.txt", error));
						MetaUtility.MessageSet(m_MdFactory, bundle.formatString("UpgradeDriver.MetaWsfileConnectionFailed.txt", error));
					} else {
						_log.error(bundle.formatString("UpgradeDriver.MetaWsfileConnectionFailed.txt", e.toString()));
					}
					return null;
				}
			} // end of else wsfile found
		} // end of else host/port/user/pass not found

		// Cannot proceed with the upgrade unless the connection to the
		// metadata server succeeded.
		IOMI omiConnection = ms.getConnection();
		if (omiConnection == null) {
			_log.error(bundle.getString("UpgradeDriver.MetaConnectionFailed.txt"));
			MetaUtility.MessageSet(m_MdFactory, bundle.getString("UpgradeDriver.MetaConnectionFailed.txt"));
			return null;
		} else {
			return omiConnection;
		}
	} // end of connecttoMetadataServer routine.

	/**
	 * This method is designed to encapsulate the logic needed to run the
	 * physical repository conversion.
	 *
	 */
	protected static boolean doRepositoryUpgrade(String[] args) {
		// These variables are needed for physical database conversion
		String m_targetHost = null;
		String m_targetPort = null;
		String m_targetUser = null;
		String m_targetPassword = null;
		String m_DBuserid = null;
		String m_DBpassword = null;
		String m_DBDSN = null;

		// The upgrade mode and database engine may be null when their switches were absent; they
		// are passed through as they are.
		RepositoryUpgrade rUpgrade = new RepositoryUpgrade(m_MdFactory);
		rUpgrade.setUpgradeMode(m_upMode);
		rUpgrade.setDatabaseEngine(m_dbEngine);

		// ***************************************************************************
		// Loop through the program switch values in the argument list looking
		// for physical upgrade related parameters.
		// ****************************************************************************/
		int argsCount = args.length;
		// Physical-upgrade switches are read here from the same args as main, so main's loop
		// passes over them. Each setter is called only for a switch that is present, and a missing
		// value is passed as given.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-databaseUser")) {
				m_DBuserid = MetaUtility.getArgumentValue(i + 1, argsCount, args);
				_log.debug("parameter -databaseUser value is |" + m_DBuserid + "|");
				rUpgrade.setDatabaseUserId(m_DBuserid);
			} else if (args[i].equalsIgnoreCase("-databasePassword")) {
				m_DBpassword = MetaUtility.getArgumentValue(i + 1, argsCount, args);
				_log.debug("parameter -databasePassword value is |********|");
				rUpgrade.setDatabasePassword(m_DBpassword);
			} else if (args[i].equalsIgnoreCase("-databaseDSN")) {
				m_DBDSN = MetaUtility.getArgumentValue(i + 1, argsCount, args);
				_log.debug("parameter -databaseDSN value is |" + m_DBDSN + "|");
				rUpgrade.setDatabaseDSN(m_DBDSN);
			} else if (args[i].equalsIgnoreCase("-targetHost")) {
				m_targetHost = MetaUtility.getArgumentValue(i + 1, argsCount, args);
				_log.debug("parameter -targetHost value is |" + m_targetHost + "|");
				rUpgrade.setTargetHost(m_targetHost);
			} else if (args[i].equalsIgnoreCase("-targetPort")) {
				m_targetPort = MetaUtility.getArgumentValue(i + 1, argsCount, args);
				_log.debug("parameter -targetPort value is |" + m_targetPort + "|");
				rUpgrade.setTargetPort(m_targetPort);
			} else if (args[i].equalsIgnoreCase("-targetUser")) {
				m_targetUser = MetaUtility.getArgumentValue(i + 1, argsCount, args);
				_log.debug("parameter -targetUser value is |" + m_targetUser + "|");
				rUpgrade.setTargetUser(m_targetUser);
			} else if (args[i].equalsIgnoreCase("-targetPassword")) {
				m_targetPassword = MetaUtility.getArgumentValue(i + 1, argsCount, args);
				_log.debug("parameter -targetPassword value is |********|");
				rUpgrade.setTargetPassword(m_targetPassword);
			}
		}

		// **************************************************************************
		// Display a message indicating that the upgrade is starting.
		// Kick off the repository upgrade using the object created above.
		// **************************************************************************
		MetaUtility.MessageSet(m_MdFactory, bundle.getString("RepositoryUpgrade.StartConversion.txt"));
		boolean success = rUpgrade.runUpgrade();
		if (success) {
			MetaUtility.MessageSet(m_MdFactory, bundle.getString("UpgradeDriver.RepositoryUpgrade.Success.txt"));
			_log.info(bundle.getString("UpgradeDriver.RepositoryUpgrade.Success.txt"));
			_log.info("");
		} else {// Something went wrong. Alert the administrator.
			MetaUtility.MessageSet(m_MdFactory, bundle.getString("UpgradeDriver.RepositoryUpgrade.Failure.txt"));
			_log.error(bundle.getString("UpgradeDriver.RepositoryUpgrade.Failure.txt"));
			// Sets the process result directly as well as returning false, so the exit code shows
			// the failure even when the caller does nothing more.
			_rc = RETURN_CODE_ERROR;
		}
		return success;
	} // end of doRepositoryUpgrade routine.

	/**
	 * This method is designed to encapsulate the logic needed to perform the
	 * metadata upgrade.
	 *
	 */
	protected static void doMetadataUpgrade() {

		UpgradeMetadata um = new UpgradeMetadata(m_MdFactory);
		UpgradeResult result = new UpgradeResult();

		// Run the upgrade logic. The UpgradeResult object tells whether the
		// metadata was already up to date, so the matching message is shown.
		result = um.upgradeRepositoryMetadata();

		int methodSuccess = result.getMethodResult();
		// Refresh the server if needed
		boolean pauseRequired = result.getPauseRequired();
		boolean upToDate = result.getAlreadyUpToDate();
		// The server refresh happens before the outcome is checked, so it also runs after a failed
		// upgrade whenever a pause was reported.
		if (pauseRequired) {
			um.batchRefreshServer();
		}

		// Any result other than Failure counts as success; the already-up-to-date flag chooses
		// only which success message is shown.
		if (methodSuccess != UpgradeResult.Failure) {
			if (upToDate) {
				MetaUtility.MessageSet(m_MdFactory, bundle.getString("UpgradeDriver.MetadataUpgrade.UpToDate.txt"));
			} else {
				MetaUtility.MessageSet(m_MdFactory, bundle.getString("UpgradeDriver.MetadataUpgrade.Success.txt"));
			}
		} else {
			MetaUtility.MessageSet(m_MdFactory, bundle.getString("UpgradeDriver.MetadataUpgrade.Failure.txt"));
			_rc = RETURN_CODE_ERROR;
		}

		return;
	} // end of doMetadataUpgrade routine.
} // end of the UpgradeDriver class
