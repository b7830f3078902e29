package com.bradetec.ws.rm.sender.fsm;

/**
 * Send state machine event; runs ISendState.sendCompleted.
 */
public class SendCompleteEvent extends SendEvent
{
    /**
     * The current state decides what a completed send means.
     */
    public void execute()
    {
        state().sendCompleted(this);
    }
}
