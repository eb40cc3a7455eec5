/*
 * Static helpers over collections: createSubLists splits a list into consecutive chunks of at most
 * a given size, maxCollectionSize finds the largest member size in a collection of collections,
 * and isSet tests for a non-null, non-empty collection. No state is kept between calls.
 */
package com.pelbetor.seattle.util;

import com.pelbetor.seattle.exception.ProgrammingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListUtil
{

    @SuppressWarnings({"unchecked"})
    public static List<List<Object>> createSubLists(List<Object> items, int intSubSize)
    {
        if (intSubSize <= 0)
        {
            throw new ProgrammingException("maxSize passed into" +
                    "breakUpList must be > 0, you passed " + intSubSize);
        }

        List<List<Object>> retVal = new ArrayList<List<Object>>();

        List<Object> currentSubList = null;

        for (Object item : items)
        {
            // A chunk starts for the first item and whenever the current one is full, so five
            // items with size 2 give [[1,2],[3,4],[5]]; only the last chunk can be shorter, and
            // empty input gives an empty outer list.
            if (currentSubList == null || currentSubList.size() == intSubSize)
            {
                // start a new sub list
                currentSubList = new ArrayList<Object>();
                retVal.add(currentSubList);
            }
            currentSubList.add(item);
        }
        return retVal;
    }

    @SuppressWarnings({"unchecked"})
    public static int maxCollectionSize(Collection<Collection<Object>> intCollection)
    {
        if (intCollection == null) throw new NullPointerException("Collection parameter cannot be null.");
        int retVal = 0;
        for (Collection<Object> listValue : intCollection)
        {
            // Null members are skipped rather than counted, and an empty outer collection returns
            // 0.
            if (listValue != null && listValue.size() > retVal)
            {
                retVal = listValue.size();
            }
        }
        return retVal;
    }

    /**
     * Checks to see if the collection is null or have no elements
     *
     * @param inCollection
     * @return true if list is not null and has at least one element
     */
    public static boolean isSet(Collection<Object> inCollection)
    {
        boolean retVal = false;
        if ((inCollection != null) && (inCollection.size() > 0))
        {
            retVal = true;
        }
        return retVal;
    }
}
