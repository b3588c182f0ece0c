package com.ralnoro.management.metadata;

/**
 * The result of a metadata upgrade (UpgradeMetadata.upgradeRepositoryMetadata).
 */
public class UpgradeResult
{
	/**
	 * Method result codes in rising severity: Success 0, Warning 1, Failure 2.
	 */
	public static final int Success = 0;

	public static final int Warning = 1;

	public static final int Failure = 2;

	/**
	 * A new result reads Success until setMethodResult is called.
	 */
	private int methodResult = Success;

	private boolean alreadyUpToDate;

	private boolean pauseRequired;

	private String logFileName;

	public UpgradeResult()
	{
	}

	public int getMethodResult()
	{
		return methodResult;
	}

	public void setMethodResult(int result)
	{
		methodResult = result;
	}

	public boolean getAlreadyUpToDate()
	{
		return alreadyUpToDate;
	}

	public void setAlreadyUpToDate(boolean upToDate)
	{
		alreadyUpToDate = upToDate;
	}

	/** Whether the server must be paused and resumed after the upgrade; nothing sets it. */
	public boolean getPauseRequired()
	{
		return pauseRequired;
	}

	public void setLogFileName(String name)
	{
		logFileName = name;
	}
}
