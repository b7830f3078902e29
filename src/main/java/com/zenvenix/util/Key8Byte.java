/*
 * Fixed-size key type whose keys take eight bytes inline.
 */
package com.zenvenix.util;

public class Key8Byte extends KeyFixedSizeType {

  private static final int SIZE = 8;

  protected Key8Byte(int enumVal) {
    super(enumVal);
  }

  public int size() {return SIZE;}
};
