/*
 * Drives the deployment program end to end through SampleServer. Each test first extracts the two
 * Sales jobs from Foundation, then runs the program against Target with auto-map, deploy, validate
 * or delete options. It checks the exit code, the output, the files written and the server's
 * stored repository text. The deploy file D and the extract file X are edited as plain text
 * between runs, so a test can change a mapping, an action or an attribute and see how the next run
 * reacts. held and held(name) read the server's data file directly.
 */
package com.ralnoro.management.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;

import com.ralnoro.metadata.remote.MetadataResource;

/**
 * Auto-map, deploy, validate and delete from the sample's repository Foundation to its repository
 * Target, which holds the table SALES and the folder Sales Jobs.
 */
public class DeployTest extends SampleServer
{
	/**
	 * X and D are the extract file and deploy file that extracting T.xml writes into the work
	 * folder.
	 */
	private static final String X = "T_extract.xml", D = "T_deployFile.xml";

	/** Extracts the jobs Load Sales and Report Sales; with toTarget the deploy file maps Foundation to Target by name. */
	private void extract(boolean toTarget) throws Exception
	{
		// source() supplies only the source connection, so this run can only extract; a nonzero
		// exit fails the test with standard error as its message.
		ProgramRun r = run(null, source(), "-extract", "-input", "T.xml");
		assertEquals(r.err, 0, r.exit);
		// Filling the empty Deploy_Name with Target maps Foundation to Target by name; callers
		// passing false name the target with -mapRepos instead.
		if (toTarget)
			edit(D, "Deploy_Name=\"\"", "Deploy_Name=\"Target\"");
	}

	/**
	 * String.replace changes every occurrence; a from that does not occur leaves the file as it
	 * was, without any error.
	 */
	private void edit(String file, String from, String to) throws Exception
	{
		Files.writeString(new File(dir, file).toPath(), read(file).replace(from, to));
	}

	/** What the server holds in the repository Target. */
	private String held() throws Exception
	{
		// Reads the server's own data file for Target, so the checks do not go through the program
		// under test.
		return Files.readString(data.resolve("target/repository.txt"));
	}

	/** The object of the repository Target with that name, as the server stores it. */
	private String held(String name) throws Exception
	{
		// Objects are separated by blank lines; appending a newline lets the last object's Name
		// line match the exact pattern too. Returns the first match, or the empty string, so a
		// contains check on a missing object simply fails.
		return Stream.of(held().split("\n\n")).map(o -> o + "\n").filter(o -> o.contains("\nName=" + name + "\n")).findFirst().orElse("");
	}

	@Test
	public void autoMapFillsBlanksOverridesAndStopsOnActionF() throws Exception
	{
		extract(true);
		// -autoMapOnly only writes mappings into the deploy file; nothing is deployed.
		ProgramRun r = run(null, target(), "-autoMapOnly", "-extractFile", X, "-deployFile", D);
		assertEquals(r.err, 0, r.exit);
		// count returns the XPath number as a double, so each assertion compares with delta 0.
		assertEquals(1, count(D, "/DeployMap/ReposMap/RepositoryBase[@Deploy_Id='A0000001.A5TARGET'][@Deploy_Name='Target']"), 0);
		assertEquals(1, count(D, "//Connections/PhysicalTable[@Name='SALES'][@Deploy_Id='A5TARGET.B2000001']"), 0);
		assertEquals(1, count(D, "//Connections/Tree[@Deploy_Id='A5TARGET.AA000001']"), 0);
		// Counts every connection entry whose Deploy_Id is still empty after auto-map.
		assertEquals(2, count(D, "//Connections/*[@Deploy_Id='']"), 0);

		// Points the SALES table at a different id, so the next run shows -autoMapOverride
		// rewriting a filled entry back to B2000001.
		edit(D, "A5TARGET.B2000001", "A5TARGET.B2000009");
		r = run(null, target(), "-autoMapOverride", "-extractFile", X, "-deployFile", D);
		assertEquals(r.err, 0, r.exit);
		assertEquals(1, count(D, "//Connections/PhysicalTable[@Deploy_Id='A5TARGET.B2000001']"), 0);

		// Adds ConnectionAction F and a message to every TransformationStep start tag; auto-map is
		// then expected to stop with exit 2 and print that message on standard error.
		edit(D, "<TransformationStep ", "<TransformationStep ConnectionAction=\"F\" ConnectionMessage=\"Append rows must exist\" ");
		r = run(null, target(), "-autoMapOnly", "-extractFile", X, "-deployFile", D);
		assertEquals(r.err, 2, r.exit);
		assertTrue(r.err, r.err.contains("Append rows must exist"));
	}

