/*
 * Stand-in for org.apache.ws.security.policy.model.RecipientToken of WSS4J 1.5.0/1.5.1 (WS-SecurityPolicy
 * data model), whose policy package no registry serves. Only the members the project calls, with
 * plain setters so a policy reader can fill it.
 */
package org.apache.ws.security.policy.model;

/**
 * sp:RecipientToken: wraps the token it names.
 */
public class RecipientToken extends PolicyEngineData {

    private Token token;

    public Token getRecipientToken() {
        return token;
    }

    public void setRecipientToken(Token token) {
        this.token = token;
    }
}
