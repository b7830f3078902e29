package com.bradetec.blackbird.http.impl.client.auth;

import com.bradetec.blackbird.http.client.HTTPAuthenticationException;
import com.bradetec.blackbird.http.client.IHTTPAuthenticator;
import com.bradetec.blackbird.http.client.IHTTPCredentials;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of the RFC 2617 schemes (Basic, Digest): keeps the challenge's parameters (realm,
 * nonce...) and the credentials.
 */
public abstract class RFC2617Authenticator implements IHTTPAuthenticator
{
	/**
	 * Used directly by subclasses, and must be set before the first challenge.
	 */
	protected IHTTPCredentials m_credentials = null;
	private Map m_params = new HashMap();

	protected RFC2617Authenticator()
	{
	}

	/** Keeps the parameters; a challenge needs credentials set first. */
	public void processChallenge(Map params) throws HTTPAuthenticationException
	{
		if (m_credentials == null)
			throw new HTTPAuthenticationException(getSchemeName() + " authentication credentials not set!");
		// Keeps a copy, so later changes to the caller's map do not show here. A null map gives no
		// parameters.
		m_params = params == null ? new HashMap() : new HashMap(params);
	}

	public String getRealm()
	{
		return getParameter("realm");
	}

	public String getParameter(String name)
	{
		if (name == null)
			throw new IllegalArgumentException("Parameter name may not be null");
		// The name is lower-cased to match the keys parseChallenges stores. An absent parameter
		// gives null.
		return (String) m_params.get(name.toLowerCase());
	}

	public void setCredentials(IHTTPCredentials credentials)
	{
		m_credentials = credentials;
	}
}
