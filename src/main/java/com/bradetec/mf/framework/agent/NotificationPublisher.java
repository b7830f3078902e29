package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mf.framework.INotificationPublisher;
import com.bradetec.mf.mgmtapi.runtime.IAgentProxy;
import com.bradetec.mx.util.FIFO;

/**
 * Single daemon thread that drains a bounded FIFO of notification tasks. When the queue is full it
 * drops the oldest task and logs at the 50%/75% fill levels and on drops.
 */
public class NotificationPublisher extends Thread implements INotificationPublisher
{
	private static final int DROPPED_NOTIFICATION_LOGGING_THRESHOLD = 500;
	
	private ContainerImpl m_container = null;
	private FIFO m_notificationTasks = null;
	private int m_queueSize;

	private int m_25PercentThreshold;
	private int m_50PercentThreshold;
	private boolean m_50PercentThresholdBreachLogged = false;
	private int m_75PercentThreshold;
	private boolean m_75PercentThresholdBreachLogged = false;
	private int m_droppedSinceLastLogged = 0;
	private boolean m_initialDropLogged = false;
	
	private IMetricsRegistrar m_metricsRegistrar;
	private IStatistic m_awaitingDispatchStatistic;
	private IStatistic m_maxAwaitingDispatchStatistic;
	private IStatistic m_droppedStatistic;
	private boolean m_isClosing = false;
	
	NotificationPublisher(ContainerImpl container)
	{
		super("Management Notification Publisher Thread");
		setDaemon(true);
		m_container = container;
		m_notificationTasks = new FIFO();
		// Default limit of 100000 tasks. A value of 0 in setQueueSize turns the limit off.
		setQueueSize(100000);
	}	
	
	void close()
	{
		if (!m_container.isClosing())
		{
			// this method should only be invoked on container close
			throw new RuntimeException("Connot close publisher unless container is closing!");
		}
		
		synchronized (m_notificationTasks)
		{
			// The flag is set under the queue lock and followed by notify, so a run() waiting on
			// an empty queue wakes up and exits.
			m_isClosing = true;
			m_notificationTasks.notify();
		}
	}


	void setQueueSize(int newQueueSize)
	{
		// Any negative size falls back to the same default of 100000.
		if (newQueueSize < 0)
		{
			// Negative values fall back to the default queue size
			newQueueSize = 100000;
		}

		if (newQueueSize == 0)
		{
			// Special case to turn off the feature
			m_50PercentThreshold = 0;
			m_50PercentThresholdBreachLogged = false;
			m_75PercentThreshold = 0;
			m_75PercentThresholdBreachLogged = false;
		}
		else
		{
			// Pre-calculate some thresholds for logging warnings
			m_50PercentThreshold = newQueueSize >> 1;  // the >> will truncate the value
			m_25PercentThreshold = m_50PercentThreshold >> 1;  // the >> will truncate the value
			m_75PercentThreshold = m_50PercentThreshold + m_25PercentThreshold;

			// Cache the results if any
			boolean log50PercentThresholdBreached = false;
			boolean log75PercentThresholdBreached = false;
			
			synchronized (m_notificationTasks) 
			{
				// Check the queue size to see if we need to log about a threshold breach
				
				int currentSize = m_notificationTasks.size();
			
				// We always log/accounting against the highest threshold only
				if (currentSize > m_75PercentThreshold && !m_75PercentThresholdBreachLogged)
				{
					log75PercentThresholdBreached = true;
					m_50PercentThresholdBreachLogged = true;  // when 75% is breached, so is 50%
					m_75PercentThresholdBreachLogged = true;
				}
				else if (currentSize > m_50PercentThreshold && !m_50PercentThresholdBreachLogged)
				{
					log50PercentThresholdBreached = true;
					m_50PercentThresholdBreachLogged = true;
				}
			}
			
			// See if we should log the results
			if (log50PercentThresholdBreached)
			{
				m_container.logMessage(null, "Management notifications dispatch queue is 50% full", 2);
			}
			else if(log75PercentThresholdBreached)
			{
				m_container.logMessage(null, "Management notifications dispatch queue is 75% full", 2);
			}
		}
		
		// The size is written after the thresholds, outside the lock. The run loop and the enqueue
		// path read it under the lock.
		m_queueSize = newQueueSize;
	}
	
