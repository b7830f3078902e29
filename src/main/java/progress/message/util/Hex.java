package progress.message.util;

/**
 * Hex renderings of byte arrays for debug output.
 */
public final class Hex
{
    private Hex() {}

    /** Two lower-case hex digits per byte; "null" for null. */
    public static String toString(byte[] b)
    {
        return ArrayUtil.getHexString(b);
    }

    /**
     * A dump of b, 16 bytes a line: the offset, the bytes in hex, then the printable characters
     * (others as '.').
     */
    public static String dumpString(byte[] b)
    {
        if (b == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        // An empty array gives no lines.
        for (int off = 0; off < b.length; off += 16)
        {
            if (off > 0)
                sb.append('\n');
            // Offsets are zero-padded to eight hex digits, so the second line starts 00000010.
            String o = Integer.toHexString(off);
            for (int i = o.length(); i < 8; i++)
                sb.append('0');
            sb.append(o).append(": ");
            StringBuilder chars = new StringBuilder();
            // Always runs 16 columns; three spaces per missing byte keep the character column
            // aligned on a short last line.
            for (int i = off; i < off + 16; i++)
            {
                if (i < b.length)
                {
                    sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16)).append(Character.forDigit(b[i] & 0xF, 16)).append(' ');
                    // Masked to 0..255 so negative bytes fall outside the printable range and show
                    // as '.'.
                    char c = (char)(b[i] & 0xFF);
                    chars.append(c >= 0x20 && c < 0x7F ? c : '.');
                }
                else
                    sb.append("   ");
            }
            sb.append(' ').append(chars);
        }
        return sb.toString();
    }
}
