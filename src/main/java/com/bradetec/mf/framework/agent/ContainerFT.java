/*
 * Sets up and runs fault tolerance for a container. It reads this container's and its peer's fault
 * tolerance configuration and builds a state manager whose controllers start or stop the
 * container's components on state changes. It then runs a PingThread over a fault detection
 * connection, giving it one ping topic for each side. That connection is a dedicated
 * ContainerFTConnectorClient when failure detection URLs are configured, otherwise the container's
 * own connector. The connector client calls onReconnect, onDisconnect and onFailure to restart or
 * stop the ping thread, and handleChangeFTAttrs pushes runtime changes of the detection interval
 * and timeout into the running thread.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.IFaultTolerantState;
import com.bradetec.mf.common.runtime.IStateController;
import com.bradetec.mf.common.runtime.NonRecoverableStateChangeException;
import com.bradetec.mf.common.runtime.RecoverableStateChangeException;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.util.StateManager;

import java.io.IOException;

import javax.jms.JMSException;

import progress.message.jclient.Connection;

/**
 * Container FT
 */

class ContainerFT extends StateManager 
{
	private ContainerImpl m_container;
	private JMSConnectorServer m_containerConnector;
	private String m_containerFTURLs;
	private String m_containerFTUser;
	private String m_containerFTPassword;
	private int	m_containerFTConnectTimeout = CONNECT_TIMEOUT_DEFAULT;
	private long	m_containerFTSocketConnectTimeout = SOCKET_CONNECT_TIMEOUT_DEFAULT;
	private ContainerFTConnectorClient m_containerFTConnector;
	/**
	 * Connection the current ping thread was started on; it is assigned only in
	 * setFaultDetectionConnection(Connection).
	 */
	private Connection m_faultDetectionConnection = null;
	private String m_pingTopicForThisContainer;
	private String m_pingTopicForPeerContainer;
    private String	m_role;
	/**
	 * All FT state queries and transitions in this class go through this instance, which is also
	 * handed to every ping thread.
	 */
	private StateManager m_stateManager;
	private PingThread m_pingThread;
	/**
	 * Interval and timeout start at CONNECT_TIMEOUT_DEFAULT and are replaced from configuration in
	 * init or by attribute changes.
	 */
	private int	m_faultDetectionInterval = CONNECT_TIMEOUT_DEFAULT;
	private int	m_faultDetectionTimeout = CONNECT_TIMEOUT_DEFAULT;
	private boolean m_backupStartActive;
	
    public static final int CONNECT_TIMEOUT_DEFAULT = 10;
    public static final int CONNECT_TIMEOUT_MINIMUM = 10;
    /**
     * The configured socket connect timeout is multiplied by 1000 before it is compared with or
     * replaced by these values.
     */
    public static final long SOCKET_CONNECT_TIMEOUT_DEFAULT = 5000;
    public static final long SOCKET_CONNECT_TIMEOUT_MINIMUM = 0;

    /**
     * Only the ContainerImpl can construct.
     * @param container
     * @param containerConnector
     * @throws JMSException
     * @throws InterruptedException
     * @throws IOException
     */
    ContainerFT( ContainerImpl container, JMSConnectorServer containerConnector )
    	throws JMSException, InterruptedException, IOException
    {
    	super( IFaultTolerantState.STATE_VALUES, (short) 1 );
		m_container = container;
		m_containerConnector = containerConnector;
		// Both fields must be set before init, since it reads identity and configuration through
		// m_container and may fall back to m_containerConnector.
		init();
    }

	String getRole()
    {
		return m_role;
    }

	boolean isActive()
    {
    	// State 2 counts as active; it is the target of the transitions whose controller starts
    	// the container's components.
    	return m_stateManager.getState( null ) == 2;
    }
    
	short getState()
	{
		return m_stateManager.getState( null );
	}
    
	PingThread getPingThread()
    {
        return m_pingThread;
    }

