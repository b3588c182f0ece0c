/*
 * Starts a program as a separate java process in a folder, with a chosen or the current class
 * path. It feeds the process optional standard input, waits for it, and keeps its exit code and
 * the full text of its standard output and error. Output passes through stdout.txt and stderr.txt
 * in that folder, so each run overwrites the previous run's files.
 */
package com.ralnoro.management.deployment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a program of the project as a child JVM in a working folder, as a user would. */
public class ProgramRun
{
	public final int exit;
	public final String out;
	public final String err;

	private ProgramRun(int exit, String out, String err)
	{
		this.exit = exit;
		this.out = out;
		this.err = err;
	}

	public static ProgramRun run(File dir, String stdin, String mainClass, String... args) throws IOException, InterruptedException
	{
		// Uses the test JVM's own class path.
		return run(System.getProperty("java.class.path"), dir, stdin, mainClass, args);
	}

	public static ProgramRun run(String classPath, File dir, String stdin, String mainClass, String... args) throws IOException, InterruptedException
	{
		List<String> cmd = new ArrayList<>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath, mainClass));
		cmd.addAll(Arrays.asList(args));
		File out = new File(dir, "stdout.txt"), err = new File(dir, "stderr.txt");
		// Sending output to files rather than pipes means the child cannot block on a full pipe
		// while this method waits.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(out).redirectError(err).start();
		if (stdin != null)
			p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
		// Standard input is closed even when there is no input, so a program reading it sees end
		// of input instead of waiting.
		p.getOutputStream().close();
		int exit = p.waitFor();
		return new ProgramRun(exit, Files.readString(out.toPath()), Files.readString(err.toPath()));
	}

	public static ProgramRun deployment(File dir, String... args) throws IOException, InterruptedException
	{
		return run(dir, null, MetadataDeployment.class.getName(), args);
	}

	public static int freePort() throws IOException
	{
		// Port 0 makes the system choose an unused port; closing the socket releases it for the
		// caller.
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}
}
