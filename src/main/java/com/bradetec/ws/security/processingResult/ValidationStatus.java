/*
 * Holds the outcome of one validation: an error text and a list of message part QNames, with reset
 * clearing both so the object can be reused.
 */
package com.bradetec.ws.security.processingResult;

import java.util.Vector;

import javax.xml.namespace.QName;

public class ValidationStatus {

    public void reset() {
        m_err = null;
        m_messageParts = null;
    }

    private String m_err = null;

    public void setError(String err) {
        m_err = err;
    }

    public String getError() {
        return m_err;
    }

    // if the error isn't defined then validation succeeded - which are valid body parts
    private Vector m_messageParts = null;

    /**
     * The vector is created on first add, so getMessageParts returns null until a part has been
     * added.
     */
    public void addMessagePart(QName part) {
        if (m_messageParts == null) {
            m_messageParts = new Vector();
        }
        m_messageParts.add(part);
    }

    public Vector getMessageParts() {
        return m_messageParts;
    }

}
