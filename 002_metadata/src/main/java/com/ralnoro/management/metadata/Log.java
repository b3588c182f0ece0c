package com.ralnoro.management.metadata;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A named logger. All loggers of a program write to one log file, named when the first logger is
 * made: <code>&lt;first logger's simple name&gt;_&lt;date and time to the millisecond&gt;.log</code> in the working
 * directory. Debug messages are written only while debugging is on (MetaUtility.setDebugOn).
 * Info messages are also shown on standard output, warnings and errors on standard error.
 */
public class Log
{
	/**
	 * One logger per name; asking again for a name gives the same object.
	 */
	private static final Map<String, Log> loggers = new HashMap<String, Log>();

	private static String logFileName;

	private static PrintWriter logWriter;

	private static boolean debugEnabled;

	private final String name;

	private boolean destroyed;

	private Log(String name)
	{
		this.name = name;
	}

	/** The logger of that name; the first logger made opens the log file. */
	public static synchronized Log getInstance(String name)
	{
		Log log = loggers.get(name);
		if (log == null)
		{
			if (logFileName == null)
			{
				String stamp = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS").format(new Date());
				// The simple name is the text after the last dot, or the whole name when it has
				// none. For example, com.ralnoro.x.RepositoryUpgrade gives
				// RepositoryUpgrade_<stamp>.log.
				logFileName = Path.of(name.substring(name.lastIndexOf('.') + 1) + "_" + stamp + ".log").toAbsolutePath().toString();
			}
			// A writer closed by destroy is reopened on the same file name, in append mode, so a
			// later logger continues that file.
			if (logWriter == null)
			{
				try
				{
					// Auto-flush makes each println reach the file at once.
					logWriter = new PrintWriter(new FileWriter(logFileName, true), true);
				}
				catch (IOException e)
				{
					// The logger is still made; with no writer, its messages are only shown on the
					// console.
					System.err.println("The log file " + logFileName + " cannot be written: " + e.getMessage());
				}
			}
			log = new Log(name);
			loggers.put(name, log);
		}
		return log;
	}

	/**
	 * Package-private; MetaUtility.setDebugOn sets it along with the factory.
	 */
	static synchronized void setDebugEnabled(boolean enabled)
	{
		debugEnabled = enabled;
	}

	/** The full path of the log file. */
	public String getLogFileName()
	{
		return logFileName;
	}

	public boolean isDebugEnabled()
	{
		return debugEnabled;
	}

	public boolean isInfoEnabled()
	{
		return true;
	}

	public void debug(Object message)
	{
		debug(message, null);
	}

	public void debug(Object message, Throwable t)
	{
		if (debugEnabled)
			write("DEBUG", message, t);
	}

	public void info(Object message)
	{
		info(message, null);
	}

	public void info(Object message, Throwable t)
	{
		// A destroyed logger shows nothing on the console either.
		if (write("INFO ", message, t))
			System.out.println(message);
	}

	public void warn(Object message)
	{
		warn(message, null);
	}

	public void warn(Object message, Throwable t)
	{
		if (write("WARN ", message, t))
			System.err.println(message);
	}

	public void error(Object message)
	{
		error(message, null);
	}

	public void error(Object message, Throwable t)
	{
		if (write("ERROR", message, t))
			System.err.println(message);
	}

	/** Ends this logger: its later messages are dropped. The last logger closes the file. */
	public void destroy()
	{
		synchronized (Log.class)
		{
			destroyed = true;
			// Removes the entry only while it still maps to this object.
			loggers.remove(name, this);
			// The file stays open while any logger remains.
			if (loggers.isEmpty() && logWriter != null)
			{
				logWriter.close();
				logWriter = null;
			}
		}
	}

	/** Writes one entry to the log file; false when this logger is destroyed. */
	private boolean write(String level, Object message, Throwable t)
	{
		synchronized (Log.class)
		{
			if (destroyed)
				return false;
			if (logWriter != null)
			{
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date());
				logWriter.println(time + " " + level + " " + name.substring(name.lastIndexOf('.') + 1) + " - " + message);
				if (t != null)
					t.printStackTrace(logWriter);
			}
			return true;
		}
	}
}
