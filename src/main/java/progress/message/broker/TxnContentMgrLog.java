package progress.message.broker;

import java.util.Enumeration;

import progress.message.util.DebugState;

/**
 * The messages of a small transaction, kept in memory only: each message is already in the
 * recovery log (its publish event), so nothing is written besides, and at restart the log gives
 * the messages back (Transaction.publishRecovered). A transaction that outgrows its buffer moves
 * to a transaction file.
 */
class TxnContentMgrLog extends TxnContentMgr
{
    TxnContentMgrLog(Transaction t)
    {
        super(t);
        if (DebugState.GLOBAL_DEBUG_ON) debugName("TxnContentMgrLog " + t.getTid());
    }

    /** The messages are in the log already. */
    void finalizeMsgsBeforeEventFlush()
    {
    }

    /** There is nothing to write out. */
    void flushMsgs()
    {
    }

    /** Delivers the messages after the lastMsgSeqNo-th, in publish order. */
    void commitMsgs(int lastMsgSeqNo, boolean retry) throws Exception
    {
        // Sequence numbers start at 1 in publish order. With lastMsgSeqNo 3 and five messages,
        // only messages 4 and 5 are delivered, each with its own number. A lastMsgSeqNo of 0
        // delivers all.
        int seq = 0;
        for (Enumeration e = getMsgQueue().elements(); e.hasMoreElements(); )
        {
            TxMsg m = (TxMsg)e.nextElement();
            seq++;
            if (seq > lastMsgSeqNo)
                m.deliverMsg(seq, retry, getTxn());
        }
        if (DEBUG) debug("Committed " + seq + " messages");
    }

    /** Drops the messages of the aborted transaction. */
    void cancelMsgs()
    {
        cleanupMemoryQ();
    }

    /** There is no message store of its own. */
    void closeMsgStore()
    {
    }

    void deleteMsgStore()
    {
        // Only the in-memory queue is dropped; there is no file to delete.
        cleanupMemoryQ();
    }

    /** The standby broker gets the messages with the replicated log. */
    void replicate()
    {
    }
}
