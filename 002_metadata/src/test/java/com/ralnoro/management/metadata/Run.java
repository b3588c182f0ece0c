package com.ralnoro.management.metadata;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a program of the project as a child JVM in a working folder, as a user would. */
class Run
{
	final int exit;
	final String out;
	final String err;

	private Run(int exit, String out, String err)
	{
		this.exit = exit;
		this.out = out;
		this.err = err;
	}

	static Run run(File dir, String stdin, Class<?> main, String... args) throws IOException, InterruptedException
	{
		List<String> cmd = new ArrayList<>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		File out = new File(dir, "stdout.txt"), err = new File(dir, "stderr.txt");
		Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(out).redirectError(err).start();
		if (stdin != null)
			p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		int exit = p.waitFor();
		return new Run(exit, Files.readString(out.toPath()), Files.readString(err.toPath()));
	}

	static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}
}
