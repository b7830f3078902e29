package com.bradetec.ws.axis.handlers;

import com.bradetec.net.http.HttpInRequest;

import java.util.Vector;

import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;

/**
 * Helpers shared by the web-service handlers.
 */
public final class HandlerUtils
{
    private HandlerUtils()
    {
    }

    /** True when the message holds a parsable SOAP envelope (an empty reply holds none). */
    public static boolean hasSOAPEnvelope(Message m)
    {
        if (m == null)
            return false;
        try
        {
            // The envelope is parsed on demand here, and a parse failure counts as no envelope
            // rather than a fault.
            return m.getSOAPEnvelope() != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** Removes every header element of the namespace from the envelope. */
    public static void stripHeaders(SOAPEnvelope env, String namespace)
        throws AxisFault, SOAPException
    {
        // A null envelope or namespace does nothing rather than fail.
        if (env == null || namespace == null)
            return;
        Vector headers = env.getHeaders();
        for (int i = 0; i < headers.size(); i++)
        {
            SOAPHeaderElement h = (SOAPHeaderElement) headers.elementAt(i);
            if (namespace.equals(h.getNamespaceURI()))
                env.removeHeader(h);
        }
    }

    /** The URL an inbound (server side) message was posted to, or null on the client side. */
    public static String evaluateInboundHandlerURL(MessageContext mc)
    {
        Object req = mc.getProperty("com.bradetec.net.http.HttpInRequest");
        // Only an HttpInRequest that carries an underlying request yields a URL.
        if (req instanceof HttpInRequest && ((HttpInRequest) req).getRequest() != null)
            return ((HttpInRequest) req).getRequest().getRequestURL().toString();
        return null;
    }

    /** The URL an outbound (client side) message is sent to, or null when unknown. */
    public static String evaluateOutboundTransportURL(MessageContext mc)
    {
        Object url = mc.getProperty(MessageContext.TRANS_URL);
        // A TRANS_URL value that is not a String gives null, as if none were set.
        return (url instanceof String) ? (String) url : null;
    }
}
