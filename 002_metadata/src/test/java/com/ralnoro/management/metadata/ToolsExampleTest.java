/*
 * Runs the ToolsExample program as a separate process against a MetaServer that serves a temporary
 * copy of the example/tools-data repository files. Each test checks three things: the "tool |
 * repository | rc=n" lines the program prints, the log file named on its "Log: " line, and the
 * repository files the server writes back. startServer and stopServer give each test its own copy
 * and its own server, so repairs made in one test do not carry over to the next. The nested Steps
 * class takes the example's place when a test needs a single ToolHandler to run several analyze
 * and repair passes in order.
 */
package com.ralnoro.management.metadata;

import com.ralnoro.management.deployment.ProgramRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.rmi.RemoteException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralnoro.management.metadata.tools.AnalyzeTool;
import com.ralnoro.management.metadata.tools.ToolHandler;
import com.ralnoro.management.metadata.tools.ToolListener;
import com.ralnoro.management.metadata.tools.ToolsUtility;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.session.SessionContext;
import com.ralnoro.workspace.WAdminResource;

import standin.metaserver.MetaServer;

/**
 * The analyze/repair tools run through ToolHandler as the README's example joins them, against the
 * stand-in server on a copy of the example's seed (example/tools-data).
 */
public class ToolsExampleTest
{
	/**
	 * The tools appear in the expected output in this order within each repository, so the analyze
	 * test lists five lines for Foundation and then five for Custom.
	 */
	private static final String FIVE = "OrphPropGrp,OrphPropTyp,OrphTxtStr,Permissions,AuthDomains";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MetaServer server;
	private int port;
	private Path data;

	@Before
	public void startServer() throws Exception
	{
		// The files are copied because repair runs rewrite them, and tests compare the served
		// files with the untouched originals in example/tools-data.
		data = tmp.newFolder("data").toPath();
		for (String f : new String[] { "repositories.txt", "foundation/repository.txt", "custom/repository.txt", "project/repository.txt" })
		{
			// Files.copy needs the foundation, custom and project folders to exist before it can
			// write into them.
			Files.createDirectories(data.resolve(f).getParent());
			Files.copy(Path.of("example/tools-data", f), data.resolve(f));
		}
		port = ProgramRun.freePort();
		// The user and password match those that example() and Steps pass, so every run connects
		// as this Unrestricted user.
		server = MetaServer.start(port, data, "u", "p", "Unrestricted");
	}

	@After
	public void stopServer() throws Exception
	{
		// Some tests restart the server and reassign this field, so this stops whichever server is
		// current.
		server.stop();
	}

	private ProgramRun example(String... args) throws Exception
	{
		// The connection switches come first and the test's own switches are appended after them,
		// so each run talks to this test's server.
		List<String> all = new ArrayList<>(Arrays.asList("-host", "localhost", "-port", "" + port, "-user", "u", "-password", "p"));
		all.addAll(Arrays.asList(args));
		// The example source file runs with the temporary root as its working directory.
		return ProgramRun.run(tmp.getRoot(), null, new File("example/ToolsExample.java").getAbsolutePath(), all.toArray(new String[0]));
	}

	/** The "tool | repository | rc=n" lines the example prints. */
	private static List<String> codes(ProgramRun r)
	{
		List<String> list = new ArrayList<>();
		// Each matching line is trimmed, which also drops a trailing carriage return if the output
		// uses CRLF line ends.
		for (String line : r.out.split("\n"))
			if (line.contains(" | rc="))
				list.add(line.trim());
		return list;
	}

	private String repository(String folder) throws Exception
	{
		// Reads the file as the server last wrote it, which shows what a repair actually changed.
		return Files.readString(data.resolve(folder).resolve("repository.txt"));
	}

