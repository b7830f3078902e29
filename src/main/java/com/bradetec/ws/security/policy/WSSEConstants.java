package com.bradetec.ws.security.policy;

import javax.xml.namespace.QName;

/**
 * Names of WS-Security (wsse) elements used in security policies.
 */
public final class WSSEConstants
{
    /**
     * The WS-Security 1.0 namespace; QName matching compares it exactly.
     */
    public static final String NS_WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    /** wsse:Password, whose Type attribute tells PasswordText or PasswordDigest. */
    public static final QName QN_PASSWORD_TYPE = new QName(NS_WSSE, "Password");

    private WSSEConstants()
    {
    }
}
