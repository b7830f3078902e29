package progress.message.broker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

/**
 * The message acknowledgements made inside one transaction. They are held until the
 * transaction commits (then each is acknowledged to its consumer) or aborts. The pool is written
 * into the transaction's log events (sync, prepare, precommit) as a count followed by each ack
 * mgram in its stored form, so that recovery can commit or roll back the acks.
 */
public class TxnAckPool
{
    private final int m_tid;
    private final Vector m_acks = new Vector();

    public TxnAckPool(int tid)
    {
        m_tid = tid;
    }

    public int getTid()
    {
        return m_tid;
    }

    public synchronized void add(IMgram ack)
    {
        m_acks.addElement(ack);
    }

    public synchronized int getCount()
    {
        return m_acks.size();
    }

    public synchronized void clear()
    {
        m_acks.removeAllElements();
    }

    /** A pool holding the same acks, for a transaction rebuilt from a log event. */
    public synchronized TxnAckPool makeCopy(int tid)
    {
        TxnAckPool copy = new TxnAckPool(tid);
        // The copy holds the same ack objects as this pool, not copies of them.
        copy.m_acks.addAll(m_acks);
        return copy;
    }

    /**
     * The tracking numbers of the acknowledged messages, as keys (the value is filled in with
     * the local queue name once the queue's message is found).
     */
    public synchronized Hashtable getMsgTrackings()
    {
        Hashtable t = new Hashtable();
        for (int i = 0; i < m_acks.size(); i++)
        {
            IMgram ack = (IMgram) m_acks.elementAt(i);
            // Acks with the same tracking number collapse into one key.
            t.put(Long.valueOf(ack.getAckHandle().getTrackingNumber()), "");
        }
        return t;
    }

    /** Acknowledges every ack of the pool to its consumer, as the transaction commits. */
    public void commitAcks(Transaction txn) throws ETxnCommitPublishFailed
    {
        Object[] acks;
        synchronized (this)
        {
            // Copies the acks under the lock and commits them outside it, so commitAckMsg never
            // runs while the pool is locked.
            acks = m_acks.toArray();
        }
        for (int i = 0; i < acks.length; i++)
            txn.commitAckMsg((IMgram) acks[i]);
    }

    /** Records the acks of a recommitted transaction, so that recovery does not put their messages back on a queue. */
    public synchronized void markAcksRecommitted(TransactionMgr txnmgr)
    {
        for (int i = 0; i < m_acks.size(); i++)
            txnmgr.setAckRecomitted(((IMgram) m_acks.elementAt(i)).getAckHandle().getTrackingNumber());
    }

    /** Registers the consumers of the acks as participants of a recovered transaction. */
    public synchronized void recoverParticipants(Transaction txn)
    {
        for (int i = 0; i < m_acks.size(); i++)
            txn.recoverAckParticipant((IMgram) m_acks.elementAt(i));
    }

    /**
     * A recovered prepared transaction aborts: the messages it had acknowledged, held out of their
     * queues since recovery, go back onto them.
     */
    public void sendMsgsBackToQ(TransactionMgr txnmgr, int tid)
    {
        Object[] acks;
        synchronized (this)
        {
            acks = m_acks.toArray();
        }
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        for (int i = 0; i < acks.length; i++)
        {
            long tracking = ((IMgram) acks[i]).getAckHandle().getTrackingNumber();
            String qname = txnmgr.getLocalQueueName(tid, tracking);
            // An ack with no local queue name recorded for it is skipped.
            if (qname == null || qname.length() == 0)
                continue;
            IAgentQueue iaq = reg.getQueueProc().getAgentQueue(qname);
            IMgram m = reg.getQueueMsgSaver().retrieveMgram(qname, tracking);
            // A queue that is gone, or a message no longer saved, skips only that ack; the rest
            // are still restored.
            if (iaq == null || m == null)
                continue;
            Vector v = new Vector(1);
            v.addElement(m);
            iaq.restore(v.elements(), true, true);
        }
    }

    private static byte[] toBytes(IMgram ack) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        MgramSerializer.getMgramSerializer().serialize(bos, ack, false);
        return bos.toByteArray();
    }

    /** The size of the pool in a log event: the count, then each ack's length and bytes. */
    public synchronized int getSerializedSize()
    {
        // The 4-byte count comes first, then each ack adds a 4-byte length and its serialized
        // bytes. Two acks of 100 and 60 bytes give 4 + 104 + 64 = 172. This must match what
        // writebody writes.
        int size = 4;
        for (int i = 0; i < m_acks.size(); i++)
        {
            try
            {
                size += 4 + toBytes((IMgram) m_acks.elementAt(i)).length;
            }
            catch (IOException e)
            {
                // The method declares no exception, so an IOException while serializing becomes an
                // unchecked assertion failure.
                throw new progress.message.util.EAssertFailure(e.toString());
            }
        }
        return size;
    }

    /** The memory the acks take, for the log's buffer accounting. */
    public synchronized int getMemorySize()
    {
        // Uses each message's length plus 4, not its serialized form, so the result can differ
        // from getSerializedSize.
        int size = 0;
        for (int i = 0; i < m_acks.size(); i++)
            size += 4 + ((IMgram) m_acks.elementAt(i)).getMessageLength();
        return size;
    }

    public synchronized void writebody(OutputStream out) throws IOException
    {
        StreamUtil.writeInt(m_acks.size(), out);
        for (int i = 0; i < m_acks.size(); i++)
        {
            byte[] b = toBytes((IMgram) m_acks.elementAt(i));
            StreamUtil.writeInt(b.length, out);
            out.write(b);
        }
    }

    public synchronized void readBody(InputStream in) throws IOException
    {
        // Replaces whatever the pool held; a count of zero leaves it empty.
        m_acks.removeAllElements();
        int count = StreamUtil.readInt(in);
        for (int i = 0; i < count; i++)
        {
            int len = StreamUtil.readInt(in);
            byte[] b = new byte[len];
            int off = 0;
            // read may return fewer bytes than asked, so this loops until the whole ack is in. A
            // stream ending early raises EOFException rather than yielding a short ack.
            while (off < len)
            {
                int n = in.read(b, off, len - off);
                if (n < 0)
                    throw new java.io.EOFException();
                off += n;
            }
            try
            {
                m_acks.addElement(MgramSerializer.getMgramSerializer().unserialize(new ByteArrayInputStream(b)));
            }
            catch (EMgramFormatError e)
            {
                // A malformed ack is reported as an IOException, like any other failure reading
                // the event.
                throw new IOException(e.toString());
            }
        }
    }

    public String toString()
    {
        return "TxnAckPool[tid=" + m_tid + ", acks=" + getCount() + "]";
    }
}
