/*
 * Stand-in for the XMLBeans document type PolicyDocument generated from the WS-Policy 2004/09
 * schema (namespace http://schemas.xmlsoap.org/ws/2004/09/policy); no registry serves the
 * generated classes. The project uses it only as a field type.
 */
package org.xmlsoap.schemas.ws.x2004.x09.policy;

import org.apache.xmlbeans.XmlObject;

/**
 * A document whose root element is wsp:Policy.
 */
public interface PolicyDocument extends XmlObject {
}
