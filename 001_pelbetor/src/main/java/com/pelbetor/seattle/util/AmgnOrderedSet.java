package com.pelbetor.seattle.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Represents a set of objects that maintains the order of insertion for the objects in the set.  This class acts
 * similar to standard java classes that implement the Set interface, with the addition of the order of insertion
 * information.  The idea of the class is that it provides a Set interface with List like behavior.  Sets can not
 * contain more than one occurrence of equivalent objects.  Objects are considered equivalent when their equals method
 * reflects that they are equivalent.  This implementation maintains the insertion order, but does <b>NOT</b> allow
 * objects into the set that are deemed equivalent.  Only the first object <i>added</i> to the set will be maintained.
 *
 * @param <E> the type of objects this class accepts into the set
 **/
public class AmgnOrderedSet<E> implements Set<E>
{
    /**
     * mSet answers membership and mList keeps order; every mutator must update both so they always
     * hold exactly the same elements.
     */
    private Set<E>  mSet;
    private List<E> mList;

    public AmgnOrderedSet()
    {
        mSet = new HashSet<E>();
        mList = new ArrayList<E>();
    }

    /**
     * Constructor used the specified collection to add multiple objects.  If the specified collection is not also a
     * set (meaning that it contains multiple equivalent objects) then the first instance of any specific object
     * occurrence wins (i.e. second and subsequent occurrences of an object/collection are ignored).
     *
     * @param coll the collection of objects to add to this set
     **/
    public AmgnOrderedSet(Collection<? extends E> coll)
    {
        // Elements are copied only when CollectionUtil.isSet accepts coll; otherwise the new set
        // starts empty.
        this();

        if(CollectionUtil.isSet(coll))
        {
            for(E e : coll)
            {
                // Checking mSet first keeps later duplicates out of mList, so a source of [a, b,
                // a] gives the order a, b.
                if(mSet.add(e))
                {
                    mList.add(e);
                }
            }
        }
    }

    public void sort(Comparator<E> comparator)
    {
        // Reorders iteration, get and indexOf only; mSet needs no change because membership is the
        // same.
        Collections.sort(mList, comparator);
    }

    /**
     * @param o the object to look up
     *
     * @return the insertion position of the object, or -1 if it is not in this set
     **/
    public int indexOf(E o)
    {
        return mList.indexOf(o);
    }

    /**
     * Adds the element at the specified position if it is not already contained in this set.
     *
     * @param index   the position to insert the element at
     * @param element the element to add
     *
     * @return {@code true} if the element was added
     **/
    public boolean add(int index, E element)
    {
        // Membership is claimed in mSet before the list insert, so a duplicate leaves the list and
        // every index unchanged.
        boolean ret = mSet.add(element);

        if(ret)
        {
            mList.add(index, element);
        }

        return ret;
    }

    /**
     * @param index the insertion position
     *
     * @return the element at the specified insertion position
     **/
    public E get(int index)
    {
        return mList.get(index);
    }

    /**
     * {@inheritDoc}
     **/
    @Override public boolean add(E o)
    {
        boolean ret = mSet.add(o);

        if(ret)
        {
            mList.add(o);
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     **/
    @Override public boolean addAll(Collection<? extends E> coll)
    {
        boolean ret = false;

        if(CollectionUtil.isSet(coll))
        {
            for(E e : coll)
            {
                // add(E) keeps both collections in step; ret becomes true as soon as one element
                // was new.
                if(add(e))
                {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     **/
    @Override public void clear()
    {
        mSet.clear();
        mList.clear();
    }

    /**
     * {@inheritDoc}
     **/
    @Override public boolean contains(Object o)
    {
        return mSet.contains(o);
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public boolean containsAll(Collection<?> coll)
    {
        return mSet.containsAll(coll);
    }

    /**
     * Two objects of this type are equivalent if their underlying contents and their insertion order are the same.
     **/
    @Override
    public boolean equals(Object o)
    {
        boolean ret = false;

        if(o != null && o instanceof AmgnOrderedSet)
        {
            @SuppressWarnings("unchecked")
            AmgnOrderedSet<E> other = (AmgnOrderedSet<E>) o;
            // Order counts, so [a, b] and [b, a] are not equal here, and only another
            // AmgnOrderedSet can be equal.
            ret = mSet.equals(other.mSet) && mList.equals(other.mList);
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     **/
    @Override public int hashCode()
    {
        // Hashes the set part only, so two instances equal under equals, which also have equal
        // mSet, always hash alike.
        return mSet.hashCode();
    }

    /**
     * {@inheritDoc}
     **/
    @Override public boolean isEmpty()
    {
        return mSet.isEmpty();
    }

    /**
     * {@inheritDoc}
     **/
    @Override public Iterator<E> iterator()
    {
        // Iteration follows mList, giving insertion order or the order left by the last sort;
        // remove takes the element out of mSet as well.
        final Iterator<E> listIterator = mList.iterator();
        return new Iterator<E>()
        {
            private E mLast;

            public boolean hasNext()
            {
                return listIterator.hasNext();
            }

            public E next()
            {
                mLast = listIterator.next();
                return mLast;
            }

            public void remove()
            {
                listIterator.remove();
                mSet.remove(mLast);
            }
        };
    }

    /**
     * {@inheritDoc}
     **/
    @Override public boolean remove(Object o)
    {
        boolean ret = mSet.remove(o);

        if(ret)
        {
            // mSet holds at most one equal element, so removing the first match from mList removes
            // it completely.
            mList.remove(o);
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public boolean removeAll(Collection<?> coll)
    {
        boolean ret = mSet.removeAll(coll);

        if(ret)
        {
            // Runs only when mSet changed; if no element of coll was present, neither collection
            // is touched.
            mList.removeAll(coll);
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public boolean retainAll(Collection<?> coll)
    {
        boolean ret = mSet.retainAll(coll);

        if(ret)
        {
            mList.retainAll(coll);
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public int size()
    {
        // mSet and mList always hold the same elements, so either size gives the same count.
        return mSet.size();
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public Object[] toArray()
    {
        return mList.toArray();
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public <T> T[] toArray(T[] a)
    {
        return mList.toArray(a);
    }

}
