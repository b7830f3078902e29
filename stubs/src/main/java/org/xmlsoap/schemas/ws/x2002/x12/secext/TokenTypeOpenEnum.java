/*
 * Stand-in for the XMLBeans type TokenTypeOpenEnum generated from the WS-SecurityPolicy 2002 schema
 * (namespace http://schemas.xmlsoap.org/ws/2002/12/secext); no registry serves the generated
 * classes. Only the members the project calls.
 */
package org.xmlsoap.schemas.ws.x2002.x12.secext;

import org.apache.xmlbeans.XmlAnySimpleType;

/**
 * wssp:TokenType: a QName of the known token types or any other QName.
 */
public interface TokenTypeOpenEnum extends XmlAnySimpleType {

    /** The value as a javax.xml.namespace.QName. */
    Object getObjectValue();
}
