package com.pelbetor.seattle.util.sort;

import java.util.Comparator;
import java.util.Map;

/**
 * MapValueComparator is a Comparator that compares map values, directly, 
 * performing a natural sort on the values, if they implement Comparable.
 * <P>
 */
public class MapValueComparator implements Comparator {
    /**
     * Keys are compared by the values they map to in this map.
     */
    private Map<? extends Object, ? extends Comparable>  mMap;
    private SortType        mSortType;
    
    /**
     * MapValueComparator implements java.util.Comparator, so it can be used 
     * by a Collections.sort function, and permits sorting on map values.
     * <P>
     * pMap cannot be null; a null map throws a RuntimeException.
     * 
     * @param pMap
     * @param pSortType
     */
    public MapValueComparator (Map<? extends Object, ? extends Comparable> pMap, 
                                SortType pSortType) {
        if (null != pMap) {
            mMap = pMap;
        } else {
            throw new RuntimeException("The Map for the MapValueComparator to use cannot be null!");
        }
        
        // A null sort type is kept; anything other than DESCEND sorts ascending.
        mSortType = pSortType;
    }
    
    @SuppressWarnings("unchecked")
    public int compare(Object pKey1, Object pKey2) {
        Comparable  value1     = mMap.get(pKey1);
        Comparable  value2     = mMap.get(pKey2);
        
        int         result     = 0;
        
        // Missing or null values rank after real values. The reversal below also flips this, so
        // they come first when descending.
        if (null == value1) {
            if (null == value2) {
                result = 0;
            } else {
                result = 1;
            }
        } else if (null == value2) {
            result = -1;
        } else {
            result = value1.compareTo(value2);
        }
        
        // Ties break on the keys' natural order, which is never reversed, so equal values keep
        // their keys ascending even in DESCEND. Keys that are not Comparable leave the tie at 0.
        if (result == 0) {
            if ((pKey1 instanceof Comparable) 
              && (pKey2 instanceof Comparable)) {
                @SuppressWarnings("unchecked")
                Comparable  key1 = (Comparable) pKey1;
                @SuppressWarnings("unchecked")
                Comparable  key2 = (Comparable) pKey2;
                
                result = key1.compareTo(key2);
            }
        } else if (mSortType == SortType.DESCEND) {
            result = -result;
        }
        
        return result;
    }
}
