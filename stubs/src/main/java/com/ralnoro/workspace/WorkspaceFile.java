// Stand-in, written from the project's callers, for the workspace library's connection
// profile: a properties file (key=value lines) with host, port, userid and password, the
// password encoded as the factory util's decrypt reads it ("{sas001}" + Base64). See README.md.
package com.ralnoro.workspace;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class WorkspaceFile
{
	private final Properties properties = new Properties();
	private String fileName;

	public WorkspaceFile()
	{
	}

	/** Opens an existing profile file. */
	public WorkspaceFile(String fileName)
	{
		setFileName(fileName);
		openExisting(fileName);
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getFileName()
	{
		return fileName;
	}

	/** Reads the profile; a file that cannot be read leaves it empty. */
	public void openExisting(String fileName)
	{
		properties.clear();
		try (InputStream in = Files.newInputStream(Path.of(fileName)))
		{
			properties.load(in);
		}
		catch (IOException e)
		{
			// an unreadable profile has no properties
		}
	}

	/** The value of a key, or null. */
	public String getPropertyString(String key)
	{
		return properties.getProperty(key);
	}
}