	static IMetricInfo[] getMetricsInfo()
	{
		IMetricInfo[] metricsInfo = new IMetricInfo[3];
		metricsInfo[0] = MetricsFactory.createMetricInfo(IAgentProxy.SYSTEM_NOTIFICATIONS_AWAITINGDISPATCH_METRIC_ID, 
				(short) 0, "The number of management notifications awaiting dispatch.", null, false, true, true, false, 
				"notifications");
		metricsInfo[1] = MetricsFactory.createMetricInfo(IAgentProxy.SYSTEM_NOTIFICATIONS_MAXAWAITINGDISPATCH_METRIC_ID, 
				(short) 0, "The maximum number of management notifications awaiting dispatch since last metrics reset.", null, 
				false, true, false, false, "notifications");
		metricsInfo[2] = MetricsFactory.createMetricInfo(IAgentProxy.SYSTEM_NOTIFICATIONS_DROPPED_METRIC_ID, (short) 0, 
				"Number of times a management notification was dropped before dispatch to listeners. Evaluated over the last 30 minutes.", null, 
				false, true, false, false, "notifications");
		return(metricsInfo);
	}

	void initMetrics(IMetricsRegistrar metricsRegistrar)
	{
		m_metricsRegistrar = metricsRegistrar;
		
		// Create the re-usable statistic objects but do not yet register them
		IStatisticProvider[] queueSizeProviders = new IStatisticProvider[1];
		queueSizeProviders[0] = new IStatisticProvider()
		{
			public void updateStatistic(ISampledStatistic statistic)
			{
				synchronized (m_notificationTasks)
				{
					// Reads the size under the queue lock for a consistent value. Both the current
					// and maximum statistics use this provider.
					statistic.updateValue(m_notificationTasks.size());
				}
			}

			public void resetStatistic(ISampledStatistic statistic)
			{
				// Nothing to do
			}
		};
		m_awaitingDispatchStatistic = StatisticsFactory.createStatistic((short) 0, false, queueSizeProviders, (short) 0);
		m_maxAwaitingDispatchStatistic = StatisticsFactory.createStatistic((short) 3, false, queueSizeProviders, (short) 0);
		
		// The drop counter is created without a provider. It is fed only by updateValue(1) calls
		// in run() and enqueueNotificationTask.
		m_droppedStatistic = StatisticsFactory.createStatistic((short) 2, true, null, (short) 1);
	}
	
	void enableMetrics(IMetricIdentity[] metricsIdentities)
	{
		for (int i = 0; i < metricsIdentities.length; i++)
		{
			if (metricsIdentities[i].equals(IAgentProxy.SYSTEM_NOTIFICATIONS_AWAITINGDISPATCH_METRIC_ID))
			{
				m_metricsRegistrar.registerMetric(IAgentProxy.SYSTEM_NOTIFICATIONS_AWAITINGDISPATCH_METRIC_ID, m_awaitingDispatchStatistic);
			}
			else if (metricsIdentities[i].equals(IAgentProxy.SYSTEM_NOTIFICATIONS_MAXAWAITINGDISPATCH_METRIC_ID))
			{
				m_metricsRegistrar.registerMetric(IAgentProxy.SYSTEM_NOTIFICATIONS_MAXAWAITINGDISPATCH_METRIC_ID, m_maxAwaitingDispatchStatistic);
			}
			else if (metricsIdentities[i].equals(IAgentProxy.SYSTEM_NOTIFICATIONS_DROPPED_METRIC_ID))
			{
				// Reset the statistic when enabled so that we don't turn on in the middle of an interval
				m_droppedStatistic.reset();
				m_metricsRegistrar.registerMetric(IAgentProxy.SYSTEM_NOTIFICATIONS_DROPPED_METRIC_ID, m_droppedStatistic);
			}
		}
	}

