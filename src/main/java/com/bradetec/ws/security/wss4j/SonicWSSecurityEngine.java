package com.bradetec.ws.security.wss4j;

import com.bradetec.ws.security.DomainTrustManager;
import com.bradetec.ws.security.PasswordTrustManager;
import com.bradetec.ws.security.X509TrustManager;
import com.bradetec.ws.security.processingResult.EncryptionResult;
import com.bradetec.ws.security.processingResult.SignatureResult;
import com.bradetec.ws.security.processingResult.SupportingTokenResult;
import com.bradetec.ws.security.processingResult.TimestampResult;
import com.bradetec.ws.security.provider.SonicWSProvider;

import java.security.Provider;
import java.util.Vector;

import javax.security.auth.callback.CallbackHandler;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSDocInfo;
import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.WSUsernameTokenPrincipal;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.message.token.UsernameToken;
import org.apache.ws.security.processor.Processor;
import org.w3c.dom.Element;

/**
 * WSS4J security engine that hands back the results of a wsse:Security header as
 * SignatureResult, EncryptionResult, TimestampResult and SupportingTokenResult objects, leaving
 * the authentication of username tokens and the trust in signing certificates to the trust
 * managers of the SonicWS provider.
 */
public class SonicWSSecurityEngine extends WSSecurityEngine
{
    /**
     * One engine is shared by all callers. It is created on the first getInstance call, and the
     * method is synchronized so concurrent first calls create only one.
     */
    private static SonicWSSecurityEngine s_instance = null;

    public static synchronized WSSecurityEngine getInstance()
    {
        if (s_instance == null) {
            s_instance = new SonicWSSecurityEngine();
        }
        return s_instance;
    }

    /**
     * Shared by all engines. Its properties name the trust manager classes built by newInstance.
     */
    private static final Provider s_provider = new SonicWSProvider();

    private PasswordTrustManager m_passwordTrustManager = null;
    private X509TrustManager m_x509TrustManager = null;
    private DomainTrustManager m_domainTrustManager = null;

    public SonicWSSecurityEngine()
    {
        // A fresh WSSConfig, so the replaced username token processor affects only this engine.
        WSSConfig config = WSSConfig.getNewInstance();
        // Username tokens are read without checking the password. Authentication is left to the
        // password trust manager.
        config.setProcessor(WSSecurityEngine.usernameToken, new UsernameTokenReader());
        setWssConfig(config);
    }

    /**
     * Processes the security header and returns the results as processingResult objects.
     */
    public Vector processSecurityHeader(Element securityHeader, CallbackHandler cb, Crypto sigCrypto, Crypto decCrypto)
        throws WSSecurityException
    {
        // Null from WSS4J is passed on as null, not as an empty vector.
        Vector wss4jResults = super.processSecurityHeader(securityHeader, cb, sigCrypto, decCrypto);
        if (wss4jResults == null) {
            return null;
        }
        Vector results = new Vector();
        for (int i = 0; i < wss4jResults.size(); i++) {
            WSSecurityEngineResult r = (WSSecurityEngineResult) wss4jResults.get(i);
            // Only UT, SIGN, ENCR and TS results are converted, in WSS4J's order, and other
            // actions are dropped. The UT cast relies on UsernameTokenReader storing a
            // WSUsernameTokenPrincipal.
            switch (r.getAction()) {
                case WSConstants.UT:
                    results.add(new SupportingTokenResult((WSUsernameTokenPrincipal) r.getPrincipal()));
                    break;
                case WSConstants.SIGN:
                    results.add(new SignatureResult(r));
                    break;
                case WSConstants.ENCR:
                    results.add(new EncryptionResult(r));
                    break;
                case WSConstants.TS:
                    results.add(new TimestampResult(r.getTimestamp()));
                    break;
                default:
                    break;
            }
        }
        return results;
    }

    public synchronized PasswordTrustManager getPasswordTrustManager()
    {
        if (m_passwordTrustManager == null) {
            // The class name comes from the provider property. One instance is created per engine,
            // on first use.
            m_passwordTrustManager = (PasswordTrustManager) newInstance("TrustManager.Password");
        }
        return m_passwordTrustManager;
    }

    public synchronized X509TrustManager getX509TrustManager()
    {
        if (m_x509TrustManager == null) {
            m_x509TrustManager = (X509TrustManager) newInstance("TrustManager.X509");
        }
        return m_x509TrustManager;
    }

    /**
     * The password trust manager, which also maps certificates to users.
     */
    public synchronized DomainTrustManager getDomainTrustManager()
    {
        if (m_domainTrustManager == null) {
            // This is the same object as the password trust manager. The cast throws
            // ClassCastException if the configured class is not a DomainTrustManager.
            m_domainTrustManager = (DomainTrustManager) getPasswordTrustManager();
        }
        return m_domainTrustManager;
    }

    private static Object newInstance(String service)
    {
        String className = s_provider.getProperty(service);
        try {
            // Needs an accessible no-argument constructor. A missing property, a missing class or
            // a failing constructor all end up as an IllegalStateException naming the service.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        }
        catch (Exception ex) {
            throw new IllegalStateException("Cannot create " + service + " " + className + ": " + ex, ex);
        }
    }

    /**
     * Reads a wsse:UsernameToken without checking its password: the user is authenticated
     * afterwards, by the password trust manager.
     */
    private static class UsernameTokenReader implements Processor
    {
        private String m_id = null;

        public void handleToken(Element elem, Crypto crypto, Crypto decCrypto, CallbackHandler cb,
                                WSDocInfo wsDocInfo, Vector returnResults, WSSConfig config)
            throws WSSecurityException
        {
            UsernameToken ut = new UsernameToken(elem, false);
            WSUsernameTokenPrincipal principal = new WSUsernameTokenPrincipal(ut.getName(), ut.isHashed());
            principal.setPassword(ut.getPassword());
            principal.setNonce(ut.getNonce());
            principal.setCreatedTime(ut.getCreated());
            principal.setPasswordType(ut.getPasswordType());
            // Only the id of the most recently read token is kept.
            m_id = ut.getID();
            // Inserted at index 0, so the username token result sits ahead of the results already
            // gathered.
            returnResults.add(0, new WSSecurityEngineResult(WSConstants.UT, principal, null, null, null));
        }

        public String getId()
        {
            return m_id;
        }
    }
}
