/*
 * Stand-in for org.apache.ws.security.policy.model.ProtectionToken of WSS4J 1.5.0/1.5.1 (WS-SecurityPolicy
 * data model), whose policy package no registry serves. Only the members the project calls, with
 * plain setters so a policy reader can fill it.
 */
package org.apache.ws.security.policy.model;

/**
 * sp:ProtectionToken: wraps the token it names.
 */
public class ProtectionToken extends PolicyEngineData {

    private Token token;

    public Token getProtectionToken() {
        return token;
    }

    public void setProtectionToken(Token token) {
        this.token = token;
    }
}
