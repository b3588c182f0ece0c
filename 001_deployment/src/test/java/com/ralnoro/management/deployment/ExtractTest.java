package com.ralnoro.management.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

import standin.metaserver.MetaServer;

/** The extract jobs against the stand-in server seeded with stubs/sample-data. */
public class ExtractTest
{
	private static final String REQUEST = "<ExtractMetadata><Metadata>\n"
		+ " <Job Id=\"A5TJRDIT.BQ000001\" TemplateName=\"JobTemplate\"/>\n"
		+ " <Job Search=\"*[@Name='Report Sales']\" TemplateName=\"JobTemplate\"/>\n"
		+ "</Metadata><ReposName>Foundation</ReposName><Ns>SAS</Ns><Flags>0</Flags><Options><ExtractTemplates>\n"
		+ " <ExtractTemplate Type=\"JobTemplate\"><Job><JobActivities/></Job></ExtractTemplate>\n"
		+ "</ExtractTemplates></Options></ExtractMetadata>\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MetaServer server;
	private int port;
	private File dir;

	@Before
	public void startServer() throws Exception
	{
		Path data = tmp.newFolder("data").toPath();
		Files.createDirectories(data.resolve("foundation"));
		for (String f : new String[] { "repositories.txt", "foundation/repository.txt" })
			Files.copy(Path.of("../stubs/sample-data", f), data.resolve(f));
		port = ProgramRun.freePort();
		server = MetaServer.start(port, data, "u", "p", "Unrestricted");
		dir = tmp.newFolder("work");
		Files.writeString(new File(dir, "T.xml").toPath(), REQUEST);
	}

	@After
	public void stopServer() throws Exception
	{
		server.stop();
	}

	private ProgramRun run(String... args) throws Exception
	{
		List<String> a = new ArrayList<>(Arrays.asList(args));
		a.addAll(Arrays.asList("-sourceServer", "localhost", "-sourcePort", "" + port, "-sourceUser", "u", "-sourcePassword", "p"));
		return ProgramRun.deployment(dir, a.toArray(new String[0]));
	}

	private String read(String name) throws Exception
	{
		return Files.readString(new File(dir, name).toPath());
	}

	private double count(String file, String xpath) throws Exception
	{
		return (Double) XPathFactory.newInstance().newXPath().evaluate("count(" + xpath + ")", new InputSource(new File(dir, file).getPath()), XPathConstants.NUMBER);
	}

	@Test
	public void expandOnlyFetchesObjectsByIdAndSearch() throws Exception
	{
		ProgramRun r = run("-expandOnly", "-input", "T.xml");
		assertEquals(r.err, 0, r.exit);
		assertEquals(2, count("T_expand.xml", "/ExtractMetadata/Metadata/Job[@TemplateName='JobTemplate']"), 0);
		assertTrue(read("T_expand.xml").contains("<ReposId>A0000001.A5TJRDIT</ReposId>"));

		Files.writeString(new File(dir, "T.xml").toPath(), REQUEST.replace("<Job Id=\"A5TJRDIT.BQ000001\" TemplateName=\"JobTemplate\"/>", "<Job Id=\"A5TJRDIT.NOPE0001\"/>"));
		r = run("-expandOnly", "-input", "T.xml");
		assertEquals(r.err, 1, r.exit);
		assertTrue(r.err, r.err.contains("A5TJRDIT.NOPE0001"));
	}

	@Test
	public void extractOnlyWritesExtractAndDeployFile() throws Exception
	{
		Files.writeString(new File(dir, "T_expand.xml").toPath(), REQUEST.replace("<ReposName>Foundation</ReposName>", "<ReposId>A0000001.A5TJRDIT</ReposId>")
			.replace("Search=\"*[@Name='Report Sales']\"", "Id=\"A5TJRDIT.BQ000002\""));
		ProgramRun r = run("-extractOnly", "-input", "T_expand.xml");
		assertEquals(r.err, 0, r.exit);
		assertEquals(4, count("T_extract.xml", "/ExtractMetadata/Metadata/TransportXml/*[@Id]"), 0);
		assertEquals(2, count("T_deployFile.xml", "/DeployMap/Objects/Job[@ExtractTemplate='JobTemplate'][@TLObjN]"), 0);
		assertEquals(4, count("T_deployFile.xml", "/DeployMap/Connections/*[@Search]"), 0);
	}

	@Test
	public void extractNamesAndPlacesItsThreeFiles() throws Exception
	{
		assertTrue(new File(dir, "out").mkdir());
		ProgramRun r = run("-extract", "-input", "T.xml", "-setFileLocation", "out", "-setExpandFileName", "E.xml", "-setExtractFileName", "X.xml");
		assertEquals(r.err, 0, r.exit);
		assertEquals(Arrays.asList("E.xml", "X.xml", "X_deployFile.xml", "deployment_log.txt"), Arrays.asList(new File(dir, "out").list()).stream().sorted().toList());
		assertEquals(2, count("out/X_deployFile.xml", "/DeployMap/Objects/Job"), 0);
	}
}
