package com.bradetec.ws.axis.handlers;

import org.apache.axis.Handler;
import org.apache.axis.handlers.soap.SOAPService;

/**
 * The service through which reliable-messaging requests held in a sequence's re-order buffer are
 * delivered once their turn comes: they went through the request handlers when they arrived, so
 * only the broker delivery handler (the pivot) runs.
 */
public class WSBufferedMessageDeliveryService extends SOAPService
{
    /**
     * There are no request or response chains, only the pivot, because buffered requests went
     * through the request handlers when they arrived.
     */
    public WSBufferedMessageDeliveryService(Handler pivot)
    {
        super(pivot);
    }
}
