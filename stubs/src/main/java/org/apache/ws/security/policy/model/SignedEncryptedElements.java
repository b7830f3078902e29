/*
 * Stand-in for org.apache.ws.security.policy.model.SignedEncryptedElements of WSS4J 1.5.0/1.5.1 (WS-SecurityPolicy
 * data model), whose policy package no registry serves. Only the members the project calls, with
 * plain setters so a policy reader can fill it.
 */
package org.apache.ws.security.policy.model;

import java.util.ArrayList;
import java.util.List;

/**
 * sp:SignedElements or sp:EncryptedElements (XPath expressions).
 */
public class SignedEncryptedElements extends PolicyEngineData {

    private final boolean signedElements;
    private ArrayList xPathExpressions = new ArrayList();

    public SignedEncryptedElements(boolean signedElements) {
        this.signedElements = signedElements;
    }

    public boolean isSignedElements() {
        return signedElements;
    }

    public List getXPathExpressions() {
        return xPathExpressions;
    }

    public void addXPathExpression(String expr) {
        xPathExpressions.add(expr);
    }
}
