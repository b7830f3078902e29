package progress.message.util;

/**
 * Reads and writes primitive fields in byte arrays, most significant byte first, as StreamUtil
 * does on streams.
 */
public final class ArrayUtil
{
    private ArrayUtil() {}

    public static short readShort(byte[] b, int off)
    {
        // Masking with 0xFF stops sign extension. Bytes 0x80, 0x01 give 0x8001, which as a short
        // is -32767.
        return (short)(((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
    }

    public static int readInt(byte[] b, int off)
    {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16)
             | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    public static long readLong(byte[] b, int off)
    {
        // The low word is masked to 32 bits. Without the mask, a negative second int would
        // sign-extend over the high word.
        return ((long)readInt(b, off) << 32) | (readInt(b, off + 4) & 0xFFFFFFFFL);
    }

    /** Reads an unsigned 48-bit value. */
    public static long read6ByteLong(byte[] b, int off)
    {
        long v = 0;
        // Six bytes fill at most 48 bits, so the result is never negative; all 0xFF gives 2^48-1.
        for (int i = 0; i < 6; i++)
            v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    public static void writeShort(byte[] b, int off, int v)
    {
        b[off] = (byte)(v >>> 8);
        b[off + 1] = (byte)v;
    }

    public static void writeInt(byte[] b, int off, int v)
    {
        b[off] = (byte)(v >>> 24);
        b[off + 1] = (byte)(v >>> 16);
        b[off + 2] = (byte)(v >>> 8);
        b[off + 3] = (byte)v;
    }

    public static void writeLong(byte[] b, int off, long v)
    {
        writeInt(b, off, (int)(v >>> 32));
        writeInt(b, off + 4, (int)v);
    }

    /** Writes the low 48 bits of v. */
    public static void write6ByteLong(byte[] b, int off, long v)
    {
        // The shifts run 40, 32, ... 0 and bits above 48 are dropped, so read6ByteLong gives v
        // back only when 0 <= v < 2^48.
        for (int i = 0; i < 6; i++)
            b[off + i] = (byte)(v >>> (40 - 8 * i));
    }

    /** Sets count bytes from off to zero. */
    public static void clear(byte[] b, int off, int count)
    {
        // An off or count running outside the array throws, as Arrays.fill does; a count of 0
        // changes nothing.
        java.util.Arrays.fill(b, off, off + count, (byte)0);
    }

    /** The bytes as two lower-case hex digits each; "null" for a null array. */
    public static String getHexString(byte[] b)
    {
        if (b == null)
            return "null";
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b)
        {
            sb.append(Character.forDigit((x >> 4) & 0xF, 16));
            sb.append(Character.forDigit(x & 0xF, 16));
        }
        return sb.toString();
    }

    /** The ints as eight lower-case hex digits each, separated by '.'; "null" for a null array. */
    public static String getHexString(int[] v)
    {
        if (v == null)
            return "null";
        StringBuilder sb = new StringBuilder(v.length * 9);
        for (int i = 0; i < v.length; i++)
        {
            if (i > 0)
                sb.append('.');
            String h = Integer.toHexString(v[i]);
            // Pads to eight digits because toHexString drops leading zeros: 0x1f gives 0000001f.
            for (int k = h.length(); k < 8; k++)
                sb.append('0');
            sb.append(h);
        }
        return sb.toString();
    }
}
