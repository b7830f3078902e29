/*
 * Stand-in for org.apache.ws.security.policy.model.RootPolicyEngineData of WSS4J 1.5.0/1.5.1 (WS-SecurityPolicy
 * data model), whose policy package no registry serves. Only the members the project calls, with
 * plain setters so a policy reader can fill it.
 */
package org.apache.ws.security.policy.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of the model of one policy alternative; holds its top level assertions.
 */
public class RootPolicyEngineData extends PolicyEngineData {

    private ArrayList topLevelPEDs = new ArrayList();

    public RootPolicyEngineData() {
    }

    public List getTopLevelPEDs() {
        return topLevelPEDs;
    }
}
