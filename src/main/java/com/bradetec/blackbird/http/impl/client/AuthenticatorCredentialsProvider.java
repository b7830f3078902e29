/*
 * Gets HTTP credentials from the JVM-wide java.net.Authenticator, first resolving the host through
 * the network link interceptor so that the authenticator also receives an address. If the lookup
 * fails, it is only logged and the request goes ahead with a null address. A non-null
 * PasswordAuthentication becomes client credentials; otherwise null is returned.
 */
package com.bradetec.blackbird.http.impl.client;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLink;
import com.bradetec.blackbird.http.client.IHTTPCredentials;
import com.bradetec.blackbird.http.client.IHTTPCredentialsProvider;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;

/**
 * An implementation of a credentials provider that
 * delegates credentials acquisition to whatever provider
 * java.net.Authenticator provides.
 */
public class AuthenticatorCredentialsProvider
 implements IHTTPCredentialsProvider {
	
    private static final boolean DEBUG = true;
    
	/* (non-Javadoc)
	 * @see com.bradetec.blackbird.http.client.IHTTPCredentialsProvider#getCredentials(String protocol, String host, int port, String authScheme, String realm)
	 */
	public IHTTPCredentials getCredentials(String protocol,
		String host, int port, String authScheme, String realm) {
        InetAddress inetAddr = null;
        try {
            inetAddr = EvsNetworkLink.LINK_INTERCEPTOR.getInetAddressByName(host);
        } catch (EEvsIOException ex) {
            debug("Unable to resolve host inet address: " + ex.getMessage());
        }
        // The protocol argument is not used and "http" is always passed as the requesting
        // protocol. Authenticator returns null when no default authenticator is installed or when
        // the authenticator declines.
        PasswordAuthentication pa = Authenticator.requestPasswordAuthentication(
                host, inetAddr, port, "http", realm, authScheme);
		if (pa != null) {
			// The password char array is copied into a String for the credentials object.
			return new HTTPClientCredentials(
                pa.getUserName(), new String(pa.getPassword()));
		}
        if (DEBUG) {   
            debug("java.net.Authenticator Unabled to find credentials for: " + host + ":" + port);
        }
		return null;
	}


	/* (non-Javadoc)
	 * @see com.bradetec.blackbird.http.client.IHTTPCredentialsProvider#isThreadSafe()
	 */
	public boolean isThreadSafe() {
		return true;
	}

    private final void debug(String debug) {
        System.out.println(this + debug);
    }

}
