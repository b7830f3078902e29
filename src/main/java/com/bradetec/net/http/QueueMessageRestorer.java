package com.bradetec.net.http;

import progress.message.broker.AgentQueueProcessor;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.IAgentQueue;
import progress.message.msg.IMgram;
import progress.message.util.IndexedList;

/**
 * Puts back on its queue a message that an HTTP polling receive took but that no request waits
 * for any more, so that another receiver gets it.
 */
class QueueMessageRestorer
{
    QueueMessageRestorer()
    {
    }

    /** Restores the message to the named queue; an unknown queue leaves it as it is. */
    void restore(IMgram m, String queueName)
    {
        AgentQueueProcessor aqp = AgentRegistrar.getAgentRegistrar().getQueueProc();
        IAgentQueue aq = aqp.getAgentQueue(queueName);
        // An unknown queue means the message is not restored at all.
        if (aq == null)
            return;

        // The queue restores a list keyed by guaranteed tracking number; this single-entry list
        // puts back just this message.
        IndexedList list = new IndexedList();
        list.appendNoDup(m.getGuarenteedTrackingNum(), m);
        aq.restore(list, true, true);
    }
}
