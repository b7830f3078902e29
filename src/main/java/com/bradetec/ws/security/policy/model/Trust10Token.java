package com.bradetec.ws.security.policy.model;

import org.apache.ws.security.policy.model.PolicyEngineData;

/**
 * sp:Trust10: WS-Trust 1.0 options.
 */
public class Trust10Token extends PolicyEngineData {

    /**
     * All five flags start false, so an sp:Trust10 that sets none of them asks for no client or
     * server challenge, no entropy from either side and no issued-token support.
     */
    private boolean mustSupportClientChallenge = false;
    private boolean mustSupportServerChallenge = false;
    private boolean requireClientEntropy = false;
    private boolean requireServerEntropy = false;
    private boolean mustSupportIssuedTokens = false;

    public Trust10Token() {
        super();
    }

    /**
     * These getters use the get prefix, not is, so bean-style lookups must use the getX names.
     */
    public boolean getMustSupportClientChallenge() {
        return mustSupportClientChallenge;
    }

    public void setMustSupportClientChallenge(boolean value) {
        mustSupportClientChallenge = value;
    }

    public boolean getMustSupportServerChallenge() {
        return mustSupportServerChallenge;
    }

    public void setMustSupportServerChallenge(boolean value) {
        mustSupportServerChallenge = value;
    }

    public boolean getRequireClientEntropy() {
        return requireClientEntropy;
    }

    public void setRequireClientEntropy(boolean value) {
        requireClientEntropy = value;
    }

    public boolean getRequireServerEntropy() {
        return requireServerEntropy;
    }

    public void setRequireServerEntropy(boolean value) {
        requireServerEntropy = value;
    }

    public boolean getMustSupportIssuedTokens() {
        return mustSupportIssuedTokens;
    }

    public void setMustSupportIssuedTokens(boolean value) {
        mustSupportIssuedTokens = value;
    }
}
