package com.zenvenix.util;

import com.zenvenix.imp.ByteIterator;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ReferenceType;

import java.util.NoSuchElementException;

/**
 * Various static methods for dealing with the various kinds of key type that can be supported by maps.
 **/
public class MapKeys {

  /**
   * Reference key types occupy 10..13, just above ReferenceKey.
   */
  static final boolean isReferenceType(int t) {
    return t > ReferenceKey && t <= ReferenceKeyEnd;
  }

  static final ReferenceType getReferenceType(int key) {
    // Subtracting ReferenceKey recovers the enumerated reference type, so key 10 maps to value 1.
    return ReferenceType.getReferenceType(key - ReferenceKey);
  }

  /**
   * The type of key known as a boolean.
   **/
  static final int BooleanKey = 1;
  /**
   * The type of key known as a character.
   **/
  static final int CharacterKey = 2;
  /**
   * The type of key known as an integer.
   **/
  static final int IntegerKey = 3;
  /**
   * The type of key known as a float.
   **/
  static final int FloatKey = 4;
  /**
   * The type of key known as a long.
   **/
  static final int LongKey = 5;
  /**
   * The type of key known as a double.
   **/
  static final int DoubleKey = 6;
  /**
   * The type of key known as a string.
   **/
  static final int StringKey = 7;
  /**
   * The type of key known as a byte array.
   **/
  static final int ByteArrayKey = 8;
  /**
   * The type of key known as a reference.
   **/
  static final int ReferenceKey = 9;
  static final int ReferenceKeyEnd = 13;

  /**
   * Check what type of key is being used, given a class object.
   **/
  public static int keyType(Class keyClass, ObjectManager objectManager) {
    if (keyClass == Boolean.TYPE || keyClass == Boolean.class) {
      return BooleanKey;
    }
    if (keyClass == Character.TYPE || keyClass == Character.class) {
      return CharacterKey;
    }
    // Byte and short keys share the int encoding.
    if (keyClass == Byte.TYPE || keyClass == Short.TYPE || keyClass == Integer.TYPE ||
	keyClass == Byte.class || keyClass == Short.class || keyClass == Integer.class) {
      return IntegerKey;
    }
    if (keyClass == Long.TYPE || keyClass == Long.class) {
      return LongKey;
    }
    if (keyClass == Float.TYPE || keyClass == Float.class) {
      return FloatKey;
    }
    if (keyClass == Double.TYPE || keyClass == Double.class) {
      return DoubleKey;
    }
    if (keyClass == String.class) {
      return StringKey;
    }
    if (keyClass == byte[].class) {
      return ByteArrayKey;
    }
    // Any other class is a reference key, encoded as ReferenceKey plus the reference type's
    // enumerated value.
    return ReferenceKey + ReferenceType.getKeyReferenceType().getEnumeratedValue();
  }

  /**
   * Check the size of keys on a Map, given the key type.
   **/
  public static int keySize(int keyType) {
    switch (keyType) {
      case BooleanKey     : 
      case CharacterKey   :
      case IntegerKey     :
      // Boolean and char keys also take 4 bytes.
      case FloatKey       : return 4;
      case LongKey        : 
      case DoubleKey      : return 8;
      case StringKey      :
      // Variable-length keys report a fixed 28-byte slot.
      case ByteArrayKey   : return 28;
      default: {
        if (isReferenceType(keyType)) {
	  return getReferenceType(keyType).size();
	}
        else {
          throw new IllegalArgumentException("Unknown key class: "+keyType);
        }
      }
    }
  }

  static boolean fixedSizeKeys(int keyType) {
    switch (keyType) {
      case BooleanKey     : 
      case CharacterKey   :
      case IntegerKey     :
      case FloatKey       :
      case LongKey        : 
      case DoubleKey      : return true;
      case StringKey      : return false;
      case ByteArrayKey   : return false;
      default: {
        if (isReferenceType(keyType)) {
	  return true;
	}
        else {
          throw new IllegalArgumentException("Unknown key class: "+keyType);
        }
      }
    }
  }

  /**
   * Convert an integer to a byte array; could be part of Java!
   **/
  public static byte[] intToByteArray(int i, byte[] buffer) {
    // Flipping the sign bit makes unsigned byte order match signed order: -1 becomes 0x7FFFFFFF
    // and 0 becomes 0x80000000.
    i = i ^ 0x80000000;
    // A buffer that is null or too short is replaced, so callers must use the returned array.
    if (buffer == null || buffer.length < 4) {
      buffer = new byte[4];
    }
    buffer[0] = (byte)(i >>> 24);
    buffer[1] = (byte)(i >>> 16);
    buffer[2] = (byte)(i >>> 8 );
    buffer[3] = (byte)(i);
    return buffer;
  }

