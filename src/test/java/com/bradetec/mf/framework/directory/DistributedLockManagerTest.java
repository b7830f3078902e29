package com.bradetec.mf.framework.directory;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DistributedLockManagerTest
{
    @Test
    void leasesAreExclusiveUntilExpiredOrReleased()
        throws Exception
    {
        // Both constructor arguments are null. Leasing and releasing below work on the lock table
        // alone.
        DistributedLockManager locks = new DistributedLockManager(null, null);
        assertTrue(locks.leaseLock("L", "k1", 60000));
        assertFalse(locks.leaseLock("L", "k2", 60000));
        assertTrue(locks.leaseLock("L", "k1", 50));      // renewed by its holder
        locks.releaseLock("L", "k2");                     // not the holder: no effect
        assertFalse(locks.leaseLock("L", "k2", 60000));
        // Sleeps 100 ms, twice the 50 ms lease k1 renewed with, so the lease has expired and k2
        // can take it.
        Thread.sleep(100);
        assertTrue(locks.leaseLock("L", "k2", 60000));    // the lease expired
        locks.releaseLock("L", "k2");
        assertTrue(locks.leaseLock("L", "k3", 60000));
    }
}
