/*
 * Runs UpgradeDriver's metadataUpgrade method as a separate process against a MetaServer built
 * from text files in a temporary folder, then checks the result by reading back the files the
 * server writes. start writes repositories.txt with a Foundation and a Custom repository, plus any
 * extra repositories, and writes each repository's object file into folders f and c. upgrade
 * points the driver at the port that start chose. held and level parse those files back by
 * splitting them on blank lines. Messages are compared against the text that the bundles of
 * UpgradeDriver and UpgradeMetadata produce for a key, not against fixed strings.
 */
package com.ralnoro.management.metadata;

import com.ralnoro.management.deployment.ProgramRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralnoro.workspace.WAdminResource;

import standin.metaserver.MetaServer;

/** UpgradeDriver -method metadataUpgrade against a stand-in server seeded with a Foundation and a Custom repository. */
public class UpgradeMetadataTest
{
	/**
	 * Gives each test a fresh root folder. That root is the driver's working folder and also holds
	 * each server data folder that start creates.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * TEXT holds the messages checked in the driver's output. STEPS holds the step messages
	 * checked in its log and error output.
	 */
	private static final WAdminResource TEXT = new WAdminResource(UpgradeDriver.class);
	private static final WAdminResource STEPS = new WAdminResource(UpgradeMetadata.class);

	private static final String FOUNDATION = "object PhysicalTable A5FOUND1.B2000001\nName=SALES\n\n"
		+ "object TextStore A5FOUND1.TS000001\nName=Release plan\nTextRole=Note\n@Objects=A5FOUND1.B2000001\n@Extensions=A5FOUND1.EX000001\n\n"
		+ "object Extension A5FOUND1.EX000001\nName=Reviewer\nValue=Ann Baker\n\n"
		+ "object Person A5FOUND1.PE000001\nName=Ann Baker\n\n"
		+ "object Person A5FOUND1.PE000002\nName=Bob Carter\n\n"
		+ "object Person A5FOUND1.PE000004\nName=Cal Diaz\n\n"
		+ "object ResponsibleParty A5FOUND1.RP000001\nName=Owners\nRole=Owner\n@Persons=A5FOUND1.PE000001 A5FOUND1.PE000002 A5FOUND1.PE000004\n@Objects=A5FOUND1.B2000001\n\n"
		+ "object Property A5FOUND1.PR000001\nName=Path to Users Root Folder\nPropertyName=Path to Users Root Folder\n\n"
		+ "object SoftwareComponent A5FOUND1.SC000001\nName=Reports\nClassIdentifier=E5F27790-2149-11D6-8828-AA0004006D06\n";
	/**
	 * A single directory used by two libraries, which the first test expects to be split into one
	 * LibraryPath directory per library.
	 */
	private static final String CUSTOM = "object Directory A5CUSTM1.DI000001\nName=Sales data\nDirectoryName=/data/sales\nIsRelative=0\n"
		+ "@UsedByPackages=A5CUSTM1.LI000001 A5CUSTM1.LI000002\n\n"
		+ "object SASLibrary A5CUSTM1.LI000001\nName=Sales\n\n"
		+ "object SASLibrary A5CUSTM1.LI000002\nName=Sales archive\n";

	/**
	 * server is null while no server runs. port and data describe the server most recently
	 * started.
	 */
	private MetaServer server;
	private int port;
	private Path data;

