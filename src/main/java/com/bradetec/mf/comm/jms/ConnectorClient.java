/*
 * Provides a request/reply and notification client over a JMS topic connection. invoke and
 * invokeOneway marshal an operation into a BytesMessage and publish it through a DurableConnector,
 * and onMessage routes incoming replies and directed notifications back to their callers.
 * Configuration setters should run first; connect may run only once, and it builds the connection
 * factory by reflection, creates the connector and subscribes this object on its directed subject.
 * Each synchronous invoke registers a four-slot request array under its correlation ID in
 * m_activeRequests and waits on that array, while the listener thread stores the reply there and
 * notifies. Failed attempts can be retried under one registered retry callback whose decision is
 * shared by all failing invokers, and close wakes every waiter.
 */
package com.bradetec.mf.comm.jms;

import com.bradetec.mf.comm.ConnectTimeoutException;
import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.comm.IConnectorClient;
import com.bradetec.mf.comm.IDurableConnectorConsumer;
import com.bradetec.mf.comm.IExceptionListener;
import com.bradetec.mf.comm.INotificationListener;
import com.bradetec.mf.comm.IOrphanedReplyListener;
import com.bradetec.mf.comm.IRetryCallback;
import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.MFConnectAbortedException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.MFSecurityException;
import com.bradetec.mf.common.MFServiceNotActiveException;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.Level;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mx.util.LoaderInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnauthorizedClient;
import progress.message.jclient.Constants;
import progress.message.jclient.TopicConnectionFactory;

public class ConnectorClient implements IConnectorClient, IDurableConnectorConsumer, MessageListener  
{
	// trace connecting
	private static boolean DEBUG_TRACE_CONNECTION_STATE = false;
	// trace sendRequest
	private static boolean DEBUG_TRACE_REQUEST = false;
	// trace invoke
	private static boolean DEBUG_TRACE_INVOCATION = false;
	// trace request-retry behavior
	private static boolean DEBUG_TRACE_RETRY_CALLBACK = false;
	
	/**
	 * A value for this property, read once at class load, replaces REQUEST_TIMEOUT_DEFAULT and
	 * freezes the timeout: while it is set, setRequestTimeout does nothing and invoke always uses
	 * m_requestTimeout.
	 */
	private static String REQUEST_TIMEOUT_OVERRIDE_PROPERTY = "bradetec.mf.requestTimeoutOverride";
	private static String REQUEST_TIMEOUT_OVERRIDE = null;
	
	// trace message logging
 	protected int m_traceMask;
 	/**
 	 * Gates every line written by logMessage; initialize reads it from a Boolean system property,
 	 * and the debug timeout trace turns it on briefly and then restores it.
 	 */
 	protected boolean m_logConnectionMessages;
 		 
	// identity fields
	protected String m_domainName;
	protected String m_containerName;
	// name of my management node
	protected String m_managementNode;

	// requests use the default request timeout unless set otherwise
	protected long m_requestTimeout = REQUEST_TIMEOUT_DEFAULT;
	// connects timeout after ten seconds by default
	protected long m_connectTimeout = CONNECT_TIMEOUT_DEFAULT;
	// persistent delivery
	private int m_deliveryMode = 2;
	/**
	 * When false, connect subscribes with a null subscription name instead of m_subscriptionName.
	 */
	private boolean m_isDurable = true;
	// zero means socket connects never timeout
	protected long m_socketConnectTimeout = SOCKET_CONNECT_TIMEOUT_DEFAULT;

	// value used to create the management subscription subject
	private String m_directedSubscriptionSubject;
	// value used to create the replyTo topicName in requests
	private String m_directedReplyToSubject;
	// the durable subscription used to receive requests, replies and management notifications
	private String m_subscriptionName;
	/**
	 * Prefix plus the unique ID in its slash form; connect writes it into the caller's property
	 * map under "ConnectID", so the factory receives it through its matching setter.
	 */
	private String m_connectID;
	/**
	 * Role segment of the request topic for invokes that pass no role and for every oneway
	 * request; the client type for the first constructor and "MFCLIENT" for the container
	 * constructor.
	 */
	private String m_defaultRole;
	
	// current registered notification listeners
	private Hashtable m_notificationListeners;
	
	/**
	 * Set by connect and never reset: a second connect throws while it is non-null, so a closed
	 * client cannot connect again.
	 */
	protected DurableConnector m_durableConnector;
	
	protected ConnectionStateManager m_stateManager;
    
	protected IConsumer m_subscription;
    
	/**
	 * Maps each pending invoke's correlation ID to its request array; all map access synchronizes
	 * on the map, while the wait and the reply hand-off synchronize on the array, so invoke never
	 * holds the map lock while waiting.
	 */
	protected HashMap m_activeRequests;
    
	/**
	 * Notified after the connection listener, both on a security failure in connect and in
	 * onFailure.
	 */
	protected IExceptionListener m_exceptionListener;
    
	protected IConnectionListener m_connectionListener;
    
	/**
	 * Receives replies whose correlation ID is not in m_activeRequests, such as replies that
	 * arrive after their invoke has timed out and been removed.
	 */
	protected IOrphanedReplyListener m_orphanedReplyListener;
	
	protected boolean m_inContainer = false;
	
	/**
	 * Created in connect; after that, setRequestTimeout and setConnectTimeout push new values to
	 * it, and performCallback reads its connection URLs.
	 */
	private TopicConnectionFactory m_connectionFactory;
	
	// registered callback and associated handling
	private IRetryCallback m_retryCallback;
    
	/**
	 * Monitor for the waiters count and callbackAction of m_retryCallbackManager; threads waiting
	 * for the shared retry decision also wait on it.
	 */
	private Object m_requestLock;
    
	/**
	 * Non-null only while a retry callback is registered; testRetryCallback copies the reference
	 * to a local first, so a deregister during a retry round does not affect threads already
	 * inside it.
	 */
	private RetryCallbackManager m_retryCallbackManager;
	
	/**
	 * Set from a debug system property; with it, the first invoke in the JVM logs its effective
	 * timeout once, tracked by the static m_requestTimeoutPrinted flag.
	 */
	private static boolean m_debugRequestTimeout;
	private static boolean m_requestTimeoutPrinted;
		
	/**
	 * unpackResponse compares it with the thread's context class loader to decide whether a plain
	 * ObjectInputStream is enough.
	 */
	private static final ClassLoader m_loader = ConnectorClient.class.getClassLoader();
	
    // default request time out value
	public static long REQUEST_TIMEOUT_DEFAULT;
	
	// system property key to override default request timeout
	public static String REQUEST_TIMEOUT_DEFAULT_PROPERTY;
	
    // minimum request timeout
	public static final long REQUEST_TIMEOUT_MINIMUM = 10000L;

    // default connect timeout
	public static final long CONNECT_TIMEOUT_DEFAULT = 10000L;

    // minimum connect timeout
	public static final long CONNECT_TIMEOUT_MINIMUM = 10000L;

    // zero means never timeout
	public static final long SOCKET_CONNECT_TIMEOUT_DEFAULT = 0L;

	public static final long SOCKET_CONNECT_TIMEOUT_MINIMUM = 0;

	/**
	 * Root of every directed subject; request topics are built as optional node prefix + root +
	 * role + '.' + domain + '.' + container.
	 */
	public static final String MF_SUBJECT_ROOT  = "SonicMQ.mf.";
	public static final String MF_CONNECTID_PREFIX = "SonicMQ/mf/";
	public static final String MF_DIRECTORY_SERVICE_STR = "DIRECTORY SERVICE";
	public static final String MF_AGENT_MANAGER_STR = "AGENT MANAGER";
	public static final String MF_DIRECTORY_SERVICE_ID = "ID=" + MF_DIRECTORY_SERVICE_STR ;
	public static final String MF_AGENT_MANAGER_ID  = "ID=" + MF_AGENT_MANAGER_STR ;


	// request attributes
	private static final int REQUEST_ARRAY_LENGTH = 4;
	/**
	 * Slot positions in the four-element request array built by buildRequestArray and shared
	 * between the invoking thread and the reply listener.
	 */
	public static final int REQUEST_ID_INDEX = 0;
	public static final int REQUEST_TARGET_INDEX = 1;
	public static final int REQUEST_ATTEMPT_COUNT_INDEX = 2;
	public static final int REQUEST_REPLY_MESSAGE_INDEX = 3;
	public static final int MAX_REQUEST_ATTEMPT_COUNT = 3;


	// JMS properties for requests, replies and notifications
	protected static final String JMS_PROPERTY_PREFIX = "JMS_SonicMQ_mf_";
	public static final String JMS_COMMS_TYPE_PROPERTY = JMS_PROPERTY_PREFIX + "comms_type";
	
	// JMS property allows receivers to identify the content in a generically structured message
	public static final String JMS_CONTENT_TYPE_PROPERTY = JMS_PROPERTY_PREFIX + "content_type";
	// numeric values for JMS property
	public static final short NOTIFICATION_CONTENT_TYPE	= 0;
	public static final short REQUEST_CONTENT_TYPE		= 1;
	public static final short REPLY_CONTENT_TYPE		= 2;
	
	// JMS property supports the dynamic description of a topic to which to send a msg (for notifications)
	public static final String JMS_REPLY_TO_PROPERTY = JMS_PROPERTY_PREFIX + "reply_subject";

	/**
	 * Set on a request only when a management node has been configured.
	 */
	public static final String MY_MGMT_NODE_PROPERTY = JMS_PROPERTY_PREFIX + "my_mgmt_node";

	// request properties
	// flag marks the request as being one-way w/no reply
	public static final String JMS_ONEWAY_REQUEST_PROPERTY = JMS_PROPERTY_PREFIX + "oneway_request";
	// specifies the notification listener id
	public static final String JMS_LISTENER_ID_PROPERTY = JMS_PROPERTY_PREFIX + "listener_ID";
	// specifies the target for all request types
	public static final String JMS_REQUEST_TARGET_PROPERTY = JMS_PROPERTY_PREFIX + "target";
	// specifies the operation for JMX requests
	public static final String JMS_REQUEST_OPERATION_PROPERTY = JMS_PROPERTY_PREFIX + "operation";
	// specifies the number of milliseconds before a request expire
	public static final String JMS_REQUEST_TIMEOUT_PROPERTY = JMS_PROPERTY_PREFIX + "timeout";

