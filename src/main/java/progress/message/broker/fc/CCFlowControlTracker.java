package progress.message.broker.fc;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IClientContext;
import progress.message.zclient.DebugObject;

/**
 * Watches the flow control of one broker-to-broker connection (the client context of a routing
 * connection or cluster neighbour). While the connection is connected the tracker is registered
 * with the broker's FlowControlMonitor, which calls onEndInterval at the end of each polling
 * interval; the kind of connection decides what is checked and reported.
 */
public abstract class CCFlowControlTracker extends DebugObject
{
    protected final IClientContext m_cc;
    private boolean m_monitoring = false;
    private boolean m_blocked = false;
    private int m_blockedPriority = -1;

    protected CCFlowControlTracker(IClientContext cc)
    {
        super("CCFlowControlTracker");
        m_cc = cc;
    }

    public IClientContext getCC()
    {
        return m_cc;
    }

    /** Registers the tracker with the flow control monitor (once). */
    public void startFCMonitor()
    {
        // The flag is changed under the lock, but the monitor is called without holding this
        // tracker's lock. A second start returns at once.
        synchronized (this)
        {
            if (m_monitoring)
                return;
            m_monitoring = true;
        }
        FlowControlMonitor fcm = getMonitor();
        // With no registrar or monitor the flag stays set, so a later start does nothing.
        if (fcm != null)
            fcm.register(this);
    }

    /** Takes the tracker off the flow control monitor; a connection that goes down stops being watched. */
    public void stopFCMonitor()
    {
        synchronized (this)
        {
            if (!m_monitoring)
                return;
            m_monitoring = false;
        }
        FlowControlMonitor fcm = getMonitor();
        if (fcm != null)
            fcm.unregister(this);
    }

    private static FlowControlMonitor getMonitor()
    {
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        return reg == null ? null : reg.getFCMonitor();
    }

    public synchronized boolean isMonitoring()
    {
        return m_monitoring;
    }

    /** Forgets the blocked state, e.g. after the monitor's polling interval changed. */
    public synchronized void reset()
    {
        m_blocked = false;
        m_blockedPriority = -1;
    }

    /** Records that the connection is blocked at the given priority; true when it was not blocked yet. */
    protected synchronized boolean setBlocked(int priority)
    {
        // The priority is updated on every call. The result is true only on the change from not
        // blocked, so a block is reported once.
        boolean was = m_blocked;
        m_blocked = true;
        m_blockedPriority = priority;
        return !was;
    }

    public synchronized boolean isBlocked()
    {
        return m_blocked;
    }

    /**
     * Topic messages at this priority can flow again: a block at or below it is over, and the
     * resume is reported.
     */
    public void checkTopicResume(int prio)
    {
        boolean resumed;
        synchronized (this)
        {
            // Only a priority at or below the blocked one ends the block. Blocked at 5, a resume
            // at 3 counts and one at 7 does not.
            resumed = m_blocked && prio <= m_blockedPriority;
            // The reset happens inside the same lock, so only one caller sees the resume and
            // reports it.
            if (resumed)
                reset();
        }
        if (resumed)
            reportResumed(prio, null);
    }

    /** Queue messages to the given destination can flow again: a block is over, and the resume is reported. */
    public void checkQueueResumed(String destination)
    {
        boolean resumed;
        int prio;
        synchronized (this)
        {
            resumed = m_blocked;
            // The priority is read before the reset, which sets it back to -1.
            prio = m_blockedPriority;
            if (resumed)
                reset();
        }
        if (resumed)
            reportResumed(prio, destination);
    }

    /** Called by the monitor at the end of each polling interval: checks the connection and reports a block. */
    public abstract void onEndInterval();

    /** Reports that the connection flows again at the given priority (destination null for topics). */
    protected abstract void reportResumed(int prio, String destination);

    public String toString()
    {
        return "CCFlowControlTracker[" + (m_cc == null ? "-" : String.valueOf(m_cc.getId())) + (m_blocked ? ", blocked" : "") + "]";
    }
}
