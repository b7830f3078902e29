package progress.message.broker;

/**
 * Runs the idle expiry of a queue's message groups: once the table has a group idle timeout,
 * MessageGroupTable.expireGroups runs on the broker's watchdog thread every half timeout,
 * until the timeout is switched off again.
 */
class MessageGroupExpirer implements Runnable
{
    private final MessageGroupTable m_table;
    /**
     * True while a timer is pending; read and written only under this object's lock, so at most
     * one timer chain runs.
     */
    private boolean m_scheduled = false;

    MessageGroupExpirer(MessageGroupTable table)
    {
        m_table = table;
    }

    /** Starts the expiry when there is a timeout and it is not running yet. */
    synchronized void initIfNeeded()
    {
        if (!m_scheduled && m_table.getGroupIdleTimeout() > 0)
            m_scheduled = schedule();
    }

    public void run()
    {
        m_table.expireGroups();
        synchronized (this)
        {
            // Reschedules only while a timeout is still set; once it is 0 the chain stops and
            // initIfNeeded can start it again.
            m_scheduled = m_table.getGroupIdleTimeout() > 0 && schedule();
        }
    }

    private boolean schedule()
    {
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        WatchDogThread watchdog = reg == null ? null : reg.getWatchDogThread();
        // Without a watchdog nothing is scheduled and the flag stays false, so a later
        // initIfNeeded tries again.
        if (watchdog == null)
            return false;
        // Half the timeout, at least 1: a timeout of 60000 fires every 30000, a timeout of 1 every
        // 1 rather than 0.
        watchdog.addRelativeTimer(this, Math.max(1, m_table.getGroupIdleTimeout() / 2));
        return true;
    }
}