    private void init() throws JMSException, InterruptedException, IOException
    {
		IContainerIdentity containerIdentity = m_container.getContainerIdentity();	
		String containerConfigIndentity = containerIdentity.getConfigIdentity().getName();
    	IElement containerConfiguration = m_container.getConfiguration( containerConfigIndentity );
    	IAttributeSet containerAttrs = containerConfiguration.getAttributes();
		// Precondition: the configuration must carry FAULT_TOLERANCE_PARAMETERS, a role and a peer
		// reference, because none of these is null-checked before use.
		IAttributeSet containerFTAttrs = (IAttributeSet)containerAttrs.getAttribute( "FAULT_TOLERANCE_PARAMETERS" );
    	m_role = (String)containerFTAttrs.getAttribute( "FAULT_TOLERANCE_ROLE" );
    	Reference peerContainerRef = (Reference)containerFTAttrs.getAttribute( "FAULT_TOLERANCE_PEER_REF" );
    	String peerContainerConfigIndentity = peerContainerRef.getElementName();
     	IElement peerContainerConfiguration = m_container.getConfiguration( peerContainerConfigIndentity );
     	IAttributeSet peerContainerAttrs = peerContainerConfiguration.getAttributes();
     	// Each topic is built from that container's own CONTAINER_NAME and DOMAIN_NAME, and the
     	// ping thread receives both.
     	m_pingTopicForThisContainer = createPingTopic( containerAttrs );
     	m_pingTopicForPeerContainer = createPingTopic( peerContainerAttrs );
    	if ( m_role.equals( "BACKUP" ) )
    	{
    		// START_ACTIVE is read from this container's own parameters before containerFTAttrs is
    		// switched to the peer's.
    		setBackupStartActive((Boolean) containerFTAttrs.getAttribute( "START_ACTIVE" ));
    		// A backup uses the fault detection settings of its primary peer
    		containerFTAttrs = (IAttributeSet)peerContainerAttrs.getAttribute( "FAULT_TOLERANCE_PARAMETERS" );
        }
    	else
    	{
    		setBackupStartActive((Boolean) containerFTAttrs.getAttribute( "START_ACTIVE" ));
    	}
    	
    	// For a backup these two values, and the failure detection settings read in
    	// initConnection, come from the peer's parameters. No ping thread exists yet, so the
    	// setters only store the values.
    	setFaultDetectionInterval((Integer) containerFTAttrs.getAttribute( "FAULT_DETECTION_INTERVAL" ));
    	setFaultDetectionTimeout((Integer) containerFTAttrs.getAttribute( "FAULT_DETECTION_TIMEOUT" ));
		m_container.logMessage( null, IContainer.NEWLINE + IContainer.NEWLINE + '\t' + "FT container role \"" + m_role + "\"." + IContainer.NEWLINE, 4 );
    	// Create the state manager for this container
    	initStateManagement();
    	// Must follow initStateManagement, because a ping thread started from here receives
    	// m_stateManager, and must follow the timeout setter, because the connector client takes
    	// m_faultDetectionTimeout.
    	initConnection(containerFTAttrs);
    }

	int getFaultDetectionInterval()
	{
		return m_faultDetectionInterval;
	}

	/**
	 * Null falls back to CONNECT_TIMEOUT_DEFAULT; the value is forwarded to a running ping thread,
	 * so a configuration change takes effect without restarting it.
	 */
	private void setFaultDetectionInterval( Integer faultDetectionInterval )
	{
		if ( faultDetectionInterval == null )
			this.m_faultDetectionInterval = CONNECT_TIMEOUT_DEFAULT;
		else
			{
			this.m_faultDetectionInterval = faultDetectionInterval.intValue();
			}
		if ( m_pingThread != null )
			m_pingThread.setPingInterval( m_faultDetectionInterval );
	}
	
	/**
	 * Same fallback and forwarding as the interval setter, applied to the ping timeout.
	 */
	private void setFaultDetectionTimeout( Integer faultDetectionTimeout )
	{
		if ( faultDetectionTimeout == null )
			this.m_faultDetectionTimeout = CONNECT_TIMEOUT_DEFAULT;
		else
			{
			this.m_faultDetectionTimeout = faultDetectionTimeout.intValue();
			}
		if ( m_pingThread != null )
			m_pingThread.setPingTimeout( m_faultDetectionTimeout );
	}

	/**
	 * A missing START_ACTIVE attribute means false.
	 */
	private void setBackupStartActive(Boolean startActive)
	{
		if ( startActive == null )
			m_backupStartActive = false;
		else
			m_backupStartActive = startActive.booleanValue();
	}
	
	private String createPingTopic( IAttributeSet containerAttrs )
	{
    	String containerName = (String)containerAttrs.getAttribute( "CONTAINER_NAME" );
    	String domainName = (String)containerAttrs.getAttribute( "DOMAIN_NAME" );
    	
    	// For domain D and container C this yields SonicMQ.mf..D.C.ping; a missing attribute
    	// appears as the text null.
    	return "SonicMQ.mf.." + domainName + '.' + containerName + ".ping";
	}
	