	// reply properties
	// time the request was received
	public static final String JMS_REQUEST_RECEIVED_PROPERTY = JMS_PROPERTY_PREFIX + "received";
	// time the request was replied to
	public static final String JMS_REQUEST_REPLIED_PROPERTY = JMS_PROPERTY_PREFIX + "replied";

    // default connect behavior
	private static boolean DISABLE_FT_CLIENT = false;
	private static String DISABLE_FT_CLIENT_PROPERTY = "bradetec.mf.disableFTClient";
	/**
	 * Raw text of the flow-to-disk property, parsed and validated in
	 * setConnectionFactoryProperties.
	 */
	private static String FLOW_TO_DISK = null;
	private static String FLOW_TO_DISK_PROPERTY = "bradetec.mf.flowToDisk";
	/**
	 * When true, fixupURLs replaces any URL host that resolves to the local address with
	 * "localhost".
	 */
	private static boolean REPLACE_IPADDRESS_OR_HOSTNAME_WITH_LOCALHOST = false;
	private static String REPLACE_IPADDRESS_OR_HOSTNAME_WITH_LOCALHOST_PROPERTY = "bradetec.mf.replaceIPAddressOrHostNameWithLocalHost";
	
	// default invoke retry behavior
	private static boolean INFINITE_RETRY = false;
	/**
	 * When true, an InvokeTimeoutException that escapes an invoke attempt makes invoke log the
	 * failure and start over with a new request, instead of throwing.
	 */
	private static String INFINITE_RETRY_PROPERTY = "bradetec.mf.infiniteRetry";
	
	// support for trace messages
	public final static String NEWLINE = System.getProperty("line.separator");
 	/**
 	 * Shared by all instances to format the timestamp prefix in logMessage.
 	 */
 	private static SimpleDateFormat m_simpleDateFormat;
	
	/**
	 * Reads all JVM-wide settings once at class load. The override property is read after the
	 * default property, so it wins when both are set. A non-numeric value in either one makes the
	 * Long constructor throw, and class initialization then fails.
	 */
	static		
	{
		m_debugRequestTimeout = false;
		m_requestTimeoutPrinted = false;

		REQUEST_TIMEOUT_DEFAULT = 30000L;
		REQUEST_TIMEOUT_DEFAULT_PROPERTY = "bradetec.mf.requestTimeoutDefault";
		
	    String requestTimeoutDefault = System.getProperty(REQUEST_TIMEOUT_DEFAULT_PROPERTY);
	    if (requestTimeoutDefault != null)
	    {
	        REQUEST_TIMEOUT_DEFAULT = new Long(requestTimeoutDefault).longValue();
	    }
		
		// Only the exact lowercase "true" disables fault tolerance, whereas the localhost flag
		// below accepts "true" in any case.
		String tmp = System.getProperty(DISABLE_FT_CLIENT_PROPERTY, "false");
		DISABLE_FT_CLIENT = tmp != null && tmp.equals("true");
		
		FLOW_TO_DISK = System.getProperty(FLOW_TO_DISK_PROPERTY);
		
		String val = System.getProperty(REPLACE_IPADDRESS_OR_HOSTNAME_WITH_LOCALHOST_PROPERTY, "false");
		REPLACE_IPADDRESS_OR_HOSTNAME_WITH_LOCALHOST = val.equalsIgnoreCase("true");
		
		tmp = System.getProperty(INFINITE_RETRY_PROPERTY, "false");
		INFINITE_RETRY = tmp != null && tmp.equals("true");

		// the override property takes precedence over the default property
        REQUEST_TIMEOUT_OVERRIDE = System.getProperty(REQUEST_TIMEOUT_OVERRIDE_PROPERTY);
        if (REQUEST_TIMEOUT_OVERRIDE != null)
        {
        	REQUEST_TIMEOUT_DEFAULT = new Long(REQUEST_TIMEOUT_OVERRIDE).longValue();
        }

		// Parsed with Boolean, so any value other than "true", ignoring case, leaves the trace
		// off.
		String debugTimeout = System.getProperty("debug.request.timeout");
		if ( debugTimeout != null )
			m_debugRequestTimeout = new Boolean(debugTimeout).booleanValue();

		// initialize the formatter
		m_simpleDateFormat = new SimpleDateFormat();
		m_simpleDateFormat.applyPattern("yy/MM/dd HH:mm:ss");		
	}   
	
	/**
	 * Builds an identity unique to this instance from the client type, the local host address with
	 * dots turned into underscores (a.b.c.d becomes a_b_c_d), and a fresh UID. The subject keeps
	 * the dotted form, while the subscription name and connect ID use slashes.
	 */
	public ConnectorClient(String clientType)
	{ 
		String ipID = "0_0_0_0";
		// If the local host cannot be resolved, the placeholder "0_0_0_0" keeps the ID's shape.
		try{
			java.net.InetAddress addr = java.net.InetAddress.getLocalHost();
			ipID = addr.getHostAddress().replace('.', '_');
		} catch (Throwable t) {}
		
		String uniqueID = clientType + '.' + ipID + '.' + (new UID()).toString();
		
        // subject used to specify target of a synchronous/asynchronous request
		m_directedSubscriptionSubject = MF_SUBJECT_ROOT + uniqueID;
        // subject used to specify the reply needed for a request (set in custom property of request msg)
		m_directedReplyToSubject = m_directedSubscriptionSubject;
        
		// The dots become slashes only after both subjects are set, so the subjects keep dotted
		// segments while the durable subscription name and connect ID use slashes.
		uniqueID = uniqueID.replace('.', '/');
		
		m_subscriptionName = uniqueID; 
		
		initialize(uniqueID);
		  
		m_defaultRole = clientType;
	}
	
	/**
	 * Takes its identity from the container's domain and container names, so the durable
	 * subscription name depends only on those names and not on the running instance. Requests are
	 * received on a subject with a '*' segment before domain.container, and the reply subject has
	 * no such segment.
	 */
	public ConnectorClient(IContainerIdentity containerIdentity)
	{ 
		m_domainName = containerIdentity.getDomainName();
		m_containerName = containerIdentity.getContainerName();
		String uniqueID = m_domainName + '.' + m_containerName;
        // subject used to specify target of a synchronous/asynchronous request
		m_directedSubscriptionSubject = MF_SUBJECT_ROOT + '*' + '.' + uniqueID;
        // subject used to specify the reply needed for a request (set in custom property of request msg)
		m_directedReplyToSubject = MF_SUBJECT_ROOT + '.' + uniqueID;
		uniqueID = m_domainName + '/' + m_containerName;
		m_subscriptionName = uniqueID; 
		
		initialize(uniqueID);
		
		m_defaultRole = "MFCLIENT";
	}
	
	/**
	 * Shared tail of both constructors; once any instance sees the connection-tracing property
	 * set, it turns the static trace flag on for all instances.
	 */
	private void initialize(String uniqueID)
	{
		m_logConnectionMessages = Boolean.getBoolean("bradetec.mf.logConnectionMessages");
		String tr = System.getProperty("enableConnectorClientConnectionTracing");
		if ( tr != null && tr.equalsIgnoreCase("true")) 
			DEBUG_TRACE_CONNECTION_STATE = true;
		m_connectID = MF_CONNECTID_PREFIX + uniqueID;
		m_notificationListeners = new Hashtable();
		
		m_activeRequests = new HashMap();
		
		m_requestLock = new Object();
		m_retryCallbackManager = null;
	}
	
	public long getRequestTimeout()
	{
		return m_requestTimeout;
	}
	
	/**
	 * Does nothing while the override property is set; otherwise values under 10000 ms are raised
	 * to 10000 and the ping interval is recomputed, which reaches the factory only after connect.
	 */
	public void setRequestTimeout(long milliseconds)
	{
		if (REQUEST_TIMEOUT_OVERRIDE == null)
		{
			m_requestTimeout = milliseconds >= REQUEST_TIMEOUT_MINIMUM ? milliseconds : REQUEST_TIMEOUT_MINIMUM;
			setPingInterval();
		}
	}
	
	/**
	 * Computes timeout × 9 / 10000 with a floor of 20, so 30000 gives 27, and the 10000 minimum
	 * gives 9, which is raised to 20. Before connect there is no factory, and
	 * setConnectionFactoryProperties applies the value later.
	 */
	private void setPingInterval()
	{
		int pingInterval = (int)(getRequestTimeout() * 9l / 10000l);
		if (pingInterval < 20) pingInterval = 20;
			
		if (m_connectionFactory != null)
		{
			m_connectionFactory.setPingInterval(pingInterval);
		}
	}
	
	public long getConnectTimeout()
	{
		return m_connectTimeout;
	}
	
	/**
	 * Values below 10000 ms are raised to 10000; after connect, the fault-tolerance timeouts on
	 * the factory are reset to match, and any reflection failure there is swallowed, leaving the
	 * factory's earlier values.
	 */
	public void setConnectTimeout(long milliseconds)
	{
		m_connectTimeout = milliseconds >= CONNECT_TIMEOUT_MINIMUM ? milliseconds : CONNECT_TIMEOUT_MINIMUM;
		try
		{	
			if (m_connectionFactory != null)
			{
				// set to be in accordance with the configurable timeout
				setSonicMQFaultTolerance(m_connectionFactory);
			}
		}
		catch (Exception e)
		{
			//... ignore
		}
	}
	
	public void setDeliveryMode(int deliveryMode)
	{
		m_deliveryMode = deliveryMode;
	}
	
	public void setDurable(boolean durable)
	{
		m_isDurable = durable;
	}
	
	public long getSocketConnectTimeout()
	{
		return m_socketConnectTimeout;
	}
	
	/**
	 * Zero or negative means no socket timeout; positive values under 2000 ms are raised to 2000,
	 * so 500 becomes 2000.
	 */
	public void setSocketConnectTimeout(long milliseconds)
	{
		if (milliseconds <= 0)
			m_socketConnectTimeout = 0L;
		else if (milliseconds >= 2000L)
			m_socketConnectTimeout = milliseconds;
		else
			m_socketConnectTimeout = 2000L;
	}
	
