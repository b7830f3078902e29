package com.bradetec.ws.security.processingResult;

import com.bradetec.ws.security.action.Signature;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis.MessageContext;
import org.apache.ws.security.WSSecurityEngineResult;

/**
 * One verified ds:Signature of the wsse:Security header: the signer's certificate and the
 * elements it signed.
 */
public class SignatureResult extends PartsResult {

    private X509Certificate m_certificate;
    private Principal m_principal;

    public SignatureResult(WSSecurityEngineResult result) {
        super((List) result.get(WSSecurityEngineResult.TAG_DATA_REF_URIS));
        // Both values come straight from the WSS4J result and may be null. isTokenCovered treats a
        // null certificate as the token not being covered.
        m_certificate = result.getCertificate();
        m_principal = result.getPrincipal();
    }

    public X509Certificate getCertificate() {
        return m_certificate;
    }

    public Principal getPrincipal() {
        return m_principal;
    }

    /**
     * True when this signature covers every part the signature action requires.
     */
    public boolean validate(Signature sig, MessageContext mc, ValidationStatus status) {
        QName[] required = sig.getParts() == null ? new QName[0] : sig.getParts().getPartsAsQNames();
        return checkParts(required, status, "signed");
    }

    protected boolean isTokenCovered(QName required) {
        String ns = required.getNamespaceURI();
        // A required part with no namespace and the local name "Token" stands for the signing
        // token. It counts as signed when a certificate is known and this signature covers a
        // wsse:BinarySecurityToken.
        if ((ns == null || ns.length() == 0) && "Token".equals(required.getLocalPart())) {
            return m_certificate != null && isCovered(new QName(
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                "BinarySecurityToken"));
        }
        return false;
    }
}
