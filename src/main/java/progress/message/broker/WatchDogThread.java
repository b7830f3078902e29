package progress.message.broker;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.TreeMap;

import progress.message.zclient.DebugThread;
import progress.message.zclient.SessionConfig;

/**
 * The broker's watchdog: every polling interval it times out the registered objects whose
 * expiration time has passed (they are unregistered first, then told), and it runs timers
 * (Runnables, on this thread) at their due time.
 */
public class WatchDogThread extends DebugThread
{
    private final long m_pollingInterval;
    private final LinkedHashSet m_monitored = new LinkedHashSet();
    /** due time (Long) -> ArrayList of Runnable */
    private final TreeMap m_timers = new TreeMap();
    private final Object m_lock = new Object();

    public WatchDogThread(int pollingInterval)
    {
        super("WatchDogThread");
        // An interval of zero or less falls back to 60000 ms.
        m_pollingInterval = pollingInterval > 0 ? pollingInterval : 60000;
        setDaemon(true);
    }

    public void register(IMonitoredObject obj)
    {
        synchronized (m_lock)
        {
            m_monitored.add(obj);
        }
    }

    /** @return true when the object was being watched */
    public boolean unregister(IMonitoredObject obj)
    {
        synchronized (m_lock)
        {
            return m_monitored.remove(obj);
        }
    }

    /** Runs the task once, delay milliseconds from now. */
    public void addRelativeTimer(Runnable task, long delay)
    {
        // A negative delay is clamped to 0, so the task runs on the next pass.
        addAbsoluteTimer(task, System.currentTimeMillis() + Math.max(0, delay));
    }

    /** Runs the task once, at the given time (milliseconds since the epoch). */
    public void addAbsoluteTimer(Runnable task, long time)
    {
        synchronized (m_lock)
        {
            Long key = Long.valueOf(time);
            ArrayList tasks = (ArrayList)m_timers.get(key);
            if (tasks == null)
            {
                tasks = new ArrayList();
                m_timers.put(key, tasks);
            }
            tasks.add(task);
            // This wakes the thread so that a timer due before its current wait ends is not run
            // late.
            m_lock.notifyAll();
        }
    }

    public void threadMain() throws Exception
    {
        long nextPoll = System.currentTimeMillis() + m_pollingInterval;
        while (!isShuttingDown())
        {
            ArrayList dueTasks = new ArrayList();
            ArrayList expired = new ArrayList();
            ArrayList watched = null;
            synchronized (m_lock)
            {
                long now = System.currentTimeMillis();
                // The thread sleeps until the earlier of the next poll and the first timer.
                long wakeUp = nextPoll;
                if (!m_timers.isEmpty())
                    wakeUp = Math.min(wakeUp, ((Long)m_timers.firstKey()).longValue());
                if (wakeUp > now)
                {
                    try
                    {
                        m_lock.wait(wakeUp - now);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt ends the watchdog thread.
                        return;
                    }
                    // The time is re-read after any wait, since a notify or spurious wakeup can
                    // come before the due time.
                    continue;
                }
                while (!m_timers.isEmpty() && ((Long)m_timers.firstKey()).longValue() <= now)
                    dueTasks.addAll((ArrayList)m_timers.remove(m_timers.firstKey()));
                if (nextPoll <= now)
                {
                    // The next poll counts from now, not from the planned time, so a late pass
                    // shifts later polls.
                    nextPoll = now + m_pollingInterval;
                    // This copy lets the expiration scan run outside the lock.
                    watched = new ArrayList(m_monitored);
                }
            }
            // The objects are asked outside the lock: they take their own locks, and may
            // register or unregister while holding them.
            if (watched != null)
            {
                long now = System.currentTimeMillis();
                for (int i = 0; i < watched.size(); i++)
                {
                    IMonitoredObject obj = (IMonitoredObject)watched.get(i);
                    // Only a successful unregister adds the object. An object already unregistered
                    // elsewhere is never timed out, and none is timed out twice.
                    if (obj.getExpirationTime() <= now && unregister(obj))
                        expired.add(obj);
                }
            }
            // Due timers run before expired objects are told. A RuntimeException is logged and
            // does not stop the other tasks or the thread.
            for (int i = 0; i < dueTasks.size(); i++)
            {
                try
                {
                    ((Runnable)dueTasks.get(i)).run();
                }
                catch (RuntimeException e)
                {
                    SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
                }
            }
            for (int i = 0; i < expired.size(); i++)
            {
                if (DEBUG)
                    debug("timed out: " + expired.get(i));
                try
                {
                    ((IMonitoredObject)expired.get(i)).timeOutExpired();
                }
                catch (RuntimeException e)
                {
                    SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
                }
            }
        }
    }
}
