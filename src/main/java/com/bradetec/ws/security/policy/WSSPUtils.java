package com.bradetec.ws.security.policy;

/**
 * Helpers for WS-SecurityPolicy assertions.
 */
public final class WSSPUtils
{
    /**
     * A null assertion or another token type gives false; QName equality compares both namespace
     * and local part.
     */
    public static boolean isUsernameTokenAssertion(SecurityTokenAssertion assertion)
    {
        return assertion != null && WSSPConstants.QN_TOKENTYPE_USERNAME.equals(assertion.getTokenType());
    }

    public static boolean isX509v3TokenAssertion(SecurityTokenAssertion assertion)
    {
        return assertion != null && WSSPConstants.QN_TOKENTYPE_X509V3.equals(assertion.getTokenType());
    }

    private WSSPUtils()
    {
    }
}
