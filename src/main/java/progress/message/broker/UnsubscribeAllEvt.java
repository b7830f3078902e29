package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.zclient.Envelope;

/**
 * Log event: all subscriptions of a client were closed. The body is the client id. The request
 * that asked for it is kept only while the broker runs (it traces the operation).
 */
public class UnsubscribeAllEvt extends LogEvent
{
    private long m_id;
    /**
     * Not part of the body, so an event read back at recovery has a null request.
     */
    private Envelope m_request;
    /**
     * Volatile so that a thread checking isLocalUnsubscribeDone sees a set made on another thread
     * without a lock.
     */
    private volatile boolean m_localDone;

    public UnsubscribeAllEvt()
    {
    }

    public UnsubscribeAllEvt(long id, Envelope request)
    {
        m_id = id;
        m_request = request;
    }

    public long getId()
    {
        return m_id;
    }

    public Envelope getRequest()
    {
        return m_request;
    }

    /** The unsubscribe is complete without a log write. */
    public void localUnsubscribeDone()
    {
        m_localDone = true;
    }

    public boolean isLocalUnsubscribeDone()
    {
        return m_localDone;
    }

    public short type()
    {
        return UNSUBSCRIBE_ALL_TYPE;
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoUnsubscribeAll(m_id);
    }

    protected int memSizeBody()
    {
        // Only the client id is counted; the request is never written.
        return 8;
    }

    protected int serializedSizeBody()
    {
        return 8;
    }

    protected int streamSizeBody()
    {
        return 8;
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        StreamUtil.writeLong(m_id, os);
    }

    protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
        // The request is not restored, so only the id is known after reading.
        m_id = StreamUtil.readLong(is);
    }

    public String toString()
    {
        return super.toString() + "UnsubscribeAllEvt id= " + m_id;
    }
}
