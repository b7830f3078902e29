package com.zenvenix.util;

/**
 * The exception is thrown when key already exists
 * in attempt to insert it into a unique index
 */
public class DuplicateKeyException 
  extends IllegalArgumentException {
  /**
   * Unchecked, as a subclass of IllegalArgumentException, so callers need not declare it.
   */
  public DuplicateKeyException(String msg) { super(msg); }
}
