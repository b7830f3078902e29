package progress.message.broker;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;

class DisconnectTimerManager extends DebugObject
{
    private LongHashTable<DisconnectTimer> m_timers; 
    private AgentRegistrar m_reg;
    
    DisconnectTimerManager(AgentRegistrar reg)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "DisconnectTimerManager" : null);
        m_timers = new LongHashTable<DisconnectTimer>();
        m_reg = reg;   
    }
    
    /**
     * Adds the client to the timer with the given id, creating the timer if needed.
     * A newly created timer is registered with the watch dog thread, which expires
     * it by calling timeOutExpired.
     * 
     * @param timerid the id of the timer
     * @param cid the client id to attach to the timer
     * @param timeout the expiration time of the timer
     * @param sync passed on to the clients when the timer expires
     */
    public void register(long timerid, long cid, long timeout, boolean sync)
    {
        DisconnectTimer timer = null;
        boolean newtimer = false;
        // Lookup, creation and watch dog registration happen under one lock so two registrations
        // for the same id can never create two timers.
        synchronized (m_timers)
        {
            timer = m_timers.get(timerid);
            if (timer == null)
            {
                newtimer = true;
                // The timeout and sync given on the first registration win; later calls for the
                // same id ignore their values.
                timer = new DisconnectTimer(m_reg, timerid, timeout, sync);
                m_timers.put(timerid, timer);
            }

            if (DEBUG)
                debug("register " + timerid +
                      " client:" + cid +
                      " first:" + newtimer);

            // The client is added before the watch dog sees the timer, so an early expiry still
            // finds it.
            timer.addClientContext(cid);

            if (newtimer)
                m_reg.getWatchDogThread().register(timer);
        }
    }
    
    /**
     * Detaches a client from the timer with the given id.
     * @param timerid the id of the timer
     * @param cid the client id to detach
     * @return true if the client was the last one attached to the timer, false otherwise
     * or if there is no such timer.
     */
    public boolean unregister(long timerid, long cid)
    {
        DisconnectTimer timer = null;
        boolean lastman = false;
        
        synchronized (m_timers)
        {
            timer = m_timers.get(timerid);
            if (timer == null)
                return false; // possibly a second CN cid disconnect
            
            // True only when this removal emptied the timer. The timer stays in m_timers; callers
            // must clear or cancel it separately.
            lastman = timer.removeClientContext(cid);
        }
        
        if (DEBUG)
            debug("unregistered " + timerid +
                  " client:" + cid +
                  " last:" + lastman);

        return lastman;
    }

    public void cancelTimer(long timerid)
    {
        if (DEBUG)
            debug("cancelTimer " + timerid);

        DisconnectTimer timer = null;
        synchronized (m_timers)
        {
            // Removes the timer and wakes threads blocked in waitForTimerExec.
            timer = m_timers.remove(timerid);
            if (timer != null)
                m_reg.getWatchDogThread().unregister(timer);
            m_timers.notifyAll();
        }
    }
    
    /*
     * This helper method was introdued to avoid calling outOfTime method of the client
     * context class without holding the timer lock of the DisconnectTimerManager thus
     * disabling the possibility of introducing a potential deadlock
     */ 
    
    public boolean outOfTime(long timerid)
    {
        DisconnectTimer timer = null;
        boolean ret;
        
        synchronized (m_timers)
        {                
            timer = m_timers.get(timerid);
            
            // A missing timer counts as out of time, so callers treat an already finished or
            // cancelled timer as expired.
            if (timer == null)
                ret = true;
            else
                ret = timer.getExpirationTime() <= System.currentTimeMillis();
    
        }
        return ret;
    }

    /**
     * Unregisters the timer with the given id from the watch dog thread.
     * @param timerid
     * @return the result of the watch dog unregister, or true if there is no such timer
     */    
    public boolean cancel(long timerid)
    {
        if (DEBUG)
            debug("cancel " + timerid);
        
        DisconnectTimer timer = null;
        
        synchronized (m_timers)
        {                
            timer = m_timers.get(timerid);
            
            if (timer != null)
                return m_reg.getWatchDogThread().unregister(timer);
            else
                return true;
        }
    }
	
    public void waitForTimerExec(long timerid) throws InterruptedException
    {
        if (DEBUG)
            debug("waitForTimerExec " + timerid);

        synchronized (m_timers)
        {
            // Waits until the timer is removed from m_timers, which happens when timeOutExpired
            // finishes or clear is called. Waiting on an unknown id returns at once.
            while (m_timers.get(timerid) != null)
                m_timers.wait();
        }
    }

    public void disconnect(long timerid)
    {
        if (DEBUG)
            debug("disconnect " + timerid);

        DisconnectTimer timer = null;
        
        synchronized (m_timers)
        {
            // The lookup is done under the lock, but the expiry runs outside it, because
            // timeOutExpired itself takes the m_timers lock and calls into clients.
            timer = m_timers.get(timerid);
        }
        
        try
        {
            if (timer != null)
                timer.timeOutExpired();
        }
        catch(InterruptedException ex)
        {
            throw new EAssertFailure("Interrupted in DisconnectTimer");
        }
    }
    
    /**
     * Removes the timer with the given id and wakes up threads waiting for it.
     * @param timerid
     */              
    public void clear(long timerid)
    {
        removeTimer(timerid);
    }
    /**
     * Remove a disconnect timer from the collection and notifies all threads waiting 
     * for all attached threads exit.
     */
    private void removeTimer(long timerid)
    {
        if (DEBUG)
            debug("removeTimer " + timerid);

        synchronized (m_timers)
        {
            m_timers.remove(timerid);
            // Wakes threads blocked in waitForTimerExec.
            m_timers.notifyAll();
        }  
    }

    /**
     * A timer shared by a root client and its dependent clients; when it expires
     * all of them are told that their reconnect time is over.
     */
    public class DisconnectTimer extends DebugObject implements IMonitoredObject
    {
        private final AgentRegistrar   m_reg;
        private final long m_id;
        private final boolean m_sync;
        private final long m_timeout;
        
        /**
         * The flag is TRUE when a client was added after the last snapshot and FALSE once a
         * snapshot has picked it up; timeOutExpired uses this to tell re-added clients from ones
         * it has already handled.
         */
        private Map<Long,Boolean> m_dependents; // [long]id -> [boolean]oldDependent

        DisconnectTimer (AgentRegistrar reg, long id, long timeout, boolean sync)
        {
            super(DebugState.GLOBAL_DEBUG_ON ? "DisconnectTimer (" + id + ")" : null);
            
            m_dependents = new LinkedHashMap<Long,Boolean>();
            
            m_reg = reg;
            m_id = id;
            m_timeout = timeout;
            m_sync = sync;
        }

        void addClientContext (long id)
        {
            if(DEBUG)
                debug("addClientContext " + id);

            synchronized (m_dependents)
            {
                // Re-adding an existing id resets its flag to TRUE, which makes a running expiry
                // loop repeat for it.
                m_dependents.put(Long.valueOf(id), Boolean.TRUE);
            }
        }
        
        boolean removeClientContext(long id)
        {
            if (DEBUG)
                debug("removeClientContext " + id);

            boolean lastRemoved;
            synchronized(m_dependents)
            {
                int before = m_dependents.size();
                m_dependents.remove(Long.valueOf(id));
                int after = m_dependents.size();
                // True only when this call removed the last entry; removing an absent id or
                // leaving others returns false.
                lastRemoved = before == 1 && after == 0;
            }
            
            return lastRemoved;
        }
        
        /*
         * @see progress.message.broker.IMonitoredObject#getExpirationTime()
         */
        public long getExpirationTime()
        {
            return m_timeout;
        }

        /*
         * @see progress.message.broker.IMonitoredObject#timeOutExpired()
         */
        public void timeOutExpired() throws InterruptedException
        {
            int loopCount = 0;
            // Instead of calling the reconnectTimeOutExpired() while holding the 
            // m_dependents monitor of the timer object locked, create a local copy
            // of the Dependents collection. 
            //
            if(DEBUG || checkDebugFlags(64))
                debug("postponed disconnect period of " + m_timeout + " ms expired for CID " + m_id);
            
            // The loop repeats until no dependents remain, so clients added while it runs are
            // still handled.
            while(true) // we will be removed from m_timers when done
            {
                loopCount++;
                IClientContext cc = null;
                List<Long> dependentsCopy;
                synchronized(m_dependents)
                {
                    dependentsCopy = new LinkedList<Long>();
                    for(Long idElem : m_dependents.keySet())
                    {
                        // Marking every snapshot entry FALSE lets a later add be seen as a
                        // re-insert.
                        m_dependents.put(idElem, Boolean.FALSE);
                        dependentsCopy.add(idElem);
                    }
                }

                // The root client is handled before its dependents.
                if(dependentsCopy.contains(m_id))
                {
                    // try first to disconnect root-client (the one that created the timer)
                    try
                    {
                        cc = m_reg.getClient(m_id);
                        if(DEBUG)
                            debug("calling  reconnectTimeOutExpired on " + cc.getAppid());
                        cc.reconnectTimeOutExpired(m_sync);
                    } 
                    catch(EClientNotRegistered ecnr)
                    {
                        if(DEBUG)
                            debug("root client not registered "+ m_id);
                    }
                } // if contains

                for(long id : dependentsCopy)
                {
                    if(id == m_id) continue; // we already did this

                    try
                    {
                        cc = m_reg.getClient(id);
                        if(DEBUG)
                            debug("calling reconnectTimeOutExpired on " + cc.getAppid());
                        cc.reconnectTimeOutExpired(m_sync);
                    }
                    catch(EClientNotRegistered ecnr)
                    {
                        // probably this cid has been disconnected
                    }
                }     

                synchronized(m_dependents)
                {
                    for(Long idElem: dependentsCopy)
                    {
                        Boolean isNew= m_dependents.get(idElem);
                        if(isNew == null)
                        {
                            if(DEBUG || checkDebugFlags(64))debug("dependent " + idElem + " no longer present");
                            continue;
                        }
                        if(isNew.equals(Boolean.TRUE))
                        {
                            if(DEBUG || checkDebugFlags(64))debug("dependent " + idElem + " re-inserted");
                            continue;
                        }
                        // Only entries still FALSE, meaning handled and not re-added, are dropped;
                        // re-added ones stay for the next pass.
                        m_dependents.remove(idElem);
                    } // for               
                }
                
                // the removal is done while holding the m_timers lock
                synchronized (m_timers)
                {
                	synchronized(m_dependents)
                	{
                		// dependents may have been re-inserted in the meantime
                        if(m_dependents.isEmpty())
                        {
                        	removeTimer(m_id);
                        	break;
                        }
                        else if(DEBUG || checkDebugFlags(64))
                        		debug("m_dependents not yet empty, size " + 
                        				m_dependents.size() +
                        				", iteration " + loopCount);
                	}
                }
            } //while
        }
    }


    private void dump()
    {
        System.out.println(m_timers);
    }
}
