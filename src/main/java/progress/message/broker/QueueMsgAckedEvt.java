package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgram;
import progress.message.util.StreamUtil;

/**
 * Log event: a queue message was acknowledged by its receiver (or canceled, expired or moved, with
 * no ack). The body is the message's tracking number and whether its database row is deleted with
 * it (the second field exists from type QUEUE_MSG_ACKED_TYPE_V6_0 on). Once the event is on disk,
 * a guaranteed ack that expects a reply is answered to the receiver.
 */
public class QueueMsgAckedEvt extends LogEvent
{
    private long m_tracking;
    private IMgram m_ack;
    private boolean m_deleted;
    /**
     * Events built for writing use the current type; only the reading constructor sets an older
     * one.
     */
    private short m_eventType = QUEUE_MSG_ACKED_TYPE_V6_0;

    /** Used when reading; older types carry no delete flag. */
    QueueMsgAckedEvt(short type)
    {
        // An event read from the log has no ack, so its onFlush answers nobody.
        m_eventType = type;
    }

    /**
     * @param tracking the acknowledged message
     * @param ack the receiver's ack, or null when nobody is to be answered
     * @param deleted whether the message's database row goes with it
     */
    public QueueMsgAckedEvt(long tracking, IMgram ack, boolean deleted)
    {
        m_tracking = tracking;
        m_ack = ack;
        m_deleted = deleted;
    }

    public long getTracking()
    {
        return m_tracking;
    }

    public boolean isDeleted()
    {
        return m_deleted;
    }

    public short type()
    {
        // Always the current type, even for an event read as an older one, so every write uses the
        // layout with the delete flag.
        return QUEUE_MSG_ACKED_TYPE_V6_0;
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoQueueMsgAcked(m_tracking, m_deleted, false);
    }

    /** Answers the receiver's guaranteed ack now that it is on disk. */
    protected void onFlush()
    {
        // Events without an ack, non-guaranteed acks and acks marked no-reply get no answer.
        if (m_ack != null && m_ack.isGuarenteed() && !m_ack.getBrokerHandle().isAckNoReply()) {
            try {
                AgentRegistrar.getAgentRegistrar().getClient(
                        m_ack.getBrokerHandle().getSenderID()).sendAckAck(m_ack);
            } catch (EClientNotRegistered e) {
                // the receiver is gone: nobody to answer
            }
        }
    }

    protected int memSizeBody()
    {
        // The 8 extra bytes allow for the held ack reference in memory; the ack is never written.
        return 9 + (m_ack != null ? 8 : 0);
    }

    protected int serializedSizeBody()
    {
        // 8-byte tracking number + 1-byte delete flag.
        return 9;
    }

    protected int streamSizeBody()
    {
        return 9;
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        StreamUtil.writeLong(m_tracking, os);
        StreamUtil.writeBoolean(m_deleted, os);
    }

    protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
        m_tracking = StreamUtil.readLong(is);
        // type 10 records carry no flag: the row was always deleted with the ack
        m_deleted = m_eventType == QUEUE_MSG_ACKED_TYPE ? true : StreamUtil.readBoolean(is);
    }

    public String toString()
    {
        return super.toString() + "QueueMsgAckedEvt tracking= " + m_tracking + " deleted= " + m_deleted;
    }
}
