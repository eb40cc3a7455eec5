/*
 * Three-way comparisons giving a negative, zero or positive result, with an absolute-value
 * variant.
 */
package com.pelbetor.seattle.util;

public class IntUtil 
{
    public static int compare(Integer i1, Integer i2)
    {
    	int r = 0;           // Are equal
    	
            if (null == i1)
            {
            	// null sorts after any number.
            	if(null != i2) r = 1;        // null sorts last
            }
            else if (null == i2)
            {
            	r = -1;
            }
            else
            {
            	r = i1.compareTo(i2);
            }
    
            return r;
    }
	
	public static int compare(int i1, int i2)
	{
		return (i1<i2) ? -1 : (i1>i2) ? 1 : 0;
	}
	
	public static int absCompare(int i1, int i2)
	{
		// Math.abs(Integer.MIN_VALUE) stays negative, so that value compares below every other
		// value.
		return compare(Math.abs(i1),Math.abs(i2));
	}		
}