	/** Runs the example with one tool on the repositories; its output, then its log. */
	private String toolRun(String tool, String repos, String action) throws Exception
	{
		ProgramRun r = example("-tools", tool, "-repos", repos, "-action", action);
		assertEquals(r.err, 0, r.exit);
		// The log path is the text after the last "Log: " marker; adding 5 skips the marker, and
		// trim removes the line end. The output and the log are joined so callers can search both
		// with one contains check.
		return r.out + Files.readString(Path.of(r.out.substring(r.out.lastIndexOf("Log: ") + 5).trim()));
	}

	@Test
	public void analyzeReportsWhatEachToolFinds() throws Exception
	{
		// Without -action the example only analyzes; rc=2 marks a tool that found something and
		// rc=0 one that found nothing.
		ProgramRun r = example("-tools", FIVE, "-repos", "Foundation,Custom");
		assertEquals(r.err, 0, r.exit);
		assertEquals(Arrays.asList(
			"Orphaned property groups | Foundation | rc=2", "Orphaned property types | Foundation | rc=2",
			"Orphaned text stores | Foundation | rc=2", "Permissions | Foundation | rc=0", "Authentication domains | Foundation | rc=2",
			"Orphaned property groups | Custom | rc=0", "Orphaned property types | Custom | rc=0",
			"Orphaned text stores | Custom | rc=0", "Permissions | Custom | rc=2", "Authentication domains | Custom | rc=2"), codes(r));
		// The per-tool counts appear only in the log, not on the console.
		String log = Files.readString(Path.of(r.out.substring(r.out.indexOf("Log: ") + 5).trim()));
		for (String found : new String[] { "Found 1 orphaned property groups in repository Foundation.", "Found 1 orphaned property types in repository Foundation.",
			"Found 1 orphaned text stores in repository Foundation.", "Found 1 duplicate authentication domains in repository Foundation.",
			"Found 3 permissions in repository Custom", "Found 2 authentication domains in repository Custom" })
			assertTrue(found, log.contains(found));
		// Analysis alone leaves the Foundation file identical to the seed.
		assertEquals(Files.readString(Path.of("example/tools-data/foundation/repository.txt")), repository("foundation"));
	}

	@Test
	public void repairAfterAnalysisLeavesNothingToFind() throws Exception
	{
		ProgramRun r = example("-tools", FIVE, "-repos", "Foundation,Custom", "-action", "repair");
		assertEquals(r.err, 0, r.exit);
		// Every tool ends at rc=0 after repair, including those that reported rc=2 in the
		// analysis.
		for (String line : codes(r))
			assertTrue(line, line.endsWith("rc=0"));
		String foundation = repository("foundation"), custom = repository("custom");
		// the orphans and what the PropertyCleanup template takes with them; the entity property type stays
		for (String gone : new String[] { "PG000001", "PR000001", "PR000002", "PT000002", "TX000001", "PT000003", "TX000002", "TS000001" })
			assertFalse(gone, foundation.contains("A5FOUNDN." + gone));
		// Each kept id is matched with a leading space and a trailing newline, so only a whole
		// reference at the end of a line counts, not a longer id that merely starts with it.
		for (String kept : new String[] { "PG000002", "PG000003", "PR000003", "PT000001", "TS000002", "TS000003", "TS000004", "TS000005" })
			assertTrue(kept, foundation.contains(" A5FOUNDN." + kept + "\n"));
		// The duplicate domain now carries the suffixed name, and the domains and permission from
		// Custom now live in Foundation.
		for (String name : new String[] { "DefaultAuth_Foundatition", "CustomAuth", "DefaultAuth_Custom", "WriteMetadata" })
			assertTrue(name, foundation.contains("Name=" + name + "\n"));
		// The moved Custom entry joins Foundation's own entry in the same access control list.
		assertTrue(foundation, foundation.contains("@AccessControlEntries=A5FOUNDN.AC000001 A5CUSTOM.AC000003"));
		assertFalse(custom, custom.contains("object AuthenticationDomain") || custom.contains("object Permission"));

		// With no -repos, the check covers all three repositories: 5 tools × 3 repositories gives
		// 15 lines, all of them clean.
		r = example("-tools", FIVE);
		assertEquals(15, codes(r).size());
		for (String line : codes(r))
			assertTrue(line, line.endsWith("rc=0"));
	}