  /**
   * Convert a long integer to a byte array; could be part of Java!
   **/
  public static byte[] longToByteArray(long i, byte[] buffer) {
    // Same sign-bit flip as for int, over 64 bits.
    i = i ^ 0x8000000000000000L;
    if (buffer == null || buffer.length < 8) {
      buffer = new byte[8];
    }
    buffer[0] = (byte)(i >>> 56);
    buffer[1] = (byte)(i >>> 48);
    buffer[2] = (byte)(i >>> 40);
    buffer[3] = (byte)(i >>> 32);
    buffer[4] = (byte)(i >>> 24);
    buffer[5] = (byte)(i >>> 16);
    buffer[6] = (byte)(i >>> 8 );
    buffer[7] = (byte)(i);
    return buffer;
  }

  /**
   * Convert a float to a byte array; could be part of Java!
   **/
  public static byte[] floatToByteArray(float i, byte[] buffer) {
    if (buffer == null || buffer.length < 4) {
      buffer = new byte[4];
    }
    // NaN has no place in the ordering and is rejected.
    if (Float.isNaN(i)) {
      throw new IllegalArgumentException("Illegal floating point key (NaN) passed to MapKeys.floatToByteArray");
    }
    int floatBytes;
    // A positive value is stored as the bits of its negation, sign bit set; a negative value is
    // stored with all bits inverted.
    if (i > 0) {
      floatBytes = Float.floatToIntBits(-i);
    } else if (i < 0) {
      floatBytes = ~Float.floatToIntBits(i);
    } else {
      // Both zeros encode as -0.0, so 0.0 and -0.0 give the same key.
      floatBytes = Float.floatToIntBits(-0.0f);
    }
    buffer[0] = (byte)(floatBytes >>> 24);
    buffer[1] = (byte)(floatBytes >>> 16);
    buffer[2] = (byte)(floatBytes >>> 8 );
    buffer[3] = (byte)(floatBytes);
    return buffer;
  }

  /**
   * Convert a double to a byte array; could be part of Java!
   **/
  public static byte[] doubleToByteArray(double i, byte[] buffer) {
    if (buffer == null || buffer.length < 8) {
      buffer = new byte[8];
    }
    if (Double.isNaN(i)) {
      throw new IllegalArgumentException("Illegal floating point key (NaN) passed to OSMapKeys.doubleToByteArray");
    }
    long floatBytes;
    if (i > 0) {
      // Same ordering scheme as floatToByteArray, over 64 bits.
      floatBytes = Double.doubleToLongBits(-i);
    } else if (i < 0) {
      floatBytes = ~Double.doubleToLongBits(i);
    } else {
      floatBytes = Double.doubleToLongBits(-0.0);
    }
    buffer[0] = (byte)(floatBytes >>> 56);
    buffer[1] = (byte)(floatBytes >>> 48);
    buffer[2] = (byte)(floatBytes >>> 40);
    buffer[3] = (byte)(floatBytes >>> 32);
    buffer[4] = (byte)(floatBytes >>> 24);
    buffer[5] = (byte)(floatBytes >>> 16);
    buffer[6] = (byte)(floatBytes >>> 8 );
    buffer[7] = (byte)(floatBytes);
    return buffer;
  }

  
  /**
   * Convert the first len chars of the given array to UTF-8 bytes,
   * preceded by a marker byte of 1. A null array yields no marker.
   * Any bytes of the buffer beyond the encoded string are zeroed.
   * @param buffer    A byte array to fill, or null to create one of the minimum size.
   * @return  A byte array containing the marker and the encoded chars.
   **/
  public static byte[] stringToByteArray(char[] name, int len, byte[] buffer) {
    // One marker byte precedes the UTF-8 data; a null array needs 0 bytes and writes no marker.
    int strBtes = name == null ? 0 : ObjectAccess.UTF8Length(name, len) + 1;
    if (buffer == null || buffer.length < strBtes) {
      buffer = new byte[strBtes];
    }
    // zero the trailing bytes
    if (buffer.length > strBtes) {
      // Zeroing the tail keeps a reused buffer from leaking bytes of an older, longer key.
      for (int i=strBtes; i<buffer.length; i++) {
        buffer[i] = 0;
      }
    }
    if (name != null) {
      ObjectAccess.encodeString(buffer, 1, name, len);
      buffer[0] = 1; // sign it
    }
    return buffer;
  }

  /**
   * Convert a byte array of length Key.Size back to an int.
   * Does not check length of array - that would be too expensive.
   * ByteArray i/p would be length Key.Size
   **/
  public static int byteArrayToInt(byte[] keyBuffer) {
    // Byte 0 is sign-extended without a mask; its high bits are set only when bit 7 is, and they
    // land in bits 24..31 anyway.
    int i = (keyBuffer[0] << 24) |
      ((keyBuffer[1] & 0xff)  << 16) |
      ((keyBuffer[2] & 0xff)  << 8) |
      (keyBuffer[3] & 0xff);
    // Undoes the sign-bit flip made by intToByteArray.
    i = i ^ 0x80000000;
    return i;
  }

