package com.bradetec.blackbird.http.impl.client;

import com.bradetec.blackbird.http.client.IHTTPCredentials;
import com.bradetec.blackbird.http.client.IHTTPCredentialsProvider;

/**
 * An implementation of a credentials provider that
 * provides a fixed set of credentials independent of
 * the resource being accessed.
 */
public class FixedCredentialsProvider
 implements IHTTPCredentialsProvider {
	
    /**
     * False and never read, so debug output is never produced.
     */
    private final boolean DEBUG = false;
	private final IHTTPCredentials m_credentials;
	
	/**
	 * Create a credentials provider.
	 * @param username the username to use when creating credentials.
	 * @param password the password to use when creating credentials.
	 */
	public FixedCredentialsProvider(String username, String password) {
		// Each call returns this same credentials object, whatever the protocol, host, port,
		// scheme or realm.
		this(new HTTPClientCredentials(username, password));
	}
	
	/**
	 * Create a credentials provider that always
	 * provides the supplied credentials.
	 * @param defaultCredentials the credentials to provide.
	 */
	public FixedCredentialsProvider(IHTTPCredentials defaultCredentials) {
		m_credentials = defaultCredentials;
	}

	/* (non-Javadoc)
	 * @see com.bradetec.blackbird.http.client.IHTTPCredentialsProvider#getCredentials(String protocol, String host, int port, String authScheme, String realm)
	 */
	public IHTTPCredentials getCredentials(String protocol,
		String host, int port, String authScheme, String realm) {
		// Ignores every argument; may be null if a null object was given to the constructor.
		return m_credentials;
	}


	/* (non-Javadoc)
	 * @see com.bradetec.blackbird.http.client.IHTTPCredentialsProvider#isThreadSafe()
	 */
	public boolean isThreadSafe() {
		// The only field is final and set once in the constructor.
		return true;
	}

    private final void debug(String debug) {
        System.out.println(this + debug);
    }

}
