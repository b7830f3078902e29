package com.bradetec.mx.util;

/**
 * ServiceMaintainer is a daemon thread that maintains an auxiliary service on behalf of the objects that rely on it.
 * It loops at a specified number of milliseconds; in each pass the supplied ServiceMaintenance performs its
 * maintenance/health-check, and the resulting exception (or null) decides whether the service is accessible. Callers
 * can wait until the service becomes accessible. The constructor allows an initial inaccessibility to be set, in which
 * case the first maintenance runs without waiting.
 */
public class ServiceMaintainer extends Thread
{
	private boolean m_isAccessible; // Is the service or cached object up?
	private long m_frequency;
	private ServiceMaintenance m_maintenance;
	private boolean m_open;
	private boolean m_dontSleepInitially; // Don't wait before the first maintenance call
	private String m_contextID;

	public ServiceMaintainer( ServiceMaintenance maintenance, long frequency, boolean initialAccessibility )
	{
		super( "Service Maintainer" );
		init( maintenance, frequency, initialAccessibility, null );
	}

	public ServiceMaintainer( String purpose, ServiceMaintenance maintenance, long frequency, boolean initialAccessibility )
	{
		super( "Service Maintainer: " + purpose );
		init( maintenance, frequency, initialAccessibility, null );
	}

	public ServiceMaintainer( ServiceMaintenance maintenance, long frequency, boolean initialAccessibility, String contextID )
	{
		super( "mx.util.ServiceMaintainer for " + contextID );
		init( maintenance, frequency, initialAccessibility, contextID );
	}

	private void init( ServiceMaintenance maintenance, long frequency, boolean initialAccessibility, String contextID )
	{
		super.setDaemon( true );
        m_contextID = contextID;
		m_open = true;
		m_frequency = frequency;
		m_maintenance = maintenance;
		m_isAccessible = initialAccessibility;

		// If it's initially flagged as not accessible, there is no
		// sense in waiting at run.

		if ( !m_isAccessible )
		{
			m_dontSleepInitially = true;
		}
		else
		{
			m_dontSleepInitially = false;
		}

		// The thread starts as the last step of construction, so every field must be set above
		// this line.
		start();
	}

	synchronized public boolean setAccesssibility( boolean isAccessible )
	{
		if ( !m_open )
			return false;

		// Ignore if set to same
		if ( isAccessible == m_isAccessible )
			return false;

		// The callback runs while this monitor is held and before the flag changes, so
		// isAccessible still reports the old value during it. Only a change to accessible wakes
		// waiters.
		m_maintenance.onAccessibilityChange( isAccessible );
		m_isAccessible = isAccessible;

		// Wake up all callers waiting for accessibility
		if ( isAccessible )
			notifyAll();

		return true;
	}

	synchronized public boolean waitToBeAccessible()
	{
		if ( !m_open )
			return false; // We can't help you!

		// If already accessible, then no need to wait
		if ( m_isAccessible )
			return true;

		// The wait normally returns with setAccessibility( true )
		try
		{
			// Waits without a timeout. It returns after a change to accessible, an interrupt of
			// the waiting thread, or a spurious wakeup, which is why the flag is returned rather
			// than true.
			wait();
		}
		catch ( InterruptedException e )
		{
			// Ignore
		}

		// But it is time to check on accessibility.
		return m_isAccessible;
	}

	synchronized public void close()
	{
		if ( m_open )
		{
			// The interrupt ends the wait in run, which ends the thread. close holds the monitor,
			// so it cannot interrupt a maintenance pass in progress.
			interrupt();
			m_open = false;
			notifyAll();
		}
	}

	public boolean isAccessible()
	{
		// An unsynchronized read; a closed maintainer always reports inaccessible.
		if ( !m_open )
			return false;

		return ( m_isAccessible );
	}

	public void run()
	{
		try
		{
			while ( m_open )
			{
				if ( !m_dontSleepInitially )
				{
					synchronized ( this )
					{
						// wait releases the monitor between passes. A notifyAll from
						// setAccesssibility(true) also wakes this wait and starts the next pass
						// early.
						super.wait( m_frequency );
					}
				}

				// Only the first pass may skip the wait.
				m_dontSleepInitially = false;

				// doMaintenance holds the monitor, so setAccesssibility, waitToBeAccessible and
				// close block until it returns. A null result marks the service accessible.
				Exception e = doMaintenance();
				m_maintenance.setException( e );
				setAccesssibility( e == null );
			}
		}
		catch ( InterruptedException e )
		{
			// Ignore;
		}
	}

	synchronized private Exception doMaintenance()
	{
       // Without a context ID, the overload without one is used.
       if (m_contextID == null)
       {
           return m_maintenance.doMaintenance();
       }
       else
       {
           return m_maintenance.doMaintenance( m_contextID );
       }
	}
	
}