	/**
	 * Used both as a request property and as the fallback routing prefix in getNodePrefix, so it
	 * should be set before invoking.
	 */
	public void setManagementNode(String node)
	{
		m_managementNode = node;
	}
	
	/**
	 * The socket timeout, delivery mode and durability take effect only if set before this call,
	 * since they are copied here. The ConnectID entry is written into the caller's own map, and a
	 * copy of that map drives the factory setters. An interrupted thread returns without
	 * subscribing, and with a timeout of zero or less, a connector that is not yet connected is
	 * not treated as a timeout.
	 */
	public void connect(Map properties, long timeout) throws Exception
	{
		// control multiple connect attempts
		if (m_durableConnector != null)
			throw new IllegalStateException("Cannot attempt to connect same connector more than once");
			
        // identify the connection
		properties.put("ConnectID", m_connectID);
       
        //
		// for any post-connection errors, throw the appropriate exception (specifics below),
		// and make sure to cleanup the connection, connector, etc. before throwing any exception 
		//
		Map factoryProperties = new HashMap(properties);
		// Assigned before the connector is created; a reflection failure in the next call throws
		// out of connect before any connector exists.
		m_connectionFactory = new TopicConnectionFactory();
		setConnectionFactoryProperties(m_connectionFactory, factoryProperties);
		
		try	
		{ 
			m_durableConnector = new DurableConnector(
			    this,
			    "Management",
			    timeout);
			// set the delivery mode
			m_durableConnector.setDeliveryMode(m_deliveryMode);
		}		 
		catch (MFConnectAbortedException cae)
		{
			// An aborted connect cleans up and rethrows without notifying the listeners, unlike
			// the security failure below.
			if (m_durableConnector != null)
				m_durableConnector.cleanup();
			throw cae;
		}
		catch (MFSecurityException se)
		{
			if (m_durableConnector != null)
			{
				m_durableConnector.cleanup();
			}
			
			if (m_connectionListener != null)
			{
			    m_connectionListener.onFailure(se);
			}
			if (m_exceptionListener != null)
			{
			    m_exceptionListener.onException(se);
			}
			throw se;
		}
		
		// Thread.interrupted clears the flag, so it is set again here; an interrupted connect
		// returns normally without subscribing.
		if (Thread.interrupted())
		{
		    Thread.currentThread().interrupt();
		
		}
		// not connected
		else if ( (timeout > 0) && (!m_durableConnector.isConnected()) )
		{
			// disable subscription connection
			m_durableConnector.cleanup();
			// throw out an exception
			throw new ConnectTimeoutException("Timeout occured while attempting to connect");  
		
		}
		// alive and connected
		else
		{
		    try
			{
		    	if (DEBUG_TRACE_CONNECTION_STATE)
		    	{
		    		System.out.println("ConnectorClient.connect: " +
		    			"subscription subject = " + m_directedSubscriptionSubject +
		    			", subscription name = " + m_subscriptionName);
		    	}
				// Registers this object as the MessageListener on the directed subject, durable
				// under m_subscriptionName unless setDurable(false) was called, so replies and
				// notifications arrive through onMessage.
				m_subscription = m_durableConnector.subscribe(
				    m_directedSubscriptionSubject,
				    (m_isDurable ? m_subscriptionName : null),
				    this,
				    null);
		    	if (DEBUG_TRACE_CONNECTION_STATE) System.out.println("ConnectorClient.connect: connection successfully established, m_subscription = " + m_subscription);
			}
			catch (JMSException e)
			{
				// map progress security exceptions to MF type of security exception
				Exception le = e.getLinkedException();
				// The four security exception types linked by the client library are reported as
				// an MFSecurityException that carries the original as its linked exception; any
				// other JMSException is rethrown unchanged.
				if (le != null && (le instanceof ESecurityPolicyViolation ||
							le instanceof ESecurityGeneralException ||
							le instanceof EPasswordExpired ||
							le instanceof EUnauthorizedClient))
				{
					MFSecurityException se = new MFSecurityException("Authentication failure");
					se.setLinkedException(le);
					throw se;
				}
        		throw e;
		   	}		   		
		}
	}
	
	/**
	 * Any NullPointerException raised inside the connector's check is reported as not connected.
	 */
	public boolean isConnected()
	{
		if (m_durableConnector == null) return false;
		try
		{
			return m_durableConnector.isConnected();
		} catch (NullPointerException npe)
		{
			return false;
		}
	}
	
	public IExceptionListener getExceptionListener()
	{
		return m_exceptionListener;
	}
	
	public void setExceptionListener(IExceptionListener listener)
	{
		m_exceptionListener = listener;
	}
	
	public IConnectionListener getConnectionListener()
	{
		return m_connectionListener;
	}
	
	public void setConnectionListener(IConnectionListener listener)
	{
		m_connectionListener = listener;
	}
	
	public IOrphanedReplyListener getOrphanedReplyListener()
	{
		return m_orphanedReplyListener;
	}
	
	public void setOrphanedReplyListener(IOrphanedReplyListener listener)
	{
		m_orphanedReplyListener = listener;
	}
	
	/**
	 * Allows only one callback at a time; each registration gets a fresh manager with no waiters
	 * and action -1.
	 */
	public synchronized void registerRetryCallback(IRetryCallback rcb)
	{
		if ( m_retryCallback != null)
		{
			throw new java.lang.IllegalArgumentException("Retry callback already registered;" +
				" only a single callback may be registered");
		}
		
		m_retryCallback = rcb;
		m_retryCallbackManager = new RetryCallbackManager();
				if (DEBUG_TRACE_RETRY_CALLBACK) System.out.println("ConnectorClient.registerRetryCallback: " +
			"m_retryCallback = " + m_retryCallback);
	}
	
	/**
	 * Threads already inside testRetryCallback keep their local manager reference, so clearing
	 * these fields does not change their outcome.
	 */
	public synchronized void deregisterRetryCallback()
	{
		m_retryCallback = null;
		m_retryCallbackManager = null;
		if (DEBUG_TRACE_RETRY_CALLBACK) System.out.println("ConnectorClient.deregisterRetryCallback: " +
			"m_retryCallback = " + m_retryCallback);
	}
	
	/**
	 * Delegates to the connector's cleanupPending and leaves listeners, pending requests and the
	 * retry callback untouched.
	 */
	public void closePending()
	{
	    if (m_durableConnector != null)
		{
	        m_durableConnector.cleanupPending();
		}
	}

	/**
	 * Cleans up the connector first, then wakes each waiting invoke with no reply stored, so it
	 * leaves its wait at once instead of running out its timeout. Finally, any threads waiting for
	 * a shared retry decision get action 0, which ends their request cycles.
	 */
	public void close()
	{
	    // durable connection includes the standard management subscription
		if (m_durableConnector != null)
		{
	        m_durableConnector.cleanup();
		}
	    
		// release all notification listeners
		m_notificationListeners.clear();
		
        synchronized (m_activeRequests)
        {
            Iterator iterator = m_activeRequests.values().iterator();
            while (iterator.hasNext())
            {
            	Object[] requestArray = (Object[])iterator.next();
                synchronized (requestArray)
                {
                	// notify waiting threads so that they will exit their waits
                    requestArray.notifyAll();
                }   
            }
            m_activeRequests.clear(); 
        }
        
		// Locking this instance serializes this step with registerRetryCallback and
		// deregisterRetryCallback.
		synchronized (this) 
		{           
			if (m_retryCallback != null)
			{
				synchronized (m_requestLock)
				{
					// Only threads inside testRetryCallback are affected; setting action 0 before
					// notifyAll makes each of them return true, so their invokes throw instead of
					// retrying.
					if (m_retryCallbackManager.waiters > 0)
					{
						// release waiters with an action that completes their request cycle
						m_retryCallbackManager.callbackAction = 0;
						m_requestLock.notifyAll();
					}
				}
				deregisterRetryCallback();
			}
		}
	}
	
	/**
	 * Listeners are keyed by hashCode, so a second listener with the same hash replaces the first
	 * in the table, and the returned delegate's close removes whatever entry has that key. A
	 * sender must put that hash in the listener ID property for handleDirectedNotification to find
	 * the delegate.
	 */
	public IConsumer addDirectedNotificationListener(INotificationListener listener)
	{
		NotificationListenerDelegate delegate = new NotificationListenerDelegate(listener);
		// listeners are keyed by the hash code of the listener
		m_notificationListeners.put(new Integer(listener.hashCode()), delegate);
		return delegate;
	}
	
    /**
     * Invokes an operation on the target using the default role and request timeout.
     * 
     * @param namespace
     * @param target
     * @param operationName
     * @param params
     * @param signature
     * @return the result of the operation
     * @throws Exception
     */
	public Object invoke(String commsType, String namespace, String target, String operationName, Object[] params,
	        String[] signature) throws Exception
	{
		return invoke(commsType, namespace, target, operationName, params, signature, m_defaultRole, m_requestTimeout);
	}
	
	public Object invoke(String commsType, String namespace, String target, String operationName, Object[] params,
        String[] signature, long timeout) throws Exception
    {
		return invoke(commsType, namespace, target, operationName, params, signature, m_defaultRole, timeout);
    }

    public Object invoke(String commsType, String namespace, String target, String operationName, Object[] params,
            String[] signature, String role)
            throws Exception
    {
    	return invoke(commsType, namespace, target, operationName, params, signature, role, m_requestTimeout);
	}

