package com.pelbetor.seattle.util;

/**
 * Single-method predicate over E.
 */
public interface ObjectFilter<E> {

    /**
     * Determines if the object is acceptable based on the rules of the specific implementation.
     * @return true if the object passes the filter, false otherwise.
     */
    public boolean accept(E aObject);
}
