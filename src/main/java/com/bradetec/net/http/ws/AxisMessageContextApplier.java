package com.bradetec.net.http.ws;

import org.apache.axis.AxisEngine;
import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;

/**
 * Makes a message context the current one of the calling thread (AxisEngine's thread-local
 * context, which Axis only sets from inside an engine), so that handlers invoked directly through
 * a chain see it.
 */
public final class AxisMessageContextApplier extends AxisClient
{
    /**
     * Never instantiated. The class extends AxisClient only to reach AxisEngine's protected static
     * setter.
     */
    private AxisMessageContextApplier()
    {
    }

    /**
     * This sets the context for the calling thread only.
     */
    public static void applyCurrentMessageContext(MessageContext mc)
    {
        AxisEngine.setCurrentMessageContext(mc);
    }
}
