package com.bradetec.wsp;

import java.util.Hashtable;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.ECannotFlushEvents;
import progress.message.broker.OperationContextAddEvt;
import progress.message.broker.OperationContextRemoveEvt;
import progress.message.broker.SyncOperationContextEvt;
import progress.message.zclient.DebugObject;

/**
 * Keeps the operation contexts of outbound web-service requests, by key (the reply queue name),
 * until their replies come back. Additions and removals go to the broker's recovery log when the
 * caller asks for it, and are replayed into this manager on recovery.
 * <p>The broker creates one instance; getOperationContextManager returns the last one created.
 */
public class OperationContextManager extends DebugObject
{
    private static OperationContextManager s_instance;

    /**
     * Hashtable is synchronized, so a single put, get or remove needs no extra locking.
     */
    private final Hashtable m_contexts = new Hashtable();

    public OperationContextManager()
    {
        super("OperationContextManager");
        // Each construction replaces the static instance, so getOperationContextManager returns
        // the most recent manager.
        s_instance = this;
    }

    public static OperationContextManager getOperationContextManager()
    {
        return s_instance;
    }

    /**
     * Adds (or replaces) the context under its key.
     * @param oc the context; its key must be set
     * @param log true to write the addition to the recovery log
     */
    public void addOperationContext(OperationContext oc, boolean log)
    {
        // A context with no key cannot be filed and is dropped without error or log record.
        if (oc == null || oc.getKey() == null)
            return;
        // A second context with the same key replaces the first.
        m_contexts.put(oc.getKey(), oc);
        if (DEBUG) debug("addOperationContext " + oc);
        if (log)
            AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(new OperationContextAddEvt(oc), false);
    }

    public OperationContext getOperationContext(String key)
    {
        if (key == null)
            return null;
        return (OperationContext) m_contexts.get(key);
    }

    /**
     * Removes the context kept under the key.
     * @param log true to write the removal to the recovery log
     * @return the removed context, or null if there was none
     */
    public OperationContext removeOperationContext(String key, boolean log)
    {
        if (key == null)
            return null;
        OperationContext oc = (OperationContext) m_contexts.remove(key);
        if (DEBUG) debug("removeOperationContext " + key + " -> " + oc);
        // Only a removal that found a context is logged, so removing an unknown key leaves no log
        // record.
        if (oc != null && log)
            AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(new OperationContextRemoveEvt(key), false);
        return oc;
    }

    /**
     * Writes a sync record of every context in the log, at a syncpoint, so that recovery from the
     * syncpoint on finds them.
     */
    public void writeSyncRecords() throws ECannotFlushEvents
    {
        // A snapshot array, so additions or removals during the loop do not disturb it; if
        // tryAddEvent throws, the later contexts get no sync record.
        Object[] all = m_contexts.values().toArray();
        for (int i = 0; i < all.length; i++)
            AgentRegistrar.getAgentRegistrar().getLogManager().tryAddEvent(new SyncOperationContextEvt((OperationContext) all[i]), false);
    }

    /** Replays a logged addition. */
    public void redoAdd(OperationContext oc)
    {
        // Passes false so that replaying the log does not write the same event again.
        addOperationContext(oc, false);
    }

    /** Replays a logged removal. */
    public void redoRemove(String key)
    {
        // Passes false for the same reason as redoAdd.
        removeOperationContext(key, false);
    }

    /**
     * Contexts are only kept in this broker, so there is no admin subject to bind.
     */
    public void setupAdminHandlers()
    {
    }

    /** Drops all contexts, before the log is replayed again. */
    public void reset()
    {
        m_contexts.clear();
    }

    /** The log has been replayed: what is kept now is what survived. */
    public void recoveryComplete()
    {
        if (DEBUG) debug("recoveryComplete: " + m_contexts.size() + " contexts");
    }

    /** Contexts are kept until their reply removes them; nothing runs on its own. */
    public void start()
    {
    }

    public void stop()
    {
    }
}
