package progress.message.broker;

import java.util.HashMap;

import progress.message.zclient.DebugObject;

/**
 * The broker's id counters, one per category. Recovery replays the logged counter events
 * (CounterEvt, SyncCounterEvt) and the highest id seen per category is kept, whatever the
 * order of replay; after recovery the counters go on from there.
 */
public class CounterManager extends DebugObject
{
    private final AgentRegistrar m_reg;
    private final HashMap m_counters = new HashMap();
    private boolean m_recovered = false;

    public CounterManager(AgentRegistrar reg)
    {
        super("CounterManager");
        m_reg = reg;
    }

    /** A logged counter value replayed by recovery (or replication). */
    public synchronized void redoCounter(short category, long id)
    {
        Short key = Short.valueOf(category);
        Long current = (Long)m_counters.get(key);
        // Only a higher id replaces the stored one. For instance, replaying 5, 9 and 7 leaves 9;
        // equal or lower ids are ignored.
        if (current == null || id > current.longValue())
            m_counters.put(key, Long.valueOf(id));
        if (DEBUG)
            debug("redoCounter category= " + category + " id= " + id);
    }

    /** Recovery is over: the counters hold the highest logged ids. */
    public synchronized void recoveryComplete()
    {
        // Only this method sets the flag, and it never clears it.
        m_recovered = true;
        if (DEBUG)
            debug("recoveryComplete: " + m_counters);
    }
}
