/*
 * Stands in for org.apache.axis.message.addressing.EndpointReference of the Apache Axis 1
 * WS-Addressing add-on, which no Maven registry serves: an endpoint reference reduced to its
 * address, read from and written to a wsa:EndpointReference element (WS-Addressing 2004/08
 * namespace). Only the members the project calls.
 */
package org.apache.axis.message.addressing;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EndpointReference
{
    public static final String NS = "http://schemas.xmlsoap.org/ws/2004/08/addressing";

    private final Address m_address;

    public EndpointReference(Address address)
    {
        m_address = address;
    }

    /** Reads the reference from an element whose child wsa:Address (any namespace) holds the address. */
    public EndpointReference(Element el)
    {
        String addr = null;
        NodeList children = el.getChildNodes();
        for (int i = 0; i < children.getLength() && addr == null; i++)
        {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
                if (local.endsWith("Address"))
                    addr = n.getTextContent();
            }
        }
        if (addr == null)
            throw new IllegalArgumentException("No Address in " + el.getNodeName());
        m_address = new Address(addr);
    }

    public Address getAddress()
    {
        return m_address;
    }

    /** The reference as a wsa:EndpointReference element of the given document (a new one when null). */
    public Element toDOM(Document doc)
    {
        if (doc == null)
        {
            try
            {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                doc = f.newDocumentBuilder().newDocument();
            }
            catch (ParserConfigurationException e)
            {
                throw new IllegalStateException(e);
            }
        }
        Element epr = doc.createElementNS(NS, "wsa:EndpointReference");
        epr.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsa", NS);
        Element a = doc.createElementNS(NS, "wsa:Address");
        a.setTextContent(m_address.toString());
        epr.appendChild(a);
        return epr;
    }

    public String toString()
    {
        return "EndpointReference[" + m_address + "]";
    }
}
