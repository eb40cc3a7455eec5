/*
 * Hands AmgnQueue a SortedList through getListImplementation; the list is created once in the
 * constructor and the same one is returned on every call.
 */
package com.pelbetor.seattle.util.sort;

import com.pelbetor.seattle.util.AmgnQueue;

import java.util.List;

/**
 * AmgnSortedQueue implements a sorted Queue (via a SortedList).
 */
public class AmgnSortedQueue<E extends Comparable<E>> extends AmgnQueue<E> {
    private List<E> mList;

    public AmgnSortedQueue () {
        mList = new SortedList<E>();
    }

    @Override
    protected List<E> getListImplementation() {
        return mList;
    }
}
