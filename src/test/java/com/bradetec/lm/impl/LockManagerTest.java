package com.bradetec.lm.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.lm.DeadlockException;
import com.bradetec.lm.ILockManager;
import com.bradetec.lm.LockTimeoutException;
import java.util.HashMap;
import java.util.concurrent.*;
import org.junit.jupiter.api.Test;

class LockManagerTest {
    /**
     * Public lock modes as the manager takes them; PERMIT is what a downgraded write lock leaves.
     */
    static final int READ = 1, WRITE = 2, PERMIT = 3;

    @Test
    void readersShareAndWriterTimesOutBehindAReader() throws Exception {
        ILockManager lm = new LockManager("db");
        // A timeout of 0 means no waiting: the lock is granted now or LockTimeoutException is
        // thrown.
        lm.lock("r1", READ, 0, "t1", 0, null);
        lm.lock("r1", READ, 0, "t2", 0, null);
        assertEquals(2, lm.getNumGranted("r1"));
        assertTrue(lm.hasLock("r1", "t2", READ));

        long start = System.currentTimeMillis();
        assertThrows(LockTimeoutException.class, () -> lm.lock("r1", WRITE, 200, "t3", 0, null));
        // Allows 50 ms below the 200 ms timeout for timer granularity.
        assertTrue(System.currentTimeMillis() - start >= 150);
        // A waiter that timed out is removed from the queue.
        assertEquals(0, lm.getNumWaiters("r1"));
        assertThrows(LockTimeoutException.class, () -> lm.lock("r1", WRITE, 0, "t3", 0, null));

        lm.unlockAll("t1");
        lm.unlock("r1", "t2");
        // Once every grant is released, the resource and its requestors leave the tables.
        assertEquals(0, lm.getNumLocks());
        assertEquals(0, lm.getNumRequestors());
        lm.lock("r1", WRITE, 0, "t3", 0, null);
        assertEquals(WRITE, lm.getLockMode("r1", "t3"));
    }

