package com.bradetec.ws.security;

import java.security.Principal;

/**
 * Authenticates the user of a WS-Security username token. Each method returns the authenticated
 * principal, or null when the user is not authenticated.
 */
public abstract class PasswordTrustManager
{
    /**
     * @param username user name
     * @param password cleartext password
     */
    public abstract Principal authenticate( String username, String password );

    /**
     * @param username user name
     * @param digest password digest: Base64(SHA-1(nonce + created + password))
     * @param nonce the token's nonce
     * @param createdTime the token's creation time
     */
    public abstract Principal authenticate( String username, String digest, String nonce, String createdTime );
}
