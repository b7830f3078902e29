/*
 * Variable-size key type that uses REF_4BYTE_LOCAL overflow references; its inline prefix length
 * is fixed once, from the B-tree page size.
 */
package com.zenvenix.util;

import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.ReferenceType;

public class KeyVariable4ByteRef extends KeyVariableSizeType {
  
  /**
   * Only page sizes of 4096 and 8192 are accepted; any other size throws, so class initialization
   * fails, and with it KeyType's.
   */
  private static int computeFixedSize() {
    switch (BTreeImpl.PAGE_SIZE) {
    case 1 << 12 : return 23; 
    case 1 << 13 : return 55;
    default : 
      throw new FatalInternalException("Illegal page size " + BTreeImpl.PAGE_SIZE);
    
    }
  }
  
  private final static int FIXED_SIZE = computeFixedSize();
  
  public KeyVariable4ByteRef(int enumVal) {
    super(enumVal);
  }
  
  public ReferenceType REFTYPE() { return ReferenceType.REF_4BYTE_LOCAL; }

  public int fixedSize() { return FIXED_SIZE; }
  
}
