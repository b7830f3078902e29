package com.bradetec.ws.security.policy.model;

import org.apache.ws.security.policy.model.Token;

/**
 * sp:HttpsToken inside a TransportToken.
 */
public class HttpsToken extends Token {

    /**
     * Defaults to false, so a client certificate is required only after the setter sets it.
     */
    private boolean requireClientCertificate = false;

    public HttpsToken() {
        super();
    }

    public boolean isRequireClientCertificate() {
        return requireClientCertificate;
    }

    public void setRequireClientCertificate(boolean requireClientCertificate) {
        this.requireClientCertificate = requireClientCertificate;
    }
}
