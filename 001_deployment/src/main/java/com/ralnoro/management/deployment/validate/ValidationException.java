package com.ralnoro.management.deployment.validate;

/**
 * Unchecked exception for validation failures.
 */

public class ValidationException extends RuntimeException
{
	private static final long serialVersionUID = 9200001L;

    /**
	 * Normal constructor
	 */

	public ValidationException()
	{
		super();
	}


	public ValidationException(String message)
	{
		super(message);
	}
}
