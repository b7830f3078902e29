/*
 * Stand-in for org.apache.ws.security.policy.model.Binding of WSS4J 1.5.0/1.5.1 (WS-SecurityPolicy
 * data model), whose policy package no registry serves. Only the members the project calls, with
 * plain setters so a policy reader can fill it.
 */
package org.apache.ws.security.policy.model;

/**
 * Common part of the sp:*Binding assertions.
 */
public class Binding extends PolicyEngineData {

    private AlgorithmSuite algorithmSuite;
    private boolean includeTimestamp;
    private Layout layout = new Layout();

    public AlgorithmSuite getAlgorithmSuite() {
        return algorithmSuite;
    }

    public void setAlgorithmSuite(AlgorithmSuite algorithmSuite) {
        this.algorithmSuite = algorithmSuite;
    }

    public boolean isIncludeTimestamp() {
        return includeTimestamp;
    }

    public void setIncludeTimestamp(boolean includeTimestamp) {
        this.includeTimestamp = includeTimestamp;
    }

    public Layout getLayout() {
        return layout;
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }
}
