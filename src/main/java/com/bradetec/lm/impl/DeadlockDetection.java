package com.bradetec.lm.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

public class DeadlockDetection implements Runnable
{
    /**
     * Set once per class load from the _PSETraceLocking system property; it enables the cycle
     * trace printed by saveCycle.
     */
    private static boolean TRACE_LOCKING;
    LockManager             m_lm;
    Thread                  m_ddThread; //deadlock search thread
    boolean                 m_doDeadlockSearch;
    /**
     * Counts started search threads; used only to name each thread and in debug output.
     */
    int                     m_ct;
    boolean                 DEBUG = false;
    Random                  m_rand;


    static
    {
        String tl = System.getProperty("_PSETraceLocking");
        
        if (tl != null && tl.equalsIgnoreCase("true"))
        {
            TRACE_LOCKING = true;
        }
    }

    public DeadlockDetection(LockManager lm)
    {
            m_lm = lm;
            // A single Random is shared by every search thread this instance starts.
            m_rand = new Random(System.currentTimeMillis());//use same random object for all search threads
    }

    /**
     * At most one search thread runs at a time. If one is already running, the flag asks it to run
     * one more full search before it exits.
     */
    synchronized void startDeadLockSearch()
    {
        if (m_ddThread == null)
        {
            //start a new thread for the deadlock search
            m_ct = m_ct + 1;
            // A daemon thread, so a search in progress never keeps the JVM alive.
            m_ddThread = new Thread(this, "DeadLock Search " + m_ct);
            m_ddThread.setDaemon(true);
            m_ddThread.start();
        }
        else// (an existing deadlock thread is running)
        {
            //if lock manager has anything to wake up, then do another search
            //after the current search is complete
            m_doDeadlockSearch = true;
        }
    }
    
    synchronized void stopDeadLockSearch()
    {
        m_ddThread = null;
    }

    /**
     * Perform depth-first search looking for a cycle starting
     * with a Lock Requestor denoted by the input parameter locks
     */
    ArrayList findCycles(RequestorLocks locks,
                         boolean searchAll)
    {
        HashMap visited = new HashMap();
        //List of ArrayLists; each ArrayList denotes a cycle.
        ArrayList cycles = new ArrayList();

        try
        {
            if (locks != null)
            {
                if (DEBUG)
                    debug("Starting cycle search: " + "Lockrequestor= " +
                        locks.getRequestor());
                findCycles(locks, false, cycles, visited, new ArrayList());
            }
        }
        finally
        {
            // clear visited flags
            Iterator it = visited.values().iterator();

            while (it.hasNext())
            {
                RequestorLocks rls = (RequestorLocks) it.next();

                rls.setVisited(false);
            }
        }

        // locks is dereferenced here even when it may be null, and this runs only when DEBUG is
        // on.
        if (DEBUG)
            debug("Completed cycle search: " + "Lockrequestor= " +
                locks.getRequestor() + " cycles= " + cycles.size());

        return cycles;
    }

    /**
     * Depth-first search over wait-for edges. m_cycle links each requestor on the current path to
     * the owner it is waiting on, and it is reset to null on backtrack. An owner whose m_cycle is
     * already set is on the current path, which means a cycle has been found.
     */
    void findCycles(RequestorLocks locks,
                    boolean searchAll,
                    ArrayList cycles,
                    HashMap visited,
                    ArrayList path)
    {
        Object lockrequestor = locks.getRequestor();
        
        // if not search all, then done when first cycle found.
        if (cycles.size() > 0 && !searchAll)
        {
            return;
        }

        Dependencies deps = locks.getDynamicDependencies();
        visited.put(lockrequestor, locks);

        for (int j = 0; j < deps.size(); j++)
        {
            Object ownerondep = deps.getOwner(j);

            RequestorLocks rlockowner = m_lm.getRequestorLocks(ownerondep);
          
            // If no RequestorLocks object for this owner, then this transaction
            // has no locks, therefore, no cycle.
            if (rlockowner != null)
            {
                locks.m_cycle = rlockowner;
                // add the lock on the edge
                path.add(deps.getLock(j));

                // Has a cycle been detected?
                if (rlockowner.m_cycle != null)
                {
                    //save the cycle
                    ArrayList cycle = saveCycle(rlockowner.m_cycle, path);
                    // Only the list reference held by this frame is replaced; callers still hold
                    // the old path list.
                    path = new ArrayList(); // reset the path list for the next cycle
                    cycles.add(cycle);

                    if (DEBUG)
                        printCycle(cycle);
                }
                // If rlockowner has not been visited in this iteration
                // then continue to search for a cycle
                else if (visited.get(ownerondep) == null)
                {
                    findCycles(rlockowner, searchAll, cycles, visited, path);
                }

                locks.m_cycle = null;
            }
        }
    }

