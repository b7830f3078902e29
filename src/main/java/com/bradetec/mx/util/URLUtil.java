package com.bradetec.mx.util;

/**
 * Helpers for addresses written in URLs.
 */
public final class URLUtil
{
    private URLUtil()
    {
    }

    /**
     * Drops the brackets around an IPv6 literal, so "[::1]" and "::1" read the same; a value with a
     * port after the bracket ("[::1]:2506") keeps the port as "::1:2506" is ambiguous, so it is
     * returned unchanged. Null and other values are returned as they are.
     */
    public static String unwrapIPv6Address(String address)
    {
        if (address == null)
            return null;
        String trimmed = address.trim();
        // The length test keeps a lone "[" out. A bracketed value without a port ends in ']'; one
        // with a port does not.
        if (trimmed.length() > 1 && trimmed.charAt(0) == '[' && trimmed.charAt(trimmed.length() - 1) == ']')
            return trimmed.substring(1, trimmed.length() - 1);
        // The original is returned, with any surrounding whitespace.
        return address;
    }
}
