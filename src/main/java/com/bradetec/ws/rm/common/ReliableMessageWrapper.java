package com.bradetec.ws.rm.common;

import org.apache.axis.MessageContext;

/**
 * A message of a sequence as the sequence keeps it: its context, where it sits in the sequence,
 * when it was last sent, how often, and whether it has been acknowledged.
 */
public class ReliableMessageWrapper
{
    private MessageContext m_msgContext;
    private SequenceCapsule m_sequenceInfo;
    private long m_lastSentTime;
    /**
     * Starts at 0 and is only ever incremented; nothing here resets it.
     */
    private int m_transmissionCount;
    /**
     * False until setAcknowledged(true) is called.
     */
    private boolean m_acknowledged;

    /**
     * All fields start as null, 0 or false until the setters are called.
     */
    public ReliableMessageWrapper()
    {
    }

    public MessageContext getMsgContext()
    {
        return m_msgContext;
    }

    public void setMsgContext(MessageContext mc)
    {
        m_msgContext = mc;
    }

    public SequenceCapsule getSequenceInfo()
    {
        return m_sequenceInfo;
    }

    public void setSequenceInfo(SequenceCapsule capsule)
    {
        m_sequenceInfo = capsule;
    }

    public long getLastSentTime()
    {
        return m_lastSentTime;
    }

    public void setLastSentTime(long time)
    {
        m_lastSentTime = time;
    }

    public int getTransmissionCount()
    {
        return m_transmissionCount;
    }

    public void incrementTransmissionCount()
    {
        m_transmissionCount++;
    }

    public boolean getAcknowledged()
    {
        return m_acknowledged;
    }

    public void setAcknowledged(boolean acknowledged)
    {
        m_acknowledged = acknowledged;
    }

    public String toString()
    {
        // Prints "null" for the capsule when no sequence info has been set.
        return "ReliableMessage[" + m_sequenceInfo + " sent " + m_transmissionCount + "x"
            + (m_acknowledged ? " acked" : "") + "]";
    }
}