	/**
	 * Core synchronous call. Each pass of the outer loop builds a new request with a new
	 * correlation ID, and the inner loop republishes that same message after each retry-approved
	 * failure until a reply arrives or the cycle ends. A timeout that escapes the inner loop
	 * restarts the outer loop only when infinite retry is on, and the finally block always removes
	 * and clears the request entry.
	 */
	public Object invoke(String commsType, String namespace, String target, String operationName, Object[] params,
            String[] signature, String role, long requestTimeout)
            throws Exception
	{
		while (true)
		{
			long invokeStart = 0;
			long invokeRequestBuilt = 0;
			long invokeRequestSent = 0;
			long invokeReplyReceived = 0;
			if (DEBUG_TRACE_INVOCATION) 
			{
				invokeStart = System.currentTimeMillis();
				invokeReplyReceived = invokeStart;
				invokeRequestSent = invokeStart;
				invokeRequestBuilt = invokeStart;
			}
	
			// request object
			BytesMessage requestMessage = null;
	        // object used to track the request's state/results
			Object[] requestArray = null;
	        // key to request table
			String requestID = null;
			Object returnValue = null;

	        // A zero or negative timeout, or any timeout while the override property is set, falls
	        // back to the instance value.
	        if (requestTimeout <= 0 || REQUEST_TIMEOUT_OVERRIDE != null)
	            requestTimeout = m_requestTimeout;

			// DEBUG trace value
			if (m_debugRequestTimeout && !m_requestTimeoutPrinted )
			{
				boolean log = m_logConnectionMessages;
				m_logConnectionMessages = true;
			logMessage("ConnectorClient.invoke target == " + target + " using request timeout " + requestTimeout, 3);
				m_requestTimeoutPrinted = true;
				m_logConnectionMessages = log;

			}
	
	        // Computed once per outer pass and includes the connect timeout if the connector is
	        // disconnected right now. Without a callback, the inner loop gives up once this much
	        // time has passed since its first attempt; for example, 40000 ms is allowed when a
	        // 30000 ms request starts disconnected with a 10000 ms connect timeout.
	        long overallTimeout = determineOverallTimeoutValue(requestTimeout);
	
	            try
	            {
					try
					{
			            requestMessage = buildRequestMessage(commsType, target, operationName, params, signature);
					}
					// identify and handle marshalling failures
					catch (Exception e)
					{
						if ((m_traceMask & 0x20) > 0)
							logMessage("Failed to marshal request, trace follows...", e, 7);
		        		throw e;
					}
		        	catch (java.lang.Error e)
				    {
						if ((m_traceMask & 0x20) > 0)
							logMessage("Failed to marshal request, trace follows...", e, 7);
			    		throw e;
				    }
	        		            
			        // The correlation ID set in buildRequestMessage doubles as the request key,
			        // and the reply listener finds the array by the reply's correlation ID.
			        requestID = requestMessage.getJMSCorrelationID();
	        		
			        if (DEBUG_TRACE_INVOCATION) System.out.println("ConnectorClient.invoke: requestID = " + requestID);
	
			        requestArray = buildRequestArray(target, requestID);
			        // Registration happens before publishing, so a reply that arrives before the
			        // wait begins still finds its array.
			        synchronized (m_activeRequests)
	    			{
				        m_activeRequests.put(requestID, requestArray);
	    			}
	    			if (DEBUG_TRACE_INVOCATION) System.out.println("ConnectorClient.invoke: added active request entry for requestID: " + requestID);

					boolean isRequestAttemptComplete = false;
					long requestAttemptTimeout = 0;
					long requestAttemptStartTime = System.currentTimeMillis();
					
		        	CanonicalName cName = new CanonicalName(namespace);
					String topicName = getNodePrefix(cName) + MF_SUBJECT_ROOT
						+ role + '.' + cName.getDomainName() + '.' + cName.getContainerName();
	    			
			        while (!isRequestAttemptComplete)
					{
			        	synchronized (requestArray)
			        	{
			        		// reset the reply message to null in case this is a repeat request (ie. retry after FT)
			        		requestArray[REQUEST_REPLY_MESSAGE_INDEX] = null;
			        	}
					
			        	if (DEBUG_TRACE_RETRY_CALLBACK) System.out.println("ConnectorClient.invoke: " +
			        		"m_retryCallback = "  + m_retryCallback);
			        	// Without a retry callback, the deadline is checked before every publish;
			        	// with a callback registered, only the callback's answers end the loop.
			        	if ((m_retryCallback == null) &&
			        		(System.currentTimeMillis() > (requestAttemptStartTime + overallTimeout)))
			        	{
					        if ((m_traceMask & 0x20) > 0)
					        	logMessage("Timeout of synchronous invoke occurred while trying to establish management connection," +
					        		" target - " + operationName  + "()", 7);
		
			        	isRequestAttemptComplete = true;
			        	cleanupRequestArray(requestArray);
			        	
			        	throw new InvokeTimeoutException("Request timed out while trying to establish management connection," +
			        		" target - " + operationName  + "()");
			        } 
	
			    	try
				    {
				    	// Recomputed for each attempt, because the connection may have dropped or
				    	// come back since the last one; the value is stamped on the message,
				    	// passed to publish and used as the reply wait.
				    	requestAttemptTimeout = determineOverallTimeoutValue(requestTimeout);

						if (DEBUG_TRACE_INVOCATION) System.out.println("ConnectorClient.invoke: operationName = " + operationName + ", role = " + role);

            			requestMessage.setLongProperty(JMS_REQUEST_TIMEOUT_PROPERTY, requestAttemptTimeout);
						if (DEBUG_TRACE_INVOCATION) System.out.println("topic="+topicName+", target="+target+", operationName="+operationName+", replyTo="+getReplyTo());
					
					
					if (DEBUG_TRACE_INVOCATION)
				    {
						invokeRequestBuilt = System.currentTimeMillis();
				    }
					
			    	// send the request
			    	m_durableConnector.publish(
	    		    		topicName,
	    		    		requestMessage,
	    		    		requestAttemptTimeout,
							requestTimeout,
	    		    		requestArray
			                );
					if (DEBUG_TRACE_INVOCATION)
				    {
						invokeRequestSent = System.currentTimeMillis();
				    }
				    if (DEBUG_TRACE_INVOCATION) System.out.println("ConnectorClient.invoke: published request to topicName: " + topicName);
				    }
				    // failed to publish request
				    catch (InvokeTimeoutException e)
				    {
				    	// If the callback returns an action other than 0, the loop publishes
				    	// again. Otherwise a new exception naming the target and operation is
				    	// thrown, keeping the comms subtype when publish raised one.
				    	isRequestAttemptComplete = handleRequestAttemptFailure(target, operationName, e, cName);
						if (DEBUG_TRACE_INVOCATION) System.out.println("ConnectorClient.invoke: request cycle complete = "  + isRequestAttemptComplete);
	    				if (isRequestAttemptComplete)
						{
	    					throw (e instanceof InvokeTimeoutCommsException ?
	    						new InvokeTimeoutCommsException(target + " - " + operationName  + "()") :
	    						new InvokeTimeoutException(target + " - " + operationName  + "()"));
						}
	
						continue;
			    	}
		    	catch (JMSException e)
				{
	    			// Security failures raised while publishing are mapped to MFSecurityException
	    			// in the same way as in connect; any other JMSException ends the call
	    			// unchanged.
	    			isRequestAttemptComplete = true;
	    			Exception le = e.getLinkedException();
					if (DEBUG_TRACE_INVOCATION) le.printStackTrace();
					// map progress security exceptions to MF type of security exception
					if (le != null && (le instanceof ESecurityPolicyViolation ||
								le instanceof ESecurityGeneralException ||
								le instanceof EPasswordExpired ||
								le instanceof EUnauthorizedClient))
					{
				    	MFSecurityException se = new MFSecurityException("Authorization failure");
						se.setLinkedException(le);
						throw se;
					}
					throw e;
				}
				// identify and handle other failures
				catch (Exception e)
				{
					if (DEBUG_TRACE_INVOCATION) e.printStackTrace();
					throw e;
				}
				catch (java.lang.Error e)
			    {
					if (DEBUG_TRACE_INVOCATION) e.printStackTrace();
					throw e;
			    }
	
	    		BytesMessage replyMessage = null;
				try
				{
					if (DEBUG_TRACE_INVOCATION) System.out.println("ConnectorClient.invoke: preparing to wait for reply to requestID: " + requestID);
					
					// wait for reply notification
					synchronized (requestArray)
					{
						// determine whether the reply has already been received
						if (requestArray[REQUEST_REPLY_MESSAGE_INDEX] == null)
						{
							// the reply message has not been received, so wait
							requestArray.wait(requestAttemptTimeout);
						}
						// The null check before waiting runs under the same lock the listener uses
						// to store the reply, so a reply that arrived earlier is not missed. A
						// null slot after the wait means the time ran out, or close woke the
						// thread without storing anything.
						replyMessage = (BytesMessage)requestArray[REQUEST_REPLY_MESSAGE_INDEX];
					}
						
					if (DEBUG_TRACE_INVOCATION)
				    {
						invokeReplyReceived = System.currentTimeMillis();
				    }
					
					// request timed out
					if (replyMessage == null)
					{
						if (DEBUG_TRACE_INVOCATION) System.out.println("ConnectorClient.invoke: timeout for requestID: " + requestID);
						
	                    // construct timeout exception
	                    DurableConnector connector = m_durableConnector;
			        	String message = target + " - " + operationName  + "()";
			        	// The exception type records whether the connector was still connected
			        	// when the wait ran out: connected gives a plain timeout, while
			        	// disconnected or missing gives InvokeTimeoutCommsException.
			        	InvokeTimeoutException ite = ((connector != null) && connector.isConnected()) ?
			        		new InvokeTimeoutException(message) : new InvokeTimeoutCommsException(message);
	                                						
						isRequestAttemptComplete = handleRequestAttemptFailure(target, operationName, ite, cName);
	                    // handle request attempt failure
				        if (isRequestAttemptComplete)
		    			{
					        if ((m_traceMask & 0x20) > 0)
					        {
					            StringBuffer msg = new StringBuffer("Timeout of synchronous invoke occurred");
					            // Trace bit 1 adds the target and operation to this log line,
					            // which itself needs bit 0x20.
					            if ((m_traceMask & 1) > 0)
					            {
					                msg.append(", details...");
					                msg.append("\n\ttarget = ").append(target);
					                msg.append("\n\trequest = ").append(operationName);
					            }
					            logMessage(msg.toString(), 7);
					        }
		    				throw ite; // "method invoked" can TIME-OUT!
	                    }
	
						continue;
					}
				}
				// interrupted while waiting for the reply
				catch(InterruptedException e)
				{
					if (DEBUG_TRACE_INVOCATION) System.out.println("ConnectorClient.invoke: InterruptedException thrown while waiting for reply...");
					// Sets the interrupt flag again before rethrowing, so callers higher up still
					// see it.
					Thread.currentThread().interrupt();
					throw e;
				}
				
				try
				{
					// Replies are read as a null-result flag followed by an optional
					// length-prefixed serialized object; see unpackResponse.
					returnValue = unpackResponse(replyMessage);
				}
				// identify and handle unmarshalling failures
				catch (Exception e)
				{
					isRequestAttemptComplete = true;
					if ((m_traceMask & 0x20) > 0)
						logMessage("Failed to unmarshal reply, trace follows...", e, 7);
					throw e;
				}
	        	catch (java.lang.Error e)
			    {
					isRequestAttemptComplete = true;
					if ((m_traceMask & 0x20) > 0)
						logMessage("Failed to unmarshal reply, trace follows...", e, 7);
			    	throw e;
			    }
	
				// handle exceptions to request/reply business logic -- typically FT failure
		    	if (returnValue instanceof MFServiceNotActiveException)
				{
					// retry the request, subject to the retry callback
				    if (DEBUG_TRACE_INVOCATION) System.out.println("ConnectorClient.invoke: received MFServiceNotActiveException while publishing service request, set up for next FT attempt, requestID: " + requestID);
	                                						
				    // A returned MFServiceNotActiveException is handled like a transport failure
				    // and goes to the retry callback; without a callback, the call ends with a new
				    // exception naming the target. This branch must come before the general
				    // Exception branch, which would otherwise throw the exception directly.
				    isRequestAttemptComplete = handleRequestAttemptFailure(target, operationName, (MFRuntimeException)returnValue, cName);
				    if (isRequestAttemptComplete)
	    			{
	    				throw new MFServiceNotActiveException("Requested service not in active state, target: " + target);
	                }
	
					continue;
				}
				else if (returnValue instanceof Error)
				{
					isRequestAttemptComplete = true;
					if ((m_traceMask & 0x20) > 0)
						logMessage("Error thrown during attempted operation, trace follows...", (Throwable)returnValue, 7);
					// Remote Errors and Exceptions arrive as ordinary return values and are thrown
					// here, in the caller's thread.
					throw (Error)returnValue;
				}
		       	else if (returnValue instanceof Exception)
				{
					isRequestAttemptComplete = true;
					if ((m_traceMask & 0x20) > 0)
						logMessage("Exception thrown during attempted operation, trace follows...", (Throwable)returnValue, 7);
					throw (Exception)returnValue;
				}
	
			    if (DEBUG_TRACE_INVOCATION) System.out.println("ConnectorClient.invoke: successfully received proper response to request, requestID: " + requestID);
			    isRequestAttemptComplete = true;
				// The break leaves only the inner loop; the finally block then removes the entry
				// before the value is returned.
				break;
	            }
	        }
	        catch (InvokeTimeoutException e) 
	        {
	        	// support infinite re-try of an invoke
	        	if (INFINITE_RETRY)
	        	{
					// Continuing restarts the outer loop, which builds a new message and
					// correlation ID; the finally block removes the old entry first. Only
					// exceptions of the InvokeTimeoutException type are retried this way.
					logMessage("Request failure, retrying...", 2);
					continue;
	        	}
	        	else
	        	{
		        	throw e;
	        	}
	        }
	        finally
	        {
	        	// synchronized access to request data
                synchronized (m_activeRequests)
                {
                	// The removal returns null if close has already cleared the map, and
                	// cleanupRequestArray ignores a null array.
                	requestArray = (Object[])m_activeRequests.remove(requestID);
					// clean up the request array
					cleanupRequestArray(requestArray);
                }
	        }

	        if (DEBUG_TRACE_INVOCATION)
	        {
	        	long invokeDone = System.currentTimeMillis(); 
	        	System.out.println(
		        	"Invoke request for operation " + operationName + ".\n\t" +
		        	"took " + (invokeDone - invokeStart) + " ms.\n\t" +
		        	"building the request took " + (invokeRequestBuilt - invokeStart) + " ms.\n\t" +
		        	"sending the request took " + (invokeRequestSent - invokeRequestBuilt) + " ms.\n\t" +
		        	"receiving the reply took " + (invokeReplyReceived - invokeRequestSent) + " ms.\n\t" +
		        	"unpacking the reply took " + (invokeDone - invokeReplyReceived) + " ms.");        		
	        }

	    	return returnValue;
		}
	}
	

