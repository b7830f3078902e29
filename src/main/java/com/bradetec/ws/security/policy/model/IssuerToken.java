package com.bradetec.ws.security.policy.model;

import org.apache.ws.security.policy.model.PolicyEngineData;

/**
 * sp:Issuer of a SecureConversationToken: the address of the token issuer.
 */
public class IssuerToken extends PolicyEngineData {

    /**
     * Null until set; the address is kept as the string given, without parsing.
     */
    private String issuerAddress = null;

    public IssuerToken() {
        super();
    }

    public String getIssuerAddress() {
        return issuerAddress;
    }

    public void setIssuerAddress(String issuerAddress) {
        this.issuerAddress = issuerAddress;
    }
}