	@Test
	public void deployCreatesTheObjectsAssociatedWithTheMappedTargetsAndReportsThem() throws Exception
	{
		extract(true);
		// The first six target options keep server, port and user but drop -targetPassword, so
		// with -password_on_stdin the password comes from the input line -targetPassword p.
		ProgramRun r = run("-targetPassword p\n", Arrays.copyOf(target(), 6), "-deploy", "-extractFile", X, "-deployFile", D, "-password_on_stdin", "-createReport");
		assertEquals(r.err, 0, r.exit);
		// (?s) lets .* cross lines; the report line must start after a newline and end with a line
		// break (\R), so the job name is matched whole.
		assertTrue(r.out, r.out.matches("(?s).*\nfqid=A5TARGET\\.\\w+ type=Job name=Load Sales\\R.*"));
		String job = held("Load Sales");
		// The deployed job must reference the table and tree ids that auto-map put into the deploy
		// file.
		assertTrue(job, job.contains("\n@Tables=A5TARGET.B2000001\n") && job.contains("\n@Trees=A5TARGET.AA000001\n"));
		// The third token of the stored job, split on spaces and newlines, must equal the
		// @OwningJob of the activity.
		assertTrue(held("Load activity").contains("@OwningJob=" + job.split(" |\n")[2]));
		// -createReport writes deployment_report.html into the work folder.
		assertTrue(read("deployment_report.html").contains("Load activity"));
	}

	@Test
	public void deployOnlyMapsNoConnectionPointAndMapReposByNameTargetsTheRepositoryGivenById() throws Exception
	{
		// Deploy_Name stays empty, so only -mapRepos, name on the left and repository id on the
		// right, selects Target.
		extract(false);
		ProgramRun r = run(null, target(), "-deployOnly", "-extractFile", X, "-deployFile", D, "-mapRepos", "Foundation=A0000001.A5TARGET");
		assertEquals(r.err, 0, r.exit);
		assertTrue(r.out, r.out.contains("type=Job name=Report Sales"));
		String job = held("Report Sales");
		// The job keeps its predecessors but gets no @Tables, because -deployOnly leaves
		// connection points unmapped.
		assertTrue(job, job.contains("\n@Predecessors=A5TARGET.") && !job.contains("@Tables"));
	}

	@Test
	public void aFailedRuleStopsTheDeployWithExit4() throws Exception
	{
		extract(true);
		// A case-insensitive IsUnique rule on Job names: after a first deploy, a second would
		// store a duplicate Load Sales.
		Files.writeString(new File(dir, "rules.xml").toPath(),
			"<MdValidation><Job><Attributes><Name ValidationType=\"IsUnique\" ValidationValue=\"true\" CaseSensitive=\"false\"/></Attributes></Job></MdValidation>");
		String[] deploy = { "-deploy", "-extractFile", X, "-deployFile", D, "-validate", "rules.xml" };
		// The first deploy must pass, so that the second meets an existing Load Sales.
		assertEquals(0, run(null, target(), deploy).exit);
		ProgramRun r = run(null, target(), deploy);
		assertEquals(r.err, 4, r.exit);
		assertTrue(r.out, r.out.contains("IsUnique (Load Sales)"));
		// Splitting on the Name line gives two pieces for exactly one stored Load Sales, so the
		// failed run stored no copy.
		assertEquals(2, held().split("\nName=Load Sales\n").length);
	}

