package progress.message.broker;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import progress.message.broker.durable.DurableTrimOp;
import progress.message.util.DebugState;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;

/**
 * Tracks the deletions of subscriptions' stored messages that are under way: for each client, the
 * highest message id to delete. The deletion itself runs in batches in the postponed message saver
 * (MsgSaver.deleteAllMsgs, MsgSaver.trimMessages), which calls endDeleteSubscription when the last
 * batch is done.
 *
 * A persistent deletion is ended in the log by a DeleteEndEvt; a trim is started in the log by a
 * DurableTrimEvt. At each syncpoint the deletions still pending are written as
 * SyncSubscriptionDeleteEvt, so recovery knows them all and recoverDeleteSubscriptions finishes them.
 * Message restore skips the messages up to getMaxDeleteMsgId.
 */
public class DeleteSubscriptionManager extends DebugObject
{
    /** client id -> highest message id to delete (Long) */
    private final LongHashTable<Long> m_pending = new LongHashTable<Long>();
    /** client ids whose deletion is replicated only (not run on this broker's database) */
    private final Set<Long> m_replicateOnly = new HashSet<Long>();
    /** during a standby sync: the ids not yet confirmed by a sync record */
    private Set<Long> m_unconfirmed = null;

    DeleteSubscriptionManager()
    {
        // With global debug off, no debug name is built.
        super(!DebugState.GLOBAL_DEBUG_ON ? null : "DeleteSubscriptionManager");
    }

    /**
     * The highest message id of a deletion pending for the client, or -1 when there is none.
     */
    public long getMaxDeleteMsgId(long clientId)
    {
        // m_pending is the lock for m_pending, m_replicateOnly and m_unconfirmed alike.
        synchronized (m_pending)
        {
            Long max = m_pending.get(clientId);
            return max == null ? -1L : max.longValue();
        }
    }

    /**
     * Records that the client's stored messages up to maxMsgId are to be deleted.
     */
    public void registerIdForDeletion(IClientContext cc, long clientId, long maxMsgId,
                                      boolean replicateOnly)
    {
        if (DEBUG)
            debug("registerIdForDeletion " + clientId + " up to " + maxMsgId);
        // This only records the deletion; it does not start deleting messages.
        register(clientId, maxMsgId, replicateOnly);
    }

    /**
     * Starts the deletion of the client's stored messages up to maxMsgId.
     */
    public void beginDeleteSubscription(IClientContext cc, long maxMsgId, boolean persistent,
                                        boolean replicateOnly)
    {
        beginDeleteSubscription(cc, cc.getId(), maxMsgId, persistent, replicateOnly);
    }

    /**
     * Starts the deletion of the stored messages of a client, which may no longer be registered
     * (cc null), up to maxMsgId. A persistent deletion stays pending until endDeleteSubscription.
     */
    public void beginDeleteSubscription(IClientContext cc, long clientId, long maxMsgId,
                                        boolean persistent, boolean replicateOnly)
    {
        if (DEBUG)
            debug("beginDeleteSubscription " + clientId + " up to " + maxMsgId
                  + " persistent=" + persistent + " replicateOnly=" + replicateOnly);
        // A non-persistent deletion is never registered, so getMaxDeleteMsgId and the sync records
        // do not see it.
        if (persistent)
            register(clientId, maxMsgId, replicateOnly);
        AgentRegistrar.getAgentRegistrar().getMsgSaver().deleteAllMsgs(clientId, maxMsgId,
                                                                      persistent, replicateOnly);
    }

    /**
     * Starts the trim of a durable subscription: its stored messages up to the current log
     * sequence number are deleted. The trim is logged first, so that it is finished after a
     * restart.
     *
     * @return the highest message id trimmed
     */
    public long beginTrimDurableSubscription(DurableTrimOp op, IClientContext cc)
        throws InterruptedException
    {
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        long clientId = cc.getId();
        // The log's current sequence number is the upper bound, so every message id up to now is
        // trimmed.
        long maxMsgId = reg.getLogManager().getSeqNo();
        // The trim is registered before it is logged, so message restore skips these ids from this
        // point on.
        register(clientId, maxMsgId, false);

        DurableTrimEvt evt = new DurableTrimEvt(clientId, maxMsgId);
        reg.getLogManager().addEvent(evt, true);
        // The message saver is started only once the DurableTrimEvt is flushed. If the broker
        // stops mid-trim, recovery finds the event and finishes the trim.
        evt.waitForFlush();

        if (DEBUG)
            debug("beginTrimDurableSubscription " + clientId + " up to " + maxMsgId);
        reg.getMsgSaver().trimMessages(op, maxMsgId);
        return maxMsgId;
    }

    /**
     * Ends the deletion of the client's messages: it is no longer pending, and the end is logged.
     */
    public void endDeleteSubscription(long clientId, long maxMsgId, boolean replicateOnly)
    {
        if (DEBUG)
            debug("endDeleteSubscription " + clientId + " up to " + maxMsgId);
        synchronized (m_pending)
        {
            Long max = m_pending.get(clientId);
            // a newer deletion of the same client stays pending
            if (max != null && max.longValue() <= maxMsgId)
            {
                m_pending.remove(clientId);
                m_replicateOnly.remove(Long.valueOf(clientId));
            }
        }
        // The end is logged even when nothing was removed, because no entry was pending or a newer
        // one stays.
        DeleteEndEvt evt = new DeleteEndEvt(clientId, maxMsgId);
        if (replicateOnly)
            evt.setReplicateOnly(true);
        AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(evt, false);
    }

