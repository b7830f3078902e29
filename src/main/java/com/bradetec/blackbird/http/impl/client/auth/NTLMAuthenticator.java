/*
 * Runs the client side of an NTLM handshake as a state machine that processChallenge and
 * authenticate share through the state field. An empty challenge starts the exchange, and the next
 * authenticate call returns a Type 1 message. A challenge carrying one token moves to the Type 2
 * state, and the next authenticate call builds the Type 3 response from the credentials and that
 * token. setCredentials must be called before authenticate reaches the Type 1 or Type 3 steps.
 */
package com.bradetec.blackbird.http.impl.client.auth;

import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.client.HTTPAuthenticationException;
import com.bradetec.blackbird.http.client.IHTTPAuthenticator;
import com.bradetec.blackbird.http.client.IHTTPCredentials;
import com.bradetec.blackbird.http.impl.HTTPConstants;

import java.util.Map;

/**
 * Implementation of Microsoft NTLM authentication.
 */

public class NTLMAuthenticator implements IHTTPAuthenticator
{
	private final static boolean	DEBUG			= false;
	private final static boolean	DEBUG_UNEXPECTED= HTTPConstants.DEBUG_UNEXPECTED;
	
	/**
	 * Most recent NTLM challenge string received from the server
	 */
	private String					ntlmchallenge	= null;
			
	private IHTTPCredentials		m_credentials;
		
    /**
     * processChallenge and authenticate are the only methods that change state.
     */
    private static final int		UNINITIATED 		= 0;
    private static final int		INITIATED 			= 1;
    private static final int		TYPE1_MSG_GENERATED	= 2;
    private static final int		TYPE2_MSG_RECEIVED	= 3;
    private static final int		TYPE3_MSG_GENERATED	= 4;
    private static final int		FAILED 				= Integer.MAX_VALUE;
    
    private int state 									= UNINITIATED;
	
	public final IHTTPAuthenticator createNew()
	{
		return new NTLMAuthenticator();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradetec.blackbird.http.client.IHTTPAuthenticator#processChallenge(java.util.Map)
	 */
	public void processChallenge(Map parameters) throws HTTPAuthenticationException
	{
		// A challenge with one parameter carries the server's token as the map key, not the value.
		// The key is trimmed, kept for the next authenticate call, and replaces whatever state
		// came before.
		if (parameters.size() > 1)
		{
			throw new HTTPAuthenticationException("Invalid parameters in NTLM challenge: " + parameters);
		}
		
		if (parameters.size() == 1 )
		{
			ntlmchallenge = ((String) (parameters.keySet().iterator().next())).trim();
			state = TYPE2_MSG_RECEIVED;
		}
		else
		{
			// With no parameters only the first challenge starts the exchange. A later empty
			// challenge, such as one after a Type 3 response was sent, sets FAILED.
			ntlmchallenge = "";
			if (state == UNINITIATED)
			{
				state = INITIATED;
			}
			else
			{
				if (DEBUG_UNEXPECTED)
					debug("NTLM authentication failure: challeng params " + parameters);
				state = FAILED;
			}
		}
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradetec.blackbird.http.client.IHTTPAuthenticator#isComplete()
	 */
	public boolean isComplete()
	{
		// True once the Type 3 message is built or after an unexpected empty challenge.
		return (state == TYPE3_MSG_GENERATED || state == FAILED);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradetec.blackbird.http.client.IHTTPAuthenticator#getSchemeName()
	 */
	public String getSchemeName()
	{
		return "ntlm";
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradetec.blackbird.http.client.IHTTPAuthenticator#getRealm()
	 */
	public String getRealm()
	{
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradetec.blackbird.http.client.IHTTPAuthenticator#getParameter(java.lang.String)
	 */
	public String getParameter(String name)
	{
		// Null names are rejected, and any other name yields null because no NTLM parameters are
		// stored.
		if (name == null)
		{
			throw new IllegalArgumentException("Parameter name may not be null");
		}
		/* all NTLM parameters are internal to the NTLM request */
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradetec.blackbird.http.client.IHTTPAuthenticator#isConnectionBased()
	 */
	public boolean isConnectionBased()
	{
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradetec.blackbird.http.client.IHTTPAuthenticator#authenticate(com.bradetec.blackbird.http.IHTTPRequest)
	 */
	public String authenticate(IHTTPRequest request) throws HTTPAuthenticationException
	{		
		String response = null;
		// A new NTLM helper is made on each call and gets the credentials' charset when
		// credentials are set. Only the state field carries progress from one call to the next.
		NTLM ntlm = new NTLM();
		if (m_credentials != null)
		{
			ntlm.setCredentialCharset(m_credentials.getCredentialsCharset());
		}
		
		switch (state)
		{
			case UNINITIATED:
				
				throw new HTTPAuthenticationException("NTLM authentication process has not been initiated");
				
			case INITIATED:
				
				// These credential checks run only on the way to the first Type 1 message. The
				// FAILED case reaches the same code without them.
				if (m_credentials == null)
				{
		            throw new HTTPAuthenticationException("NTLM authentication credentials not set!");
				}
				
				if (m_credentials.getNTLMDomain() == null)
				{
		            throw new HTTPAuthenticationException("Invalid credentials! NTLM domain must be supplied");
				}
				
				if (m_credentials.getNTLMWorkstation() == null)
				{
		            throw new HTTPAuthenticationException("Invalid credentials! NTLM workstation must be supplied");
				}
				// Fall through to TYPE1 message generation
				
			case FAILED:
		
				// From FAILED the handshake restarts with a fresh Type 1 message.
				response = ntlm.getType1Message(m_credentials.getNTLMWorkstation(), m_credentials.getNTLMDomain());
				state = TYPE1_MSG_GENERATED;
				break;
				
			case TYPE2_MSG_RECEIVED:
				
				// Combines user, password, workstation and domain with the token that
				// processChallenge kept.
				response = ntlm.getType3Message(m_credentials.getUsername(), m_credentials.getPassword(), m_credentials.getNTLMWorkstation(), m_credentials.getNTLMDomain(), ntlm.parseType2Message(ntlmchallenge));
				state = TYPE3_MSG_GENERATED;
				break;
				
			case TYPE3_MSG_GENERATED:
				// Once the Type 3 message is built there is nothing left to send, so null is
				// returned without the "NTLM " prefix.
				return null;
		}
		
		// The helper's message is prefixed with the scheme name, for example "NTLM " followed by
		// the Type 1 text.
		return "NTLM " + response;
	}
	
	private static final void debug(String debug)
	{
		System.out.println("NTLMAuthenticator: " + debug);
	}
	
	public void setCredentials(IHTTPCredentials credentials)
	{
		m_credentials = credentials;
	}
}