  /**
   * Convert a byte array of length Key.Size back to a long.
   * Does not check length of array - that would be too expensive.
   * ByteArray i/p would be length Key.Size
   **/
  public static long byteArrayToLong(byte[] keyBuffer) {
    // Bytes 5 and 6 are shifted as int; their results stay below bit 31, so they widen without
    // sign extension.
    long i = (((long) keyBuffer[0]) << 56) |
      (((long) (keyBuffer[1] & 0xff))  << 48) |
      (((long) (keyBuffer[2] & 0xff))  << 40) |
      (((long) (keyBuffer[3] & 0xff))  << 32) |
      (((long) (keyBuffer[4] & 0xff))  << 24) |
      ((keyBuffer[5] & 0xff)  << 16) |
      ((keyBuffer[6] & 0xff)  << 8) |
      (keyBuffer[7] & 0xff);
    i = i ^ 0x8000000000000000L;
    return i;
  }

  /**
   * Convert a byte array of length Key.Size back to a float.
   * Does not check length of array - that would be too expensive.
   * ByteArray i/p would be length Key.Size
   **/
  public static float byteArrayToFloat(byte[] keyBuffer) {
    // A set high bit marks a stored positive value; negating its bits restores it.
    if ((keyBuffer[0] & 0x80) != 0) {
      return -Float.intBitsToFloat(
        ((keyBuffer[0] & 0xff) << 24) |
        ((keyBuffer[1] & 0xff) << 16) |
        ((keyBuffer[2] & 0xff) << 8) |
        (keyBuffer[3] & 0xff));
    } else {
      // A clear high bit marks a negative value stored inverted; inverting again restores it.
      return Float.intBitsToFloat(
        ((~keyBuffer[0] & 0xff) << 24) |
        ((~keyBuffer[1] & 0xff) << 16) |
        ((~keyBuffer[2] & 0xff) << 8) |
        (~keyBuffer[3] & 0xff));
    }
  }

  /**
   * Convert a byte array of length Key.Size back to a double.
   * Does not check length of array - that would be too expensive.
   * ByteArray i/p would be length Key.Size
   **/
  public static double byteArrayToDouble(byte[] keyBuffer) {
    if ((keyBuffer[0] & 0x80) != 0) {
      return -Double.longBitsToDouble(
        ((long) (keyBuffer[0] & 0xff)) << 56 |
        ((long) (keyBuffer[1] & 0xff)) << 48 |
        ((long) (keyBuffer[2] & 0xff)) << 40 |
        ((long) (keyBuffer[3] & 0xff)) << 32 |
        ((long) (keyBuffer[4] & 0xff)) << 24 |
        ((long) (keyBuffer[5] & 0xff)) << 16 |
        ((long) (keyBuffer[6] & 0xff)) << 8 |
        (long) (keyBuffer[7] & 0xff));
    } else {
      return Double.longBitsToDouble(
        ((long) (~keyBuffer[0] & 0xff)) << 56 |
        ((long) (~keyBuffer[1] & 0xff)) << 48 |
        ((long) (~keyBuffer[2] & 0xff)) << 40 |
        ((long) (~keyBuffer[3] & 0xff)) << 32 |
        ((long) (~keyBuffer[4] & 0xff)) << 24 |
        ((long) (~keyBuffer[5] & 0xff)) << 16 |
        ((long) (~keyBuffer[6] & 0xff)) << 8 |
        (long) (~keyBuffer[7] & 0xff));
    }
  }

  public static String byteArrayToString(byte[] keyBuffer, char[] buffer) {
    // count bytes until null (zero)
    int len = keyBuffer.length;
    int uniLen = 0;
    for (uniLen = 0; uniLen < len && keyBuffer[uniLen] != 0; uniLen++);
    // A zero first byte means a null string; otherwise decoding starts after the marker byte, for
    // uniLen - 1 bytes.
    return uniLen == 0 ? null : ObjectAccess.decodeString(keyBuffer, 1, uniLen - 1, buffer);
  }

  /**
   * Yields the chars of an encoded string key straight from a byte iterator.
   */
  static final class ByteToCharIterator extends CharIterator {

    private ByteIterator bytes;

    private char next;

    private boolean hasNext;

    private boolean isNull;

    ByteToCharIterator(ByteIterator bytes) {
      this.reset(bytes);
    }

    /**
     * The first advance consumes the marker byte; running out there makes the key null.
     */
    public void reset(ByteIterator b) {
      this.bytes = b;
      this.isNull = false;
      this.advance();
      if (this.hasNext) {
	this.advance();
      }
      else {
	this.isNull = true;
      }
    }

    public boolean hasNext() {
      return this.hasNext;
    }

    public char next() {
      if (!this.hasNext) {
	throw new NoSuchElementException();
      }
      char result = this.next;
      this.advance();
      return result;
    }

    public boolean isNull() {
      return this.isNull;
    }

    private void advance() {
      try {
	this.next = ObjectAccess.decodeUTF8Bytes(this.bytes);
	// A zero char ends the string, matching the zero padding in stringToByteArray.
	this.hasNext = this.next != '\0';
      }
      catch (NoSuchElementException ex) {
	// Running out of bytes also ends iteration.
	this.hasNext = false;
      }
    }

  }

}
