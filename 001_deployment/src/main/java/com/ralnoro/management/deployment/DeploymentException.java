package com.ralnoro.management.deployment;

/**
 * Raised when a deployment stage fails. The message is the text shown to the user.
 */
public class DeploymentException extends Exception
{
	public DeploymentException(String message)
	{
		// With only a cause, the message becomes the cause's toString, or null when the cause is
		// null.
		super(message);
	}

	public DeploymentException(Throwable cause)
	{
		super(cause);
	}

	public DeploymentException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
