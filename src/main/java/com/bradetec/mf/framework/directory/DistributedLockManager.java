package com.bradetec.mf.framework.directory;

import com.bradetec.mf.framework.IFrameworkComponentContext;

import java.util.HashMap;

/**
 * The named locks the directory service leases to clients of the domain: a lock is held under a
 * key for a lease period; during it, only the same key can take it again (renewing the lease);
 * after it, any key can take it.
 */
public final class DistributedLockManager
{
    private final ILogger m_logger;
    private final IFrameworkComponentContext m_context;
    /**
     * Expired leases stay in the map until they are replaced, released or cleared.
     */
    private final HashMap m_locks = new HashMap(); // lock name -> Lease

    private static final class Lease
    {
        final String m_key;
        final long m_expiration;

        Lease(String key, long expiration)
        {
            m_key = key;
            m_expiration = expiration;
        }
    }

    public DistributedLockManager(ILogger logger, IFrameworkComponentContext context)
    {
        m_logger = logger;
        m_context = context;
    }

    /**
     * Leases the lock under the key for the duration (milliseconds).
     * @return false when another key holds an unexpired lease
     */
    public synchronized boolean leaseLock(String lockName, String key, long durationMillis)
    {
        long now = System.currentTimeMillis();
        Lease lease = (Lease)m_locks.get(lockName);
        // The same key may renew before expiry; any key may take over an expired lease.
        if (lease != null && lease.m_expiration > now && !lease.m_key.equals(key))
            return false;
        // Valid while expiration > now. Leased at 1000 for 500 ms, it is free from 1500 on. A
        // duration of 0 or less gives a lease that is already expired.
        m_locks.put(lockName, new Lease(key, now + durationMillis));
        if (m_logger != null)
            m_logger.logDebugMessage(2048, "Lock \"" + lockName + "\" leased to \"" + key + "\" for " + durationMillis + " ms");
        return true;
    }

    /** Releases the lock when it is held under the key. */
    public synchronized void releaseLock(String lockName, String key)
    {
        Lease lease = (Lease)m_locks.get(lockName);
        // A release under another key is ignored without error. A matching key removes the lease
        // even when it has expired.
        if (lease != null && lease.m_key.equals(key))
            m_locks.remove(lockName);
    }

    /** Forgets every lease (the service stops). */
    public synchronized void cleanup()
    {
        m_locks.clear();
    }
}
