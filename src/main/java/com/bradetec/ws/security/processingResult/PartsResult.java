package com.bradetec.ws.security.processingResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.ws.security.WSDataRef;

/**
 * What signature and encryption results share: the names of the message elements the signature
 * or encryption covered, and the check of required parts against them.
 */
abstract class PartsResult {

    private static final String SOAP11_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP12_ENV = "http://www.w3.org/2003/05/soap-envelope";

    /** QNames of the covered elements. */
    protected final List m_parts = new ArrayList();

    /**
     * A null list leaves m_parts empty. Only references that carry a non-null QName are kept.
     */
    protected PartsResult(List dataRefs) {
        if (dataRefs != null) {
            for (Iterator it = dataRefs.iterator(); it.hasNext(); ) {
                Object ref = it.next();
                if (ref instanceof WSDataRef && ((WSDataRef) ref).getName() != null) {
                    m_parts.add(((WSDataRef) ref).getName());
                }
            }
        }
    }

    public List getParts() {
        return m_parts;
    }

    protected boolean isCovered(QName required) {
        for (Iterator it = m_parts.iterator(); it.hasNext(); ) {
            QName part = (QName) it.next();
            if (part.getLocalPart().equals(required.getLocalPart())) {
                // A required part in either SOAP envelope namespace also matches a covered part
                // with the same local name in the other one. For example, a SOAP 1.1 Body
                // requirement accepts a signed SOAP 1.2 Body.
                String ns = required.getNamespaceURI();
                if (ns.equals(part.getNamespaceURI())) {
                    return true;
                }
                // the SOAP Body of either SOAP version
                if ((ns.equals(SOAP11_ENV) || ns.equals(SOAP12_ENV))
                    && (part.getNamespaceURI().equals(SOAP11_ENV) || part.getNamespaceURI().equals(SOAP12_ENV))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the required parts; every required part that is covered is added to the status,
     * the first one that is not sets the status error.
     */
    protected boolean checkParts(QName[] required, ValidationStatus status, String what) {
        // The status is cleared first, so parts and errors from an earlier check on the same
        // status do not carry over.
        status.reset();
        boolean all = true;
        // Every part is checked even after a miss. The status lists all covered parts, but the
        // error names only the first missing one. With A covered and B and C missing, A is added,
        // the error names B, and the result is false.
        for (int i = 0; i < required.length; i++) {
            if (isCovered(required[i]) || isTokenCovered(required[i])) {
                status.addMessagePart(required[i]);
            } else if (all) {
                all = false;
                status.setError("message part " + required[i] + " is not " + what);
            }
        }
        return all;
    }

    /** Whether the required part is the signing token and the result covers it. */
    protected boolean isTokenCovered(QName required) {
        // By default no part counts as the token. SignatureResult overrides this.
        return false;
    }
}
