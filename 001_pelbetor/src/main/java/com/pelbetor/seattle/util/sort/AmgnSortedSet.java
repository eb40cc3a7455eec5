/*
 * Sorted set built on SortedList: add places an element in natural order, but only if it is not
 * already present. headSet, subSet and tailSet find their bounds with Collections.binarySearch.
 * Each range call builds a new AmgnSortedSet from a SortedList copy, so changing the result does
 * not change this set.
 */
package com.pelbetor.seattle.util.sort;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.SortedSet;

/**
 * AmgnSortedSet implements a SortedSet that uses a SortedList for underlying infrastructure. 
 *
 * @param <E> the Comparable class to use.
 */
public class AmgnSortedSet<E extends Comparable<E>> extends SortedList<E> implements SortedSet<E> {

    public AmgnSortedSet () {
    }

    /**
     * SortedList.addAll calls this class's add for each item, so duplicates in c are dropped.
     */
    public AmgnSortedSet (Collection<? extends E> c) {
        this();
        
        this.addAll(c);
    }

    public AmgnSortedSet (int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public boolean add(E e) {
        boolean result = false;
        // indexOf compares with equals rather than compareTo, so an element that compares equal to
        // one already present but is not equal to it is still added.
        int index = this.indexOf(e);
        
        if (index < 0) {
            super.add(e);
            result = true;
        }
        
        return result;
    }

    /* (non-Javadoc)
     * @see java.util.SortedSet#comparator()
     */
    public Comparator<E> comparator() {
        // Null means natural ordering under the SortedSet contract.
        return null;
    }

    /* (non-Javadoc)
     * @see java.util.SortedSet#headSet(java.lang.Object)
     */
    public SortedSet<E> headSet(E pToElement) {
        if (this.size() > 0) {
            int index = Collections.binarySearch(this, pToElement);

            // A missing bound comes back as -(insertion point)-1 and is turned back into the
            // insertion point; e.g. searching for 4 in [1,3,5] returns -3, giving end index 2 and
            // the result [1,3].
            return new AmgnSortedSet<E>(
                            this.subList(0, (index < 0) ? (- index - 1) : index));
        } else {
            return new AmgnSortedSet<E>();
        }
    }

    /* (non-Javadoc)
     * @see java.util.SortedSet#subSet(java.lang.Object, java.lang.Object)
     */
    public SortedSet<E> subSet(E pFromElement, E pToElement) {
        AmgnSortedSet<E>       result;
        
        if (this.size() > 0) {
            int fromIndex = Collections.binarySearch(this, pFromElement);
            
            if (fromIndex < 0) { fromIndex = -fromIndex - 1; }  // not found: insertion point
            
            int toIndex = Collections.binarySearch(this, pToElement);
            
            if (toIndex < 0) { toIndex = -toIndex - 1; }     // not found: insertion point
            
            result = new AmgnSortedSet<E>(
                            this.subList(fromIndex, toIndex));
        } else {
            result = new AmgnSortedSet<E>();
        }
        
        return result;
    }

    /* (non-Javadoc)
     * @see java.util.SortedSet#tailSet(java.lang.Object)
     */
    public SortedSet<E> tailSet(E pFromElement) {
        if (this.size() > 0) {
            int index = Collections.binarySearch(this, pFromElement);
    
                return new AmgnSortedSet<E>(
                                this.subList((index < 0) ? (- index - 1) : index,
                                this.size()));
        } else {
            return new AmgnSortedSet<E>();
        }
    }

}