	/**
	 * Starts the server on a Foundation and a Custom repository at that level, the Custom one at
	 * that format version, holding the objects given; more repositories may follow.
	 */
	private void start(String level, String format, String foundation, String custom, String moreRepos) throws Exception
	{
		// Stopping first lets a test call start twice, as the second test does, without leaving
		// the earlier server running.
		stop();
		// A new folder on each call means a restarted server never sees files changed by the
		// previous run.
		data = tmp.newFolder().toPath();
		Files.createDirectories(data.resolve("f"));
		Files.createDirectories(data.resolve("c"));
		// Only the Custom repository takes the format argument, because the Foundation is fixed at
		// 12. The level applies to both. moreRepos is appended after a blank line, so it must be
		// complete object text.
		Files.writeString(data.resolve("repositories.txt"),
			"object RepositoryBase A0000001.A5FOUND1\nName=Foundation\nPath=f\nRepositoryType=FOUNDATION\nRepositoryFormat=12\nUpgradeLevel=" + level + "\n\n"
			+ "object RepositoryBase A0000001.A5CUSTM1\nName=Custom\nPath=c\nRepositoryType=CUSTOM\nRepositoryFormat=" + format + "\nUpgradeLevel=" + level + "\n\n" + moreRepos);
		Files.writeString(data.resolve("f/repository.txt"), foundation);
		Files.writeString(data.resolve("c/repository.txt"), custom);
		port = ProgramRun.freePort();
		// The tests expect admin/secret to pass the upgrade's user check and op/pw to be refused
		// as not unrestricted.
		server = MetaServer.start(port, data, "admin", "secret", "Unrestricted", "op", "pw", "Administrator");
	}

	@After
	public void stop() throws Exception
	{
		// Clearing the field makes a second call to stop do nothing. That happens when @After runs
		// after a test that has already restarted the server.
		if (server != null)
			server.stop();
		server = null;
	}

	private ProgramRun upgrade(String user, String password) throws Exception
	{
		return ProgramRun.run(tmp.getRoot(), null, UpgradeDriver.class.getName(),
			"-method", "metadataUpgrade", "-host", "localhost", "-port", "" + port, "-user", user, "-password", password);
	}

	/** The objects of a repository folder (f or c), each as the server stores it. */
	private List<String> held(String folder) throws Exception
	{
		// Splitting on blank lines removes each object's final newline, so it is added back. This
		// lets a part ending in "\n", such as "@Persons=A5FOUND1.PE000001\n", match only when that
		// id ends the list.
		return Stream.of(Files.readString(data.resolve(folder + "/repository.txt")).split("\n\n")).map(o -> o + "\n").collect(Collectors.toList());
	}

	/** The objects of a repository folder whose text holds every part given. */
	private List<String> held(String folder, String... parts) throws Exception
	{
		// Parts match as plain substrings. A part must therefore end in "\n" when it would
		// otherwise also match a longer value, for example "Name=Database" inside "Name=Database
		// (archive)".
		return held(folder).stream().filter(o -> Stream.of(parts).allMatch(o::contains)).collect(Collectors.toList());
	}

	private String level(String reposId) throws Exception
	{
		// get() throws when no repository object contains the id, so a mistyped id fails the test.
		String r = Stream.of(Files.readString(data.resolve("repositories.txt")).split("\n\n")).filter(o -> o.contains(reposId)).findFirst().get();
		return r.substring(r.indexOf("UpgradeLevel=") + 13).split("\n")[0];
	}

	private static String text(WAdminResource bundle, String key, Object... args)
	{
		// A key given no arguments is read as it stands rather than formatted.
		return args.length == 0 ? bundle.getString(key) : bundle.formatString(key, args);
	}

