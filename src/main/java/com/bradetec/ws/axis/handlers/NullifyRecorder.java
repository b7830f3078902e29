package com.bradetec.ws.axis.handlers;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.message.SOAPEnvelope;

/**
 * First handler of the outbound chain: drops the SAX recording of the parsed request envelope
 * and marks it changed, so that the envelope is written from its element tree, with what later
 * handlers add or remove, rather than replayed as it was read.
 */
public class NullifyRecorder extends BasicHandler
{
    public void invoke(MessageContext mc) throws AxisFault
    {
        Message m = mc.getRequestMessage();
        if (!HandlerUtils.hasSOAPEnvelope(m))
            return;
        SOAPEnvelope env = m.getSOAPEnvelope();
        env.setRecorder(null);
        // Needed even when no later handler changes anything: with the recorder dropped, the dirty
        // flag makes the envelope serialise from its element tree.
        env.setDirty(true);
    }
}
