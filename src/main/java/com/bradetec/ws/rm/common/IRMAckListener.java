package com.bradetec.ws.rm.common;

/**
 * Told of each message that an acknowledgement marks as acknowledged.
 */
public interface IRMAckListener
{
    /**
     * Called once per message, only when it turns from unacknowledged to acknowledged; a repeated
     * ack does not call again.
     */
    public void onAck(ReliableMessageWrapper message);
}
