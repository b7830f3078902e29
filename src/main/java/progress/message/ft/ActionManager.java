package progress.message.ft;

import com.bradetec.sonicmq.util.action.Action;
import com.bradetec.sonicmq.util.action.ActionProcessor;
import com.bradetec.sonicmq.util.action.Event;
import com.bradetec.sonicmq.util.action.PreCondition;

import java.util.ArrayList;

import progress.message.broker.BrokerStatus;
import progress.message.broker.IStateListener;
import progress.message.util.LongHashTable;

/**
 * Runs the actions of replicated log events on its own thread once the standby has acknowledged
 * them, so that their effects (deliveries, acks) are never seen before the standby holds the
 * event. When the broker stops being active with a standby, no acknowledgement will come, and the
 * waiting actions run at once.
 */
public final class ActionManager implements IStateListener
{
    private final ActionProcessor m_processor;
    // action tracking number -> action waiting for the standby's acknowledgement
    private final LongHashTable<Pending> m_waiting = new LongHashTable<Pending>();
    /**
     * True only while the broker is ACTIVE; only then are actions held back for an
     * acknowledgement.
     */
    private boolean m_waitForAcks = true;

    /** The standby's acknowledgement of one replicated event, and the event waiting for it. */
    private static final class Pending implements PreCondition
    {
        final Event m_evt;

        Pending(Event evt)
        {
            m_evt = evt;
        }
    }

    ActionManager()
    {
        m_processor = new ActionProcessor("Replication Action Processor");
        m_processor.setDaemon(true);
        m_processor.start();
    }

    /**
     * Runs the action once the standby has acknowledged the event replicated under the given
     * tracking number (or at once while acknowledgements are not awaited). Called before the event
     * is sent, so the acknowledgement cannot come first.
     */
    public void execOnReplicationAck(Action action, long tracking)
    {
        // The event is made outside the lock; only the flag and the map need it.
        Event evt = m_processor.createEvent(action, 1);
        synchronized (this)
        {
            if (m_waitForAcks)
            {
                Pending p = new Pending(evt);
                // The precondition is attached before the event is queued, so the processor cannot
                // run it until onReplicationAck fires it.
                evt.addPreCondition(p);
                m_waiting.put(tracking, p);
            }
        }
        // Queued outside the lock; without a precondition, when acks are not awaited, the event
        // runs right away.
        m_processor.addEvent(evt, false);
    }

    /**
     * @return true if an action was waiting for this acknowledgement
     */
    public boolean onReplicationAck(long tracking)
    {
        Pending p;
        synchronized (this)
        {
            // Removing the entry makes each acknowledgement fire at most once; a repeated or
            // unknown tracking number returns false.
            p = m_waiting.remove(tracking);
        }
        if (p == null)
            return false;
        p.m_evt.firePreCondition(p, false);
        return true;
    }

    /**
     * Leaving the active state means no standby acknowledges any more: every waiting action runs
     * and later ones are not held back until the broker is active again.
     */
    public void stateChanged(int newState)
    {
        ArrayList fire = new ArrayList();
        synchronized (this)
        {
            // Any state other than ACTIVE stops holding actions, including ones added later.
            m_waitForAcks = (newState == BrokerStatus.ACTIVE);
            if (m_waitForAcks)
                return;
            // Tracking numbers are collected under the lock and fired afterwards, so no event
            // fires while the lock is held.
            java.util.Enumeration keys = m_waiting.keys();
            while (keys.hasMoreElements())
                fire.add(keys.nextElement());
        }
        // Each goes through onReplicationAck, so an acknowledgement arriving meanwhile cannot fire
        // the same event twice.
        for (int i = 0; i < fire.size(); i++)
            onReplicationAck(((Long) fire.get(i)).longValue());
    }

    public void stateChanging(int newState)
    {
    }

    void shutdown()
    {
        m_processor.shutdown(true);
    }
}
