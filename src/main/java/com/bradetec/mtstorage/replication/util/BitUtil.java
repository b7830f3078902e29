package com.bradetec.mtstorage.replication.util;

/**
 * Big-endian reading and writing of numbers in byte arrays, the same encoding as the storage
 * engine's own BitUtil, for the replication messages.
 */
public final class BitUtil
{
    private BitUtil()
    {
    }

    public static short getShort( byte[] array, int offset )
    {
        // Big-endian: the byte at offset is the high byte, so {0x01, 0x02} reads as 258.
        return (short) (((array[offset+1] & 0xff) << 0) +
                        ((array[offset+0] & 0xff) << 8));
    }

    public static int getInt( byte[] array, int offset )
    {
        return (((array[offset+3] & 0xff) << 0) +
                ((array[offset+2] & 0xff) << 8) +
                ((array[offset+1] & 0xff) << 16) +
                ((array[offset+0] & 0xff) << 24));
    }

    public static long getLong( byte[] array, int offset )
    {
        // The low word is masked so its sign bit does not subtract from the high word: a low word
        // of -1 adds 0xffffffff, not -1.
        return (((long) getInt(array, offset)) << 32) + (getInt(array, offset + 4) & 0xffffffffL);
    }

    public static void putInt( byte[] array, int offset, int value )
    {
        array[offset+3] = (byte)(value >>> 0);
        array[offset+2] = (byte)(value >>> 8);
        array[offset+1] = (byte)(value >>> 16);
        array[offset+0] = (byte)(value >>> 24);
    }

    public static void putLong( byte[] array, int offset, long value )
    {
        putInt(array, offset, (int) (value >>> 32));
        putInt(array, offset + 4, (int) value);
    }
}
