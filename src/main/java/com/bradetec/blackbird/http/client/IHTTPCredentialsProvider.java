package com.bradetec.blackbird.http.client;

/**
 * Gives the credentials for a server (or proxy) and authentication realm, or null.
 */
public interface IHTTPCredentialsProvider
{
    /**
     * The authScheme and realm come from the server's or proxy's challenge.
     */
    public IHTTPCredentials getCredentials(String protocol, String host, int port, String authScheme, String realm);
    public boolean isThreadSafe();
}
