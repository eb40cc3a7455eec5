package com.pelbetor.seattle.util.attribute;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.MapUtil;
import com.pelbetor.seattle.util.StringUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** A collection of IAttribute. Can be used in a Prototype-based OOP system
 * where attributes are the same as "properties"
 *
 */
public class AttributeList<E extends IAttribute>
    implements Cloneable, Collection<E>
{
    /** A map to hold all of our attributes, keyed by the attribute name */
    private Map<String, E> mAttributes;

    /** Create a new AttributeList initialized to the supplied Collection
     * of attributes.
     */
    public AttributeList(Collection<E> set)
    {
        // Attributes are keyed by name, so of several with the same name only the last one added
        // is kept.
        mAttributes = new HashMap<String, E>();
        addAll(set);
    }

    /** Create a new AttributeList with no attributes in it
     */
    public AttributeList()
    {
        mAttributes = new HashMap<String, E>();
    }

    /**
     * Replaces any attribute with the same name and still returns true. A null attr fails on
     * getName.
     */
    public boolean add(E attr)
    {
        mAttributes.put(attr.getName(), attr);
        return true;
    }

    /**
     * Returns <tt>true</tt> if this list contains all of the elements of the
     * specified collection.
     *
     * @param c collection to be checked for containment in this list.
     * @return <tt>true</tt> if this list contains all of the elements of the
     *         specified collection.
     */
    public boolean containsAll(Collection<?> c)
    {
        return mAttributes.values().containsAll(c);
    }

    /**
     * Adds all of the attributes in the specified collection to this list,
     * replacing any attribute with the same name.
     *
     * @param c whose elements are to be added to this list.
     * @return always <tt>true</tt>.
     */
    public boolean addAll(Collection<? extends E> c)
    {
        // Nothing is added unless CollectionUtil.isSet accepts c, and the result is true either
        // way.
        if(CollectionUtil.isSet(c))
        {
            for(IAttribute attr : c)
            {
                add((E)attr);
            }
        }
        return true;
    }

    /**
     * Same as {@link #addAll(Collection)}; the index is ignored.
     *
     * @param index ignored.
     * @param c elements to be added to this list.
     * @return always <tt>true</tt>.
     */
    public boolean addAll(int index, Collection<? extends E> c)
    {
        return addAll(c);
    }

    /**
     * Matches by equals on the attribute itself, not by name. The break right after removing stops
     * iteration over a map that has just been modified.
     */
    public boolean remove(Object attr)
    {
        boolean retval = false;
        for(Map.Entry entry : mAttributes.entrySet())
        {
            if(mAttributes.get(entry.getKey()).equals(attr))
            {
                mAttributes.remove(entry.getKey());
                retval = true;
                break;
            }
        }
        return retval;
    }

    /**
     * A null collection removes nothing and returns false. Each element goes through
     * remove(Object), so matching is by equality.
     */
    public boolean removeAll(Collection<?> collection)
    {
        boolean retval = false;
        if(collection != null)
        {
            Iterator<?> iter;
            for(iter=collection.iterator(); iter.hasNext(); )
            {
                Object attr = iter.next();
                if(remove(attr))
                {
                    retval = true;
                }
            }
        }
        return retval;
    }

    public boolean retainAll(Collection<?> c)
    {
        boolean isModified = false;
        // Iterates the sorted copy from getAll, so removing entries does not disturb the loop.
        // getName is a String, so remove(String) is chosen and removal is by name.
        for (IAttribute attr : getAll())
        {
            if (!c.contains(attr))
            {
                if (remove(attr.getName()) != null)
                {
                    isModified = true;
                }
            }
        }
        return isModified;
    }

    public void clear()
    {
        mAttributes.clear();
    }

    /** Get an attribute by name.
     * @param name the name of the attribute to get
     * @return the attribute or null if it does not exist
     */
    public E get(String name) { return mAttributes.get(name); }

    /**
     * Returns null both for a missing name and for an attribute whose value is null.
     */
    public Object getValue(String name)
    {
        IAttribute attr = get(name);
        if(attr == null)
        {
            return null;
        }
        else
        {
            return attr.getValue();
        }
    }

    /**
     * The typed getters cast without converting, so a value of another type raises
     * ClassCastException.
     */
    public Date getDate(String name)
    {
        return (Date)getValue(name);
    }

    public Float getFloat(String name)
    {
        return (Float) getValue(name);
    }

    public Integer getInteger(String name)
    {
        return (Integer) getValue(name);
    }

    public Long getLong(String name)
    {
        return (Long) getValue(name);
    }

    public String getString(String name)
    {
        return (String)getValue(name);
    }

    /**
     * Returns false and adds nothing when the name is absent. Conversion can throw
     * AttributeValueException.
     */
    public boolean setValue(String name, Object val)
    {
        boolean exists = false;
        IAttribute attr = get(name);
        if(attr != null)
        {
            exists = true;
            attr.setValue(val);
        }
        return exists;
    }

    /** Get all the names of our attributes
     *
     * @return a Set of the names of all our attributes
     */
    public Collection<String> getAllNames()
    {
        // This is the map's live key set, so removing a name from it removes that attribute.
        return mAttributes.keySet();
    }

    /** Get the list of names of our attributes as a comma-separated String
     *
     * @return a String containing a comma-separated list of the names
     * of all the attributes in this List
     */
    public String getCommaSeparatedNames()
    {
        String retval;
        List<String> attrNames = new ArrayList<String>(mAttributes.keySet());
        Collections.sort(attrNames);
        retval = StringUtil.generateSeparatedList(attrNames, ", ");
        return retval;
    }

    /** Get the attributes in this List, sorted by name
     *
     * @return a sorted List containing all the attributes in this list
     */
    public List<E> getAll()
    {
        // Sorted through Comparable on IAttribute, which for Attribute means by name. The list is
        // a copy.
        List<E> attrList = new ArrayList<E>(mAttributes.values());
        Collections.sort(attrList);
        return attrList;
    }

    /**
     * Returns the number of elements in this list.
     *
     */
    public int size()
    {
        return mAttributes.size();
    }

    /**
     * Returns <tt>true</tt> if this list contains no elements.
     *
     * @return <tt>true</tt> if this list contains no elements.
     */
    public boolean isEmpty()
    {
        return mAttributes.isEmpty();
    }

    public boolean contains(Object attr)
    {
        return mAttributes.containsValue(attr);
    }

    /** Iterate over the attributes of this List, sorted by name
     * @return an Iterator that walks through this list of attributes
     */
    public Iterator iterator()
    {
        // Iterates a sorted copy, so later changes are not seen; the iterator's remove also
        // removes the attribute from this list.
        final Iterator<E> iter = getAll().iterator();
        return new Iterator<E>()
        {
            private E mLast;

            public boolean hasNext()
            {
                return iter.hasNext();
            }

            public E next()
            {
                mLast = iter.next();
                return mLast;
            }

            public void remove()
            {
                iter.remove();
                mAttributes.remove(mLast.getName());
            }
        };
    }

    public IAttribute[] toArray()
    {
        // Returned in HashMap order, unlike toArray(T[]), which is sorted by name. The type is
        // IAttribute[] whatever E is; toArray(T[]) gives an array of a subclass.
        return mAttributes.values().toArray(new IAttribute[0]);
    }

    /**
     * Reuses a when it is long enough, otherwise allocates an array of a's component type and
     * exactly size(). For example, with 3 attributes and a of length 5, a comes back with slots 0
     * to 2 filled in name order and slots 3 to 4 untouched.
     */
    @SuppressWarnings("unchecked")
    public <T> T[] toArray(T[] a)
    {
        T[] retval = null;
        if (size() <= a.length)
        {
            retval = a;
        }
        else
        {
            retval = (T[])Array.newInstance(a.getClass().getComponentType(), size());
        }
        int i=0;
        for(IAttribute attr : getAll())
        {
            retval[i++] = (T)attr;
        }
        return retval;
    }

    /** Remove an attribute with the given name from the list, if it exists.
     *
     * @param attrName the name of the attribute to remove
     * @return The attribute, or null if no such attribute exists.
     */
    public IAttribute remove(String attrName)
    {
        return mAttributes.remove(attrName);
    }

    /** Remove an attribute from the list that has the same name as the
     * supplied attribute.
     *
     * @param attr an attribute whose name is looked up
     * @return an Attribute if the attribute with that name was in the list and
     * was removed, or <code>null</code> if the attribute was not in the
     * list
     */
    public E remove(IAttribute attr)
    {
        return mAttributes.remove(attr.getName());
    }

    /** Collect all the attribute that have been changed
     *
     * @return All attributes that have been changed
     */
    public Collection<E> getChanged()
    {
        // Gives an empty collection when nothing has changed.
        Collection<E> retval = new ArrayList<E>();
        if(MapUtil.isSet(mAttributes))
        {
            for(IAttribute attr : mAttributes.values())
            {
                if(attr.isChanged())
                {
                    retval.add((E)attr);
                }
            }
        }
        return retval;
    }

    /** Set the changed flag on all attributes in this list */
    public void setChanged(boolean changed)
    {
        if(MapUtil.isSet(mAttributes))
        {
            for(IAttribute attr : mAttributes.values())
            {
                attr.setChanged(changed);
            }
        }
    }

    /** Check whether any attribute in this list has been changed
     *
     * @return <code>true</code> if any attributes on this list has
     * changed (e.g., if any attribute's <code>isChanged()</code> method
     * returns <code>true</code>), otherwise <code>false</code>
     */
    public boolean isChanged()
    {
        boolean retval = false;
        if(MapUtil.isSet(mAttributes))
        {
            for(IAttribute attr : mAttributes.values())
            {
                if(attr.isChanged())
                {
                    retval = true;
                    break;
                }
            }
        }
        return retval;
    }

    /** Create a copy of this object, including copies of all the
     * attributes
     * @return a copy of this object
     */
    public AttributeList<E> clone()
    {
        AttributeList<E> retval = null;
        try
        {
            retval = (AttributeList<E>)super.clone();
        }
        catch(CloneNotSupportedException shoudnNotHappen)
        {
            throw new ProgrammingException("Cloning AttributeList should not fail");
        }

        if(mAttributes != null)
        {
            retval.mAttributes = new HashMap<String, E>();
            for(IAttribute attr : mAttributes.values())
            {
                retval.add((E)attr.clone());
            }
        }

        return retval;
    }

}