    /**
     * After recovery: starts again each deletion that was pending when the broker stopped.
     */
    public void recoverDeleteSubscriptions()
    {
        LongHashTable<Long> pending;
        synchronized (m_pending)
        {
            // This takes a snapshot under the lock, so the saver calls below run without holding
            // m_pending. Replicate-only deletions are left out because they are not run on this
            // broker's database.
            pending = new LongHashTable<Long>(m_pending.size());
            for (java.util.Enumeration<Long> keys = m_pending.keys(); keys.hasMoreElements();)
            {
                long id = keys.nextElement().longValue();
                if (!m_replicateOnly.contains(Long.valueOf(id)))
                    pending.put(id, m_pending.get(id));
            }
        }
        MsgSaver saver = AgentRegistrar.getAgentRegistrar().getMsgSaver();
        for (java.util.Enumeration<Long> keys = pending.keys(); keys.hasMoreElements();)
        {
            long id = keys.nextElement().longValue();
            long maxMsgId = pending.get(id).longValue();
            if (DEBUG)
                debug("recovering deletion of " + id + " up to " + maxMsgId);
            // The entry stays registered until the saver calls endDeleteSubscription.
            saver.deleteAllMsgs(id, maxMsgId, true, false);
        }
    }

    /** Writes a sync record for each deletion still pending. */
    public void writeSyncRecords() throws ECannotFlushEvents
    {
        LongHashTable<Long> pending;
        Set<Long> replicateOnly;
        synchronized (m_pending)
        {
            // Both the ids and the replicate-only marks are copied together under the lock, so
            // each record carries a consistent mark.
            pending = new LongHashTable<Long>(m_pending.size());
            for (java.util.Enumeration<Long> keys = m_pending.keys(); keys.hasMoreElements();)
            {
                long id = keys.nextElement().longValue();
                pending.put(id, m_pending.get(id));
            }
            replicateOnly = new HashSet<Long>(m_replicateOnly);
        }
        LogManager logmgr = AgentRegistrar.getAgentRegistrar().getLogManager();
        for (java.util.Enumeration<Long> keys = pending.keys(); keys.hasMoreElements();)
        {
            long id = keys.nextElement().longValue();
            SyncSubscriptionDeleteEvt evt = new SyncSubscriptionDeleteEvt(id, pending.get(id).longValue());
            if (replicateOnly.contains(Long.valueOf(id)))
                evt.setReplicateOnly(true);
            logmgr.tryAddEvent(evt, false);
        }
    }

    /** Recovery of a DurableTrimEvt or a SyncSubscriptionDeleteEvt. */
    void redoDeletePending(long clientId, long maxMsgId)
    {
        // A replayed record always clears the client's replicate-only mark, because register is
        // called with false.
        register(clientId, maxMsgId, false);
        synchronized (m_pending)
        {
            // A sync record received during a standby sync confirms this client, so syncEnd keeps
            // it.
            if (m_unconfirmed != null)
                m_unconfirmed.remove(Long.valueOf(clientId));
        }
    }

    /** Recovery of a DeleteEndEvt. */
    void redoDeleteEnd(long clientId, long maxMsgId)
    {
        synchronized (m_pending)
        {
            Long max = m_pending.get(clientId);
            // Same rule as endDeleteSubscription: an entry whose highest id is above maxMsgId
            // survives.
            if (max != null && max.longValue() <= maxMsgId)
            {
                m_pending.remove(clientId);
                m_replicateOnly.remove(Long.valueOf(clientId));
            }
        }
    }

    /**
     * A standby starts a sync with its active: every deletion it knows must be confirmed by a sync
     * record before syncEnd, or it is dropped.
     */
    public void syncBegin()
    {
        synchronized (m_pending)
        {
            // Only ids pending at this moment must be confirmed. Deletions registered later are
            // not in the set and survive syncEnd.
            m_unconfirmed = new HashSet<Long>();
            for (java.util.Enumeration<Long> keys = m_pending.keys(); keys.hasMoreElements();)
                m_unconfirmed.add(keys.nextElement());
        }
    }

    /**
     * Drops every deletion not confirmed since syncBegin. Without a prior syncBegin this does
     * nothing.
     */
    public void syncEnd()
    {
        synchronized (m_pending)
        {
            if (m_unconfirmed == null)
                return;
            for (Iterator<Long> it = m_unconfirmed.iterator(); it.hasNext();)
            {
                Long id = it.next();
                m_pending.remove(id.longValue());
                m_replicateOnly.remove(id);
            }
            m_unconfirmed = null;
        }
    }

    private void register(long clientId, long maxMsgId, boolean replicateOnly)
    {
        synchronized (m_pending)
        {
            Long max = m_pending.get(clientId);
            // Keeps the highest id. Example: with 100 pending, registering 80 keeps 100 and
            // registering 120 gives 120. The replicate-only mark always follows the latest call.
            if (max == null || max.longValue() < maxMsgId)
                m_pending.put(clientId, Long.valueOf(maxMsgId));
            if (replicateOnly)
                m_replicateOnly.add(Long.valueOf(clientId));
            else
                m_replicateOnly.remove(Long.valueOf(clientId));
        }
    }
}
