package progress.message.broker;

import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;

/**
 * A message published in a transaction, held until the transaction commits: the transaction id,
 * the owner (by id, and its client context when known), the message, and the tracking number the
 * client gave it. At commit it is delivered to the subscribers; a queue message is a TxMsgQueue.
 */
class TxMsg extends DebugObject
{
    private final int m_tid;
    private final long m_ownerId;
    private final IClientContext m_ownerCC;
    private final IMgram m_msg;
    /**
     * Stays -1 until setOrigTracking is called.
     */
    private long m_origTracking = -1;

    TxMsg(int tid, long ownerId, IClientContext ownerCC, IMgram m)
    {
        m_tid = tid;
        m_ownerId = ownerId;
        m_ownerCC = ownerCC;
        m_msg = m;
    }

    int getTid()
    {
        return m_tid;
    }

    IMgram getMsg()
    {
        return m_msg;
    }

    long getOrigTracking()
    {
        return m_origTracking;
    }

    void setOrigTracking(long tracking)
    {
        m_origTracking = tracking;
    }

    /**
     * Marks the message as the seq-th publish of the transaction; on a retry (a commit carried out
     * again after a restart or failover) it may have been delivered before, so it is a successor.
     */
    protected void prepareForDelivery(IMgram m, int seq, boolean retry)
    {
        // seq is this message's place among the transaction's publishes.
        m.getBrokerHandle().setTxnPublish(m_tid, seq);
        if (retry)
            m.setSuccessor(true);
    }

    /**
     * Publishes the committed message to its subscribers, on behalf of the transaction's owner.
     * The message is already kept with the transaction, so it is not logged again.
     */
    void deliverMsg(int seq, boolean retry, Transaction txn) throws InterruptedException
    {
        // Set before prepareForDelivery and newMgram, so both see the marked handle.
        m_msg.getBrokerHandle().setTxnPublishFromLog(true);
        prepareForDelivery(m_msg, seq, retry);

        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        IClientContext publisher = m_ownerCC;
        // A null context, which TxMsgPubSub always passes, is looked up by owner id only when the
        // message is delivered.
        if (publisher == null)
        {
            try
            {
                publisher = reg.getClient(m_ownerId);
            }
            catch (EClientNotRegistered e)
            {
                // the owner is gone: the message is published without its context
            }
        }
        // A fresh scratch pad for each delivery carries the publisher, possibly null, into
        // newMgram.
        AMPScratchPad scratch = new AMPScratchPad();
        scratch.m_publisher = publisher;
        reg.getMsgProc().newMgram(m_msg, scratch);
    }
}
