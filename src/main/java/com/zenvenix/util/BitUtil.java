/*
 * Reads and writes booleans, chars, shorts, a 10-bit field, 3-byte and 4-byte ints and longs in a
 * byte array at a given offset, most significant byte first. Each put has a matching get that
 * returns the same value for values in range. Offsets are not checked here, so a position too near
 * the end throws ArrayIndexOutOfBoundsException.
 */
package com.zenvenix.util;

final
class BitUtil {

  /**
   * Any non-zero byte reads as true; putBoolean writes only 1 or 0.
   */
  static boolean getBoolean(byte[] buf, int pos) {
    return buf[pos] != 0;
  }

  static char getChar(byte[] buf, int pos) {
    final int shift0 = 8;
    final int shift1 = 0;
    return (char) (
      ((buf[pos + 1] & 0xff) << shift1) +
      ((buf[pos + 0] & 0xff) << shift0));
  }

  /**
   * Bits 8 and 9 come from the two low bits of buf[pos] and bits 0 to 7 from buf[pos+1]. The upper
   * six bits of buf[pos] are ignored, so they can hold other data. Example: bytes 0xFD, 0x10 give
   * (0x01 << 8) + 0x10 = 272.
   */
  static short getShort10Bits(byte[] buf, int pos) {
    // Only the 10 least significant bits are handled as an integer.
    final int shift0 = 8;
    final int shift1 = 0;
    final short mask0 = 0x03;
    return (short) (
      ((buf[pos + 1] & 0xff)    << shift1) +
      ((buf[pos + 0] & mask0)   << shift0));
  }

  /**
   * Each byte is masked to 0 to 255 before shifting, which stops sign extension. The sum is then
   * narrowed, so bytes 0xFF, 0xFF give 65535, which becomes -1.
   */
  static short getShort(byte[] buf, int pos) {
    final int shift0 = 8;
    final int shift1 = 0;
    return (short) (
      ((buf[pos + 1] & 0xff)    << shift1) +
      ((buf[pos + 0] & 0xff)    << shift0));
  }

  static int getInt(byte[] buf, int pos) {
    final int shift0 = 24;
    final int shift1 = 16;
    final int shift2 = 8;
    final int shift3 = 0;
    return 
      ((buf[pos + 3] & 0xff) << shift3) +
      ((buf[pos + 2] & 0xff) << shift2) +
      ((buf[pos + 1] & 0xff) << shift1) +
      ((buf[pos + 0] & 0xff) << shift0);
  }

  static final int MAX_3BYTES_INT = 0x00FFFFFF;
  
  /**
   * Gives an unsigned result from 0 to MAX_3BYTES_INT; for example, bytes 0x12, 0x34, 0x56 give
   * 0x123456.
   */
  static int getInt3Bytes(byte[] buf, int pos) {
    final int shift0 = 16;
    final int shift1 = 8;
    final int shift2 = 0;
    return 
      ((buf[pos + 2] & 0xff) << shift2) +
      ((buf[pos + 1] & 0xff) << shift1) +
      ((buf[pos + 0] & 0xff) << shift0);
  }

  /**
   * The 0xFFL mask makes each byte a long before shifting; with an int mask, a shift of 56 would
   * act as 56 mod 32 = 24.
   */
  static long getLong(byte[] buf, int pos) {
    final int shift0 = 56;
    final int shift1 = 48;
    final int shift2 = 40;
    final int shift3 = 32;
    final int shift4 = 24;
    final int shift5 = 16;
    final int shift6 = 8;
    final int shift7 = 0;
    return
      ((buf[pos + 7] & 0xFFL) << shift7) +
      ((buf[pos + 6] & 0xFFL) << shift6) +
      ((buf[pos + 5] & 0xFFL) << shift5) +
      ((buf[pos + 4] & 0xFFL) << shift4) +
      ((buf[pos + 3] & 0xFFL) << shift3) +
      ((buf[pos + 2] & 0xFFL) << shift2) +
      ((buf[pos + 1] & 0xFFL) << shift1) +
      ((buf[pos + 0] & 0xFFL) << shift0);
  }

  static void putBoolean(byte[] buf, int pos, boolean val) {
    buf[pos] = (byte) (val ? 1 : 0);
  }

  static void putChar(byte[] buf, int pos, char val) {
    final int shift0 = 8;
    final int shift1 = 0;
    buf[pos + 1] = (byte) (val >>> shift1);
    buf[pos + 0] = (byte) (val >>> shift0);
  }

  /**
   * Writes the low byte whole, then clears and replaces only the two low bits of buf[pos], keeping
   * its upper six bits. Values 0 to 1023 fit; 1024 gives a high part of 4, which exceeds 0x03 and
   * throws Error.
   */
  static void putShort10Bits(byte[] buf, int pos, short val) {
    // Only keep the 10 least significant bits.
    final int shift0 = 8;
    final int shift1 = 0;
    buf[pos + 1] = (byte) (val >>> shift1);
    byte aux = (byte) (val >>> shift0);
    if(aux > 0x03) throw new Error(val + " is too large");
    buf[pos + 0] &= ~0x03;
    buf[pos + 0] |= aux;
  }

  static void putShort(byte[] buf, int pos, short val) {
    final int shift0 = 8;
    final int shift1 = 0;
    buf[pos + 1] = (byte) (val >>> shift1);
    buf[pos + 0] = (byte) (val >>> shift0);
  }

  /**
   * Each unsigned shift followed by a byte cast keeps eight bits, so 0x12345678 is stored as 0x12,
   * 0x34, 0x56, 0x78.
   */
  static void putInt(byte[] buf, int pos, int val) {
    final int shift0 = 24;
    final int shift1 = 16;
    final int shift2 = 8;
    final int shift3 = 0;
    buf[pos + 3] = (byte) (val >>> shift3);
    buf[pos + 2] = (byte) (val >>> shift2);
    buf[pos + 1] = (byte) (val >>> shift1);
    buf[pos + 0] = (byte) (val >>> shift0);
  }

  /**
   * Values above 0xFFFFFF are rejected with IllegalArgumentException before any byte is written.
   */
  static void putInt3Bytes(byte[] buf, int pos, int val) {
    if(val > MAX_3BYTES_INT) throw new IllegalArgumentException
      ("The maximum 3 bytes integer is " + MAX_3BYTES_INT);
    final int shift0 = 16;
    final int shift1 = 8;
    final int shift2 = 0;
    buf[pos + 2] = (byte) (val >>> shift2);
    buf[pos + 1] = (byte) (val >>> shift1);
    buf[pos + 0] = (byte) (val >>> shift0);
  }

  static void putLong(byte[] buf, int pos, long val) {
    final int shift0 = 56;
    final int shift1 = 48;
    final int shift2 = 40;
    final int shift3 = 32;
    final int shift4 = 24;
    final int shift5 = 16;
    final int shift6 = 8;
    final int shift7 = 0;
    buf[pos + 7] = (byte) (val >>> shift7);
    buf[pos + 6] = (byte) (val >>> shift6);
    buf[pos + 5] = (byte) (val >>> shift5);
    buf[pos + 4] = (byte) (val >>> shift4);
    buf[pos + 3] = (byte) (val >>> shift3);
    buf[pos + 2] = (byte) (val >>> shift2);
    buf[pos + 1] = (byte) (val >>> shift1);
    buf[pos + 0] = (byte) (val >>> shift0);
  }
}
