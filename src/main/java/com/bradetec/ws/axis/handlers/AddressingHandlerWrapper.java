package com.bradetec.ws.axis.handlers;

import com.bradetec.ws.axis.DebugObjects;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.message.addressing.handler.AddressingHandler;

/**
 * The WS-Addressing library's handler, skipped for messages sent with WS-Addressing headers
 * suppressed (COM_SONIC_WSA_SUPRESS) and for messages without a SOAP envelope.
 */
public class AddressingHandlerWrapper extends AddressingHandler
{
    public void invoke(MessageContext mc) throws AxisFault
    {
        // Only the String "true" suppresses; a Boolean.TRUE property does not.
        if ("true".equals(mc.getProperty("COM_SONIC_WSA_SUPRESS")))
            return;
        // After the pivot the chain carries the response, so the envelope check looks at the
        // message of the current direction.
        org.apache.axis.Message m = mc.getPastPivot() ? mc.getResponseMessage() : mc.getRequestMessage();
        if (!HandlerUtils.hasSOAPEnvelope(m))
            return;
        DebugObjects.getHandlerDebug().debug("AddressingHandlerWrapper:" + mc.hashCode());
        // WS-Addressing headers are optional: a plain SOAP request is served too (the library
        // requires an Action header unless told otherwise)
        if (mc.getProperty("addressing.required") == null)
            mc.setProperty("addressing.required", Boolean.FALSE);
        super.invoke(mc);
    }

    public void onFault(MessageContext mc)
    {
        // Fault processing is skipped for suppressed messages too, just as invoke never ran the
        // library handler for them.
        if ("true".equals(mc.getProperty("COM_SONIC_WSA_SUPRESS")))
            return;
        super.onFault(mc);
    }
}
