package com.bradetec.ws.axis.handlers;

import java.io.ByteArrayOutputStream;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

/**
 * Outbound chain, after the addressing and RM handlers have added their headers: the request is
 * written out and read back, so that the security handler and the sender work on the envelope
 * exactly as it will be sent (namespace declarations and headers included).
 */
public class SOAPFixer extends BasicHandler
{
    public void invoke(MessageContext mc) throws AxisFault
    {
        Message m = mc.getRequestMessage();
        if (!HandlerUtils.hasSOAPEnvelope(m))
            return;
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            m.writeTo(bos);
            // The copy is built from the written bytes with the original content type, so it is a
            // fresh parse of what is sent, not the in-memory tree.
            Message fixed = new Message(bos.toByteArray(), false, m.getContentType(mc.getSOAPConstants()), null);
            // Forces the parse now, so output that does not read back fails here as an AxisFault.
            fixed.getSOAPEnvelope();
            mc.setRequestMessage(fixed);
        }
        catch (AxisFault af)
        {
            throw af;
        }
        catch (Exception e)
        {
            throw new AxisFault(e.getMessage(), e);
        }
    }
}
