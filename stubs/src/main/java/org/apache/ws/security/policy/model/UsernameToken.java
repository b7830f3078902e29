/*
 * Stand-in for org.apache.ws.security.policy.model.UsernameToken of WSS4J 1.5.0/1.5.1 (WS-SecurityPolicy
 * data model), whose policy package no registry serves. Only the members the project calls, with
 * plain setters so a policy reader can fill it.
 */
package org.apache.ws.security.policy.model;

/**
 * sp:UsernameToken.
 */
public class UsernameToken extends Token {

    private boolean useUTProfile10;
    private boolean useUTProfile11;

    public boolean isUseUTProfile10() {
        return useUTProfile10;
    }

    public void setUseUTProfile10(boolean useUTProfile10) {
        this.useUTProfile10 = useUTProfile10;
    }

    public boolean isUseUTProfile11() {
        return useUTProfile11;
    }

    public void setUseUTProfile11(boolean useUTProfile11) {
        this.useUTProfile11 = useUTProfile11;
    }
}
