package com.zenvenix.util;

import java.util.HashMap;

/**
 * A HashMap used strictly as a cache, where the creation of the mapped objects
 * is deferred till the 'get' operation on the map.
 * This class provides this map with compute-on-demand characteristic.
 * ASSUMPTION: The key should identify the created object completely
 **/
abstract class LazyMap extends HashMap {

  /**
  * Get the key from the Map, creating one and putting it in the map as necessary.
  **/
  public synchronized Object get(Object key, Object[] args) {
    // A null result is treated as absent, so a createNew that returns null is called again on
    // every lookup.
    Object value = super.get(key);
    if (value == null) {
      synchronized (this) {
        // Lookup, creation and insert are all serialized on this map.
        value = createNew(key, args);
        super.put(key, value);
      }
    }
    return value;
  }

  // defeat overloading ...
  public Object get(Object key) {
    // Plain get would bypass lazy creation, so it is rejected outright.
    throw new UnsupportedOperationException("Use the get(Object,Object[]) overloading instead");
  }

  // create a new object for the map
  protected abstract Object createNew(Object key, Object[] args);
}
