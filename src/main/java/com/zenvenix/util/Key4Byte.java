/*
 * Fixed-size key type whose keys take four bytes inline.
 */
package com.zenvenix.util;

public class Key4Byte extends KeyFixedSizeType {

  private static final int SIZE = 4;

  protected Key4Byte(int enumVal) {
    super(enumVal);
  }

  public int size() { return SIZE; }
};
