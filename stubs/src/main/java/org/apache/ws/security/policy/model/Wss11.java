/*
 * Stand-in for org.apache.ws.security.policy.model.Wss11 of WSS4J 1.5.0/1.5.1 (WS-SecurityPolicy
 * data model), whose policy package no registry serves. Only the members the project calls, with
 * plain setters so a policy reader can fill it.
 */
package org.apache.ws.security.policy.model;

/**
 * sp:Wss11: the Wss10 options plus the WSS 1.1 ones.
 */
public class Wss11 extends Wss10 {

    private boolean mustSupportRefThumbprint;
    private boolean mustSupportRefEncryptedKey;
    private boolean requireSignatureConfirmation;

    public boolean isMustSupportRefThumbprint() {
        return mustSupportRefThumbprint;
    }

    public void setMustSupportRefThumbprint(boolean value) {
        mustSupportRefThumbprint = value;
    }

    public boolean isMustSupportRefEncryptedKey() {
        return mustSupportRefEncryptedKey;
    }

    public void setMustSupportRefEncryptedKey(boolean value) {
        mustSupportRefEncryptedKey = value;
    }

    public boolean isRequireSignatureConfirmation() {
        return requireSignatureConfirmation;
    }

    public void setRequireSignatureConfirmation(boolean value) {
        requireSignatureConfirmation = value;
    }
}