	private void initStateManagement()
	{
		// Create the state manager for the container FT
    	m_stateManager = new StateManager( IFaultTolerantState.STATE_VALUES, (short) 1 );
    	
		m_container.logMessage( null, "FT container initial state: \"" + IFaultTolerantState.STATE_TEXT[ m_stateManager.getState( null ) ] + '"', 3 );
    	
		// Register a state listener to handle coordination with the Container.
		m_stateManager.registerStateListener(
    			new ContainerFTStateListener( m_container ),
    			null );

		// Register all of the various state controllers
    	IStateController toActiveController = new ToActiveController();
    	// The same controller serves state 1 to 2 and state 3 to 2, so entering state 2 from
    	// either starts the container's components.
    	m_stateManager.registerStateController( toActiveController, (short) 1, (short) 2, null );
    	m_stateManager.registerStateController( toActiveController, (short) 3, (short) 2, null );

    	IStateController activeToStandbyController = new ActiveToStandbyController();
    	// Leaving state 2 for state 3 stops the components, while going from 1 to 3 only accepts
    	// the change.
    	m_stateManager.registerStateController( activeToStandbyController, (short) 2, (short) 3, null );

    	IStateController waitingToStandbyController = new WaitingToStandbyController();
    	m_stateManager.registerStateController( waitingToStandbyController, (short) 1, (short) 3, null );
	}

	private void initConnection( IAttributeSet containerFTAttrs ) throws JMSException, InterruptedException, IOException
	{
		m_containerFTURLs = (String)containerFTAttrs.getAttribute( "FAILURE_DETECTION_CONNECTIONURLS" );
		m_containerFTUser = (String)containerFTAttrs.getAttribute( "FAILURE_DETECTION_DEFAULT_USER" );
		m_containerFTPassword = (String)containerFTAttrs.getAttribute( "FAILURE_DETECTION_DEFAULT_PASSWORD" );
		
		// Without failure detection URLs no dedicated client is created, and
		// setFaultDetectionConnection falls back to the container's own connector.
		if ( m_containerFTURLs != null )
			{
			Integer connectTimeout = (Integer)containerFTAttrs.getAttribute( "FAILURE_DETECTION_CONNECT_TIMEOUT" );
			if ( connectTimeout != null )
				m_containerFTConnectTimeout = connectTimeout.intValue();
			// Values below the minimum are raised, so a configured 3 becomes 10.
			if ( m_containerFTConnectTimeout < CONNECT_TIMEOUT_MINIMUM )
				m_containerFTConnectTimeout = CONNECT_TIMEOUT_MINIMUM;
			
			Integer socketConnectTimeout = (Integer)containerFTAttrs.getAttribute( "FAILURE_DETECTION_SOCKET_CONNECT_TIMEOUT" );
			if ( socketConnectTimeout != null )
				m_containerFTSocketConnectTimeout = socketConnectTimeout.intValue() * 1000;
			if ( m_containerFTSocketConnectTimeout < SOCKET_CONNECT_TIMEOUT_MINIMUM )
				m_containerFTSocketConnectTimeout = SOCKET_CONNECT_TIMEOUT_MINIMUM;
			
			IContainerIdentity containerID = m_container.getContainerIdentity();
			String domainName = containerID.getDomainName();
			String containerName = containerID.getContainerName();
	    	m_containerFTConnector = new ContainerFTConnectorClient( this, domainName, containerName, m_role, m_containerFTURLs, m_containerFTUser, m_containerFTPassword, m_containerFTConnectTimeout, m_containerFTSocketConnectTimeout, m_faultDetectionTimeout );
			}

		// Runs in both cases and starts the ping thread only if the chosen connection is already
		// up.
		setFaultDetectionConnection();
	}
	
	private void setFaultDetectionConnection()
	{
		try
		{
	    	// If the chosen connection is not up yet, no ping thread starts here; onReconnect
	    	// retries when the dedicated client reports a connection.
	    	if ( m_containerFTConnector == null )
	    	{
	    		if ( m_containerConnector.isConnected() )
	    		{
		            Connection connection = (Connection)m_containerConnector.getConnection();
					setFaultDetectionConnection( connection );
	    		}
	    	}
	    	else
	    	{
	    		if ( m_containerFTConnector.isConnected() )
	    		{
		            Connection connection = m_containerFTConnector.getConnection();
					setFaultDetectionConnection( connection );
	    		}
	    	}
		}
		catch ( JMSException jmse )
		{
			// The JMS failure is logged rather than thrown, so construction and onReconnect carry
			// on without a ping thread.
			m_container.logMessage( null, "Failed to set this FT container's fault detection connection, trace follows...", jmse, 1 );
		}
	}
	
