package com.bradetec.security.ssl;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * A wrapper for the default Sun X509KeyManager class that allows additional
 * private keys to be used with an SSL connection.
 * 
 */

public abstract class X509KeyManagerWrapper implements X509KeyManager 
{
	/**
	 * Both stay null until setDelegate is called; every lookup below calls the delegate, so it
	 * must be set first.
	 */
	private X509KeyManager m_delegate = null;	
	private KeyStore	   m_keyStore = null;
	private String		   m_keyAliasToUse;	// key alias to use for authorization
	private char[]		   m_keyPassword;	// password for the above key
	protected boolean DEBUG = false;

	public void setDelegate(X509KeyManager delegate, KeyStore keystore)
	{
		m_delegate = delegate;
		m_keyStore = keystore;
	}

	//
	// Note: strictly speaking, aliasToUse param is not really *alias* - may be any string
	//	which is used by an application to locate private key in its keystore/provider/implementation
	//
	public void setKeyAlias(String aliasToUse, char[] keyPassword)
	{
		m_keyAliasToUse = aliasToUse;
		m_keyPassword = keyPassword;
	}

	public X509KeyManager getDelegate() {
		return m_delegate;
	}
	public KeyStore getKeyStore() {
		return m_keyStore;
	}
	protected String getKeyAlias() {
		return m_keyAliasToUse;
	}
	protected char[] getKeyPassword() {
		return m_keyPassword;
	}

	public void setDebug(boolean debug) {
		DEBUG = debug;
	}

    /**
     * Choosing the client alias is not supported; always throws a SecurityException.
     */
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
    	throw new SecurityException("Choosing the client alias to use is not supported.");
    }

    /**
     * Choosing the server alias is not supported; always throws a SecurityException.
     */
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
    	throw new SecurityException("Choosing the server alias to use is not supported.");
    }

    /**
     * Returns the private key associated with the alias.
     */
    public PrivateKey getPrivateKey(String alias) {
    	PrivateKey key = null;

    	// setKeyAlias must be called before this, because the configured alias is compared first.
    	// The keystore is tried only when the alias matches and both keystore and password are
    	// set.
    	if( m_keyAliasToUse.equals(alias) && (m_keyStore != null) && (m_keyPassword != null) )
        try {
        	// Any failure is swallowed and the key stays null. This includes a wrong password, and
        	// a ClassCastException when the entry is not a private key.
        	key = (PrivateKey)m_keyStore.getKey(alias,m_keyPassword);
        } catch(Exception e) {
    		if(DEBUG)
    			e.printStackTrace();
        }
		// Falls back to the delegate when the alias differs and also when the keystore lookup
		// failed or returned nothing.
		if( key == null ) {
	    	key = m_delegate.getPrivateKey(alias);
		}
        if(DEBUG)
	    	System.out.println(this.getClass().getName()+".getPrivateKey(): retrieving private key for alias = "+alias+((key==null)?" Failed":" OK"));
    	return key;
    }

    /**
     * Returns the certificate chain associated with the alias.
     */
    public X509Certificate[] getCertificateChain(String alias) {
		// Certificate chains always come from the delegate, even for the alias whose private key
		// came from the keystore.
		X509Certificate[] chain = m_delegate.getCertificateChain(alias);
        if(DEBUG) {
        	String prefix = this.getClass().getName()+".getCertificateChain(): retrieving certificate chain for "+alias;
		    if( chain != null ) {
		    	System.out.println(prefix+" OK, subject DN is "+chain[0].getSubjectDN());
    		} else {
    	    	System.out.println(prefix+" Failed.");
    		}
        }
    	return chain;
    }

    /**
     * Get all matching aliases for authenticating the client side of the SSL.
     */
    public String[] getClientAliases(String keyType, Principal[] issuers) {

		if( DEBUG ) {
			System.out.println(this.getClass().getName()+".getClientAliases(): keyType = "+keyType+", issue(s):\n");
			if( issuers != null ) {
				for(int i=0;i<issuers.length;i++) {
						System.out.println("issuers # "+(i+1)+" : "+issuers[i]);
				}
			}
		}
		String[] validAliases = m_delegate.getClientAliases(keyType,issuers);

        if(DEBUG)
	    	System.out.println(this.getClass().getName()+".getClientAliases(): returning "+validAliases);
    	return validAliases;
    }

    /**
     * Get all matching aliases for authenticating the server side of the SSL.
     */
    public String[] getServerAliases(String keyType, Principal[] issuers) {
		if( DEBUG ) {
			System.out.println(this.getClass().getName()+".getServerAliases(): keyType = "+keyType+", issue(s):\n");
			if( issuers != null ) {
				for(int i=0;i<issuers.length;i++) {
						System.out.println("issuers # "+(i+1)+" : "+issuers[i]);
				}
			}
		}
		String[] validAliases = m_delegate.getServerAliases(keyType,issuers);
        if(DEBUG)
	    	System.out.println(this.getClass().getName()+".getServerAliases(): returning "+validAliases);
    	return validAliases;
    }
}
