package progress.message.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

/**
 * Reads and writes the wire's primitive fields on plain streams, most significant byte first.
 * A UTF string is a 2-byte length followed by that many bytes of modified UTF-8 (the
 * DataOutput.writeUTF form).
 */
public final class StreamUtil
{
    private StreamUtil() {}

    private static int read1(InputStream is) throws IOException
    {
        int b = is.read();
        // read returns -1 at the end of the stream; turning that into EOFException keeps it out of
        // the value.
        if (b < 0)
            throw new EOFException();
        return b;
    }

    public static byte readByte(InputStream is) throws IOException
    {
        return (byte)read1(is);
    }

    public static boolean readBoolean(InputStream is) throws IOException
    {
        return read1(is) != 0;
    }

    public static short readShort(InputStream is) throws IOException
    {
        // Java evaluates operands left to right, so the first byte read is the high one.
        return (short)((read1(is) << 8) | read1(is));
    }

    public static int readInt(InputStream is) throws IOException
    {
        return (read1(is) << 24) | (read1(is) << 16) | (read1(is) << 8) | read1(is);
    }

    public static long readLong(InputStream is) throws IOException
    {
        // The mask stops the low int's sign from filling the high 32 bits; a low half of -1 would
        // otherwise make the whole result -1.
        return ((long)readInt(is) << 32) | (readInt(is) & 0xFFFFFFFFL);
    }

    /** Reads an unsigned 48-bit value (a tracking number). */
    public static long read6ByteLong(InputStream is) throws IOException
    {
        long v = 0;
        for (int i = 0; i < 6; i++)
            v = (v << 8) | read1(is);
        // At most 2^48-1, so never negative.
        return v;
    }

    /** Reads exactly len bytes into b at off. */
    public static void readBytes(InputStream is, byte[] b, int off, int len) throws IOException
    {
        while (len > 0)
        {
            // read may return fewer bytes than asked, so this loops until len bytes have arrived.
            int n = is.read(b, off, len);
            if (n < 0)
                throw new EOFException();
            off += n;
            len -= n;
        }
    }

    public static void skip(InputStream is, int n) throws IOException
    {
        while (n > 0)
        {
            long s = is.skip(n);
            // skip may return 0 before the end; reading one byte forces progress and throws
            // EOFException at the end.
            if (s <= 0)
            {
                read1(is);
                s = 1;
            }
            n -= (int)s;
        }
    }

    /**
     * Reads a UTF string and returns its encoded form, length bytes included, as
     * StringUtil.UTFToString takes it.
     */
    public static byte[] readUTFString(InputStream is) throws IOException
    {
        int hi = read1(is);
        int lo = read1(is);
        int len = (hi << 8) | lo;
        // len is at most 65535; the two length bytes are kept in front of the text.
        byte[] b = new byte[len + 2];
        b[0] = (byte)hi;
        b[1] = (byte)lo;
        readBytes(is, b, 2, len);
        return b;
    }

    public static String readUTF(InputStream is) throws IOException
    {
        return StringUtil.UTFToString(readUTFString(is), 0);
    }

    public static void writeByte(int v, OutputStream os) throws IOException
    {
        os.write(v);
    }

    public static void writeBoolean(boolean v, OutputStream os) throws IOException
    {
        os.write(v ? 1 : 0);
    }

    public static void writeShort(int v, OutputStream os) throws IOException
    {
        // OutputStream.write keeps only the low 8 bits, so no masking is needed.
        os.write(v >>> 8);
        os.write(v);
    }

    public static void writeInt(int v, OutputStream os) throws IOException
    {
        os.write(v >>> 24);
        os.write(v >>> 16);
        os.write(v >>> 8);
        os.write(v);
    }

    public static void writeLong(long v, OutputStream os) throws IOException
    {
        writeInt((int)(v >>> 32), os);
        writeInt((int)v, os);
    }

    /** Writes the low 48 bits of v. */
    public static void write6ByteLong(long v, OutputStream os) throws IOException
    {
        // Shifts from 40 down to 0 write six bytes and drop the top 16 bits.
        for (int s = 40; s >= 0; s -= 8)
            os.write((int)(v >>> s));
    }

    /**
     * @throws UTFDataFormatException if the encoded string is longer than 65535 bytes
     */
    public static void writeUTF(String s, OutputStream os) throws IOException
    {
        os.write(StringUtil.stringToUTF(s));
    }
}
