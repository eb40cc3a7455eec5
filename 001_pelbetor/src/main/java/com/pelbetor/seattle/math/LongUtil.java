package com.pelbetor.seattle.math;

/**
 * Utility methods for primatives.
 * 
 */
public class LongUtil {
	
	/**
	 * Comparable equivalent of x == y. Though the result will be normalized into {-1, 0, 1}, comparable to the output
	 * of standard comparison functions, such as {@link String#compareTo(String) String.compareTo()}.
	 * 
	 * @param x The left hand side of the relational operation.
	 * @param y The right hand side of the relational operation.
	 * 
	 * @return -1 if x < y, 0 if x == y, and 1 if x > y.
	 */
	public static int compare(long x, long y) {
		// Explicit comparisons avoid x - y, which can overflow for longs far apart.
		if (x < y) return -1;
		else if (x > y) return 1;
		return 0;
	}

	
	
	/**
	 * Absolute value equivalent of compare(x, y).
	 * 
	 * @param x The left hand side of the relational operation.
	 * @param y The right hand side of the relational operation.
	 * 
	 * @return -1 if abs(x) < abs(y), 0 if abs(x) == abs(y), and 1 if abs(x) > abs(y).
	 */
	public static int absCompare(long x, long y) {
		// Math.abs(Long.MIN_VALUE) stays negative, so absCompare(Long.MIN_VALUE, 1) returns -1.
		return compare(Math.abs(x), Math.abs(y));
	}
}
