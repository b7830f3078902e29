/*
 * Stand-in for org.apache.ws.security.policy.model.AlgorithmSuite of WSS4J 1.5.0/1.5.1 (WS-SecurityPolicy
 * data model), whose policy package no registry serves. Only the members the project calls, with
 * plain setters so a policy reader can fill it.
 */
package org.apache.ws.security.policy.model;

/**
 * sp:AlgorithmSuite: the algorithms of one named suite (Basic256 ... TripleDesRsa15).
 */
public class AlgorithmSuite extends PolicyEngineData {

    private static final String SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";
    private static final String HMAC_SHA1 = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";
    private static final String RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    private static final String EX_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";
    private static final String C14N = "http://www.w3.org/2001/10/xml-c14n#";
    private static final String P_SHA1 = "http://schemas.xmlsoap.org/ws/2005/02/sc/dk/p_sha1";
    private static final String RSA_OAEP = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";
    private static final String RSA_15 = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";

    private String suiteName;
    private String symmetricSignature = HMAC_SHA1;
    private String asymmetricSignature = RSA_SHA1;
    private String digest;
    private String encryption;
    private String symmetricKeyWrap;
    private String asymmetricKeyWrap;
    private String encryptionKeyDerivation;
    private String signatureKeyDerivation;
    private int minimumSymmetricKeyLength;
    private String c14n = EX_C14N;

    public AlgorithmSuite() {
    }

    /**
     * Sets every algorithm from the suite's name; the key wrap and key length pairs are the ones
     * WS-SecurityPolicy names.
     */
    public void setAlgorithmSuite(String name) {
        suiteName = name;
        digest = SHA1;
        encryptionKeyDerivation = P_SHA1;
        signatureKeyDerivation = P_SHA1;
        asymmetricKeyWrap = name.endsWith("Rsa15") ? RSA_15 : RSA_OAEP;
        String base = name.endsWith("Rsa15") ? name.substring(0, name.length() - 5) : name;
        if (base.equals("Basic256")) {
            encryption = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
            symmetricKeyWrap = "http://www.w3.org/2001/04/xmlenc#kw-aes256";
            minimumSymmetricKeyLength = 256;
        } else if (base.equals("Basic192")) {
            encryption = "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
            symmetricKeyWrap = "http://www.w3.org/2001/04/xmlenc#kw-aes192";
            minimumSymmetricKeyLength = 192;
        } else if (base.equals("Basic128")) {
            encryption = "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
            symmetricKeyWrap = "http://www.w3.org/2001/04/xmlenc#kw-aes128";
            minimumSymmetricKeyLength = 128;
        } else if (base.equals("TripleDes")) {
            encryption = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
            symmetricKeyWrap = "http://www.w3.org/2001/04/xmlenc#kw-tripledes";
            minimumSymmetricKeyLength = 192;
        } else {
            throw new IllegalArgumentException("Unsupported AlgorithmSuite: " + name);
        }
    }

    public String getAlgorithmSuite() {
        return suiteName;
    }

    /** sp:InclusiveC14N switches from exclusive to inclusive canonicalization. */
    public void setC14n(String c14n) {
        this.c14n = c14n;
    }

    public void setInclusiveC14n(boolean inclusive) {
        c14n = inclusive ? C14N : EX_C14N;
    }

    public String getInclusiveC14n() {
        return c14n;
    }

    public String getSymmetricSignature() {
        return symmetricSignature;
    }

    public String getAsymmetricSignature() {
        return asymmetricSignature;
    }

    public String getDigest() {
        return digest;
    }

    public String getEncryption() {
        return encryption;
    }

    public String getSymmetricKeyWrap() {
        return symmetricKeyWrap;
    }

    public String getAsymmetricKeyWrap() {
        return asymmetricKeyWrap;
    }

    public String getEncryptionKeyDerivation() {
        return encryptionKeyDerivation;
    }

    public String getSignatureKeyDerivation() {
        return signatureKeyDerivation;
    }

    public int getMinimumSymmetricKeyLength() {
        return minimumSymmetricKeyLength;
    }
}