	@Test
	public void extractAndDeployInOneRunDeployWhatTheExtractWrote() throws Exception
	{
		// With the request moved into sub and no earlier extract in this test, the deploy half can
		// only succeed from the files the extract half of the same run wrote.
		assertTrue(new File(dir, "sub").mkdir());
		Files.move(new File(dir, "T.xml").toPath(), new File(dir, "sub/T.xml").toPath());
		// Passes both connections; SampleServer.run appends them after the other arguments.
		String[] both = Stream.concat(Stream.of(source()), Stream.of(target())).toArray(String[]::new);
		// Here -mapRepos names both repositories by id.
		ProgramRun r = run(null, both, "-extract", "-deploy", "-input", "sub/T.xml", "-mapRepos", "A0000001.A5TJRDIT=A0000001.A5TARGET");
		assertEquals(r.err, 0, r.exit);
		assertTrue(r.out, r.out.matches("(?s).*\nfqid=A5TARGET\\.\\w+ type=Job name=Load Sales\\R.*"));
	}

	@Test
	public void deleteRemovesTheDeployedObjectsOrTheOneFound() throws Exception
	{
		extract(false);
		assertEquals(0, run(null, target(), "-deployOnly", "-extractFile", X, "-deployFile", D, "-mapRepos", "A0000001.A5TJRDIT=A0000001.A5TARGET").exit);
		// Deletes the extract's objects from the repository named Target; -createReport writes
		// delete_report.html.
		ProgramRun r = run(null, target(), "-delete", "-extractFile", X, "-repositoryName", "Target", "-createReport");
		assertEquals(r.err, 0, r.exit);
		assertFalse(held(), held().contains("object Job") || held().contains("object TransformationActivity"));
		assertTrue(read("delete_report.html").contains("Load activity"));

		// Deletes by type and search instead, selecting only the SALES table.
		String[] delete = { "-delete", "-extractFile", X, "-repositoryName", "Target", "-deleteType", "PhysicalTable", "-deleteSearch", "*[@Name='SALES']" };
		r = run(null, target(), delete);
		assertEquals(r.err, 0, r.exit);
		assertFalse(held(), held().contains("object PhysicalTable"));
		// A second identical delete finds nothing; exit 1 and the ObjectsNotFound warning filled
		// with the type and the search are expected.
		r = run(null, target(), delete);
		assertEquals(r.err, 1, r.exit);
		// The expected text comes from the program's own message resource, so a wording change
		// there does not break the test.
		assertTrue(r.err, r.err.contains(new MetadataResource(AbstractDeployment.class).messageString("ExtractMetadata.Warning.ObjectsNotFound.txt", "PhysicalTable", "*[@Name='SALES']")));
	}

	@Test
	public void passwordsOnStandardInServeEachStageAndAMissingOneIsAnError() throws Exception
	{
		// limit(6) drops each side's password option and its value, leaving server, port and user
		// for both sides.
		String[] noPasswords = Stream.concat(Stream.of(source()).limit(6), Stream.of(target()).limit(6)).toArray(String[]::new);
		// Empty standard input with -password_on_stdin leaves the source password missing, so exit
		// 2 is expected.
		ProgramRun r = run("", noPasswords, "-extract", "-input", "T.xml", "-password_on_stdin");
		assertEquals(r.err, 2, r.exit);
		// One line per password option; the extract and deploy stages of one run read their
		// passwords from the same input.
		r = run("-sourcePassword p\n-targetPassword p\n", noPasswords, "-extract", "-deploy", "-input", "T.xml", "-mapRepos", "A0000001.A5TJRDIT=A0000001.A5TARGET", "-password_on_stdin");
		assertEquals(r.err, 0, r.exit);
		assertTrue(r.out, r.out.matches("(?s).*\nfqid=A5TARGET\\.\\w+ type=Job name=Load Sales\\R.*"));
	}

	@Test
	public void aDeployWithoutItsExtractFileOrItsRulesFileIsAnError() throws Exception
	{
		// Without -extractFile the deploy is expected to fail with exit 2.
		ProgramRun r = run(null, target(), "-deploy");
		assertEquals(r.err, 2, r.exit);
		extract(true);
		// rules.xml has not been written in this test, so -validate names a missing file; exit 2
		// and no stored Job show the deploy stopped before creating anything.
		r = run(null, target(), "-deploy", "-extractFile", X, "-deployFile", D, "-validate", "rules.xml");
		assertEquals(r.err, 2, r.exit);
		assertFalse(held(), held().contains("object Job"));
	}