	/**
	 * Unboxes the timeout, so a null Long throws NullPointerException.
	 */
	public void invokeOneway(String commsType, String namespace, String target, String operationName, Object[] params,
	        String[] signature, Long timeout) throws InvokeTimeoutException, Exception
	{
		invokeOneway(commsType, namespace, target, operationName, params, signature, timeout.longValue() );
	}
	
	public void invokeOneway( String commsType, String namespace, String target, String operationName, Object[] params,
	        String[] signature, long timeout ) throws InvokeTimeoutException, Exception
	{
		// Passes the same value as both the publish timeout and the time-to-live. With 0, the next
		// overload replaces the timeout with the instance default but passes a ttl of 0.
		invokeOneway( commsType, namespace, target, operationName, params, signature, timeout, timeout );
	}
	
	/**
	 * Sends without waiting for a reply: the message is flagged one-way and always uses the
	 * default role. The request array goes to publish but is never registered in m_activeRequests,
	 * so any reply takes the orphaned-reply path. Failures other than timeouts are rewrapped in a
	 * plain Exception, and only the log carries the original trace.
	 */
	public void invokeOneway( String commsType, String namespace, String target, String operationName, Object[] params,
	        String[] signature, long timeout, long ttl) throws InvokeTimeoutException, Exception
	{
		// request object
		BytesMessage requestMessage = null;
		// key to request table
		String requestID = null;
		// object used to track the request's state/results
		Object[] requestArray = null;
	
	 	CanonicalName cName = new CanonicalName(namespace);
		String topicName = getNodePrefix(cName) + MF_SUBJECT_ROOT + m_defaultRole + '.' +
			cName.getDomainName() + '.' + cName.getContainerName();
		requestID = "2";
		requestArray = buildRequestArray(target, requestID);
		
        if (timeout == 0 || REQUEST_TIMEOUT_OVERRIDE != null)
            timeout = m_requestTimeout;

		// DEBUG trace value
		if (m_debugRequestTimeout && !m_requestTimeoutPrinted )
		{
			boolean log = m_logConnectionMessages;
			m_logConnectionMessages = true;
			logMessage("ConnectorClient.invoke target == " + target + " using request timeout " + timeout, 3);
			m_requestTimeoutPrinted = true;
			m_logConnectionMessages = log;
		}

	 	try
	 	{
			requestMessage = buildRequestMessage(commsType, target, operationName, params, signature);
			requestMessage.setBooleanProperty(JMS_ONEWAY_REQUEST_PROPERTY, true);
		}
		// identify and handle marshalling failures
		catch (Throwable e)
		{
			if ((m_traceMask & 0x20) > 0)
				logMessage("Failed to marshal (oneway) request, trace follows...", e, 7);
	 		throw new Exception("Failed to marshal (oneway) request.");
		}
     	
		try
		{
			m_durableConnector.publish(
					topicName,
					requestMessage,
					timeout,
					ttl,
					requestArray);
		}
		catch (InvokeTimeoutCommsException e)
		{
			// Timeouts are rethrown with the canonical name and operation; the comms subtype is
			// caught first because it is also an InvokeTimeoutException.
			throw new InvokeTimeoutCommsException(cName + " : " + operationName	+ "()");		
		}
		catch (InvokeTimeoutException e)
		{
			throw new InvokeTimeoutException(cName + " : " + operationName	+ "()");
		}
	   // identify and handle other failures
		catch (Throwable e)
		{
			if ((m_traceMask & 0x20) > 0)
				logMessage("Failed to publish (oneway) request, trace follows...", e, 7);
			throw new Exception("Failed to publish (oneway) request: " + e);
		}
	}
	
	
	//
	// management operation construction/handling
	//
	// --------------------------------------------
	public void dumpRequestArray(Object[] requestArray)
	{
		// Debug helper that prints each slot of a request array to standard output.
		System.out.println("ConnectorClient.dumpRequestArray: ");
		System.out.println("ConnectorClient.dumpRequestArray: requestID = " + requestArray[REQUEST_ID_INDEX]);
		System.out.println("ConnectorClient.dumpRequestArray: reply message = " + requestArray[REQUEST_REPLY_MESSAGE_INDEX]);
		System.out.println("ConnectorClient.dumpRequestArray: target = " + requestArray[REQUEST_TARGET_INDEX]);
		System.out.println("ConnectorClient.dumpRequestArray: request attempt count = " + requestArray[REQUEST_ATTEMPT_COUNT_INDEX]);
	}
	
	/**
	 * Nulls every slot so the array no longer keeps the target or reply message reachable; a null
	 * array is ignored.
	 */
	private void cleanupRequestArray(Object[] requestArray)
	{
		if (requestArray != null)
		{
			for (int i = 0; i < requestArray.length; i++)
			{
				requestArray[i] = null;
			}
		}
	}



	//
	// --------------------------------------------
	// debug tracing
	// --------------------------------------------
	//
	
	public int getTraceMask()
	{
		return m_traceMask;
	}
	
	// limit trace mask values to be positive
	public void setTraceMask(int traceMask)
	{
		// Bit 0x20 gates the failure logs throughout this class, and bit 1 adds details to timeout
		// logs.
		m_traceMask = traceMask;
		if (m_traceMask < 0)
			m_traceMask = 0;
	}
	
	/**
	 * The connector's own answer wins. Otherwise the text after the first '@' in the container
	 * name is used, so "c1@nodeA" gives "nodeA", while no '@', a leading '@' or a trailing '@'
	 * gives null.
	 */
	public String getLocalRoutingNodeName() 
	{
		String node = null;
        if (m_durableConnector != null)
        {
            node = m_durableConnector.getLocalRoutingNodeName();
        }
        
        if ( node == null && m_containerName != null)
        {
        	int index = m_containerName.indexOf('@');
        	if ( index > 0)
        	{
        		index++;
        		if (index < m_containerName.length())
        		{
        			node = m_containerName.substring(index);
        		}
        	}
        }
        return node;
	}
	
