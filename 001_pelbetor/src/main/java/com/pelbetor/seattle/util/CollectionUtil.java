package com.pelbetor.seattle.util;

import com.pelbetor.seattle.exception.ProgrammingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtil<T>
{
    /**
     * This method will take a List and divide into several smaller
     * lists all of which have specified maximum number of elements.  The original
     * order is preserved.
     * @param <T> generic object types in the list
     * @param list The list to break up
     * @param maxSize maximum size of sub lists
     * @return the list of sub lists
     */
    public static <T> List<List<T>> createSubLists( final List< T > list,
            final int maxSize )
    {
        // The cast selects the Collection overload; without it this call would resolve to this
        // same method and recurse forever.
        return createSubLists((Collection<T>)list, maxSize);
    } // end createSubLists( List )

    /**
     * This method will take a Collection and divide into several smaller
     * lists all of which have specified maximum number of elements.  The original
     * order is preserved.
     * @param <T> generic object types in the collection
     * @param collection The collection to break up
     * @param maxSize maximum size of sub lists
     * @return the list of sub lists
     */
    public static <T> List< List< T> > createSubLists( final Collection< T> collection,
            final int maxSize )
    {
        if( null == collection )
        { throw new NullPointerException( "Collection parameter cannot be null." ); }
        // maxSize must be at least 1; zero or a negative value throws ProgrammingException.
        if( maxSize <= 0 )
        { throw new ProgrammingException( "maxSize passed into" +
                                          "breakUpList must be > 0, you passed " +
                                          maxSize ); }
        
        final List< List< T> > result = new ArrayList< List < T> >();
        
        List<T> sublist = null;
        // An empty collection yields an empty outer list, not null.
        if( collection.size() > 0 )
        {
            // When everything fits in one chunk, the result holds a copy, never the input itself.
            if( collection.size() <= maxSize )
            {
                // single entry is easy
                result.add( new ArrayList< T >( collection ) );
            }
            else
            {
                int count = 0;
                for (final T object : collection)
                {
                    // A new sublist starts at the first element and each time the current one is
                    // full. For example, 7 elements with maxSize 3 give sizes 3, 3, 1.
                    if( null == sublist || sublist.size() == maxSize )
                    {
                        // Capacity is sized to what remains. In the 7/3 example, at count 6 it is
                        // min(3, 1) = 1.
                        sublist = new ArrayList< T >
                        (
                            Math.min( maxSize, collection.size() - count )
                        ); 
                        result.add( sublist );
                    } // end if sublist null or max size found
                    
                    // add object to sublist
                    sublist.add( object );                    
                    
                    count++;
                } // end for each object in original cutlist
            } // end if more than one entry in the cutlist
        } // end if original cutlist not empty

        return result;
    }
    

    /**
     * This method will determine the maximum size
     * of sub Collections
     *
     * @param set The set to look for the max size
     * @return  The max size or 0 if all of the sets are null or have no size
     */
    public static int maxCollectionSize( final Collection< Collection<? > > set )
    {
        if( null == set )
        { throw new NullPointerException( "Collection parameter cannot be null." ); }

        int maxSize = 0;
        for (final Collection<?> valuesCollection : set)
        {
            // Null members are skipped, and an empty outer collection yields 0.
            if( null != valuesCollection )
            {
                if( valuesCollection.size() > maxSize)
                { maxSize = valuesCollection.size(); }
            } // end if sublist
        } // end for each value
        return maxSize;
    } // end maxCollectionSize()
    
    /**
     * Determines if a supplied Collection is non-null and populated
     *
     * @param c The Collection to analyze
     * @return True if collection has values
     */
    public static boolean containsValues( final Collection<?> c )
    { return isSet( c ); }
    
    /**
     * Determines if a supplied Collection is non-null and populated
     *
     * @param collection The Collection to analyze
     * @return True if collection is set.
     */
    public static boolean isSet( final Collection<?> collection )
    {
        boolean containsValues = false;
        // Null and empty both count as not set.
        if( null != collection )
        {
            if( 0 < collection.size() )
            { containsValues = true; }
        } // end if collection is not null

        return containsValues;
    } // end isSet() with a single argument
    
    /**
     * Create a new list from a list passed to the method. Effectively removing
     * all of the nulls in the process.
     * @param list Original list to be reduced
     * @return the list without nulls, the original list if it is null or empty,
     * or null if it contained only nulls
     */
    public static <T> List<T> removeNulls( final List<T> list )
    {
        // If the list is empty don't perform the method, just return
        if ( !isSet( list ) )
        { return list; }
        
        //Iterate through list removing nulls
        final List<T> newList = new ArrayList<T>();
        for (final T object : list)
        {
            if ( object != null )
            { newList.add( object ); }
        } // end for each object
        // Null or empty input is returned as the same object, an all-null list gives null rather
        // than an empty list, and otherwise a new list in the original order is returned.
        return isSet( newList ) ? newList : null;
    } // end removeNulls()
} // end class CollectionUtil
