package com.zenvenix.util;

import com.zenvenix.ObjectStoreException;

/**
 * This exception is thrown from an operation that tries to find an element in
 * a BTree and was unable to do so.<p>
 *
 */

public class BTreeEntryNotFoundException extends ObjectStoreException {
  /**
   * The message is fixed and does not name the key that was looked for.
   */
  public BTreeEntryNotFoundException() {
    super("The B-tree entry was not found");
  }

}
