package com.bradetec.ws.addressing;

/**
 * WS-Addressing URIs the broker recognises, in the namespaces it supports (2003/03, 2004/03,
 * 2004/08 and the W3C 2005/08 one).
 */
public final class AddressingUtils
{
    private static final String[] NAMESPACES = {
        "http://schemas.xmlsoap.org/ws/2003/03/addressing",
        "http://schemas.xmlsoap.org/ws/2004/03/addressing",
        "http://schemas.xmlsoap.org/ws/2004/08/addressing",
        "http://www.w3.org/2005/08/addressing"
    };

    private AddressingUtils()
    {
    }

    private static String unquote(String uri)
    {
        if (uri == null)
            return null;
        uri = uri.trim();
        // Only a pair of double quotes around the whole trimmed value is removed, so "\"uri\"" and
        // " uri " both compare as uri; a single quote at one end stays.
        if (uri.length() >= 2 && uri.charAt(0) == '"' && uri.charAt(uri.length() - 1) == '"')
            uri = uri.substring(1, uri.length() - 1);
        return uri;
    }

    private static boolean isAddressingURI(String uri, String suffix)
    {
        uri = unquote(uri);
        if (uri == null)
            return false;
        for (int i = 0; i < NAMESPACES.length; i++)
        {
            String ns = NAMESPACES[i];
            // Both the plain form and the /role/ form match, in any of the listed namespaces; the
            // match is exact and case-sensitive.
            if (uri.equals(ns + "/" + suffix) || uri.equals(ns + "/role/" + suffix))
                return true;
        }
        return false;
    }

    /** The anonymous endpoint address ("reply on the back channel"). */
    public static boolean isAnonymousURI(String uri)
    {
        return isAddressingURI(uri, "anonymous");
    }

    /** The action of a WS-Addressing fault message. */
    public static boolean isFaultURI(String uri)
    {
        return isAddressingURI(uri, "fault") || isAddressingURI(uri, "soap/fault");
    }
}
