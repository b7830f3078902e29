package com.bradetec.ws.rm.sender.fsm;

/**
 * Send state machine event; runs ISendState.createSequenceResponse.
 */
public class CreateSequenceResponseEvent extends SendEvent
{
    public void execute()
    {
        // Runs ISendState.createSequenceResponse in the state returned by state().
        state().createSequenceResponse(this);
    }
}
