package com.bradetec.ws.rm.receiver.fsm;

/**
 * Receive state machine event; runs IReceiveState.terminateInboundSequence.
 */
public class TerminateInboundSequenceEvent extends ReceiveEvent
{
    public void execute()
    {
        // Runs in the sequence's current state, or the initial one when it has none.
        state().terminateInboundSequence(this);
    }
}
