package com.bradetec.net.http.soap;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPFault;
import org.apache.axis.soap.SOAPConstants;

/**
 * SOAP helpers of the HTTP SOAP and web-service handlers: SOAP version names, empty envelopes and
 * fault messages.
 */
public final class SOAPUtils
{
    public static final String SOAP_11 = "SOAP 1.1";
    public static final String SOAP_12 = "SOAP 1.2";

    private SOAPUtils()
    {
    }

    /** The constants of a SOAP version named as in X-HTTP-SOAPVersion; SOAP 1.1 when not "SOAP 1.2". */
    public static SOAPConstants getSoapConstants(String soapVersion)
    {
        // Surrounding spaces and case are ignored; null, blank or any other name, such as "SOAP
        // 1.3", gives SOAP 1.1.
        if (soapVersion != null && soapVersion.trim().equalsIgnoreCase(SOAP_12))
            return SOAPConstants.SOAP12_CONSTANTS;
        return SOAPConstants.SOAP11_CONSTANTS;
    }

    /** A message holding an envelope with an empty header and body. */
    public static Message createEmptyMessage(SOAPConstants sc)
    {
        SOAPEnvelope env = new SOAPEnvelope(sc);
        return new Message(env);
    }

    /** A message whose body is a fault made from the given exception. */
    public static Message buildFaultMessage(String soapVersion, Throwable t)
        throws Exception
    {
        AxisFault af;
        // An AxisFault is used as is, other exceptions are converted by Axis, and an Error is
        // wrapped with its text.
        if (t instanceof AxisFault)
            af = (AxisFault) t;
        else if (t instanceof Exception)
            af = AxisFault.makeFault((Exception) t);
        else
            af = new AxisFault(t.toString(), t);

        SOAPConstants sc = getSoapConstants(soapVersion);
        Message msg = createEmptyMessage(sc);
        // the fault is written in the envelope's SOAP version only when a context says which
        MessageContext mc = new MessageContext(null);
        mc.setSOAPConstants(sc);
        msg.setMessageContext(mc);
        // The cast relies on Axis returning its own SOAPFault from addFault.
        SOAPFault fault = (SOAPFault) msg.getSOAPBody().addFault();
        fault.setFault(af);
        return msg;
    }
}
