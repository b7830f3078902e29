/*
 * Owns the dedicated fault detection connection. It configures a TopicConnectionFactory from the
 * failure detection settings and passes itself to a DurableConnector as the consumer that supplies
 * the factory, connection listener, trace mask and logging. Connection events reported to it are
 * forwarded to ContainerFT, which restarts or stops its ping thread.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.comm.IDurableConnectorConsumer;
import com.bradetec.mf.comm.jms.DurableConnector;

import javax.jms.JMSException;

import progress.message.jclient.Connection;
import progress.message.jclient.TopicConnectionFactory;

/**
 * Container FT Connector Client 
 */

class ContainerFTConnectorClient implements IDurableConnectorConsumer, IConnectionListener
{
	private ContainerFT m_containerFT;
	private TopicConnectionFactory m_connectionFactory;
	private DurableConnector m_durableConnector;
	/**
	 * Set once at class load from the system property; only the exact value true skips the fault
	 * tolerant factory settings.
	 */
	private static boolean DISABLE_FT_CLIENT;
	private static String DISABLE_FT_CLIENT_PROPERTY = "bradetec.mf.disableFTClient";
	
	static
	{
		String disableFTClient = System.getProperty( DISABLE_FT_CLIENT_PROPERTY, "false" );
		DISABLE_FT_CLIENT = disableFTClient != null && disableFTClient.equals( "true" );
	}

    ContainerFTConnectorClient(ContainerFT containerFT, String domainName, String containerName, String ftRole, String urls, String user, String password, int connectTimeout, long socketConnectTimeout, long pingTimeout)
		throws JMSException, InterruptedException
    {
		m_containerFT = containerFT;
		// The factory is built before the DurableConnector is created, so getConnectionFactory
		// already returns it once the connector holds this object.
		initConnectionFactory(domainName, containerName, ftRole, urls, user, password, connectTimeout, socketConnectTimeout, pingTimeout);
		m_durableConnector = new DurableConnector( this, "Fault detection", pingTimeout );
   	}

	boolean isConnected()
	{
		if (m_durableConnector == null)
			return false;
		
		try
		{
			// A NullPointerException from the connector is treated as not connected.
			return m_durableConnector.isConnected();
		}
		catch (NullPointerException ex)
		{
			return false;
		}
	}

	Connection getConnection()
	{
		if (m_durableConnector == null)
			return null;
		
		try
		{
			// As in isConnected, a NullPointerException from the connector yields null instead of
			// propagating.
			return m_durableConnector.getConnection();
		}
		catch (NullPointerException ex)
		{
			return null;
		}
	}

	public int getTraceMask()
	{
		return m_containerFT.getTraceMask();
	}

	public TopicConnectionFactory getConnectionFactory()
	{
		return m_connectionFactory;
	}

	public IConnectionListener getConnectionListener()
	{
		return this;
	}

	public void logMessage( String message, int severity )
	{
		m_containerFT.logMessage( message, severity );
	}
	
	public void logMessage( String message, Throwable throwable, int severity )
	{
		m_containerFT.logMessage( message, throwable, severity );
	}

	public void onReconnect( String localRoutingNode )
	{
		// The routing node is not passed on; ContainerFT fetches the connection again through
		// getConnection.
		m_containerFT.onReconnect();
	}
	
	public void onDisconnect()
    {
		m_containerFT.onDisconnect();
    }
    
	public void onFailure( Exception ex ) 
    {
		m_containerFT.onFailure( ex );
    }
    
    private void initConnectionFactory( String domainName, String containerName, String ftRole, String urls, String user, String password, int connectTimeout, long socketConnectTimeout, long pingTimeout )
		throws JMSException
	{
		// Create the connection factory
        m_connectionFactory = new TopicConnectionFactory();
		
		// Set the ID for the connection
		String connectID = "SonicMQ/mf/" + domainName + '/' + containerName + '/' + ftRole;
        // For domain D, container C and role BACKUP the ID is SonicMQ/mf/D/C/BACKUP.
        m_connectionFactory.setConnectID(connectID);
        m_connectionFactory.setConnectionURLs(urls);

        // Set the user for autoauthentication--if specified
        if (user != null) 
        {
            // The password is set only together with a user.
            m_connectionFactory.setDefaultUser(user);
            m_connectionFactory.setDefaultPassword(password);
        }

		// Set the monitor interval for the connection
		String monitorInterval = System.getProperty("monitorInterval");
		if (monitorInterval != null) 
		{
			// A non-numeric value throws NumberFormatException out of the constructor; a negative
			// one is ignored.
			int val = Integer.parseInt(monitorInterval);
			if (val >= 0) 
			{
				m_connectionFactory.setMonitorInterval(new Integer(val));
			}
		}

		// Create a load balancing and sequential connection (i.e., turn off concurrent)
		m_connectionFactory.setLoadBalancing(true);
		m_connectionFactory.setSequential(true);

		m_connectionFactory.setPersistentDelivery( true );
		m_connectionFactory.setInitialConnectTimeout( new Integer( connectTimeout ) );
		m_connectionFactory.setSocketConnectTimeout( new Integer( (int)socketConnectTimeout ) );
		
		// Integer arithmetic: a ping timeout of 30000 gives 27, while the default 10 gives 0 and
		// is raised to the floor of 20.
		int pingInterval = (int)(pingTimeout * 9 / 10000);
		if (pingInterval < 20)
			pingInterval = 20;
		m_connectionFactory.setPingInterval( pingInterval );
        
		if ( !DISABLE_FT_CLIENT )
        {
		    m_connectionFactory.setFaultTolerant(Boolean.TRUE);
		    // The reconnect timeout reuses the initial connect timeout.
		    m_connectionFactory.setFaultTolerantReconnectTimeout( new Integer( connectTimeout ) );
        }
    }
}
