package com.bradetec.net.http.soap;

import java.io.InputStream;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.soap.SOAP12Constants;
import org.apache.axis.soap.SOAPConstants;

/**
 * Reads a SOAP message from a stream and checks that it holds a SOAP envelope; gives the parsed
 * message and the SOAP version of its envelope.
 */
public class SonicSoapVerifier
{
    private final Message m_message;
    private final SOAPConstants m_soapConstants;

    public SonicSoapVerifier(InputStream in, String contentType)
        throws AxisFault, SOAPException
    {
        // With false, the stream is read as a whole SOAP message and not as body content only.
        m_message = new Message(in, false, contentType, null);
        // parsing the envelope is the check: a body that is no SOAP envelope throws here
        SOAPEnvelope env = m_message.getSOAPEnvelope();
        if (env == null)
            throw new SOAPException("No SOAP envelope in the request");
        SOAPConstants sc = env.getSOAPConstants();
        // An envelope that reports no version constants is taken as SOAP 1.1, so m_soapConstants
        // is never null and getSoapVersion always has an answer.
        m_soapConstants = (sc != null) ? sc : SOAPConstants.SOAP11_CONSTANTS;
    }

    public SOAPMessage getSoapMessage()
    {
        return m_message;
    }

    public SOAPConstants getSoapConstants()
    {
        return m_soapConstants;
    }

    /** "SOAP 1.2" or "SOAP 1.1", the values of the X-HTTP-SOAPVersion property. */
    public String getSoapVersion()
    {
        return (m_soapConstants instanceof SOAP12Constants) ? "SOAP 1.2" : "SOAP 1.1";
    }
}
