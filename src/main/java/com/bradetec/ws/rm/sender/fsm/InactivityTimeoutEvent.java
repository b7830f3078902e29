package com.bradetec.ws.rm.sender.fsm;

/**
 * Send state machine event; runs ISendState.inactivityTimeout.
 */
public class InactivityTimeoutEvent extends SendEvent
{
    /**
     * Queued by checkTimers when the policy's inactivity timeout has elapsed.
     */
    public void execute()
    {
        state().inactivityTimeout(this);
    }
}
