package com.bradetec.ws.security;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Decides whether a signing certificate (or chain) is trusted, against a trust store of trusted
 * certificate authorities.
 */
public abstract class X509TrustManager
{
    /**
     * Sets the trust store used by the methods that take none.
     */
    public abstract void init( KeyStore trustStore );

    /**
     * Checks against the store set by init; the overloads that take a KeyStore use that store
     * instead.
     */
    public abstract boolean isTrusted( X509Certificate cert );

    public abstract boolean isTrusted( X509Certificate cert, KeyStore trustStore );

    public abstract boolean isTrusted( X509Certificate[] certs );

    public abstract boolean isTrusted( X509Certificate[] certs, KeyStore trustStore );
}
