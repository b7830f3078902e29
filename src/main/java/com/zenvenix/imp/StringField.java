/*
 * Models a String field in a class schema that can be switched to an embedded form with a fixed
 * maximum length. makeEmbedded validates the requested length, then records the flag and the
 * bound, and encode uses them to write an embedded declaration in place of the inherited Field
 * encoding.
 */
package com.zenvenix.imp;

public class StringField extends Field {

  private boolean isEmbeddedField = false;
  /**
   * Set only by makeEmbedded; it stays 0 for a field that was never made embedded.
   */
  private int maxEmbeddedLength;

  // Upper bound on the maximum length of an embedded String.

  public final static int MAX_LENGTH = 0x7fff;

  public StringField(String name) {
    super(name, (byte) 9);
  }

  /**
   * Write the schema file encoding of the declaration for this
   * primitive field.
   */
  public void encode(StringBuffer output, boolean nonAnsiTypes) {
    if (isEmbeddedField) {
      output.append('M').append(this.name).append(';');
      // The written bound is one more than the maximum length: a maximum of 20 gives "E[21]l".
      output.append("E[" + (maxEmbeddedLength + 1) + "]l");
    } else {
      super.encode(output, nonAnsiTypes);
    }
  }

  public int getMaxEmbeddedLength() {
    return this.maxEmbeddedLength;
  }

  public com.zenvenix.Field makeEmbedded(int maxEmbeddedLength) {
    if (maxEmbeddedLength <= 0) {
      throw new IllegalArgumentException(
        "The embedded String field \"" + this.name + "\"" +
          " must have a positive maximum length, not:" + maxEmbeddedLength);
    }
    // An indexable field is refused here, and this check runs before any field of this object is
    // changed.
    if (isIndexable()) {
      throw new IllegalArgumentException(
        "The embedded String field \"" + this.name + "\" cannot also " +
        "be indexable.");
    }
    this.isEmbeddedField = true;

    if (maxEmbeddedLength > MAX_LENGTH) {
      throw new IllegalArgumentException("string length:" +
        maxEmbeddedLength + " exceeds maximum:" + (MAX_LENGTH) +
        " for an embedded string.");
    }

    this.maxEmbeddedLength = maxEmbeddedLength;
    return this;
  }

  public final boolean isEmbedded() {
    return this.isEmbeddedField;
  }
}
