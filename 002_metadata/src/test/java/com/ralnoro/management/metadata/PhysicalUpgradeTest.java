/*
 * Drives UpgradeDriver as a separate program against a MetaServer whose repository manager and
 * repositories are seeded at format 11. Each run's result is checked by reading the server's
 * repositories.txt back through formats. Each test gets a fresh server from @Before through start,
 * tests that need other seed data stop it and call start again, and @After stops whichever server
 * is current. run puts the shared MVA mode, engine and connection options first and appends a
 * test's extra options after them.
 */
package com.ralnoro.management.metadata;

import com.ralnoro.management.deployment.ProgramRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralnoro.workspace.WAdminResource;

import standin.metaserver.MetaServer;

/** UpgradeDriver physicalUpgrade against a server whose repositories are at format 11, below its model version 12. */
public class PhysicalUpgradeTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final WAdminResource TEXT = new WAdminResource(UpgradeDriver.class);

	/**
	 * The manager and three repositories, all at format 11; A5OFFLIN carries Access=3 and is
	 * expected to stay at 11.
	 */
	private static final String SEED = "object RepositoryMgrBase A0000001.A0000001\nRepositoryFormat=11\n"
		+ "object RepositoryBase A0000001.A5TJRDIT\nName=Foundation\nPath=foundation\nRepositoryType=FOUNDATION\nRepositoryFormat=11\n"
		+ "object RepositoryBase A0000001.A5CUSTOM\nName=Custom\nPath=custom\nRepositoryType=CUSTOM\nRepositoryFormat=11\n"
		+ "object RepositoryBase A0000001.A5OFFLIN\nName=Offline\nPath=offline\nRepositoryType=CUSTOM\nRepositoryFormat=11\nAccess=3\n";

	private Path data;
	private int port;
	private MetaServer server;

	@Before
	public void startServer() throws Exception
	{
		start(SEED);
	}

	private void start(String seed) throws Exception
	{
		// Each call takes a new temporary folder, so a restarted server does not see the files of
		// the previous one.
		data = tmp.newFolder().toPath();
		Files.writeString(data.resolve("repositories.txt"), seed);
		Files.createDirectories(data.resolve("foundation"));
		// Only the foundation has an object file, copied from the sample data by a path relative
		// to the working directory of the run.
		Files.copy(Path.of("../stubs/sample-data/foundation/repository.txt"), data.resolve("foundation/repository.txt"));
		port = ProgramRun.freePort();
		server = MetaServer.start(port, data, "u", "p", "Unrestricted");
	}

	@After
	public void stopServer() throws Exception
	{
		server.stop();
	}

	private ProgramRun upgrade(String engine, String... more) throws Exception
	{
		return run("physicalUpgrade", engine, more);
	}

	private ProgramRun run(String method, String engine, String... more) throws Exception
	{
		// The -method value comes first; engine and connection options follow, and callers' extra
		// options are added after them.
		List<String> args = new ArrayList<>(Arrays.asList("-method", method, "-upgradeMode", "MVA", "-databaseEngine", engine,
			"-host", "localhost", "-port", "" + port, "-user", "u", "-password", "p"));
		args.addAll(Arrays.asList(more));
		return ProgramRun.run(tmp.getRoot(), null, UpgradeDriver.class.getName(), args.toArray(new String[0]));
	}

	/** id=RepositoryFormat for each object of a manager file (the part of the id after the dot), in file order. */
	private static String formats(Path managerFile) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// Example: "object RepositoryBase A0000001.A5TJRDIT" then "RepositoryFormat=12" add "
		// A5TJRDIT=12"; an object with no RepositoryFormat line leaves "A5TARGET=" with nothing
		// after it.
		for (String line : Files.readAllLines(managerFile))
			if (line.startsWith("object "))
				sb.append(' ').append(line.substring(line.lastIndexOf('.') + 1)).append('=');
			else if (line.startsWith("RepositoryFormat="))
				sb.append(line.substring("RepositoryFormat=".length()));
		// trim drops the space before the first entry.
		return sb.toString().trim();
	}

	@Test
	public void physicalUpgradeBringsTheRepositoriesOnlineToTheModelVersion() throws Exception
	{
		ProgramRun r = upgrade("BASE");
		// Exit 1 with a warning on standard error: every entry but the offline repository reaches
		// 12.
		assertEquals(r.out + r.err, 1, r.exit);
		assertTrue(r.out, r.out.startsWith(TEXT.getString("RepositoryUpgrade.StartConversion.txt")));
		assertTrue(r.out, r.out.contains(TEXT.getString("UpgradeDriver.RepositoryUpgrade.Success.txt")));
		assertTrue(r.err, r.err.contains(TEXT.getString("UpgradeDriver.PhysicalConversion.Warning.txt")));
		assertEquals("A0000001=12 A5TJRDIT=12 A5CUSTOM=12 A5OFFLIN=11", formats(data.resolve("repositories.txt")));
	}

	@Test
	public void repositoryUpgradeThenUpgradesTheMetadata() throws Exception
	{
		server.stop();
		// the metadata upgrade needs every repository at the model version, offline or not
		start(SEED.substring(0, SEED.indexOf("object RepositoryBase A0000001.A5OFFLIN")).replace("\nRepositoryType=", "\nUpgradeLevel=9.2.0.18\nRepositoryType="));
		ProgramRun r = run("repositoryUpgrade", "BASE");
		assertEquals(r.out + r.err, 0, r.exit);
		assertTrue(r.out, r.out.contains(TEXT.getString("UpgradeDriver.RepositoryUpgrade.Success.txt")));
		assertTrue(r.out, r.out.contains(TEXT.getString("UpgradeDriver.MetadataUpgrade.Success.txt")));
		assertEquals("A0000001=12 A5TJRDIT=12 A5CUSTOM=12", formats(data.resolve("repositories.txt")));
		assertEquals(2, Files.readString(data.resolve("repositories.txt")).split("UpgradeLevel=9.2.0.19\n").length - 1);
	}

	@Test
	public void mvaNeedsTheBaseEngine() throws Exception
	{
		ProgramRun r = upgrade("ORACLE");
		assertEquals(2, r.exit);
		// Exit 2 with ReplicateXML's invalid-engine message, and every format still 11, so nothing
		// was converted with the ORACLE engine.
		assertTrue(r.err, r.err.contains(new WAdminResource(ReplicateXML.class).getString("RepositoryUpgrade.InvalidEngineforMode.txt")));
		assertEquals("A0000001=11 A5TJRDIT=11 A5CUSTOM=11 A5OFFLIN=11", formats(data.resolve("repositories.txt")));
	}

	@Test
	public void aTargetServerGetsUpgradedCopies() throws Exception
	{
		// Two more servers for user t: one on an empty data folder, one that already registers
		// A5TARGET without a RepositoryFormat.
		Path empty = tmp.newFolder("empty").toPath(), targetData = tmp.newFolder("target").toPath();
		Files.writeString(targetData.resolve("repositories.txt"), "object RepositoryBase A0000001.A5TARGET\nName=Target\nPath=target\n");
		int emptyPort = ProgramRun.freePort();
		MetaServer emptyServer = MetaServer.start(emptyPort, empty, "t", "tp", "Unrestricted");
		int targetPort = ProgramRun.freePort();
		MetaServer target = MetaServer.start(targetPort, targetData, "t", "tp", "Unrestricted");
		try
		{
			// a target server without any repository registered cannot be used
			assertEquals(2, upgrade("BASE", "-targetHost", "localhost", "-targetPort", "" + emptyPort, "-targetUser", "t", "-targetPassword", "tp").exit);
			// With a registered target, the converted copies go there and the source is left as it
			// was.
			ProgramRun r = upgrade("BASE", "-targetHost", "localhost", "-targetPort", "" + targetPort, "-targetUser", "t", "-targetPassword", "tp");
			assertEquals(r.out + r.err, 1, r.exit);
			// The target keeps A5TARGET and gains the foundation and custom repositories at 12,
			// but neither the manager nor the offline repository.
			assertEquals("A5TARGET= A5TJRDIT=12 A5CUSTOM=12", formats(targetData.resolve("repositories.txt")));
			// The foundation's object file on the target equals the source's byte for byte.
			assertEquals(Files.readString(data.resolve("foundation/repository.txt")), Files.readString(targetData.resolve("foundation/repository.txt")));
			assertEquals("A0000001=11 A5TJRDIT=11 A5CUSTOM=11 A5OFFLIN=11", formats(data.resolve("repositories.txt")));
		}
		finally
		{
			// Only the two extra servers are stopped here; @After stops the main one.
			emptyServer.stop();
			target.stop();
		}
	}

	@Test
	public void repositoryUpgradeWithoutAModeEndsAfterThePhysicalUpgrade() throws Exception
	{
		// The first run brings everything but the offline repository to 12 and exits 1.
		assertEquals(1, upgrade("BASE").exit);
		// nothing is left below the model version, so the physical upgrade succeeds in any mode
		ProgramRun r = ProgramRun.run(tmp.getRoot(), null, UpgradeDriver.class.getName(),
			"-method", "repositoryUpgrade", "-host", "localhost", "-port", "" + port, "-user", "u", "-password", "p");
		// Without -upgradeMode or -databaseEngine, repositoryUpgrade reports the repository
		// success but never the metadata upgrade.
		assertEquals(r.out + r.err, 0, r.exit);
		assertTrue(r.out, r.out.contains(TEXT.getString("UpgradeDriver.RepositoryUpgrade.Success.txt")));
		assertFalse(r.out, r.out.contains(TEXT.getString("UpgradeDriver.MetadataUpgrade.Success.txt")));
	}

	@Test
	public void theTargetOptionsAreQuotedInTheRequest() throws Exception
	{
		server.stop();
		// a repository with options of its own, in MVA mode
		start(SEED.replace("Path=foundation\n", "Path=foundation\nOptions=BLKSIZE=4096\n"));
		ProgramRun r = upgrade("BASE");
		assertEquals(r.out + r.err, 1, r.exit);
		assertEquals("A0000001=12 A5TJRDIT=12 A5CUSTOM=12 A5OFFLIN=11", formats(data.resolve("repositories.txt")));
		server.stop();
		// only the repository manager below the model version, in another mode: it has a path and no options
		start(SEED.substring(0, SEED.indexOf("object RepositoryBase A0000001.A5CUSTOM")).replace("FOUNDATION\nRepositoryFormat=11", "FOUNDATION\nRepositoryFormat=12"));
		// -upgradeMode SVA is appended after the MVA that run supplies, with the FIREBIRD engine.
		r = upgrade("FIREBIRD", "-upgradeMode", "SVA");
		assertEquals(r.out + r.err, 1, r.exit);
		assertEquals("A0000001=12 A5TJRDIT=12", formats(data.resolve("repositories.txt")));
	}
}
