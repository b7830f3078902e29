/*
 * Holds one transacted message bound for a queue and, when the transaction commits, hands it to
 * the queue processor, or else cancels its delivery tracker. The publisher context is either
 * supplied up front or, with the id-only constructor, looked up from the transaction owner at
 * delivery time. addDeliveryInfo must run before deliverMsg or cancelMsg for the tracker to be
 * updated.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.msg.IMgram;
import progress.message.util.DebugState;

class TxMsgQueue extends TxMsg
{
    IClientContext m_publisher = null;
    AgentQueueMsgTracker m_tracker = null;

    TxMsgQueue(IClientContext publisher, int tid, IMgram m)
    {
        super(tid, publisher.getId(), publisher, m);
        m_publisher = publisher;
        if (DebugState.GLOBAL_DEBUG_ON) debugName("TxMsgQueue "  + tid);
    }

    /**
     * Leaves m_publisher null, so deliverMsg later resolves the client from the transaction's
     * owner.
     */
    TxMsgQueue(long id, int tid, IMgram m)
    {
        super(tid, id, null, m);
        if (DebugState.GLOBAL_DEBUG_ON) debugName("TxMsgQueue "  + tid);
    }

    void addDeliveryInfo(AgentQueueMsgTracker trk)
    {
        if (DEBUG)  debug("Added delivery info for message " + trk);
        m_tracker = trk;
    }

    void deliverMsg(int seq, boolean retry, Transaction txn)
        throws InterruptedException
    {
        if (DEBUG)
            debug("Delivering committed queue message; "
                  + this.getMsg().getGuarenteedTrackingNum()
                  + " seq="+seq+" retry= " + retry);

        this.getMsg().getBrokerHandle().setTxnPublishFromLog(true);
        prepareForDelivery(this.getMsg(), seq, retry);

        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();

        // If the owner is no longer registered, the error is logged and the message is still
        // passed on with a null publisher.
        if (m_publisher == null) {
            try {
                m_publisher = reg.getClient(txn.getOwner());
            } catch (EClientNotRegistered e)
            {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
        }

        // With no tracker attached the message goes straight to the queue processor.
        if (m_tracker != null)
        {
            m_tracker.setNonTransacted();
        }

        reg.getQueueProc().newMgram(this.getMsg(), m_publisher, true, true);
    }

    void cancelMsg()
        throws InterruptedException
    {
        if (DEBUG)
            debug("Canceling " + this.getMsg().getGuarenteedTrackingNum() + " tracker " + m_tracker);

        if (m_tracker != null)
        {
            m_tracker.canceled(false);
        }
    }



}
