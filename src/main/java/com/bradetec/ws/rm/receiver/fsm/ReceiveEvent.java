package com.bradetec.ws.rm.receiver.fsm;

import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMSequenceSupport;

/**
 * An event of the receive state machine. It runs in the state of its sequence; without a
 * sequence (a CreateSequence, a message for an unknown sequence) in the initial state.
 */
abstract class ReceiveEvent extends RMEvent
{
    protected IReceiveState state()
    {
        RMSequenceSupport s = getSequence();
        // A state from the send machine also falls back here. A new InitialReceiveState each call
        // is enough, as it holds no fields.
        if (s != null && s.getState() instanceof IReceiveState)
            return (IReceiveState) s.getState();
        return new InitialReceiveState();
    }
}
