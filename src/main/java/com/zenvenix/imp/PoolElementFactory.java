/*
 * Supplies new elements when Pool.get finds its size class empty.
 */
package com.zenvenix.imp;

public interface PoolElementFactory {
  PoolElement createObject(Object aux);
}
