package com.bradetec.ws.security.policy;

import javax.xml.namespace.QName;

/**
 * Names of the product's own WS-SecurityPolicy extension elements and attributes.
 */
public final class SSPConstants
{
    /**
     * The extension namespace; changing it stops existing policies that use it from matching.
     */
    public static final String NS_SSP = "http://www.bradetec.com/2005/06/wssp-ext";

    /** The password value of a username token claim. */
    public static final QName QN_PASSWORD = new QName(NS_SSP, "Password");

    /** TokenReference/@TokenRefModel: the token reference model as a prefixed QName. */
    public static final QName QN_TOKEN_REF_MODEL = new QName(NS_SSP, "TokenRefModel");

    private SSPConstants()
    {
    }
}
