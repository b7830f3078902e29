/*
 * Gives the bulk Collection operations to a subclass that supplies size, iterator, contains and
 * remove. Each bulk method loops over an iterator and calls those single-element methods. add
 * always throws, so adding works only where a subclass overrides it.
 */
package com.zenvenix.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
 * This abstract class provides a skeletal implementation of the Collection interface,
 * to minimize the effort required to implement this interface.
 **/
abstract class OSAbstractCollection implements Collection {
  public boolean isEmpty() {
    return size() == 0;
  }
  public Object[] toArray() {
    Object[] array = new Object[size()];
    Iterator e = iterator();
    int i = 0;
    while (e.hasNext()) {
      array[i++] = e.next();
    }
    return array;
  }
  /**
   * The iterator must yield exactly size() elements, or this throws. With a 5-slot array and size
   * 3, slots 0 to 2 get the elements, slot 3 becomes null as an end marker, and slot 4 is left as
   * it was.
   */
  public Object[] toArray(Object[] array) {
    int s = size();
    if (array.length < s) {
      Class k = array.getClass().getComponentType();
      array = (Object[])Array.newInstance(k, s);
    }
    Iterator e = iterator();
    for (int i=0; i<s; i++) {
      array[i] = e.next();
    }
    if (array.length > s) {
      array[s] = null;
    }
    return array;
  }
  public boolean containsAll(Collection c) {
    for (Iterator e = c.iterator(); e.hasNext();) {
      if (!contains(e.next())) {
        return false;
      }
    }
    return true;
  }
  public boolean addAll(Collection c) {
    if (!c.isEmpty()) {
      boolean flag = false;
      for (Iterator e = c.iterator(); e.hasNext();) {
        flag = add(e.next());
      }
      return flag;
    } else {
      return false;
    }
  }
  public boolean removeAll(Collection c) {
    if (!c.isEmpty()) {
      boolean flag = false;
      for (Iterator e = c.iterator(); e.hasNext();) {
        flag = remove(e.next()) || flag;
      }
      return flag;
    } else {
      return false;
    }
  }
  /**
   * Removing goes through the collection's own iterator, so that iterator must support remove.
   */
  public boolean retainAll(Collection c) {
    boolean flag = false;
    Iterator e = iterator();
    while (e.hasNext()) {
      if (!c.contains(e.next())) {
        flag = true;
        e.remove();
      }
    }
    return flag;
  }
  public boolean add(Object o) {
    throw new UnsupportedOperationException();
  }
}
