package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.ws.rm.protocol.SequenceAcknowledgement;

/**
 * A SequenceAcknowledgement received for a send sequence; runs ISendState.ack.
 */
public class AckEvent extends SendEvent
{
    /**
     * Null until setAcknowledgement is called; ISendState.ack reads the acknowledgement from it.
     */
    private SequenceAcknowledgement m_ack;

    public SequenceAcknowledgement getAcknowledgement()
    {
        return m_ack;
    }

    public void setAcknowledgement(SequenceAcknowledgement ack)
    {
        m_ack = ack;
    }

    public void execute()
    {
        state().ack(this);
    }
}
