package com.ralnoro.management.metadata;

import com.ralnoro.management.deployment.ProgramRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.metaserver.MetaServer;

/**
 * The tools FoldStruct, Assoc and Files run through ToolHandler as the README's example joins
 * them, against the stand-in server on a copy of the example's seed (example/tools-data).
 */
public class VerifyToolsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MetaServer server;
	private int port;
	private Path data;

	@Before
	public void startServer() throws Exception
	{
		data = tmp.newFolder("data").toPath();
		for (String f : new String[] { "repositories.txt", "foundation/repository.txt", "custom/repository.txt", "project/repository.txt" })
		{
			Files.createDirectories(data.resolve(f).getParent());
			Files.copy(Path.of("example/tools-data", f), data.resolve(f));
		}
		port = ProgramRun.freePort();
		server = MetaServer.start(port, data, "u", "p", "Unrestricted");
	}

	@After
	public void stopServer() throws Exception
	{
		server.stop();
	}

	private String held(String repos) throws Exception
	{
		return Files.readString(data.resolve(repos + "/repository.txt"));
	}

	/** Runs the example with the tool on the repositories; its output, then its log. */
	private String example(String tool, String repos, String action) throws Exception
	{
		File dir = tmp.newFolder();
		ProgramRun r = ProgramRun.run(dir, null, new File("example/ToolsExample.java").getAbsolutePath(),
			"-host", "localhost", "-port", "" + port, "-user", "u", "-password", "p", "-tools", tool, "-repos", repos, "-action", action);
		assertEquals(r.err, 0, r.exit);
		return r.out + Files.readString(Path.of(r.out.substring(r.out.lastIndexOf("Log: ") + 5).trim()));
	}

	@Test
	public void folderStructureReportsAndRepairsTheFoundationsFolders() throws Exception
	{
		String out = example("FoldStruct", "Foundation", "repair");
		assertTrue(out, out.contains("Folder structure | Foundation | rc=2"));
		for (String warning : new String[] { "The Job \"Load Sales\" is in more than one folder:\r\n\t\"/Shared Data\"\r\n\t\"/Shared Data/Jobs\"",
			"A Job in folder /Shared Data has no name.", "Folder /Shared Data holds more than one Job named \"Report\".",
			"Folder Loop is its own parent.", "Folder Lost (A5FOUNDN.TR000004) has no parent folder." })
			assertTrue(warning, out.contains("WARN  ToolHandler - " + warning));
		String held = held("foundation");
		assertTrue(held, held.contains("Name=Repaired Objects\nPublicType=Folder\n@SoftwareComponents=A5FOUNDN.SC000001\n@SubTrees=A5FOUNDN.TR000003 A5FOUNDN.TR000004\n"));
		assertTrue(held, held.contains("Name=Load Sales\nPublicType=Job\n@Trees=A5FOUNDN.TR000001\n\n"));
		assertTrue(held, held.contains("Name=Unnamed\n") && held.contains("Name=Report (2)\n"));

		out = example("FoldStruct", "Foundation", "analyze");
		assertTrue(out, out.contains("Folder structure | Foundation | rc=0"));
		assertFalse(out, out.contains("WARN"));
	}

	@Test
	public void folderStructureAddsTheMissingTopLevelFolderOfACustomRepository() throws Exception
	{
		String out = example("FoldStruct", "Custom", "repair");
		assertTrue(out, out.contains("Custom repository Custom has no top-level folder.") && out.contains("Added top-level folder /Custom."));
		assertTrue(held("custom"), held("custom").contains("Name=Custom\nPublicType=Folder\n@SoftwareComponents=A5CUSTOM.SC000001\n"));
		assertTrue(example("FoldStruct", "Custom", "analyze").contains("Folder structure | Custom | rc=0"));
	}

	@Test
	public void associationsReportsAndRemovesABrokenAssociation() throws Exception
	{
		String out = example("Assoc", "Custom", "repair");
		assertTrue(out, out.matches("(?s).*Repository Custom: checked (\\d+) associations, found 1 broken associations and 0 suspect cross references\\..*"
			+ "Repository Custom: checked \\1 associations, deleted 1 broken associations\\..*"));
		assertFalse(held("custom"), held("custom").contains("A5CUSTOM.TB000009"));
		out = example("Assoc", "Custom", "analyze");
		assertTrue(out, out.contains("Associations | Custom | rc=0") && out.contains("found no broken associations"));
	}

	@Test
	public void metadataFilesReportsAndRewritesAMissingOrDamagedFile() throws Exception
	{
		Files.delete(data.resolve("custom/repository.txt"));
		Files.writeString(data.resolve("foundation/repository.txt"), "object Job\n", StandardOpenOption.APPEND);
		String out = example("Files", "Foundation,Custom", "analyze");
		assertTrue(out, out.contains("Repository Custom: found 1 errors and 0 warnings in the metadata files. 1 can be repaired."));
		assertTrue(out, out.contains("Metadata files | Foundation | rc=2"));
		out = example("Files", "Foundation,Custom", "repairOnly");
		assertTrue(out, out.contains("Repository Foundation: made 1 repairs to the metadata files (1 errors, 0 warnings)."));
		assertTrue(held("custom"), held("custom").contains("object Job A5CUSTOM.JB000001\n"));
		out = example("Files", "Foundation,Custom", "analyze");
		assertTrue(out, out.contains("Metadata files | Foundation | rc=0") && out.contains("Metadata files | Custom | rc=0"));
	}
}
