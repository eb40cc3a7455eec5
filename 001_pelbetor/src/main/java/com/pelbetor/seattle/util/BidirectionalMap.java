package com.pelbetor.seattle.util;

import java.util.Map;

/**
 * A map that also allows reverse lookup from values to keys, and removal by value.
 */
public interface BidirectionalMap<K, V> extends Map<K, V> {
  /**
   * Retrieves the key from the map, using the value as a lookup
   */
  public K getKey(V object);
  
  /**
   * Returns the key of the found object, and performs a value-based remove.
   */
  public K removeValue(V object);
}
