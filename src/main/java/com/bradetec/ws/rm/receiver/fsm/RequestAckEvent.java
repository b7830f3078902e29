package com.bradetec.ws.rm.receiver.fsm;

/**
 * Receive state machine event; runs IReceiveState.requestAck.
 */
public class RequestAckEvent extends ReceiveEvent
{
    public void execute()
    {
        // Runs in the sequence's current state, or the initial one when it has none.
        state().requestAck(this);
    }
}
