package com.bradetec.ws.rm.receiver.fsm;

/**
 * Receive state machine event; runs IReceiveState.createInboundSequence.
 */
public class CreateInboundSequenceEvent extends ReceiveEvent
{
    public void execute()
    {
        // Runs in the sequence's current state, or the initial one when it has none.
        state().createInboundSequence(this);
    }
}