	@Test
	public void analyzeWithImmediateRepair() throws Exception
	{
		// The Security group selects the domain and permission tools; immediate repairs what each
		// tool finds right after that tool's analysis.
		ProgramRun r = example("-group", "Security", "-repos", "Custom", "-action", "immediate");
		assertEquals(Arrays.asList("Authentication domains | Custom | rc=0", "Permissions | Custom | rc=0"), codes(r));
		// The move message appears before the Permissions analysis starts, which shows that each
		// repair runs straight after its own tool rather than after every analysis has finished.
		assertTrue(r.out, r.out.indexOf("Moved 2 authentication domains") < r.out.indexOf("Analyzing repository Custom with Permissions"));
		assertFalse(repository("custom").contains("object AuthenticationDomain"));
		assertTrue(repository("foundation").contains("Name=CustomAuth\n"));
	}

	@Test
	public void repairWithoutAnalysis() throws Exception
	{
		// repairOnly runs the repair without a preceding analysis pass.
		ProgramRun r = example("-tools", "OrphPropGrp,OrphPropTyp,OrphTxtStr", "-repos", "Foundation", "-action", "repairOnly");
		// the text store tool's own analysis sets rc 2, which its repair leaves
		assertEquals(Arrays.asList("Orphaned property groups | Foundation | rc=0", "Orphaned property types | Foundation | rc=0",
			"Orphaned text stores | Foundation | rc=2"), codes(r));
		assertTrue(r.out, r.out.contains("Tools selected for repair:"));
		String foundation = repository("foundation");
		// The orphans are removed even though no analysis ran first.
		for (String gone : new String[] { "PG000001", "PT000002", "TS000001" })
			assertFalse(gone, foundation.contains("A5FOUNDN." + gone));
	}

	@Test
	public void toolsByMnemonicOrGroup() throws Exception
	{
		ProgramRun r = example("-tools", "OrphPropGrp,Permissions", "-repos", "Custom");
		assertEquals(Arrays.asList("Orphaned property groups | Custom | rc=0", "Permissions | Custom | rc=2"), codes(r));
		// The Project repository has nothing for the Security tools to find.
		r = example("-group", "Security", "-repos", "Project");
		assertEquals(Arrays.asList("Authentication domains | Project | rc=0", "Permissions | Project | rc=0"), codes(r));
		// An unknown mnemonic ends the run with exit code 2, and stderr holds exactly the resource
		// message formatted with the bad name.
		r = example("-tools", "OrphPropGrp,Bogus");
		assertEquals(2, r.exit);
		assertEquals(new WAdminResource(ToolsUtility.class).formatString("ToolsUtility.InvalidToolMnemonic.fmt.txt", "Bogus"), r.err.trim());
	}

	@Test
	public void aDomainNameTheServerRefusesGetsATimeStamp() throws Exception
	{
		// another repository holds the name the duplicate would be renamed to
		Files.writeString(data.resolve("custom/repository.txt"), "object AuthenticationDomain A5CUSTOM.AD000009\nName=DefaultAuth_Foundatition\n");
		// The server is restarted on a new free port so that it loads the rewritten custom file.
		server.stop();
		port = ProgramRun.freePort();
		server = MetaServer.start(port, data, "u", "p", "Unrestricted");
		ProgramRun r = example("-tools", "AuthDomains", "-repos", "Foundation", "-action", "repair");
		assertEquals(Arrays.asList("Authentication domains | Foundation | rc=0"), codes(r));
		// The usual rename target is already taken by the Custom domain, so the repair appends "_"
		// and digits to the name.
		assertTrue(repository("foundation"), repository("foundation").matches("(?s).*Name=DefaultAuth_Foundatition_\\d+\n.*"));
	}

