package progress.message.interbroker;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.IClientContext;
import progress.message.broker.fc.FlowControlMonitor;

/**
 * Watches the flow of messages to a cluster neighbour. At the end of each polling interval the
 * lowest priority the neighbour's outgoing queue still takes is read: above 0, sends are held up,
 * and the first interval that finds it so reports the block to the neighbour. The client context
 * reports the resume when its queue drains (checkTopicResume).
 */
class IBFlowControlTracker extends progress.message.broker.fc.CCFlowControlTracker
{
    IBFlowControlTracker(IClientContext cc)
    {
        super(cc);
    }

    public void onEndInterval()
    {
        // No report is made for a connection that is missing or closed.
        if (m_cc == null || !m_cc.isConnected())
            return;
        int prio = m_cc.getMinSendPriority(null);
        // setBlocked is only consulted for a priority above 0, and a block is reported only when
        // it returns true.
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
        // Without a registrar or flow control monitor the report is dropped, not kept for later.
        if (fcm == null)
            return;
        IBFCEvent evt = new IBFCEvent(resumed);
        evt.priority = prio;
        // A null destination becomes "", so the array never holds null.
        evt.destinations = new String[] {destination == null ? "" : destination};
        // This broker is the blocked sender. If the connection is not a known neighbour,
        // receivingBroker stays unset and the event names this broker when it adds its blocking
        // data.
        evt.blockedBroker = Config.BROKER_NAME;
        Interbroker ib = Interbroker.getInterbroker();
        Neighbor n = ib == null ? null : ib.getNeighborByID(m_cc.getId());
        if (n != null)
            evt.receivingBroker = n.getName();
        fcm.sendFCReport(m_cc, evt);
    }
}