	void disableMetrics(IMetricIdentity[] metricsIdentities)
	{
		for (int i = 0; i < metricsIdentities.length; i++)
		{
			if (metricsIdentities[i].equals(IAgentProxy.SYSTEM_NOTIFICATIONS_AWAITINGDISPATCH_METRIC_ID))
			{
				m_metricsRegistrar.unregisterMetric(IAgentProxy.SYSTEM_NOTIFICATIONS_AWAITINGDISPATCH_METRIC_ID);
			}
			else if (metricsIdentities[i].equals(IAgentProxy.SYSTEM_NOTIFICATIONS_MAXAWAITINGDISPATCH_METRIC_ID))
			{
				m_metricsRegistrar.unregisterMetric(IAgentProxy.SYSTEM_NOTIFICATIONS_MAXAWAITINGDISPATCH_METRIC_ID);
			}
			else if (metricsIdentities[i].equals(IAgentProxy.SYSTEM_NOTIFICATIONS_DROPPED_METRIC_ID))
			{
				m_metricsRegistrar.unregisterMetric(IAgentProxy.SYSTEM_NOTIFICATIONS_DROPPED_METRIC_ID);
			}
		}
	}
	
	public void run()
	{
		Runnable notificationTask = null;
		Object[] allTasks = null;
		Long    notificationExpiration = null;
		long    expirationTime = 0;
		boolean logNotificationsDeliveryResumed;
	
		// The flag is read outside the lock as well. The checks inside the wait block catch a
		// close that is signalled while waiting.
		while (!m_isClosing)
		{
			// reset the loop variables
			allTasks = null;
			notificationTask = null;
			notificationExpiration = null;
			logNotificationsDeliveryResumed = false;

			try 
			{            
				// see if we have a task
				synchronized (m_notificationTasks)
				{
            		if (m_notificationTasks.isEmpty())
					{
						// Check for close before waiting
						if (m_isClosing)
							return;
							
						// The thread waits only while the queue is empty, and both close and
						// enqueue call notify.
						m_notificationTasks.wait();
						
						// Check for close after waiting
						if (m_isClosing)
							return;

						// goto top of loop to get the work we were notified about
						continue;
					}

					// We have a task -- grab both sides
					allTasks = (Object[])m_notificationTasks.remove(0);

					// See where we are in the queue
					int currentSize = m_notificationTasks.size();
					// The hysteresis is skipped when the limit is off. The 75% flag resets below
					// 50% and the 50% flag below 25%, so the logs do not repeat while the size
					// hovers near a threshold.
					if (m_queueSize > 0)
					{
						// Check to see if we should log that we are digging out of the hole
						if (currentSize < m_75PercentThreshold && m_initialDropLogged)
						{
							m_initialDropLogged = false;  // reset the flag
							logNotificationsDeliveryResumed = true;
						}
						
						// Reset any notification queue thresholds
						if (currentSize < m_50PercentThreshold) m_75PercentThresholdBreachLogged = false;  // if below the 50% threshold, no longer breached
						if (currentSize < m_25PercentThreshold) m_50PercentThresholdBreachLogged = false;  // if below the 25% threshold, no longer breached
					}
				}	
				
				if (logNotificationsDeliveryResumed)
				{
					// If this happens, we're digging out of the hole
					m_container.logMessage(null, "...normal management notifications delivery resumed", 2);
				}		
			}
            catch( Exception iExc)
            {
                // During container close, any failure ends the thread instead of being logged.
                if(m_container.isClosing()) break;  // Time to get out of this thread
                m_container.logMessage( "Exception while management processing notifications, trace follows... ", iExc, 1);
                continue; // This really shouldn't happen..
            }

			// FIFO has ensured the list is a list of arrays and that the array
			// will have two parts:  runnable & expiration
			notificationTask = (Runnable)allTasks[0];
			notificationExpiration = (Long)allTasks[1];
			
            try 
			{
            	// Next check the notification task
        		if (notificationExpiration == null || notificationTask == null)
        		{
        			continue;
        		}

                // Check for a Notification "subscription" that has expired
                // but hasn't been removed yet.
                expirationTime = notificationExpiration.longValue();
                // Tasks past their expiry are dropped without running and counted in the dropped
                // statistic.
                if(isExpired(expirationTime))
                {
					// Account the dropped notification
					if (m_droppedStatistic != null)
					{
						m_droppedStatistic.updateValue(1);
					}
                    continue;
                }
                else
                {
                	// The task runs outside the queue lock, so producers can keep enqueueing while
                	// it executes.
                	notificationTask.run();
                }
            } catch( Exception iExc) {
                if( m_container.isClosing()) break;
                m_container.logMessage( "Failed to send management notification, trace follows... ", iExc, 1);
                continue;
            }
        }
    }