	@Test
	public void folderStructureReportsAndRepairsTheFoundationsFolders() throws Exception
	{
		// toolRun also asserts exit code 0, so a repair that reports findings still counts as a
		// successful run.
		String out = toolRun("FoldStruct", "Foundation", "repair");
		assertTrue(out, out.contains("Folder structure | Foundation | rc=2"));
		// The multi-folder warning spans several lines, using CRLF line ends and a tab before each
		// folder path.
		for (String warning : new String[] { "The Job \"Load Sales\" is in more than one folder:\r\n\t\"/Shared Data\"\r\n\t\"/Shared Data/Jobs\"",
			"A Job in folder /Shared Data has no name.", "Folder /Shared Data holds more than one Job named \"Report\".",
			"Folder Loop is its own parent.", "Folder Lost (A5FOUNDN.TR000004) has no parent folder." })
			assertTrue(warning, out.contains("WARN  ToolHandler - " + warning));
		String held = repository("foundation");
		// A new "Repaired Objects" folder under the component takes in the folder that was its own
		// parent (TR000003) and the folder with no parent (TR000004).
		assertTrue(held, held.contains("Name=Repaired Objects\nPublicType=Folder\n@SoftwareComponents=A5FOUNDN.SC000001\n@SubTrees=A5FOUNDN.TR000003 A5FOUNDN.TR000004\n"));
		// After repair, the job that sat in two folders refers to TR000001 alone.
		assertTrue(held, held.contains("Name=Load Sales\nPublicType=Job\n@Trees=A5FOUNDN.TR000001\n\n"));
		// The job with no name is named "Unnamed", and the second job called "Report" becomes
		// "Report (2)".
		assertTrue(held, held.contains("Name=Unnamed\n") && held.contains("Name=Report (2)\n"));

		// A fresh analysis of the repaired files reports rc=0 and writes no warnings.
		out = toolRun("FoldStruct", "Foundation", "analyze");
		assertTrue(out, out.contains("Folder structure | Foundation | rc=0"));
		assertFalse(out, out.contains("WARN"));
	}

	@Test
	public void folderStructureAddsTheMissingTopLevelFolderOfACustomRepository() throws Exception
	{
		String out = toolRun("FoldStruct", "Custom", "repair");
		assertTrue(out, out.contains("Custom repository Custom has no top-level folder.") && out.contains("Added top-level folder /Custom."));
		// The added top-level folder hangs under the Custom component SC000001.
		assertTrue(repository("custom"), repository("custom").contains("Name=Custom\nPublicType=Folder\n@SoftwareComponents=A5CUSTOM.SC000001\n"));
		assertTrue(toolRun("FoldStruct", "Custom", "analyze").contains("Folder structure | Custom | rc=0"));
	}

	@Test
	public void associationsReportsAndRemovesABrokenAssociation() throws Exception
	{
		String out = toolRun("Assoc", "Custom", "repair");
		// The regex captures the association count as group 1, and \1 requires the repair line to
		// report that same count.
		assertTrue(out, out.matches("(?s).*Repository Custom: checked (\\d+) associations, found 1 broken associations and 0 suspect cross references\\..*"
			+ "Repository Custom: checked \\1 associations, deleted 1 broken associations\\..*"));
		assertFalse(repository("custom"), repository("custom").contains("A5CUSTOM.TB000009"));
		out = toolRun("Assoc", "Custom", "analyze");
		assertTrue(out, out.contains("Associations | Custom | rc=0") && out.contains("found no broken associations"));
	}

	@Test
	public void metadataFilesReportsAndRewritesAMissingOrDamagedFile() throws Exception
	{
		// The Custom file is removed and a bare "object Job" line with no id is appended to the
		// Foundation file, giving the Files tool one error in each repository.
		Files.delete(data.resolve("custom/repository.txt"));
		Files.writeString(data.resolve("foundation/repository.txt"), "object Job\n", StandardOpenOption.APPEND);
		String out = toolRun("Files", "Foundation,Custom", "analyze");
		assertTrue(out, out.contains("Repository Custom: found 1 errors and 0 warnings in the metadata files. 1 can be repaired."));
		assertTrue(out, out.contains("Metadata files | Foundation | rc=2"));
		out = toolRun("Files", "Foundation,Custom", "repairOnly");
		assertTrue(out, out.contains("Repository Foundation: made 1 repairs to the metadata files (1 errors, 0 warnings)."));
		// The repair recreates the missing Custom file with a Job that has an id.
		assertTrue(repository("custom"), repository("custom").contains("object Job A5CUSTOM.JB000001\n"));
		out = toolRun("Files", "Foundation,Custom", "analyze");
		assertTrue(out, out.contains("Metadata files | Foundation | rc=0") && out.contains("Metadata files | Custom | rc=0"));
	}

