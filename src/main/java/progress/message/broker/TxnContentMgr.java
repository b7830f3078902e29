package progress.message.broker;

import java.io.IOException;
import java.util.Enumeration;

import progress.message.util.LinkedList;
import progress.message.zclient.DebugObject;

/**
 * Keeps the messages published in a transaction until it commits or aborts: a queue of TxMsg in
 * memory, the total size of the transaction's messages and the size of those held in memory.
 * Subclasses decide where the messages are kept besides (a transaction file, or the recovery log)
 * and how they are delivered at commit.
 */
abstract class TxnContentMgr extends DebugObject
{
    private final Transaction m_txn;

    /** the messages held in memory (TxMsg), in publish order */
    protected LinkedList m_msgQueue;

    private int m_totalSize;
    private int m_memoryQsize;

    TxnContentMgr(Transaction t)
    {
        // A new transaction starts with an empty queue and both sizes at zero.
        this(t, new LinkedList(), 0);
    }

    /** Takes over the messages (and total size) another manager of the transaction held. */
    TxnContentMgr(Transaction t, LinkedList msgQueue, int totalSize)
    {
        m_txn = t;
        m_msgQueue = msgQueue;
        m_totalSize = totalSize;
        // The total is taken as given and may exceed the bytes in the queue; only the memory size
        // is recounted from the messages taken over.
        for (Enumeration e = msgQueue.elements(); e.hasMoreElements(); )
            m_memoryQsize += ((TxMsg)e.nextElement()).getMsg().memoryLength();
    }

    Transaction getTxn()
    {
        return m_txn;
    }

    LinkedList getMsgQueue()
    {
        return m_msgQueue;
    }

    /** Bytes of all the messages of the transaction. */
    synchronized int getTotalSize()
    {
        return m_totalSize;
    }

    /** Bytes of the messages held in memory. */
    synchronized int getMemoryQsize()
    {
        return m_memoryQsize;
    }

    synchronized void addMsg(TxMsg m)
    {
        m_msgQueue.append(m);
        // A new message counts toward both sizes. cleanupMemoryQ later resets only the memory
        // size, so the total still covers messages no longer held in memory.
        int len = m.getMsg().memoryLength();
        m_totalSize += len;
        m_memoryQsize += len;
    }

    /** Lets go of the messages held in memory (they are kept elsewhere now). */
    synchronized void cleanupMemoryQ()
    {
        m_msgQueue.clear();
        m_memoryQsize = 0;
    }

    /** Makes the messages safe before the transaction's commit event is written. */
    abstract void finalizeMsgsBeforeEventFlush() throws IOException;

    /** Runs once the transaction's commit event is on disk; nothing to do by default. */
    void finalizeMsgsAfterEventFlush()
    {
    }

    /** Writes the messages held in memory out of memory. */
    abstract void flushMsgs() throws IOException;

    /** Delivers the messages after the last one delivered (lastMsgSeqNo) at commit. */
    abstract void commitMsgs(int lastMsgSeqNo, boolean retry) throws Exception;

    /** Drops the messages of an aborted transaction. */
    abstract void cancelMsgs();

    abstract void closeMsgStore();

    abstract void deleteMsgStore();

    /** Sends the messages to the standby broker. */
    abstract void replicate() throws IOException;
}
