package com.pelbetor.seattle.util.sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * SortedList is an ArrayList that assumes that it will be largely inserted into using 
 * the add() function, and that the items in the list under sort are comparable.
 * Any attempt to perform an operation like add(index, object) will ignore the index.
 * <P>
 * This implementation adds objects in sorted order, since add(item) uses a simple
 * binarySearch to find the right location for the new item.
 */
public class SortedList<E extends Comparable<E>>  extends ArrayList<E> {

    public SortedList () {
    }

    public SortedList (Collection<? extends E> c) {
        this();
        
        this.addAll(c);
    }

    public SortedList (int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * binarySearch returns -(insertion point)-1 when absent. Adding 4 to [1,3,5] gives -3, so it
     * goes in at index 2. An equal element found is followed by the new one. Always returns true.
     */
    @Override
    public boolean add(E e) {
        int index = Collections.binarySearch(this, e);

        if (index < 0) {
          super.add(-index - 1, e);
        } else {
          super.add(index + 1, e);
        }

        return true;
    }

    @Override
    public void add(int index, E element) {
        // The index is ignored, and the element goes to its sorted position.
        this.add(element);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        // A null collection adds nothing, yet true is still returned.
        if (null != c) {
            for (E item : c) {
                this.add(item);
            }
        }
        
        return true;
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        return new SortedList<E>(super.subList(fromIndex, toIndex));
    }
    
    /**
     * Throws IndexOutOfBoundsException on an empty list, as does last.
     */
    public E first() {
        return this.get(0);
    }
    
    public E last() {
        return this.get(this.size() - 1);
    }

}
