/*
 * Stand-in for the XMLBeans type UsePasswordTypeImpl generated from the WS-SecurityPolicy 2002 schema
 * (namespace http://schemas.xmlsoap.org/ws/2002/12/secext); no registry serves the generated
 * classes. Only the members the project calls.
 */
package org.xmlsoap.schemas.ws.x2002.x12.secext.impl;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;
import org.xmlsoap.schemas.ws.x2002.x12.secext.UsePasswordType;

/**
 * Implementation of UsePasswordType; reads the Type attribute through a cursor.
 */
public class UsePasswordTypeImpl extends XmlComplexContentImpl implements UsePasswordType {

    private static final QName TYPE = new QName("", "Type");

    public UsePasswordTypeImpl(SchemaType sType) {
        super(sType);
    }

    public boolean isSetType() {
        XmlCursor c = newCursor();
        try {
            return c.getAttributeText(TYPE) != null;
        } finally {
            c.dispose();
        }
    }

    public QName getType() {
        XmlCursor c = newCursor();
        try {
            String text = c.getAttributeText(TYPE);
            if (text == null) {
                return null;
            }
            text = text.trim();
            int colon = text.indexOf(':');
            String prefix = colon < 0 ? "" : text.substring(0, colon);
            String ns = c.namespaceForPrefix(prefix);
            return new QName(ns == null ? "" : ns, text.substring(colon + 1), prefix);
        } finally {
            c.dispose();
        }
    }
}
