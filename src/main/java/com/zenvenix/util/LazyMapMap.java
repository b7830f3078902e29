package com.zenvenix.util;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

// Two-level lazy map: the first key selects an inner LazyMap, the second key the value in it
abstract class LazyMapMap extends LazyMap {
  // get the mapped object for the given pkey
  public Object get(Object pkey, Object key, Object[] args) {
    // The outer map lazily creates the inner map for pkey; the inner map then lazily creates the
    // value.
    return ((LazyMap) super.get(pkey, null)).get(key, args);
  }

  // supply the key and an optional argument at time of creation
  protected abstract Object createNew(Object pKey, Object key, Object[] args);

  /**
   * Final so every outer entry is an inner LazyMap that forwards to the three-argument createNew
   * with its pkey bound.
   */
  protected final Object createNew(final Object pkey, Object[] args) {
    return new LazyMap() {
      public Object createNew(Object key, Object[] args) {
        return LazyMapMap.this.createNew(pkey, key, args);
      }
    };
  }

  /**
   * Counts leaf values, not inner maps: two inner maps holding 3 and 4 values give 7.
   */
  public int size() {
    if (super.size() == 0) {
      return 0;
    } else {
      int count = 0;
      for (Iterator i = values().iterator(); i.hasNext();) {
        Map map = (Map)i.next();
        count += map.size();
      }
      return count;
    }
  }

  // return an all values iterator
  public Iterator allValues() {
    return new LeafIterator(this);
  }

  // clear all values in the lowest level map 
  public void clearValues() {
    // Only the inner maps are emptied; their entries in the outer map stay, so later gets reuse
    // them.
    for (Iterator i = values().iterator(); i.hasNext();) {
      Map map = (Map) i.next();
      map.clear();
    }
  }

  /**
   * True when there are no inner maps or every inner map is empty, as after clearValues.
   */
  public boolean isEmpty() {
    if (super.isEmpty()) return true;
    for (Iterator i = values().iterator(); i.hasNext();) {
      Map map = (Map)i.next();
      if (!map.isEmpty()) return false;
    }
    return true;
  }

  /**
   * Walks the values of every inner map in turn, skipping empty inner maps.
   */
  class LeafIterator implements Iterator {
    Iterator itrOverMaps;
    Iterator itrOverValues;
    
    public LeafIterator(Map map) {
      itrOverMaps = map.values().iterator();
      if (itrOverMaps.hasNext()) {
        // start with the values of the first map
        itrOverValues = ((Map) itrOverMaps.next()).values().iterator();
      } else {
        // With no inner maps, hasNext always reports false.
        itrOverValues = null;
      }
    }
    
    public Object next() {
      if (hasNext() == false) {
        throw new NoSuchElementException("No more elements");
      }
      return itrOverValues.next();
    }
  
    public boolean hasNext() {
      if (itrOverValues == null) {    // no elements
        return false;
      }
      // Skips over any run of empty inner maps until a value is found or the maps run out.
      while ((!itrOverValues.hasNext()) && (itrOverMaps.hasNext())) {
        // go to next Map and start iterating over its values
        itrOverValues = ((Map) itrOverMaps.next()).values().iterator();
      }
      return itrOverValues.hasNext();
    }
  
    // throw UnsupportedOperation Exception
    public void remove() {
      // Removal is not offered.
      throw new UnsupportedOperationException("remove on LeafIterator not implemented");
    }
  
  }

  
  /**
   * Builds testN entries, each under its own outer key, then checks size, full iteration,
   * clearValues and isEmpty.
   */
  public static void main(String[] args) {
    LazyMapMap testMap = new LazyMapMap() {
        public Object createNew(Object keyO1, Object keyO2, Object[] params) {
          String s = (String)keyO1;
          Integer i = (Integer)keyO2;
          return new TestObject(s, i);
        }
    };
    
    int testN = 10000;
    if (args.length > 0) {
      testN = Integer.parseInt(args[0]);
    }

    for (int i=0; i<testN; i++) {
      // Keys "i" and i give one inner map per entry, each holding one value.
      TestObject to = (TestObject)testMap.get(""+i, new Integer(i), null);
      System.err.print("Created object "+to+"\r");
    }
    System.err.println("testMap created successfully with "+testN+" elements");

    // test size() calculation
    if (testMap.size() != testN) {
      throw new RuntimeException("Test FAILED: testMap.size() != 100");
    }
    System.err.println("size() test PASSED");

    // test all value iterator()
    boolean[] visit = new boolean[testN];  // all false initially
    Iterator i = testMap.allValues();
    while (i.hasNext()) {
      TestObject to = (TestObject)i.next();
      System.err.print("found element "+to+"\r");
      // The int field indexes visit, so every value must lie in 0..testN-1.
      visit[to.i] = true;
    }
    System.err.println();
    for (int j=0; j<visit.length; j++) {
      if (!visit[j]) {
        throw new RuntimeException("TestFailed: Entry "+j+" was not visited during iteration");
      }
    }
    System.err.println("iterator() test PASSED");

    // test clear
    testMap.clearValues();
    if (testMap.size() > 0) {
      throw new RuntimeException("Test FAILED: testMap.size() after clearing != 0");
    }
    System.err.println("clearValues() test PASSED");

    if (!testMap.isEmpty()) {
      throw new RuntimeException("Test FAILED: isEmpty() returns false when there are no entries");
    }
    System.err.println("isEmpty() test PASSED");

    System.err.println("TEST SUCCESSFUL");
  }
}
