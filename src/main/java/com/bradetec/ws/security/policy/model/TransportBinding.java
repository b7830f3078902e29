package com.bradetec.ws.security.policy.model;

import org.apache.ws.security.policy.model.Binding;
import org.apache.ws.security.policy.model.SupportingToken;
import org.apache.ws.security.policy.model.Token;

/**
 * sp:TransportBinding: the message is protected by the transport (HTTPS).
 */
public class TransportBinding extends Binding {

    /**
     * Typed as the generic Token so that a TransportToken fits; both fields stay null until set.
     */
    private Token transportToken = null;
    private SupportingToken supportingToken = null;

    public TransportBinding() {
        super();
    }

    public Token getTransportToken() {
        return transportToken;
    }

    public void setTransportToken(Token transportToken) {
        this.transportToken = transportToken;
    }

    /**
     * Holds one supporting token only; another setSupportingToken call replaces it.
     */
    public SupportingToken getSupportingToken() {
        return supportingToken;
    }

    public void setSupportingToken(SupportingToken supportingToken) {
        this.supportingToken = supportingToken;
    }
}