    /**
     * Given a RequestorLocks object in the Cycle cycle, create
     * a copy of the cycle and return as an ArrayList, containing
     * lock requestors.
     */
    private ArrayList saveCycle(
            RequestorLocks cycle,
            ArrayList locksOnPath) 
    {
        ArrayList retval = new ArrayList();
        RequestorLocks cyclestart = cycle;
        RequestorLocks r = cyclestart;

        retval.add(r.getRequestor()); // include the start

        r = cyclestart.m_cycle;

        while (r != null)
        {
            retval.add(r.getRequestor());

            if (r == cyclestart)
            {
                break;
            }

            r = r.m_cycle;
        }

        if (TRACE_LOCKING)
        {
            System.err.println("\n\t**** Deadlock cycle found. Cycle lock trace:");  
            
            for (int i = 0; i < locksOnPath.size(); i++) 
            {
                // The modulo wraps the pairs around the cycle, so each lock on the path is
                // reported between the two requestors next to it.
                int i1 = i % retval.size();
                int i2 = (i+1) % retval.size();

                System.err.println("\t\tTransaction " + retval.get(i2) +
                                   " is waiting for transaction " + retval.get(i1) +
                                    " on " + locksOnPath.get(i));
            }
        }

        return retval;
    }

    /**
     * Select victims to break cycles randomly
     * It could be easily extended to support transaction age, priority, etc.
     * Implementation is as follows
     * Loop over each cycle, and then in the cycle, loop over each requestor.
     * If find that we have already selected a victim from this cycle, then this
     * cycle is also solved, so move to next cycle.
     * Otherwise, we have a cycle with no already selected victims, so select
     * a new victim randomly and make note of it for future cycles.
     */
    private int selectDeadLockVictimRandom(ArrayList cycles)
    {
        Object requestor;
        if (DEBUG)
            debug("selectDeadLockVictimRandom; numcycles= " + cycles.size());

        // select each victim randomly if victim has not been selected for
        // another cycle
        Iterator it = cycles.iterator();
        ArrayList victims = new ArrayList();

        while (it.hasNext()) // loop over cycles
        {
            Object vic = null;
            ArrayList cycle = (ArrayList) it.next();

            Iterator ic = cycle.iterator();

            while (ic.hasNext()) // loop over each requestor in cycle
            {
                requestor = ic.next();

                // If a victim already picked for an earlier cycle also sits in this cycle,
                // cancelling it breaks this cycle too, so no new victim is needed.
                if (victims.contains(requestor))
                {
                    vic = requestor;
                    break;
                }
            }

            if (vic == null)
            {
                int cyclesize = cycle.size();
                // nextInt excludes cyclesize-1, the last entry, which repeats the start, so the
                // choice is spread evenly over the distinct members. nextInt throws if the cycle
                // has only one entry.
                int idx = m_rand.nextInt(cyclesize - 1);
                vic = cycle.get(idx);
                victims.add(vic);

                if (DEBUG)
                    debug("selectDeadLockVictimRandom; selected Random Victim " +
                        vic);
            }
        }

       
        if (DEBUG)
        {
            debug("selectDeadLockVictimRandom; numVictims= " + victims.size());
        }

        Iterator itvic = victims.iterator();

        while (itvic.hasNext())
        {
            Object vic = itvic.next();

            if (DEBUG)
            {
                debug("Canceling waiting req for " + vic);
            }
            m_lm.cancelAllWaitingReq(vic);
        }

        return victims.size();
    }

