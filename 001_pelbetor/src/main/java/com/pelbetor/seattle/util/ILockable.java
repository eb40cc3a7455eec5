/*
 * Contract for objects that can be locked and asked whether they are.
 */
package com.pelbetor.seattle.util;

public interface ILockable 
{
	public void lock();
	public boolean isLocked();
}
