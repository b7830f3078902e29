package com.bradetec.ws.security.policy.model;

import org.apache.ws.security.policy.model.Token;

/**
 * sp:SecureConversationToken.
 */
public class SecureConversationToken extends Token {

    /**
     * Both null until set; the bootstrap policy protects the token request, and the issuer gives
     * where the token is requested.
     */
    private IssuerToken issuer = null;
    private BootstrapToken bootstrapPolicy = null;

    public SecureConversationToken() {
        super();
    }

    public IssuerToken getIssuer() {
        return issuer;
    }

    public void setIssuer(IssuerToken issuer) {
        this.issuer = issuer;
    }

    public BootstrapToken getBootstrapPolicy() {
        return bootstrapPolicy;
    }

    public void setBootstrapPolicy(BootstrapToken bootstrapPolicy) {
        this.bootstrapPolicy = bootstrapPolicy;
    }
}