    /**
     * Prefixes the reply subject with the local routing node and "::", so node N and subject S
     * give "N::S"; with no node, the subject alone is used.
     */
    public String getReplyTo()
    {
        // Prepend the local node, that the ConnectorClient is connected to, on to the replyTo.
        // Allow for accessing containers on peer nodes to be the same as accessing containers
        // on the local node.
        StringBuffer sb = new StringBuffer();
        String localRoutingNodeName = getLocalRoutingNodeName();
        if (localRoutingNodeName != null)
        {
            sb.append(localRoutingNodeName).append("::");
        }
        sb.append(m_directedReplyToSubject);
        return sb.toString();
    }
	
    /**
     * Converts global container identity into a container identity with
     * Instance ID prefixed if the Instance ID is not null.
     *  
     * Pseudo-Container ID format: [INSTANCE-ID]GLOBAL-ID
     *  
     * @return Current pseudo-container ID
     */
    public static String getPseudoContainerID(String globalID, String instanceID)
        {
            // Instance "i1" and global "g" give "[i1]g"; a null instance leaves the global ID
            // unchanged.
            StringBuffer pseudoContainerID = new StringBuffer();
            
        if(instanceID != null)
        	{
                pseudoContainerID.append('[');
                pseudoContainerID.append(instanceID);
                pseudoContainerID.append(']');
            }        
            pseudoContainerID.append(globalID);
            
            return pseudoContainerID.toString();
        }
	
    
    /**
     * Each call gets a fresh UID as its correlation ID. The body is a boolean that is true when
     * the signature is empty, then, only when the signature is not empty, an int byte count and
     * one Java-serialized stream holding the signature array and then the params array. With an
     * empty signature the params are not sent, and a null signature throws NullPointerException.
     */
    protected BytesMessage buildRequestMessage(String commsType, String target, String operationName, Object[] params,
            String[] signature) throws Exception
    {
        String requestID;
        BytesMessage requestMessage = null;
        	 
        // generate unique operation id
        requestID = (new UID()).toString();
		requestMessage = new progress.message.jimpl.BytesMessage();
 	    
		requestMessage.setJMSCorrelationID(requestID);

   	    // identify my management node, if any
        if (m_managementNode != null)
        {
                    requestMessage.setStringProperty(MY_MGMT_NODE_PROPERTY, m_managementNode);
        }

		// The reply-to includes the local node prefix from getReplyTo, so the replying side can
		// route back across nodes.
		requestMessage.setStringProperty(JMS_REPLY_TO_PROPERTY, getReplyTo());
		requestMessage.setStringProperty(JMS_COMMS_TYPE_PROPERTY, commsType);
		requestMessage.setShortProperty(JMS_CONTENT_TYPE_PROPERTY, REQUEST_CONTENT_TYPE);
		requestMessage.setStringProperty(JMS_REQUEST_TARGET_PROPERTY, target);
		requestMessage.setStringProperty(JMS_REQUEST_OPERATION_PROPERTY, operationName );

		if (DEBUG_TRACE_INVOCATION)
		{
			System.out.println("ConnectorClient.buildInvokeRequest: " +
				"replyTo = " + requestMessage.getStringProperty(JMS_REPLY_TO_PROPERTY) +
				", MY_MGMT_NODE = " + requestMessage.getStringProperty(MY_MGMT_NODE_PROPERTY) +
				", target = " + requestMessage.getStringProperty(JMS_REQUEST_TARGET_PROPERTY) +
				", operation = " + requestMessage.getStringProperty(JMS_REQUEST_OPERATION_PROPERTY) +
				" for requestID = " + requestID);
		}
			
		// signature defined implies parameters are included
		requestMessage.writeBoolean(signature.length == 0);
		if ( signature.length > 0 )
		{
			ByteArrayOutputStream arrayOut = new ByteArrayOutputStream(5*1024);
			synchronized (arrayOut)
			{
				ObjectOutputStream out = new ObjectOutputStream(arrayOut);
				// write the signature and
				out.writeObject(signature);
				// parameters if any
				out.writeObject(params);
				
				// Flushing before size() makes the length prefix count every byte that the next
				// write copies.
				out.flush();
				
		    	// write the length and the serialized bytes as the msg body
				requestMessage.writeInt(arrayOut.size());
				requestMessage.writeBytes(arrayOut.toByteArray());
				out.close();
			}
		}

		return requestMessage;		
    }
	
    //
    // computes a node-routing prefix qualified with the target (otherwise, defaults to the management node)
    //
	protected String getNodePrefix(CanonicalName cName)
	{
		// The text after the first '@' in the target container names the node, so "c1@nodeB" gives
		// "nodeB::". Otherwise the management node is used as the prefix, and with neither the
		// prefix is empty.
		String targetContainer = cName.getContainerName();
	 	int index = targetContainer.indexOf('@');
	 
	 	if ( index > 0)
	 	{
	 		index++;
	 		if (index < targetContainer.length())
	 		{
	 			return targetContainer.substring(index) + "::";
	 		}
			}
	 
	 	// default to node name prefix of the ConnectorClient, if any
	 	if (m_managementNode != null)
	 	{
	 		return m_managementNode + "::";
	 	}
     
	 	// no node-based routing
	 	return "";
	}

	/**
	 * Writes "[yy/MM/dd HH:mm:ss] (level) message" to standard error, only when connection logging
	 * is on; severityLevel indexes Level.LEVEL_TEXT, so it must be a valid index there.
	 */
	public void logMessage(String message, int severityLevel)
	{
		if (m_logConnectionMessages)
		{
			StringBuffer timestampedMessage = new StringBuffer();
			timestampedMessage.append('[');
			timestampedMessage.append(m_simpleDateFormat.format(new Date(System.currentTimeMillis())));
			timestampedMessage.append("]");
		timestampedMessage.append(" (");
		timestampedMessage.append(Level.LEVEL_TEXT[severityLevel]);
		timestampedMessage.append(") ");
			timestampedMessage.append(message);
		System.err.println(timestampedMessage.toString());
			System.err.flush();
		}	      
	 }
	
	/**
	 * Appends the full stack trace below the message; the text is built even when logging is off
	 * and is then discarded by the other overload.
	 */
	public void logMessage(String message, Throwable exception, int severityLevel)
	{
		StringBuffer buffer = new StringBuffer(message);
		buffer.append(NEWLINE);
		ByteArrayOutputStream out = new ByteArrayOutputStream(128);
		synchronized (out)
		{
			PrintWriter writer = new PrintWriter(out, true);
			printStackTrace(exception, writer);
			byte[] data = out.toByteArray();
			try{out.close();}catch(IOException io){}
			buffer.append(new String(data));
		}
		logMessage(buffer.toString(), severityLevel);
	}

	public synchronized TopicConnectionFactory getConnectionFactory()
	{
		return m_connectionFactory;
	}

