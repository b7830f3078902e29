package com.bradetec.ws.axis.handlers;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.wsp.OperationContext;
import com.bradetec.wsp.OperationContextManager;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.RelatesTo;

/**
 * Outbound response chain, first handler: finds the operation context the request registered
 * (under the message exchange correlator, or the MessageID the reply relates to) and makes it
 * the context's operation context, so the reply is checked and correlated as the request asked.
 */
public class PolicyFromOperationContextHandler extends BasicHandler
{
    public void invoke(MessageContext mc) throws AxisFault
    {
        // An operation context already in the context is kept, so the lookup runs at most once per
        // message.
        if (mc.getProperty("COM_SONIC_WS_OPERATION_CONTEXT") != null)
            return;
        OperationContextManager ocm = OperationContextManager.getOperationContextManager();
        // Without a manager the reply goes on with no operation context.
        if (ocm == null)
            return;

        OperationContext oc = null;
        // The correlator is tried first; the RelatesTo MessageID is consulted only when that finds
        // nothing.
        String corr = (String) mc.getProperty("COM_SONIC_WS_MESSAGEEXCHANGE_CORRELATOR");
        if (corr != null)
            oc = ocm.getOperationContext(corr);

        Object h = mc.getProperty("org.apache.axis.message.addressing.RESPONSE.HEADERS");
        if (oc == null && h instanceof AddressingHeaders)
        {
            java.util.List relatesTo = ((AddressingHeaders) h).getRelatesTo();
            if (relatesTo != null && !relatesTo.isEmpty())
            {
                // Only the first RelatesTo is consulted.
                RelatesTo r = (RelatesTo) relatesTo.get(0);
                if (r.getURI() != null)
                    oc = ocm.getOperationContext(r.getURI().toString());
            }
        }

        if (oc != null)
        {
            DebugObjects.getPolicyDebug().debug("PolicyFromOperationContextHandler: " + oc);
            mc.setProperty("COM_SONIC_WS_OPERATION_CONTEXT", oc);
        }
    }
}