	@Test
	public void repairWithoutAnalysisRenamesOnlyTheLaterDuplicateDomain() throws Exception
	{
		ProgramRun r = example("-tools", "AuthDomains", "-repos", "Foundation", "-action", "repairOnly");
		assertEquals(Arrays.asList("Authentication domains | Foundation | rc=0"), codes(r));
		String foundation = repository("foundation");
		// The plain DefaultAuth keeps its name, and only the other duplicate is renamed.
		assertTrue(foundation, foundation.contains("Name=DefaultAuth\n") && foundation.contains("Name=DefaultAuth_Foundatition\n"));
		assertFalse(foundation, foundation.contains("Name=DefaultAuth_Foundatition0"));
	}

	@Test
	public void aToolClassThatDoesNotLoadIsLeftOut() throws Exception
	{
		// The cfg folder is put ahead of the class path, so this Tools.cfg hides the bundled one;
		// its first line names a class that does not exist, followed by the bundled list.
		Path cfg = tmp.newFolder("cfg").toPath();
		Files.writeString(cfg.resolve("Tools.cfg"), "com.ralnoro.management.metadata.tools.NoSuchTool\n"
			+ new String(ToolsUtility.class.getResourceAsStream("/Tools.cfg").readAllBytes(), "UTF-8"));
		List<String> args = new ArrayList<>(Arrays.asList("-host", "localhost", "-port", "" + port, "-user", "u", "-password", "p"));
		args.addAll(Arrays.asList("-tools", "OrphPropGrp", "-repos", "Custom"));
		ProgramRun r = ProgramRun.run(cfg + File.pathSeparator + System.getProperty("java.class.path"), tmp.getRoot(), null,
			new File("example/ToolsExample.java").getAbsolutePath(), args.toArray(new String[0]));
		assertEquals(r.err, 0, r.exit);
		// The run still succeeds and the listed tool still works, so the class that cannot load is
		// simply dropped.
		assertEquals(Arrays.asList("Orphaned property groups | Custom | rc=0"), codes(r));
	}

	@Test
	public void anUntypedObjectInTwoFoldersIsReported() throws Exception
	{
		// The appended Job has no PublicType line, and its @Trees lists two folders.
		Files.writeString(data.resolve("foundation/repository.txt"), "object Job A5FOUNDN.JB000015\nName=Untyped\n@Trees=A5FOUNDN.TR000001 A5FOUNDN.TR000002\n",
			StandardOpenOption.APPEND);
		server.stop();
		port = ProgramRun.freePort();
		// The restart lets the server load the appended object before the tool reads the
		// repository.
		server = MetaServer.start(port, data, "u", "p", "Unrestricted");
		String out = toolRun("FoldStruct", "Foundation", "analyze");
		assertTrue(out, out.contains("Folder structure | Foundation | rc=2"));
		assertTrue(out, out.contains("WARN  ToolHandler - The Job \"Untyped\" is in more than one folder:"));
	}

	/** Runs the Steps caller: one handler, made as the documented flow has it, for the steps on the repositories and tools. */
	private ProgramRun steps(String repos, String tools, String steps) throws Exception
	{
		// Runs Steps by class name with four arguments: the port, the repositories, the tools and
		// the steps.
		ProgramRun r = ProgramRun.run(tmp.getRoot(), null, Steps.class.getName(), "" + port, repos, tools, steps);
		assertEquals(r.err, 0, r.exit);
		return r;
	}

