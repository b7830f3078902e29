package com.bradetec.net.http.ws;

import javax.xml.soap.SOAPMessage;

import org.apache.axis.Message;
import org.mortbay.http.HttpRequest;

/**
 * A web-service request forwarded by a neighbour broker: the HTTP request is rebuilt from the
 * forwarded fields and the SOAP message is the one already parsed there, so the body is not read
 * again.
 */
public class ForwardedWSHttpInRequest extends WSHttpInRequest
{
    private final String m_action;

    public ForwardedWSHttpInRequest(HttpRequest req, Message soapMessage, String soapVersion, String action)
    {
        super(req);
        m_soapMessage = soapMessage;
        // A null version keeps the value the superclass set, so the request still reports a
        // version.
        if (soapVersion != null)
            m_soapVersion = soapVersion;
        m_action = action;
    }

    /**
     * Returns the forwarded message instead of parsing the body again.
     */
    @Override
    public SOAPMessage createSoapMessage()
    {
        return m_soapMessage;
    }

    public String getAction()
    {
        return m_action;
    }
}
