package progress.message.broker;

/**
 * An operation the transaction manager's threads carry out for a transaction (commit, flush,
 * sync...). The caller may wait on the operation until it is completed: the thread sets it
 * completed and notifies under the operation's lock.
 */
class TxnAsyncOp
{
    private final Transaction m_txn;
    private final short m_opcode;
    private boolean m_completed;

    TxnAsyncOp(Transaction txn, short opcode)
    {
        m_txn = txn;
        m_opcode = opcode;
    }

    Transaction getTxn()
    {
        return m_txn;
    }

    short getOpcode()
    {
        return m_opcode;
    }

    /**
     * Synchronized so that a caller polling the flag sees the value that setCompleted set on
     * another thread.
     */
    synchronized boolean isCompleted()
    {
        return m_completed;
    }

    synchronized void setCompleted()
    {
        m_completed = true;
    }
}
