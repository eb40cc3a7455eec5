package com.pelbetor.seattle.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Implementation of a HashMap class that retains the order in which objects
 * are added (to the keyset).
 *
 * @param <K> The type of element used as a key in this map.
 * @param <V> The type of the element to be stored in the map.
 */
public class AmgnOrderedMap<K,V> extends HashMap<K,V> {

  /**
   * Mirrors the keys added and removed through this class. keySet, values and entrySet all iterate
   * it, so their order follows it.
   */
  private AmgnOrderedSet<K> mOrderedKeys = new AmgnOrderedSet<K>();
  
  /**
   * Creates a new AmgnOrderedMap.
   */
  public AmgnOrderedMap() {
  }
  
  /**
   * Creates a new AmgnOrderedMap as a shallow copy of the supplied map.
   * @param existing
   */
  public AmgnOrderedMap(Map<K, V> existing) {
    super(existing);

    // Key order follows the iteration order of the supplied map's key set.
    for (Object o : existing.keySet())
      mOrderedKeys.add((K)o);
  }
  
  /**
   * Creates a new AmgnOrderedMap with the supplied initial capacity.
   * @param initialCapacity
   */
  public AmgnOrderedMap(int initialCapacity) {
    super(initialCapacity);
  }
  
  /**
   * Creates a new AmgnOrderedMap with the supplied initial capacity and load factor.
   * @param initialCapacity
   * @param loadFactor
   */
  public AmgnOrderedMap(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
  }
  
  /**
   * Adds a key-value pair to the map.
   * @param key
   * @param value
   */  
  @Override
  public V put(K key, V value) {
    mOrderedKeys.add(key);
    return super.put(key, value);
  }
  
  /**
   * Adds the supplied map's key-value pairs to this map.
   * @param map
   */
  @Override
  public void putAll(Map<? extends K,? extends V> map) {
    mOrderedKeys.addAll(map.keySet());
    super.putAll(map);
  }
  
  /**
   * Removes the supplied key from this map (if present).
   * @param key
   * @return A reference to the value removed.
   */
  @Override
  public V remove(Object key) {
    mOrderedKeys.remove(key);
    return super.remove(key);
  }
  
  /**
   * Removes the supplied key from this map if it maps to the supplied value.
   * @param key
   * @param value
   * @return true if the entry was removed.
   */
  @Override
  public boolean remove(Object key, Object value) {
    boolean removed = super.remove(key, value);
    orderKey(key);
    return removed;
  }

  @Override
  public V putIfAbsent(K key, V value) {
    V old = super.putIfAbsent(key, value);
    orderKey(key);
    return old;
  }

  @Override
  public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
    V value = super.computeIfAbsent(key, mappingFunction);
    orderKey(key);
    return value;
  }

  @Override
  public V computeIfPresent(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
    V value = super.computeIfPresent(key, remappingFunction);
    orderKey(key);
    return value;
  }

  @Override
  public V compute(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
    V value = super.compute(key, remappingFunction);
    orderKey(key);
    return value;
  }

  @Override
  public V merge(K key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
    V merged = super.merge(key, value, remappingFunction);
    orderKey(key);
    return merged;
  }

  /**
   * HashMap's compound methods add and remove keys without going through put or remove, so each
   * brings the key order in line with the map after it: a new key goes last, a removed one goes.
   * @param key
   */
  private void orderKey(Object key) {
    if (containsKey(key))
      mOrderedKeys.add((K)key);
    else
      mOrderedKeys.remove(key);
  }

  /**
   * Removes all the data from this map.
   */
  @Override
  public void clear() {
    mOrderedKeys.clear();
    super.clear();
  }
  
  /**
   * Gets the key set of this map object.
   * @return The key set of this map object.
   */
  @Override
  public Set<K> keySet() {
    // Returned directly rather than copied, so keys should be added or removed only through the
    // map's own methods. Changes made through this set do not reach the HashMap.
    return this.mOrderedKeys;
  }
  
  /**
   * Gets the values of this map object.
   * @return The values of this map object.
   */
  @Override
  public List<V> values() {
    // A new list on each call, so changing it does not alter the map.
    List<V> list = new ArrayList<V>(this.mOrderedKeys.size());
    
    for (K key : this.keySet())
      list.add(this.get(key));
    
    return list;
  }
  
  /**
   * Gets all of the entries in this map.
   * @return All of the entries in this map.
   */
  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    // return our own implementation of a Map.Entry that returns the 
    // appropriate values based on what is in the AmgnOrderedMap object.
    AmgnOrderedSet<Map.Entry<K, V>> entries = new AmgnOrderedSet<Map.Entry<K, V>>();
    
    // Entries read and write through the map, so getValue sees later puts. The returned set is
    // rebuilt on each call.
    for (K key : this.mOrderedKeys)
      entries.add(this.new MapEntry(key));
    
    return entries;
  }
  
  /**
   * Implementation of a Map.Entry that gets its value from the
   * currently enclosing AmgnOrderedMap object.
   */
  private class MapEntry implements Map.Entry<K,V> {
    private K mKey;
    
    public MapEntry(K key) { mKey = key; }
    
    public K getKey() { return mKey; }
    public V getValue() { return AmgnOrderedMap.this.get(mKey); }
    /**
     * Goes through put(), so the key order is maintained.
     */
    public V setValue(V value) { return AmgnOrderedMap.this.put(mKey, value); }
    /**
     * As Map.Entry defines it, so the map's hashCode, which sums its entries', matches a HashMap's.
     */
    public int hashCode() { return (mKey == null ? 0 : mKey.hashCode()) ^ (getValue() == null ? 0 : getValue().hashCode()); }
  }
}
