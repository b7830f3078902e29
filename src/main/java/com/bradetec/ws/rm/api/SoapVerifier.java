package com.bradetec.ws.rm.api;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.soap.SOAP11Constants;
import org.apache.axis.soap.SOAP12Constants;
import org.apache.axis.soap.SOAPConstants;
import org.w3c.dom.Element;

/**
 * Reads a SOAP envelope and tells its SOAP version.
 */
public class SoapVerifier
{
    private final SOAPConstants m_soapConstants;

    /**
     * @throws Exception if the stream does not hold XML whose root is a SOAP 1.1 or 1.2 Envelope
     */
    public SoapVerifier(InputStream in, String contentType) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // A document with a DOCTYPE is refused outright, so no entity declarations reach the
        // parse.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
        String ns = root.getNamespaceURI();
        // Only the local name is checked here; the namespace decides the version below.
        if (!"Envelope".equals(root.getLocalName()))
            throw new Exception("Not a SOAP envelope: " + root.getNodeName() + " (" + contentType + ")");
        // An Envelope in any other namespace, or in none, is rejected.
        if (SOAPConstants.SOAP12_CONSTANTS.getEnvelopeURI().equals(ns))
            m_soapConstants = new SOAP12Constants();
        else if (SOAPConstants.SOAP11_CONSTANTS.getEnvelopeURI().equals(ns))
            m_soapConstants = new SOAP11Constants();
        else
            throw new Exception("Unknown SOAP envelope namespace: " + ns);
    }

    public SOAPConstants getSoapConstants()
    {
        return m_soapConstants;
    }
}
