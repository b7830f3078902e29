package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.ITaskScheduler;

import java.util.LinkedList;

/**
 * The container's pool of execution threads. Tasks wait in one queue in arrival order; a task
 * still waiting at its expiration time is dropped. The pool grows up to its maximum while tasks
 * wait, and idle threads above the minimum end after a minute. Each execution thread carries the
 * user and role of the request it runs, for the permission checks.
 */
public final class TaskScheduler implements ITaskScheduler
{
    private static final long IDLE_TIMEOUT = 60000;

    /** The agent's metrics system.threads.PoolWaits and system.threads.CurrentPoolSize. */
    static final IMetricIdentity POOLWAITS_METRIC_ID = MetricsFactory.createMetricIdentity(new String[] { "system", "threads", "PoolWaits" });
    static final IMetricIdentity CURRENTPOOLSIZE_METRIC_ID = MetricsFactory.createMetricIdentity(new String[] { "system", "threads", "CurrentPoolSize" });

    private final IContainer m_container;
    private final LinkedList m_tasks = new LinkedList();
    private int m_minThreads = 0;
    private int m_maxThreads = 50;
    private int m_threads;
    private int m_idleThreads;
    private int m_threadCounter;
    private boolean m_started;
    private boolean m_closed;

    private IMetricsRegistrar m_metricsRegistrar;
    private IStatistic m_poolWaitsStatistic;
    private IStatistic m_currentPoolSizeStatistic;

    public TaskScheduler(IContainer container)
    {
        m_container = container;
    }

    /** The user of the request the current thread runs, or null outside an execution thread. */
    public static String getCurrentUserID()
    {
        Thread thread = Thread.currentThread();
        return thread instanceof ExecutionThread ? ((ExecutionThread)thread).getUserID() : null;
    }

    /** The role of the request the current thread runs, or null outside an execution thread. */
    public static String getCurrentRole()
    {
        Thread thread = Thread.currentThread();
        return thread instanceof ExecutionThread ? ((ExecutionThread)thread).getRole() : null;
    }

    public static boolean isExecutionThread()
    {
        return Thread.currentThread() instanceof ExecutionThread;
    }

    static IMetricInfo[] getMetricsInfo()
    {
        return new IMetricInfo[]
        {
            MetricsFactory.createMetricInfo(POOLWAITS_METRIC_ID, (short)0,
                "Number of times a task had to wait for a pool thread. Evaluated over the last 30 minutes.", null, false, true, false, false, "waits"),
            MetricsFactory.createMetricInfo(CURRENTPOOLSIZE_METRIC_ID, (short)0,
                "The number of threads in the container's pool.", null, false, true, true, false, "threads"),
        };
    }

    synchronized void start()
    {
        m_started = true;
        for (int i = m_threads; i < m_minThreads; i++)
            newThread();
        notifyAll();
    }

    synchronized void close()
    {
        m_closed = true;
        m_tasks.clear();
        notifyAll();
    }

    public void scheduleTask(Runnable task, boolean isRequest)
    {
        scheduleTask(task, isRequest, 0);
    }

    public synchronized void scheduleTask(Runnable task, boolean isRequest, long expirationTime)
    {
        if (m_closed || task == null)
            return;
        m_tasks.addLast(new Object[] { task, new Long(expirationTime) });
        if (m_idleThreads < m_tasks.size())
        {
            if (m_threads < m_maxThreads && m_started)
                newThread();
            else if (m_poolWaitsStatistic != null)
                m_poolWaitsStatistic.updateValue(1);
        }
        notify();
    }

    private void newThread()
    {
        m_threads++;
        ExecutionThread thread = new ExecutionThread("Container task thread " + (++m_threadCounter));
        thread.start();
    }

