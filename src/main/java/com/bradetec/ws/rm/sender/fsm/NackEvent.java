package com.bradetec.ws.rm.sender.fsm;

/**
 * The receiver reports a message of a send sequence as missing; runs ISendState.nack.
 */
public class NackEvent extends SendEvent
{
    /**
     * Number of the message the receiver reports missing; 0 until setMessageNumber is called.
     */
    private long m_messageNumber;

    public long getMessageNumber()
    {
        return m_messageNumber;
    }

    public void setMessageNumber(long nr)
    {
        m_messageNumber = nr;
    }

    public void execute()
    {
        state().nack(this);
    }
}
