/*
 * Runs UpgradeDriver as a separate process and checks its help text and its failures for bad or
 * missing switches. Each failure must exit with code 2, print the resource message to stderr, and
 * end stdout with a line naming a log file that also contains the message. A MetaServer with two
 * users covers the failures that need a reachable server: a wrong password, and a user who lacks
 * the Unrestricted level.
 */
package com.ralnoro.management.metadata;

import com.ralnoro.management.deployment.ProgramRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralnoro.workspace.WAdminResource;

import standin.metaserver.MetaServer;

public class UpgradeDriverTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Expected texts come from the same resource bundle the driver uses, so the tests follow any
	 * change to the wording.
	 */
	private static final WAdminResource TEXT = new WAdminResource(UpgradeDriver.class);

	/** Runs UpgradeDriver; checks exit 2, the message on the console and in the log file that the last line names. */
	private void failsWith(String key, String... args) throws Exception
	{
		ProgramRun r = ProgramRun.run(tmp.getRoot(), null, UpgradeDriver.class.getName(), args);
		assertEquals(2, r.exit);
		String message = TEXT.getString(key).replace("{0}", "");
		assertTrue(r.err, r.err.contains(message));
		String[] lines = r.out.trim().split("\n");
		// Splitting the message around {0} gives a prefix and a suffix, and the log path is
		// whatever lies between them on the last stdout line.
		String[] moreInfo = TEXT.getString("UpgradeDriver.ForMoreInfo.Message.txt").split("\\{0\\}");
		String last = lines[lines.length - 1];
		assertTrue(r.out, last.startsWith(moreInfo[0]) && last.endsWith(moreInfo[1]));
		String log = Files.readString(new File(last.substring(moreInfo[0].length(), last.length() - moreInfo[1].length())).toPath());
		assertTrue(log, log.contains(message));
	}

	@Test
	public void helpPrintsEveryOptionWithItsText() throws Exception
	{
		ProgramRun r = ProgramRun.run(tmp.getRoot(), null, UpgradeDriver.class.getName(), "-help");
		assertEquals(0, r.exit);
		assertTrue(r.out, r.out.startsWith(TEXT.getString("UpgradeDriver.HelpText.txt")));
		// No help key may be printed without its text resolved.
		assertFalse(r.out, r.out.contains("UpgradeDriver.Help"));
		// Splitting on the pattern "newline, dash, option name, colon, text" gives one more piece
		// than there are matches, so 19 pieces mean 18 options, each with its help text.
		assertEquals(r.out, 18, r.out.split("\n-[A-Za-z_]+: \\S").length - 1);
	}

	@Test
	public void runsPastTheSwitchesEndWithTheLogFileLine() throws Exception
	{
		// With no switches at all, the missing -method is the first error reported.
		failsWith("UpgradeDriver.MissingMethodParm.txt");
		failsWith("UpgradeDriver.InvalidMethod.txt", "-method", "foo");
		failsWith("UpgradeDriver.MetaConnectionInfoMissing.txt", "-method", "metadataUpgrade", "-host", "localhost");
		int port = ProgramRun.freePort();
		// There are two users: u, who has Unrestricted, and admin, who has only Administrator.
		MetaServer server = MetaServer.start(port, tmp.newFolder("data").toPath(), "u", "secret", "Unrestricted", "admin", "pw", "Administrator");
		try
		{
			failsWith("UpgradeDriver.MetaConnectionFailed.txt", "-method", "metadataUpgrade", "-host", "localhost", "-port", "" + port, "-user", "u", "-password", "wrong");
			// A repository upgrade refuses a user who connects successfully but is not
			// Unrestricted.
			failsWith("UpgradeMetadata.UserNotUnrestricted.error.txt", "-method", "repositoryUpgrade", "-host", "localhost", "-port", "" + port, "-user", "admin", "-password", "pw");
		}
		finally
		{
			server.stop();
		}
	}
}
