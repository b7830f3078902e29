package progress.message.ft;

import progress.message.msg.IMgram;

/**
 * One piece of the file based transactions that the active sends the standby during dynamic sync
 * (a replicated transaction mgram), or the marker that all of them have been sent.
 */
class TransactionSyncOp
{
    /**
     * -1 stays the tid of the completion marker built by the no-argument constructor.
     */
    private int m_tid = -1;
    private short m_flags;
    private IMgram m_mgram;
    private TxnFileReplicationMgr m_txnFileReplicationMgr;
    private boolean m_txnSyncComplete = false;

    /**
     * This builds the completion marker: it has no mgram, so execute writes nothing.
     */
    TransactionSyncOp()
    {
    }

    TransactionSyncOp(int tid, short flags, IMgram m, TxnFileReplicationMgr mgr)
    {
        m_tid = tid;
        m_flags = flags;
        m_mgram = m;
        m_txnFileReplicationMgr = mgr;
    }

    void setTxnSyncComplete(boolean complete)
    {
        m_txnSyncComplete = complete;
    }

    boolean isTxnSyncComplete()
    {
        return m_txnSyncComplete;
    }

    int getTid()
    {
        return m_tid;
    }

    /**
     * Writes the transaction's mgrams to its replicated transaction file. The mgram is
     * acknowledged by whoever received it, so no tracking number is passed on.
     */
    void execute()
    {
        // A marker, or an op without an mgram, writes nothing.
        if (m_txnSyncComplete || m_mgram == null)
            return;
        // Passing -1 makes onReplicatedMgram skip its acknowledge step.
        m_txnFileReplicationMgr.onReplicatedMgram(m_tid, m_flags, m_mgram.getOperationHandle(), -1);
    }

    public String toString()
    {
        return m_txnSyncComplete ? "TransactionSyncOp[complete]" : "TransactionSyncOp[tid= " + m_tid + ", flags= " + m_flags + "]";
    }
}