    /** The next task to run, or null when the thread is to end. */
    private synchronized Runnable nextTask()
    {
        while (true)
        {
            while (!m_closed && (m_tasks.isEmpty() || !m_started))
            {
                m_idleThreads++;
                long start = System.currentTimeMillis();
                try
                {
                    wait(IDLE_TIMEOUT);
                }
                catch (InterruptedException e)
                {
                    m_closed = true;
                }
                finally
                {
                    m_idleThreads--;
                }
                if (m_tasks.isEmpty() && m_threads > m_minThreads && System.currentTimeMillis() - start >= IDLE_TIMEOUT)
                {
                    m_threads--;
                    return null;
                }
            }
            if (m_closed)
            {
                m_threads--;
                return null;
            }
            Object[] entry = (Object[])m_tasks.removeFirst();
            long expiration = ((Long)entry[1]).longValue();
            if (expiration == 0 || expiration > System.currentTimeMillis())
                return (Runnable)entry[0];
        }
    }

    public synchronized int getMaxThreads()
    {
        return m_maxThreads;
    }

    public synchronized int getMinThreads()
    {
        return m_minThreads;
    }

    public synchronized void setMaxThreads(int maxThreads)
    {
        m_maxThreads = Math.max(1, maxThreads);
    }

    public synchronized void setMinThreads(int minThreads)
    {
        m_minThreads = Math.max(0, minThreads);
        if (m_started)
            for (int i = m_threads; i < m_minThreads; i++)
                newThread();
    }

    void initMetrics(IMetricsRegistrar metricsRegistrar)
    {
        m_metricsRegistrar = metricsRegistrar;
        IStatisticProvider[] poolSizeProviders = new IStatisticProvider[]
        {
            new IStatisticProvider()
            {
                public void updateStatistic(ISampledStatistic statistic)
                {
                    synchronized (TaskScheduler.this)
                    {
                        statistic.updateValue(m_threads);
                    }
                }

                public void resetStatistic(ISampledStatistic statistic)
                {
                }
            }
        };
        m_currentPoolSizeStatistic = StatisticsFactory.createStatistic((short)0, false, poolSizeProviders, (short)0);
        m_poolWaitsStatistic = StatisticsFactory.createStatistic((short)2, true, null, (short)1);
    }

    void enableMetrics(IMetricIdentity[] ids)
    {
        for (int i = 0; i < ids.length; i++)
        {
            if (ids[i].equals(POOLWAITS_METRIC_ID))
            {
                m_poolWaitsStatistic.reset();
                m_metricsRegistrar.registerMetric(POOLWAITS_METRIC_ID, m_poolWaitsStatistic);
            }
            else if (ids[i].equals(CURRENTPOOLSIZE_METRIC_ID))
                m_metricsRegistrar.registerMetric(CURRENTPOOLSIZE_METRIC_ID, m_currentPoolSizeStatistic);
        }
    }

    void disableMetrics(IMetricIdentity[] ids)
    {
        for (int i = 0; i < ids.length; i++)
        {
            if (ids[i].equals(POOLWAITS_METRIC_ID))
                m_metricsRegistrar.unregisterMetric(POOLWAITS_METRIC_ID);
            else if (ids[i].equals(CURRENTPOOLSIZE_METRIC_ID))
                m_metricsRegistrar.unregisterMetric(CURRENTPOOLSIZE_METRIC_ID);
        }
    }

    /** A pool thread; it carries the user and role of the request it runs. */
    public final class ExecutionThread extends Thread
    {
        private String m_userID;
        private String m_role;

        ExecutionThread(String name)
        {
            super(name);
            setDaemon(true);
        }

        public String getUserID()
        {
            return m_userID;
        }

        public void setUserID(String userID)
        {
            m_userID = userID;
        }

        public String getRole()
        {
            return m_role;
        }

        public void setRole(String role)
        {
            m_role = role;
        }

        public void run()
        {
            Runnable task;
            while ((task = nextTask()) != null)
            {
                m_userID = null;
                m_role = null;
                try
                {
                    task.run();
                }
                catch (Throwable t)
                {
                    if (!m_container.isClosing())
                        m_container.logMessage(null, "Task failed, trace follows...", t, 1);
                }
                // an interrupt flag the task left set must not reach the pool's wait or the next task
                Thread.interrupted();
            }
        }
    }
}
