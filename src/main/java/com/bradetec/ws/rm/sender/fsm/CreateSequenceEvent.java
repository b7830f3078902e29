package com.bradetec.ws.rm.sender.fsm;

/**
 * Send state machine event; runs ISendState.createSequence.
 */
public class CreateSequenceEvent extends SendEvent
{
    public void execute()
    {
        // Runs ISendState.createSequence in the state returned by state().
        state().createSequence(this);
    }
}
