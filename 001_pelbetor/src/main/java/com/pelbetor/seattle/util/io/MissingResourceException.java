package com.pelbetor.seattle.util.io;

/**
 * Exception thrown when a resource is expected but could not be found.
 */
public class MissingResourceException extends RuntimeException
{
	/**
	 * Unchecked, so callers need not catch it even where methods declare it.
	 */
	public MissingResourceException(String message)
	{
		super(message);
	}

	public MissingResourceException(Throwable augmentedException)
	{
		super(augmentedException);
	}

	public MissingResourceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
