package progress.message.gr;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.IClientContext;
import progress.message.broker.fc.CCFlowControlTracker;
import progress.message.broker.fc.FlowControlMonitor;

/**
 * Watches the flow of messages on a dynamic routing connection to a broker of another routing
 * node. At the end of each polling interval the lowest priority the connection's outgoing queue
 * still takes is read: above 0, sends are held up, and the first interval that finds it so
 * reports the block. The client context reports the resume when its queue drains.
 */
class GRFlowControlTracker extends CCFlowControlTracker
{
    GRFlowControlTracker(IClientContext cc)
    {
        super(cc);
    }

    public void onEndInterval()
    {
        // With no connected client context there is nothing to measure, so neither a block nor a
        // change is recorded.
        if (m_cc == null || !m_cc.isConnected())
            return;
        int prio = m_cc.getMinSendPriority(null);
        // The class comment says setBlocked decides whether this is the first interval to find the
        // block. Only then is a report sent, so a lasting block is not reported on every interval.
        if (prio > 0 && setBlocked(prio))
            report(false, prio, null);
    }

    protected void reportResumed(int prio, String destination)
    {
        report(true, prio, destination);
    }

    private void report(boolean resumed, int prio, String destination)
    {
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        FlowControlMonitor fcm = reg == null ? null : reg.getFCMonitor();
        // The event is dropped, not queued, when there is no registrar or no flow control monitor.
        if (fcm == null)
            return;
        GRFCEvent evt = new GRFCEvent(resumed);
        evt.priority = prio;
        if (destination != null) {
            evt.contentTypes = GRFCEvent.CONTENT_PTP;
            evt.destinations = new String[] {destination};
        } else {
            // Without a destination the event keeps CONTENT_PUBSUB and lists a single empty
            // destination.
            evt.destinations = new String[] {""};
        }
        evt.blockedBroker = Config.BROKER_NAME;
        evt.blockedRoutingNode = Config.ROUTING_NODE_NAME;
        // The blocking node is the remote broker's routing node, and the pending queue takes the
        // same name.
        evt.blockingRoutingNode = m_cc.getNodeNameForRemoteBroker();
        evt.blockedPendingQueue = evt.blockingRoutingNode; // a pending queue is named after its routing node
        fcm.sendFCReport(m_cc, evt);
    }
}
