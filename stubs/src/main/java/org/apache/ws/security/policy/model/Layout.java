/*
 * Stand-in for org.apache.ws.security.policy.model.Layout of WSS4J 1.5.0/1.5.1 (WS-SecurityPolicy
 * data model), whose policy package no registry serves. Only the members the project calls, with
 * plain setters so a policy reader can fill it.
 */
package org.apache.ws.security.policy.model;

/**
 * sp:Layout: Strict, Lax, LaxTimestampFirst or LaxTimestampLast.
 */
public class Layout extends PolicyEngineData {

    private String value = "Lax";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
