package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

/**
 * Syncpoint record of the temporary queues of all clients. The body is the client count, then
 * for each client its id, its queue count and each queue (UTF name, int type, boolean global,
 * int maximum size).
 */
public class SyncTempQueueEvt extends LogEvent
{
    /**
     * Holds the clients in the order they were first added. The map has no order, so writing walks
     * this vector.
     */
    private final Vector m_cids = new Vector();
    /**
     * Maps each client id (Long) to its queues, kept in the order added.
     */
    private final java.util.HashMap m_queues = new java.util.HashMap();

    public SyncTempQueueEvt()
    {
    }

    public void addTempQueue(long cid, String queueName, int type, boolean global, int maxSize)
    {
        Long key = Long.valueOf(cid);
        LinkedList list = (LinkedList) m_queues.get(key);
        // A client enters m_cids only together with its first queue, so every client written has
        // at least one queue.
        if (list == null) {
            list = new LinkedList();
            m_queues.put(key, list);
            m_cids.addElement(key);
        }
        list.add(new TempQueueData(queueName, type, global, maxSize));
    }

    /** The ids (Long) of the clients with temporary queues. */
    public Enumeration getCIDs()
    {
        return m_cids.elements();
    }

    /** The temporary queues (TempQueueData) of a client. */
    public LinkedList getTempQueueData(long cid)
    {
        LinkedList list = (LinkedList) m_queues.get(Long.valueOf(cid));
        // An unknown client gets a fresh empty list. A known client gets the live list held by
        // this event.
        return list != null ? list : new LinkedList();
    }

    public short type()
    {
        return SYNC_TEMP_QUEUE_EVT;
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoSyncTempQueueEvt(this);
    }

    protected int memSizeBody()
    {
        // The in-memory size is taken to be the serialized size.
        return serializedSizeBody();
    }

    protected int serializedSizeBody()
    {
        // Counts 4 for the client count and 12 per client (id and queue count). Each queue adds
        // its UTF name plus 4 + 1 + 4. One client with two queues is 4 + 12 + 2 × 9, plus both
        // names.
        int size = 4;
        for (Enumeration e = m_cids.elements(); e.hasMoreElements(); ) {
            LinkedList list = (LinkedList) m_queues.get(e.nextElement());
            size += 8 + 4;
            for (Iterator i = list.iterator(); i.hasNext(); )
                size += StringUtil.lengthUTF(((TempQueueData) i.next()).getQueueName()) + 4 + 1 + 4;
        }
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
        // Written in m_cids order. Each list is present because ids enter both structures
        // together.
        StreamUtil.writeInt(m_cids.size(), os);
        for (Enumeration e = m_cids.elements(); e.hasMoreElements(); ) {
            Long cid = (Long) e.nextElement();
            LinkedList list = (LinkedList) m_queues.get(cid);
            StreamUtil.writeLong(cid.longValue(), os);
            StreamUtil.writeInt(list.size(), os);
            for (Iterator i = list.iterator(); i.hasNext(); ) {
                TempQueueData q = (TempQueueData) i.next();
                StreamUtil.writeUTF(q.getQueueName(), os);
                StreamUtil.writeInt(q.getQueueType(), os);
                StreamUtil.writeBoolean(q.isGlobal(), os);
                StreamUtil.writeInt(q.getMaxSize(), os);
            }
        }
    }

    protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
        // Cleared first, so reading into a reused instance does not merge with old data.
        m_cids.clear();
        m_queues.clear();
        int clients = StreamUtil.readInt(is);
        for (int c = 0; c < clients; c++) {
            long cid = StreamUtil.readLong(is);
            int n = StreamUtil.readInt(is);
            for (int i = 0; i < n; i++) {
                String name = StreamUtil.readUTF(is);
                int type = StreamUtil.readInt(is);
                boolean global = StreamUtil.readBoolean(is);
                int maxSize = StreamUtil.readInt(is);
                // Goes through addTempQueue, so a client id that appears twice gets one merged
                // list, and a client with a count of 0 is not kept.
                addTempQueue(cid, name, type, global, maxSize);
            }
        }
    }

    public String toString()
    {
        return super.toString() + "SyncTempQueueEvt clients= " + m_cids.size();
    }
}
