package com.bradetec.ws.rm.sender.fsm;

/**
 * Send state machine event; runs ISendState.terminateSequenceResponse.
 */
public class TerminateSequenceResponseEvent extends SendEvent
{
    public void execute()
    {
        // The reply to the TerminateSequence that sendTerminateSequence sent; the current state
        // handles it.
        state().terminateSequenceResponse(this);
    }
}
