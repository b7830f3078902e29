package com.bradetec.blackbird.http.client;

import com.bradetec.blackbird.http.IHTTPRequest;

import java.util.Map;

/**
 * One HTTP authentication scheme: takes the server's challenge (its parameters by name) and
 * gives the Authorization header value for a request.
 */
public interface IHTTPAuthenticator
{
    /** A fresh authenticator of the same scheme. */
    public IHTTPAuthenticator createNew();
    public String getSchemeName();
    /**
     * The map holds the challenge's parameters, keyed by name.
     */
    public void processChallenge(Map parameters) throws HTTPAuthenticationException;
    public boolean isComplete();
    public String getRealm();
    public String getParameter(String name);
    /** True when the authentication holds for one connection only. */
    public boolean isConnectionBased();
    public String authenticate(IHTTPRequest request) throws HTTPAuthenticationException;
    /**
     * These are the credentials that authenticate uses to build the header value.
     */
    public void setCredentials(IHTTPCredentials credentials);
}
