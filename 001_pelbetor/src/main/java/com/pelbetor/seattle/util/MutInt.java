/*
 * Wraps a public int that callers change in place and orders it by value. compareTo casts its
 * argument, so a non-MutInt argument throws ClassCastException.
 */
package com.pelbetor.seattle.util;

import java.io.Serializable;

public class MutInt implements Serializable, Comparable
{
	public int value;
	public MutInt(int value) { this.value = value; }
	@Override public String toString() { return String.valueOf(value); }

	public int compareTo(Object obj)
	{
		MutInt that = (MutInt) obj;

		if ( this.value > that.value ) { return 1; };
		if ( this.value < that.value ) { return -1; };
		return 0;
	}
}
