package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import progress.message.util.StreamUtil;

/**
 * Log event: the guaranteed acknowledgement of a queue message routed to another broker is complete.
 */
public class GuarQAckDoneEvt extends LogEvent
{
    /**
     * The event carries only this tracking number; the no-argument constructor leaves it 0 until
     * readBodyFromStream fills it.
     */
    private long m_tracking;
    protected short m_eventType = GR_GUAR_QUEUEACK_DONE_TYPE;

    public GuarQAckDoneEvt(long ptracking)
    {
        m_tracking = ptracking;
    }

    public GuarQAckDoneEvt()
    {
    }

    public long getTracking()
    {
        return m_tracking;
    }

    public short type()
    {
        return GR_GUAR_QUEUEACK_DONE_TYPE;
    }

    protected int memSizeBody()
    {
        // The body is one 8-byte long, the tracking number, both in memory and in the log.
        return 8;
    }

    protected int serializedSizeBody()
    {
        return 8;
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // The event is never written in part: when the 8 body bytes do not fit, ELogEventTooLong
        // is thrown and nothing is written.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        StreamUtil.writeLong(m_tracking, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_tracking = StreamUtil.readLong(in);
    }

    public void redo(RecoveryMgr rm)
    {
        // Replay marks just this tracking number acknowledged; GuarQAckXchgEvt makes the same call
        // once per number it holds.
        rm.redoGuarQAckDone(m_tracking);
    }


    public String toString()
    {
        return super.toString() + "GuarQAckDoneEvt" + " tracking= " + m_tracking;
    }
}
