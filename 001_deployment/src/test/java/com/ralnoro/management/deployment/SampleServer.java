/*
 * Gives each test a fresh MetaServer on a free port over a copy of the sample data. It also
 * provides a work folder holding REQUEST as T.xml and a class path that puts a jar of the compiled
 * res folder first. Subclasses call run with source() or target() connection options and inspect
 * results with read and count. JUnit calls startServer before each test and stopServer after it.
 */
package com.ralnoro.management.deployment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

import standin.metaserver.MetaServer;

/**
 * The stand-in server on a copy of stubs/sample-data (repositories Foundation and Target), a work
 * folder holding the request T.xml, and the program run there with the report jar on its class path.
 */
public abstract class SampleServer
{
	/**
	 * Two jobs, one given by id and one by name search, both extracted with JobTemplate from the
	 * repository named Foundation; tests derive variants by replacing parts of this text.
	 */
	static final String REQUEST = "<ExtractMetadata><Metadata>\n"
		+ " <Job Id=\"A5TJRDIT.BQ000001\" TemplateName=\"JobTemplate\"/>\n"
		+ " <Job Search=\"*[@Name='Report Sales']\" TemplateName=\"JobTemplate\"/>\n"
		+ "</Metadata><ReposName>Foundation</ReposName><Ns>SAS</Ns><Flags>0</Flags><Options><ExtractTemplates>\n"
		+ " <ExtractTemplate Type=\"JobTemplate\"><Job><JobActivities/></Job></ExtractTemplate>\n"
		+ "</ExtractTemplates></Options></ExtractMetadata>\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected MetaServer server;
	protected int port;
	protected Path data;
	protected File dir;
	private String classPath;

	@Before
	public void startServer() throws Exception
	{
		data = tmp.newFolder("data").toPath();
		// Copies these three files into the test's own temporary folder, so deploys and deletes
		// never change the shared sample data.
		for (String f : new String[] { "repositories.txt", "foundation/repository.txt", "target/repository.txt" })
		{
			Files.createDirectories(data.resolve(f).getParent());
			Files.copy(Path.of("../stubs/sample-data", f), data.resolve(f));
		}
		port = ProgramRun.freePort();
		// User u with password p, matching source() and target().
		server = MetaServer.start(port, data, "u", "p", "Unrestricted");
		dir = tmp.newFolder("work");
		Files.writeString(new File(dir, "T.xml").toPath(), REQUEST);
		// Report reads Report.xsl out of the jar of that name on the class path (MetadataUtility.getJarLocation)
		File jar = new File(tmp.getRoot(), "sas.oma.deployment.jar");
		String res = "com/ralnoro/management/deployment/res/";
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
		{
			// The directory entry comes first, then one entry per file in the compiled res folder;
			// that folder must already be built, or listFiles returns null here.
			out.putNextEntry(new JarEntry(res));
			for (File f : new File("target/classes/" + res).listFiles())
			{
				out.putNextEntry(new JarEntry(res + f.getName()));
				out.write(Files.readAllBytes(f.toPath()));
			}
		}
		// The jar is placed before the test class path.
		classPath = jar + File.pathSeparator + System.getProperty("java.class.path");
	}

	@After
	public void stopServer() throws Exception
	{
		server.stop();
	}

	protected String[] source()
	{
		return new String[] { "-sourceServer", "localhost", "-sourcePort", "" + port, "-sourceUser", "u", "-sourcePassword", "p" };
	}

	protected String[] target()
	{
		return new String[] { "-targetServer", "localhost", "-targetPort", "" + port, "-targetUser", "u", "-targetPassword", "p" };
	}

	/** Runs MetadataDeployment in the work folder with the arguments and then the connection options given. */
	protected ProgramRun run(String stdin, String[] connection, String... args) throws Exception
	{
		// Connection options go after the other arguments.
		List<String> a = new ArrayList<>(Arrays.asList(args));
		a.addAll(Arrays.asList(connection));
		return ProgramRun.run(classPath, dir, stdin, MetadataDeployment.class.getName(), a.toArray(new String[0]));
	}

	protected String read(String name) throws Exception
	{
		return Files.readString(new File(dir, name).toPath());
	}

	protected double count(String file, String xpath) throws Exception
	{
		// Wrapping the expression in count() makes XPath return a number as a Double; each call
		// parses the file again.
		return (Double) XPathFactory.newInstance().newXPath().evaluate("count(" + xpath + ")", new InputSource(new File(dir, file).getPath()), XPathConstants.NUMBER);
	}
}
