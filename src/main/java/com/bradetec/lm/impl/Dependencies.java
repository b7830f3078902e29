package com.bradetec.lm.impl;

import java.util.ArrayList;

/**
 * The <code>Dependencies</code> class represents an
 * ordered list of dependencies that a requestor has.  Dependencies
 * are pairs of <owner,lock>.  So in essence it represents the lock
 * objects and who owns them for dependencies that a requestor
 * is waiting on.
 */
public final class Dependencies
{
    /**
     * Holds Pair entries in insertion order, so index j of getOwner and index j of getLock always
     * describe the same dependency.
     */
    ArrayList m_list = new ArrayList();

    Dependencies()
    {
        
    }   
    
     int size()
    {
        return m_list.size();
    }

     void add(Object owner, Lock lock)
    {
        m_list.add(new Pair(owner, lock));
    }

     Object getOwner(int idx)
    {
        Pair p = (Pair) m_list.get(idx);
        return p.m_owner;
    }

    Lock getLock(int idx)
    {
        Pair p = (Pair) m_list.get(idx);
        return p.m_lock;
    }
    
    private class Pair
    {
        Object m_owner;
        Lock m_lock;

         Pair(Object owner, Lock lock)
        {
            m_owner = owner;
            m_lock = lock;
        }
    }
}
