package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import progress.message.util.StreamUtil;

/**
 * Log event: the client acknowledged the reply to a request, so the request's outcome need not be kept.
 */
public class ReplyAckEvt extends LogEvent
{
    private long m_id;
    private long m_requestId;
    protected short m_eventType = REPLY_ACK_TYPE;

    ReplyAckEvt(long pid, long prequestId)
    {
        m_id = pid;
        m_requestId = prequestId;
    }

    /** The log reader's constructor. */
    ReplyAckEvt()
    {
    }

    long getId()
    {
        return m_id;
    }

    long getRequestId()
    {
        return m_requestId;
    }

    public short type()
    {
        return REPLY_ACK_TYPE;
    }

    protected int memSizeBody()
    {
        // The body is two longs, id and request id, at 8 bytes each: 16 bytes both in memory and
        // on the log.
        return 8 + 8;
    }

    protected int serializedSizeBody()
    {
        return 8 + 8;
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // The size is checked before writing, so an event that does not fit fails without partial
        // output.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        // readBodyFromStream reads these in the same order; the two methods must stay in step.
        StreamUtil.writeLong(m_id, os);
        StreamUtil.writeLong(m_requestId, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_id = StreamUtil.readLong(in);
        m_requestId = StreamUtil.readLong(in);
    }

    public void redo(RecoveryMgr rm)
    {
        // Replay hands the whole event to the recovery manager, which takes the id and request id
        // from it.
        rm.redoReplyAck(this);
    }


    public String toString()
    {
        return super.toString() + "ReplyAckEvt" + " id= " + m_id + " requestId= " + m_requestId;
    }
}
