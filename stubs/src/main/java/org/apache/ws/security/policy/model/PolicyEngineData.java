/*
 * Stand-in for org.apache.ws.security.policy.model.PolicyEngineData of WSS4J 1.5.0/1.5.1 (WS-SecurityPolicy
 * data model), whose policy package no registry serves. Only the members the project calls, with
 * plain setters so a policy reader can fill it.
 */
package org.apache.ws.security.policy.model;

import javax.xml.namespace.QName;

import org.apache.ws.security.policy.WSSPolicyException;

/**
 * One node of the policy model: the data of one WS-SecurityPolicy assertion.
 */
public class PolicyEngineData {

    public static final String SP_NS = "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy";

    /**
     * Returns a new, empty model object for the WS-SecurityPolicy assertion with the given
     * element name.
     */
    public static PolicyEngineData copy(QName name) throws WSSPolicyException {
        String n = name.getLocalPart();
        if (n.equals("AlgorithmSuite")) {
            return new AlgorithmSuite();
        } else if (n.equals("AsymmetricBinding")) {
            return new AsymmetricBinding();
        } else if (n.equals("SymmetricBinding")) {
            return new SymmetricBinding();
        } else if (n.equals("Layout")) {
            return new Layout();
        } else if (n.equals("SignedParts")) {
            return new SignedEncryptedParts(true);
        } else if (n.equals("EncryptedParts")) {
            return new SignedEncryptedParts(false);
        } else if (n.equals("SignedElements")) {
            return new SignedEncryptedElements(true);
        } else if (n.equals("EncryptedElements")) {
            return new SignedEncryptedElements(false);
        } else if (n.equals("Header")) {
            return new Header();
        } else if (n.equals("UsernameToken")) {
            return new UsernameToken();
        } else if (n.equals("InitiatorToken")) {
            return new InitiatorToken();
        } else if (n.equals("RecipientToken")) {
            return new RecipientToken();
        } else if (n.equals("ProtectionToken")) {
            return new ProtectionToken();
        } else if (n.equals("Wss10")) {
            return new Wss10();
        } else if (n.equals("Wss11")) {
            return new Wss11();
        } else if (n.equals("SupportingTokens")) {
            return new SupportingToken(SupportingToken.SUPPORTING);
        } else if (n.equals("EndorsingSupportingTokens")) {
            return new SupportingToken(SupportingToken.ENDORSING);
        } else if (n.equals("SignedSupportingTokens")) {
            return new SupportingToken(SupportingToken.SIGNED);
        } else if (n.equals("SignedEndorsingSupportingTokens")) {
            return new SupportingToken(SupportingToken.SIGNED_ENDORSING);
        }
        throw new WSSPolicyException("Unsupported security policy assertion: " + name);
    }
}