    @Test
    void waitingWriterIsGrantedWhenTheReaderLeaves() throws Exception {
        LockManager lm = new LockManager("db");
        lm.lock("r", READ, 0, "reader", 0, null);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            Future<?> writer = pool.submit(() -> { lm.lock("r", WRITE, 5000, "writer", 0, null); return null; });
            // Unlocks only once the writer is really queued; otherwise the test would show an
            // uncontended grant.
            waitFor(() -> lm.getNumWaiters("r") == 1);
            lm.unlock("r", "reader");
            writer.get(5, TimeUnit.SECONDS);
            assertTrue(lm.hasLock("r", "writer", WRITE));
            assertEquals(0, lm.getNumWaiters("r"));
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void twoRequestorsWaitingOnEachOtherEndInOneDeadlock() throws Exception {
        LockManager lm = new LockManager("db");
        lm.lock("a", WRITE, 0, "t1", 0, null);
        lm.lock("b", WRITE, 0, "t2", 0, null);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            // t1 holds a and now waits for b, which t2 holds.
            Future<?> first = pool.submit(() -> { lm.lock("b", WRITE, 5000, "t1", 0, null); return null; });
            waitFor(() -> lm.getNumWaiters("b") == 1);
            // the continuous strategy finds the cycle t2 -> t1 -> t2 at once
            assertThrows(DeadlockException.class, () -> lm.lock("a", WRITE, 5000, "t2", 0, null));
            // The refused request does not stay queued.
            assertEquals(0, lm.getNumWaiters("a"));
            // Releasing t2's lock on b lets t1's waiting request complete.
            lm.unlockAll("t2");
            first.get(5, TimeUnit.SECONDS);
            assertTrue(lm.hasLock("b", "t1", WRITE));
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void periodicSearchPicksAVictimAmongWaiters() throws Exception {
        HashMap params = new HashMap();
        // With the periodic strategy both requests first wait; a later search must pick one of
        // them as the victim.
        params.put("DEADLOCK_STRATEGY", "PERIODIC");
        params.put("DEADLOCK_WAIT", Long.valueOf(100));
        LockManager lm = new LockManager("db", params);
        lm.lock("a", WRITE, 0, "t1", 0, null);
        lm.lock("b", WRITE, 0, "t2", 0, null);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            Future<?> f1 = pool.submit(() -> { lm.lock("b", WRITE, 20000, "t1", 0, null); return null; });
            Future<?> f2 = pool.submit(() -> { lm.lock("a", WRITE, 20000, "t2", 0, null); return null; });
            // The 15 s bound stays under the 20 s lock timeout, so a plain lock timeout cannot
            // pass for a grant.
            int deadlocks = 0;
            for (Future<?> f : new Future<?>[] {f1, f2}) {
                try {
                    f.get(15, TimeUnit.SECONDS);
                } catch (ExecutionException e) {
                    assertInstanceOf(DeadlockException.class, e.getCause());
                    deadlocks++;
                    // the victim gives up what it holds, so the other one goes on
                    lm.unlockAll(f == f1 ? "t1" : "t2");
                }
            }
            // Exactly one victim: breaking one edge is enough to end the cycle.
            assertEquals(1, deadlocks);
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void downgradeLeavesAPermitThatLetsReadersButNotWritersIn() throws Exception {
        LockManager lm = new LockManager("db");
        lm.lock("r", WRITE, 0, "t1", 0, null);
        // The true flag downgrades instead of releasing, leaving t1 a permit.
        lm.unlockAll("t1", true);
        assertEquals(PERMIT, lm.getLockMode("r", "t1"));
        lm.lock("r", READ, 0, "t2", 0, null);
        assertTrue(lm.hasLock("r", "t2", READ));
        // a permit does not block: the writer waits only for the reader
        assertThrows(LockTimeoutException.class, () -> lm.lock("r", WRITE, 0, "t3", 0, null));
        lm.unlockAll("t2");
        // With t2 gone the write is granted, and t1's permit is gone too: its mode reads 0.
        lm.lock("r", WRITE, 0, "t3", 0, null);
        assertEquals(WRITE, lm.getLockMode("r", "t3"));
        assertEquals(0, lm.getLockMode("r", "t1"));
    }

    @Test
    void aPermitHolderDoesNotHaveTheReadLockAnotherRequestorHolds() throws Exception {
        LockManager lm = new LockManager("db");
        lm.lock("r", WRITE, 0, "t1", 0, null);
        lm.unlockAll("t1", true);
        lm.lock("r", READ, 0, "t2", 0, null);
        assertTrue(lm.hasLock("r", "t1", PERMIT));
        // hasLock looks at the requestor's own mode, not at what others hold on the resource.
        assertFalse(lm.hasLock("r", "t1", READ));
    }

    @Test
    void validateAndLockTakesAReadLockOnlyWhereTheRequestorAlreadyHasOne() throws Exception {
        LockManager lm = new LockManager("db");
        assertFalse(lm.validateAndLock("r", READ, "t1"));
        lm.lock("r", WRITE, 0, "t1", 0, null);
        lm.unlockAll("t1", true);
        // A permit is turned into a read lock without waiting.
        assertTrue(lm.validateAndLock("r", READ, "t1"));
        assertEquals(READ, lm.getLockMode("r", "t1"));
        // Only read can be taken this way; asking for write throws an Error, not an exception.
        assertThrows(Error.class, () -> lm.validateAndLock("r", WRITE, "t1"));
        // Mode 7 is not a public mode, and a timeout of -2 is refused.
        assertThrows(IllegalArgumentException.class, () -> lm.lock("r", 7, 0, "t1", 0, null));
        assertThrows(IllegalArgumentException.class, () -> lm.lock("r", READ, -2, "t1", 0, null));
    }

    @Test
    void lockingRulesTables() {
        // RW rules know only read 1 and write 2: readers share, a writer excludes, a downgraded
        // write becomes 0, and 3 is unknown.
        RWLockingRules rw = new RWLockingRules();
        assertTrue(rw.isLockCompatible(1, 1));
        assertFalse(rw.isLockCompatible(1, 2));
        assertFalse(rw.isLockCompatible(2, 1));
        assertEquals(2, rw.getMaxLockMode(1, 2));
        assertEquals(0, rw.getDowngradedMode(2));
        assertFalse(rw.isPermit(2));
        assertThrows(IllegalArgumentException.class, () -> rw.getInternalLockMode(3));

        // CRW adds the permit 3: compatible with read but not write, converted to read on request,
        // and what a read downgrades to.
        CRWLockingRules crw = new CRWLockingRules();
        assertTrue(crw.isLockCompatible(3, 1));
        assertFalse(crw.isLockCompatible(3, 2));
        assertFalse(crw.isLockCompatible(2, 3));
        assertEquals(1, crw.getConvertedLockMode(3, 1));
        assertEquals(3, crw.getDowngradedMode(1));
        assertTrue(crw.isPermit(3));
        assertEquals(3, crw.getInternalLockMode(3));
        assertThrows(IllegalArgumentException.class, () -> crw.getPublicLockMode(4));
    }

    private static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // Polls every 10 ms for up to 5 s, failing the test instead of hanging it.
        long end = System.currentTimeMillis() + 5000;
        while (!cond.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not reached");
            Thread.sleep(10);
        }
    }
}
