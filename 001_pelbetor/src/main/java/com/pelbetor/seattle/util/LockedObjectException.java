package com.pelbetor.seattle.util;

/**
 * Exception that should be thrown by Lockable objects when a
 * State mutator is called on a locked object
 */
public class LockedObjectException extends RuntimeException 
{
	/**
	 * Unchecked, so mutators can throw it without declaring it.
	 */
	public LockedObjectException()
	{
		super();
	}
	
	public LockedObjectException(String message)
	{
		super(message);
	}
	
	public LockedObjectException(String message, Throwable throwable)
	{
		super(message, throwable);
	}
	
	public LockedObjectException(Throwable throwable)
	{
		super(throwable);
	}
}
