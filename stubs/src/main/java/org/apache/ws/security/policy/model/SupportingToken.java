/*
 * Stand-in for org.apache.ws.security.policy.model.SupportingToken of WSS4J 1.5.0/1.5.1 (WS-SecurityPolicy
 * data model), whose policy package no registry serves. Only the members the project calls, with
 * plain setters so a policy reader can fill it.
 */
package org.apache.ws.security.policy.model;

import java.util.ArrayList;
import java.util.List;

/**
 * sp:SupportingTokens, sp:EndorsingSupportingTokens, sp:SignedSupportingTokens or
 * sp:SignedEndorsingSupportingTokens (told apart by getType()).
 */
public class SupportingToken extends PolicyEngineData {

    public static final int SUPPORTING = 1;
    public static final int ENDORSING = 2;
    public static final int SIGNED = 3;
    public static final int SIGNED_ENDORSING = 4;

    private final int type;
    private AlgorithmSuite algorithmSuite;
    private ArrayList tokens = new ArrayList();
    private SignedEncryptedElements signedElements;
    private SignedEncryptedElements encryptedElements;
    private SignedEncryptedParts signedParts;
    private SignedEncryptedParts encryptedParts;

    public SupportingToken(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** List of Token. */
    public List getToken() {
        return tokens;
    }

    public void addToken(Token token) {
        tokens.add(token);
    }

    public AlgorithmSuite getAlgorithmSuite() {
        return algorithmSuite;
    }

    public void setAlgorithmSuite(AlgorithmSuite algorithmSuite) {
        this.algorithmSuite = algorithmSuite;
    }

    public SignedEncryptedElements getSignedElements() {
        return signedElements;
    }

    public void setSignedElements(SignedEncryptedElements signedElements) {
        this.signedElements = signedElements;
    }

    public SignedEncryptedElements getEncryptedElements() {
        return encryptedElements;
    }

    public void setEncryptedElements(SignedEncryptedElements encryptedElements) {
        this.encryptedElements = encryptedElements;
    }

    public SignedEncryptedParts getSignedParts() {
        return signedParts;
    }

    public void setSignedParts(SignedEncryptedParts signedParts) {
        this.signedParts = signedParts;
    }

    public SignedEncryptedParts getEncryptedParts() {
        return encryptedParts;
    }

    public void setEncryptedParts(SignedEncryptedParts encryptedParts) {
        this.encryptedParts = encryptedParts;
    }
}
