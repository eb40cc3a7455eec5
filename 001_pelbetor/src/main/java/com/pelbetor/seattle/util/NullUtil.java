/*
 * Compares two possibly null Comparables. Null sorts before any value, and two nulls count as
 * equal.
 */
package com.pelbetor.seattle.util;

public class NullUtil
{
	public static <T extends Comparable<? super T>> int compare(T t1, T t2)
	{
		int result = 0;

		if ( t1 != null ) 
		{
			if ( t2 == null ) 
			{ 
				result = 1; 
			} 
			else 
			{
				result = t1.compareTo(t2);
			}
		} 
		else 
		{
			if ( t2 != null ) { result = -1; }
		}

		return result;
	}
}
