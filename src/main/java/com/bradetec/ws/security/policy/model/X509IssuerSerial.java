package com.bradetec.ws.security.policy.model;

import org.apache.ws.security.policy.model.PolicyEngineData;

/**
 * Per-message override of an X509Token: the issuer name and serial number of the encryption
 * certificate.
 */
public class X509IssuerSerial extends PolicyEngineData {

    /**
     * Both values start null and are set separately. The serial number is kept as a string and is
     * not parsed here.
     */
    private String x509IssuerName = null;
    private String x509SerialNumber = null;

    public X509IssuerSerial() {
        super();
    }

    public String getX509IssuerName() {
        return x509IssuerName;
    }

    public void setX509IssuerName(String x509IssuerName) {
        this.x509IssuerName = x509IssuerName;
    }

    public String getX509SerialNumber() {
        return x509SerialNumber;
    }

    public void setX509SerialNumber(String x509SerialNumber) {
        this.x509SerialNumber = x509SerialNumber;
    }
}
