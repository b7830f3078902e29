package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.ws.rm.common.ReliableMessageWrapper;

/**
 * A message of a send sequence has waited for its acknowledgement longer than the retransmission
 * interval; runs ISendState.retransmitTimeout.
 */
public class RetransmitTimeoutEvent extends SendEvent
{
    /**
     * Set by checkTimers; the message may be acknowledged by the time the event runs, which
     * retransmit checks again.
     */
    private ReliableMessageWrapper m_message;

    public ReliableMessageWrapper getMessage()
    {
        return m_message;
    }

    public void setMessage(ReliableMessageWrapper message)
    {
        m_message = message;
    }

    public void execute()
    {
        state().retransmitTimeout(this);
    }
}
