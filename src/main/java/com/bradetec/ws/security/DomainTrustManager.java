package com.bradetec.ws.security;

import java.security.Principal;
import java.security.cert.X509Certificate;

/**
 * Maps a signing certificate (or chain) to a user of the security domain. Each method returns
 * that user, or null when the certificate maps to no user.
 */
public interface DomainTrustManager
{
    public Principal isTrusted( X509Certificate cert );

    /**
     * Chain form; the same null rule applies as for one certificate.
     */
    public Principal isTrusted( X509Certificate[] certs );
}