    /**
     * Always pick the first element in cycle arraylist as the VICTIM
     */
    private int selectDeadLockVictimFirst(ArrayList cycles)
    {
        Object requestor;
        if (DEBUG)
            debug("selectDeadLockVictimFirst; numcycles= " + cycles.size());

        // select the first requestor of each cycle as victim if no victim
        // has been selected from that cycle yet
        Iterator it = cycles.iterator();
        ArrayList victims = new ArrayList();

        while (it.hasNext()) // loop over cycles
        {
            Object vic = null;
            ArrayList cycle = (ArrayList) it.next();

            Iterator ic = cycle.iterator();

            while (ic.hasNext()) // loop over each requestor in cycle
            {
                requestor = ic.next();

                if (victims.contains(requestor))
                {
                    vic = requestor;
                    break;
                }
            }

            if (vic == null)
            {
                vic = cycle.get(0);
                victims.add(vic);

                if (DEBUG)
                    debug("selectDeadLockVictimFirst; selected Random Victim " +
                        vic);
            }
        }

        if (DEBUG)
        {
            debug("selectDeadLockVictimFirst; numVictims= " + victims.size());
        }

        Iterator itvic = victims.iterator();

        while (itvic.hasNext())
        {
            Object vic = itvic.next();

            if (DEBUG)
            {
                debug("Canceling waiting req for " + vic);
            }
            m_lm.cancelAllWaitingReq(vic);
        }

        return victims.size();
    }

    /**
     * Picks a single victim: the requestor that appears in the most cycles. Ties go to whichever
     * key the HashMap iterates first. It returns 1 even though only one of several cycles may be
     * broken, and the run loop then searches again.
     */
    private int selectDeadLockVictimMostCycles(ArrayList cycles)
    {
        if (DEBUG)
        {
            debug("selectDeadLockVictimMostCycles; numcycles= " + cycles.size());
        }
       
        if (cycles.size()==0) return 0;
        
        Iterator it = cycles.iterator();
        
        HashMap cycleTable = new HashMap(); // key= requestor; value = count of cycles;
        
        while (it.hasNext())
        {
            Object requestor;
            ArrayList cycle = (ArrayList) it.next();
            Iterator ic = cycle.iterator();
            boolean first = true;
           
            while (ic.hasNext()) // loop over each requestor in cycle
            {
            	requestor = ic.next();
               
            	// Skipping the first entry means each requestor is counted once per cycle, because
            	// the start requestor also appears again as the last entry.
            	if (first)
            	{
            		// ignore first requestor in cycle since it is not
            		// blocking on resource held by second requestor in cycle
            	    first = false;
            	}
            	else
            	{
            	    Integer i = (Integer) cycleTable.get(requestor);
            	    
            	    if (i == null)
            	    {
            	        cycleTable.put(requestor, new Integer(1));
            	    }
            	    else
            	    {
            	        cycleTable.put(requestor, new Integer(i.intValue() + 1));
            	    }
            	}
            }
        }
        
        Object victim = null;
        int numCycles = 0;
        
        Iterator itreq = cycleTable.keySet().iterator();
        
        while (itreq.hasNext())
        {
            Object req = itreq.next();
            Integer count = (Integer)cycleTable.get(req);
           
            if (DEBUG)
            {
            	debug("selectDeadLockVictimMostCycles; CycleCount: requestor= " + req + 
            		  			" cycles= " + count);
            } 
           
            if (count.intValue() > numCycles)
            {
                victim = req;
                numCycles = count.intValue();
            }
        }
       
        if (DEBUG)
        {
            debug("selectDeadLockVictimMostCycles; selected victim: holder= " + victim + " numcycles= " + numCycles);
        }

        m_lm.cancelAllWaitingReq(victim);
        
        return 1;
    }
    
