package progress.message.broker;

import progress.message.msg.IMgram;

/**
 * How far the messages of a client have been restored from the database: the highest message id
 * (tracking number) and the highest sequence number seen. -1 means nothing restored yet. The
 * position only moves forward; reset starts over.
 */
public final class MsgRestorePos
{
    private long m_messageId = -1;
    private long m_seqno = -1;

    public MsgRestorePos()
    {
    }

    public synchronized long getMessageId()
    {
        return m_messageId;
    }

    public synchronized long getSeqno()
    {
        return m_seqno;
    }

    public synchronized void update(long messageId, long seqno)
    {
        // Each value only grows, so an older message arriving late leaves the position where it
        // is. The two values are maxed independently.
        if (messageId > m_messageId)
            m_messageId = messageId;
        if (seqno > m_seqno)
            m_seqno = seqno;
    }

    /** Moves past a restored message. */
    public void update(IMgram msg)
    {
        update(msg.getGuarenteedTrackingNum(), msg.getBrokerHandle().getSequenceNumber());
    }

    /** Moves at least as far as another position. */
    public void update(MsgRestorePos pos)
    {
        // Updating from itself changes nothing.
        if (pos == this)
            return;
        // The other position is read through its own getters, so no thread holds both locks and
        // two positions updating from each other cannot deadlock.
        update(pos.getMessageId(), pos.getSeqno());
    }

    public synchronized void reset()
    {
        m_messageId = -1;
        m_seqno = -1;
    }

    public String toString()
    {
        // The two values are read one at a time and may come from different updates.
        return "MsgRestorePos mid= " + getMessageId() + " seq= " + getSeqno();
    }
}
