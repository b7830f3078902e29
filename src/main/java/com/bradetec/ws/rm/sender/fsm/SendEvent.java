package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMSequenceSupport;

/**
 * An event of the send state machine. It runs in the state of its sequence; without a sequence
 * (the first message, a CreateSequence) in the initial state.
 */
abstract class SendEvent extends RMEvent
{
    protected ISendState state()
    {
        RMSequenceSupport s = getSequence();
        if (s != null && s.getState() instanceof ISendState)
            return (ISendState) s.getState();
        // Also used when the sequence's state is not a send state; this is a fresh instance on
        // every call and is never stored.
        return new InitialSendState();
    }
}
