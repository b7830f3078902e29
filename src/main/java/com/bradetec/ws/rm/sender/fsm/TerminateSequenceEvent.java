package com.bradetec.ws.rm.sender.fsm;

/**
 * Send state machine event; runs ISendState.terminateSequence.
 */
public class TerminateSequenceEvent extends SendEvent
{
    public void execute()
    {
        // Handled by the current state, or by the initial state when no sequence is set.
        state().terminateSequence(this);
    }
}
