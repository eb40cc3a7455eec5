package com.pelbetor.seattle.util;

/**
 * An object that can decide whether a particular value is acceptable.
 *
 */
public interface ValueFilter<T>
{
    /**
     * Given a particular value, determines whether it is acceptable.
     *
     * @param value the value to be tested
     * @return true if the value should be accepted, false otherwise
     */
    boolean accept(T value);
}
