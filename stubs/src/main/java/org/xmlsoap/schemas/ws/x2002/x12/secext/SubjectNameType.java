/*
 * Stand-in for the XMLBeans type SubjectNameType generated from the WS-SecurityPolicy 2002 schema
 * (namespace http://schemas.xmlsoap.org/ws/2002/12/secext); no registry serves the generated
 * classes. Only the members the project calls.
 */
package org.xmlsoap.schemas.ws.x2002.x12.secext;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlString;

/**
 * wssp:SubjectName: a string with an optional MatchType attribute.
 */
public interface SubjectNameType extends XmlString {

    boolean isSetMatchType();

    QName getMatchType();
}
