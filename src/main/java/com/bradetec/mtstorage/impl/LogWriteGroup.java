/*
 * Groups concurrent log write requests so that one thread writes and syncs for all of them. Each
 * caller of postRequest registers itself in a map as unclaimed (FALSE) and waits up to the wait
 * period. A caller still unclaimed when its wait ends becomes the leader: it marks every unclaimed
 * thread TRUE and receives them as a set, while the members get null. The leader writes outside
 * the monitor, then must call notifyAndRemoveFromGroup, which drops the members and wakes those
 * blocked waiting for removal.
 */
package com.bradetec.mtstorage.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Use this class in order to group requests to write into a log, so that a single SYNCH call is issued
 * for all threads taking part in the request.
 *
 */
final class LogWriteGroup
{
    private HashMap m_requestorList;
    private long m_waitPeriod;
    private static long TEST_THREAD_FREQUENCY[] = {70, 8, 9, 3, 11, 5, 88, 33, 16, 5};

    public static void main(String argv[]) throws Exception
    {
        LogWriteGroup logWriteGroup = new LogWriteGroup(50);
        for (int i = 0; i < TEST_THREAD_FREQUENCY.length; i++) {
            TestRequestor t = new TestRequestor("a" + i, logWriteGroup, TEST_THREAD_FREQUENCY[i]);
            t.start();
        }
    }

    LogWriteGroup(long maxWaitBetweenRegThreadsInGroupInMillis)
    {
        m_requestorList = new HashMap();
        m_waitPeriod = maxWaitBetweenRegThreadsInGroupInMillis;
    }

    /**
     * Registers the current thread as a requestor and waits up to the wait period for other requestors.
     * Use this in this way:
     * HashSet otherThreadInGroup = logWriteGroup.postRequest();
     * if (otherThreadInGroup != null) {
     *      //write data to file
     *      logWriteGroup.notifyAndRemoveFromGroup(otherThreadInGroup);
     * }
     */

    synchronized HashSet postRequest() throws InterruptedException
    {
        HashSet requestGroup = null;
        Thread currentThread = Thread.currentThread();

        // The wait() calls below release the monitor, which lets other threads register during
        // this thread's wait period and join the same group.
        m_requestorList.put(currentThread, Boolean.FALSE);


        long threadEnterWaitPeriodMillis = System.currentTimeMillis();

        long currentWaitPeriod = m_waitPeriod;
        // The remaining time is recomputed after each wakeup, because notifyAll or a spurious
        // wakeup can end a wait early; a wait period of 0 or less skips waiting and makes the
        // caller lead at once.
        while (currentWaitPeriod > 0) {
            wait(currentWaitPeriod);
            Boolean isWoke = (Boolean)m_requestorList.get(currentThread);
            if ((isWoke == null) || (isWoke.booleanValue())) {
                break;
            }
            currentWaitPeriod = m_waitPeriod - (System.currentTimeMillis() - threadEnterWaitPeriodMillis);
        }

        Boolean isCalled = (Boolean)m_requestorList.get(currentThread);

        // Example with a period of 50: A registers at 0 and B at 20. A times out at 50 still FALSE
        // and leads {A, B}. B times out at 70, finds TRUE and blocks until A removes it; if A has
        // already finished, B finds null and returns null at once.
        if (isCalled != null) {
            if (isCalled.booleanValue() == true) {
                while (m_requestorList.containsKey(currentThread)) {
                    wait();
                }
            }
            else {
                requestGroup = getCommitGroup();
            }
        }


        return requestGroup;
    }

    // THIS IS NOT A SYNC METHOD, it is called by postRequest() in a synch manner, take care.
    private HashSet getCommitGroup()
    {
        Iterator i = m_requestorList.keySet().iterator();
        Object t;
        HashSet requestGroup = new HashSet();

        while (i.hasNext()) {
            t = i.next();
            Boolean isCalled = (Boolean)m_requestorList.get(t);
            if (isCalled.booleanValue() == false) {
                requestGroup.add(t);
            }
        }

        // Marking the members TRUE after collecting them keeps them from leading their own group
        // and makes them wait for this leader's removal.
        i = requestGroup.iterator();
        while (i.hasNext()) {
            m_requestorList.put(i.next(), Boolean.TRUE);
        }

        return requestGroup;
    }

    synchronized void notifyAndRemoveFromGroup(HashSet requestGroup)
    {
        Iterator i = requestGroup.iterator();
        while (i.hasNext()) {
            m_requestorList.remove(i.next());
        }
        notifyAll();
    }


    static class TestRequestor extends Thread
    {
        private String m_name;

        private LogWriteGroup m_logWriteGroup;

        private long m_sleepTime;

        private static long startWaitTime = System.currentTimeMillis();

        private static int m_total = 0;

        private static Integer m_lock = new Integer(0);

        TestRequestor(String name, LogWriteGroup logWriteGroup, long sleepTime)
        {
            super(name);

            m_name = name;
            m_logWriteGroup = logWriteGroup;
            m_sleepTime = sleepTime;
        }

        @Override
        public void run()
        {
            try {
                HashSet requestorGroup;
                for (int i = 0; i < 100; i++) {
                    Thread.sleep(m_sleepTime);
                    requestorGroup = m_logWriteGroup.postRequest();

                    if (requestorGroup != null) {
                        // Holding the shared lock serializes the simulated 50 ms writes across
                        // groups and guards m_total; ten threads of 100 requests each reach
                        // exactly 1000, which ends the run.
                        synchronized (m_lock) {
                            // simulate the log write and sync
                            Thread.sleep(50);
                            m_total += requestorGroup.size();
                            System.out.println(m_name + " Wrote to log for set size " + requestorGroup.size() +
                                               " total " + m_total);
                            if (m_total == 1000) {
                                long endWaitTime = System.currentTimeMillis();
                                System.out.println("total time " + ((endWaitTime - startWaitTime) / 1000));
                                System.exit(0);
                            }
                        }
                        m_logWriteGroup.notifyAndRemoveFromGroup(requestorGroup);
                    }
                }
            }
            catch(Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
