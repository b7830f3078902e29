package com.bradetec.ws.security.policy.model;

import org.apache.ws.security.policy.model.RootPolicyEngineData;

/**
 * sp:BootstrapPolicy of a SecureConversationToken: the policy that protects the token request.
 */
public class BootstrapToken extends RootPolicyEngineData {

    /**
     * A root policy of its own, nested inside the token's policy.
     */
    public BootstrapToken() {
        super();
    }
}
