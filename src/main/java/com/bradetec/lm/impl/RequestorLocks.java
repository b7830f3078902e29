package com.bradetec.lm.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The lock requests of one requestor: every request it holds or waits for, in the order they
 * were made, and the requests it is waiting on, from which the deadlock search takes the
 * requestors it depends on.
 */
class RequestorLocks
{
    private Object m_requestor;

    // requests granted to, converting for or waiting for this requestor
    private LinkedList m_locks = new LinkedList();

    // requests of this requestor that wait, new or converting
    private ArrayList m_waiting = new ArrayList();

    /**
     * Mark of the deadlock search, set and cleared by its caller.
     */
    private boolean m_visited;

    // the requestor this one waits on, on the path of the current cycle search
    RequestorLocks m_cycle;

    RequestorLocks(Object requestor)
    {
        m_requestor = requestor;
    }

    Object getRequestor()
    {
        return m_requestor;
    }

    /**
     * Returns the list itself, not a copy. A caller going through it must hold this object's
     * monitor.
     */
    synchronized LinkedList getLocks()
    {
        return m_locks;
    }

    synchronized int getCount()
    {
        return m_locks.size();
    }

    synchronized void addRequest(LockRequest request)
    {
        m_locks.add(request);
    }

    /**
     * The request is removed from both lists, so a request that ends while waiting leaves no
     * waiting entry behind.
     */
    synchronized void removeRequest(LockRequest request)
    {
        m_locks.remove(request);
        m_waiting.remove(request);
    }

    synchronized void beginWaitRequest(LockRequest request)
    {
        // A request is listed once, however many times its wait begins.
        if (!m_waiting.contains(request))
            m_waiting.add(request);
    }

    synchronized void endWaitRequest(LockRequest request)
    {
        m_waiting.remove(request);
    }

    /**
     * A copy, so that the caller may cancel the requests while it goes through them.
     */
    synchronized ArrayList getWaitingRequests()
    {
        return new ArrayList(m_waiting);
    }

    synchronized void setVisited(boolean visited)
    {
        m_visited = visited;
    }

    /**
     * The pairs <owner, lock> that block the waiting requests of this requestor now.
     */
    Dependencies getDynamicDependencies()
    {
        Dependencies deps = new Dependencies();
        // the Locks are asked outside this monitor, since a Lock calls this object under its own.
        Iterator it = getWaitingRequests().iterator();
        while (it.hasNext())
        {
            LockRequest request = (LockRequest) it.next();
            Lock lock = request.getLock();
            // Each owner that blocks this request is paired with the lock it holds, for the cycle
            // search to follow.
            Iterator owners = lock.getDependencies(request, new ArrayList()).iterator();
            while (owners.hasNext())
                deps.add(owners.next(), lock);
        }
        return deps;
    }

    synchronized void printAllLocks()
    {
        System.out.println("Requestor= " + m_requestor + " countLocks= " + m_locks.size() +
            " countWaiting= " + m_waiting.size());
        Iterator it = m_locks.iterator();
        while (it.hasNext())
            System.out.println("\t" + ((LockRequest) it.next()).toStringAll());
    }
}
