package com.bradetec.blackbird.http.client;

/**
 * A user's credentials for HTTP authentication.
 */
public interface IHTTPCredentials
{
    public String getUsername();
    public String getPassword();
    /**
     * HTTPConstants gives defaults for users who name none.
     */
    public String getNTLMDomain();
    public String getNTLMWorkstation();
    /** The charset the user name and password are encoded in. */
    public String getCredentialsCharset();
}
