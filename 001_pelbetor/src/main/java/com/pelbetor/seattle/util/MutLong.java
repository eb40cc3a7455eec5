/*
 * Wraps a public long that callers change in place; it prints as its number and compares by
 * numeric value.
 */
package com.pelbetor.seattle.util;

import java.io.Serializable;

public class MutLong implements Serializable, Comparable<MutLong>
{
	public long value;
	public MutLong(long value) { this.value = value; }
	@Override public String toString() { return String.valueOf(value); }

	public int compareTo(MutLong that)
	{
		if ( this.value > that.value ) { return 1; };
		if ( this.value < that.value ) { return -1; };
		return 0;
	}
}
