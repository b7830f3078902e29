/*
 * Reads and writes booleans, chars, shorts, ints, 3-byte ints and longs in a byte array at a given
 * offset, most significant byte first (big-endian), so each put method pairs with the get of the
 * same width. Only Java's own array index checks guard the offsets.
 */
package com.bradetec.mtstorage.impl;

/* package */ final class BitUtil
{
    static final int MAX_3BYTES_INT = 0x00ffffff;

    /**
     * Any nonzero byte reads as true; putBoolean writes only 1 or 0.
     */
    static boolean getBoolean( byte[] array, int offset )
    { return array[offset] == 0 ? false : true; }

    static char getChar( byte[] array, int offset )
    {
        return (char) (((array[offset+1] & 0xff) << 0) +
                       ((array[offset+0] & 0xff) << 8));
    }

    /**
     * Uses just the low 2 bits of the first byte plus the whole second byte, giving 0 to 1023;
     * bytes 0xFD 0x10 read as 0x110 = 272, and the upper 6 bits of the first byte are ignored.
     */
    static short getShort10Bits( byte[] array, int offset )
    {
        return (short) (((array[offset+1] & 0xff) << 0) +
                        ((array[offset+0] & 0x03) << 8));
    }

    /**
     * The cast makes the result signed: bytes 0xFF 0xFE give -2.
     */
    static short getShort( byte[] array, int offset )
    {
        return (short) (((array[offset+1] & 0xff) << 0) +
                        ((array[offset+0] & 0xff) << 8));
    }

    static int getInt( byte[] array, int offset )
    {
        return (((array[offset+3] & 0xff) << 0) +
                ((array[offset+2] & 0xff) << 8) +
                ((array[offset+1] & 0xff) << 16) +
                ((array[offset+0] & 0xff) << 24));
    }

    /**
     * Three bytes are never sign-extended, so the result is always 0 to 0xFFFFFF.
     */
    static int getInt3Bytes( byte[] array, int offset )
    {
        return (((array[offset+2] & 0xff) << 0) +
                ((array[offset+1] & 0xff) << 8) +
                ((array[offset+0] & 0xff) << 16));
    }

    /**
     * Masking with 0xffL widens each byte to long before shifting; with an int mask, Java would
     * reduce shifts of 32 or more modulo 32 and place the bytes wrongly.
     */
    static long getLong( byte[] array, int offset )
    {
        return (((array[offset+7] & 0xffL) << 0) +
                ((array[offset+6] & 0xffL) << 8) +
                ((array[offset+5] & 0xffL) << 16) +
                ((array[offset+4] & 0xffL) << 24) +
                ((array[offset+3] & 0xffL) << 32) +
                ((array[offset+2] & 0xffL) << 40) +
                ((array[offset+1] & 0xffL) << 48) +
                ((array[offset+0] & 0xffL) << 56));
    }

    static void putBoolean( byte[] array, int offset, boolean value )
    { array[offset] = (byte) (value ? 1 : 0); }

    static void putChar( byte[] array, int offset, char value )
    {
        array[offset+1] = (byte)(value >>> 0);
        array[offset+0] = (byte)(value >>> 8);
    }

    /**
     * Positive values above 1023 have a high byte above 3 and are rejected. The first byte keeps
     * its upper 6 bits: writing 272 over 0xFE gives 0xFC | 1 = 0xFD, with 0x10 in the second byte.
     */
    static void putShort10Bits( byte[] array, int offset, short value )
    {
        array[offset+1] = (byte)(value >>> 0);
        byte value2 = (byte)(value >>> 8);
        if ( value2 > 0x03 )
            throw new Error( value + " is too large" );
        array[offset+0] &= 0xfc;
        array[offset+0] |= value2;
    }

    static void putShort( byte[] array, int offset, short value )
    {
        array[offset+1] = (byte)(value >>> 0);
        array[offset+0] = (byte)(value >>> 8);
    }

    static void putInt( byte[] array, int offset, int value )
    {
        array[offset+3] = (byte)(value >>> 0);
        array[offset+2] = (byte)(value >>> 8);
        array[offset+1] = (byte)(value >>> 16);
        array[offset+0] = (byte)(value >>> 24);
    }

    /**
     * Anything above 0xFFFFFF is rejected; otherwise the top byte of the int is simply not stored.
     */
    static void putInt3Bytes( byte[] array, int offset, int value2 )
    {
        if ( value2 > MAX_3BYTES_INT )
            throw new IllegalArgumentException( "The maximum 3 bytes integer is " + MAX_3BYTES_INT );
        array[offset+2] = (byte)(value2 >>> 0);
        array[offset+1] = (byte)(value2 >>> 8);
        array[offset+0] = (byte)(value2 >>> 16);
    }

    static void putLong( byte[] array, int offset, long value )
    {
        array[ offset + 7] = (byte)(value >>> 0);
        array[ offset + 6] = (byte)(value >>> 8);
        array[ offset + 5] = (byte)(value >>> 16);
        array[ offset + 4] = (byte)(value >>> 24);
        array[ offset + 3] = (byte)(value >>> 32);
        array[ offset + 2] = (byte)(value >>> 40);
        array[ offset + 1] = (byte)(value >>> 48);
        array[ offset + 0] = (byte)(value >>> 56);
    }
}
