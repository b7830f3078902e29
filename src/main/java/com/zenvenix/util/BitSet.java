package com.zenvenix.util;

import java.io.Serializable;

/**
 * Objects of bit set can hold bit values.
 * Very similar to java.util.BitSet, but with length()
 * method to get logical length
 */
public class BitSet implements Cloneable, Serializable {
  /**
   * Serial version UID
   */
  static final long serialVersionUID = 2791362315121771548L;

  /**
   * logicalSize is the highest index ever passed to set or clear, not the highest set bit.
   * Clearing never lowers it.
   */
  private java.util.BitSet bitSet = null;
  private int logicalSize = 0;

  /**
   * Creates an object of bit set of zero initial size
   */
  public BitSet() {
    bitSet = new java.util.BitSet();
    logicalSize = 0;
  }

  /**
   * Creates an object of bit set of specified intial size
   * @param       nbits
   */
  public BitSet(int nbits) {
    // nbits is only a capacity hint and leaves the logical size at 0. A negative value throws from
    // java.util.BitSet.
    bitSet = new java.util.BitSet(nbits);
    logicalSize = 0;
  }

  /**
   * Sets bit specified by an index. Adjusts logical size if needed
   * @param       bitIndex
   */
  public void set(int bitIndex) {
    bitSet.set(bitIndex);
    // The size is an index, not a count: set(5) gives length 5, and set(0) leaves it at 0, the
    // same as an empty set.
    if (bitIndex > logicalSize) {
      logicalSize = bitIndex;
    }
  }

  /**
   * Clears bit specified by an index. Adjusts logical size if needed
   * @param       bitIndex
   */
  public void clear(int bitIndex) {
    bitSet.clear(bitIndex);
    if (bitIndex > logicalSize) {
      logicalSize = bitIndex;
    }
  }

  /**
   * Returns a boolean value of the bit specified by an index
   * @param       bitIndex
   */
  public boolean get(int bitIndex) {
    return bitSet.get(bitIndex);
  }

  /**
   * Performs the logical AND of this target bit set with the argument bitSet.
   * This bit set is modified so that each of its bits has the value true
   * if and only if it both initially had the value true and the corresponding
   * bit in the bit set argument is also true.
   * @param       bitSet
   */
  public void and(BitSet bitSet) {
    // Takes the maximum even for AND, although AND can only clear bits.
    logicalSize = Math.max(logicalSize, bitSet.logicalSize);
    this.bitSet.and(bitSet.bitSet);
  }

  /**
   * Performs the logical OR of this bit set with the bit set argument.
   * This bit set is modified so that a bit in it has the value true
   * if and only if it either already had the value true or the corresponding
   * bit in the bit set argument has the value true.
   * @param       bitSet
   */
  public void or(BitSet bitSet) {
    logicalSize = Math.max(logicalSize, bitSet.logicalSize);
    this.bitSet.or(bitSet.bitSet);
  }

  /**
   * Performs the logical XOR of this bit set with the bit set argument.
   * This bit set is modified so that a bit in it has the value true
   * if and only if one or the other but not both initially had the value true.
   * @param       bitSet
   */
  public void xor(BitSet bitSet) {
    logicalSize = Math.max(logicalSize, bitSet.logicalSize);
    this.bitSet.xor(bitSet.bitSet);
  }

  /**
   * Returns the "logical size" of this bit set: the highest index ever
   * passed to set or clear (or merged in from another bit set).
   * Returns zero if no such index exceeded zero.
   */
  public int length() {
    return logicalSize;
  }
  
      /**
     * Returns the number of bits of space actually in use by this
     * <code>BitSet</code> to represent bit values.
     * The maximum element in the set is the size - 1st element.
     *
     * @return  the number of bits currently in this bit set.
     */
    public int size() {
	return bitSet.size();
    }

  /**
   * Copies the inner set so the clone and this object change independently.
   */
  public Object clone() {
    BitSet clone = new BitSet();
    clone.bitSet = (java.util.BitSet)this.bitSet.clone();
    clone.logicalSize = this.logicalSize;
    return clone;
  }

  /**
   * Verify whether this object inner state matches other object inner state
   * @return       true if objects are equal
   *               false if objects are not equal
   */
  public boolean equals(Object f) {
    // Compares bits only; two sets with different logical sizes can still be equal.
    if (f instanceof BitSet) {
      return bitSet.equals(((BitSet)f).bitSet);
    } else {
      return false;
    }
  }
}