	private synchronized void setFaultDetectionConnection( Connection connection ) throws JMSException
	{
		// A reconnect notification for the connection already in use does not restart the ping
		// thread.
		if ( m_pingThread != null && m_pingThread.getConnection() == connection )
			return;
		
        m_faultDetectionConnection = connection;
		// The old thread is interrupted before the new one starts, and both methods are
		// synchronized, so at most one ping thread is tracked at a time.
		cleanupPingThread();
		m_pingThread = new PingThread( m_faultDetectionConnection, m_pingTopicForThisContainer, m_pingTopicForPeerContainer, m_faultDetectionInterval, m_faultDetectionTimeout, m_role, m_backupStartActive, m_stateManager, m_container );
		m_pingThread.start();
	}
	
	void onReconnect()
	{
		setFaultDetectionConnection();
	}
	
	void onDisconnect()
	{
		// Pinging stops while the dedicated connection is down; onReconnect starts a fresh thread
		// on the new connection.
		cleanupPingThread();
	}
	
	void onFailure( Exception ex )
	{
		cleanupPingThread();
	}
	
    /**
     * Controller for transitions into state 2; returning true accepts the transition.
     */
    private class ToActiveController implements IStateController
    {
		public boolean changeState() throws NonRecoverableStateChangeException, RecoverableStateChangeException
        {
			m_container.startComponents();
			return true;
		}
    }
    
    private class ActiveToStandbyController implements IStateController
    {
		public boolean changeState()
        {
			m_container.stopComponents();
			return true;
		}
    }
    
    /**
     * Accepts the change without touching the container's components.
     */
    private class WaitingToStandbyController implements IStateController
    {
		public boolean changeState()
        {
			return true;
		}
    }

	private synchronized void cleanupPingThread()
	{
		// Clean up the ping thread
		if (m_pingThread != null)
		{
			// The ping thread is stopped by interrupting it; clearing the field makes the next
			// setFaultDetectionConnection call build a new thread.
			m_pingThread.interrupt();
			m_pingThread = null;
		}
	}

	void handleChangeFTAttrs( IDeltaAttributeSet attrs ) throws Exception
    {
		// New and modified attributes are applied the same way, then deletions reset to defaults;
		// any name other than the two detection settings is ignored.
		handleModifiedFTAttrs( attrs.getNewAttributesNames(), attrs );
		handleModifiedFTAttrs( attrs.getModifiedAttributesNames(), attrs );
		handleDeletedFTAttrs( attrs.getDeletedAttributesNames() );
	}

	void handleModifiedFTAttrs( String[] names, IDeltaAttributeSet attrs ) throws Exception
    {
		for ( int i = 0; i < names.length; i++ )
        {
        	if ( names[i].equals( "FAULT_DETECTION_INTERVAL" ) )
        		setFaultDetectionInterval( (Integer)attrs.getNewValue( names[i] ) );
			else if ( names[i].equals( "FAULT_DETECTION_TIMEOUT" ) )
	            setFaultDetectionTimeout( (Integer)attrs.getNewValue( names[i] ) );
        }
	}
	
	void handleDeletedFTAttrs( String[] names ) throws Exception
    {
		for ( int i = 0; i < names.length; i++ )
        {
        	if ( names[i].equals( "FAULT_DETECTION_INTERVAL" ) )
        		setFaultDetectionInterval( new Integer( CONNECT_TIMEOUT_DEFAULT ) );
        	else if ( names[i].equals( "FAULT_DETECTION_TIMEOUT" ) )
				setFaultDetectionTimeout( new Integer( CONNECT_TIMEOUT_DEFAULT ) );
        }
	}
	
	public void logMessage( String message, int severity )
	{
		m_container.logMessage( null, message, severity );
	}

	public void logMessage( String message, Throwable throwable, int severity )
	{
		m_container.logMessage( null, message, throwable, severity );
	}
	
	public int getTraceMask()
	{
		// Reads the trace mask from the container's agent, so the connector client traces at the
		// container's level.
		return m_container.m_agent.getTraceMask();
	}

}