	@Test
	public void upgradesFoundationThenCustomAndASecondRunChangesNothing() throws Exception
	{
		start("9.1.0", "12", FOUNDATION, CUSTOM, "");
		ProgramRun r = upgrade("admin", "secret");
		// The driver's error output is the assertion message, so a failed exit code shows why.
		assertEquals(r.err, 0, r.exit);
		assertTrue(r.out, r.out.contains(text(TEXT, "UpgradeDriver.MetadataUpgrade.Success.txt")));
		// Takes the log path as the text between the last space and the last period of the output.
		// This relies on the output ending with the log path followed by a period.
		String log = r.out.substring(r.out.lastIndexOf(' ') + 1, r.out.lastIndexOf('.'));
		String steps = Files.readString(Path.of(log));
		int f = steps.indexOf(text(STEPS, "UpgradeMetadata.UpgradeRepositoryInfo.fmt.txt", "FOUNDATION", "Foundation", "A0000001.A5FOUND1", "9.1.0"));
		int c = steps.indexOf(text(STEPS, "UpgradeMetadata.UpgradeRepositoryInfo.fmt.txt", "CUSTOM", "Custom", "A0000001.A5CUSTM1", "9.1.0"));
		// The Foundation's step line must come before the Custom one, so the order of the two
		// upgrades is checked as well as their presence.
		assertTrue(steps, f >= 0 && c > f && steps.contains(text(STEPS, "UpgradeMetadata.AddDefaultPolicies.txt")));
		assertEquals("9.2.0.19", level("A0000001.A5FOUND1"));
		assertEquals("9.2.0.19", level("A0000001.A5CUSTM1"));
		// the note became a Document that holds it as its note, with a copy of its extension
		String doc = held("f", "object Document", "Name=Release plan", "PublicType=Note").get(0);
		// Splitting "object Document <id>" on spaces and newlines puts the id at index 2.
		String docId = doc.split("[ \n]")[2];
		assertTrue(doc, doc.contains("@Objects=A5FOUND1.B2000001\n") && doc.contains("@Notes=A5FOUND1.TS000001\n"));
		// The copied extension must be owned by the new Document. The original extension's id must
		// be gone from the Foundation file entirely.
		assertEquals(1, held("f", "object Extension", "Value=Ann Baker", "@OwningObject=" + docId).size());
		assertTrue(held("f", "A5FOUND1.EX000001").isEmpty());
		// one responsible party per person, the users folder path set
		assertEquals(1, held("f", "A5FOUND1.RP000001", "@Persons=A5FOUND1.PE000001\n").size());
		// Each of the other two persons must get a new Owner party that holds only that person and
		// the same table.
		for (String person : new String[] {"A5FOUND1.PE000002", "A5FOUND1.PE000004"})
			assertEquals(person, 1, held("f", "object ResponsibleParty", "Role=Owner", "@Persons=" + person + "\n", "@Objects=A5FOUND1.B2000001").size());
		assertEquals(1, held("f", "A5FOUND1.PR000001", "DefaultValue=/Users").size());
		// each library has its own LibraryPath directory
		assertEquals(1, held("c", "A5CUSTM1.DI000001", "DirectoryRole=LibraryPath", "@UsedByPackages=A5CUSTM1.LI000001\n").size());
		assertEquals(1, held("c", "object Directory", "DirectoryName=/data/sales", "DirectoryRole=LibraryPath", "@UsedByPackages=A5CUSTM1.LI000002\n").size());

		// The total taken after the first run must stay the same after the second run. So must the
		// counts of 1 note Document, 3 parties (the original plus two new) and 2 directories.
		int objects = held("f").size() + held("c").size();
		r = upgrade("admin", "secret");
		assertEquals(r.err, 0, r.exit);
		assertEquals(1, held("f", "object Document", "PublicType=Note").size());
		assertEquals(3, held("f", "object ResponsibleParty").size());
		assertEquals(2, held("c", "object Directory").size());
		assertEquals(objects, held("f").size() + held("c").size());
	}

	@Test
	public void aRepositoryBelowTheModelVersionOrAUserNotUnrestrictedStopsTheUpgrade() throws Exception
	{
		// The Custom format is 11 against the Foundation's 12. The run must stop with exit 2, and
		// the Foundation's unchanged level shows that it stopped before any repository was
		// changed.
		start("9.1.0", "11", FOUNDATION, CUSTOM, "");
		ProgramRun r = upgrade("admin", "secret");
		assertEquals(2, r.exit);
		assertTrue(r.err, r.err.contains(text(STEPS, "UpgradeMetadata.RepositoryUpgradeRequired.Error.Msg1.txt", "Custom", "A0000001.A5CUSTM1")));
		assertTrue(r.out, r.out.contains(text(TEXT, "UpgradeDriver.MetadataUpgrade.Failure.txt")));
		assertEquals("9.1.0", level("A0000001.A5FOUND1"));
		// Restarting with a valid format isolates the user check.
		start("9.1.0", "12", FOUNDATION, CUSTOM, "");
		r = upgrade("op", "pw");
		assertEquals(2, r.exit);
		assertTrue(r.err, r.err.contains(text(STEPS, "UpgradeMetadata.UserNotUnrestricted.error.txt")));
		assertEquals("9.1.0", level("A0000001.A5FOUND1"));
	}

