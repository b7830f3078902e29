package com.bradetec.util.msgutil.impl;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One header of a message in its XML form: a JMS header field (JMSPriority, JMSReplyTo, ...) or a
 * message property. In the XML form it is a child element "header" of the message element:
 * {@code <header name="JMSReplyTo" value="replies" dest-type="Queue"/>} or
 * {@code <header name="count" java-type="java.lang.Long">12</header>}; "java-type" gives the
 * property's Java type (a String when absent), "dest-type" ("Queue" or "Topic") the kind of a
 * destination.
 */
public class HeaderType
{
    public static final String HEADER_ELEMENT = "header";

    private final String m_name;
    private final String m_value;
    private final String m_javaType;
    private final String m_destType;

    public HeaderType(String name, String value, String javaType, String destType)
    {
        m_name = name;
        m_value = value;
        m_javaType = javaType;
        m_destType = destType;
    }

    public String getName()
    {
        return m_name;
    }

    public String getValue()
    {
        return m_value;
    }

    public String getJavaType()
    {
        return m_javaType;
    }

    public String getDestType()
    {
        return m_destType;
    }

    /**
     * The headers of a message element, in document order.
     */
    public static ArrayList parse(Element msgElement)
    {
        ArrayList headers = new ArrayList();
        NodeList children = msgElement.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if (!(child instanceof Element))
                continue;
            Element element = (Element)child;
            // A parser without namespace awareness gives no local name, so the node name is used
            // instead.
            String localName = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
            if (!HEADER_ELEMENT.equals(localName))
                continue;
            // A value attribute wins over the text, even when it is empty; otherwise all
            // descendant text is the value.
            String value = element.hasAttribute("value") ? element.getAttribute("value") : element.getTextContent();
            headers.add(new HeaderType(element.getAttribute("name"), value,
                    attribute(element, "java-type"), attribute(element, "dest-type")));
        }
        return headers;
    }

    private static String attribute(Element element, String name)
    {
        // Gives null for an absent attribute, so callers can tell absent from given.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
