package progress.message.broker;

import java.util.HashMap;

import progress.message.util.EAssertFailure;

/**
 * Tracks whether a client context is currently populated in memory.
 */
public final class ClientContextTracker
    implements IClientContextTracker
{
    // The singleton client context tracker instance;
    private static ClientContextTracker m_ccTracker;

    // The synchronization object;
    private static final Object m_syncObject = new Object();
    
    // Maps client context uids (String) to their usage counts (Integer);
    private HashMap m_ccUsageTable = new HashMap();
    
    // Contains IClientContextEventHandlers, indexed by their ids;
    private HashMap m_clientContextEventHandlerMap = new HashMap();

    // class initializer;
    static {
        // Runs once when the class is initialised, so the tracker and its default handler exist
        // before getClientContextTracker can be called.
        if (m_ccTracker == null) {
            synchronized (ClientContextTracker.class) {
                if (m_ccTracker == null) {
                        m_ccTracker = new ClientContextTracker();
                }
            }
        }
        
        /* install the default handler */
        IClientContextEventHandler h = new ClientContextEventHandlerForPASS();
        // The default handler is registered before any count can change, so it sees every creation
        // from the start.
        m_ccTracker.registerEventHandler(h.getEventHandlerId(), h);
    }

    /**
     * Get the singleton client context tracker instance.
     */
    public static ClientContextTracker getClientContextTracker()
    {
      return m_ccTracker;
    }

    /* Decrease the usage count of a client context, by its uid.
     * If the client context is to be removed from memory
     * the usage count must be zero.  If the usage count is
     * decreased below 0, then an EAssertFailure is thrown.
     * Return the new value of the usage count.
     * If Integer.MIN_VALUE is returned, that signals that the
     * client context usage count could not be decremented.
     * If 0 is returned, that means that the client context can
     * be safely removed fromm memory.
     */
    public int decreseClientContextUsageCount(String uid)
    {
        // Integer.MIN_VALUE means "not decremented"; a real count is never below 0.
        int newUsageCount = Integer.MIN_VALUE;
        
        synchronized (m_syncObject)
        {
            // if the uid is not tracked, do nothing;
            if (m_ccUsageTable.containsKey(uid) == false)
            {
                // An untracked uid changes nothing and calls no handler.
                return Integer.MIN_VALUE;
            }
            
            // get the current usage count;
            Integer currentUsageCount = (Integer)m_ccUsageTable.get(uid);
            // Stored counts are always 1 or more (an entry reaching 0 is removed), so null or a
            // negative value here is an assertion failure.
            if ((currentUsageCount == null) ||
                (currentUsageCount.intValue() < 0)) {
                String s =
                    (currentUsageCount == null) ? "null" :
                         currentUsageCount.toString();
                  throw new EAssertFailure("Usage count for \"" +
                                            uid + "\" was "   +
                                            s             + ".");
            }
            
            // calculate the new decremented ount;
            newUsageCount = currentUsageCount.intValue();
            newUsageCount = newUsageCount - 1;
            
            // if it has to be removed from memory remove it here;
            if (newUsageCount <= 0)
            {
                // Removing at 0 means the next increase for this uid counts as a first creation
                // again and fires onCreation.
                m_ccUsageTable.remove(uid);
            }
            else
            {
                // otherwise, simply decrement the usage count;
                m_ccUsageTable.put(uid,
                                   new Integer(newUsageCount));
            }
        }
        
        // if the client context has to be removed from memory;
        if (newUsageCount <= 0) {
            // Handlers run after m_syncObject is released, so another thread may already have
            // changed this uid's count when they are called.
            IClientContextEventHandler[] eventHandlers = getAllEventHandlers();
            if (eventHandlers != null && eventHandlers.length > 0) {
                for (int i = 0; i < eventHandlers.length; i++)
                    try {
                        if (eventHandlers[i]!=null)
                            eventHandlers[i].onRemoval(uid);
                    }
                    catch (Throwable e) {
                        // A failing handler stops the remaining handlers; the table change above
                        // stays in place.
                        throw new EAssertFailure(e);
                    }
            }
            
            // Always 0 here: the stored count was at least 1 before the decrement.
            return 0;
        }
        
        // otherwise, notify the handlers of the decrement;
        
        IClientContextEventHandler[] eventHandlers = getAllEventHandlers();
        if (eventHandlers != null && eventHandlers.length > 0) {
            for (int i = 0; i < eventHandlers.length; i++)
                try {
                    if (eventHandlers[i]!=null)
                        eventHandlers[i].onDecrement(uid);
                }
                catch (Throwable e) {
                    throw new EAssertFailure(e);
                }
        }
        
        return newUsageCount;
    }
    
    /* Get the uids of all known client contexts.
     */
    public String[] getAllClientContextUids()
    {
        if (m_ccUsageTable != null)
        {
            // A copy of the keys; uids added or removed later do not show in it.
            String[] uids = new String[m_ccUsageTable.size()];
            (m_ccUsageTable.keySet()).toArray(uids);
            return uids;
        }
        
        return null;
    }

    /* Get the ids of all known event handlers.
     */
    public String[] getAllEventHandlerIDs()
    {
        if (m_clientContextEventHandlerMap != null)
        {
            String[] handlerIds = new String[m_clientContextEventHandlerMap.size()];
            (m_clientContextEventHandlerMap.keySet()).toArray(handlerIds);
            return handlerIds;
        }
        
        return null;
    }
    
    /* Get the known event handlers.
     */
    public IClientContextEventHandler[] getAllEventHandlers()
    {
        if (m_clientContextEventHandlerMap != null)
        {
            // A copy taken on each call; a handler registered after this point is not called for
            // this event.
            IClientContextEventHandler[] handlers = new IClientContextEventHandler[m_clientContextEventHandlerMap.size()];
            (m_clientContextEventHandlerMap.values()).toArray(handlers);
            return handlers;
        }
        
        return null;
    }
    
    /* Return the current usage count of the specified client context.
     * If the client context is not tracked by the tracker, Integer.MIN_VALUE
     * is returned.
     */
    public int getCurrentClientContextUsage(String uid)
    {
        Integer currentUsageCount = (Integer)m_ccUsageTable.get(uid);
        
        if (currentUsageCount == null) {
            // Untracked uids give Integer.MIN_VALUE; tracked uids give 1 or more.
            return Integer.MIN_VALUE;
        }

        return (currentUsageCount.intValue());
    }
    
    /* Increase the usage count of a client context, by its uid.
     */
    public int increaseClientContextUsageCount(String uid)
    {
        int newUsageCount = Integer.MIN_VALUE;
        boolean isCreatedFirstTime = false;

        synchronized  (m_syncObject)
        {
            // get the current usage count;
            Integer currentUsageCount = (Integer)m_ccUsageTable.get(uid);
            // An untracked uid starts from 0, so its first increase stores 1 and fires onCreation
            // rather than onIncrement.
            if (currentUsageCount == null) {
                // first creation of a client context;
                currentUsageCount = new Integer(0);
                isCreatedFirstTime = true;
            }
            
            if (currentUsageCount.intValue() < 0) {
                String s =
                    (currentUsageCount == null) ? "null" :
                         currentUsageCount.toString();
                  throw new EAssertFailure("Usage count for \"" +
                                            uid + "\" was "   +
                                            s             + ".");
            }

            // calculate the new incremented ount;
            newUsageCount = currentUsageCount.intValue();
            // At Integer.MAX_VALUE the sum wraps to Integer.MIN_VALUE and is stored; the next
            // increase or decrease for this uid then throws EAssertFailure.
            newUsageCount = newUsageCount + 1;
            
            // update the map with the new value;
            m_ccUsageTable.put(uid,
                               new Integer(newUsageCount));
        }

        IClientContextEventHandler[] eventHandlers = getAllEventHandlers();
        if (eventHandlers != null && eventHandlers.length > 0) {
            // Each call fires exactly one kind of event to every handler: onCreation for the first
            // use, onIncrement otherwise.
            if (isCreatedFirstTime) {
                for (int i = 0; i < eventHandlers.length; i++)
                    try {
                        if (eventHandlers[i]!=null)
                            eventHandlers[i].onCreation(uid);
                    }
                    catch (Throwable e) {
                        throw new EAssertFailure(e);
                    }
            }
            else {
                for (int i = 0; i < eventHandlers.length; i++)
                    try {
                        if (eventHandlers[i]!=null)
                            eventHandlers[i].onIncrement(uid);
                    }
                    catch (Throwable e) {
                        throw new EAssertFailure(e);
                    }
            }
        }
        
        return newUsageCount;
    }

    /* Does the tracker track the specified client context?
     */
    public boolean isClientContextTracked(String uid)
    {
        if (m_ccUsageTable.containsKey(uid))
        {
            return true;
        }

        return false;
    }
    
    /* Does the tracker contain the specified event handler id?
     */
    public boolean isEventHandlerIdInUse(String id)
    {
        if (m_clientContextEventHandlerMap.containsKey(id))
        {
            return true;
        }

        return false;
    }

    /* Register the specified IClientContextEventHandler
     * with the ClientContextTracker.
     */
    public void registerEventHandler(String                    handlerId,
                                     IClientContextEventHandler handler)
    {
        // A handler with the same id replaces the one registered before, including the default
        // handler.
        m_clientContextEventHandlerMap.put(handlerId, handler);
    }
    
    /* Remove all handlers.
     */ 
    public void removeEventHandlers()
    {
        // This also removes the default handler; no events are sent until a handler is registered
        // again.
        m_clientContextEventHandlerMap.clear();
    }
    
    /* Un-Register the specified IClientContextEventHandler
     * with the ClientContextTracker.
     */
    public void unRegisterEventHandler(String handlerId)
    {
        m_clientContextEventHandlerMap.remove(handlerId);
    }
}
