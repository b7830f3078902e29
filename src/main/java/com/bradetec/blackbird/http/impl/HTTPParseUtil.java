package com.bradetec.blackbird.http.impl;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Byte constants and helpers for reading and writing HTTP.
 */
public final class HTTPParseUtil
{
    private HTTPParseUtil() {}

    /** Byte value (0-255) to the ISO-8859-1 character. */
    public static final char[] ASCII_DECODER = new char[256];
    /**
     * Entry i is the character with code i, which is how ISO-8859-1 maps every byte. Index it with
     * b & 0xff, since a Java byte is signed.
     */
    static
    {
        for (int i = 0; i < 256; i++)
            ASCII_DECODER[i] = (char) i;
    }

    public static final byte[] CRLF_BYTES = { '\r', '\n' };
    public static final byte[] HEX_0 = { '0' };
    /** The last chunk of a chunked body with no trailer. */
    public static final byte[] LAST_CHUNK_HEADER_BYTES = { '0', '\r', '\n', '\r', '\n' };
    /** A chunk header line without its CRLF: up to 8 hex digits. */
    public static final int MAX_HTTP_CHUNK_HEADER_SIZE = 10;

    public static byte[] getAsciiBytes(String s)
    {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The string's bytes in the charset (null: ISO-8859-1). */
    public static byte[] encodeString(String s, String charset)
    {
        if (charset == null)
            return getAsciiBytes(s);
        try
        {
            // An unsupported charset name falls back to ISO-8859-1 instead of failing.
            return s.getBytes(charset);
        }
        catch (UnsupportedEncodingException e)
        {
            return getAsciiBytes(s);
        }
    }

    /**
     * Copies the range first because the encoder takes a whole array. An offset + length beyond
     * the array throws IndexOutOfBoundsException.
     */
    public static String bas64Encode(byte[] data, int offset, int length)
    {
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        return Base64.getEncoder().encodeToString(part);
    }

    /** The RFC 1123 date (HTTP Date header) of the time, built in the buffer. */
    public static String formatDate(long time, StringBuffer buffer)
    {
        // A new format on every call, since a SimpleDateFormat must not be shared by threads
        // without locking. Locale.US keeps the day and month names in English.
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Whatever the buffer held is dropped. The returned string does not change when the buffer
        // is reused.
        buffer.setLength(0);
        buffer.append(f.format(new Date(time)));
        return buffer.toString();
    }

    /** "a=1, b=2" (or separated by ';') into properties; a token without '=' maps to "". */
    public static Properties parseHeaderParams(String value)
    {
        Properties p = new Properties();
        // Both ',' and ';' end a token, with no regard for quotes.
        StringTokenizer st = new StringTokenizer(value, ",;");
        while (st.hasMoreTokens())
        {
            String t = st.nextToken().trim();
            if (t.length() == 0)
                continue;
            int eq = t.indexOf('=');
            // Example: 'charset="utf-8"; q' gives charset=utf-8 and q="". A repeated name keeps
            // its last value.
            if (eq < 0)
                p.setProperty(t, "");
            else
                p.setProperty(t.substring(0, eq).trim(), unquote(t.substring(eq + 1).trim()));
        }
        return p;
    }

    private static String unquote(String s)
    {
        // Strips one pair of quotes only when both ends are quotes, so a lone '"' is kept.
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }
}
