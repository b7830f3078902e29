/*
 * Stand-in for org.apache.ws.security.policy.model.Header of WSS4J 1.5.0/1.5.1 (WS-SecurityPolicy
 * data model), whose policy package no registry serves. Only the members the project calls, with
 * plain setters so a policy reader can fill it.
 */
package org.apache.ws.security.policy.model;

/**
 * sp:Header of sp:SignedParts / sp:EncryptedParts.
 */
public class Header extends PolicyEngineData {

    private String name;
    private String namespace;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
