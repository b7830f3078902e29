/*
 * Names one element of a SOAP message by qualified name, together with whether the whole element
 * or only its content is encrypted. Equality and hashing cover both, so parts can be matched and
 * removed in collections.
 */
package com.bradetec.ws.security.action;

import javax.xml.namespace.QName;

public class MessagePart
{
    public MessagePart()
    {
        // With no arguments the part is the SOAP 1.1 Body, encrypted as content.
        m_qName = new QName( "http://schemas.xmlsoap.org/soap/envelope/", "Body" );
    }

    public MessagePart( QName qname )
    {
        // Only the namespace and local part are copied, so any prefix on the given name is
        // dropped.
        m_qName = new QName( qname.getNamespaceURI(), qname.getLocalPart() );
    }

    public MessagePart( String namespace, String name )
    {
        m_qName = new QName( namespace, name );
    }

    public MessagePart( String namespace, String name, boolean encryptElement )
    {
        m_qName = new QName( namespace, name );
        m_encryptElement = encryptElement;
    }

    public String getName()
    {
        return m_qName.getLocalPart();
    }

    public String getNamespace()
    {
        return m_qName.getNamespaceURI();
    }

    public QName getQName()
    {
        return m_qName;
    }

    public String getEncryptionModifier()
    {
        if ( m_encryptElement ) {
            return ELEMENT;
        }
        return CONTENT;
    }

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof MessagePart)) {
            return false;
        }

        MessagePart part = (MessagePart)obj;

        // Comparing the modifiers with == works because getEncryptionModifier only ever returns
        // one of the two constant strings.
        if ((getEncryptionModifier() == part.getEncryptionModifier())&&
                (getName().equals(part.getName()))&&
                (getNamespace().equals(part.getNamespace()))) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {

        int hashCode = m_qName.hashCode();
        if (m_encryptElement) {
            hashCode++;
        }
        return hashCode;
    }

    private final static String CONTENT = "Content";
    private final static String ELEMENT = "Element";

    private QName m_qName;
    private boolean m_encryptElement = false;
}
