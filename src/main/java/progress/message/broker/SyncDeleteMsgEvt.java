package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import progress.message.util.LongHashTable;
import progress.message.util.StreamUtil;
import progress.message.zclient.FastVector;

/**
 * Syncpoint record: the message deletes not yet done in the database when the syncpoint began.
 * The body is the pub/sub deletes (count; per message id, the count of client ids and the ids),
 * the queue deletes (count and message ids) and, from type SYNC_DELETE_MSG_EVT on, the per-subject
 * acknowledgements (count; per tracker, message id, client id, count of subject ids and the ids).
 * Recovery deletes them all.
 */
public class SyncDeleteMsgEvt extends LogEvent
{
    private LongHashTable<LongHashTable<SubjectDeleteTracker>> m_pubSub;
    private LongHashTable<Long> m_queue;
    private FastVector m_subjectAcks;
    private int m_subjectAckLength;
    /**
     * Events built for writing keep SYNC_DELETE_MSG_EVT, and type() always reports it, so a
     * written event always has the subject-acknowledgement section.
     */
    private short m_eventType = SYNC_DELETE_MSG_EVT;

    /** Used when reading. */
    SyncDeleteMsgEvt(short type)
    {
        m_eventType = type;
    }

    /**
     * @param pubSub per message id, the clients the message is deleted for
     * @param queue the queue messages deleted, by message id
     * @param subjectAcks SubjectDeleteTracker copies of partly acknowledged messages, or null
     * @param subjectAckLength their serialized length
     */
    public SyncDeleteMsgEvt(LongHashTable<LongHashTable<SubjectDeleteTracker>> pubSub, LongHashTable<Long> queue,
                            FastVector subjectAcks, int subjectAckLength)
    {
        m_pubSub = pubSub;
        m_queue = queue;
        m_subjectAcks = subjectAcks;
        m_subjectAckLength = subjectAckLength;
    }

    /** The message ids of the pub/sub deletes (Long). */
    public Enumeration getPubSubMsgIds()
    {
        return m_pubSub.keys();
    }

    /** The client ids (Long) one pub/sub message is deleted for. */
    public Enumeration getPubSubCIDs(long msgId)
    {
        LongHashTable<SubjectDeleteTracker> cids = m_pubSub.get(msgId);
        return cids == null ? new LongHashTable<SubjectDeleteTracker>().keys() : cids.keys();
    }

    /** The message ids of the queue deletes (Long). */
    public Enumeration getQueueMsgIds()
    {
        return m_queue.keys();
    }

    public FastVector getSubjectAcks()
    {
        return m_subjectAcks;
    }

    public short type()
    {
        return SYNC_DELETE_MSG_EVT;
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoSyncDeleteMsgEvt(this);
    }

    protected int memSizeBody()
    {
        return 32 + serializedSizeBody();
    }

    /**
     * 4 for the pub/sub count; per message 8 for its id, 4 for its client count and 8 per client;
     * 4 plus 8 per queue message; 4 plus the acknowledgement length. Example: messages with 3 and
     * 1 clients, 5 queue messages and no acknowledgements give 4+36+20+44+4 = 108.
     */
    protected int serializedSizeBody()
    {
        int size = 4;
        for (Enumeration<Long> e = m_pubSub.keys(); e.hasMoreElements();)
            size += 8 + 4 + 8 * m_pubSub.get(e.nextElement().longValue()).size();
        size += 4 + 8 * m_queue.size();
        size += 4 + m_subjectAckLength;
        return size;
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        // Only the client ids are written for each pub/sub message; the SubjectDeleteTracker
        // values in the table are not.
        StreamUtil.writeInt(m_pubSub.size(), os);
        for (Enumeration<Long> e = m_pubSub.keys(); e.hasMoreElements();) {
            long msgId = e.nextElement().longValue();
            LongHashTable<SubjectDeleteTracker> cids = m_pubSub.get(msgId);
            StreamUtil.writeLong(msgId, os);
            StreamUtil.writeInt(cids.size(), os);
            for (Enumeration<Long> c = cids.keys(); c.hasMoreElements();)
                StreamUtil.writeLong(c.nextElement().longValue(), os);
        }
        StreamUtil.writeInt(m_queue.size(), os);
        for (Enumeration<Long> e = m_queue.keys(); e.hasMoreElements();)
            StreamUtil.writeLong(e.nextElement().longValue(), os);
        // A null acknowledgement list is written as count 0; reading leaves it null again when the
        // count is 0.
        int n = m_subjectAcks == null ? 0 : m_subjectAcks.m_count;
        StreamUtil.writeInt(n, os);
        for (int i = 0; i < n; i++) {
            SubjectDeleteTracker t = (SubjectDeleteTracker) m_subjectAcks.m_data[i];
            Set<Short> sids = t.getSubjectIds();
            StreamUtil.writeLong(t.getMessageId(), os);
            StreamUtil.writeLong(t.getClientId(), os);
            // The subject id count is written as a short.
            StreamUtil.writeShort(sids == null ? 0 : sids.size(), os);
            if (sids != null) {
                for (Iterator<Short> it = sids.iterator(); it.hasNext();)
                    StreamUtil.writeShort(it.next().shortValue(), os);
            }
        }
    }

    protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
        int n = StreamUtil.readInt(is);
        if (n < 0)
            throw new ECorruptLogEvent();
        // Each capacity is at least 1, so an empty section still builds a usable table.
        m_pubSub = new LongHashTable<LongHashTable<SubjectDeleteTracker>>(Math.max(n, 1));
        for (int i = 0; i < n; i++) {
            long msgId = StreamUtil.readLong(is);
            int count = StreamUtil.readInt(is);
            LongHashTable<SubjectDeleteTracker> cids = new LongHashTable<SubjectDeleteTracker>(Math.max(count, 1));
            for (int j = 0; j < count; j++)
                cids.put(StreamUtil.readLong(is), new SubjectDeleteTracker());
            m_pubSub.put(msgId, cids);
        }
        n = StreamUtil.readInt(is);
        if (n < 0)
            throw new ECorruptLogEvent();
        m_queue = new LongHashTable<Long>(Math.max(n, 1));
        for (int i = 0; i < n; i++) {
            long msgId = StreamUtil.readLong(is);
            // Queue deletes are keyed by message id, and the value is the same id.
            m_queue.put(msgId, Long.valueOf(msgId));
        }
        // Records of type SYNC_DELETE_MSG_EVT_6_1 end after the queue deletes and have no
        // acknowledgement section.
        if (m_eventType == SYNC_DELETE_MSG_EVT_6_1)
            return;
        n = StreamUtil.readInt(is);
        if (n < 0)
            throw new ECorruptLogEvent();
        if (n > 0)
            m_subjectAcks = new FastVector(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, so the first long read (the message id,
            // written first) is the first argument and the client id the second.
            SubjectDeleteTracker t = new SubjectDeleteTracker(StreamUtil.readLong(is), StreamUtil.readLong(is));
            int count = StreamUtil.readShort(is);
            for (int j = 0; j < count; j++)
                t.addDeletedSubject(StreamUtil.readShort(is));
            // The length is summed as trackers are read, so serializedSizeBody counts a read event
            // as it does one that was built.
            m_subjectAckLength += t.serializedLength();
            m_subjectAcks.addElement(t);
        }
    }

    public String toString()
    {
        return super.toString() + "SyncDeleteMsgEvt pubsub= " + m_pubSub.size() + " queue= " + m_queue.size()
               + " subjectAcks= " + (m_subjectAcks == null ? 0 : m_subjectAcks.m_count);
    }
}
