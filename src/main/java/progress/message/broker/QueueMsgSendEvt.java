package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgram;
import progress.message.util.StreamUtil;
import progress.message.zclient.Label;

/**
 * Log event: a persistent queue message is sent to an exactly-once receiver (another broker, an
 * interbroker neighbour or an exactly-once client). The body is the message's tracking number, the
 * receiver's id and, from type QUEUE_MSG_SEND_TYPE_V5_1 on, whether the queue is temporary.
 * Recovery records the receiver of the message. With deliverOnFlush the message goes to the
 * receiver only once the event is on disk.
 */
public class QueueMsgSendEvt extends LogEvent
{
    /**
     * One shared empty label serves every delivery from the log.
     */
    private static final Label EMPTY_LABEL = new Label();

    private IClientContext m_cc;
    private IMgram m_msg;
    private boolean m_deliverOnFlush;

    private long m_tracking;
    private long m_cid;
    private boolean m_isTempQueue;
    private short m_eventType = QUEUE_MSG_SEND_TYPE_V5_1;

    /** Used when reading. */
    public QueueMsgSendEvt(short type)
    {
        m_eventType = type;
    }

    /**
     * @param cc the receiver
     * @param tracking the message's tracking number
     * @param msg the message
     * @param isTempQueue whether it comes from a temporary queue
     * @param deliverOnFlush whether it is sent to the receiver only once this event is on disk
     */
    public QueueMsgSendEvt(IClientContext cc, long tracking, IMgram msg, boolean isTempQueue,
                           boolean deliverOnFlush)
    {
        m_cc = cc;
        // The id is copied because redo and the log body use only m_cid; cc must not be null.
        m_cid = cc.getId();
        m_tracking = tracking;
        m_msg = msg;
        m_isTempQueue = isTempQueue;
        m_deliverOnFlush = deliverOnFlush;
    }

    public long getTracking() { return m_tracking; }

    public long getReceiverId() { return m_cid; }

    public boolean isTempQueue() { return m_isTempQueue; }

    /** Sends the message to the receiver, in log order. */
    public void deliverMsg()
    {
        // Events read from the log have no receiver or message, so they never deliver.
        if (m_cc != null && m_msg != null)
            m_cc.xOnceQSendFromLog(m_msg, EMPTY_LABEL);
    }

    protected void onFlush()
    {
        if (m_deliverOnFlush)
            deliverMsg();
    }

    public boolean utilizeActionProcessor()
    {
        // True only when delivery waits for the flush.
        return m_deliverOnFlush;
    }

    public short type()
    {
        // Always the current type, so every write includes the temp flag.
        return QUEUE_MSG_SEND_TYPE_V5_1;
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoQueueMsgSend(m_tracking, m_cid);
    }

    protected int memSizeBody()
    {
        // 17 = 8-byte tracking + 8-byte receiver id + 1-byte temp flag; memory adds 24 for the
        // held references, which are not written.
        return 17 + 24;
    }

    protected int serializedSizeBody()
    {
        return 17;
    }

    protected int streamSizeBody()
    {
        return 17;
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
        StreamUtil.writeLong(m_cid, os);
        StreamUtil.writeBoolean(m_isTempQueue, os);
    }

    protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
        m_tracking = StreamUtil.readLong(is);
        m_cid = StreamUtil.readLong(is);
        // QUEUE_MSG_SEND_TYPE records end after the receiver id; m_isTempQueue stays false for
        // them.
        if (m_eventType != QUEUE_MSG_SEND_TYPE)
            m_isTempQueue = StreamUtil.readBoolean(is);
    }

    public String toString()
    {
        return super.toString() + "QueueMsgSendEvt tracking= " + m_tracking + " receiver= " + m_cid;
    }
}