	@Test
	public void rulesAfterACommentOnAMissingAttributeOrRoleFailAndUniqueAttributesAreKeptApart() throws Exception
	{
		extract(true);
		String[] deploy = { "-deploy", "-extractFile", X, "-deployFile", D, "-validate", "rules.xml" };
		File rules = new File(dir, "rules.xml");
		// The leading XML comment must not hide the rules; MaxLength 5 fails for the name Load
		// Sales.
		Files.writeString(rules.toPath(), "<!-- the Sales jobs --><MdValidation><Job><Attributes><Name ValidationType=\"MaxLength\" ValidationValue=\"5\"/></Attributes></Job></MdValidation>");
		ProgramRun r = run(null, target(), deploy);
		assertEquals(r.err, 4, r.exit);
		assertTrue(r.out, r.out.contains("MaxLength (Load Sales)"));

		// Report Sales has no Desc
		Files.writeString(rules.toPath(), "<MdValidation><Job><Attributes><Desc ValidationType=\"MinLength\" ValidationValue=\"1\"/></Attributes></Job></MdValidation>");
		r = run(null, target(), deploy);
		assertEquals(r.err, 4, r.exit);
		// MinLength 1 on Desc is expected to fail only for the job that has no Desc.
		assertTrue(r.out, r.out.contains("MinLength (Report Sales)") && !r.out.contains("(Load Sales)"));

		// Report activity has its job but no step
		Files.writeString(rules.toPath(), "<MdValidation><TransformationActivity><Associations><Steps ValidationType=\"MinSize\" ValidationValue=\"1\"/></Associations></TransformationActivity></MdValidation>");
		r = run(null, target(), deploy);
		assertEquals(r.err, 4, r.exit);
		// The activity without a step is named by its id on standard error; BR000001 must not
		// appear.
		assertTrue(r.err, r.err.contains("(A5TJRDIT.BR000002) - The association \"Steps\"") && !r.err.contains("BR000001"));

		// a Desc that repeats its job's Name duplicates no other Desc
		edit(X, "Desc=\"Loads the SALES table\"", "Desc=\"Load Sales\"");
		Files.writeString(rules.toPath(), "<MdValidation><Job><Attributes><Name ValidationType=\"IsUnique\" ValidationValue=\"true\"/><Desc ValidationType=\"IsUnique\" ValidationValue=\"true\"/></Attributes></Job></MdValidation>");
		r = run(null, target(), deploy);
		// Using r.err + r.out as the message shows both streams if the exit code is not 0.
		assertEquals(r.err + r.out, 0, r.exit);
		assertTrue(r.out, r.out.contains("type=Job name=Load Sales"));
	}

	@Test
	public void deleteByExtractReadsTemplateElementsAndTakesObjectsWithoutPublicTypeOrTemplate() throws Exception
	{
		extract(false);
		// Keeps the unedited extract so the second half can restore it.
		String extract = read(X);
		String[] deploy = { "-deployOnly", "-extractFile", X, "-deployFile", D, "-mapRepos", "A0000001.A5TJRDIT=A0000001.A5TARGET" };
		String[] delete = { "-delete", "-extractFile", X, "-repositoryName", "Target" };
		assertEquals(0, run(null, target(), deploy).exit);
		// Renames the template elements, so the delete must read Template as well as
		// ExtractTemplate.
		edit(X, "<ExtractTemplate Type", "<Template Type");
		edit(X, "</ExtractTemplate>", "</Template>");
		ProgramRun r = run(null, target(), delete);
		assertEquals(r.err, 0, r.exit);
		assertFalse(held(), held().contains("object Job") || held().contains("object TransformationActivity"));

		Files.writeString(new File(dir, X).toPath(), extract);
		assertEquals(0, run(null, target(), deploy).exit);
		// Removes PublicType and ExtractTemplate from the extract's jobs; the delete must still
		// remove them.
		edit(X, " PublicType=\"Job\" ExtractTemplate=\"JobTemplate\"", "");
		r = run(null, target(), delete);
		assertEquals(r.err, 0, r.exit);
		assertFalse(held(), held().contains("object Job"));
	}
}
