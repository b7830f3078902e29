package progress.message.ft;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

import progress.message.broker.ELogEventTooLong;
import progress.message.broker.LogEvent;
import progress.message.broker.RecoveryMgr;

/**
 * A standby-only event, never written to the log: the database state of recovered queue messages
 * became known (the active broker saved or deleted them). It goes through the standby's event
 * queue so that it is applied in order with the replicated events; each message's deferred
 * recovery step then runs with the status.
 */
public class DBQMsgUpdateEvt extends LogEvent
{
    /**
     * Exactly one of m_tracking and m_trackingNums is set, depending on the constructor used; the
     * other stays null.
     */
    private final HashMap m_trackingNums;
    private final Long m_tracking;
    private final short m_status;

    /** One message. */
    public DBQMsgUpdateEvt(Long tracking, short status)
    {
        m_tracking = tracking;
        m_trackingNums = null;
        m_status = status;
    }

    /** Several messages: the keys of the map are their tracking numbers (Long). */
    public DBQMsgUpdateEvt(HashMap trackingNums, short status)
    {
        m_tracking = null;
        m_trackingNums = trackingNums;
        m_status = status;
    }

    public short getStatus()
    {
        return m_status;
    }

    public short type()
    {
        return NON_LOGGABLE_EVT;
    }

    public void redo(RecoveryMgr rm)
    {
        if (m_tracking != null)
            rm.redoDBQMsgUpdateEvt(m_tracking, m_status);
        if (m_trackingNums != null) {
            // Only the keys are read; the map's values are ignored, and every message gets the
            // same status.
            for (Iterator it = m_trackingNums.keySet().iterator(); it.hasNext();)
                rm.redoDBQMsgUpdateEvt((Long) it.next(), m_status);
        }
    }

    protected int memSizeBody()
    {
        // Memory estimate only, since the event is never logged or sent. For example, a map of 3
        // messages gives 16 + 3 * 32 = 112.
        return 16 + (m_trackingNums == null ? 0 : m_trackingNums.size() * 32);
    }

    protected int serializedSizeBody()
    {
        // Zero because the body is never written to the log or the stream.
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
        return super.toString() + "DBQMsgUpdateEvt status= " + m_status + " tracking= "
               + (m_tracking != null ? m_tracking.toString() : (m_trackingNums.size() + " messages"));
    }
}
