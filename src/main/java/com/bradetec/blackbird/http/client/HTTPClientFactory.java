/*
 * Builds HTTP clients and picks how a client answers a server's authentication challenge. At class
 * load, system properties choose the default credentials provider and an optional preference order
 * of scheme names. A registry maps lowercase scheme names to prototype authenticators for NTLM,
 * Digest and Basic. getAuthenticator matches that preference order against the challenges a server
 * sent and returns a fresh authenticator that holds the first credentials the provider supplies.
 * All of this state is static and shared by every client.
 */
package com.bradetec.blackbird.http.client;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.http.impl.HTTPConstants;
import com.bradetec.blackbird.http.impl.client.AuthenticatorCredentialsProvider;
import com.bradetec.blackbird.http.impl.client.FixedCredentialsProvider;
import com.bradetec.blackbird.http.impl.client.HTTPClient;
import com.bradetec.blackbird.http.impl.client.auth.BasicAuthenticator;
import com.bradetec.blackbird.http.impl.client.auth.DigestAuthenticator;
import com.bradetec.blackbird.http.impl.client.auth.NTLMAuthenticator;

import java.net.Authenticator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public final class HTTPClientFactory {
    private static final boolean DEBUG = false;
    public static final String HTTP_NTLM_AUTH_DOMAIN_PROP = "http.auth.ntlm.domain";
    public static final String HTTP_NTLM_AUTH_WORKSTATION_PROP = "sonic.http.auth.ntlmWorkStation";    
    private static final String HTTP_JAVA_AUTHENTICATOR_CLASS_PROP_DEPRECATED = "sonic.https.proxyAuthenticator";   
    public static final String HTTP_PREFFERED_AUTH_SCHEMES_PROP = "sonic.http.client.preferredAuthSchemes";
    public static final String HTTP_CREDENTIALS_PROVIDER_CLASS_PROP = "sonic.http.authenticator";

    
    
    /**
     * Shared by all clients. It stays null if reading the properties throws SecurityException, if
     * the configured class fails to instantiate, or if it is of neither usable type.
     */
    private static IHTTPCredentialsProvider m_defCredsProvider;
    
    public static final String SCHEME_NTLM = "ntlm";
    public static final String SCHEME_DIGEST = "digest";
    public static final String SCHEME_BASIC = "basic";    
    
    static {
        // Runs before the registry's static block below, so the preference string stored by
        // loadProps is already set when that block checks it.
        try {
            loadProps(System.getProperties());
        }
        catch(SecurityException se) {
            System.out.println("Insufficient privledges for loading http client props: " + se.getMessage());
        }
    }
    
    /**
     * Has no initializer, so the value that loadProps assigned during the first static block is
     * kept rather than reset to null.
     */
    private static String HTTP_PREFFERED_AUTH_SCHEMES;
    
    /**
     * Holds prototypes only: getAuthenticator calls createNew on an entry and never returns the
     * registered instance itself.
     */
    private static final HashMap m_authSchemeClasses = new HashMap(3);
    
    static {
        m_authSchemeClasses.put(SCHEME_NTLM, new NTLMAuthenticator());
        m_authSchemeClasses.put(SCHEME_DIGEST, new DigestAuthenticator());
        m_authSchemeClasses.put(SCHEME_BASIC, new BasicAuthenticator());
        // Without the property the order is Digest, then NTLM, then Basic. Otherwise the property
        // string alone decides which schemes are tried and in what order.
        if(HTTP_PREFFERED_AUTH_SCHEMES == null) {
            m_preferedSchemes = new String[] {SCHEME_DIGEST, SCHEME_NTLM, SCHEME_BASIC};
        }
        else {
            setAuthSchemePreferences(HTTP_PREFFERED_AUTH_SCHEMES);
        }        
    }
    
    /**
     * Sets the default provider and stores the preference string but does not apply that string.
     * Applying it is left to setAuthSchemePreferences, which the static block calls once at class
     * load.
     */
    static final void loadProps(Properties props) {
    
        // a configured credentials provider class is not loaded when running from the browser
        if(!HTTPConstants.HTTP_RUNNING_FROM_BROWSER) {       
            // The current property name wins; the deprecated one is read only when the current one
            // is absent.
            String credProviderClassname = props.getProperty(HTTP_CREDENTIALS_PROVIDER_CLASS_PROP);
            if (credProviderClassname == null) {
                credProviderClassname = props.getProperty(HTTP_JAVA_AUTHENTICATOR_CLASS_PROP_DEPRECATED);
            }
            
            // Now instantiate the credentials handler object.
            // This object can be:
            // 1) either an implementation of IHTTPCredentialsProvider
            // 2) or an implementation of java.net.Authenticator
            // 3) or anything else - in that case, it's ignored!!!
            // If none is specified an AuthenticatorCredentialsProvider is used.
            if (credProviderClassname != null) {
                try {
                    // Needs a public no-argument constructor. Any failure, including a class that
                    // cannot be found, goes to the Throwable handler and leaves the default
                    // provider unchanged.
                    Object credProvider = Class.forName(credProviderClassname).newInstance();
                    if (credProvider instanceof IHTTPCredentialsProvider) {
                        setDefaultCredentialsProvider((IHTTPCredentialsProvider)credProvider);
                    } else if (credProvider instanceof Authenticator) {
                        // Installs the object as the JVM-wide java.net default before the default
                        // provider is switched to an AuthenticatorCredentialsProvider.
                        Authenticator.setDefault((Authenticator)credProvider);
                        setDefaultCredentialsProvider(new AuthenticatorCredentialsProvider());
                    }
                } catch (Throwable thrown) {
                    debug("Error creating credentials provider: " + credProviderClassname + ", " + thrown.getMessage());
                    thrown.printStackTrace();
                }
            } else {
                setDefaultCredentialsProvider(new AuthenticatorCredentialsProvider());
            }
        } 
        else {
            setDefaultCredentialsProvider(new AuthenticatorCredentialsProvider());
        }
        HTTP_PREFFERED_AUTH_SCHEMES = props.getProperty(HTTP_PREFFERED_AUTH_SCHEMES_PROP);        
    }
    
    /**
     * Construct a new HTTP Client.. 
     */
    public static final IHTTPClient createHTTPClient(INetworkLinkConfig config) throws EEvsIOException {
        return new HTTPClient(config);
    }
    
    /**
     * Creates a credentials provider that always returns the 
     * provided creds. 
     */
    public static final IHTTPCredentialsProvider createCredentialsProvider(String username, String password) {
        return new FixedCredentialsProvider(username, password);
    }
    
    public static final IHTTPCredentialsProvider getDefaultCredentialsProvider() {
        return m_defCredsProvider;
    }
    
    public static final void setDefaultCredentialsProvider(IHTTPCredentialsProvider provider) {
        m_defCredsProvider = provider;
    }
    
    /**
     * Expects schemes keyed by scheme name, each key mapping to a list of parameter maps, one per
     * challenge. A key is found only if it equals a lowercase name in the preference order, and
     * each map's "realm" entry is passed to the credentials provider.
     */
    public static IHTTPAuthenticator getAuthenticator(Map schemes, IHTTPCredentialsProvider credProvider, String protocol, 
        String host, int port) throws HTTPAuthenticationException {
        
        // walk the registered schemes in order of preference and use the first
        // challenge the server offered for which credentials are available
        String[] schemeList = m_preferedSchemes;
    
        // Stays true only when none of the server's schemes is both preferred and registered. It
        // decides which of the two exceptions below is thrown.
        boolean unsupportedScheme = true;
        for(int i = 0;i < schemeList.length;i++) {
            IHTTPAuthenticator auth = (IHTTPAuthenticator)m_authSchemeClasses.get(schemeList[i]);
            if(auth != null) {
                List challengeList = (List)schemes.get(schemeList[i]);
                if(challengeList != null) {
                    unsupportedScheme = false;
                    Iterator challenges = challengeList.iterator();
                    while(challenges.hasNext()) {
                        Map params = (Map)challenges.next();
                    
                        try {        
                            // An exception from the provider or from processing the challenge is
                            // swallowed, and the next challenge is tried.
                            IHTTPCredentials creds = credProvider.getCredentials(protocol, host, port, auth.getSchemeName(), (String)params.get("realm"));
                            if(creds != null) {
                                // The fresh copy keeps credentials and challenge state off the
                                // shared prototype in the registry.
                                auth = auth.createNew();
                                auth.setCredentials(creds);
                                auth.processChallenge(params);
                                return auth;
                            }
                        }
                        catch(Exception ex) {
                        }
                    }
                }
            }
        }    
        // Example: with the default order, a server offering only "negotiate" matches nothing and
        // gets this message. A server offering "basic" while the provider returns null gets the
        // missing-credentials message instead.
        if(unsupportedScheme) {
            throw new HTTPAuthenticationException("No compatible authentication schemes for " + host + ":" + port + ". The server supports: " + schemes.keySet().toString());
        }

        throw new HTTPAuthenticationException("Missing credentials for " + protocol + "://" + host + ":" + port);
    }

        
        
    /**
     * Scheme names from most to least preferred. Both methods below assign a new array rather than
     * editing the current one, so getAuthenticator's local reference always sees a complete list.
     */
    private static String[] m_preferedSchemes;
    
    /**
     * Registers an Authentication Scheme Handler to the public registry
     * for all clients. 
     */
    public static final synchronized void registerAuthScheme(IHTTPAuthenticator authenticator) {
        // The registry key and the preference entry are both lowercased so lookups match. The new
        // scheme goes last, with the lowest preference. Registering a name already present
        // replaces its prototype and appends the name again.
        m_authSchemeClasses.put(authenticator.getSchemeName().toLowerCase(), authenticator);                                        
        String[] newPrefs = null;
        if(m_preferedSchemes != null) {
            newPrefs = new String[m_preferedSchemes.length + 1];
            for(int i = 0;i < m_preferedSchemes.length;i++) {
                newPrefs[i] = m_preferedSchemes[i];
            }
            newPrefs[newPrefs.length - 1] = authenticator.getSchemeName().toLowerCase();
            m_preferedSchemes = newPrefs;
        }
        else {
            m_preferedSchemes = new String[]{authenticator.getSchemeName().toLowerCase()};
        }
    }

    public static final synchronized void setAuthSchemePreferences(String preference) {
        // Splits on spaces and commas and lowercases each token, so "Digest, NTLM" gives [digest,
        // ntlm]. The result replaces the whole order: schemes not named, even ones registered
        // earlier, are no longer tried, and names with no registered authenticator are skipped.
        StringTokenizer tok = new StringTokenizer(preference, " ,");
        String[] prefs = new String[tok.countTokens()];
        int index = 0;
        while(tok.hasMoreTokens()) {
            prefs[index++] = tok.nextToken().toLowerCase();
        }
        m_preferedSchemes = prefs;
    }
    
    private static final void debug(String message, Throwable thrown) {
        debug(message + (thrown == null ? "" : (" Related Exception: " + thrown.getMessage())));
        if(thrown != null) {
            thrown.printStackTrace();
        }
    }
    
    private static final void debug(String message) {
        System.out.println("HTTPClientFactory: " + message);        
    }
}
