/*
 * Stand-in for org.apache.ws.security.policy.model.Wss10 of WSS4J 1.5.0/1.5.1 (WS-SecurityPolicy
 * data model), whose policy package no registry serves. Only the members the project calls, with
 * plain setters so a policy reader can fill it.
 */
package org.apache.ws.security.policy.model;

/**
 * sp:Wss10: token reference kinds that must be supported.
 */
public class Wss10 extends PolicyEngineData {

    private boolean mustSupportRefKeyIdentifier;
    private boolean mustSupportRefIssuerSerial;
    private boolean mustSupportRefExternalURI;
    private boolean mustSupportRefEmbeddedToken;

    public boolean isMustSupportRefKeyIdentifier() {
        return mustSupportRefKeyIdentifier;
    }

    public void setMustSupportRefKeyIdentifier(boolean value) {
        mustSupportRefKeyIdentifier = value;
    }

    public boolean isMustSupportRefIssuerSerial() {
        return mustSupportRefIssuerSerial;
    }

    public void setMustSupportRefIssuerSerial(boolean value) {
        mustSupportRefIssuerSerial = value;
    }

    public boolean isMustSupportRefExternalURI() {
        return mustSupportRefExternalURI;
    }

    public void setMustSupportRefExternalURI(boolean value) {
        mustSupportRefExternalURI = value;
    }

    public boolean isMustSupportRefEmbeddedToken() {
        return mustSupportRefEmbeddedToken;
    }

    public void setMustSupportRefEmbeddedToken(boolean value) {
        mustSupportRefEmbeddedToken = value;
    }
}
