package com.bradetec.mf.common.xml;

/**
 * The text form of "bytes" attribute values in configuration XML: two hexadecimal digits per
 * byte.
 */
public final class ByteStringConverter
{
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteStringConverter()
    {
    }

    public static String getStringFromBytes(byte[] bytes)
    {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // The mask drops the sign extension of negative bytes, so (byte) -1 gives "FF" rather
            // than a negative index.
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            chars[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(chars);
    }

    /**
     * @exception IllegalArgumentException if the text has an odd length or a non-hex digit
     */
    public static byte[] getBytesFromString(String text)
    {
        // Surrounding whitespace is ignored. Inner whitespace fails as a non-hex digit. Upper- and
        // lower-case digits are both accepted.
        String hex = text.trim();
        if (hex.length() % 2 != 0)
            throw new IllegalArgumentException("A bytes value needs two hex digits per byte: " + text);
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                throw new IllegalArgumentException("Invalid hex digit in bytes value: " + text);
            // For example, "7f" gives 0x7F and "FF" gives (byte) -1.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
