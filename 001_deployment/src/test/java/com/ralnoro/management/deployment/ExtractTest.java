/*
 * Runs the extract stages against SampleServer's Foundation repository and checks the files they
 * write. -expandOnly resolves the request's ids and searches into T_expand.xml. -extractOnly turns
 * an expanded request into the extract and deploy files. -extract does both, with file names and a
 * folder chosen by options. Each variant of the request is made by string replacement on REQUEST.
 */
package com.ralnoro.management.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import com.ralnoro.metadata.remote.MetadataResource;

/** The extract jobs against the stand-in server seeded with stubs/sample-data. */
public class ExtractTest extends SampleServer
{
	@Test
	public void expandOnlyFetchesObjectsByIdAndSearch() throws Exception
	{
		ProgramRun r = run(null, source(), "-expandOnly", "-input", "T.xml");
		assertEquals(r.err, 0, r.exit);
		// Both jobs, the one given by id and the one found by search, must appear with their
		// template, under Foundation's repository id.
		assertEquals(2, count("T_expand.xml", "/ExtractMetadata/Metadata/Job[@TemplateName='JobTemplate']"), 0);
		assertTrue(read("T_expand.xml").contains("<ReposId>A0000001.A5TJRDIT</ReposId>"));

		// With an id the server does not hold, exit 1 and the id in the warning are expected, not
		// exit 2.
		Files.writeString(new File(dir, "T.xml").toPath(), REQUEST.replace("<Job Id=\"A5TJRDIT.BQ000001\" TemplateName=\"JobTemplate\"/>", "<Job Id=\"A5TJRDIT.NOPE0001\"/>"));
		r = run(null, source(), "-expandOnly", "-input", "T.xml");
		assertEquals(r.err, 1, r.exit);
		assertTrue(r.err, r.err.contains("A5TJRDIT.NOPE0001"));
	}

	@Test
	public void extractOnlyWritesExtractAndDeployFile() throws Exception
	{
		// With a repository id and an object id in place of the name and the search, the input
		// already has the form of expand output, so -extractOnly can start from it.
		Files.writeString(new File(dir, "T_expand.xml").toPath(), REQUEST.replace("<ReposName>Foundation</ReposName>", "<ReposId>A0000001.A5TJRDIT</ReposId>")
			.replace("Search=\"*[@Name='Report Sales']\"", "Id=\"A5TJRDIT.BQ000002\""));
		ProgramRun r = run(null, source(), "-extractOnly", "-input", "T_expand.xml");
		assertEquals(r.err, 0, r.exit);
		// Expects four objects with an Id in the transport XML, and in the deploy file two jobs
		// and four connection entries that carry a Search.
		assertEquals(4, count("T_extract.xml", "/ExtractMetadata/Metadata/TransportXml/*[@Id]"), 0);
		assertEquals(2, count("T_deployFile.xml", "/DeployMap/Objects/Job[@ExtractTemplate='JobTemplate'][@TLObjN]"), 0);
		assertEquals(4, count("T_deployFile.xml", "/DeployMap/Connections/*[@Search]"), 0);
	}

	@Test
	public void extractNamesAndPlacesItsThreeFiles() throws Exception
	{
		assertTrue(new File(dir, "out").mkdir());
		ProgramRun r = run(null, source(), "-extract", "-input", "T.xml", "-setFileLocation", "out", "-setExpandFileName", "E.xml", "-setExtractFileName", "X.xml");
		assertEquals(r.err, 0, r.exit);
		// The sorted listing must be exactly these files: the deploy file is named after the
		// extract (X.xml gives X_deployFile.xml), and the log goes to the same folder.
		assertEquals(Arrays.asList("E.xml", "X.xml", "X_deployFile.xml", "deployment_log.txt"), Arrays.asList(new File(dir, "out").list()).stream().sorted().toList());
		assertEquals(2, count("out/X_deployFile.xml", "/DeployMap/Objects/Job"), 0);
	}

	@Test
	public void expandKeepsTheBackslashesOfASearch() throws Exception
	{
		// Each escaped pair in the Java string is one backslash in the file; no job has that name,
		// so exit 1 is expected, and the comment in T_expand.xml must keep the backslashes.
		Files.writeString(new File(dir, "T.xml").toPath(), REQUEST.replace("Report Sales", "C:\\Jobs\\Report"));
		ProgramRun r = run(null, source(), "-expandOnly", "-input", "T.xml");
		assertEquals(r.err, 1, r.exit);
		assertTrue(read("T_expand.xml"), read("T_expand.xml").contains("<!-- Job: Searched for *[@Name='C:\\Jobs\\Report'] -->"));
	}

	@Test
	public void quietDebugRunReportsItsConnectError() throws Exception
	{
		String[] conn = source();
		// Index 7 is the -sourcePassword value; with -quiet and -debug, a wrong password must
		// still print the login error and exit 2.
		conn[7] = "wrong";
		ProgramRun r = run(null, conn, "-expandOnly", "-input", "T.xml", "-quiet", "-debug");
		assertEquals(r.err, 2, r.exit);
		assertTrue(r.err, r.err.contains(new MetadataResource(AbstractDeployment.class).getString("AbstractDeployment.LoginError.txt")));
	}
}
