package com.zenvenix.util;

/**
 * The exception is thrown when duplicate keys detected
 * in attempt to create a unique index
 */
public class DuplicateIndexException extends IndexException {
  public DuplicateIndexException(String msg) { super(msg); }
}
