package com.bradetec.ws.security.provider;

import com.bradetec.security.pass.broker.IAuthentication;
import com.bradetec.security.pass.broker.UsernameToken;
import com.bradetec.ws.security.DomainTrustManager;
import com.bradetec.ws.security.PasswordTrustManager;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.zclient.IUser;
import progress.message.zclient.ProgressPasswordUser;

public class DefaultTrustManager extends PasswordTrustManager implements DomainTrustManager {

    /**
     * static class that caches reference to sonicmq security database (or null)
     */
	public static class AccessController {
    	
		// cached instance
		private static Object _sync = new Object();
		private static AccessController s_controller = null;
    	
    	/**
    	 * One shared instance. Security settings and the provider choice are read once, when it is
    	 * first built, and are not re-read afterwards.
    	 */
    	public static AccessController getController()
    	{
    		
    		if(s_controller == null){
    			synchronized (_sync){
    				if(s_controller == null){
    					s_controller = new AccessController();
    				}
    			}
    		}
    		
    		return s_controller;
    	}    	
    	
        private boolean m_securityEnabled = Config.ENABLE_SECURITY;

        private boolean m_external = false;  // true if an external security provider is used

        private IUser m_secdb = null;  // reference to SonicMQ security database (AgentRegistrar)
        
        private IAuthentication m_externalProvider = null;

       
        /**
         * With security disabled, neither the provider nor the database is looked up; both stay
         * null and every method returns before using them.
         */
        private AccessController ()
        {
            if (!m_securityEnabled) {
                return;
            }
            
                // A registered external provider takes precedence; the broker database is used
                // only when none is registered.
                m_externalProvider = AgentRegistrar.getAuthenticationSPI();

                // if broker configured to use external security provider, then use it
                if(m_externalProvider != null) {
                    m_external = true;
                }
                else {
                    m_secdb = AgentRegistrar.getAgentRegistrar();
                }      
        }

        /**
         * authenticate - i.e. determine if principal is in the security database
         *
         * @param name - String - user name used by broker (or Psec) for authentication
         * @return ProgressPasswordUser - authenticated principal on success otherwise null
         */
        public Principal authenticate(String name) {
                return authenticate(name,null,false);
        }

        /**
         * authenticate user with password
         *
         * @param name - String - user name used by broker (or Psec) for authentication
         * @param password - String - cleartext
         * @return ProgressPasswordUser - authenticated principal on success otherwise null
         */
        public Principal authenticate(String name,String password) {
                return authenticate(name,password,true);
        }

    
        /**
         * authenticate user, optionally checking the password
         *
         * @param name - String - user name used by broker (or Psec) for authentication
         * @param password - String - cleartext
         * @return ProgressPasswordUser - authenticated principal on success otherwise null
         */
        public Principal authenticate( String name, String password, boolean passwordRequired ) {
            
        	 if ( doDebug ) System.out.println("DefaultTrustManager: authenticating user " + name + ", password required = " + passwordRequired);

        	// if running in unsecured mode
            if ( !m_securityEnabled ) {
                // Unsecured mode yields a principal for any name, whatever the password.
                return new ProgressPasswordUser(name,password);   // just return password user
            }
            
            // if running in secured mode authenticate reference data
                // if broker configured with external security provider the authenticate user through
                // that reference data provider
                if ( m_external ) {
                    try {
                        // getBytes() uses the platform default charset. Any exception from the
                        // provider is reported as not authenticated.
                        return m_externalProvider.authenticate( name, password.getBytes(), null );
                    } catch ( Exception ex ) {
                        return null;
                    }
                } else {
                    // if broker configured with SonicMQ database then authenticate user
                    // against this reference data
                    if ( ( name == null ) || ( passwordRequired && password == null ) ) {
                        return null;
                    }
                    ProgressPasswordUser user = m_secdb.getUser( name );
                    // Name-only lookup: this returns the registry entry, or null if the name is
                    // unknown.
                    if ( !passwordRequired ) {
                        // we only wanted to know if user is in our registry
                        // so no reason to also do verification of password
                        return user;
                    } else {
                        if ( user == null ) {
                            return null;
                        } else if ( user.authenticate( password ) ) {
                            return user;
                        }
                        return null;
                    }

                }
           
        }
        
    
        /**
         * Digest credentials are checked only by an external provider. With the broker database,
         * or with security disabled, this always returns null, and provider exceptions also give
         * null.
         */
        public Principal authenticate(String user, String digest, String nonce, String createdTime){
            Principal authenticatedUser = null;

            if ( m_external ) {
                try {
                    byte[] credentials = new UsernameToken(user,digest,true,nonce,createdTime).toByteArray()  ;
                    authenticatedUser = m_externalProvider.authenticate( user, credentials, null );
                } catch ( Exception ex ) {}
            } 
            return authenticatedUser;
        }

        /**
         *  check if signing certificate was issued by a trusted Certificate Authority
         */
        public Principal isTrusted( X509Certificate cert ) {
        	
            if ( cert == null ) return null;
            
                if ( m_external ) {
                    try {
                        // The provider receives a one-element chain, with no name and no
                        // credential.
                        X509Certificate[] certs = new X509Certificate[1];
                        certs[0] = cert;
                        return m_externalProvider.authenticate( null, null, certs );
                    } catch ( Exception ex ) {
                        return null;
                    }
                } else {
                    // Trust here means the subject CN is a registered user name, looked up without
                    // a password. With security disabled, any certificate yields a principal.
                    return authenticate( parseCN( cert.getSubjectDN().getName() ) );
                }
            
        }
        
    }

	private static boolean doDebug = false;
    AccessController m_trustManager = null;
    
    public DefaultTrustManager()
    {
        m_trustManager = AccessController.getController();
    }
    
	@Override
	public Principal authenticate(String username, String password) {
		return m_trustManager.authenticate(username, password);
	}

	@Override
	public Principal authenticate(String username, String digest,
			String nonce, String createdTime) {
		return m_trustManager.authenticate(username, digest, nonce, createdTime);
	}

	/**
	 * Always null: chains are not trusted here; only a single certificate goes through
	 * isTrusted(X509Certificate).
	 */
	public Principal isTrusted(X509Certificate[] certs) {
		// we are using the broker's AgentRegistrar or external security database (if configured)
		// and do not cache trust/trusted signing certificate chains
        return null;
	}

	public Principal isTrusted(X509Certificate cert) {
		// Brokers AgentRegistry mgr
		return m_trustManager.isTrusted(cert);
	}

    /**
     * Returns the first CN value, or null if there is none. For example, "OU=Dev, CN=svc1, O=Org"
     * gives "svc1". It splits on every comma, including escaped ones, and matches "CN="
     * case-sensitively with no space before "=".
     */
    private static String parseCN( String rdn )
    {
        if(rdn == null){
            return null;
        }
        
        StringTokenizer tknizer = new StringTokenizer( rdn, ",", false );
        while ( tknizer.hasMoreElements() ) {
            String token = (String) tknizer.nextElement();
            token = token.trim();
            if ( token.startsWith( "CN=" ) ) {
                return token.substring( 3, token.length() );
            }
        }
        return null;
    }
	
}
