/*
 * Stand-in for cern.colt.io.Converting, a Colt extension that no registry serves (Colt 1.2.0 has
 * no cern.colt.io). Only the members the packet header calls: big-endian ints and single bytes
 * read from and written into a byte array at a given offset.
 */
package cern.colt.io;

public final class Converting {

    private Converting() {
    }

    public static void write(int value, byte[] buf, int pos) {
        buf[pos] = (byte) (value >>> 24);
        buf[pos + 1] = (byte) (value >>> 16);
        buf[pos + 2] = (byte) (value >>> 8);
        buf[pos + 3] = (byte) value;
    }

    public static void write(byte value, byte[] buf, int pos) {
        buf[pos] = value;
    }

    public static int readInt(byte[] buf, int pos) {
        return ((buf[pos] & 0xFF) << 24) | ((buf[pos + 1] & 0xFF) << 16)
             | ((buf[pos + 2] & 0xFF) << 8) | (buf[pos + 3] & 0xFF);
    }

    public static byte readByte(byte[] buf, int pos) {
        return buf[pos];
    }
}
