/*
 * Stand-in for org.apache.ws.security.policy.model.SymmetricAsymmetricBindingBase of WSS4J 1.5.0/1.5.1 (WS-SecurityPolicy
 * data model), whose policy package no registry serves. Only the members the project calls, with
 * plain setters so a policy reader can fill it.
 */
package org.apache.ws.security.policy.model;

/**
 * What sp:SymmetricBinding and sp:AsymmetricBinding share.
 */
public class SymmetricAsymmetricBindingBase extends Binding {

    private String protectionOrder = "SignBeforeEncrypting";
    private boolean signatureProtection;
    private boolean tokenProtection;
    private boolean entireHeaderAndBodySignatures;

    public String getProtectionOrder() {
        return protectionOrder;
    }

    public void setProtectionOrder(String protectionOrder) {
        this.protectionOrder = protectionOrder;
    }

    public boolean isSignatureProtection() {
        return signatureProtection;
    }

    public void setSignatureProtection(boolean signatureProtection) {
        this.signatureProtection = signatureProtection;
    }

    public boolean isTokenProtection() {
        return tokenProtection;
    }

    public void setTokenProtection(boolean tokenProtection) {
        this.tokenProtection = tokenProtection;
    }

    public boolean isEntireHeaderAndBodySignatures() {
        return entireHeaderAndBodySignatures;
    }

    public void setEntireHeaderAndBodySignatures(boolean entireHeaderAndBodySignatures) {
        this.entireHeaderAndBodySignatures = entireHeaderAndBodySignatures;
    }
}
