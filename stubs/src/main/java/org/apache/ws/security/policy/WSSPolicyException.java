/*
 * Stand-in for org.apache.ws.security.policy.WSSPolicyException of WSS4J 1.5.0/1.5.1, whose
 * policy package no registry serves (later 1.5.x releases dropped it). A WS-SecurityPolicy
 * assertion that the policy model cannot take.
 */
package org.apache.ws.security.policy;

public class WSSPolicyException extends Exception {

    public WSSPolicyException(String message) {
        super(message);
    }

    public WSSPolicyException(String message, Throwable cause) {
        super(message, cause);
    }
}
