package com.bradetec.ws.rm.sender.fsm;

/**
 * Send state machine event; runs ISendState.expiresTimeout.
 */
public class ExpiresEvent extends SendEvent
{
    /**
     * Queued by checkTimers once the sequence's expiry time has passed.
     */
    public void execute()
    {
        state().expiresTimeout(this);
    }
}