	@Test
	public void aSecondRepairWithTheSameHandlerFindsNothingLeft() throws Exception
	{
		List<String> codes = codes(steps("Foundation,Custom", FIVE + ",FoldStruct", "analyze,repair,repair"));
		assertEquals(codes.toString(), 12 + 8 + 8, codes.size());
		for (String line : codes.subList(20, codes.size()))
			assertTrue(line, line.startsWith("repair: ") && line.endsWith("rc=0"));
		// The second repair does not add another top-level folder, which would otherwise appear as
		// "Custom (2)".
		assertFalse(repository("custom"), repository("custom").contains("Name=Custom (2)"));
	}

	@Test
	public void aSecondAnalysisWithTheSameHandlerFindsWhatTheRepairLeft() throws Exception
	{
		List<String> codes = codes(steps("Foundation,Custom", FIVE + ",FoldStruct", "analyze,repair,analyze,repair"));
		// the second analysis finds nothing, so the second repair has no tool to run
		assertTrue(codes.toString(), codes.get(codes.size() - 13).startsWith("repair: "));
		for (String line : codes.subList(codes.size() - 12, codes.size()))
			assertTrue(line, line.startsWith("analyze: ") && line.endsWith("rc=0"));
	}

	/**
	 * A caller of the documented flow that keeps one handler: it selects the repositories
	 * (args[1]) and tools (args[2]) without making tool instances, then runs the steps (args[3]:
	 * analyze or repair) one after the other, printing each finished tool as
	 * "step: tool | repository | rc=n", then the log file.
	 */
	public static class Steps
	{
		/**
		 * Set before each step and read by the listener, which tags each printed line with the
		 * step that produced it.
		 */
		static String step;

		@SuppressWarnings("unchecked")
		public static void main(String[] args) throws Exception
		{
			SessionContext session = new SessionContext("localhost", args[0], "u", "p");
			ServerInterface authServer = session.getUserContext().getAuthServer();
			ToolHandler handler = new ToolHandler(session);
			// The handler must be initialized before it is asked for the server and its
			// repositories.
			handler.initialize(true);
			List<Object> repos = new ArrayList<>();
			// Keeps only the repositories whose default names appear in the comma-separated
			// args[1].
			for (Object r : handler.getServer().getRepositories(true))
				if (Arrays.asList(args[1].split(",")).contains(((OMIRepositoryInterface) r).getDefaultRepositoryName()))
					repos.add(r);
			handler.setRepositorySelectedList(repos);
			// The tool list comes from the mnemonic string, as it does for -tools in the example.
			handler.setToolSelectedList(ToolsUtility.getInstance().getToolsList(args[2]));
			handler.addToolListener(new ToolListener()
			{
				public void updateToolStatus(AnalyzeTool tool)
				{
					try
					{
						System.out.println(step + ": " + tool.getName() + " | " + tool.getRepository().getDefaultRepositoryName() + " | rc=" + tool.getReturnCode());
					}
					catch (RemoteException e)
					{
						// The listener method cannot throw the checked RemoteException, so it is
						// wrapped in an unchecked exception, which ends the process with a failing
						// exit code.
						throw new IllegalStateException(e);
					}
				}

				public void setToolStartedInfo(AnalyzeTool tool)
				{
				}

				public void stopTools()
				{
				}
			});
			for (String s : args[3].split(","))
			{
				step = s;
				// The action is set before each call, so one handler switches between analyzing
				// and repairing without being rebuilt.
				handler.setAction(s.equals("analyze") ? ToolHandler.ANALYZE : ToolHandler.REPAIR);
				if (s.equals("analyze"))
					handler.analyzeMetadata();
				else
					handler.repairMetadata();
			}
			// The printed "Log: " line lets codes-based checks and log reads work for Steps just
			// as they do for the example.
			System.out.println("Log: " + handler.getLogger().getLogFileName());
			handler.dispose();
			// The handler is disposed first, then the authentication server obtained from the
			// session is destroyed.
			authServer.destroy();
		}
	}
}