	@Test
	public void aFoundationProblemEndsTheRunBeforeTheOtherRepositories() throws Exception
	{
		// Renaming the users-folder property is expected to make the Foundation upgrade report
		// errors. Neither level moving, and Custom still holding one directory, show that Custom's
		// steps never ran.
		start("9.2.0.10", "12", FOUNDATION.replace("Path to Users Root Folder", "Other policy"), CUSTOM, "");
		ProgramRun r = upgrade("admin", "secret");
		assertEquals(2, r.exit);
		assertTrue(r.err, r.err.contains(text(STEPS, "UpgradeMetadata.UpgradeRepository.CompletedWithErrors.txt", "Foundation")));
		assertEquals("9.2.0.10", level("A0000001.A5FOUND1"));
		assertEquals("9.2.0.10", level("A0000001.A5CUSTM1"));
		assertEquals(1, held("c", "object Directory").size());
	}

	@Test
	public void aCustomRepositoryThatFailsIsTakenOfflineAndTheRunStillSucceeds() throws Exception
	{
		start("9.1.0", "12", FOUNDATION, CUSTOM, "");
		// the server can no longer write the Custom repository's file
		Files.delete(data.resolve("c/repository.txt"));
		Files.createDirectory(data.resolve("c/repository.txt"));
		ProgramRun r = upgrade("admin", "secret");
		assertEquals(r.err, 0, r.exit);
		assertTrue(r.err, r.err.contains(text(STEPS, "UpgradeMetadata.UpgradeRepository.StatusOffline.txt")));
		// The Custom repository keeps its old level, and the test expects Access=3 to be written
		// right after its level line.
		assertTrue(Files.readString(data.resolve("repositories.txt")).contains("UpgradeLevel=9.1.0\nAccess=3\n"));
		// The Foundation still reaches the final level even though the Custom upgrade failed.
		assertEquals("9.2.0.19", level("A0000001.A5FOUND1"));
	}

	@Test
	public void stepsSkipWhatIsDoneOrExemptAndMergeWhatBelongsTogether() throws Exception
	{
		start("9.2.0.11", "12", FOUNDATION
			+ "\nobject TextStore A5FOUND1.TS000002\nName=PrivateNote\nTextRole=Note\n@Objects=A5FOUND1.B2000001\n"
			+ "\nobject TextStore A5FOUND1.TS000003\nName=Old note\nTextRole=Note\n"
			+ "\nobject Document A5FOUND1.DO000003\nName=Old note\nPublicType=Note\n@Notes=A5FOUND1.TS000003\n"
			+ "\nobject PhysicalTable A5FOUND1.B2000002\nName=COSTS\n"
			+ "\nobject Tree A5FOUND1.TR000001\nName=BIP Tree\n"
			+ "\nobject Permission A5FOUND1.PM000001\nName=AdminMetadata\n"
			+ "\nobject TextStore A5FOUND1.TS000009\nName=AdminMetadata Conversion\nTextRole=Marker\n"
			+ "\nobject Person A5FOUND1.PE000003\nName=Cy Dunn\n@Responsibilities=A5FOUND1.RP000003 A5FOUND1.RP000004\n"
			+ "\nobject ResponsibleParty A5FOUND1.RP000003\nRole=Steward\n@Objects=A5FOUND1.B2000001\n"
			+ "\nobject ResponsibleParty A5FOUND1.RP000004\nRole=Steward\n@Objects=A5FOUND1.B2000002\n",
			CUSTOM
			+ "\nobject Directory A5CUSTM1.DI000002\nName=Base Path\n@UsedByPackages=A5CUSTM1.LI000001 A5CUSTM1.LI000002\n"
			+ "\nobject Directory A5CUSTM1.DI000003\nName=Logs\n@UsedByPackages=A5CUSTM1.LI000003\n@Properties=A5CUSTM1.PR000003\n"
			+ "\nobject SASLibrary A5CUSTM1.LI000003\nName=Logs\n"
			+ "\nobject Property A5CUSTM1.PR000003\nName=Owner\n"
			+ "\nobject Directory A5CUSTM1.DI000004\nName=Unused\n",
			"object RepositoryBase A0000001.A5OTHER1\nName=Other\nPath=o\nRepositoryType=CUSTOM\n");
		ProgramRun r = upgrade("admin", "secret");
		assertEquals(r.err, 0, r.exit);
		// a private note and a note that already has its Document are not converted
		assertTrue(held("f", "object Document", "Name=PrivateNote").isEmpty());
		assertEquals(1, held("f", "object Document", "Name=Old note").size());
		assertEquals(1, held("f", "object Document", "PublicType=Note", "Name=Release plan").size());
		// the old AdminMetadata permission and its marker are deleted
		assertTrue(held("f", "AdminMetadata").isEmpty());
		// the parties of one identity with the same role are merged into the first
		assertTrue(held("f", "A5FOUND1.RP000004").isEmpty());
		assertEquals(1, held("f", "A5FOUND1.RP000003", "@Objects=A5FOUND1.B2000001 A5FOUND1.B2000002\n").size());
		// Base Path is left as it is; a directory with other associations keeps them and its library
		// gets a copy; an unused directory is removed
		assertEquals(1, held("c", "A5CUSTM1.DI000002", "@UsedByPackages=A5CUSTM1.LI000001 A5CUSTM1.LI000002\n").size());
		String logs = held("c", "A5CUSTM1.DI000003").get(0);
		assertTrue(logs, logs.contains("@Properties=A5CUSTM1.PR000003") && !logs.contains("UsedByPackages") && !logs.contains("DirectoryRole"));
		assertEquals(1, held("c", "object Directory", "Name=Logs", "DirectoryRole=LibraryPath", "@UsedByPackages=A5CUSTM1.LI000003\n").size());
		assertTrue(held("c", "A5CUSTM1.DI000004").isEmpty());
		// a repository whose level cannot be read is skipped
		assertTrue(r.err, r.err.contains(text(STEPS, "UpgradeMetadata.GettingUpgradeLevel.Error.txt", "A0000001.A5OTHER1", "").split(":")[0]));
		// Custom still reaches the final level even though the Other repository was skipped.
		assertEquals("9.2.0.19", level("A0000001.A5CUSTM1"));
	}

