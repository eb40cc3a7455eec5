/*
 * Wraps a HashMap so that it can also be searched by value through getKey and removeValue. put,
 * and putAll through it, first evict any other key already holding the same value, so values added
 * this way stay under one key. The value search is a linear scan of the entries, so value
 * operations take time in proportion to the size. keySet, values and entrySet return the inner
 * map's own views, and writes through them do not go through put.
 */
package com.pelbetor.seattle.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class TwoWayMap<K,V> implements BidirectionalMap<K, V>
{
    private Map<K, V> mInternalMap;

    public TwoWayMap()
    {
        mInternalMap = new HashMap<K,V>();
    }

    public TwoWayMap(int size)
    {
        mInternalMap = new HashMap<K,V>(size);
    }

    /**
     * The given map's entries are copied as they are; duplicate values in it are not merged.
     */
    public TwoWayMap(Map<K, V> map)
    {
        mInternalMap = new HashMap<K,V>(map);
    }

    public K getKey(V val)
    {
        K retval = null;
        Map.Entry<K,V> entry = findEntryByValue(val);
        if(entry != null)
        {
            retval = entry.getKey();
        }
        return retval;
    }

    public K removeValue(V val)
    {
        K retval = null;
        Map.Entry<K,V> entry = findEntryByValue(val);
        if(entry != null)
        {
            retval = entry.getKey();
            mInternalMap.remove(entry.getKey());
        }
        return retval;
    }

    /**
     * Example: on {a=1}, put(b, 1) removes a and leaves {b=1}, returning null because b had no
     * earlier value; put(a, 1) on {a=1} just overwrites. The return is the key's previous value,
     * never the evicted key.
     */
    public V put(K key, V value)
    {
        Map.Entry<K,V> entry = findEntryByValue(value);
        if(entry != null && !Objects.equals(key, entry.getKey()))
        {
            mInternalMap.remove(entry.getKey());
        }
        return mInternalMap.put(key, value);
    }

    public int size()
    {
        return mInternalMap.size();
    }

    public void clear()
    {
        mInternalMap.clear();
    }

    public boolean isEmpty()
    {
        return mInternalMap.isEmpty();
    }

    public boolean containsKey(Object key)
    {
        return mInternalMap.containsKey(key);
    }

    public boolean containsValue(Object value)
    {
        return mInternalMap.containsValue(value);
    }

    public Collection values()
    {
        return mInternalMap.values();
    }

    public void putAll(Map<? extends K, ? extends V> m)
    {
        for(Map.Entry<? extends K, ? extends V> entry : m.entrySet())
        {
            put(entry.getKey(), entry.getValue());
        }
    }

    public Set entrySet()
    {
        return mInternalMap.entrySet();
    }

    public Set keySet()
    {
        return mInternalMap.keySet();
    }

    public V get(Object key)
    {
        return mInternalMap.get(key);
    }

    public V remove(Object key)
    {
        return mInternalMap.remove(key);
    }

    /**
     * Null-aware match, so a null value finds an entry holding null. Returns the first match in
     * HashMap iteration order, or null when none matches.
     */
    private Map.Entry<K,V> findEntryByValue(Object value)
    {
        Map.Entry<K,V> retval = null;
        for(Map.Entry<K,V> entry : mInternalMap.entrySet())
        {
            if(value != null && value.equals(entry.getValue()) ||
                null == value && null == entry.getValue())
            {
                retval = entry;
                break;
            }
        }
        return retval;
    }
}
