/*
 * Stand-in for org.apache.ws.security.policy.model.AsymmetricBinding of WSS4J 1.5.0/1.5.1 (WS-SecurityPolicy
 * data model), whose policy package no registry serves. Only the members the project calls, with
 * plain setters so a policy reader can fill it.
 */
package org.apache.ws.security.policy.model;

/**
 * sp:AsymmetricBinding.
 */
public class AsymmetricBinding extends SymmetricAsymmetricBindingBase {

    private InitiatorToken initiatorToken;
    private RecipientToken recipientToken;

    public InitiatorToken getInitiatorToken() {
        return initiatorToken;
    }

    public void setInitiatorToken(InitiatorToken initiatorToken) {
        this.initiatorToken = initiatorToken;
    }

    public RecipientToken getRecipientToken() {
        return recipientToken;
    }

    public void setRecipientToken(RecipientToken recipientToken) {
        this.recipientToken = recipientToken;
    }
}
