package progress.message.util;

import java.io.UTFDataFormatException;

/**
 * Converts strings to and from their wire form: a 2-byte length, then the characters in modified
 * UTF-8 (a NUL character takes two bytes, characters outside the BMP are written as their two
 * surrogates of three bytes each).
 */
public final class StringUtil
{
    private StringUtil() {}

    /** The number of bytes stringToUTF gives for s, the 2 length bytes included. */
    public static int lengthUTF(String s)
    {
        // The 2 bytes of the length prefix are counted up front.
        int n = 2;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007F)
                n += 1;
            else if (c > 0x07FF)
                n += 3;
            else
                n += 2;
        }
        return n;
    }

    /**
     * @throws UTFDataFormatException if the encoded string is longer than 65535 bytes
     */
    public static byte[] stringToUTF(String s) throws UTFDataFormatException
    {
        int len = lengthUTF(s) - 2;
        // The prefix holds at most 0xFFFF, so a longer body would wrap the length.
        if (len > 0xFFFF)
            throw new UTFDataFormatException("encoded string too long: " + len + " bytes");
        byte[] b = new byte[len + 2];
        // The length is written high byte first.
        b[0] = (byte)(len >>> 8);
        b[1] = (byte)len;
        int p = 2;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007F)
                b[p++] = (byte)c;
            else if (c > 0x07FF)
            {
                b[p++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
                b[p++] = (byte)(0x80 | ((c >> 6) & 0x3F));
                b[p++] = (byte)(0x80 | (c & 0x3F));
            }
            else
            {
                // For NUL this writes 0xC0 0x80, so the encoded body never holds a zero byte.
                b[p++] = (byte)(0xC0 | ((c >> 6) & 0x1F));
                b[p++] = (byte)(0x80 | (c & 0x3F));
            }
        }
        return b;
    }

    /**
     * Decodes the string whose 2-byte length starts at off.
     * @throws UTFDataFormatException if the bytes are not valid modified UTF-8
     */
    public static String UTFToString(byte[] b, int off) throws UTFDataFormatException
    {
        int len = ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
        int p = off + 2;
        int end = p + len;
        if (end > b.length)
            throw new UTFDataFormatException("length " + len + " past end of data");
        // Each character takes at least one byte, so len characters always suffice. n counts the
        // ones actually decoded.
        char[] out = new char[len];
        int n = 0;
        while (p < end)
        {
            int c = b[p] & 0xFF;
            if (c < 0x80)
            {
                out[n++] = (char)c;
                p++;
            }
            else if ((c & 0xE0) == 0xC0)
            {
                // Continuation bytes must lie within the declared length, not merely within the
                // array.
                if (p + 1 >= end || (b[p + 1] & 0xC0) != 0x80)
                    throw new UTFDataFormatException("malformed input around byte " + (p - off));
                out[n++] = (char)(((c & 0x1F) << 6) | (b[p + 1] & 0x3F));
                p += 2;
            }
            else if ((c & 0xF0) == 0xE0)
            {
                if (p + 2 >= end || (b[p + 1] & 0xC0) != 0x80 || (b[p + 2] & 0xC0) != 0x80)
                    throw new UTFDataFormatException("malformed input around byte " + (p - off));
                out[n++] = (char)(((c & 0x0F) << 12) | ((b[p + 1] & 0x3F) << 6) | (b[p + 2] & 0x3F));
                p += 3;
            }
            else
                throw new UTFDataFormatException("malformed input around byte " + (p - off));
        }
        return new String(out, 0, n);
    }
}
