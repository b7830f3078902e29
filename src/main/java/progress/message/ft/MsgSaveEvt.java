package progress.message.ft;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.broker.ELogEventTooLong;
import progress.message.broker.LogEvent;
import progress.message.broker.RecoveryMgr;

/**
 * A standby-only event, never written to the log: the active broker saved a guaranteed message's
 * header for some recipients in its database. It goes through the standby's event queue, in order
 * with the replicated events, and marks the recovered message as saved for them.
 */
public class MsgSaveEvt extends LogEvent
{
    private final long m_tracking;
    /**
     * Held as given, not copied, so callers must not change the array after construction.
     */
    private final long[] m_recipientIds;

    /**
     * One recipient is wrapped in a one-element array, which makes redo take the single-id path.
     */
    public MsgSaveEvt(long tracking, long recipientId)
    {
        this(tracking, new long[] { recipientId });
    }

    public MsgSaveEvt(long tracking, long[] recipientIds)
    {
        m_tracking = tracking;
        m_recipientIds = recipientIds;
    }

    public long getTracking()
    {
        return m_tracking;
    }

    public long[] getRecipientIds()
    {
        return m_recipientIds;
    }

    /**
     * Not loggable, so the body sizes below are zero and the body writers and reader do nothing.
     */
    public short type()
    {
        return NON_LOGGABLE_EVT;
    }

    public void redo(RecoveryMgr rm)
    {
        // One recipient uses the single-id overload; any other length, zero included, uses the
        // array overload.
        if (m_recipientIds.length == 1)
            rm.redoMsgSave(m_tracking, m_recipientIds[0]);
        else
            rm.redoMsgSave(m_tracking, m_recipientIds);
    }

    protected int memSizeBody()
    {
        // 8 bytes per recipient id on top of 16; three recipients give 16 + 24 = 40.
        return 16 + 8 * m_recipientIds.length;
    }

    protected int serializedSizeBody()
    {
        return 0;
    }

    protected int streamSizeBody()
    {
        return 0;
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // never logged
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        // never replicated
    }

    protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
        // never read
    }

    public String toString()
    {
        return super.toString() + "MsgSaveEvt tracking= " + m_tracking + " recipients= " + m_recipientIds.length;
    }
}
