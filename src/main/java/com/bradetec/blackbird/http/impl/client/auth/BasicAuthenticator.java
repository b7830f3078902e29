/*
 * Builds an RFC 2617 Basic header value once a challenge has been processed, then returns that
 * same value for every request. The value depends only on the credentials, not on the request.
 */
package com.bradetec.blackbird.http.impl.client.auth;

import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.client.HTTPAuthenticationException;
import com.bradetec.blackbird.http.client.IHTTPAuthenticator;
import com.bradetec.blackbird.http.impl.HTTPConstants;
import com.bradetec.blackbird.http.impl.HTTPParseUtil;

import java.util.Map;

/**
 * Implementation of RFC2617 Basic authentication. Warning, this authentication scheme sends username and password in clear text.
 */

public class BasicAuthenticator extends RFC2617Authenticator
{
	private final static boolean	DEBUG			= false;
	private final static boolean	DEBUG_UNEXPECTED= HTTPConstants.DEBUG_UNEXPECTED;
	
	private boolean					complete;
	private String					m_authString	= null;
	
	public BasicAuthenticator()
	{
		super();
		complete = false;
	}
	
	public final IHTTPAuthenticator createNew()
	{
		return new BasicAuthenticator();
	}
	
	public String getSchemeName()
	{
		return "basic";
	}
	
	/**
	 * The superclass handles the challenge parameters first. Then "user:password" is encoded in
	 * the credentials' charset, base64-encoded and prefixed with "Basic ". For user "a" and
	 * password "b" the text encoded is "a:b". A colon inside the user name is not escaped.
	 */
	public final void processChallenge(Map params) throws HTTPAuthenticationException
	{
		super.processChallenge(params);
		StringBuffer temp = new StringBuffer();
		temp.append(m_credentials.getUsername());
		temp.append(":");
		temp.append(m_credentials.getPassword());
		
		byte[] buffer = HTTPParseUtil.encodeString(temp.toString(), m_credentials.getCredentialsCharset());				
		m_authString = "Basic " + HTTPParseUtil.bas64Encode(buffer, 0, buffer.length);
		
		complete = true;
	}
	
	/**
	 * False until processChallenge has run, and nothing sets it back.
	 */
	public boolean isComplete()
	{
		return complete;
	}
	
	public boolean isConnectionBased()
	{
		return false;
	}
	
	/**
	 * Returns null if processChallenge has not run yet.
	 */
	public String authenticate(IHTTPRequest request) throws HTTPAuthenticationException
	{
		return m_authString;
	}
	
	private static final void debug(String debug)
	{
		System.out.println("BasicAuthenticator: " + debug);
	}
}
