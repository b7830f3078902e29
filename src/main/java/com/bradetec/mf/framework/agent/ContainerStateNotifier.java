/*
 * Runs a background daemon thread that keeps asking the Agent to send a container state
 * notification. The interval is read once from the container configuration when the thread is
 * built, and setNotificationInterval can replace it later. Both that setter and cleanup notify the
 * thread's own monitor, so the sleeping loop wakes at once instead of finishing the old wait. The
 * owner must start the thread, and cleanup ends the loop.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;

public class ContainerStateNotifier extends Thread
{
    /**
     * Receiver of each notification; the thread only calls its sendContainerStateNotification.
     */
    private Agent				m_agent;
    private IComponentContext	m_context;
    /**
     * Milliseconds between notifications; zero suspends sending (see run).
     */
    private long				m_notificationInterval;
    /**
     * Loop flag, cleared only by cleanup.
     */
    private boolean				m_run = true;

	// show basic debug messages, such as config created, notification interval, etc.
    private boolean DEBUG = false;
    // show container state updater thread related messages, such as interrupted during cleanup, etc.
    private boolean DEBUG_THREADS = false;
    
    public ContainerStateNotifier( Agent agent, IComponentContext context )
    {
    	super( "Container State Notifier" );
    	// Daemon status means this thread alone does not keep the JVM running.
    	setDaemon( true );
        m_agent = agent;
        m_context = context;
        // m_context must be assigned first, because the interval lookup reads the configuration
        // through it.
        m_notificationInterval = getInitialNotificationInterval();
        if( DEBUG )
        	System.out.println( "ContainerStateNotifier: m_notificationInterval = " + m_notificationInterval );
    }
    
    // send a container state notification each interval until cleanup() is called
    @Override
    public void run()
    {
        while( m_run )
        {
        	// A notification goes out as soon as the thread starts, before the first wait. With an
        	// interval of zero nothing is sent, and wait(0) blocks until setNotificationInterval
        	// or cleanup calls notify.
        	if ( m_notificationInterval > 0 )
        	{
            	m_agent.sendContainerStateNotification();
            	if( DEBUG_THREADS )
            		System.out.println( "ContainerStateNotifier: sent container state notification..." );
            }
        	synchronized( this )
        	{
            	try
            	{
                	wait( m_notificationInterval );
            	}
            	catch( InterruptedException ie )
            	{             	
                	// An interrupt is swallowed and the loop goes on, so only cleanup stops the
                	// thread.
                	if( DEBUG_THREADS )
                		System.out.println( "ContainerStateNotifier.run: notification thread interrupted during wait(interval)...");
            	}   
        	}                
        }                
    }       

    synchronized void cleanup()
    {
        // The flag is cleared before notify, so the woken loop checks m_run and exits without
        // sending another notification.
        m_run = false;
        synchronized( this )
        {
        	notify();    
        }        
    }
    
    private long getInitialNotificationInterval()
    {
        // The default of 48000 ms is the same result that a STATUS_POLL_INTERVAL of 60 gives
        // below.
        long notificationInterval = 48000L;  
        try
        {
            IElement containerConfig = m_context.getConfiguration( true );       
            if ( containerConfig == null )
            	return notificationInterval;
            IAttributeSet monitoringAttrs = 
                (IAttributeSet)( containerConfig.getAttributes().getAttribute( "MONITORING" ) );
            if ( monitoringAttrs != null )
            {
                Integer pollInterval = (Integer)( monitoringAttrs.getAttribute( "STATUS_POLL_INTERVAL" ) );
                if( DEBUG )
                	System.out.println( "ContainerStateNotifier: pollInterval = " + pollInterval );
                if ( pollInterval != null )
                {
                	if( DEBUG )
                		System.out.println( "ContainerStateNotifier: poll interval value = " + pollInterval.longValue() );
                	// Each unit of STATUS_POLL_INTERVAL becomes 800 ms, e.g. 60 → 60 * 800 = 48000
                	// ms.
                	notificationInterval = pollInterval.longValue() * 800L; 
                }                                                    
             }
        }    
        catch( Exception e )
        {
            // Any failure, such as a ClassCastException from a non-Integer attribute, leaves the
            // default in place.
            if( DEBUG )
            	System.out.println( "ContainerStateNotifier.getNotificationInterval: exception while retrieving polling interval, e = " 
            						+ e.getMessage() );
        }        
        if( DEBUG )
        	System.out.println( "ContainerStateNotifier: return notification interval = " + notificationInterval );
        return notificationInterval;
    }
    
    void setNotificationInterval( long notificationInterval )
    { 
    	if( DEBUG )
    		System.out.println( "ContainerStateNotifier.setNotificationInterval: old notification interval = " + m_notificationInterval 
    							+ ", new notification interval = " + notificationInterval );
        synchronized( this )
        {
       		m_notificationInterval = notificationInterval;
            // Waking the thread makes the new value take effect now: the loop sends a notification
            // if the value is above zero, then waits the new interval.
            notify();
        }            
    }  
   
    long getNotificationInterval()
    {
    	return ( m_notificationInterval );
    }
            
    
}
