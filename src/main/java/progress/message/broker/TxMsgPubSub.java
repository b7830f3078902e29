package progress.message.broker;

import progress.message.util.DebugState;

/**
 * Holds one publish/subscribe message of a transaction until commit: the message logged with the
 * tracker's event, owned by its original sender. At commit it is published like any other
 * transaction message (TxMsg.deliverMsg).
 */
class TxMsgPubSub extends TxMsg
{
    TxMsgPubSub(int tid, AgentGuarMsgTracker tracker)
    {
        // The context is passed as null, so deliverMsg looks the sender up by id at commit.
        super(tid, tracker.getOrigSender(), null, tracker.getEvent().getMessage());
        if (DebugState.GLOBAL_DEBUG_ON) debugName("TxMsgPubSub " + tid);
    }
}