    public void enqueueNotificationTask(Runnable notificationTask, long expirationTime)
    {
        if (notificationTask != null)
        {
 			// we want to add both sides in an array so they always get added and deleted atomically 
        	Object taskArray[] = new Object[2];
        	// The task and its expiry are stored as one two-element array, so both are added and
        	// removed together.
        	taskArray[0] = notificationTask;
        	taskArray[1] = new Long(expirationTime);
        
			// FIFO has ensured the list is a list of arrays and that the array
			// will have two parts:  runnable & expiration
        	
			// Cached values to trigger logging outside of the synch block
			boolean log50PercentThresholdBreached = false;
			boolean log75PercentThresholdBreached = false;
			boolean logInitialNotificationDrop = false;
			boolean logNotificationsDropped = false;
			
			// Synchronize and add the task to the FIFO collection
			synchronized (m_notificationTasks)
			{
				// If a queue size limit is set see if we have reached the max
				if (m_queueSize > 0)
				{
					// Check the size of the queue
					int currentSize = m_notificationTasks.size();
					// When the queue is full, the oldest task is discarded to make room. The queue
					// never grows past m_queueSize.
					if (currentSize >= m_queueSize)
					{
						// The "oldest" will be the first in the queue
						m_notificationTasks.remove(0);
						
						// Account for the notification that was dropped.  This limits when 
						// we generate the initial report (after the first dropped notification)
						m_droppedSinceLastLogged++;
						if (m_droppedStatistic != null)
						{
							m_droppedStatistic.updateValue(1);
						}
						
						// There are three scenarios that we log.  On the first notification dropped, once 
						// we have reached a threshold of 500 messages dropped, and on the transition to 
						// between 'normal' and 'digging out'
						if (m_droppedSinceLastLogged == 1 && !m_initialDropLogged)
						{
							m_initialDropLogged = true;  // change the state to avoid logging again until transition to 'normal'
							logInitialNotificationDrop = true;
						}
						
						// Every 500th drop, the count resets to 0, so this message repeats every
						// 500 drops.
						if (m_droppedSinceLastLogged == DROPPED_NOTIFICATION_LOGGING_THRESHOLD)
						{
							logNotificationsDropped = true;
							m_droppedSinceLastLogged = 0;  // reset the accounting so we log at each 500-count
						}
					}
					else
					{
						// Else we will check for any threshold breaches 
						
						// We always log/accounting against the highest threshold only
						// i.e. if we breach the 75% threshold, we don't want to also account for a 
						// 50% breach also.
						if (currentSize > m_75PercentThreshold && !m_75PercentThresholdBreachLogged)
						{
							log75PercentThresholdBreached = true;
							m_50PercentThresholdBreachLogged = true;  // when 75% is breached, so is 50%
							m_75PercentThresholdBreachLogged = true;
						}
						else if (currentSize > m_50PercentThreshold && !m_50PercentThresholdBreachLogged)
						{
							log50PercentThresholdBreached = true;
							m_50PercentThresholdBreachLogged = true;
						}
					}
				}
				
				m_notificationTasks.add(taskArray);
				m_notificationTasks.notify();
			}		

			// Only one message is logged per enqueue, and logging happens outside the lock to
			// avoid holding producers during I/O.
			if (log50PercentThresholdBreached)
			{
				m_container.logMessage(null, "Management notifications dispatch queue is 50% full", 2);
			}
			else if(log75PercentThresholdBreached)
			{
				m_container.logMessage(null, "Management notifications dispatch queue is 75% full", 2);
			}
			else if (logInitialNotificationDrop)
			{
				m_container.logMessage(null, "Management notifications will be dropped due to slow/stopped delivery...", 2);
			}
			else if (logNotificationsDropped)
			{
				m_container.logMessage(null, "500 management notifications dropped due to slow/stopped delivery", 2);
			}
		}
    }

    private boolean isExpired(long expirationTime)
    {
        boolean expired = false;

        // A task is still valid in the exact millisecond of its expiry.
        if ( System.currentTimeMillis() > expirationTime)
            expired = true;

        return expired;
    }


}
