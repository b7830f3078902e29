/*
 * Stand-in for the XMLBeans type UsePasswordType generated from the WS-SecurityPolicy 2002 schema
 * (namespace http://schemas.xmlsoap.org/ws/2002/12/secext); no registry serves the generated
 * classes. Only the members the project calls.
 */
package org.xmlsoap.schemas.ws.x2002.x12.secext;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlObject;

/**
 * wssp:UsePassword: an empty element with an optional Type attribute (PasswordText or
 * PasswordDigest).
 */
public interface UsePasswordType extends XmlObject {

    boolean isSetType();

    QName getType();
}
