package com.bradetec.ws.security.policy.parser;

/**
 * Names of the WS-SecurityPolicy assertions the policy model builds by element name.
 */
public class SecurityPolicy
{
    /**
     * One policy assertion, known by its element's local name.
     */
    public static class SecurityPolicyToken
    {
        /**
         * Only the element's local name is kept, with no namespace, so two assertions with the
         * same local name cannot be told apart by this token.
         */
        private final String m_tokenName;

        public SecurityPolicyToken(String tokenName)
        {
            m_tokenName = tokenName;
        }

        public String getTokenName()
        {
            return m_tokenName;
        }
    }

    /**
     * Each name is the exact, case-sensitive local name of the assertion element. The instances
     * are shared, static and immutable.
     */
    public static final SecurityPolicyToken httpsToken = new SecurityPolicyToken("HttpsToken");
    public static final SecurityPolicyToken transportToken = new SecurityPolicyToken("TransportToken");
    public static final SecurityPolicyToken transportBinding = new SecurityPolicyToken("TransportBinding");
    public static final SecurityPolicyToken secureConversationToken = new SecurityPolicyToken("SecureConversationToken");
    public static final SecurityPolicyToken issuer = new SecurityPolicyToken("Issuer");
    public static final SecurityPolicyToken bootstrapPolicy = new SecurityPolicyToken("BootstrapPolicy");
    public static final SecurityPolicyToken trust10 = new SecurityPolicyToken("Trust10");
    public static final SecurityPolicyToken requiredElements = new SecurityPolicyToken("RequiredElements");
    public static final SecurityPolicyToken x509Token = new SecurityPolicyToken("X509Token");
    public static final SecurityPolicyToken keyStoreEntry = new SecurityPolicyToken("KeyStoreEntry");
    public static final SecurityPolicyToken x509IssuerSerial = new SecurityPolicyToken("X509IssuerSerial");
}
