/*
 * Stand-in for org.apache.ws.security.policy.model.Token of WSS4J 1.5.0/1.5.1 (WS-SecurityPolicy
 * data model), whose policy package no registry serves. Only the members the project calls, with
 * plain setters so a policy reader can fill it.
 */
package org.apache.ws.security.policy.model;

/**
 * Base of the token assertions (sp:X509Token, sp:UsernameToken ...).
 */
public class Token extends PolicyEngineData {

    /** sp:IncludeToken attribute value. */
    private String inclusion = "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy/IncludeToken/Always";

    public String getInclusion() {
        return inclusion;
    }

    public void setInclusion(String inclusion) {
        this.inclusion = inclusion;
    }
}
