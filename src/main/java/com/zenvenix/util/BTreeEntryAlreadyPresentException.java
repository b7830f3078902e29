package com.zenvenix.util;

import com.zenvenix.ObjectStoreException;

/**
 * This exception is thrown from an operation that would store an entry having
 * a duplicate key into a BTree that was not specifically declared as having
 * duplicate keys.
 */
public class BTreeEntryAlreadyPresentException extends ObjectStoreException {

  /**
   * The message is fixed, so it does not include the offending key.
   */
  public BTreeEntryAlreadyPresentException() {
    super("The B-tree entry was already present");
  }
}
