/*
 * Stand-in for org.apache.ws.security.policy.model.SymmetricBinding of WSS4J 1.5.0/1.5.1 (WS-SecurityPolicy
 * data model), whose policy package no registry serves. Only the members the project calls, with
 * plain setters so a policy reader can fill it.
 */
package org.apache.ws.security.policy.model;

/**
 * sp:SymmetricBinding.
 */
public class SymmetricBinding extends SymmetricAsymmetricBindingBase {

    private ProtectionToken protectionToken;

    public ProtectionToken getProtectionToken() {
        return protectionToken;
    }

    public void setProtectionToken(ProtectionToken protectionToken) {
        this.protectionToken = protectionToken;
    }
}
