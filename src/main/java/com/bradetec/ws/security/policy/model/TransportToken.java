package com.bradetec.ws.security.policy.model;

import org.apache.ws.security.policy.model.Token;

/**
 * sp:TransportToken of a TransportBinding; wraps the token it names (an HttpsToken).
 */
public class TransportToken extends Token {

    /**
     * The inner token, separate from the Token state this class inherits; null until set.
     */
    private Token transportToken = null;

    public TransportToken() {
        super();
    }

    public Token getTransportToken() {
        return transportToken;
    }

    public void setTransportToken(Token transportToken) {
        this.transportToken = transportToken;
    }
}