	public synchronized boolean isInContainer()
	{
		return m_inContainer;
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Private methods
	////////////////////////////////////////////////////////////////////////////

	private void setSonicMQFaultTolerance(TopicConnectionFactory tcFactory)
		throws RuntimeException, NoSuchMethodException,
			InvocationTargetException, IllegalAccessException
	{
		// Skipped when the disable property is exactly "true". The settings are applied by
		// reflection with Boolean and Integer parameter types, and the timeouts are whole seconds
		// taken from m_connectTimeout, so 10000 gives 10. A missing method throws
		// NoSuchMethodException to the caller.
		if (!DISABLE_FT_CLIENT)
		{
			Boolean b = Boolean.TRUE;
			Method setter = null;
			setter = TopicConnectionFactory.class.getMethod("setFaultTolerant", new Class[] { b.getClass() });
			setter.invoke(tcFactory, new Object[] { b });
			Integer timeout = (int)m_connectTimeout / 1000 ;
			setter = TopicConnectionFactory.class.getMethod("setFaultTolerantReconnectTimeout", new Class[] { timeout.getClass() });
			setter.invoke(tcFactory, new Object[] { (timeout) });
			setter = TopicConnectionFactory.class.getMethod("setInitialConnectTimeout", new Class[] { timeout.getClass() });
			setter.invoke(tcFactory, new Object[] { timeout });
		}

	}

	/**
	 * Applies settings in a fixed order. The monitor interval and load balancing come first, then
	 * each caller property through a set<Name> method, then forced sequential and persistent
	 * delivery, the timeouts, the ping interval, fault tolerance and flow-to-disk. Caller entries
	 * can therefore override load balancing but not the settings forced after them.
	 */
	private void setConnectionFactoryProperties(
		TopicConnectionFactory factory,
		Map factoryProperties)
		throws NoSuchMethodException, NoSuchFieldException,
			InvocationTargetException, IllegalAccessException
	{
	    // optional ConnectionMonitor interval
	    String monitorInterval = System.getProperty("monitorInterval");
	    // A negative monitor interval is ignored; a non-numeric one throws NumberFormatException
	    // out of connect.
	    if (monitorInterval != null)
		{
	        int val = Integer.parseInt(monitorInterval);
			if (val >= 0)
			{
	            factory.setMonitorInterval(val);
			}
		}
	    
		Method setter = null;
		
		// enable load balancing
		factory.setLoadBalancing(true);

		// now set any other props that may be present
		Iterator i = factoryProperties.entrySet().iterator();

		while (i.hasNext())
		{
			Map.Entry entry = (Map.Entry) i.next();
			
			try
			{
				String name = (String) entry.getKey();
				Object value = entry.getValue();

				if ( name.equals("ConnectionURLs"))
				{
					// do some fix-up on the connection urls
					value = fixupURLs((String)value);
				}

				// "LoadBalancing" handled through load balancing boolean
				if ( name.startsWith("LoadBalancing"))
				{
					// Any key that begins with "LoadBalancing" or "EnableCompression" is sent to
					// the setter with "Boolean" appended to its name.
					name = "LoadBalancingBoolean";
				}
				// "EnableCompression" handled through enable compression boolean
				if ( name.startsWith("EnableCompression"))
				{
					name = "EnableCompressionBoolean";
				}

				// getMethod needs the exact runtime class of the value, so an Integer value for a
				// setter declared with int is not found, and connect fails with
				// NoSuchMethodException naming the key and the value's type.
				setter =
					factory.getClass().getMethod(
						"set" + name,
						new Class[] { value.getClass()});
				setter.invoke(factory, new Object[] { value });
			}
			catch (NoSuchMethodException e)
			{
				throw new NoSuchMethodException(
					"The TopicConnectionFactory class does not have a '"
						+ (String) entry.getKey()
						+ "' "
						+ entry.getValue().getClass().getName()
						+ " property.");
			}
		}
		
		// force the use of sequential delivery
		factory.setSequential(true);
		factory.setPersistentDelivery(true);

        factory.setInitialConnectTimeout((int)m_connectTimeout / 1000);
        factory.setSocketConnectTimeout((int)m_socketConnectTimeout);

        // ping interval derived from the request timeout
        setPingInterval();

        setSonicMQFaultTolerance(factory);
		// flow-to-disk defaults to on unless a valid value is set through the system property
		Field flowToDiskOn = Constants.class.getField("FLOW_TO_DISK_ON");
		Field flowToDiskOff = Constants.class.getField("FLOW_TO_DISK_OFF");
		Field flowToDiskUseBrokerSetting = Constants.class.getField("FLOW_TO_DISK_USE_BROKER_SETTING");
		int onVal = flowToDiskOn.getInt(null);
		int offVal = flowToDiskOff.getInt(null);
		int useBrokerVal = flowToDiskUseBrokerSetting.getInt(null);
		int flowToDiskVal = onVal;
		// There is a flowToDisk setting, so setup the factory appropriately
		if ( FLOW_TO_DISK != null)
		{
			// Validate the flowToDisk property, if no match, use flowToDiskOn
			flowToDiskVal = Integer.parseInt(FLOW_TO_DISK);
			if ( flowToDiskVal != onVal &&
					flowToDiskVal != offVal &&
					flowToDiskVal != useBrokerVal)
			{
				flowToDiskVal = onVal;
			}
		}
		factory.setFlowToDisk(flowToDiskVal);
	}

	
	/**
	 * While the connector is disconnected, adds the connect timeout so the caller also waits for a
	 * reconnect; connect must have run first, since the connector is dereferenced here.
	 */
	public long determineOverallTimeoutValue(long requestTimeout)
	{
		if ( m_durableConnector.isConnected() )
		{
			return requestTimeout;
		}
		
		// assert: socket is disconnected, add the connect timeout value to wait time
		return requestTimeout + m_connectTimeout ;    	
	}
	
    // support for request blocking
	public Object[] buildRequestArray(String target, String requestID)
	{
        					if (DEBUG_TRACE_REQUEST) System.out.println("ConnectorClient.buildRequestArr: target = " + target + ", requestID: " + requestID);
		// The slots hold the correlation ID, the target, an attempt count starting at Short 1, and
		// the reply filled in by handleReplyMessage; the array is also the monitor the invoker
		// waits on.
		Object[] requestArray = new Object[REQUEST_ARRAY_LENGTH];
	
        // prepare to track request, used to signal a reply return
        // set to null here for retry case
		requestArray[REQUEST_ID_INDEX] = requestID;
		requestArray[REQUEST_REPLY_MESSAGE_INDEX] = null;
		requestArray[REQUEST_TARGET_INDEX] = target;
		requestArray[REQUEST_ATTEMPT_COUNT_INDEX] = (short)1;
	
    	return requestArray;
    }
	
	/**
	 * Returns true when the request cycle should end: always when no retry callback is registered,
	 * otherwise whatever the shared callback decision says.
	 */
	private boolean handleRequestAttemptFailure(String target, String operationName, MFRuntimeException e, CanonicalName cName)
		throws InvokeTimeoutException, RuntimeException
	{
		if (DEBUG_TRACE_RETRY_CALLBACK) System.out.println("ConnectorClient.handleRequestAttemptFailure: " +
			"m_retryCallback = " + m_retryCallback);
	
		if (m_retryCallback == null)
		{
			return true;
		}
		else
	   	{
			return testRetryCallback(cName, operationName, e);
		}
	}


	/**
	 * Concurrent failing invokes share one decision. The thread that raises waiters from 0 to 1
	 * calls the callback and publishes its action, while the others wait on m_requestLock until
	 * the action is no longer -1. Every participant then reads the same action, where 0 means give
	 * up, and the last one to leave resets it to -1 for the next round.
	 */
	private boolean testRetryCallback(CanonicalName cName, String operationName, Exception e)
		throws InvokeTimeoutException, RuntimeException
	{
		boolean requestCycleComplete = false;

		if (DEBUG_TRACE_RETRY_CALLBACK) System.out.println("ConnectorClient.testRetryCallback: " +
			"cName = " + cName.getCanonicalName());
	
		// determine if there is another thread formulating or waiting for the callback action
		Object lock = m_requestLock;
		RetryCallbackManager manager = m_retryCallbackManager;
		boolean performCallback = false;
	
		try
		{
			synchronized (lock)
			{
				manager.waiters++;
				if (manager.waiters == 1)
				{
					performCallback = true;
				}
			}
	
			if (performCallback)
			{
		        short callbackAction = performCallback(cName, e);

		        synchronized (lock)
			  	{
		        	manager.callbackAction = callbackAction;
			        lock.notifyAll();
			    }
			}
			else
		 	{
				synchronized (lock)
				{
					// A thread that arrives after the action is set reads it at once; an
					// InterruptedException here is only traced, and the thread goes on to read the
					// current action.
					if (manager.callbackAction == -1)
					{
						try
			  			{
							lock.wait();
						}
						catch (InterruptedException ie)
				  		{
		        			if (DEBUG_TRACE_RETRY_CALLBACK) System.out.println("ConnectorClient.testRetryCallback: InterruptedException ignored");
						}
					}
			    }
			}
		}
		finally
		{
			synchronized (lock)
			{
				try
				{
					// action 0 completes the request cycle
					requestCycleComplete = (manager.callbackAction == 0);
			        if (DEBUG_TRACE_RETRY_CALLBACK) System.out.println("ConnectorClient.testRetryCallback: " +
			        	"callbackAction = " + manager.callbackAction + ", requestCycleComplete = " + requestCycleComplete);
				}
				finally
				{
					manager.waiters--;
					if (manager.waiters == 0)
				    {
						manager.callbackAction = -1;
				   	}
				}
			}
		}
	
		return requestCycleComplete;
	}


	/**
	 * Offers actions 0 and 1 to the callback along with the factory's current connection URLs. The
	 * failed target is reported as the container name when that ends with the component name,
	 * otherwise as the full canonical name. A returned value outside 0 to 2 throws a
	 * RuntimeException that leaves invoke.
	 */
	private short performCallback(CanonicalName cName, Exception e)
	{
		short[] acceptableReturnValues = null;
		if (DEBUG_TRACE_RETRY_CALLBACK) System.out.println("ConnectorClient.performCallback: " +
			"cName = " + cName.getCanonicalName());

		// actions the callback may return
		acceptableReturnValues = new short[2];
		acceptableReturnValues[0] = 0;
		acceptableReturnValues[1] = 1;


		String currentConnectionURLs = getConnectionFactory().getConnectionURLs();
		if (DEBUG_TRACE_RETRY_CALLBACK) System.out.println("ConnectorClient.performCallback: " +
			   		"current connection URLs = " + currentConnectionURLs);
	
		// build a target name to represent the failed target
		String targetName = cName.getContainerName().endsWith(cName.getComponentName())
								? cName.getContainerName()
								: cName.getCanonicalName();
		if (DEBUG_TRACE_RETRY_CALLBACK) System.out.println("ConnectorClient.performCallback: " +
			"formulated targetName = " + targetName);
	
		short callbackAction = m_retryCallback.onRequestFailure(targetName,
			currentConnectionURLs, e, acceptableReturnValues);

		if (DEBUG_TRACE_RETRY_CALLBACK) System.out.println("ConnectorClient.handleCallback: returned action = " + callbackAction);

		if (!((callbackAction >= 0) && (callbackAction <= 2)))
		{
			throw new RuntimeException("Invalid action specified for retry of failed request: request will be cancelled.");
		}
	
		return callbackAction;
	}

	
	/**
	 * Also prints the target exception of an InvocationTargetException as a separate trace.
	 */
	private void printStackTrace(Throwable exception, PrintWriter writer)
	{
		exception.printStackTrace(writer);
		if (exception instanceof java.lang.reflect.InvocationTargetException)
		{
			printStackTrace(((java.lang.reflect.InvocationTargetException)exception).getTargetException(), writer);
		}
	}


	/**
	 * Runs on the subscription's delivery thread for every message on the directed subject.
	 * Redelivered messages are dropped, and the content-type property chooses between notification
	 * dispatch and reply hand-off. Requests arriving here are only logged, and any failure is
	 * caught and logged under trace bit 0x20.
	 */
	public void onMessage(Message message)
	{
        if (DEBUG_TRACE_REQUEST) System.out.println("ConnectorClient.onMessage: reply received...");

		// ignore redelivered messages
		if (isRedelivered(message)) return;
		
		// dispatch on the content type
		try
		{
			short contentType = message.getShortProperty(JMS_CONTENT_TYPE_PROPERTY);      			

			switch (contentType)
			{
				case NOTIFICATION_CONTENT_TYPE:
			        if (DEBUG_TRACE_REQUEST) System.out.println("ConnectorClient.onMessage: reply received, DirectedNotification...");
					handleDirectedNotification(message);
					break;
					
				case REQUEST_CONTENT_TYPE:
					logMessage("Request content type " + message.getJMSDestination().toString(), 2);
					break;

				case REPLY_CONTENT_TYPE:
			        if (DEBUG_TRACE_REQUEST) System.out.println("ConnectorClient.onMessage: reply received, BytesMessage...");
					handleReplyMessage((BytesMessage)message);
					break;
					
				default:
			        if (DEBUG_TRACE_REQUEST) System.out.println("ConnectorClient.onMessage: reply received, unknown content type...");
					logMessage("Unknown message content type: " + contentType, 2);
			}
		}
		catch (Throwable e)
		{
			if ((m_traceMask & 0x20) > 0)
				logMessage("Failed to identify message content type, trace follows", e, 7);
		}
	}


	/**
	 * A message whose redelivered flag cannot be read is treated as redelivered, so onMessage
	 * drops it.
	 */
	protected boolean isRedelivered(Message message)
	{
		try
		{
			return message.getJMSRedelivered();
		}
		catch (JMSException e)
		{
			if ((m_traceMask & 0x20) > 0)
				logMessage("Bad MF JMS message redelivered (dropping message), trace follows...", e, 7);
		}
		// forget about the message
		return true;
	}


	/**
	 * Looks the request up under the map lock and stores the reply under the array lock, which is
	 * the lock invoke holds while checking and waiting, so a stored reply is seen either by the
	 * check or through notifyAll. A reply with an unregistered ID goes to the orphaned-reply
	 * listener while the map lock is still held, or is dropped when no listener is set.
	 */
	private void handleReplyMessage(BytesMessage message)
	{
		String requestID = null;

		try
		{
			requestID = message.getJMSCorrelationID();
		
			// synchronized access to request data
			Object[] requestArray = null;
            synchronized (m_activeRequests)
			{
				requestArray = (Object[])m_activeRequests.get(requestID);
		        if (DEBUG_TRACE_REQUEST) System.out.println("ConnectorClient.handleReplyMessage: requestArray = "
		        		+ Arrays.toString(requestArray) + " for requestID:" + requestID
		        );

                // find blocking request and signal availability of reply
				if (requestArray == null)
				{
		        	// perhaps the request timed out and the listener got a "late" reply
					IOrphanedReplyListener listener = m_orphanedReplyListener;
					if ( listener != null )
					{
						handleOrphanedReplyMessage(listener, message);
					}
					// otherwise, assume the reply is now irrelevant

					// in any case, stop processing of the reply
					return;
				}
			}

			//
            // store reply msg and notify waiter
            //
			synchronized (requestArray)
			{
				requestArray[REQUEST_REPLY_MESSAGE_INDEX] = message;
		        // signal waiting thread
				requestArray.notifyAll();
			}
		       
	        if (DEBUG_TRACE_REQUEST) System.out.println("ConnectorClient.handleReplyMessage: notified waiter of requestArray object...");
		}
		catch (JMSException e)
		{
			if ((m_traceMask & 0x20) > 0)
				logMessage("Failed to identify reply ID, trace follows...", e, 7);
		}
		catch (Throwable e)
		{
			if ((m_traceMask & 0x20) > 0)
				logMessage("Failed to handle reply, trace follows...", e, 7);
		}
	}


	/**
	 * A null message gives null. Otherwise it reads the null-result flag, then an int length and
	 * that many bytes, and deserializes one object. Container clients, and threads whose context
	 * loader is missing or is this class's loader, use a plain ObjectInputStream; other callers
	 * get a LoaderInputStream built with the context loader.
	 */
	private Object unpackResponse(BytesMessage replyMessage) throws Exception
	{
		Object returnValue = null;
		if (replyMessage != null)
		{
			// flag is true when the operation returned null/void
			boolean isResultNull = replyMessage.readBoolean();
		    if ( !isResultNull )
		    {
		    	ClassLoader loader = Thread.currentThread().getContextClassLoader();

		    	ByteArrayInputStream arrayIn;
		        int length = replyMessage.readInt();
		        byte[] bytes = new byte[length];
		        replyMessage.readBytes(bytes);
		        arrayIn = new ByteArrayInputStream(bytes);
		        
				synchronized (arrayIn)
				{
					ObjectInputStream in = null;
					// container clients use the default stream, others resolve classes through the context class loader
			        if ((m_containerName != null) || (loader == null) || (loader == m_loader))
					{						
			    		in = new ObjectInputStream(arrayIn);			    		
					}
					else
					{
						in = new LoaderInputStream(arrayIn, loader);
					}
					returnValue = in.readObject();
				}
			}
		    else
		    {
				returnValue = null;	    	
		    }
		}
		return returnValue;
	}

	
	/**
	 * Reports a reply that no invoke is waiting for, together with the target, the operation, and
	 * the received and replied times from its properties. A returned Exception goes to onFailure,
	 * and anything else, including null, goes to onSuccess. If reading fails partway, the failure
	 * is only logged and the values read so far are passed on.
	 */
	private void handleOrphanedReplyMessage(IOrphanedReplyListener listener, BytesMessage replyMessage)
	{
		String target = null;
		String operationName = null;
		long requestReceived = 0;
		long requestReplied = 0;
		Object returnValue = null;

		try
		{
			// request info - used to reflect to caller
			target = replyMessage.getStringProperty(JMS_REQUEST_TARGET_PROPERTY);
			operationName = replyMessage.getStringProperty(JMS_REQUEST_OPERATION_PROPERTY);
			requestReceived = replyMessage.getLongProperty(JMS_REQUEST_RECEIVED_PROPERTY);
			requestReplied = replyMessage.getLongProperty(JMS_REQUEST_REPLIED_PROPERTY);
		
			returnValue = unpackResponse(replyMessage);
		}
		catch(Exception e)
		{	
			if (( m_traceMask & 0x20) > 0)
				logMessage("Failed to unmarshal orphaned reply, trace follows...", e, 7);
		}

		if (returnValue instanceof Exception)
		{
			// the operation failed
			listener.onFailure(target, operationName, (Exception)returnValue,
				requestReceived, requestReplied);
		}
		else
		{
			listener.onSuccess(target, operationName, returnValue,
				requestReceived, requestReplied);				
		}
	}


	/**
	 * The listener ID property is used as an Integer key; when no delegate matches, the resulting
	 * NullPointerException is caught and logged, and the notification is dropped.
	 */
	private void handleDirectedNotification(Message message)
	{
		try
		{
			Integer listenerHash = message.getIntProperty(JMS_LISTENER_ID_PROPERTY);      
	         
			NotificationListenerDelegate delegate =
				(NotificationListenerDelegate)m_notificationListeners.get(listenerHash);
	        delegate.onMessage(message);
		}
		catch (Throwable e)
		{
			if ((m_traceMask & 0x20) > 0)
				logMessage("Failed to identify notification listener (dropping notification), trace follows...", e, 7);
		}
	}


	/**
	 * Handles a connection failure by closing this client, which wakes pending invokes, and then
	 * telling the connection listener and after it the exception listener.
	 */
	public void onFailure(Exception e)
	{
		close();
		if ( m_connectionListener != null )
		{
			m_connectionListener.onFailure(e);
		}
		if ( m_exceptionListener != null )
		{
			m_exceptionListener.onException(e);
		}
	}

	public void onReconnect(String localRoutingNode)
	{
		if ( m_connectionListener != null )
		{
			m_connectionListener.onReconnect(localRoutingNode);
		}
	}
	public void onDisconnect()
	{
		if ( m_connectionListener != null )
		{
			m_connectionListener.onDisconnect();
		}
	}


	private String fixupURLs ( String urls )
	{
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(urls, ", ");
		InetAddress localAddr = null;
		try {
			localAddr = InetAddress.getLocalHost();
			// Populate the cache
			InetAddress.getByName("localhost");
		} catch (UnknownHostException uhe ) {
			localAddr = null;
		}

		for (int i = 0; st.hasMoreTokens(); i++)
		{
			if ( i > 0)
			{
				sb.append(',');
			}
			String url = st.nextToken();
			String host = "";
			int index = url.indexOf("://");
			if ( index > -1 )
			{
				sb.append(url.substring(0,index+3));
				url = url.substring(index+3);
			}
			// After the scheme is removed, index is reused for the first ':' of the rest, which is
			// why the suffix is appended only when it is not -1.
			index = url.indexOf(":");
			host = index < 0 ?
				url :
				url.substring(0, index);
			
			if ( REPLACE_IPADDRESS_OR_HOSTNAME_WITH_LOCALHOST )
			{
				try {
					if ( localAddr != null )
					{
						if ( localAddr.equals(InetAddress.getByName(host)) )
						{
							host = "localhost";
						}
					}
				} catch (UnknownHostException tryAgainUHE) {}
			}
			sb.append(host);				
			if ( index > -1 )
			{
				sb.append(url.substring(index));
			}
		}

		return sb.toString();
	}


	/**
	 * Adapter registered for each listener. It reads an int length and that many bytes,
	 * deserializes the notification and then the handback object, and hands them to the listener
	 * on a new thread for each notification, so the delivery thread does not wait for the
	 * listener.
	 */
	private class NotificationListenerDelegate implements MessageListener, IConsumer
	{
		INotificationListener listener;
		
		private NotificationListenerDelegate(INotificationListener listener)
		{
			this.listener = listener;
		}
		
		public void onMessage ( Message message )
		{			
			try
			{
				BytesMessage notificationMessage = (BytesMessage)message;				
				
		    	ByteArrayInputStream arrayIn;
		        int length = notificationMessage.readInt();
		        byte[] bytes = new byte[length];
		        notificationMessage.readBytes(bytes);
		        arrayIn = new ByteArrayInputStream(bytes);
	        
				synchronized ( arrayIn )
				{
					ObjectInputStream in = new ObjectInputStream(arrayIn);					
					final INotification notification = (INotification)in.readObject();
					final Object handback = in.readObject();
					// handle the notification in a separate thread
					Thread t = new Thread()
					{
						public void run()
						{
							listener.handleNotification(notification, handback);
						}
					};
					t.start();
					in.close();
				}				
			} 
			catch (Throwable e)
			{
				if ((m_traceMask & 0x20) > 0)
					logMessage("Failed to read notification, trace follows...", e, 7);
			}
		}

		/**
		 * Removes by the listener's current hash code, so it removes whichever delegate now holds
		 * that key.
		 */
		public void close()
		{
			// listeners are registered under the listener's hash code
			m_notificationListeners.remove(new Integer(listener.hashCode())); 
		}
	}


	////////////////////////////////////////////////////////////////////////////
	// Inner Classes
	////////////////////////////////////////////////////////////////////////////


	// manage access to the registered retry callback, if any
	private final class RetryCallbackManager
	{
	 	/**
	 	 * Number of threads inside testRetryCallback in the current failure round; read and
	 	 * changed only while holding m_requestLock.
	 	 */
	 	private int waiters = 0;
	    /**
	     * -1 while no action has been decided in the current round; otherwise the callback's
	     * action, where 0 ends the request cycle.
	     */
	    private short callbackAction = -1;
	}


}
