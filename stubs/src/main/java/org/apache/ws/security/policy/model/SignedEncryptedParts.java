/*
 * Stand-in for org.apache.ws.security.policy.model.SignedEncryptedParts of WSS4J 1.5.0/1.5.1 (WS-SecurityPolicy
 * data model), whose policy package no registry serves. Only the members the project calls, with
 * plain setters so a policy reader can fill it.
 */
package org.apache.ws.security.policy.model;

import java.util.ArrayList;
import java.util.List;

/**
 * sp:SignedParts or sp:EncryptedParts.
 */
public class SignedEncryptedParts extends PolicyEngineData {

    private final boolean signedParts;
    private boolean body;
    private ArrayList headers = new ArrayList();

    public SignedEncryptedParts(boolean signedParts) {
        this.signedParts = signedParts;
    }

    public boolean isSignedParts() {
        return signedParts;
    }

    public boolean isBody() {
        return body;
    }

    public void setBody(boolean body) {
        this.body = body;
    }

    /** List of Header. */
    public List getHeaders() {
        return headers;
    }

    public void addHeader(Header header) {
        headers.add(header);
    }
}
