package com.bradetec.ws.security.policy;

import javax.xml.namespace.QName;

/**
 * Names of WS-SecurityPolicy (2002 and 2005) elements, attributes and values.
 */
public final class WSSPConstants
{
    /** WS-SecurityPolicy 2002 (wssp) and its WS-Security (wsse) names. */
    public static final String NS_WSSP_2002 = "http://schemas.xmlsoap.org/ws/2002/12/secext";

    /** WS-SecurityPolicy 2005 (sp). */
    public static final String NS_SP_2005 = "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy";

    /**
     * Element names of the 2002 SecurityToken assertion and its children.
     */
    public static final QName QN_SECURITY_TOKEN = new QName(NS_WSSP_2002, "SecurityToken");
    public static final QName QN_TOKEN_TYPE = new QName(NS_WSSP_2002, "TokenType");
    public static final QName QN_TOKEN_ISSUER = new QName(NS_WSSP_2002, "TokenIssuer");
    public static final QName QN_CLAIMS = new QName(NS_WSSP_2002, "Claims");
    public static final QName QN_SUBJECT_NAME = new QName(NS_WSSP_2002, "SubjectName");
    /**
     * MatchType is an unqualified attribute, hence the empty namespace.
     */
    public static final QName QN_MATCH_TYPE = new QName("", "MatchType");
    public static final QName QN_USE_PASSWORD = new QName(NS_WSSP_2002, "UsePassword");
    public static final QName QN_X509_EXTENSION = new QName(NS_WSSP_2002, "X509Extension");

    /** Token types. */
    public static final QName QN_TOKENTYPE_USERNAME = new QName(NS_WSSP_2002, "UsernameToken");
    /**
     * WSSPUtils compares this against an assertion's token type, namespace included.
     */
    public static final QName QN_TOKENTYPE_X509V3 = new QName(NS_WSSP_2002, "X509v3");

    /** MatchType values; Prefix is the default. */
    public static final QName QN_MATCHTYPE_PREFIX = new QName(NS_WSSP_2002, "Prefix");
    public static final QName QN_MATCHTYPE_EXACT = new QName(NS_WSSP_2002, "Exact");
    public static final QName QN_MATCHTYPE_REGEXP = new QName(NS_WSSP_2002, "Regexp");

    /** The signing token as a message part (the part expression "Token()"). */
    public static final QName QN_SIGNING_TOKEN = new QName("Token");

    /**
     * The only 2005 name here; it lives in the sp namespace, not in wssp.
     */
    public static final QName QN_TRANSPORT_BINDING = new QName(NS_SP_2005, "TransportBinding");

    private WSSPConstants()
    {
    }
}
