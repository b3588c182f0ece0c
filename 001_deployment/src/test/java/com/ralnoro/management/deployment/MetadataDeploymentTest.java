/*
 * Runs MetadataDeployment without sample data: the help text, and the connection errors it reports
 * in turn, with no server listening, a wrong password, a non-numeric port and a missing input
 * file.
 */
package com.ralnoro.management.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralnoro.metadata.remote.MetadataResource;

import standin.metaserver.MetaServer;

public class MetadataDeploymentTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final MetadataResource TEXT = new MetadataResource(AbstractDeployment.class);

	@Test
	public void helpPrintsEveryOptionWithItsText() throws Exception
	{
		ProgramRun r = ProgramRun.deployment(tmp.getRoot(), "-help");
		assertEquals(0, r.exit);
		assertFalse(r.out, r.out.contains("MetadataDeployment.Help"));
		// Each help option shows as a newline, a dash, letters, a colon, a space and text; the
		// split yields one more piece than matches, so 27 options are counted.
		assertEquals(r.out, 27, r.out.split("\n-[A-Za-z]+: \\S").length - 1);
	}

	@Test
	public void connectErrorsGiveTheirMessagesAndExit2() throws Exception
	{
		File dir = tmp.getRoot();
		// Nothing listens on this port until MetaServer.start, so the first run meets a connect
		// error.
		int port = ProgramRun.freePort();
		String[] conn = { "-expandOnly", "-input", "t.xml", "-sourceServer", "localhost", "-sourcePort", "" + port, "-sourceUser", "u", "-sourcePassword", "p" };

		ProgramRun r = ProgramRun.deployment(dir, conn);
		assertEquals(2, r.exit);
		assertTrue(r.err, r.err.contains(TEXT.getString("AbstractDeployment.ConnectError.txt")));

		// The server expects the password secret while conn sends p, which gives the login error.
		MetaServer server = MetaServer.start(port, tmp.newFolder("data").toPath(), "u", "secret", "Unrestricted");
		try
		{
			r = ProgramRun.deployment(dir, conn);
			assertEquals(2, r.exit);
			assertTrue(r.err, r.err.contains(TEXT.getString("AbstractDeployment.LoginError.txt")));

			// Index 6 is the -sourcePort value; abc is not a number.
			conn[6] = "abc";
			r = ProgramRun.deployment(dir, conn);
			assertEquals(2, r.exit);
			assertTrue(r.err, r.err.contains(TEXT.getString("AbstractDeployment.InvalidServerPort.txt")));

			// the right password, no -input: the message goes to the log, exit 2
			String[] ok = { "-expandOnly", "-sourceServer", "localhost", "-sourcePort", "" + port, "-sourceUser", "u", "-sourcePassword", "secret" };
			r = ProgramRun.deployment(dir, ok);
			assertEquals(r.err, 2, r.exit);
			String log = Files.readString(new File(dir, "deployment_log.txt").toPath());
			// The message comes from MetadataDeployment's resource and is expected in
			// deployment_log.txt in the work folder.
			assertTrue(log, log.contains(new MetadataResource(MetadataDeployment.class).getString("AbstractDeployment.NoInputFile.txt")));
		}
		finally
		{
			server.stop();
		}
	}
}
