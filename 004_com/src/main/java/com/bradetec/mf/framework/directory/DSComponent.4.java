package com.bradetec.mf.framework.directory;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.DSNotStartedException;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.MFServiceNotActiveException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IHandlerConstants;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.agent.ContainerImpl;
import com.bradetec.mx.util.IEmptyArray;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Directory Service framework component. It boots from its own DS element, or from the primary
 * element when it is the backup. It checks that no conflicting DS instance runs in the domain, and
 * pushes changed configuration elements to the agents of subscribing containers.
 */
public class DSComponent extends AbstractFrameworkComponent 
    implements IGlobalFrameworkComponent, ILogger, IClassLoaderUtility, IValidationConstants, IHandlerConstants, 
    IDebuggingMasks, IFaultTolerantDS, 
    IGlobalComponentListener
{
    /**
     * Static, so this element is shared by every instance in the JVM.
     */
    private static IDirElement						m_dsStartupElement;
    private ContainerImpl							m_containerImpl;
    private String									m_id;
    private String									m_hostDir;
    private String									m_domainName;
    private String									m_encryptionPassword;
    private String									m_hostDirDepricated;
    private String									m_faultToleranceRole = "";
    private String									m_partnerRole = "";
    private int										m_replicationRetryInterval;
    private int										m_replicationPingInterval;
    private int										m_replicationFailureDetectionTimeout;
    private int										m_maxReplicationLogSize;
    private int										m_replicationTimeout;
    private boolean									m_dualActiveResolution;
    private boolean									m_backupFailoverReadOnly;
	private HashMap[]								m_replConnections;
	private HashMap									m_replSSLParams;
	private String									m_uniqunessCallID;
    private IDirectoryService						m_ds;
    private Thread									m_uniquenessCheckThread;
    private boolean									m_uniquenessCallReceived;
    private boolean									m_responseSent;
    private boolean									m_isNotFaultTolerant;
    private boolean									m_isPrimary;
    private boolean									m_isBackup;
    private Object									m_shutdownLock = new Object();
	
	/**
	 * 	Read configuration of directory.
	 */
	private void readConfiguration( IComponentContext context )
	{
		IElement dsElement = context.getConfiguration( true );	// get the owning configuration

		m_id = dsElement.getIdentity().getName();
        IAttributeSet dsAttributes = dsElement.getAttributes();

        // First assume the element we got from the container is the primary DS
        // configuration element.  In case it is not, we assumed that the element we got is
        // the backup DS configuration element  Backup DS configuration element contains a
        // reference to the primary DS element from which we need to get the attributes  from
        // which we will boot.
        
        m_hostDir = (String)dsAttributes.getAttribute( "HOST_DIRECTORY" ); 
        
    	// HOST_DIRECTORY above was read from this container's own element before a backup switches
    	// to the primary's attributes, so a backup keeps its own host directory while all other
    	// settings come from the primary.
    	if ( dsElement.getIdentity().getType().equals("MF_BACKUP_DIRECTORY_SERVICE") )
    	{
            m_faultToleranceRole = "BACKUP";
    		
    		// backup DS configuration must contain the name of the primary DS configuration from which to take the parameters for booting
            IAttributeSet references = (IAttributeSet)dsAttributes.getAttribute( "CONFIG_ELEMENT_REFERENCES" );
            if ( references == null )
            	throw new MFRuntimeException( "Backup DS configuration " + m_id + " does not reference a primary configuration" );
            Reference primaryRef = (Reference)references.getAttribute( "PRIMARY_CONFIG_ELEMENT_REF" );
            if ( primaryRef == null )
            	throw new MFRuntimeException( "Backup DS configuration " + m_id + " does not reference a primary configuration" );
			IElement primaryEl = context.getConfiguration( primaryRef.getElementName(), true );
            dsAttributes = primaryEl.getAttributes();
    	}
    	
        m_domainName = (String)dsAttributes.getAttribute( "DOMAIN_NAME" ); 
        if (m_domainName == null)
          m_domainName = "Domain1";
        
    	// read persistence related data - <deprecated>, fall back on HOST_DIRECTORY
    	IAttributeSet fsStorage = (IAttributeSet)dsAttributes.getAttribute( "FILE_SYSTEM_STORAGE" );
    	if ( fsStorage != null )
    	{
    		m_hostDirDepricated			= (String)fsStorage.getAttribute( "HOST_DIRECTORY" );
    		m_encryptionPassword 		= (String)fsStorage.getAttribute( "PASSWORD" );
    	}
    	// "." is used only when neither HOST_DIRECTORY is set. If only the FILE_SYSTEM_STORAGE one
    	// is set, m_hostDir stays null and the uniqueness ID falls back to m_hostDirDepricated.
    	if ( m_hostDir == null && m_hostDirDepricated == null )
    		m_hostDir = ".";
        
    	// Must run before the role flags below, because a replication connections reference turns
    	// an unset role into "PRIMARY".
    	readReplicationParameters( dsAttributes, context );
	    
	    m_isNotFaultTolerant = m_faultToleranceRole.equals( "" );
	    m_isPrimary = m_faultToleranceRole.equals( "PRIMARY" );
	    m_isBackup = m_faultToleranceRole.equals( "BACKUP" );
	    // The partner of both a backup and a non-fault-tolerant DS is "PRIMARY".
	    m_partnerRole = m_isPrimary ? "BACKUP" : "PRIMARY";

	    if ( !m_isNotFaultTolerant )
	    {
	    	// The boot file's view of the role arrives through these system properties. Any
	    	// disagreement with the configuration shuts the container down with exit code 4.
	    	final boolean bacupAccordingBootFile = (System.getProperty("bradetec.mf.ds.backup") != null);
			final boolean primaryAccordingBootFile = (System.getProperty("bradetec.mf.ds.primary") != null);
			
			if(!bacupAccordingBootFile && !primaryAccordingBootFile) {
		    	final String errorMsg =	"Mismatch between the boot files and the configuration: " +
										"According to the boot files this container does not host the Directory Service " +
										"or the Directory Service is not Fault Tolerant.";
		    	shutdown(errorMsg, new Integer(4) );
			}else{//primary or backup -> check boot file is according to configuration
				// Only the backup property is compared, so "primary per boot file" is taken to
				// mean "not backup".
				if(bacupAccordingBootFile != m_isBackup) {
					final String errorMsg =	"Mismatch between the Directory Service boot file and the " +
											"configuration: The fault tolerance role of the Directory Service according to the boot file is " +
											(bacupAccordingBootFile?"BACKUP":"PRIMARY");
			    	shutdown(errorMsg, new Integer(4) );
				}
			}
	    }
	}

	/**
	 * 	Read replication parameters and connections into instance members.
	 */
	private void readReplicationParameters( IAttributeSet dsAttributes, IComponentContext context )
	{
        IAttributeSet replParams = (IAttributeSet)dsAttributes.getAttribute( "REPLICATION_PARAMETERS" );
        // An absent set is replaced by an empty one so every default below applies.
        if ( replParams == null )
        {
        	IElement tmpEl = ElementFactory.createElement( "/tmp", "tmp", "tmp" );
            IAttributeSet tmpPrimaryAtts = tmpEl.getAttributes();
            try {
			replParams = tmpPrimaryAtts.createAttributeSet( "REPLICATION_PARAMETERS" );
            }catch(Exception e) {}
        }
        
        Object tmp = null;
        
        // replication parameters
        tmp = replParams.getAttribute( "RETRY_INTERVAL" );
        // Defaults when unset: retry 180, ping 30, failure detection 0, max log size 80,
        // replication timeout -1, both flags false.
        m_replicationRetryInterval = tmp == null ? 180 : ((Integer)tmp).intValue();
        tmp = replParams.getAttribute( "PING_INTERVAL" );
        m_replicationPingInterval = tmp == null ? 30 : ((Integer)tmp).intValue();
        tmp = replParams.getAttribute( "FAILURE_DETECTION_TIMEOUT" );
        m_replicationFailureDetectionTimeout = tmp == null ? 0 : ((Integer)tmp).intValue();
        tmp = replParams.getAttribute( "MAX_REPLICATION_LOG_SIZE" );
        m_maxReplicationLogSize = tmp == null ? 80 : ((Integer)tmp).intValue();
        tmp = replParams.getAttribute( "REPLICATION_TIMEOUT" );
        m_replicationTimeout = tmp == null ? -1 : ((Integer)tmp).intValue();
        tmp = replParams.getAttribute( "DUAL_ACTIVE_RESOLUTION" );
        m_dualActiveResolution = tmp == null ? false : ((Boolean)tmp).booleanValue();
        tmp = replParams.getAttribute( "BACKUP_FAILOVER_READ_ONLY" );
        m_backupFailoverReadOnly = tmp == null ? false : ((Boolean)tmp).booleanValue();
        // Read-only backup failover forces dual active resolution on, whatever
        // DUAL_ACTIVE_RESOLUTION says.
        if ( m_backupFailoverReadOnly )
        	m_dualActiveResolution = true;	// if mode is read-only than dual active resolution is automatically on

        // replication SSL parameters
        IAttributeSet tmpSet = (IAttributeSet)replParams.getAttribute( "SSL_PARAMETERS" );
        if ( tmpSet != null )
        	m_replSSLParams = (HashMap)tmpSet.getAttributes().clone();

        // connections
        IAttributeSet references = (IAttributeSet)dsAttributes.getAttribute( "CONFIG_ELEMENT_REFERENCES" );
        if ( references != null )
        {
        	Reference replConnectionsRef = (Reference)references.getAttribute( "REPLICATION_CONNECTIONS_ELEMENT_REF" );
			if ( replConnectionsRef != null )
			{
				// Does not override "BACKUP"; only an unset role becomes "PRIMARY".
				if ( m_faultToleranceRole.equals( "" ) )	// a replication configuration has been provided, so this DS
															// is taken to be the primary DS.
		            m_faultToleranceRole = "PRIMARY";
				
			    IElement replConnectionsEl = context.getConfiguration( replConnectionsRef.getElementName(), true );
			    if ( replConnectionsEl != null )
			    {
			    	IAttributeSet connectionsSet = (IAttributeSet)replConnectionsEl.getAttributes().getAttribute( "REPLICATION_CONNECTIONS" );
			    	if ( connectionsSet != null )
					{
							HashMap connectionsMap = connectionsSet.getAttributes();
						    Collection connCol = connectionsMap.values();
						    Iterator connIt = connCol.iterator();
						    
							// One map per configured connection, in HashMap iteration order rather
							// than configuration order. m_replConnections stays null when no
							// REPLICATION_CONNECTIONS set exists.
							m_replConnections = new HashMap[ connCol.size() ];
						    int replConnIndex = 0;
						    while ( connIt.hasNext() )
						    {
						    	IAttributeSet connectionInfo = (IAttributeSet)connIt.next();
						    	
						    	// Every entry always holds PROTOCOL (default "TCP"), PRIMARY_PORT
						    	// and BACKUP_PORT (default 22516) and WEIGHT (default 1). The
						    	// addresses appear only when configured.
						    	HashMap connectionMap = new HashMap();
						    	
						    	Object value;
								// protocol
						    	value = connectionInfo.getAttribute( "PROTOCOL" );
						    	if ( value == null )
						    		value = "TCP";	// default to TCP
						    	connectionMap.put( "PROTOCOL", value );
						    	
						    	// primary address
						    	value = connectionInfo.getAttribute( "PRIMARY_ADDR" );
						    	if ( value != null )
						    		connectionMap.put( "PRIMARY_ADDR", value );
						    	
						    	// primary port
						    	value = connectionInfo.getAttribute( "PRIMARY_PORT" );
						    	if ( value == null )
						    		value = new Integer( 22516 );
						    	connectionMap.put( "PRIMARY_PORT", value );
						    	
						    	// backup address
						    	value = connectionInfo.getAttribute( "BACKUP_ADDR" );
						    	if ( value != null )
						    		connectionMap.put( "BACKUP_ADDR", value );
						    	
						    	// backup port
						    	value = connectionInfo.getAttribute( "BACKUP_PORT" );
						    	if ( value == null )
						    		value = new Integer( 22516 );
						    	connectionMap.put( "BACKUP_PORT", value );
						    	
						    	// weight
						    	value = connectionInfo.getAttribute( "WEIGHT" );
						    	if ( value == null )
						    		value = new Integer( 1 );
						    	connectionMap.put( "WEIGHT", value );
						    	
						    	m_replConnections[replConnIndex++] = connectionMap;
						    }
						}
			    	}
				}
        	}
	}

    public synchronized void handleElementChange( IElementChange elementChange )
    {
        final String elementType = elementChange.getElement().getIdentity().getType();
        final String elementName = elementChange.getElement().getIdentity().getName();
        
        // The boot file is regenerated for DS and replication connection changes even before the
        // DS is started or active.
        if ( elementType.equals( "MF_BACKUP_DIRECTORY_SERVICE" ) ||
            	(elementType.equals( "MF_DIRECTORY_SERVICE" ) ||
            	 elementType.equals( "MF_REPLICATION_CONNECTION" )) )
        	//force the container  to create a new ds boot file
        	m_containerImpl.generateDSBootFile( m_id );
        
        try
        {
            validateStarted();
            validateActive();
        }
        catch ( DSNotStartedException e ) // Directory Service has not been started yet
        {
            return;
        }
        catch ( MFServiceNotActiveException e ) // Directory Service has not been activated yet
        {
            return;
        }
      
        // A change to this DS's own element only refreshes the trace mask; nothing else in it is
        // reapplied here.
        if ( elementName.equals( m_id ) )
        { // the configuration element of the directory service has changed
            IElement dsElement = super.m_context.getConfiguration( elementName, true );
            setTraceMask( dsElement.getAttributes() );
            return;
        }
        
        if (m_ds == null)
        {
            return;
        }
            
        if ( elementType.equals( "MF_VALIDATOR" ) )
        {
            super.m_context.logMessage( "Load validation information from /_MFLibrary/validators.", 3 );
            m_ds.newTriggerValidator();
        }
        else 
            if ( elementType.equals( "MF_DS_HANDLER" ) )
            {
                super.m_context.logMessage( "Load Directory Service handler information from /_MFLibrary/ds_handlers.", 3 );
                m_ds.newDSHandlers();
            }
            else 
                if ( elementType.equals( "MF_AUTHENTICATION_DOMAIN" ) )
                {
                    // Change type 2 is treated as a deletion and ignored.
                    if ( elementChange.getChangeType() == 2 )
                    {
                        // don't care about authentication deletions
                        return;
                    }
                    
                    // a modify/update change to a domain authentication configuration element is passed on to the directory service
                    m_ds.newAuthenticationDescriptor( super.m_context.getConfiguration( elementName, true ) );
                    return;
                }
            
    }
    
    private void makeGlobalComponentUniquenessCall()
    {
    	String localHost = null;
    	try
    	{
    		localHost = InetAddress.getLocalHost().toString();
    	}
    	catch ( Exception e )
    	{
    		localHost = e.toString();
    	}
    	// ID format is "host|canonical(hostDir/domain)|role", with the role part only when fault
    	// tolerant. uniquenessCheck relies on exactly three tokens to spot a fault-tolerant
    	// responder.
    	final StringBuffer sb = new StringBuffer();
    	sb.append( localHost );
    	sb.append('|');
		try {
			sb.append( new File( m_hostDir == null ? m_hostDirDepricated : m_hostDir, m_context.getComponentName().getDomainName() ).getCanonicalPath() );
		} catch (IOException e) {}
    	if ( !m_isNotFaultTolerant )
    	{
        	sb.append('|');
        	sb.append(m_faultToleranceRole);
    	}

    	m_uniqunessCallID = sb.toString();
    	
    	// Repeats the uniqueness call every 3000 ms until a response arrives. A failing call ends
    	// the thread with a runtime exception.
    	m_uniquenessCheckThread = new Thread("DIRECTORY SERVICE - Uniqueness Checker"){
    		public void run()
    		{
    			while ( !m_uniquenessCallReceived )
    			{
    				try
    				{
    					m_frameworkContext.makeGlobalComponentUniquenessCall( "DIRECTORY SERVICE", m_uniqunessCallID );
    					if ( !m_isNotFaultTolerant )
        					m_frameworkContext.makeGlobalComponentUniquenessCall( "DIRECTORY SERVICE", m_uniqunessCallID, m_faultToleranceRole );
    				}
    				catch ( Exception e )
    				{
    					throw createMFRuntimeException( e );
    				}
    				
    				if ( m_uniquenessCallReceived )
    					break;
    				try
    				{
    					// Waits on the thread object itself; uniquenessCheck notifies that same
    					// object, so a response cuts the 3 s wait short.
    					synchronized( this )
    					{
    						this.wait( 3000L );	// wait a while and retry since we didn't yet get a response
    					}
    				}
    				catch ( InterruptedException e )
    				{
    					
    				}
    			}
    		}
    	};
    	m_uniquenessCheckThread.start();
    }
    
    public void uniquenessCheck(String containerID, String responderID) {
    	String thisContainerName = m_frameworkContext.getContainer().getContainerIdentity().getCanonicalName();
    	
		// Stops the retry loop on any response, including one that raises no conflict.
		synchronized(m_uniquenessCheckThread)
		{
			m_uniquenessCallReceived = true;
			m_uniquenessCheckThread.notify();
		}
		
		// At most one conflict response and shutdown per instance.
		if ( m_responseSent )
			return;
		
    	StringTokenizer st = new StringTokenizer( responderID, "|" );
    	// Only fault-tolerant IDs carry the third, role token.
    	boolean isFaultTolerantResponder = st.countTokens() == 3;
    	/*
    	 * check the the responder does not represent another instance on this DS
    	 */
    	
    	StringBuffer errorMessage = new StringBuffer();
    	if ( m_isNotFaultTolerant )
    	{
    		if ( isFaultTolerantResponder )
    		{
    			errorMessage.append( "Domain has both fault tolerant and non-fault tolerant Directory Service instances" );
    		}
    		else
    		if ( !containerID.equals(thisContainerName) )
    		{
    			errorMessage.append( "Domain has two active Directory Service instances" );
    		}
    	}
    	else //fault tolerant, i.e. responder and we have the same role (both primary or both backup)
    	{
    		if ( isFaultTolerantResponder )
    		{
        		// A response from this same container raises no conflict; only another container
        		// with the same role does.
        		if ( !containerID.equals(thisContainerName) )
	    		{
    				// Skip the host and path tokens to reach the role.
    				st.nextToken();
    				st.nextToken();
        			String responderRole =st.nextToken(); 
    				if ( responderRole.equals(m_faultToleranceRole) )
		                errorMessage.append( "Domain has two " + responderRole + " Directory Service instances");
	    		}
    		}
    		else
    			errorMessage.append( "Domain has both fault tolerant and non-fault tolerant Directory Service instances" );
    	}
    	
    	if ( errorMessage.length() > 0 )
    	{
    		try
    		{
    			// Announces this instance once more, then waits 3 s before shutting down with exit
    			// code 5.
    			m_frameworkContext.makeGlobalComponentUniquenessCall( "DIRECTORY SERVICE", m_uniqunessCallID );
    			m_responseSent = true;
    			Thread.sleep( 3000L ); // wait an extra 3 seconds
    		}
    		catch ( Exception e )
    		{
    			throw createMFRuntimeException( e );
    		}
    		
    		errorMessage.append( " (this container will be shutdown to allow configuration resolution):" );
    		errorMessage.append( IContainer.NEWLINE );
    		errorMessage.append( IContainer.NEWLINE );
    		errorMessage.append( '\t' );
    		errorMessage.append( "One is in container      : " ).append( thisContainerName );
    		errorMessage.append( IContainer.NEWLINE );
    		errorMessage.append( '\t' );
    		errorMessage.append( "The other is in container: " ).append( containerID );
    		errorMessage.append( IContainer.NEWLINE );
    		
    		shutdown( errorMessage.toString(), new Integer(5) );
    	}
    }

    public void shutdown(String errorMessage, Integer exitCode)
	{
    	shutdown(errorMessage, null, exitCode);
	}

	/**
	 * Serialized on m_shutdownLock. If the container is already closing, it returns without
	 * logging. The message is logged only when it is non-null and a context exists. exitCode must
	 * not be null, since it is unboxed.
	 */
	public void shutdown(String errorMessage, Throwable e, Integer exitCode)
	{
		synchronized(m_shutdownLock) {
			if(m_container.isClosing())
				return;
			if(errorMessage != null && super.m_context != null){
				if(e == null)
					 super.m_context.logMessage( errorMessage, 1 );
				else
					super.m_context.logMessage( errorMessage, e, 1 );
			}
			m_container.shutdown(exitCode.intValue());
		}
	}
	
	/**
	 * A global announcement targets every container under /containers, named as
	 * "domain.CONTAINER_NAME". Otherwise it targets only the persisted collection subscribers. A
	 * lookup failure shuts down with exit code 4.
	 */
	private void announceDirectoryServiceIsAvailable(final boolean isRestart, boolean isGlobalAnnouncement)
	{
		String[] tmp = null;
		if(isGlobalAnnouncement) {
			try {
				IDirElement[] elements = m_ds.getAllElements( "/containers", false );
	            ArrayList containers = new ArrayList();
				for ( int i = 0; i < elements.length; i++ )
				{
				    IAttributeSet attrs = elements[i].getAttributes();
				    String containerName = (String) attrs.getAttribute("CONTAINER_NAME");
				    containers.add(m_domainName + '.' + containerName);
				}
				tmp = (String[])(String[])containers.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
			} catch (MFException e) {
			    shutdown( e.getMessage(), new Integer(4) );
			}
		}else {
			try
			{
				tmp = ((IPersistSubscribers)m_ds).getCollectionSubscribers();
			} catch (DirectoryServiceException e)
			{
			    shutdown( e.getMessage(), new Integer(4) );
			}
		}
		final String[] subscribers = tmp;
		// Runs as a scheduled task so sending waits for container boot without blocking the
		// caller. Nothing is sent if the container began closing meanwhile.
		Runnable announcer = new Runnable() {
			public void run() {
				waitForContainerBoot();
				if(m_container.isClosing())
					return;
		        // Trace bit 0x100 decides whether send failures get logged.
		        boolean debugNotifications = (m_traceMask & 0x100) > 0;
		    	sendChangedElement(m_dsStartupElement, subscribers, isRestart, debugNotifications);
			}
		};
    	m_frameworkContext.scheduleTask( announcer, new Date( System.currentTimeMillis())); // trigger asynchronously as soon as possible
	}

	/**
	 * Polls in 1 s slices so a close is noticed even without a notify. An interrupt returns early,
	 * and the caller then checks only isClosing().
	 */
	private void waitForContainerBoot()
	{
		// wait for the container to finish it's boot stage, otherwise we might send messages too early.
	    synchronized(m_container)
	    {
			try {
				while(!m_container.isBooted() && !m_container.isClosing()) {
					m_container.wait(1000);
				}
			} catch (InterruptedException ie) {return;}
		}
	}

	/**
	 * The two subscriptions use separate try blocks so a failure in the library subscriptions
	 * still lets the external domain subscriptions go ahead.
	 */
	private void makeConfigChangeSubscriptions()
	{
		// in order to catch changes made to 'special' containers' configurations we subscribe for
		// their documents now.
		
		try {
			// subscribe for modifications of global validators
			super.m_context.getConfigurations( "/_MFLibrary/validators", true );
			// subscribe for modifications of global directory service handlers
			super.m_context.getConfigurations( "/_MFLibrary/ds_handlers", true );
		} catch ( Exception e ) {
			super.m_context.logMessage( e.toString()+":  Configuration validation will not be performed.", 3 );
		}
		
		// subscribe for changes of external domain elements.
		try {
			String[] descriptors = m_ds.getExternalDomainsDescriptors();
			boolean[] acceptIndicators = new boolean[ descriptors.length ];
			for( int i = 0; i < descriptors.length; i++)
				acceptIndicators[ i ]  = true;
			super.m_context.getConfigurations( descriptors, acceptIndicators );
		} catch ( Exception e ) {
			super.m_context.logMessage( e.toString()+":  on-the-fly modifications of external authentication connection parameters is not supported.", 3 );
		}
	}

	/**
	 * target is a canonical component name; the element is delivered to the AGENT of target's
	 * container. Every failure is swallowed and logged only when doDebug is set.
	 */
	public void sendChangedElement(final IBasicElement element, final String target, boolean tellThisContainerDSstarted, final boolean doDebug)
	{
		try
		{
			if ( m_ds.areNotificationsSuspended(target) )
		    {
				logDebugMessage( 256, "Notifications suspended for \"" + target + "\"; will not notify it about \""+element.getIdentity().getName()+"\" modification" );
				return ;
		    }
			CanonicalName cName = new CanonicalName( target ); 
			// Same domain and container as target, with the component replaced by AGENT.
			CanonicalName remoteAgentName = new CanonicalName( cName.getDomainName(), cName.getContainerName(), "AGENT" );
			m_frameworkContext.invoke(remoteAgentName.getCanonicalName(), "receiveChangedElement", new Object[]{element}, new String[]{IBasicElement.class.getName()}, false, 0 );						
			if ( (m_traceMask & 1 ) > 0 )
	        	logDebugMessage( 256, "Notified \""+target+"\" about \""+element.getIdentity().getName()+"\" modification" );
		}
		catch(Throwable t)
		{
			// the failure is logged only when debugging is requested
			if ( doDebug )
	        	super.m_context.logMessage( "Failed to send configuration change to container "+target+", trace follows...", t, 7 );
		}
	}

	/**
	 * Batch form of sendChangedElement; the AGENT receives the whole array in one invoke. Here
	 * suspension is logged per element only under trace bit 0x100.
	 */
	public void sendChangedElements(final IBasicElement[] elements, final String target, boolean tellThisContainerDSstarted, final boolean doDebug)
	{
		try
		{
			if ( m_ds.areNotificationsSuspended(target) )
		    {
				if ( (m_traceMask & 0x100) > 0 ){
					for(int i=0;i<elements.length;i++)
						logDebugMessage( 256, "Notifications suspended for \"" + target + "\"; will not notify it about \""+elements[i].getIdentity().getName()+"\" modification" );
				}
				return ;
		    }
			CanonicalName cName = new CanonicalName( target ); 
			CanonicalName remoteAgentName = new CanonicalName( cName.getDomainName(), cName.getContainerName(), "AGENT" );
			m_frameworkContext.invoke(remoteAgentName.getCanonicalName(), "receiveChangedElements", new Object[]{elements}, new String[]{IBasicElement[].class.getName()}, false, 0 );						
			if ( (m_traceMask & 1 ) > 0 )
	        	logDebugMessage( 256, "Notified \""+target+"\" about \""+elements.length+"\" modifications");
		}
		catch(Throwable t)
		{
			// the failure is logged only when debugging is requested
			if ( doDebug )
	        	super.m_context.logMessage( "Failed to send configurations change to container "+target+", trace follows...", t, 7 );
		}
	}

}
