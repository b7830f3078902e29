package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import progress.message.util.StreamUtil;

/**
 * Log event: the doubt about deliveries made through a proxy (a neighbouring broker) was
 * resolved; the proxy's client id and the tracking numbers of the guaranteed messages it no
 * longer holds. The body is the id, the count and the tracking numbers.
 */
public class ProxyDoubtResolvedEvt extends LogEvent
{
    private long m_id;
    /**
     * Holds Long values in the order added; duplicates are kept and written as often as added.
     */
    private final ArrayList m_trackingNums = new ArrayList();

    public ProxyDoubtResolvedEvt()
    {
    }

    public ProxyDoubtResolvedEvt(long id)
    {
        m_id = id;
    }

    public void addTracking(long tracking)
    {
        m_trackingNums.add(Long.valueOf(tracking));
    }

    public long getId()
    {
        return m_id;
    }

    /** The tracking numbers (Long). */
    public Iterator getTrackingNums()
    {
        return m_trackingNums.iterator();
    }

    public short type()
    {
        return PROXY_DOUBT_RESOLVED_TYPE;
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoProxyDoubtResolved(this);
    }

    protected int memSizeBody()
    {
        return serializedSizeBody();
    }

    protected int serializedSizeBody()
    {
        // Body layout: 8-byte id, 4-byte count, 8 bytes per tracking number; e.g. 3 numbers give 8
        // + 4 + 24 = 36 bytes. An event with no numbers is 12 bytes.
        return 8 + 4 + 8 * m_trackingNums.size();
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // The check comes before any byte is written, so an event that does not fit leaves nothing
        // partial in the log.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        StreamUtil.writeLong(m_id, os);
        StreamUtil.writeInt(m_trackingNums.size(), os);
        for (Iterator i = m_trackingNums.iterator(); i.hasNext(); )
            StreamUtil.writeLong(((Long) i.next()).longValue(), os);
    }

    protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
        m_id = StreamUtil.readLong(is);
        // Clearing first makes a reread replace, not extend, the numbers; a count of 0 leaves the
        // list empty.
        m_trackingNums.clear();
        int n = StreamUtil.readInt(is);
        for (int i = 0; i < n; i++)
            m_trackingNums.add(Long.valueOf(StreamUtil.readLong(is)));
    }

    public String toString()
    {
        return super.toString() + "ProxyDoubtResolvedEvt id= " + m_id + " trackings= " + m_trackingNums;
    }
}