	@Test
	public void netezzaDatabasePropertiesMoveToTheLibrariesThatLackThem() throws Exception
	{
		start("9.2.0.18", "12", FOUNDATION, CUSTOM
			+ "\nobject ServerComponent A5CUSTM1.SC000001\nName=Netezza\nClassIdentifier=Netezza\n@SourceConnections=A5CUSTM1.CC000001\n"
			+ "\nobject SASClientConnection A5CUSTM1.CC000001\nName=Netezza connection\n@Properties=A5CUSTM1.PR000001 A5CUSTM1.PR000002\n@Libraries=A5CUSTM1.LI000009\n"
			+ "\nobject PropertyType A5CUSTM1.PT000001\nName=String\n"
			+ "\nobject Property A5CUSTM1.PR000001\nName=Database\nPropertyName=DATABASE\nDefaultValue=sales\n@OwningType=A5CUSTM1.PT000001\n"
			+ "\nobject Property A5CUSTM1.PR000002\nName=Database (archive)\nPropertyName=DATABASE\nDefaultValue=archive\n@OwningType=A5CUSTM1.PT000001\n"
			+ "\nobject SASLibrary A5CUSTM1.LI000009\nName=Netezza sales\nEngine=NETEZZA\n@Properties=A5CUSTM1.PR000009\n"
			+ "\nobject Property A5CUSTM1.PR000009\nName=Database\nPropertyName=DATABASE\nDefaultValue=sales\n", "");
		ProgramRun r = upgrade("admin", "secret");
		assertEquals(r.err, 0, r.exit);
		// the library had the first property; it gets a copy of the second, and the originals go
		assertEquals(1, held("c", "object Property", "Name=Database\n", "@AssociatedObject=A5CUSTM1.LI000009").size());
		assertEquals(1, held("c", "object Property", "Name=Database (archive)", "DefaultValue=archive", "@AssociatedObject=A5CUSTM1.LI000009").size());
		assertTrue(held("c", "A5CUSTM1.PR000001").isEmpty() && held("c", "A5CUSTM1.PR000002").isEmpty());
	}
}
