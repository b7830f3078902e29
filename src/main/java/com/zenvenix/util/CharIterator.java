package com.zenvenix.util;

/**
 * Iterates over a sequence of chars.
 */
abstract public class CharIterator {
  public abstract boolean hasNext();
  public abstract char next();
  public abstract boolean isNull();
}
