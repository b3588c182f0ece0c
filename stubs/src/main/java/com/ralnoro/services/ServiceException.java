// Stand-in, written from the project's callers, for the services library's checked exception.
package com.ralnoro.services;

public class ServiceException extends Exception
{
	public ServiceException(String message)
	{
		super(message);
	}

	public ServiceException(Throwable cause)
	{
		super(cause);
	}
}
