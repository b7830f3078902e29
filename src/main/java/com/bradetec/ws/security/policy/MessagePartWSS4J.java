package com.bradetec.ws.security.policy;

import javax.xml.namespace.QName;

/**
 * One message part in the form WSS4J takes it: an element name and an encryption mode
 * ("Content", "Element" or none).
 */
public class MessagePartWSS4J
{
    private String m_mode;
    private QName m_qName;

    public MessagePartWSS4J(String mode, QName qName)
    {
        m_mode = mode;
        m_qName = qName;
    }

    public String getMode()
    {
        return m_mode;
    }

    public QName getQName()
    {
        return m_qName;
    }

    /**
     * "{mode}{namespace}name" (an empty mode when none is set), or "Token" for the signing token.
     */
    public String getWss4jPartString()
    {
        // qName must not be null. The local part Token with no namespace stands for the signing
        // token.
        String ns = m_qName.getNamespaceURI();
        if ((ns == null || ns.length() == 0) && "Token".equals(m_qName.getLocalPart())) {
            return "Token";
        }
        // Example: mode Content and element {urn:a}Body give "{Content}{urn:a}Body"; a null mode
        // gives "{}{urn:a}Body".
        return "{" + (m_mode == null ? "" : m_mode) + "}{" + (ns == null ? "" : ns) + "}" + m_qName.getLocalPart();
    }

    public String toString()
    {
        return getWss4jPartString();
    }
}