    public void printCycle(ArrayList cycle)
    {
        StringBuffer sb = new StringBuffer();
        Object r;
        Iterator it;

        sb.append("Cycle: ");
        it = cycle.iterator();

        if (it.hasNext())
            sb.append(it.next().toString());

        while (it.hasNext())
        {
            r = it.next();
            sb.append(" -> " + r.toString());
        }

        debug(sb.toString());
    }

    void printDependencies(Object requestor, ArrayList deps)
    {
        StringBuffer sb = new StringBuffer();

        sb.append("Dependencies: requestor= " + requestor + " ct= " + deps.size() +
            " dep: ");

        Iterator it = deps.iterator();

        if (it.hasNext())
        {
            Object obj = it.next();
            sb.append(obj.toString());
        }

        while (it.hasNext())
        {
            Object nextobj = it.next();
            sb.append(", " + nextobj.toString());
        }

        debug(sb.toString());
    }

    private void debug(String s)
    {
        System.out.println(s);
    }

    /** Main Deadlock Search Thread runs until there are no chances that
     * a transaction will eventually get a lock; i.e. until all transactions
     * are either rolled back or committed.
     */
    public void run()
    {
        boolean done = false;
        int ct = m_ct;

        if (DEBUG)
            debug("****Thread Starting; ct= " + ct);

        int iterations;

        while (!done && !Thread.interrupted()) //main loop
        {
            if (DEBUG)
                debug("****Deadlock Search starting " + new Date());

            boolean endOfSearch = false;
            iterations = 0;

            while (!endOfSearch) // repeat until cycle search finds no victim
            {
                // search for cycles and if cycle found, choose victim
                // to pick and cancel the waiting request.
                int deadlockCount = findAndResolveDeadlocks();
                ++iterations;

                if (deadlockCount == 0)
                {
                    endOfSearch = true;
                }

                // pause between searches
                    try
                    {
                        Thread.currentThread().sleep(2000);
                    }
                    catch (InterruptedException iex)
                    {
                       // Restores the interrupt status so the outer loop condition sees it and the
                       // thread stops.
                       Thread.currentThread().interrupt();
                       break;
                    }
            }

            if (DEBUG)
                debug("*****Deadlock search terminated; iterations= " + iterations);

            //  All transactions are either "done and committed" or are waiting; 
            // therefore, lock manager must wake up a waiter if there is one.

            synchronized (this)
            {
                if (m_doDeadlockSearch)
                {
                    m_doDeadlockSearch = false;
                }
                else
                {
                    // no need to repeat the whole deadlock search thread
                    // set the deadlockThread to null to indicate no thread
                    // is running for deadlock searches
                    m_ddThread = null;
                    done = true;
                }
            }
        }

        if (DEBUG)
            debug("*****Run: Deadlock Thread exiting; ct= " + ct);
    }
    
    /** Search for deadlocks and if found, resolve them.
     * 
     * @return number of victims selected
     */
    private int findAndResolveDeadlocks()
    {
    	// The visited flags set on RequestorLocks by findCycles are never reset in this method,
    	// unlike in the public findCycles.
    	HashMap visited = new HashMap();
    	ArrayList cycles = new ArrayList();

    	Object[] requestors = this.m_lm.getLockRequestors();

    	for (int i = 0; i < requestors.length; i++)
    	{
    		Object holder = requestors[i];

    		RequestorLocks rl = this.m_lm.getRequestorLocks(holder);

    		// skip requestors already visited during this search
    		if (rl != null)
    		{
    			if (visited.get(holder) == null)
    			{
    				findCycles(rl, true, cycles, visited, new ArrayList());
    			}
    		}
    	}

    	int cyclesFound = 0;

    	// found deadlocks
    	if (cycles.size() > 0)
    	{
    		if (DEBUG)
    			debug("DeadlockDetection: found " + cycles.size() + " cycles ");

    		cyclesFound = selectDeadLockVictimMostCycles(cycles);
    	}
    	else
    	{
    		if (DEBUG)
    			debug("DeadlockDetection: No cycles found");
    	}
        
        return cyclesFound;
    }

}
