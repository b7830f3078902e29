package com.bradetec.sdf.threads;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/***
 *  Thread CPU stats helper class.
 *
 *  The class just stores the total CPU usage of a thread and provides a way
 *  of computing the amount and percentage of CPU usage within a period of time.
 */
public class ThreadCPUStats
{
    public class StatEntry implements Comparable<StatEntry>
    {
        private long m_threadId;

        private long m_time;    //  time when the stat was collected

        private long m_totalUsage;

        private long m_usageLastPeriod;

        private long m_percentLastPeriod; // this will be flat percentage * 10,000

        StatEntry(long threadId, long totalCPUusage)
        {
            m_usageLastPeriod = -1;
            // These are sentinels until computeUsageInLastPeriod runs: usage is -1, percent reads
            // back as -100, and such entries sort below every computed one.
            m_percentLastPeriod = -1000000;
            m_time = System.currentTimeMillis();
            m_threadId = threadId;
            m_totalUsage = totalCPUusage;
        }

        public void computeUsageInLastPeriod(StatEntry startTimeStat)
        {
            m_usageLastPeriod = m_totalUsage - startTimeStat.m_totalUsage;

            long usageTimeMS = m_time - startTimeStat.m_time;

            // The usage delta is divided by elapsed milliseconds. For example, 5000 over 10 ms
            // stores 500, which reads back as 0.05. No elapsed time gives 0.
            m_percentLastPeriod = (usageTimeMS <= 0) ? 0 : m_usageLastPeriod / usageTimeMS;

            // A drop in total usage would give a negative value, so it is clamped to 0.
            m_percentLastPeriod = (m_percentLastPeriod < 0) ? 0 : m_percentLastPeriod;
        }

        public long getThreadId()
        {
            return m_threadId;
        }

        /**
         * Return the time the stat was collected.
         */
        public long getTime()
        {
            return m_time;
        }

        /**
         * Return the total CPU usage for the thread (this is NOT the current
         * usage amount, this is usage since an arbitrary start time).
         */
        public long getTotalUsage()
        {
            return m_totalUsage;
        }

        /**
         * Return the CPU usage since the last time the stat was collected.
         */
        public long getUsageInLastPeriod()
        {
            return m_usageLastPeriod;
        }

        /**
         * Return the percent the CPU was used (out of 100) since the last
         * time stats were collected (i.e. during the last period).
         */
        public float getPercentInLastPeriod()
        {
            return ((float)m_percentLastPeriod) / 10000;
        }

        /**
         * Orders by stored percent, ascending, so different threads with equal percent compare as
         * 0.
         */
        public int compareTo(StatEntry otherStatEntry)
        {
            if (m_percentLastPeriod == otherStatEntry.m_percentLastPeriod)
            {
                return 0;
            }
            else if (m_percentLastPeriod > otherStatEntry.m_percentLastPeriod)
            {
                return +1;
            }
            else
            {
                return -1;
            }
        }

    }

    /**
     * Map of Thread IDs to StatEntry's.
     */
    private Map<Long, StatEntry> m_stats;

    public ThreadCPUStats(int initialCapacity)
    {
        m_stats = new HashMap<Long, StatEntry>(initialCapacity);
    }

    public void addStat(long threadId, long totalCPUtime)
    {
        // Replaces any earlier entry for the same thread, timestamped now.
        m_stats.put(threadId, new StatEntry(threadId, totalCPUtime));
    }

    public StatEntry getStat(long threadId)
    {
        return m_stats.get(threadId);
    }

    public Collection<StatEntry> getAllStats()
    {
        // This is a live view of the map, in no set order.
        return m_stats.values();
    }
}
