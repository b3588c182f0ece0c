/*
 * Runs MetaMgrMain's createRepository, registerRepository, initializeRepository and
 * deleteTemplates methods as separate programs against a MetaServer. It checks exit codes, printed
 * messages and the text files the server keeps in its data folder: repositories.txt for
 * registrations and a repository.txt under each repository's path for its objects. Each test
 * starts its own server through start, either empty or on copied sample data, with three users of
 * different classes, and @After stops it. Messages are compared with the resource texts of
 * MetaMgrMain and RepositoryInitialization, and files are checked by substring or by counting
 * object lines.
 */
package com.ralnoro.management.metadata;

import com.ralnoro.management.deployment.ProgramRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralnoro.workspace.WAdminResource;

import standin.metaserver.MetaServer;

/** MetaMgrMain's repository jobs, run as a program against the stand-in server. */
public class RepositoryJobsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Resource texts of the two classes whose messages the program prints.
	 */
	private static final WAdminResource MAIN = new WAdminResource(MetaMgrMain.class);
	private static final WAdminResource INIT = new WAdminResource(RepositoryInitialization.class);

	private MetaServer server;
	private int port;
	private Path data;

	/** Starts the server on an empty data folder, or on a copy of stubs/sample-data. */
	private void start(boolean sample) throws Exception
	{
		// createDirectories keeps an existing folder and its files, so a test may write data files
		// before calling start(false).
		data = Files.createDirectories(tmp.getRoot().toPath().resolve("data"));
		if (sample)
			for (String f : new String[] { "repositories.txt", "foundation/repository.txt", "target/repository.txt" })
			{
				Files.createDirectories(data.resolve(f).getParent());
				// The sample files are read relative to the working directory of the run and keep
				// their subfolders.
				Files.copy(Path.of("../stubs/sample-data", f), data.resolve(f));
			}
		port = ProgramRun.freePort();
		// Three accounts with the classes Unrestricted, Administrator and Operator; main picks the
		// password by user name.
		server = MetaServer.start(port, data, "admin", "secret", "Unrestricted", "adm", "pw", "Administrator", "op", "pw", "Operator");
	}

	@After
	public void stop() throws Exception
	{
		if (server != null)
			server.stop();
	}

	/** Runs MetaMgrMain as the user (admin: Unrestricted, adm: Administrator, op: Operator). */
	private ProgramRun main(String user, String... args) throws Exception
	{
		List<String> all = new ArrayList<>(Arrays.asList(args));
		// Connection options go after the method options; every user but admin shares one
		// password.
		all.addAll(List.of("-host", "localhost", "-port", "" + port, "-user", user, "-password", user.equals("admin") ? "secret" : "pw"));
		return ProgramRun.run(tmp.getRoot(), null, MetaMgrMain.class.getName(), all.toArray(new String[0]));
	}

	private ProgramRun create(String user, String type, String name, String path, String... more) throws Exception
	{
		// Every create uses the BASE engine; options such as -createReposPath or -projectOwner are
		// appended.
		List<String> args = new ArrayList<>(List.of("-method", "createRepository", "-reposType", type, "-reposName", name, "-reposPath", path, "-reposEngine", "BASE"));
		args.addAll(Arrays.asList(more));
		return main(user, args.toArray(new String[0]));
	}

	private String file(String path) throws Exception
	{
		return Files.readString(data.resolve(path));
	}

	private static int count(String text, String part)
	{
		// The part is a regular expression; limit -1 keeps trailing empty pieces, so count("a,b,",
		// ",") splits into "a", "b", "" and returns 2.
		return text.split(part, -1).length - 1;
	}

	@Test
	public void createRepositoryCreatesAndInitializesAFoundation() throws Exception
	{
		start(false);
		ProgramRun r = create("admin", "FOUNDATION", "Foundation", "fdir", "-createReposPath", "Yes");
		assertEquals(r.out, 0, r.exit);
		// A create prints the create message and then the initialize message, one per line.
		assertEquals(INIT.getString("RepositoryInitialization.CreateRepository.txt") + "\n" + INIT.getString("RepositoryInitialization.InitializingRepository.txt"), r.out.trim());
		String repos = file("repositories.txt");
		assertTrue(repos, repos.contains("Name=Foundation\nPath=fdir\nRepositoryType=FOUNDATION\n"));
		String objs = file("fdir/repository.txt");
		// Initialization adds a Store User Definitions property defaulting to Y here, N in the
		// custom repositories below, a users root folder path and a BIP Service root folder.
		assertTrue(objs, objs.contains("DefaultValue=Y\nName=Store User Definitions\n"));
		assertTrue(objs, objs.contains("DefaultValue=/Users\nName=Path to Users Root Folder\n"));
		assertTrue(objs, objs.contains("Name=BIP Service\nPublicType=RootFolder\n"));
		// The 3 Prototype and 4 AssociationProperty objects are the template set that
		// deleteTemplates removes and -refreshTemplates adds back.
		assertEquals(objs, 3, count(objs, "object Prototype "));
		assertEquals(objs, 4, count(objs, "object AssociationProperty "));
	}

	@Test
	public void createValidationRules() throws Exception
	{
		start(false);
		ProgramRun r = create("admin", "FOUNDATION", "Foundation", "fdir");
		assertEquals(2, r.exit);
		// Without -createReposPath Yes a missing path is an error and no folder is made.
		assertEquals(INIT.getString("MetaMgrMain.CreateRepository.InvalidPath.Error.txt"), r.out.trim());
		assertFalse(Files.exists(data.resolve("fdir")));
		assertEquals(0, create("admin", "FOUNDATION", "Foundation", "fdir", "-createReposPath", "Yes").exit);
		// A second foundation is refused.
		r = create("admin", "FOUNDATION", "Second", "f2", "-createReposPath", "Yes");
		assertEquals(2, r.exit);
		assertEquals(INIT.getString("RepositoryInitialization.DuplicateFoundationError.txt"), r.out.trim());
		// A path already used by a repository is refused, whatever the type and name.
		r = create("admin", "CUSTOM", "Custom", "fdir");
		assertEquals(2, r.exit);
		assertEquals(INIT.getString("MetaMgrMain.CreateRepository.RepositoryExists.Error.txt"), r.out.trim());
		// A project without -projectOwner is refused; the count below shows none of the refused
		// creates registered anything.
		r = create("admin", "PROJECT", "Project", "p", "-createReposPath", "Yes");
		assertEquals(2, r.exit);
		assertEquals(INIT.getString("RepositoryInitialization.MissingProjectOwner.txt"), r.out.trim());
		assertEquals(1, count(file("repositories.txt"), "object RepositoryBase"));
	}

	@Test
	public void heldBackAccessIsWrittenAfterCreate() throws Exception
	{
		start(false);
		// -reposAccess is written after the create: offline becomes Access=3 and readonly
		// Access=1, and both repositories are still initialized.
		assertEquals(0, create("admin", "CUSTOM", "Offline", "c1", "-createReposPath", "Yes", "-reposAccess", "offline").exit);
		assertEquals(0, create("admin", "CUSTOM", "ReadOnly", "c2", "-createReposPath", "Yes", "-reposAccess", "readonly").exit);
		String repos = file("repositories.txt");
		assertTrue(repos, repos.contains("Access=3\nEngine=BASE\nIsChangeManaged=0\nName=Offline\n"));
		assertTrue(repos, repos.contains("Access=1\nEngine=BASE\nIsChangeManaged=0\nName=ReadOnly\n"));
		assertTrue(file("c1/repository.txt"), file("c1/repository.txt").contains("DefaultValue=N\nName=Store User Definitions\n"));
	}

	@Test
	public void projectRepositoryGetsItsOwner() throws Exception
	{
		start(true);
		// The owner name resolves to A5TJRDIT.PE000001 in the sample data and is written as Owner
		// on the registration.
		assertEquals(0, create("admin", "PROJECT", "Work", "work", "-createReposPath", "Yes", "-projectOwner", "Ann Baker").exit);
		assertTrue(file("repositories.txt"), file("repositories.txt").contains("Name=Work\nPath=work\nRepositoryType=PROJECT\nRepositoryFormat=12\nOwner=A5TJRDIT.PE000001\n"));
		// The same name in lower case is not found, and the repository is not registered.
		ProgramRun r = create("admin", "PROJECT", "Other", "other", "-createReposPath", "Yes", "-projectOwner", "ann baker");
		assertEquals(2, r.exit);
		assertTrue(r.out, r.out.contains(INIT.getString("RepositoryInitialization.ProjectOwnerNotFound2.txt")));
		assertFalse(file("repositories.txt"), file("repositories.txt").contains("Name=Other"));
	}

	@Test
	public void authorizationByUserClass() throws Exception
	{
		start(true);
		// Administrator may create custom and project repositories but not a foundation; Operator
		// may create neither nor register a foundation, each refusal with its own message.
		ProgramRun r = create("adm", "FOUNDATION", "F2", "f2", "-createReposPath", "Yes");
		assertEquals(2, r.exit);
		assertEquals(INIT.getString("RepositoryInitialization.UserNotAuthorized1.Error.txt"), r.out.trim());
		assertEquals(0, create("adm", "CUSTOM", "ByAdmin", "c", "-createReposPath", "Yes").exit);
		assertEquals(0, create("adm", "PROJECT", "AdminProject", "p", "-createReposPath", "Yes", "-projectOwner", "Ann Baker").exit);
		r = create("op", "CUSTOM", "ByOperator", "o", "-createReposPath", "Yes");
		assertEquals(2, r.exit);
		assertTrue(r.out, r.out.contains("not authorized on the BIP Service"));
		r = create("op", "PROJECT", "OperatorProject", "op", "-createReposPath", "Yes", "-projectOwner", "Ann Baker");
		assertEquals(2, r.exit);
		assertTrue(r.out, r.out.startsWith(INIT.getString("RepositoryInitialization.Identity.NotAuthorized.txt")));
		r = main("op", "-method", "registerRepository", "-reposType", "FOUNDATION", "-reposName", "F", "-reposPath", "foundation", "-reposEngine", "BASE");
		assertEquals(2, r.exit);
		assertTrue(r.out, r.out.startsWith(INIT.getString("RepositoryInitialization.UserNotAuthorized2.Error.txt")));
		String repos = file("repositories.txt");
		assertTrue(repos, repos.contains("Name=ByAdmin") && repos.contains("Name=AdminProject") && !repos.contains("Name=ByOperator"));
		// The two repositories made by adm plus those of the sample data give four.
		assertEquals(4, count(repos, "object RepositoryBase"));
	}

	@Test
	public void registerRepositoryRegistersWithoutInitializing() throws Exception
	{
		start(false);
		Files.createDirectories(data.resolve("copy"));
		Files.copy(Path.of("../stubs/sample-data/foundation/repository.txt"), data.resolve("copy/repository.txt"));
		// registerRepository adds only the registration, with Access=0, Engine=BASE and
		// IsChangeManaged=0, and does not initialize.
		ProgramRun r = main("admin", "-method", "registerRepository", "-reposType", "CUSTOM", "-reposName", "Copy", "-reposPath", "copy", "-reposEngine", "BASE");
		assertEquals(r.out, 0, r.exit);
		assertEquals(INIT.getString("RepositoryInitialization.RegisterRepository.txt") + "\n" + MAIN.getString("MetaMgrMain.RegisterRepository.Successful.txt"), r.out.trim());
		assertTrue(file("repositories.txt"), file("repositories.txt").startsWith("object RepositoryBase A0000001.A5TJRDIT\nAccess=0\nEngine=BASE\nIsChangeManaged=0\nName=Copy\nPath=copy\n"));
		String objs = file("copy/repository.txt");
		// The copied objects stay, and no initialization properties are added.
		assertTrue(objs, objs.contains("Name=Load Sales") && !objs.contains("Property"));

		Files.createDirectories(data.resolve("empty"));
		// A path with no repository.txt is not registered; the not-found error is followed by the
		// not-successful message.
		r = main("admin", "-method", "registerRepository", "-reposType", "CUSTOM", "-reposName", "Empty", "-reposPath", "empty", "-reposEngine", "BASE");
		assertEquals(2, r.exit);
		assertEquals(INIT.getString("MetaMgrMain.RegisterRepository.NotFound.Error.txt") + "\n" + MAIN.getString("MetaMgrMain.RegisterRepository.NotSuccessful.txt"), r.out.trim());
	}

	@Test
	public void initializeRepositoryInitializesARegisteredOne() throws Exception
	{
		start(true);
		// -reposIsCM YES becomes IsChangeManaged=1, and the custom repository gets the N default.
		ProgramRun r = main("admin", "-method", "initializeRepository", "-reposType", "CUSTOM", "-reposName", "Target", "-reposIsCM", "YES");
		assertEquals(r.out, 0, r.exit);
		assertEquals(INIT.getString("RepositoryInitialization.InitializingRepository.txt"), r.out.trim());
		assertTrue(file("target/repository.txt"), file("target/repository.txt").contains("DefaultValue=N\nName=Store User Definitions\n"));
		assertTrue(file("repositories.txt"), file("repositories.txt").contains("Name=Target\nPath=target\nRepositoryType=CUSTOM\nIsChangeManaged=1\n"));
		// A name that is not registered gives the not-found message.
		r = main("admin", "-method", "initializeRepository", "-reposType", "CUSTOM", "-reposName", "Nothing");
		assertEquals(2, r.exit);
		assertEquals(INIT.getString("RepositoryInitialization.ReposNotFound.txt"), r.out.trim());
	}

	@Test
	public void serverLogLinesGoToTheServer() throws Exception
	{
		start(true);
		// This JVM's System.out is swapped for a buffer during the run and restored in finally,
		// even if the run throws, so the server's Log lines can be looked for there.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		ProgramRun r;
		try
		{
			// -serverlogline takes a comma-separated list; each item must arrive as its own Log
			// line, in order.
			r = main("admin", "-method", "initializeRepository", "-reposType", "CUSTOM", "-reposName", "Target", "-serverlogline", "first line,second line");
		}
		finally
		{
			System.setOut(out);
		}
		assertEquals(r.out, 0, r.exit);
		assertTrue(captured.toString(), captured.toString().contains("Log: first line\nLog: second line\n"));
		assertTrue(file("target/repository.txt"), file("target/repository.txt").contains("Name=Store User Definitions"));
	}

	private ProgramRun deleteTemplates(String type, String name, String... more) throws Exception
	{
		List<String> args = new ArrayList<>(List.of("-method", "deleteTemplates", "-reposType", type, "-reposName", name));
		args.addAll(Arrays.asList(more));
		return main("admin", args.toArray(new String[0]));
	}

	/** The ids of the objects of a type in a repository file. */
	private List<String> ids(String path, String type) throws Exception
	{
		List<String> ids = new ArrayList<>();
		// The trailing space makes the type match whole, so Property does not also pick up a type
		// whose name starts with Property.
		for (String line : file(path).split("\n"))
			if (line.startsWith("object " + type + " "))
				ids.add(line.substring(line.lastIndexOf(' ') + 1));
		return ids;
	}

	@Test
	public void deleteTemplatesDeletesEveryTemplate() throws Exception
	{
		start(false);
		assertEquals(0, create("admin", "FOUNDATION", "Foundation", "fdir", "-createReposPath", "Yes").exit);
		ProgramRun r = deleteTemplates("FOUNDATION", "Foundation");
		assertEquals(r.out, 0, r.exit);
		assertEquals(MAIN.getString("MetaMgrMain.ResourceTemplatesDelete.txt"), r.out.trim());
		// Templates are the Prototype and AssociationProperty objects; the two Property objects
		// from initialization stay.
		assertEquals(List.of(), ids("fdir/repository.txt", "Prototype"));
		assertEquals(List.of(), ids("fdir/repository.txt", "AssociationProperty"));
		assertEquals(2, ids("fdir/repository.txt", "Property").size());
	}

	@Test
	public void refreshTemplatesAddsTheSetBack() throws Exception
	{
		start(false);
		assertEquals(0, create("admin", "FOUNDATION", "Foundation", "fdir", "-createReposPath", "Yes").exit);
		List<String> before = ids("fdir/repository.txt", "Prototype");
		ProgramRun r = deleteTemplates("FOUNDATION", "Foundation", "-refreshTemplates");
		assertEquals(r.out, 0, r.exit);
		assertEquals(MAIN.getString("MetaMgrMain.ResourceTemplatesDelete.txt") + "\n" + MAIN.getString("MetaMgrMain.ResourceTemplatesRefresh.txt"), r.out.trim());
		List<String> after = ids("fdir/repository.txt", "Prototype");
		assertEquals(3, after.size());
		// removeAll returns false only when no id of before is in after, so the three refreshed
		// prototypes all have new ids.
		assertTrue(before + " " + after, !after.removeAll(before));
		assertEquals(4, ids("fdir/repository.txt", "AssociationProperty").size());
	}

	@Test
	public void customTemplatesAreDeletedAndNotAddedBack() throws Exception
	{
		// Data is written before start: a template P1 with its association P2, and P3, a Prototype
		// without a PublicType.
		Files.createDirectories(tmp.getRoot().toPath().resolve("data/custom"));
		Files.writeString(tmp.getRoot().toPath().resolve("data/repositories.txt"), "object RepositoryBase A0000001.A5CUSTOM\nName=Custom\nPath=custom\nRepositoryType=CUSTOM\n");
		Files.writeString(tmp.getRoot().toPath().resolve("data/custom/repository.txt"), "object Prototype A5CUSTOM.P1\nName=Server\nPublicType=ResourceTemplate\n@Associations=A5CUSTOM.P2\n"
			+ "object AssociationProperty A5CUSTOM.P2\nName=Domain\nobject Prototype A5CUSTOM.P3\nName=Not a template\n");
		start(false);
		ProgramRun r = deleteTemplates("CUSTOM", "Custom", "-refreshTemplates");
		assertEquals(r.out, 0, r.exit);
		// For a custom repository -refreshTemplates prints no refresh message and adds nothing
		// back.
		assertEquals(MAIN.getString("MetaMgrMain.ResourceTemplatesDelete.txt"), r.out.trim());
		// Only the prototype with PublicType ResourceTemplate and the association it points to are
		// deleted; P3 stays.
		assertEquals(List.of("A5CUSTOM.P3"), ids("custom/repository.txt", "Prototype"));
		assertEquals(List.of(), ids("custom/repository.txt", "AssociationProperty"));
	}

	@Test
	public void deleteTemplatesRules() throws Exception
	{
		start(true);
		// The PROJECT type is refused even though the named repository exists.
		ProgramRun r = deleteTemplates("PROJECT", "Foundation");
		assertEquals(2, r.exit);
		assertEquals(MAIN.getString("MetaMgrMain.ProjectDeleteNotAllowed.txt"), r.out.trim());
		r = deleteTemplates("FOUNDATION", "Nothing");
		assertEquals(2, r.exit);
		// This message is read from MetaMgrMain's resources under a RepositoryInitialization key.
		assertEquals(MAIN.getString("RepositoryInitialization.ReposNotFound.txt"), r.out.trim());
		// An unknown type gives the invalid-type message.
		r = deleteTemplates("OTHER", "Foundation");
		assertEquals(2, r.exit);
		assertEquals(MAIN.getString("RepositoryInitialization.InvalidReposType.txt"), r.out.trim());
	}
}
