/*
 * Runs MetaMgrMain as a separate program through ProgramRun in a temporary folder and checks its
 * exit codes and messages. Expected messages are read from the program's own resources through
 * TEXT, so the assertions follow the resource wording. The connection checks start a MetaServer on
 * a free port with one user, and the finally block stops it even when an assertion fails.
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

public class MetaMgrMainTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final WAdminResource TEXT = new WAdminResource(MetaMgrMain.class);

	private ProgramRun main(String stdin, String... args) throws Exception
	{
		return ProgramRun.run(tmp.getRoot(), stdin, MetaMgrMain.class.getName(), args);
	}

	@Test
	public void helpPrintsEveryOptionWithItsText() throws Exception
	{
		// -help still exits 0 when the -method given with it is invalid.
		ProgramRun r = main(null, "-help", "-method", "foo");
		assertEquals(0, r.exit);
		assertTrue(r.out, r.out.startsWith(TEXT.getString("MetaMgrMain.HelpText.txt")));
		// The help must contain no unresolved resource key names.
		assertFalse(r.out, r.out.contains("MetaMgrMain.Help"));
		// Splitting on a newline, a dash, a name, a colon and a non-blank character gives one
		// piece more than the number of matches, so 21 means 21 option lines, each with text after
		// the colon.
		assertEquals(r.out, 21, r.out.split("\n-[A-Za-z_]+: \\S").length - 1);
	}

	@Test
	public void methodAndConnectionRules() throws Exception
	{
		ProgramRun r = main(null);
		assertEquals(2, r.exit);
		assertEquals(TEXT.getString("MetaMgrMain.MissingMethodParm.txt"), r.out.trim());
		r = main(null, "-method", "repositoryUpgrade");
		// repositoryUpgrade is answered with exit 1 and a pointer to the upgrade driver, not with
		// the invalid-method exit 2.
		assertEquals(1, r.exit);
		assertEquals(TEXT.getString("MetaMgrMain.UseUpgradeDriver.txt"), r.out.trim());
		r = main(null, "-method", "foo");
		assertEquals(2, r.exit);
		assertEquals(TEXT.getString("MetaMgrMain.InvalidMethod.txt"), r.out.trim());
		r = main(null, "-method", "createRepository", "-host", "localhost");
		assertEquals(2, r.exit);
		assertEquals(TEXT.getString("MetaMgrMain.MetaConnectionInfoMissing.txt"), r.out.trim());

		int port = ProgramRun.freePort();
		MetaServer server = MetaServer.start(port, tmp.newFolder("data").toPath(), "u", "secret", "Unrestricted");
		try
		{
			String[] conn = { "-method", "createRepository", "-host", "localhost", "-port", "" + port, "-user", "u", "-password", "wrong", "-logfile", "out.txt" };
			r = main(null, conn);
			assertEquals(2, r.exit);
			// With -logfile the failure message goes to that file in the run folder, and nothing
			// goes to standard output.
			assertEquals("", r.out);
			assertEquals(TEXT.getString("MetaMgrMain.MetaConnectionFailed.txt"), Files.readString(new File(tmp.getRoot(), "out.txt").toPath()).trim());

			// -password_on_stdin replaces -password; -debug reports the log-on
			r = main("-password secret\n", "-method", "createRepository", "-host", "localhost", "-port", "" + port, "-user", "u", "-password", "wrong", "-password_on_stdin", "true", "-debug");
			assertTrue(r.out, r.out.contains("Connected to the metadata server at localhost:" + port + " as u"));

			// A workspace file with the host, port, userid and password properties that
			// MetaServerConnection reads when -wsfile is given.
			Files.writeString(new File(tmp.getRoot(), "ws").toPath(), "host=localhost\nport=" + port + "\nuserid=u\npassword={sas001}c2VjcmV0\n");
			r = main(null, "-method", "deleteTemplates", "-debug", "-wsfile", new File(tmp.getRoot(), "ws").getPath());
			assertTrue(r.out, r.out.contains("Connected to the metadata server at localhost:" + port + " as u"));
			// A workspace file that does not exist gets its own message, not the one for failed
			// explicit connection options.
			r = main(null, "-method", "deleteTemplates", "-wsfile", "no-such-workspace");
			assertEquals(2, r.exit);
			assertEquals(TEXT.getString("MetaMgrMain.MetaWsfileConnectionFailed.txt"), r.out.trim());
		}
		finally
		{
			server.stop();
		}
	}
}
