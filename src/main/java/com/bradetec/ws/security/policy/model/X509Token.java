package com.bradetec.ws.security.policy.model;

import org.apache.ws.security.policy.model.Token;

/**
 * sp:X509Token, with the per-message KeyStoreEntry and X509IssuerSerial overrides.
 */
public class X509Token extends Token {

    /**
     * The four reference flags all start false and are independent. Nothing here makes them
     * exclusive, so more than one may be set at once.
     */
    private boolean requireKeyIdentifierReference = false;
    private boolean requireIssuerSerialReference = false;
    private boolean requireEmbeddedTokenReference = false;
    private boolean requireThumbprintReference = false;
    /**
     * Holds the token version and type name, and is null when the policy names none.
     */
    private String tokenVersionAndType = null;
    /**
     * Both per-message overrides start null. Null means no KeyStoreEntry or X509IssuerSerial was
     * given for this token.
     */
    private KeyStoreEntry keyStoreEntry = null;
    private X509IssuerSerial x509IssuerSerial = null;

    public X509Token() {
        super();
    }

    public boolean isRequireKeyIdentifierReference() {
        return requireKeyIdentifierReference;
    }

    public void setRequireKeyIdentifierReference(boolean value) {
        requireKeyIdentifierReference = value;
    }

    public boolean isRequireIssuerSerialReference() {
        return requireIssuerSerialReference;
    }

    public void setRequireIssuerSerialReference(boolean value) {
        requireIssuerSerialReference = value;
    }

    public boolean isRequireEmbeddedTokenReference() {
        return requireEmbeddedTokenReference;
    }

    public void setRequireEmbeddedTokenReference(boolean value) {
        requireEmbeddedTokenReference = value;
    }

    public boolean isRequireThumbprintReference() {
        return requireThumbprintReference;
    }

    public void setRequireThumbprintReference(boolean value) {
        requireThumbprintReference = value;
    }

    /** e.g. "WssX509V3Token10". */
    public String getTokenVersionAndType() {
        return tokenVersionAndType;
    }

    public void setTokenVersionAndType(String tokenVersionAndType) {
        this.tokenVersionAndType = tokenVersionAndType;
    }

    public KeyStoreEntry getKeyStoreEntry() {
        return keyStoreEntry;
    }

    public void setKeyStoreEntry(KeyStoreEntry keyStoreEntry) {
        this.keyStoreEntry = keyStoreEntry;
    }

    public X509IssuerSerial getX509IssuerSerial() {
        return x509IssuerSerial;
    }

    public void setX509IssuerSerial(X509IssuerSerial x509IssuerSerial) {
        this.x509IssuerSerial = x509IssuerSerial;
    }
}
