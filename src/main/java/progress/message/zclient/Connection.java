/*
 * Opens and keeps a client's message-level link to a broker. A host connect parses the broker URL,
 * opens a socket and starts a sender and listener thread pair sharing one ConnectionContext, then
 * waits on this object until the listener calls connectSuccess or connectFailure. Channel zero
 * owns the socket; further Connection objects on the same socket get a slot in the shared
 * m_brethren vector and a broker channel through a tunneling-channel admin request sent by the
 * zero connection. Publications, requests and synchronous acks wait as Job objects in m_jobs,
 * keyed by unsigned tracking number, until acks or replies complete them or a drop fails them.
 * During fault-tolerant recovery, sends from other threads block on the recovery mutex until
 * notifyEndOfRecovery wakes them, and state changes are signalled both on this monitor and on
 * m_stateMutex.
 */
package progress.message.zclient;

import java.applet.Applet;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.client.Anonymous;
import progress.message.client.Credentials;
import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EBrokerFailoverRedirected;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EBrokerStateDiscarded;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EConnectFailure;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EConnectionNotResumable;
import progress.message.client.ECredentialInUse;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.client.EInterrupted;
import progress.message.client.EInterruptedByFailover;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidCompressionFactory;
import progress.message.client.EInvalidPort;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ESessionLimitExceeded;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionFailure;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.EUserAlreadyConnectedPendingReconnect;
import progress.message.msg.IAckHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IWindowAckHandle;
import progress.message.msg.MgramFactory;
import progress.message.net.ESocketConnectTimeout;
import progress.message.net.ISocket;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.resources.prMessageFormat;
import progress.message.util.ArrayUtil;
import progress.message.util.AutoVec;
import progress.message.util.CompressionFactory;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.ICompressionFactory;
import progress.message.util.IMetricsListener;
import progress.message.util.LongHashTable;
import progress.message.util.VersionData;
import progress.message.zclient.xonce.ConnectionSyncData;
import progress.message.zclient.xonce.IConnectionSyncHandler;
import progress.message.zclient.xonce.IDoubtResolver;
import progress.message.zclient.xonce.IIDRTransport;
import progress.message.zclient.xonce.IRecoveryMutex;

/*
* This class establishes and maintains message level connectivity 
* with the broker.
*/

public class Connection extends BaseConnection 
              implements IErrorCodes, IJobResolver, IMetricsListener
{
   /**
    * Constant false, so any code guarded by it is compiled out.
    */
   static final boolean DEBUG_SECURITY = false;

   /**
    * Set by openSocket and initCon0Data: empty for tcp, otherwise the protocol name plus "://";
    * getBrokerURL puts it in front of host and port.
    */
   private String m_hostPrefix = null; // tcp | http | https ://
   protected ClientSecurityContext m_csc;
   protected MessageSorter m_msgSorter;
   protected MessageHandler m_defMsgHandler;
   protected MessageHandler m_dirMsgHandler;
   protected SubjectSpace m_subjects;
   protected String m_clientAddrSubject;

    /**
     * Holds one of the five state constants below. It is volatile because listener and recovery
     * threads write it while connect waits on this monitor and reads it in a loop.
     */
    protected volatile int m_state; 
    /**
     * Thread that called notifyStartOfRecovery and is cleared by notifyEndOfRecovery;
     * isRecoveryThread lets that thread send during recovery instead of blocking on the mutex.
     */
    private volatile Thread m_recoveryThread = null;
    /**
     * Refers to the same object as m_connectionInfo once a connect or initCon0Data has run; the
     * send methods, isConnected and sendFlowControlMgram lock it and wait on it while isRecovering
     * is true.
     */
    private IRecoveryMutex m_recoveryMutex = null;
    /**
     * A fresh Integer instance used only as a monitor: waitState waits on it, notifyStateChange
     * wakes it, and setUnconnected and disconnectInternal change m_state while holding it.
     */
    private Integer m_stateMutex = new Integer(0);	

    /**
     * When true, a host connect ends by asking the broker to start delivery; stopDelivery and
     * startDelivery change it even while unconnected, so the next connect follows the latest call.
     */
    protected boolean m_deliveryStarted = true;

    /**
     * Random non-zero value in bits 32 to 47, fixed for the life of the connection and ORed into
     * every tracking number from genPubTrackingNum.
     */
    private long m_pubTrackHiBits;
    /**
     * Low 32 bits of the next publication tracking number; incremented under the m_jobs lock.
     */
    private int m_nextPubTracking;

    /**
     * Handlers registered with this connection; each one added is bound to it with
     * assignConnection and released with deassignConnection.
     */
    private Vector m_handlers;
   
    protected Session m_defaultSession;

    /**
     * Sessions of this connection, walked by resendTransactedAcksInBatch.
     */
    private Vector m_sessions;
    /**
     * Maps a transaction id to its Session so acks carrying a txn id can reach the session that
     * sent the message.
     */
    private LongHashTable m_sessionByTid;
    /**
     * Session reserved for internal admin requests such as stopDelivery and startDelivery;
     * getInternalSession refuses it while it is in work scope.
     */
    protected Session  m_internalSession;

    /**
     * Starts as the constructor's appId; makeConnectionAppid may replace it for a sub-channel and
     * connectSuccess replaces it when the broker returns a different appid.
     */
    private String             m_appid; // identity subject for broker clientaddr
    protected Principal        m_principal;

    // Set by any some thread which found the cause of connection failure. 
    int                m_errcode;  
    /**
     * Detail value that comes with m_errcode; it appears in the generic failure text and chooses
     * the EConnectionNotResumable variant.
     */
    int                m_errinfo;

    // Warning: this is not always set.
    Throwable         m_error;  

    /**
     * First drop cause reported by socketDropped; later causes are ignored until connectSuccess
     * clears it.
     */
    Throwable         m_socketDropCause;

    // Jobs keyed by tracking number.
    private Hashtable m_jobs;

    // Cached subscription information, does not go away on disconnect.
    // Keyed by ISubject value.
    private Hashtable m_subscriptions;

    /**
     * Returns the live table itself, so changes made by the caller affect this connection's cache.
     */
    public Hashtable getLocalSubscriptionTable()
      {return m_subscriptions;}

    /**
     * Set by the first disconnectReply; later calls only clear their brethren slot and return
     * without releasing resources again.
     */
    private boolean m_disconnectReplyReceived = false;
    /**
     * Seconds; 0 makes a host connect wait without limit for the broker's answer.
     */
    private int     m_connectTimeout = 0;
    // flag to indicate that an authentication SPI is installed.
    // if so, all operations on uid's and passwords must be perfomed 
    // using the Authentication SPI
    private boolean m_isAuthenticationSPIEnabled;

    /**
     * Only set when the supplied proxy config has a non-blank host; sub-channels copy it from
     * their zero connection.
     */
    private IHttpProxyConfig m_httpProxyConfig;

   // Flags sent with the tunneling channel request.
   private int m_returnDbLimitExceptions = 0;

   /**
    * m_ping turns on pinging for new senders, m_asyncPing chooses the async kind, and
    * m_pingInterval stays -1 until a ping setter is called.
    */
   private boolean m_ping = false;
   private boolean m_asyncPing = false;
   private long m_pingInterval = -1;

   /**
    * Created by createQopCache only when the broker reports QOP security; getInternalQop reads it.
    */
   protected ClientQopCache m_qopcache;

    private ConnectionFailoverStateManager m_connectionFailoverStateManager;

   /*
   * sets the timeout to connect in seconds
   */
   public void setConnectTimeout(int timeout) {
       m_connectTimeout = timeout;
   }

   /*
   * gets the connect timeout in seconds
   */
   public int getConnectTimeout() { return m_connectTimeout; }

    /**
     * Builds multi-broker and fault-tolerant connects and keeps the local and standby URL lists
     * returned by getStandbyBrokerURLs and getLocalBrokerURLs.
     */
    private ReconnectHelper m_reconnector = null;

    /**
     * Serializes getSubscriptions with the first steps of disconnectInternal, so a subscription
     * query can't overlap the unsubscribe and state check.
     */
    private Object m_subscriptionMutex;

    private String m_host = null; // host used by connect attempt.
    /**
     * Address string produced by resolveHostName, or m_host when resolution is skipped; openSocket
     * connects to this value while getHost reports m_host.
     */
    private String m_resolvedHost = null;
    protected String m_hostArg = null; // does not change: the host arg used by client in connect.

    /**
     * -1 until parseHost stores the URL's port; getPort throws EAssertFailure while it is -1.
     */
    private int m_portNum = -1; 
    
    // Max jclient connections per process
    public static final int MAX_CHANNELS = 1 << 30; 

    /**
     * Vector indexed by channel number that every Connection on one socket shares and locks; slot
     * 0 holds the socket owner, and a sub-channel is refused once its size reaches MAX_CHANNELS, 1
     * << 30 = 1,073,741,824.
     */
    protected AutoVec m_brethren = null; // 1st element=zero connection. They are us!
    /**
     * 0 for the connection that owns the socket; a sub-channel receives a slot number from
     * assignChannelAddresses.
     */
    private int m_channel; // our channel. 
    
    /* 
    * Flow control is on by default.
    */
    private boolean m_disableFlowControl = false;

    /**
     * Built from the drop handler chain factory on a host connect; sub-channels reuse the zero
     * connection's handler.
     */
    protected SocketDropHandler m_dropHandler = null;
    /**
     * Set only on channel 0; getContext on other channels goes through m_conZero instead.
     */
    private ConnectionContext m_context = null; // non-null at connect time.
    private long m_lastSocketId = 0;// propogate socketid to derived connections

    /**
     * The channel-0 connection this sub-channel was built from; null on channel 0.
     */
    private Connection m_conZero = null;
    /**
     * Written into each tunneling-channel request; stays -1 unless connect(Connection, long)
     * supplies a value.
     */
    long m_parentID = -1; // if this con is a tunneled con/sess, 
                                    // stores the parent con's id

    boolean m_enableLoadBalancing = false;
    /**
     * Cleared by connectSuccess unless the broker's connect parameters report a fault-tolerant
     * broker.
     */
    boolean m_enableFaultTolerance = false;
    boolean m_NPReplUpgrade = false;
    /**
     * Milliseconds, handed to ClientConnectParms on each connect; the next field is also in
     * milliseconds.
     */
    long m_failoverReconnectTimeout = 60000;
    long m_initialConnectTimeout = 30000;
    
    // if > 0, the transaction buffer size requested by the client;
    // if 0, the broker's transaction buffer size is used
    long m_txBufferSize = 0;
    /**
     * Read through standbyBrokerConnectAllowed; set only by the protected setter.
     */
    boolean m_standbyBrokerConnectAllowed = false;
    boolean m_disableConnectException = false;
    boolean m_followRedirect = false;
    ClientData m_clientData; // Free to use.
    ClientConnectParms m_clientConnectParms;
    String m_redirectedHost;
    private String m_routingNodeName = null;

    private ISocketDropHandlerChainFactory m_socketDropHandlerChainFactory;

    private AcknowledgementListener m_ackListener;

    private IIDRTransport m_idrTransport;
    private IConnectionSyncHandler m_connectionSyncHandler;
    
    private long m_monitorInterval = 0;
    
    private short m_ackMode = -1;
    
    /**
     * Timeout to complete the socket connect
     */
    private long m_socketConnectTimeout = 0;
    
    /**
     * Size of the QOP Cache.
     */
    private int m_qopCacheSize = 128;

    /**
     * RejectionListener to receive asynchronously rejected messages
     */
    private IRejectionListener m_rejectionListener = null;

    /**
    * I/O buffer sizes, as user-settable config params.
    * Initialize to client defaults.
    */
    private int m_maxSendBufferSize = SessionConfig.MAX_SEND_IO_BUFFER_SIZE;
    private int m_maxRcvBufferSize = SessionConfig.MAX_RCV_IO_BUFFER_SIZE;
    private int m_minSendBufferSize = SessionConfig.MIN_SEND_IO_BUFFER_SIZE;
    private int m_minRcvBufferSize = SessionConfig.MIN_RCV_IO_BUFFER_SIZE;
    private int m_initialSendBufferSize = SessionConfig.INITIAL_SEND_IO_BUFFER_SIZE;
    private int m_initialRcvBufferSize = SessionConfig.INITIAL_RCV_IO_BUFFER_SIZE;

    /**
     * Timeout for waiting for attempting to deliver incoming unrejected
     * messages in order before closing a connection.
     */
    private long m_deliveryCloseTimeout = 0;

    /**
     * Set by setConnectionDropped and cleared by connectSuccess; a failing disconnectInternal
     * rejects undelivered messages with -5 when it is set and -17 otherwise.
     */
    private boolean m_connDropped = false;
    private VersionData m_partnerProductVersion;
    /**
     * Parameters the broker sent on connect; they decide fault tolerance in connectSuccess and the
     * fallback transaction buffer size.
     */
    private BrokerConnectParms m_brokerConnectParms = null;

    void setBrokerConnectParms(BrokerConnectParms parms)
    { m_brokerConnectParms = parms; }

    /**
    * Instrumentation setting published to the broker.
    */
    private boolean m_isLGInstrumented = false;
    /**
     * -1 until setLGSetting or publishLGSetting records a node type.
     */
    private int m_downStreamLGNodeType = -1;

    private ICompressionFactory m_compressionFactory = null;

    private IMetricsListener m_metricsListener = null;

    // private state, should not be set/modified by external subtypes
     public static final int CONNECTED = 0;
     /**
      * Besides these five values, only setConnected, the connect paths and the state-change
      * methods of this class write m_state.
      */
     public static final int UNCONNECTED = 1;
     public static final int UNUSABLE = 2;
     public static final int CONNECTING = 3;
     public static final int DISCONNECTING = 4;

     /**
      * Holds either a Hashtable or an Applet; parseHost and resolveHostName read configuration
      * keys from whichever it is, and openSocket passes it to the socket factory.
      */
     private Object m_props;

    /**
     * Sets authentication SPI enablement settings. When enabled, all operations on
     * uid's and passwords must be performed using the Authentication SPI.
     */
    public final void setAuthenticationSPIEnabled( boolean flag )
    { m_isAuthenticationSPIEnabled = flag; }

    /**
     * Read by other classes in this package to decide how uids and passwords must be handled.
     */
    final boolean isAuthenticationSPIEnabled(){ return m_isAuthenticationSPIEnabled; }

   public String getClientAddrSubject()
    {
      return m_clientAddrSubject;
    }

   /**
    * Sub-channels walk up through m_conZero, so every channel of one socket uses the zero
    * connection's context; a sub-channel not yet linked gets null.
    */
   protected ConnectionContext getContext()
    {
	if ( m_channel == 0 )
	    return m_context;
	if ( m_conZero == null )
	    return null;
	return m_conZero.getContext();
    }

    public Sender getSender() { return getClientSender();}
    public Listener getListener() { return getClientListener();}

    /**
     * Returns null before any connect, so callers such as the ping setters check for null first.
     */
    public ClientSender getClientSender()
    {
	    ConnectionContext context = getContext();
	    if(context == null)
		return null;
	    return context.getClientSender();
    }

    public ClientListener getClientListener()
    {
	    ConnectionContext context = getContext();
	    if( context == null)
		return null;
        return context.getClientListener();
    }

    public void setApplet( Applet applet ) { m_props = applet; }
    public void setProperties(Hashtable props) { m_props = props; }
    /**
     * setApplet and setProperties both write m_props, so the later call replaces the earlier one.
     */
    public boolean isAppletConnection() { return (m_props != null) && (m_props instanceof Applet);       }

   /*
   * sets the interval after which a synchronous ping will be sent to 
   * the broker to detect connection drops
   */
   public synchronized void setSyncPingInterval(long interval) {
	    // The settings are kept for the next connect; if a sender already exists, its async
	    // interval is zeroed before the sync interval is applied.
	    m_ping = true;
        m_asyncPing = false;
        m_pingInterval = interval;
        if(getClientSender() != null)
        {
            getClientSender().setAsyncPingInterval(0);            
            getClientSender().setSyncPingInterval(interval);            
        }
   }

   /*
   * sets the interval after which an asynchronous ping will be sent to 
   * the broker to detect connection drops
   */
   public synchronized  void setAsyncPingInterval(long interval) {
	    // On a live sender only the async interval is changed here; the sync interval set earlier
	    // on that sender is not touched.
	    m_ping = true;
        m_asyncPing = true;
        m_pingInterval = interval;
        if(getClientSender() != null)
        {
            getClientSender().setAsyncPingInterval(interval);            
        }
   }

   /*
   * sets the flag indicating if load balancing is enabled
   */
   public void setEnableLoadBalancing(boolean t) {
         // Saved and temporarily cleared by connect(String[], ...) while it follows a broker
         // redirect.
         m_enableLoadBalancing = t;
   }

   boolean isLoadBalancingEnabled()
    {
	return m_enableLoadBalancing;
    }
    
   /*
   * sets the flag indicating if connection should force reconnect
   */
    public void setEnableFaultTolerance(boolean t) {
          m_enableFaultTolerance = t;
    }

    /*
    * returns the value of the flag indicating if connection should force reconnect
    */
    public boolean isFaultToleranceEnabled() { return m_enableFaultTolerance;}


    /*
    * returns the value of the flag indicating if this is an NP connection that upgraded via FT
    */
    public boolean getNPReplUpgrade() { return m_NPReplUpgrade;}

    /*
    * Sets the time (in milliseconds) to try to reconnect to a broker after loss of connection
    */
    public void setFailoverReconnectTimeout(long millis) {
	// Copied into ClientConnectParms on the next connect; it does not change a connect already
	// under way.
	m_failoverReconnectTimeout = millis;
    }

    /*
    * returns the time (in milliseconds) to try to reconnect to a broker after loss of connection
    */
    long getFailoverReconnectTimeout()
    { 
	return m_failoverReconnectTimeout; 
    }

    /*
    * Sets the time (in milliseconds) to wait for a connection to be established
    */
    public void setInitialConnectTimeout(long timeout)
    {	
	m_initialConnectTimeout = timeout;
    }

    /*
    * Returns the time (in milliseconds) to wait for a connection to be established
    */
    long getInitialConnectTimeout()
    {
	return m_initialConnectTimeout;
    }

    /*
    * Reset the buffer size (in bytes) for transacted messages
    */
    public void setTxBufferSize(long l) {
	// 0 means the broker's size is used; getNegotiatedTxBufferSize resolves that choice.
	m_txBufferSize = l;
    }


    long getTxBufferSize()
    {
	return m_txBufferSize;
    }

    protected void setStandbyBrokerConnectAllowed(boolean t) {
	    m_standbyBrokerConnectAllowed = t;
    }

    boolean standbyBrokerConnectAllowed() {
        return m_standbyBrokerConnectAllowed;
    }

    // "disabled" by default
    public void setDisableConnectException(boolean t) {
	    // When set, failures such as an unknown host, a socket connect timeout, a SocketException
	    // or a connection limit make connect return false instead of throwing.
	    m_disableConnectException = t;
    }

    // data purely for application use
    public void setClientData(ClientData c) {
        m_clientData = c;
    }

    public String getRoutingNodeName() { return m_routingNodeName; }

    ClientData getClientData()
    { return m_clientData; }

    ClientConnectParms getClientConnectParms()
    { return m_clientConnectParms; }

    void setRedirectedHost(String nh)
    {  m_redirectedHost = nh; }

    public long getParentId()
    {  return m_parentID; }

    private ConnectionInfo m_connectionInfo = null;

    public ConnectionInfo getConnectionInfo()
    {
	return m_connectionInfo;
    }

    public void setFollowRedirect(boolean t) { m_followRedirect = t; }
    public boolean getFollowRedirect() { return m_followRedirect; }

    public boolean getDeliveryStarted() {return m_deliveryStarted; }

    public short getAckMode()
    { return m_ackMode; }


    public void setAckMode(short ackMode)
    { m_ackMode = ackMode; }


    // for reconnects:
    public void setLastSocketId(long lastSocketId)
    { m_lastSocketId = lastSocketId; }

    /**
     * Copied from an earlier connection when reconnecting, so the new connection can present the
     * same socket id.
     */
    public long getLastSocketId()
    { return m_lastSocketId; }

    public void setSocketConnectTimeout(long timeout)
    {
        m_socketConnectTimeout = timeout;
    }
    
    public long getSocketConnectTimeout()
    {
        return m_socketConnectTimeout;
    }
    
    /**
     * Sets the QOP cache size
     * @param size 
     **/
    public void setQOPCacheSize(int size )
    {
        // Sub-channels ignore their own value: createQopCache takes the size from the zero
        // connection.
        m_qopCacheSize = size;
    }
    /**
     * Gets the QOP cache size.
     * @return QOP cache size.
     **/
    public int getQOPCacheSize()
    {
        return m_qopCacheSize;
    }


   /**
    * Installs rejection listener to receive asynchronously rejected messages.
    */
    public final void setRejectionListener( IRejectionListener listener )
	{ m_rejectionListener = listener; }

	public void setPartnerProductVersion(VersionData dat)
	{
		m_partnerProductVersion = dat;
	}

	public VersionData getPartnerProductVersion()
	{
		return m_partnerProductVersion;
	}
    public void setReturnDbLimitExceptions(int value)
    {
       m_returnDbLimitExceptions = value;
    }
    
    public void setProtocolDefaults(String[] urls) 
    {   
        String url=urls[0];
        if (url == null){return;}
        if (url.length() >= "http://".length() && 
            url.substring(0, "http://".length()).equalsIgnoreCase("http://"))
        {
            m_maxSendBufferSize=SessionConfig.HTTP_MAX_SEND_IO_BUFFER_SIZE;
            m_minSendBufferSize=SessionConfig.HTTP_MIN_SEND_IO_BUFFER_SIZE;
            m_initialSendBufferSize=SessionConfig.HTTP_INITIAL_SEND_IO_BUFFER_SIZE;
            m_maxRcvBufferSize=SessionConfig.HTTP_MAX_RCV_IO_BUFFER_SIZE;
            m_minRcvBufferSize=SessionConfig.HTTP_MIN_RCV_IO_BUFFER_SIZE;
            m_initialRcvBufferSize=SessionConfig.HTTP_INITIAL_RCV_IO_BUFFER_SIZE;

        }      
    }
    
   /**
    * Client calls to override default I/O buffer sizes.
    */
    public void setMaxSendBufferSize(int size) { m_maxSendBufferSize = size; }
    public void setMaxRcvBufferSize(int size) { m_maxRcvBufferSize = size; }
    public void setMinSendBufferSize(int size) { m_minSendBufferSize = size; }
    public void setMinRcvBufferSize(int size) { m_minRcvBufferSize = size; }
    public void setInitialSendBufferSize(int size) { m_initialSendBufferSize = size; }
    public void setInitialRcvBufferSize(int size) { m_initialRcvBufferSize = size; }
    public int  getMaxSendBufferSize() { return m_maxSendBufferSize; }
    public int  getMinSendBufferSize() { return m_minSendBufferSize; }
    public int  getMaxRcvBufferSize() { return m_maxRcvBufferSize; }
    public int  getMinRcvBufferSize() { return m_minRcvBufferSize; }
    public int  getInitialSendBufferSize() { return m_initialSendBufferSize; }
    public int  getInitialRcvBufferSize() { return m_initialRcvBufferSize; }

    /**
    * Returns the ping period, if any, in effect on the current socket.
    */
    public long getKeepAliveTimeout()
    {
	// Returns 0 when no socket is open.
	return (m_socket != null) ? m_socket.getKeepAliveTimeout() : 0L;
    }

    public long getNegotiatedTxBufferSize()
    {
       // A client value of 0 defers to the broker: for example, with 0 here and broker parameters
       // giving 65536 the result is 65536, while a client value of 4096 always returns 4096.
       if (m_txBufferSize == 0 && m_brokerConnectParms != null)
          return m_brokerConnectParms.getBrokerTransactionBufferSize();
       else 
          return m_txBufferSize;
    }

   public Connection( String appId, Principal principal,
                      MessageHandler defaultMessageHandler )
        throws EGeneralException, EDefaultHandlerNotSet,
            EInvalidApplicationId, EInvalidUserId
   {
   	// Same as the four-argument form with useSingleMessageLimiter false.
   	this( appId, principal, defaultMessageHandler, false );
   }

   public Connection( String appId, Principal principal,
                      MessageHandler defaultMessageHandler, boolean useSingleMessageLimiter )
        throws EGeneralException, EDefaultHandlerNotSet,
            EInvalidApplicationId, EInvalidUserId
   {
       // Checks run before any state is built, so an invalid argument leaves no half-built
       // connection behind.
       if (DebugState.GLOBAL_DEBUG_ON)
           debugName("Connection");

       if (defaultMessageHandler == null)
           throw new EDefaultHandlerNotSet();
           if ( DEBUG )
           {
               debug("Connection: principal = " + principal);
               if (principal != null)
                   debug("Connection: principal name = " + principal.getName());
               debug("Connection: appId = " + appId);
           }
       if ( DEBUG ) debug("Connection: appId = " + appId);

       // A null or empty appId is replaced by the temporary request appid before the character
       // checks.
       if(appId == null || appId.equals(""))
           appId = SessionConfig.REQUEST_TMP_APPID;

       // The same characters act as separator and wildcards in the subject strings built from the
       // appid, such as the "*" and "#" patterns bound for directed messages.
       if ((appId.indexOf(".") != -1) || (appId.indexOf("*") != -1) || (appId.indexOf("#") != -1))
           throw new EInvalidApplicationId();

      // You can't have "." or "*" or "#" in the principal name.
      if ( principal != null && principal.getName() != null &&
          (( principal.getName().indexOf(".") != -1) ||
           ( principal.getName().indexOf("*") != -1) ||
           ( principal.getName().indexOf("#") != -1) ) )
          throw new EInvalidUserId();

      // The session configuration is loaded once per process, by the first connection created.
      if (!SessionConfig.CONFIGURED) SessionConfig.sessionLoadConfig();
      m_subjects = new SessionSubjectTable();
      m_subscriptionMutex = new Object();
      // The state must be UNCONNECTED before the handler registrations below, because
      // addMessageHandler refuses an UNUSABLE connection.
      m_state = UNCONNECTED;

      m_handlers = new Vector();
              
      m_sessions = new Vector();
      m_sessionByTid = new LongHashTable();
      m_jobs = new Hashtable();
      m_subscriptions = new Hashtable();
              
      m_principal = principal;
      m_appid = appId;
              

      m_defMsgHandler = defaultMessageHandler;
      // Two sessions are always present: the default one for application traffic and the internal
      // one for admin requests.
      m_defaultSession = new Session(this);
      m_internalSession = new Session(this);
      m_brethren = new AutoVec();          
      m_msgSorter = new MessageSorter(this,m_subjects, useSingleMessageLimiter);           
          
      do
      {
         // Only the low 16 bits of a secure random int are kept and shifted to bits 32 to 47; for
         // example a random value ending in 0xABCD gives 0x0000ABCD00000000, and a zero result is
         // drawn again.
         m_pubTrackHiBits =
         ((long) (ProgressSecureRandom.theSecureRandom().nextInt()) & 0xFFFFL) << 32;      
      }while (m_pubTrackHiBits == 0);  // if all zero pick again
      m_nextPubTracking = 0;
      // The sorter falls back to the default handler, which is also registered so it is bound to
      // this connection.
      m_msgSorter.defaultHandler(m_defMsgHandler);
      addMessageHandler(m_defMsgHandler);

      // The directed-message handler runs without its own thread when the default handler reports
      // JMS use.
      boolean noThread = m_defMsgHandler.isJMS();
      m_dirMsgHandler = new DirectedMsgHandler(noThread);
      m_connectionFailoverStateManager = new ConnectionFailoverStateManager(this);
      m_reconnector = new ReconnectHelper(this);
      addMessageHandler(m_dirMsgHandler);

      // The default drop handler chain factory; setSocketDropHandlerChainFactory can replace it
      // before a connect builds m_dropHandler.
      m_socketDropHandlerChainFactory = new DefaultSocketDropHandlerChainFactory();
   }

    public String getHost()
    {
        // Before parseHost has run, the local host name is returned instead of the broker host.
        return ((m_host == null) ? ProgressInetAddress.getLocalHostName() : m_host); 
    }

    public int getPort()
    { if (m_portNum != -1) return m_portNum; throw new EAssertFailure(prAccessor.getString( "STR018")); }

    public byte getBrokerSessionVer()
    {
        ConnectionContext context = getContext();
        // 32 is the fallback when there is no context or listener yet.
        if(context == null)
                return 32;
        ClientListener  listener = context.getClientListener();
        return ( listener == null ) ? (byte) 32 : listener.getBrokerSessionVer();
    }

    public String getBrokerURL()
    {
	return getPrefix() + getHost() + ":" + getPort();
    }

    public String[] getStandbyBrokerURLs()
    {
	return m_reconnector.getStandbyBrokerURLs();
    }

    public String[] getLocalBrokerURLs()
    {
	return m_reconnector.getLocalBrokerURLs();
    }

    public Credentials getCredentials()
    {
	// Any principal that is not Credentials, including Anonymous, yields null.
	if (m_principal instanceof Credentials)
	{
	    return (Credentials) m_principal;
	}
	return null;
    }

    public long getPingInterval()
    {
       return m_pingInterval;
    }
    
    public boolean pingEnabled()
    {
       return m_ping;
    }

   public boolean isPingAsync()
   {
      return m_asyncPing;
   }

    public boolean connect(String host) 
		throws EAlreadyConnected, EUnusableConnection, EParameterIsNull, ECredentialInUse,
			EUnknownBrokerHost, EUserAlreadyConnected,
			EBrokerVersionMismatch, EInauthenticClient, EInauthenticBroker,
			EAnonymousConnectionDisallowed, EConnectionLimitExceeded, ENetworkFailure, EPasswordExpired,
			ESecurityPolicyViolation, ESecurityGeneralException,EBrokerRedirected, EGeneralException, ESocketConnectTimeout
    {
	// The two -1 values are passed as they stand; the helper may also follow one failover redirect
	// before giving up.
	m_clientConnectParms = 
	    new ClientConnectParms(m_txBufferSize, m_failoverReconnectTimeout, -1, -1);
	boolean rc = ReconnectHelper.connectAndChaseSingleFailoverRedirect(this, host,  false);
	// Post-connect steps such as starting delivery and asking for the routing node name run only
	// after a successful connect.
	if(rc)
	    performPostConnectOperations(false);
	return rc;
    }

    public boolean connectWithRecoveryOpt(String host, boolean recovery) 		
		throws EAlreadyConnected, EUnusableConnection, EParameterIsNull, ECredentialInUse,
			EUnknownBrokerHost, EUserAlreadyConnected, 
			EBrokerVersionMismatch, EInauthenticClient, EInauthenticBroker,
               		EAnonymousConnectionDisallowed, EConnectionLimitExceeded, ENetworkFailure, EPasswordExpired,
			ESecurityPolicyViolation, ESecurityGeneralException, EBrokerRedirected, EGeneralException, ESocketConnectTimeout
    {
		
		// Stored before the checks so the error texts and performPostConnectOperations use the
		// caller's original string.
		m_hostArg = host;
		debug("Connection" + (recovery ? "(recovery)" : "") + "m: connect = " + host);
		// The whole attempt holds this monitor; wait() below releases it so the listener's
		// synchronized connectSuccess or connectFailure can run and notify.
		synchronized(this)
		{
                 if (host == null)
                     throw new EParameterIsNull("brokerHostName");
               
                 if (m_principal == null)
                     throw new EParameterIsNull("userCredentials");

			//wait for any other connect attempt to complete
			if(!recovery)
				waitForAnotherConnectComplete();

			if ((m_principal instanceof Anonymous))
				throw new EAnonymousConnectionDisallowed();

		       	// A host connect always makes this the channel-0 owner of slot 0 in the brethren
		       	// vector.
		       	m_channel = 0;                       
                	m_brethren.setElementAt(this, m_channel);

			// Null comes back only when the host can't be resolved and connect exceptions are
			// disabled, so connect returns false without opening a socket.
			String socketType = parseHost(host, m_disableConnectException);
			if ( socketType == null )
			    return false;

			ConnectionContext cc = null;
			try
			{
				// The drop handler exists before the socket so a drop during the handshake already
				// has a handler to reach.
				m_dropHandler = m_socketDropHandlerChainFactory.create(this);
				m_socket = openSocket(socketType, m_resolvedHost, m_portNum);
				// Bound with the uid and appid known before the broker answers; connectSuccess
				// rebinds if the broker assigns a different appid or uid.
				m_dirMsgHandler.bind(SessionConfig.getDirectedSubject(getEffectiveUid(), m_appid, "*", "#", "*"));
				debug("Connection: got socket entering handshake");

				// Only a fresh connect replaces the ConnectionInfo; a recovery reconnect keeps the
				// existing one with its pending messages.
				if (!recovery)
					m_recoveryMutex = m_connectionInfo = new ConnectionInfo(this);
				m_socket.startProgressHandshake();

				ClientSender sender = new ClientSender(this);
				ClientListener listener = new ClientListener(this);
				// Both threads receive the context before they are started, so neither runs
				// without it.
				m_context = cc = new ConnectionContext(m_socket, sender, listener);

				cc.setConnectInProgress();
				listener.setConnectionContext(cc);
				sender.setConnectionContext(cc);

				sender.start();
				listener.start();

				// Set after the threads start; the listener moves the state on through
				// connectSuccess or connectFailure, and the loops below wait for that.
				m_state = CONNECTING;

			try
			{		
			    if (DEBUG || SessionConfig.DEBUG)
			    {
				String errMsg = "Connecting over opened socket to " 
				    + m_hostArg 
				    + ", connect timeout = "  + m_connectTimeout
				    + ", socket connect timeout = " + m_socketConnectTimeout;

				SessionConfig.logMessage(errMsg,
							 SessionConfig.getLevelWarning());
			    }
	
			    // A timeout of 0 waits until the state leaves CONNECTING, however long that takes.
			    if (m_connectTimeout == 0)
			    {
				while(m_state == CONNECTING)
				{
				    wait();		// wait for connectsuccess or connectfailure
				}
			    }
			    else
			    {
				long startTime = System.currentTimeMillis();
				// For example, a timeout of 30 seconds gives an end 30000 ms after start; the
				// clock is read again after each wake-up because wait can return before the end,
				// and the loop stops as soon as the state changes.
				long endTime = startTime + m_connectTimeout * 1000;
				while( m_state == CONNECTING && startTime < endTime)
				{
				    wait(endTime - startTime);
				    startTime = System.currentTimeMillis();
				}
				// If the broker never answered, the context is closed and both threads are
				// interrupted before ETimeout is thrown.
				if (m_state == CONNECTING) 
				{
				    cc.close();
				    listener.interrupt();
				    sender.interrupt();
				    throw new ETimeout(prAccessor.getString(
									    "CONNECT_TIMEOUT")
							       + ": " + m_hostArg);
				}
			    }
			}
			catch(InterruptedException e)
			{
			    // Same cleanup as the timeout path, then EInterrupted.
			    cc.close();                     
			    listener.interrupt();
			    sender.interrupt();             
			    throw new EInterrupted();
			}
				

			if(m_state != CONNECTED)
			{
			    // Error -34 with follow-redirect and error -37 are thrown before cleanUp; -34
			    // without follow-redirect reaches its case in the switch below after cleanUp.
			    if(m_errcode == -34 && m_followRedirect)
			    {
				throw new EBrokerRedirected(m_redirectedHost);
			    }
			    else if(m_errcode == -37)
			    {
				throw new EBrokerFailoverRedirected(m_redirectedHost);
			    }   
                     
			    // UNCONNECTED rather than UNUSABLE, so handlers stay assigned and connect may be
			    // called again.
			    cleanUp(UNCONNECTED);
            
			    switch(m_errcode)
			    {
			    case -44:
				{
				String errMsg = prAccessor.getString("CONNECT_TIMEOUT")
				    + ": " + m_hostArg;
				if(DEBUG || SessionConfig.DEBUG)
				{
				    SessionConfig.logMessage(errMsg,SessionConfig.getLevelWarning());
				}
				throw new ESocketConnectTimeout(errMsg);
				}

			    case -40:
				throw new EUserAlreadyConnectedPendingReconnect(m_principal.getName());

			    case -39:
				{
				EConnectionNotResumable ecnr = new EConnectionNotResumable();
				// With detail 126 the exception carries message STR156 and an
				// EBrokerStateDiscarded cause; any other detail gives the plain exception.
				if (m_errinfo == 126)			
				{		
				    ecnr = new EConnectionNotResumable(prAccessor.getString("STR156"),new EBrokerStateDiscarded());	
				}
				else
				{
				    ecnr = new EConnectionNotResumable();
				}
						
				throw ecnr;
				}

			    case -37:
				throw new EBrokerFailoverRedirected(m_redirectedHost);

			    case -35:
				throw new EConnectionLimitExceeded(SessionConfig.IP_ADDRESS_MAX_EXCEEDED);

			    case -34:
				throw new EBrokerRedirected(m_redirectedHost);

			    case -27:
				throw new ENetworkFailure(104,
							  prAccessor.getString("STR021"));

			    case -26:
				throw new EInauthenticBroker();

			    case -25:
				throw new EInauthenticClient();

			    case -23:
				throw new EConnectFailure(179, SessionConfig.IB_CONNECT_REFUSED);

			    case -22:
				{
				ENetworkFailure enf =
				    new ENetworkFailure(154, SessionConfig.CONNECT_EXCEPTION);
				// Cases -22 and -5 and the default case attach m_error as the cause when the
				// thread that failed the connect recorded one.
				if (m_error != null)
				    enf.initCause(m_error);
				throw enf;
				}

			    case -18:
				throw new EConnectionLimitExceeded(SessionConfig.CONNECT_MAX_EXCEEDED);

			    case -17:
				throw new EUserAlreadyConnected(m_principal.getName());

			    case -16:
				throw new EBrokerVersionMismatch(prAccessor.getString("STR020"), m_errinfo, 32);

			    case -15:
				throw new EBrokerVersionMismatch(prAccessor.getString("STR019"), m_errinfo, 26);

			    case -5:
				{
				ENetworkFailure enf =
				    new ENetworkFailure(153, SessionConfig.CONNECT_REJECTED);
				if (m_error != null)
				    enf.initCause(m_error);
				throw enf;
				}

			    default:
				{
				ENetworkFailure enf;
				// Unlisted codes keep both numbers in the message, for example " -99/0" style text
				// built from m_errcode and m_errinfo.
				enf = new ENetworkFailure(152, SessionConfig.CONNECT_LOW_LEVEL_ERR + ":" + " " + m_errcode+"/"+m_errinfo);
				if (m_error != null)
				    enf.initCause(m_error);                                         
				throw enf;
				}
			    }
			}
                     
			// following is executed if we had a successful connect attempt
			sender.setThreadName();
			listener.setThreadName();
				
                 }
		catch(UnknownHostException e)
                {
		    if (DEBUG || SessionConfig.DEBUG)
		    {
			SessionConfig.logMessage(e.toString(),SessionConfig.getLevelWarning());
		    }
		    // Only an unknown host raised inside the try lands here; with connect exceptions
		    // disabled the method returns false.
		    if(m_disableConnectException)
		    {
			return false;
		    }
			throw new EUnknownBrokerHost(e.toString() + ":" + " " + m_hostArg);
                }
	       	catch(ESocketConnectTimeout e)
		{
		    if(m_disableConnectException)
		    {
			return false;
		    }
		    throw e;
		}
		catch(IOException e)
		{
               	    // EGeneralException is an IOException subtype here, so every exception thrown
               	    // by the switch, ETimeout and EInterrupted also pass through this handler; an
               	    // EConnectionLimitExceeded from cases -35 or -18 turns into a false return
               	    // when connect exceptions are disabled.
               	    if ((e instanceof EConnectionLimitExceeded) && m_disableConnectException)
		    {
			return false;
		    }
                    // Typed broker errors are rethrown unchanged; only other I/O failures are
                    // wrapped below.
                    if(e instanceof EGeneralException) // we throw some broker errors
		    {
			throw (EGeneralException) e;
		    }
		    else if ((e instanceof SocketException) && m_disableConnectException)                      
                    {                                                                                   
        		return false;                                                                                 
                    }                                                                                   
		    if (DEBUG || SessionConfig.DEBUG)
		    {
			SessionConfig.logMessage(e.toString() + ":" + m_hostArg, SessionConfig.getLevelInfo());
		    }
		    // Plain I/O failures become ENetworkFailure 104 with the original exception kept as
		    // cause.
		    ENetworkFailure enf = new ENetworkFailure(104, e + ":" + " " + m_hostArg);
		    enf.initCause(e);
                    throw enf;
		}
		catch ( NumberFormatException e )
		{
		    if (DEBUG || SessionConfig.DEBUG)
		    {
			SessionConfig.logMessage(e.toString() + ":" + m_hostArg, SessionConfig.getLevelWarning());
		    }
		    // Any NumberFormatException raised inside the try is reported as a bad host format for
		    // the caller's host string.
		    throw new EUnknownBrokerHost(SessionConfig.BAD_HOST_FORMAT+":"+" "+m_hostArg);
		}

		finally
		{
		    // The connect-in-progress flag is cleared on every exit path once the context exists,
		    // success or failure.
		    if ( cc != null )
			cc.clearConnectInProgress();
		}

     	    // Java precedence makes this (http and not USE_EVS_HTTP) or https; in those cases each
     	    // write is flushed.
     	    if (socketType.equals("http") && !SessionConfig.USE_EVS_HTTP ||
		 socketType.equals("https"))
	    {
		getClientSender().setFlushOnWrite( true );
	    }

	    // Ping settings recorded before the connect are applied to the new sender here, since no
	    // sender existed when they were set.
	    if(pingEnabled())
	    {
		if(isPingAsync())
		{
		    getClientSender().setAsyncPingInterval(getPingInterval());           
		}
		else
		{
		    getClientSender().setSyncPingInterval(getPingInterval());
		}
	    }
    }

	debug(this + " end of connect");
	return true;
  }

  /**
   * Runs after a successful host connect; publishLGSetting with init true sends the setting even
   * when it has not changed since it was recorded.
   */
  public void performPostConnectOperations(boolean recovery) throws EGeneralException
  {

    if(m_isLGInstrumented){
	publishLGSetting(m_isLGInstrumented, m_downStreamLGNodeType, true); 
    }
	// A recovery reconnect doesn't restart delivery here; the flag's current value is left as
	// recovery found it.
	if(m_deliveryStarted && !recovery)
	    {
		startDelivery();
	    }

    // An empty host string (the local broker) skips the routing node name request.
    if (!m_hostArg.equals(""))
    { requestRoutingNodeName(); }
  }

  public void requestRoutingNodeName()
  throws EGeneralException
  {
    // The reply holds a success flag followed by either the routing node name or an error text.
    Message req = new Message(SessionConfig.getAdminPrefix(getEffectiveUid(), getApplicationId()) + ".getRoutingNodeName");
    // A connect timeout of 0 becomes -1 for the request.
    int timeout = m_connectTimeout > 0 ? m_connectTimeout : -1;
    Message rep = null;
    String errmsg;
    try
    {
	rep = m_defaultSession.request(req, timeout, this);
	errmsg = null;
    }
    catch(ETimeout e)
    {
	// On timeout the connection is closed and the listener interrupted before ETimeout is thrown,
	// so a failed lookup also ends the connection.
	close();
	getListener().interrupt();
	throw new ETimeout(prAccessor.getString("CONNECT_TIMEOUT"));
    }
    
    try
    {
	boolean success = rep.readBoolean();
	if (success)
	    m_routingNodeName = rep.readUTF();
	else
	    errmsg = rep.readUTF();
    }
    catch(IOException e)
    {
        // errmsg holds the broker's text only if the failure happens after it was read; otherwise
        // it is null.
        throw new ENetworkFailure(2154, errmsg);
    }

  }

  public synchronized void setMonitorInterval(long millis) {
    m_monitorInterval = millis;
  }
  public synchronized long getMonitorInterval() {
    return m_monitorInterval;  
  }


   /**
    * Fills m_host, m_resolvedHost and m_portNum from the URL and returns its protocol name; for
    * http or https the host is left unresolved only when HTTP_MAP_HOST_TO_IP holds a value other
    * than "true".
    */
   private String parseHost(String hostName, boolean disableConnectException) throws EUnknownBrokerHost
   {
	BrokerURL brokerURL = null;

	try {
	       // An empty host is the local broker: the broker's own admin connection connects so.
	       brokerURL = new BrokerURL(hostName.length() == 0 ? "localhost" : hostName);
	  }
	  catch (MalformedURLException e) { throw new EUnknownBrokerHost(e); }

      // The protocol name returned here later picks the socket factory in openSocket and the host
      // prefix.
      String socketType = brokerURL.getBrokerProtocol(); 

	m_host = brokerURL.getBrokerHostName();
	// Starts equal to m_host and is overwritten only when resolveHostName succeeds.
	m_resolvedHost = m_host;
	m_portNum = brokerURL.getBrokerPort();
    
      try
      {
          // For http(s) the host name is mapped to its IP address
          // unless HTTP_MAP_HOST_TO_IP is set to false.
          // Resolving here also catches errors in the host name.

          boolean needToResolveHost = true;

          if ( socketType.equalsIgnoreCase("http") ||
               socketType.equalsIgnoreCase("https") )
          {
	          String host_map_key = "HTTP_MAP_HOST_TO_IP";
	          String host_map_value = null;

              // Without m_props the setting comes from a system property; with them it comes from
              // the Hashtable or the Applet parameter of the same name.
              if ( m_props == null )
              {
                  try
                  {
            	      // A SecurityException leaves the value null, so the host is still resolved.
            	      host_map_value = System.getProperty(host_map_key);
                  }
                  catch (SecurityException e)
                  {
                      // no-op
                  }
              }
              else
              {
                  if ( m_props instanceof Hashtable )
              	      host_map_value =
			  (String)((Hashtable)m_props).get(host_map_key);

       	          else if ( m_props instanceof Applet )
                      host_map_value =
                          ((Applet)m_props).getParameter(host_map_key);
              }

	          // new Boolean(String) is true only for "true" in any case, so any other non-null
	          // value, for example "no" or "0", turns resolution off.
	          if ( host_map_value != null &&
                       (new Boolean(host_map_value)).booleanValue() == false )
            	      needToResolveHost = false;
          }

          // Resolve if we want to
          if ( needToResolveHost )
            resolveHostName(socketType);
      }
      catch(UnknownHostException e)
      {
           if(SessionConfig.DEBUG)
           {
               SessionConfig.logMessage(e.toString(),SessionConfig.getLevelWarning());
           }
           // With connect exceptions disabled an unknown host gives a null return instead of an
           // exception.
           if(disableConnectException)
           {
               return null;
           }
           // Save original exception as the cause.
           EUnknownBrokerHost ex =
           new EUnknownBrokerHost(e.toString() +
                                  " (broker url: " + hostName + ")");
           ex.initCause(e);
           throw ex;
      }
      return socketType;
   }

   public boolean connect(String host, boolean deliveryStarted)
		throws EAlreadyConnected, EUnusableConnection, EParameterIsNull, ECredentialInUse,
			EUnknownBrokerHost, EUserAlreadyConnected,
			EBrokerVersionMismatch, EInauthenticClient, EInauthenticBroker,
               		EAnonymousConnectionDisallowed, EConnectionLimitExceeded, ENetworkFailure, EPasswordExpired,
			ESecurityPolicyViolation, ESecurityGeneralException, EBrokerRedirected, EGeneralException
   {
	// The flag must be set before connect(String) because performPostConnectOperations reads it
	// after the connect.
	m_deliveryStarted = deliveryStarted;
	return this.connect(host);

   }	

  /**
   * Tries the hosts in turn from a start index, or hands them to the reconnector when fault
   * tolerance is on; only the last host tried may throw, unless the caller had disabled connect
   * exceptions.
   */
  public void connect(String[] hosts,
		      boolean enableLoadBalancing,
		      boolean enableRandomize,
                      int[] randomFactors,
		      ClientData clientData,
                      IHttpProxyConfig pConfig)
		throws EAlreadyConnected, EUnusableConnection, EParameterIsNull, ECredentialInUse,
			EUnknownBrokerHost, EUserAlreadyConnected,
			EBrokerVersionMismatch, EInauthenticClient, EInauthenticBroker,
               		EAnonymousConnectionDisallowed, EConnectionLimitExceeded, ENetworkFailure, EPasswordExpired,
			ESecurityPolicyViolation, ESecurityGeneralException, EBrokerRedirected, EGeneralException, ESocketConnectTimeout
   {

	if (DEBUG)
	{
	    // Builds a debug line only; the fac string stays empty.
	    String fac="";
	    int i;
	    String bl="";
	    if (hosts != null)
	    {
		for (i=0; i < hosts.length; i++)
		    bl += hosts[i] + ",";
	    }
	    else
		bl = "null";
	    if (randomFactors != null)
	    {
		for (i=0; i < randomFactors.length; i++)
		    bl += randomFactors[i] + ";";
	    }
	    debug("connect: broker list = " + bl +
		  ";LB = " + enableLoadBalancing +
		  ";Rnd = " + enableRandomize +
		  (randomFactors != null ? ";Factors = " + fac : "" ) +
		  (clientData != null ? ";CDdata = " + clientData : "")
		  );
	}

	try{
        m_enableLoadBalancing = enableLoadBalancing;
        // Delivery is not started by this form of connect; the flag stays false until
        // startDelivery is called.
        m_deliveryStarted = false; // reset when con established
	    m_clientData = clientData;
	    m_clientConnectParms = 
		new ClientConnectParms(m_txBufferSize, m_failoverReconnectTimeout, -1, -1);
        
	    // A proxy config with a null or blank host leaves any earlier proxy setting unchanged.
	    if (pConfig != null && pConfig.getHost() != null)
            {
              if ( pConfig.getHost().trim().length() > 0)
                 m_httpProxyConfig = pConfig;
            }
	    int numHosts = hosts.length;
	    // Saved so the caller's choice can be restored after the loop below forces it on.
	    boolean previousDisableConnectException = m_disableConnectException; 
	    int startHost=0;
	    // With one host or randomizing off, the start index stays 0.
	    if(numHosts > 1 && enableRandomize)
	    {
		startHost = computeWeightedRandom(randomFactors, numHosts);
	    }

            // With fault tolerance the reconnector owns the host list and start index, including
            // any later reconnects.
            if (m_enableFaultTolerance)
            {   
                m_reconnector.notifyInitialChoices(hosts, startHost);
                if(m_reconnector.connect(false))
		{
			performPostConnectOperations(false);
		}
		return;
            }
	    else
	    {
		// Exceptions are suppressed so a failing host returns false and the loop moves on; for
		// example with 3 hosts and start 1 the order is 1, 2, 0, and only host 0 may throw.
		setDisableConnectException(true);
		for (int i = 0; i < numHosts; i++)
		{
		    // The caller's setting returns before the last host, so its failure reports through
		    // the normal exception path.
		    if(i == numHosts-1)
		    {
			setDisableConnectException(previousDisableConnectException);
		    }
		    // The modulo wraps the index back to the front of the array.
		    int hostIndex = (i+startHost) % numHosts;
		    if (ReconnectHelper.connectAndChaseSingleFailoverRedirect(this, hosts[hostIndex], false ))
		    {	
			performPostConnectOperations(false);
			// Restored on success as well, since the loop may stop before reaching the last host.
			setDisableConnectException(previousDisableConnectException);
			break;
		    }
		}
	    }
	}
	catch(EBrokerRedirected ebr)
	{
	    // A redirect is followed once only when follow-redirect is set; otherwise it is rethrown
	    // to the caller.
	    if(getFollowRedirect())
	    {
		boolean saved = m_enableLoadBalancing;
		try
		{
		    // disable load balancing here to avoid redirection loops
		    setEnableLoadBalancing(false);
		    ReconnectHelper.connectAndChaseSingleFailoverRedirect(this, ebr.getNewBrokerURL(),false);
		    performPostConnectOperations(false);
		}
		finally
		{
		    // The caller's load-balancing setting is restored even if the redirected connect
		    // throws.
		    setEnableLoadBalancing(saved);	 
		}
	    }
	    else
	    {
		throw ebr;
	    }
	} 

   }

    /**
     * Chooses the start index for connect(String[], ...) from the current time, weighted by the
     * given factors when there are any.
     */
    private int computeWeightedRandom(int[] factorList, int len)
    {
	int[] factors;
	int startHost;

	if(factorList == null)
	{
	    long t = System.currentTimeMillis();
	    // Unweighted: for example t = 1234567 ms gives 12345 % 3 = 0 for three hosts.
	    startHost = (int)((t/100) % len) ;
	    if (DEBUG)
	    {
		debug("connect: non-weighted random t=" + t + " [0" + (len-1) + "]" + " = " + startHost );
	    }
	    return startHost;
	}
	
	// default weight of 1 in case caller fed us too few factors
	factors = new int[len];
	int i; 
	for (i=0; i<len; i++)
	    factors[i] = 1;

	// extra factors beyond len are ignored
	int numFactors = factorList.length;
	if(numFactors > len)
	    numFactors = len;

	for (i=0; i<numFactors; i++)
	    factors[i] = factorList[i];
	int tot = 0 ;
	for (i=0; i<len; i++)
	{
	    tot += factors[i];
	}
	long t = System.currentTimeMillis();
	// Time-based value in 1..tot; if every weight is 0, tot is 0 and this modulo throws
	// ArithmeticException.
	int totRandom = (int)((t/100) % tot) + 1; // t mod tot. result is [1, tot]
        if (DEBUG)
	{
	    debug("connect: weighted random: totRandom = " + totRandom + " [1 - " + tot + "]");
	}
	tot = 0;
	// Picks the first host whose running total reaches the value; for example factors {1, 3} give
	// tot 4, and totRandom 3 passes index 0 (total 1) and stops at index 1 (total 4).
	for (i=0; i<len; i++)
	{
	    tot += factors[i];
	    if (tot >= totRandom)
		break;
	}
	
	startHost = i; // weighted 
	if (DEBUG)
	{
	    debug("connect: weighted random = " + startHost);
	}
	return startHost;
    }


  public void connect(Connection con) 
     throws EAlreadyConnected, EAnonymousConnectionDisallowed, EConnectionLimitExceeded,
            EGeneralException, ENetworkFailure, ENoSubscribersFound, ESecurityPolicyViolation,
            EUserAlreadyConnected
  {
	// Delivery starts only for an appid containing "$QR$" whose zero connection already has
	// delivery started.
	m_deliveryStarted = (m_appid.indexOf("$QR$") >= 0) && con.getDeliveryStarted();
	connectWithRecoveryOpt(con,false);
  }

 /**
  * Opens a sub-channel over con's socket by sending a tunneling-channel admin request through con
  * and waiting for the broker's reply or a connection sync; a recovery call keeps the existing
  * channel number and appid.
  */
 public void connectWithRecoveryOpt(Connection con, boolean recovery) 
     throws EAlreadyConnected, EAnonymousConnectionDisallowed, EConnectionLimitExceeded,
	    ESessionLimitExceeded, EGeneralException, ENetworkFailure, ENoSubscribersFound,
	    ESecurityPolicyViolation, EUserAlreadyConnected
 {
    // Settings are copied from the zero connection so the sub-channel matches it before the
    // request is built.
    m_conZero = con;
    m_principal = con.m_principal;
    m_enableFaultTolerance = con.m_enableFaultTolerance;
    m_NPReplUpgrade = con.m_NPReplUpgrade;
    m_brokerConnectParms = con.m_brokerConnectParms;
    m_txBufferSize = con.m_txBufferSize;
	m_httpProxyConfig = con.m_httpProxyConfig; // allow subs to be tunnelled over http

	if (!recovery)
	{	
	synchronized (con.m_brethren)
	{
	    // Checked only on a first connect; recovery reuses a slot this connection already holds.
	    if (con.m_brethren.size() >= MAX_CHANNELS)
		throw new ENetworkFailure(154,SessionConfig.CONNECT_EXCEPTION);
	}

	synchronized (this)
	{
	    waitForAnotherConnectComplete();
	}
	}

	// Unlike the host connect, this check runs without holding this monitor.
	if ((m_principal instanceof Anonymous))
	    throw new EAnonymousConnectionDisallowed();
	
	// Set before the request goes out so a connection sync can see the sub-channel as connecting
	// through needsConnectionSynchronization.
	m_state = CONNECTING;
	if (!recovery)
	    m_recoveryMutex = m_connectionInfo = new ConnectionInfo(this);

	m_brethren = con.m_brethren;
	m_dropHandler = con.m_dropHandler;
	m_routingNodeName = con.getRoutingNodeName();
	String baseAppid = m_appid;
	// Recovery keeps the channel and appid the sub-channel already had.
	if (!recovery)
	    assignChannelAddresses(con);

	ClientSecurityContext csc = null;

	synchronized (this)
	{
	    long presentedSocketId = 0; // seed, overwritten immediately
 	    // The loop repeats when the broker reports an appid collision or rejects a socket id that
 	    // has since changed; each pass reads the socket id afresh.
 	    while (true) // Repeat when the socket id changed meanwhile.
	    {
		try
		{
		    TunnelRequest request = null;
		    boolean success = false;
		    int errcode = 0;
		    String errmsg = null;
		    try
		    {
			presentedSocketId = con.getSocketId();
			Message req = new Message(SessionConfig.getAdminPrefix(con.getEffectiveUid(), con.getApplicationId()) + ".tunnelingChannel");
			req.writeLong(presentedSocketId);
			req.writeUTF(con.getEffectiveUid());
			req.writeUTF(getApplicationId());
			req.writeInt(getChannel());
			req.writeLong(m_parentID);
			short flags = 0;
			// Flag value 4 marks a recovery request, and m_returnDbLimitExceptions is ORed in
			// unchanged.
			if(recovery)
			    flags |= 4;
			flags |= m_returnDbLimitExceptions;
			req.writeShort(flags);
            req.writeShort(m_ackMode);
					
			Label local = new Label();
			// Priority 10 with a route limit of 1, as set on this label.
			local.setPriority( (byte) 10 );
			local.setRouteLimit( 1 );

			Envelope requestEnv = new Envelope(req, local);
			request = new TunnelRequest(requestEnv, con);                       
			// The reply tracking number comes from the zero connection's job table, so the reply
			// is matched there.
			int replyTracking = con.addRequest(request);
			requestEnv.setRequest(replyTracking, con.getClientAddrSubject());
			// Recorded so internallyConnectTunnel can complete this request from a connection sync
			// instead of a broker reply.
			setPendingTunnelRequest(request);			

			con.m_defaultSession.publishInternal(requestEnv, -1, false, true, request);
			synchronized(request)
			{
			    // Blocks until setReply or completeInternally runs; both register the channel and
			    // set CONNECTED on success before waking this thread.
			    request.join();
			    ConnectionSyncData csd = request.getConnectionSyncData();
			    // The tunnel may also be completed internally by a connection sync.
			    Message rep = null;
			    // A request finished by a connection sync has no reply message, so the reply is
			    // read only when there is no sync data.
			    if (csd == null) { rep = request.getReply().getMessage(); }
			    if (csd != null) {
				// Sync state 0 means success; any other state is reported as error -33.
				success = csd.getState() == 0;
				if (success)
				    csc = csd.getClientSecurityContext();
				else
				{
				    errcode = -33;
				    errmsg = "Unable to connect during failover sync";
				}
			    }
			    else {
				success = rep.readBoolean(); 
				if (success)
				{
				    csc = ClientSecurityContext.
					getClientSecurityContext(rep, (short)-1/*isbroker*/);
				}
				else
				{
				    errcode = rep.readInt();
				    try {
					errmsg = rep.readUTF(); 
					// If the uid is in use and this is NOT a reconnect, check
					// for the 'additional fields' in the reply and if 
					// present create a new appId and retry the connect 
					if((errcode == -17 || errcode == -40) &&
					   !recovery)
					{
					    byte version = rep.readByte();
					    if(version == 1) {
						boolean collision = rep.readBoolean();
						if(collision) {
						    boolean result = makeConnectionAppid(con, baseAppid);
						    if(result) {
							continue; 
						    }
						} 
					    }
					}						
				    }
				    catch (IOException ioe)
				    {
					// A truncated error reply keeps a generic message when none was read.
					if (errmsg == null) 
					    errmsg = "Unable to create connection tunneling channel";
				    }
				    // Error -38 with a socket id that differs from the one presented starts a new
				    // attempt with the current id.
				    if (errcode == -38 &&
					getSocketId() != presentedSocketId)
				    {
					continue; // Try again
				    }
				}
			    }
			    if (success)
			    {
				// Security setup for this channel must happen before connectSuccess marks the
				// channel CONNECTED.
				if (csc.isQopSecurityEnabled())
				{
				    getContext().getClientListener().setupSecurity(csc, getChannel());
				}
				connectSuccess(csc);
				break;
			    }
			    // On failure the brethren slot is freed, the state falls back to UNCONNECTED and
			    // waiters are woken before the code is mapped to an exception below.
			    cleanupConnectingBrethren();
			    m_state = UNCONNECTED;
			    notifyStateChange();
			    notifyAll(); 
			} // end inner synch.
		    }
		    catch(ENoSubscribersFound e) // tunneling channel dead 
		    {
			cleanupConnectingBrethren();
			m_state = UNCONNECTED;
			notifyStateChange();
			notifyAll();
			throw new ENetworkFailure(176,SessionConfig.ADMIN_CLIENT_DEAD);
		    }
		    catch(IOException e)
		    {
			cleanupConnectingBrethren();
			m_state = UNCONNECTED;
			notifyStateChange();
			notifyAll();                    
			throw new ENetworkFailure(154,SessionConfig.CONNECT_EXCEPTION);
		    }
		    if (!success)
		    {
			switch (errcode)
			{
			case -41:
			    throw new ESessionLimitExceeded(errmsg); 

			case -40:
			    throw new EUserAlreadyConnectedPendingReconnect(errmsg); 

			case -35:
			    throw new EConnectionLimitExceeded(SessionConfig.IP_ADDRESS_MAX_EXCEEDED);
			    
			case -33:
			    throw new ENetworkFailure(154,SessionConfig.CONNECT_EXCEPTION + ":" + " " + errmsg);

			case -23:
			    throw new EConnectFailure(179,
						      SessionConfig.IB_CONNECT_REFUSED);

			case -18:
			    throw new EConnectionLimitExceeded(SessionConfig.CONNECT_MAX_EXCEEDED);
                    
			case -17:
			    throw new EUserAlreadyConnected(errmsg);

			default:
			    throw
				new ENetworkFailure(154,
						    SessionConfig.CONNECT_EXCEPTION
						    + ":" + " " + errmsg);
			}
		    }
		}
		finally
		{
		    // Runs on every pass, including the continue paths, so a stale request is never left
		    // pending.
		    setPendingTunnelRequest(null);
		}
    	    } // end outside while.
	} // end outside synch.

	m_dirMsgHandler.bind(SessionConfig.getDirectedSubject(getEffectiveUid(), m_appid, "*", "#", "*"));
	// Delivery is started here only for appids without "$QR$" on a first connect; for a
	// connect(Connection) call the flag is true only for "$QR$" appids, so that call never starts
	// it here.
	if((m_deliveryStarted) && !recovery && m_appid.indexOf("$QR$") == -1 )
	{
	    startDelivery();
	}
	debug(this + "(child of " + con + ") end of subchannel - connect");
  }

 public void connect( Connection con, long parentID)
     throws EAlreadyConnected, EUnusableConnection, EParameterIsNull, ECredentialInUse,
	    EUnknownBrokerHost, EUserAlreadyConnected,
	    EBrokerVersionMismatch, EInauthenticClient, EInauthenticBroker,
	    EAnonymousConnectionDisallowed, EConnectionLimitExceeded, ENetworkFailure, EPasswordExpired,
	    ESecurityPolicyViolation, ESecurityGeneralException, EGeneralException
 {
     // The parent id must be stored before connect(Connection) builds the tunneling request that
     // carries it.
     m_parentID=parentID;
     connect(con);
 }


 public synchronized void setConnectionDropped()
 {
     m_connDropped=true;
 }

 public synchronized boolean getConnectionDropped()
 {
     return m_connDropped;
 }

    /**
     * Caller must hold this object's monitor because wait() is called on it; UNCONNECTED and
     * DISCONNECTING pass without an exception.
     */
    private void waitForAnotherConnectComplete()
	throws EAlreadyConnected, EInterrupted, EUnusableConnection
    {
	try
	{
	    while(m_state == CONNECTING)
	    {
		wait();
	    }
	}
	catch(InterruptedException e)
	{
	    throw new EInterrupted();
	}

	if (m_state == CONNECTED)
	    throw new EAlreadyConnected();

		if (m_state == UNUSABLE)
			throw new EUnusableConnection();
    }

    protected void assignChannelAddresses( Connection parent)
    {
	// Takes the parent's brethren vector so both connections share one channel table.
	m_brethren = parent.m_brethren;

	synchronized (m_brethren)
	{
	    // A durable session, one whose appid contains "$SESSION$" but doesn't end in "$", keeps a
	    // channel number it already holds.
	    if (m_appid.indexOf("$SESSION$")>=0 && !m_appid.endsWith("$")) // a durable session
	    {
		if (m_channel <= 0)
		    m_channel = m_brethren.getFirstEmpty(); 
	    }              
	    else
	    {
		m_channel = m_brethren.getFirstEmpty(); 
	    }

	    m_brethren.setElementAt(this, m_channel);
	}
	// Its boolean result is ignored here; an appid outside the listed forms stays unchanged.
	makeConnectionAppid(parent, m_appid);
    }

    private boolean makeConnectionAppid(Connection parent, String baseAppid)
    {
	// A trailing "$CONNECTION$" is removed from the zero connection's appid before the base is
	// appended.
	String connAppid = parent.m_appid;
	if(connAppid.endsWith("$CONNECTION$"))
	    connAppid = connAppid.substring(0, connAppid.lastIndexOf("$CONNECTION$"));

	/* 
	 * Certain conditions create alternative appid's 
	 * from the conn0 appid. Known cases include: 
	 * $QR$, $CC$$QR$, $QB$, $CC$.*, $SESSION$.*$, and $NONDURABLE$.
	 * for all other cases the appid is left unchanged.
	 */

	if(! (baseAppid.equals("$QR$") ||
	      baseAppid.equals("$CC$$QR$") ||
	      (baseAppid.startsWith("$SESSION$") && baseAppid.endsWith("$")) ||
	      baseAppid.equals("$QB$") ||
	      baseAppid.startsWith("$CC$") ||
          baseAppid.equals("$NONDURABLE$")))
	{
	    return false;
	}
	
	// The process-wide counter makes each derived appid differ, which is what lets a collision
	// retry in connectWithRecoveryOpt succeed.
	m_appid = connAppid + baseAppid + getNextCounter();
	return true;

    }

    private void cleanupConnectingBrethren()
    {
	synchronized (m_brethren)
	{
	    // Sizes are read before and after clearing this slot; when this was the only entry, the
	    // socket, sender and listener are released as well.
	    int before = m_brethren.size();
	    m_brethren.setElementAt(null, m_channel);
	    int after = m_brethren.size();
	    
	    boolean lastManOut = (before == 1 && after == 0);
	    if (lastManOut)
		removeConnectionResources();
	}
    }

    public final ClientSecurityContext getSecurityContext()
    {
	return m_csc;
    }

    public final boolean isAuthenticated(){ return (m_csc!=null); }

   /*
   * This routine executes in the ClientListener thread context.
   **/
   public void flowControlMgramReceived(IMgram m)
   {
       // Runs on the listener thread; the debug branch reads m_csc, which is only set after
       // connectSuccess.
       if (SessionConfig.FLOW_DEBUG)
       {
 	  System.out.println("Client " + m_csc.getUid() + "/" + m_csc.getAppid() + 
			      " got flow control mgram, prio " + m.getRawBody()[0]);
       }
       // The minimum send priority is set for the channel named in the mgram.
       getSender().setMinSendPriority(m.getFlowControlHandle().getMinPriority(), m.getChannel());
   }

    public void disconnect(boolean forceUnsubscribeAll)
		throws ENotConnected, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
	try{
		// cleanUp runs afterwards even when the disconnect fails, so this object always ends
		// UNUSABLE.
		disconnectInternal(forceUnsubscribeAll, -1); // Infinite timeout
	}finally{
	    cleanUp();
	}
    }

    public synchronized MessageHandler setDefaultMessageHandler(MessageHandler defMsgHandler)
			throws EUnusableConnection, EGeneralException
    {
	// A null handler leaves the current one in place and just returns it; a replaced handler stays
	// registered in m_handlers.
	if ( unusable() )
            throw new EUnusableConnection();
	MessageHandler oldHandler = m_defMsgHandler;

	if (defMsgHandler != null)
	{
	    m_defMsgHandler = defMsgHandler;
	    m_msgSorter.defaultHandler(defMsgHandler);
	    addMessageHandler(defMsgHandler);
	}
	return oldHandler;
    }

    public void setFlowControlDisabled(boolean disabled)
    {
	m_disableFlowControl = disabled;
    }

    public boolean isFlowControlDisabled()
    {
	return m_disableFlowControl;
    }

    public String getApplicationId() 
    { 
	return m_appid;
    }

    public Principal getPrincipal()
    { return m_principal; }

    public Session getDefaultSession()
    { return m_defaultSession; }

    public Session getInternalSession()
    {
	// Throws EAssertFailure while the internal session is inside a work scope.
	if (m_internalSession.isInWorkScope())
	    throw new EAssertFailure("getInternalSession called while inWorkScope() is true");
        return m_internalSession;
    }

    /*
    * Note: method is synchronized on this to lock out
    * other attempts to do mt mods to m_handlers, esp deassignConnection. 
    */
    public synchronized void addMessageHandler(MessageHandler mh)
		throws EParameterIsNull, EUnusableConnection, EGeneralException
    {
	// Both this monitor and the Vector's lock are held, so registration can't overlap deassignment
	// in cleanUp or removeMessageHandler.
	if (m_state == UNUSABLE)
		throw new EUnusableConnection();
        if (mh==null)
            throw new EParameterIsNull("MessageHandler");
    	synchronized (m_handlers)
    	{
    	    // A handler already registered is ignored, so assignConnection runs at most once per
    	    // registration.
    	    if (!m_handlers.contains(mh))
    	    {
    		m_handlers.addElement(mh);
    		mh.assignConnection(this);
    	    }
    	}
    }

    public synchronized void removeMessageHandler(MessageHandler mh) 
			throws EUnusableConnection, EDefaultHandlerNotSet, EGeneralException
    {
	if (m_state==UNUSABLE)
		throw new EUnusableConnection();
	// The default handler can only be swapped through setDefaultMessageHandler, never removed.
	if (mh == m_defMsgHandler)
            throw new EDefaultHandlerNotSet();
    	synchronized (m_handlers)
    	{
    	    // An unregistered handler is ignored without error.
    	    if (m_handlers.removeElement(mh))
    	    {
    		mh.deassignConnection();
    	    }
    	}
    }

 /*
 * Returns the visible message handlers.
 */
    public synchronized MessageHandler[] getMessageHandlers()
		throws EUnusableConnection, EGeneralException
    {
	// Two passes over the vector: the first counts visible handlers so the array is sized exactly,
	// the second fills it.
	MessageHandler[] handlers;
	if (m_state == UNUSABLE)
		throw new EUnusableConnection();
	synchronized (m_handlers)
	{
	    int origSize = m_handlers.size();
	    int numHandlers = origSize;
	    for (int i=0; i < origSize; i++)
	    {
		if (!(( MessageHandler )m_handlers.elementAt(i)).isVisible())
		    numHandlers--;
	    }
	    handlers = new MessageHandler[ numHandlers ];
	    for (int i=0, j=0; i < origSize; i++)
	    {
		MessageHandler mh = (MessageHandler) m_handlers.elementAt(i);
		if (mh.isVisible())
		    handlers[j++] = mh;
	    }
	}
	return handlers;
    }                
    public void cleanUp()
    {
	this.cleanUp(UNUSABLE);
    }

    /**
     * Moves to nextState after disconnecting if still connected; handlers are released only when
     * the target is UNUSABLE, so an UNUSABLE connection is never changed again.
     */
    public void cleanUp(int nextState)
    {
	if (m_state == UNUSABLE)
		  return;

	if ( isConnected() )
	{
	    try {
			// Errors are swallowed: cleanUp always reaches the new state even when the disconnect
			// fails.
			disconnectInternal(false, 30);		// wait 30 seconds for disconnect reply
	    }catch(EGeneralException e){}
	}
                
	if (nextState == UNUSABLE)
	{
	synchronized (m_handlers)
	{
	    int numHandlers = m_handlers.size();
	    for (int i=0; i < numHandlers; i++)
		((MessageHandler)m_handlers.elementAt(i)).deassignConnection();
	}
	}
                
	m_state = nextState;
        notifyStateChange();
   }

    public Subscription[] getBrokerSubscriptions()
		throws EInvalidSubjectSyntax, 
				ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
	// "#" matches every subject, so this lists all of the broker's subscriptions for this client.
	return getSubscriptions(new Subject("#"), false);
    }

	public Subscription[] getSubscriptions(ISubject subject,  boolean fullInfo)
		throws EInvalidSubjectSyntax, 
		ENetworkFailure, ESecurityPolicyViolation, EGeneralException
	{
		Subscription[]	result;
		
		synchronized (m_subscriptionMutex) 
		{
			// Only UNCONNECTED is refused; other states still send the request.
			if (m_state == UNCONNECTED)
				throw new ENotConnected();
		
			try {
				Message req = null;		
				if(fullInfo)
				{
					req = new Message(SessionConfig.getAdminPrefix(getEffectiveUid(), getApplicationId()) + ".getSubscriptionsInfo");
				}
				else
				{
					req =  new Message(SessionConfig.getAdminPrefix(getEffectiveUid(), getApplicationId()) + ".getSubscriptions");
				}
				try 
				{
					req.writeUTF(subject.getSubjectString());
				}
				catch(IOException e)
				{
					throw new EInvalidSubjectSyntax(subject + ", " + e.toString());
				}
				Message rep = m_defaultSession.requestAdmin(req, -1, this);
				// A count of -1 means the broker rejected the subject string.
				int count = rep.readInt();
				if (count == -1)
					throw new EInvalidSubjectSyntax(subject.getSubjectString());
		    
				Vector subscriptions = new Vector(count);
		    
				Subscription s;
				// Each entry holds subject, label, then the optional selector, selector-at-broker
				// flag and name when fullInfo is set, then strict-order flag and flow-to-disk
				// value; every field is read even for skipped entries so the stream stays aligned.
				for (; count > 0; count--) 
				{
					String sub;
					Label lbl;

					sub = rep.readUTF(); 
					lbl    = Label.unserialize(rep);	
					String selector = null;
					boolean isSelectorAtBroker = false;

					String subName = null;
					boolean enforceStrictMessageOrder = false;
					int flowToDisk = 0;
		
					if(fullInfo)
					{
						boolean b = rep.readBoolean(); // read messageselector indicator
						if(b)
						{
							selector = rep.readUTF(); // read messageselector
						}

						// read isSelectorAtBroker indicator
						isSelectorAtBroker = rep.readBoolean();
						b = rep.readBoolean(); // read subname indicator
						if(b)
						{
							subName = rep.readUTF();
						}
					}

					enforceStrictMessageOrder = rep.readBoolean();
					flowToDisk = rep.readInt();
		    
					// Subjects starting with "$ISYS" are left out of the result.
					if(!sub.startsWith("$ISYS")) // Don't tell user about our subscriptions
					{
						// addSubscription returns the cached Subscription and increments its
						// count, or creates one, so the result shares objects with the local
						// subscription table.
						s = addSubscription(new Subject(sub,true));
						s.setStatus(1);
						s.setDeliveryLabelInternal(lbl); 

						if(fullInfo)
						{
							s.setMessageSelector(selector);
							s.setSelectorAtBroker(isSelectorAtBroker);
							s.setSubscriptionName(subName);
						}

						s.setDurableStrictMessageOrder(enforceStrictMessageOrder);
						s.setFlowToDisk(flowToDisk);
						subscriptions.addElement(s);
					}
				}
		    
				result = new Subscription[ subscriptions.size()];
				subscriptions.copyInto(result);
		}
		catch (ENoSubscribersFound e)	// have to notify user of internal failure 
		{
			throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
		}
		catch (EGeneralException e)
		{
			throw e;        
		}
		catch (IOException e) 
		{
			throw new ENetworkFailure(177, SessionConfig.SUB_REQ_ERROR +
				": " + e.toString());
		}
	    }
		return result;
	}

    public synchronized Solicitation[] getSolicitations()
		throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
	if (m_state == UNUSABLE)
		throw new EUnusableConnection();
	if ( !connected() )
	    throw new ENotConnected();
	Solicitation[] ret;
	// Counted and copied under the m_jobs lock so the array size matches the entries copied.
	synchronized(m_jobs)
	{
	    int count = 0;
	    Enumeration enu = m_jobs.elements();
	    while(enu.hasMoreElements())
	    {
		if ((enu.nextElement()) instanceof Solicitation)
		    count++;  
	    }
	    ret  = new Solicitation[count];

	    int i=0;
	    enu = m_jobs.elements();
	    while(enu.hasMoreElements())
	    {
		Object o = enu.nextElement();
		if (o instanceof Solicitation) 
		    ret[i++] = (Solicitation) o ;  
	    }
	}
	return ret;
    }

    public void stopDelivery() throws EUnusableConnection, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
	if (m_state == UNUSABLE)
	    throw new EUnusableConnection();
	// The flag changes before the connected check so a later connect honours the latest choice.
	m_deliveryStarted = false;
	if ( isConnected() == false )
	    return;

	try {
	    getInternalSession().requestAdmin(new Message(SessionConfig.getAdminPrefix(getEffectiveUid(), getApplicationId()) + ".stopDelivery"), -1, this);
	} catch (ENoSubscribersFound e) {
	    throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
	}
    }

    public void startDelivery() throws EUnusableConnection, ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        if (m_state == UNUSABLE)
	      throw new EUnusableConnection();
	m_deliveryStarted = true;
	if ( isConnected() == false )
	    return;

	try {
	    // Sent with request on the internal session, while stopDelivery uses requestAdmin.
	    getInternalSession().request(new Message(SessionConfig.getAdminPrefix(getEffectiveUid(), getApplicationId()) + ".startDelivery"), -1, this);
	}catch (ENoSubscribersFound e) {
	    throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
	}
    }                
       

    public boolean isConnected()
    {
      try {
         return isConnected(0 /* no timeout */);
      }
      catch (ETimeout e) /* ignore */ {
         return false;
      }
    }

    /**
     * Threads other than the recovery thread or the listener wait for recovery to end before
     * reading the state, so they see the post-recovery state; an interrupt restores the interrupt
     * flag and the state is read at once.
     */
    private boolean isConnected(long timeoutMs)
	    throws ETimeout
    {
        if ( m_recoveryMutex != null && !isRecoveryThread() )
        {
            synchronized (m_recoveryMutex)
            {
    		if (m_recoveryMutex.isRecovering() && DEBUG)
    		    debug("Spinning in isConnected");
                try
    	        {
    		        waitForRecovery(timeoutMs);
                }
	            catch(InterruptedException ie)
		        {
                    Thread.currentThread().interrupt();
		        }
              return m_state == CONNECTED;
            }
        }
        else
        {
            return m_state == CONNECTED;
        }
    }

    /*
    * The m_recoveryMutex member must not change value before this unblocks.
    */
    private void waitForRecovery(long timeoutMs) throws ETimeout, InterruptedException {
        // Caller must hold m_recoveryMutex; timeoutMs 0 waits without limit, otherwise for example
        // 5000 ms that pass with recovery still on throw ETimeout.
        long timeoutEnd = System.currentTimeMillis() + timeoutMs;
        while(m_recoveryMutex.isRecovering())
        {
            long waitTime = 0;
            if (timeoutMs > 0)
                if ((waitTime = timeoutEnd - System.currentTimeMillis()) <= 0)
                    throw new ETimeout("Timeout while waiting for FT reconnect");
            m_recoveryMutex.wait(waitTime);
        }
    }

    private void waitForRecovery() throws InterruptedException {
        try {
            // With a timeout of 0 the deadline check is never reached, so ETimeout can't occur.
            waitForRecovery(0 /* no timeout */);
        } catch (ETimeout e) {
            // We should never get here
        }
    }

    protected int getState() { return m_state; }

    Object getSubscriptionMutex()
    { return m_subscriptionMutex; }

    MessageSorter getMsgSorter()
    { return m_msgSorter; }

      /**
      * Sets the timeout on waiting for incoming messages to be delivered
      * before closing the connection. -1 waits without limit, 0 does not wait.
      */
       public final void setDeliveryCloseTimeout( long timeout )
       { m_deliveryCloseTimeout = timeout; }

       /*
       * Disconnects the connection, optionally unsubscribing all subscriptions
       * of the internal session first.
       * Throws ENotConnected if the connection is not connected.
       * @param timeout seconds to wait for the disconnect reply; -1 waits without limit.
       */
       public void disconnectInternal(boolean forceUnsubscribeAll, int timeout)
             throws ENotConnected, ENetworkFailure,ESecurityPolicyViolation, EGeneralException
       {
            // Rejects undelivered messages and rethrows if unsubscribing fails or the connection
            // isn't hierarchically connected; otherwise marks DISCONNECTING, sends a disconnect
            // request at priority 11, waits for UNCONNECTED and runs disconnectReply itself if the
            // reply never came.
            synchronized( m_subscriptionMutex )
            {
                try
                {
                    if (forceUnsubscribeAll)
                        m_internalSession.unsubscribeAll();
        
                    if (!hierarchicallyConnected())
                        throw new ENotConnected();
                } catch (EGeneralException ege) {
                    if (m_connectionInfo != null)
                        if(m_connDropped)
                            m_connectionInfo.rejectUndeliveredMessages(-5);
                        else
                            m_connectionInfo.rejectUndeliveredMessages(-17);
                    throw ege;
                }
                
                synchronized (m_stateMutex)
                {
                    // An UNCONNECTED state is left as it is rather than moved back to
                    // DISCONNECTING.
                    if (m_state != UNCONNECTED)
                        m_state = DISCONNECTING;
                }
            }
            m_connectionInfo.setClosing();
            
            // Only a positive timeout or -1 waits for in-order delivery; 0 and other negatives
            // skip the wait, and a true result rejects the rest with -42.
            if (m_deliveryCloseTimeout > 0 || m_deliveryCloseTimeout == -1)
                if (m_connectionInfo.waitForMessageDelivery(m_deliveryCloseTimeout))
                    m_connectionInfo.rejectUndeliveredMessages(-42);
            // Anything not yet sent is cancelled before the disconnect request is queued behind
            // it.
            m_connectionInfo.cancelUnsentMessages();
            
            IMgram m = MgramFactory.getMgramFactory().buildDisconnectRequest(getChannel(), true);
            m.setPriority((byte) 11);
            send(m);
            // The timeout is in seconds for waitState, for example 30 waits up to 30000 ms.
            if (timeout == -1)
                waitState(UNCONNECTED);
            else
                waitState(UNCONNECTED, timeout);
            
            if (m_state != UNCONNECTED){
                disconnectReply();
            }

       }

	/**
	 * Fails pending work with -17, frees this channel's slot and, on the first call only, releases
	 * socket resources when no channel is left, resets security, sets UNCONNECTED and wakes both
	 * monitors; returns true while other channels remain.
	 */
	synchronized boolean disconnectReply()
	{
		if (m_connectionInfo != null)
			m_connectionInfo.rejectUndeliveredMessages(-17);
		terminateSyncOps(-17);   
		synchronized (m_brethren)
		{                        
			Connection conn = (Connection) m_brethren.elementAt(m_channel);
			if(conn != null)
				conn.getConnectionInfo().setClosed();
			m_brethren.setElementAt(null, m_channel); 						
			// last one out closes the door.
			boolean noneLeft = m_brethren.numElements() == 0;
			// A second call still clears the slot but skips the rest of the shutdown.
			if (m_disconnectReplyReceived)
			{
				// only allow 1 receipt of disconnect to close stuff down
				return !noneLeft;
			}
			m_disconnectReplyReceived = true;
			if (noneLeft)
			{
				removeConnectionResources();
			}
			if (isAuthenticated())
			{
				getSecurityContext().reset();
			}
			m_state = UNCONNECTED;
			notifyStateChange();
			notifyAll();
			return !noneLeft;
		}
	}

	// removeConnectionResources():
	//	Make sure threads know they must go since they don't get disconnect reply.
	//	Interrupts the listener, kills the sender and closes the socket.

	private void removeConnectionResources()
	{          
		// A listener calling in doesn't interrupt itself; the sender is killed and the socket
		// closed whether or not the listener was interrupted.
		ClientListener listener = getClientListener();
		ClientSender sender = getClientSender();
		if (listener != null && Thread.currentThread() != listener)                                 
			listener.interrupt();           
		if (sender != null)                                                 
			sender.kill(false, getChannel(), false);
		try 
		{
			ISocket s = getSocket();
					if(s != null)
			s.close();
		}
		catch (InterruptedIOException e)
		{
			// An interrupted close is tried once more; a second failure is ignored.
			try
			{
				getSocket().close();
			}
			catch(IOException ioe)
			{
				// do nothing
			}
		}
		catch (IOException e)
		{
			SessionConfig.logMessage(e.toString(),SessionConfig.getLevelWarning());
		}		
	}
    public Solicitation getSolicitation(Envelope reply)
    {
        Solicitation      s = null;

        try {
            // Reply tracking is masked to unsigned because addRequest keys jobs that way; for
            // example tracking -1 becomes key 4294967295.
            Job    j = getJob(reply.getReplyTracking() & 0xFFFFFFFFL);
            if (j instanceof Solicitation)
                s = (Solicitation) j;
        } catch (ENoTrackingNum e) { }

        return s;
    }

    public Request getRequest(long replyTracker)
    {
        Request      r = null;
        // Null when no job has that key or the job is of another kind.
        Job j = getJob(replyTracker);
        if (j != null && j instanceof Request)
            r = (Request) j;
        return r;
    }

    public Publication getPublication(long guarTracker)
    {
        Publication      p = null;
        Job j = getJob(guarTracker);
        if (j != null && j instanceof Publication)
            p = (Publication) j;
        return p;
    }

  void addSession(Session child)
    {
        m_sessions.addElement(child);
    }

    void removeSession(Session child)
    {
        m_sessions.removeElement(child);
    }

    void addSessionTid(Session s, int tid)
    {
        m_sessionByTid.put(tid, s);
    }

    void removeSessionTid(int tid)
    {
        m_sessionByTid.remove(tid);
    }

    Session getSessionByTid( int tid )
    {
        return (Session) m_sessionByTid.get(tid);
    }

    /**
    * Synonym for isConnected();
    */
    protected boolean connected() { return isConnected(); }

    /**
    * Returns true if this facility, and its conZero (if any, non-zero channels) are connected.
    */
    public boolean hierarchicallyConnected() {
        // A timeout reported by the timed form is treated as not connected.
        try {
            return hierarchicallyConnected(0 /* no timeout */);
        } catch (ETimeout e) /* ignore */ {
            return false;
        }
    }

    public boolean hierarchicallyConnected(int timeoutMs) throws ETimeout
    {
       // A sub-channel counts as connected only when it and the connection in slot 0 both are; an
       // empty slot 0 leaves only the sub-channel's own state, and the timeout applies to each
       // check separately.
       if (getChannel() == 0)
          return isConnected(timeoutMs);

       Connection	primary = (Connection) m_brethren.elementAt(0);
       if (primary != null)
       {
          return primary.isConnected(timeoutMs) && isConnected(timeoutMs);
       }
	
       return isConnected(timeoutMs);
    }
        
    
    /**
     * Called with the broker's security context; it settles fault tolerance, rebinds handlers if
     * the broker changed the appid or uid, clears error fields, sets CONNECTED and wakes the
     * thread waiting in connect.
     */
    public synchronized void connectSuccess(ClientSecurityContext csc) 
    {      
	m_csc = csc;
	// Fault tolerance stays on only when the broker parameters report a fault-tolerant broker; the
	// NP upgrade flag can only be turned on here, never off.
	if(m_brokerConnectParms == null)
	{
	    m_enableFaultTolerance = false;
	}
	else
	{
            if (!m_brokerConnectParms.getFaultTolerantBroker())
                m_enableFaultTolerance = false;
	    if(m_brokerConnectParms.getNPReplUpgrade())
		m_NPReplUpgrade = true;
	}

	m_clientAddrSubject = csc.getDirectedAddrString();
	if(csc.isSecurityEnabled())
	{
	    if(csc.isQopSecurityEnabled())
	    {           
		createQopCache();
	    }                   
	}
        try
        {
            // The directed handler is rebound under the broker's appid so directed messages match
            // the name the broker uses.
            if (!m_appid.equals(csc.getAppid()) ||
                 !m_principal.getName().equals(csc.getUid()))
            {
                m_dirMsgHandler.unbind(SessionConfig.getDirectedSubject(getEffectiveUid(), m_appid, "*", "#", "*"));
                m_appid = csc.getAppid();
                m_dirMsgHandler.bind(SessionConfig.getDirectedSubject(getEffectiveUid(), m_appid, "*", "#", "*"));
            }           
            // With fault tolerance on, acceptor updates go to a handler that refreshes the
            // reconnector's URL lists.
            if (isFaultToleranceEnabled())
            {
                m_dirMsgHandler.unbind("$ISYS.acceptor.*");
                m_dirMsgHandler.bind("$ISYS.acceptor.*", new AcceptorUpdateHandler(getReconnector()));
            }
        }
	catch(EGeneralException e) { SessionConfig.logMessage(e, SessionConfig.getLevelWarning());}
	m_errcode = 0;
	m_errinfo = 0;
	m_error = null;
	m_socketDropCause = null;
	m_state = CONNECTED;
	m_connDropped = false;
	// Only the channel-0 connection owns the sender, so only it tells the sender the connect
	// succeeded.
	if ( m_channel == 0 ) {
	    m_context.getClientSender().connectSuccess();
	}
	notifyAll(); 
    }

    /**
    * Records a failed connect attempt on the current socket
    * and wakes up the connecting thread.
    */
    void connectFailure(int errcode, int errinfo, ISocket socket, Throwable thrown) 
    {
	// A report for an older socket is ignored, so a late failure can't undo a newer connect.
	if(socket != m_socket)
	{
	    return; 
	}

	//Drop any buffered messages
	m_connectionInfo.dumpOutQueue();

	synchronized (this) {
	    m_errcode = errcode;
	    m_errinfo = errinfo;
	    m_state = UNCONNECTED; 
            m_error = thrown;
            notifyStateChange();
	    notifyAll(); 
	}
    }    

    /**
    * Update the connection state as completely disconnected.  (no transport)
    * No-op to avoid clobbering new state, unless the state is 
    * CONNECTED or DISCONNECTING.
    */
    public void setUnconnected() {
	// Only CONNECTED and DISCONNECTING move to UNCONNECTED, so a CONNECTING or UNUSABLE state set
	// meanwhile is not overwritten.
	synchronized (m_stateMutex) {
	    int previous_state = m_state;
	    if (previous_state == CONNECTED ||	previous_state == DISCONNECTING) {
		m_state = UNCONNECTED; 
		notifyStateChange();
	    }
	}
    }


    /*
    * Terminates pending publications, requests and synchronous acks.
    * @param statcode the status to indicate upon drop
    */
    void terminateSyncOps(int statcode)
    {
	// Includes recoverable jobs, so every pending publication, request and synchronous ack is
	// failed.
	terminateSyncOps(statcode, true);
    }

    public void terminateSyncOps(int statcode, boolean includeRecoverables)
    {
	// Iterating a clone lets entries be removed from the live table during the loop; with
	// includeRecoverables false, only jobs marked unrecoverable are failed.
	Hashtable h = (Hashtable) m_jobs.clone();
	Enumeration enu = h.keys();
	while (enu.hasMoreElements())
	{
	    Long jid = (Long) enu.nextElement();
	    Job j = (Job) m_jobs.get(jid);
	    if (j instanceof Publication ||
		j instanceof Request ||
		j instanceof SynchronousAck)
	    {
		if (includeRecoverables || j.getUnrecoverable()) 
		{
		    m_jobs.remove(jid);
		    j.setStatus(statcode);
		}
	    }
	}
    }


	
    /**
    * Returns the tracking numbers of pending XONCE requests.
    */
    List getPendingXONCERequests()
    {
	// Returns the unsigned tracking keys of Request jobs flagged as XONCE; the live table is read
	// without taking its lock.
	ArrayList v = new ArrayList();
	Enumeration enu = m_jobs.keys();
	while (enu.hasMoreElements())
	{
	    Long jid = (Long) enu.nextElement();
	    Job j = (Job) m_jobs.get(jid);	    
	    if(j instanceof Request)
	    {
                Request req = (Request) j;
                if(req.getXonce())
                {
                    v.add(jid);
                }
	    }
	}
	return v;

    }

    /*
     * Resends the transacted acks of all sessions of this connection.
     */
    public void resendTransactedAcksInBatch() throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException
    {        
	// Each session resends its own batch in turn; an exception from one session stops the loop.
	Enumeration enu = m_sessions.elements();
        while( enu.hasMoreElements() )
        {
            Session zsess = (Session) enu.nextElement();
            zsess.resendTransactedAcksInBatch();
        }
    }

    synchronized void dropConnection(int errcode, int errinfo) {
    	// Passing CONNECTED makes the drop notification go out whatever the current state is.
    	connectionDropped(errcode, errinfo, CONNECTED);
    }
    synchronized void connectionDropped(int errcode, int errinfo)
    {
        // The current state is read before the three-argument form runs setUnconnected, so it
        // reflects the state at the drop.
        connectionDropped(errcode, errinfo, m_state);
    }

    /* 
     * If expected state at time of socket drop is other than a real connected state,
     * then prior attempts to disconnect or reconnect must have succeeded, so
     * no broker connection dropped message should be sent. 
     */
    public synchronized void connectionDropped(int errcode, int errinfo, int previous_state)
    {
        // Pending messages and jobs are failed with -5; the local brokerConnectionDropped message
        // carries errcode as a single byte (writeByte keeps its low 8 bits) and errinfo as an int.
        setUnconnected();

		// -5 == connection dropped
		int statcode = -5;
                if (m_connectionInfo != null)
                    m_connectionInfo.rejectUndeliveredMessages(statcode);
		terminateSyncOps(statcode);
                if (getConnectionInfo() != null)
                    getConnectionInfo().notifyConnectionDropped();
		if (previous_state == CONNECTED
			|| previous_state == DISCONNECTING ) {
			m_state = UNCONNECTED;
            Message m = new Message(SessionConfig.getClientPrefix() + "brokerConnectionDropped");
			m.writeByte(errcode);
			m.writeInt(errinfo);
			m_msgSorter.dispatchLocalEnv(new Envelope(m));
		}
        connDroppedIBHook();
        notifyStateChange();
    }


    public final Throwable getSocketDropCause()
    {
        return m_socketDropCause;
    }

    /**
    * Called by ClientListener thread.
    * Forwards drops of the current socket to the socket drop handler.
    */
    void socketDropped(int errcode, int errinfo, ConnectionContext context, Throwable cause)
    {
	// A drop for an older context is ignored; only the first cause is kept until connectSuccess
	// clears it.
	if (context != m_context)
        {
	    // Drop of a stale context; ignore.
		return;
	}
        if (cause != null && m_socketDropCause == null)
        {
            m_socketDropCause = cause;
        }
    	SocketDropHandler handler = m_dropHandler;
    	if (handler != null)
    		handler.socketDropped(errcode, errinfo, context);
	}

    protected void notifyEndOfRecovery(boolean success)
    {
        // The recovery flag is cleared and waiting senders are woken before ConnectionInfo is
        // told, and only a successful channel-0 recovery dispatches brokerConnectionReconnected.
        debug("ABOUT TO END RECOVERY STATE ! ");
        synchronized (m_recoveryMutex)
        {
            m_recoveryMutex.setRecovering(false);
            m_recoveryThread = null;
            m_recoveryMutex.notifyAll();
        }
        getConnectionInfo().notifyEndOfRecovery();
        if(success && m_channel == 0)
            {
                Message m = new Message(SessionConfig.getClientPrefix() + "brokerConnectionReconnected");
                m_msgSorter.dispatchLocalEnv(new Envelope(m));
            }
    }

    protected void notifyStartOfRecovery()
    {
        // A queue browser, an appid containing "$QB$", that is connected gets a reconnecting
        // message and moves to DISCONNECTING so isConnected reports false during recovery; channel
        // 0 always dispatches the reconnecting message.
        debug("ENTERING RECOVERY STATE ! ");
	boolean browser = m_appid.indexOf("$QB$") >= 0;
        m_recoveryThread = Thread.currentThread();
        m_recoveryMutex.setRecovering(true);
    	getConnectionInfo().notifyStartOfRecovery();
	if ( browser && m_state == CONNECTED )
	{
	    Message m =
		new Message(SessionConfig.getClientPrefix() +
			    "brokerConnectionReconnecting");
	    m_msgSorter.dispatchLocalEnv(new Envelope(m));
	    // Have to set so isConnected() returns false.
	    m_state = DISCONNECTING;
	}
        if(m_channel == 0)
       	{
                Message m = new Message(SessionConfig.getClientPrefix() + "brokerConnectionReconnecting");
                m_msgSorter.dispatchLocalEnv(new Envelope(m));
        }
    }

    public boolean inRecoveryState()
    {
	return m_recoveryMutex.isRecovering();
    }

    protected boolean isRecoveryThread()
    {
	Thread t = Thread.currentThread();
	return (t == m_recoveryThread || t == this.getClientListener());
    }

    boolean isRecoveryInitiatingThread(Thread t)
    {
	return (t == m_recoveryThread ? true : false);
    }

    protected IRecoveryMutex getRecoveryMutex()
        { return m_recoveryMutex; }
	
    protected void notifyStateChange()
    {
        synchronized (m_stateMutex)
        {
            m_stateMutex.notifyAll();
        }
    }
    
    protected void waitState(int value)
    {
        // An interrupt restores the interrupt flag and returns before the state is reached.
        synchronized(m_stateMutex)
        {
            while(m_state != value)
            {
                try
                {
                    m_stateMutex.wait();
                } catch(InterruptedException e) {
		    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
    
    /**
     * Waits for m_state == 'value'
     * @timeout maximum time to wait in seconds 
     */
    protected void waitState(int value,long timeout)
    {
        // timeout is in seconds; for example 30 allows up to 30000 ms, with the clock read again
        // after each wake-up.
        synchronized(m_stateMutex)
        {
            long startTime = System.currentTimeMillis();
            long endTime = startTime + timeout * 1000;
            
            while( m_state != value && startTime < endTime)
            {
                try
                {
                    m_stateMutex.wait(endTime - startTime);
                } catch(InterruptedException e) {
		    Thread.currentThread().interrupt();
		    return;
                }
                startTime = System.currentTimeMillis();
            }
        }
    }

    protected ISocket openSocket(String socketTypeName, String host, int port)
                                    throws IOException 
    {
        // The protocol is compared case-insensitively, so "TCP" also gives an empty prefix.
        if (socketTypeName.equalsIgnoreCase("tcp")) 
	{ 
	    m_hostPrefix = ""; 
	} 
    	else 
		{ 
	    m_hostPrefix = socketTypeName + "://"; 
	}
	int socketType = ProgressSocketFactory.getType(socketTypeName);

        // Ports outside 0..65535 are refused, for example 70000 throws EInvalidPort.
        if (port < 0 || port > 65535)
            throw new EInvalidPort(prAccessor.getString( "INVALID_PORT") + port);


        ProgressSocketFactory sf = ProgressSocketFactory.getFactory(socketType);
        // The factory for the protocol builds the socket with the principal, properties, proxy
        // config and socket connect timeout.
        ProgressSocket socket = sf.createProgressSocket(m_principal, host, port, m_props, m_httpProxyConfig,m_socketConnectTimeout);
	
	return socket;
    }

    public String getPrefix() { return m_hostPrefix; }

    protected void addSubject(ISubject s, HandlerIHandlerContainer hih) throws EGeneralException, EInvalidSubjectSyntax
    { m_subjects.put(s,hih); }    

    void removeSubject(ISubject s, HandlerIHandlerContainer hih)
    {             
        m_subjects.removeSubjectObject(s, hih);
    }
    
    public long getClientId()
    {
        // Returns 0 before the broker has supplied a security context.
        ClientSecurityContext csc = getSecurityContext();
        if(csc != null)
        {
            return csc.getClientId();
        }
        else
            return 0;    
    }

    /*
    * Returns true iff the connection is in the UNUSABLE state.
    */
    boolean unusable() {
       // UNUSABLE is reached through cleanUp(UNUSABLE), the no-argument cleanUp and disconnect.
       return (m_state == UNUSABLE);
    }

    public void resolveJobs()
    {
	// A snapshot is taken under the lock and jobs are resolved outside it, so resolve can call
	// back into the job table without holding it.
	Hashtable beforeImage;
	synchronized (m_jobs)
	{
	     beforeImage = (Hashtable) m_jobs.clone();
	}
	Enumeration jobs = beforeImage.elements(); 
	while (jobs.hasMoreElements())
	{
	    Job job = (Job) jobs.nextElement();    
	    job.resolve();
	}
    }
    
   private boolean m_allowRecoveryJobs = false;
   
   public void allowRecoveryJobs()
   {
       m_allowRecoveryJobs = true;
   }    

   public void disallowRecoveryJobs()
   {
       m_allowRecoveryJobs = false;
   }
    
   public boolean allowedRecoveryJobs()
   {
       // A sub-channel follows its zero connection's permission instead of its own flag.
       if (m_channel > 0)
           return m_conZero.allowedRecoveryJobs();      
       else
           return m_allowRecoveryJobs;
   }
   
   public void addJobForRecoveryPurposes(long jid, Job j) throws ENotConnected
   {
       // The job is marked unrecoverable and added first, then removed again with ENotConnected
       // when recovery jobs aren't allowed.
       j.setUnrecoverable(true);
       m_jobs.put(new Long(jid), j);
       if (!allowedRecoveryJobs())
       {
           m_jobs.remove(new Long(jid));
           throw new ENotConnected();   
       }
   }

   public void addJob(long jid, Job j)
   {
       m_jobs.put(new Long(jid), j);
   }  

   public Job getJob(long jid)
   {
       return (Job) m_jobs.get(new Long(jid));
   }

   public Job removeJob(long jid)
   {
       return (Job) m_jobs.remove(new Long(jid));
   }

   Object removeJobClass(long jid, Class c)
   {
	// The class must match exactly, a subclass is not enough; a job of another class is put back
	// and null is returned.
	synchronized (m_jobs)
	{
		Long Jid = new Long(jid);
		Object j = m_jobs.remove(Jid);
		if (j == null)
			return null;
		if (j.getClass() == c)
			return j;
		m_jobs.put(Jid, j);
		return null;
	}
   }

   protected Solicitation addSolicitation(Envelope env, MessageHandler mh)
    {
        Solicitation s = new Solicitation(this, env, mh);    
	// Holding m_jobs across both calls means code that locks m_jobs sees the Solicitation only
	// after its tracking is set.
	synchronized (m_jobs)
	{
		int tracking = addRequest( s );
		s.setTracking( tracking );
	}
        return s;
    }

    int addRequest(Job req)
    {
	int tracking;
	// Draws random ints until one is non-zero and unused as an unsigned key; for example -2 is
	// stored under 4294967294, and a request made on the recovery thread is marked unrecoverable.
	synchronized (m_jobs) 
        {
                Long key;
                do {
                         // These have to be unique, don't use non-secure random
                     tracking = ProgressSecureRandom.theSecureRandom().nextInt();
                     key = new Long((long)tracking & 0xFFFFFFFFL);
                } while(tracking == 0 || 
                        (m_jobs.containsKey(key)));
                if (isRecoveryThread ())
                {
                    req.setUnrecoverable(true);
                }
                m_jobs.put(key, req);
        }
	return tracking;
    }

    Job removeRequest(int reqTracking)
    {
        // The int is masked the same way as in addRequest so the same key is found.
        Long key = new Long((long) reqTracking & 0xFFFFFFFFL);
        return (Job)m_jobs.remove(key);
    }

    public long genPubTrackingNum()
    {
        long trk;
        // For example, high bits 0x0000ABCD00000000 and counter 5 give 0x0000ABCD00000005; the
        // mask keeps a counter that has wrapped negative inside the low 32 bits.
        synchronized(m_jobs)
        {
                /*
                 * Low 32 bits count up, the high bits are chosen
                 * at random per connection.
                 */
                trk = ((long)m_nextPubTracking++ & 0xFFFFFFFFL) | m_pubTrackHiBits;
        }
        return trk;
    }
    
    void removeSubscription(ISubject subject)
    {
        // Subscriptions are reference-counted; the entry is dropped once its count falls below 1.
        Subscription  s = (Subscription)m_subscriptions.get(subject);
        if (s != null)
            if (s.decrementCount() < 1)
                m_subscriptions.remove(subject);
    }                

    Subscription addSubscription(ISubject subject)
    {
        // A first add creates the entry; each later add for the same subject increments its count.
        Subscription s = (Subscription)m_subscriptions.get(subject);                        
        if (s == null)
        {                               
            s = new Subscription(this, subject);
            m_subscriptions.put(subject, s);
        }
		else
		{
			s.incrementCount();
		}
        return s;
    }

    void idrReceived(IMgram idr)
    {
        try
        {
            // An IOException from the transport is logged and the mgram is dropped.
            m_idrTransport.handleIDR(idr);
        }
        catch(IOException ex)
        { SessionConfig.logMessage(ex,SessionConfig.getLevelWarning()); }
    }


    void connectionSyncReceived(IMgram connectionSync)
    {
        try
        {
            m_connectionSyncHandler.handleConnectionSync(connectionSync);
        }
        catch(IOException ex)
        { SessionConfig.logMessage(ex,SessionConfig.getLevelWarning()); }
    }
    
    void txnReplyReceived(IMgram reply)
    {
        // The reply tracking is the int at byte offset 2 of the raw body, masked to the unsigned
        // job key.
        int replyTracking = ArrayUtil.readInt(reply.getRawBody(), 2);
        long jid = (long) replyTracking & 0xFFFFFFFFL;
        Job j=getJob(jid);            
        // Only a Request job is removed and handed the reply; a guaranteed reply is acked whether
        // or not a job matched.
        if(j instanceof Request)
        {
            removeJob(jid);
            ((Request) j).setReplyMgram(reply);
        }
        if(reply.isGuarenteed())
        {
            sendAck(reply.getGuarenteedTrackingNum());                    
        }
    }

   
    public void setAckListener(AcknowledgementListener l)
    {
        m_ackListener = l;
    }
    
    public AcknowledgementListener getAckListener()
    {
        return m_ackListener;
    }

    public void setIDRTransport(IIDRTransport t)
    {
        m_idrTransport = t;
    }

    public IIDRTransport getIDRTransport()
    {
        return m_idrTransport;
    }

    public void setConnectionSyncHandler(IConnectionSyncHandler t)
    {
        m_connectionSyncHandler = t;
    }

    public IConnectionSyncHandler getConnectionSyncHandler()
    {
        return m_connectionSyncHandler;
    }


protected void ackReceived(IMgram m)
{
	if (DEBUG)
	{
		debug(m_appid + " Ack Received: tracking: " + m.getAckHandle().getTrackingNumber() + " channel: " + m.getChannel());
        }

	ClientSender sender = getClientSender();

        // call acknowledgement listener if set
        if(m_ackListener != null) 
        {
            // The acknowledgement listener sees every ack, including those handled by flow control
            // below.
            m_ackListener.ackReceived(m);   
        }
	IAckHandle ackHandle = m.getAckHandle();
        long tracking = ackHandle.getTrackingNumber(); 

	boolean qNack = false;
	boolean queueMessage = false;
    IMgram ackedMgram = null;

	if (m != null)
	{
		// Types 14 and 3 are acks for mgrams the sender tracks; type 20 is handled as a negative
		// ack.
		if(m.getType() == 14 || m.getType() == 3 )
		{
			ackedMgram = sender.ack(tracking, m);
		}
		else if(m != null && m.getType() == 20 )
		{
		    // With flow control on, the flow control handler owns the nack and no job is
		    // completed.
		    if (! isFlowControlDisabled())
		    {
			m_connectionInfo.getPTPFlowControlHandler().handleNack(m);
			return;
		    }
		    else
		    {
			qNack = true;
			boolean async = sender.isAsyncDelivery(tracking, m);
			PayloadWrapper payload = null;

			// An async delivery is passed to the flow control handler and blocked senders on that
			// channel are woken, again without completing a job.
			if (async)
			{
				payload = (PayloadWrapper) m_connectionInfo.getPTPFlowControlHandler().handleNack(m);
				sender.notifyBlockedSenders(m.getChannel());
				return;
			}
			else
			{
				payload = sender.removeNackedMsg(tracking, m);
				if(payload != null)
				{
					queueMessage = payload.isQueueMessage();
				}
			}
		    }
		}
	}

    	short errno = 0;

	// A synchronous nack fails its job with -18 for a queue message and -23 otherwise; any other
	// ack uses the error in its handle.
	if(qNack)
	{
	    if(queueMessage)
		{
		    errno = -18;
		}
	    else
		{
		    errno = -23;
		}
    }
	else
	{
	    errno = ackHandle.getErr();
	}
	
	terminateJob(tracking, (int)errno);

	// On a failed ack with fault tolerance on, the acked message is removed from its session's
	// pending transaction messages, found by txn id.
	if(errno != 0 && isFaultToleranceEnabled() && ackedMgram != null)
    {
	    Session s = getSessionByTid(ackedMgram.getTxnId());
	    if(s != null)
		s.removePendingTxnMsg(tracking, ackedMgram);
	}

}

protected void windowAckReceived(IMgram m)
{
	IWindowAckHandle ackHandle = m.getWindowAckHandle();
        long receiptTracking = ackHandle.getReceiptTrackingNumber(); 
        long storageTracking = ackHandle.getStorageTrackingNumber(); 
	int tid = ackHandle.getTxnId();
	short errno = ackHandle.getErr();

	if (DEBUG)
	{
		debug(m_appid + " Window ack Received: tid = " + tid +
        ", receipt tracking: " + receiptTracking + ", storage tracking: " + storageTracking);
        }

    // The receipt job is completed first; a storage tracking of -1 means there is no storage ack
    // to pass on.
    terminateJob(receiptTracking, (int)errno);

    if( storageTracking != -1)
	{
		Session s = getSessionByTid(tid);
		if(s != null)
	    	s.receivedStorageAck( storageTracking );
	}

    // A window ack is always sent back, echoing both tracking numbers and the transaction id.
    send(MgramFactory.getMgramFactory().buildWindowAck(
	    receiptTracking,
	    storageTracking,
	    ( short ) 0, false, -1, false, tid, m_channel));
    }


    /**
     *  wakes up thread blocked in job 
     */
    public void terminateJob(long tracking, int status) {
        // Same as the three-argument form with no message.
        terminateJob(tracking, status, null);
    }

    /**
     * wakes up thread blocked in job and send additional error message to it
     */
    public void terminateJob(long tracking, int status, String message)
    {
        // Only Publication and SynchronousAck jobs are completed here; any other job found under
        // the number is put back untouched, and its status is set outside the lock.
        Job j;
        synchronized(m_jobs)
        {
            j = removeJob(tracking);
            if (j == null)
                return;
            if (!(j instanceof Publication) 
                    && !(j instanceof SynchronousAck)) 
            {
		addJob(tracking, j);
		return;
            }
        }
        j.setStatus(status, message);
    }

	/**
	* Sends a request or publication to the broker.
	*/

	public void send(Envelope env) 
		throws ENetworkFailure,EInterrupted, EFlowControlException
	{
		// Same as the two-argument form without an enqueue listener.
		send(env, null);
	}

	/**
	* Sends a request or publication to the broker.
	*/

	public void send(Envelope env, IMgramEnqueuedToSendListener listener) 
		throws ENetworkFailure,EInterrupted, EFlowControlException
	{
		// The recovery thread sends at once with the recovery flag; other threads hold the
		// recovery mutex, wait for recovery to end, require a connection and retry after
		// EInterruptedByFailover.
		if(isRecoveryThread())
		{
			m_connectionInfo.send(env,listener, true);
		}
		else
		{
             		synchronized (m_recoveryMutex)
                	{
			    if (m_recoveryMutex.isRecovering() && DEBUG)
				debug("Spinning in send(env)");
                    	// this will block until recovery is finished if one is in progress
			    while (true) // repeat exc EInterruptedByFailover
			    {
				try 
			    	{
		    	    	    // wait inside waitForRecovery releases the mutex, so recovery can
		    	    	    // proceed while this thread waits.
		    	    	    waitForRecovery();
                    	    	} 
			    	catch(InterruptedException ie) 
			    	{
				    throw new EInterrupted();
			    	}
				try
				{
				    if (!isConnected())
					throw new ENotConnected();
            				m_connectionInfo.send(env, listener, false);
                    		return;
				}
				catch (EInterruptedByFailover ie)
				{
				    	// interrupted by failover, wait for recovery and retry
				}
			    }
                	} // end block
		} // end else
	}

    /**
    * This method is used internally to forward a IMgram to the broker.
    */
    public void send(IMgram m) {                	
        // EFlowControlException is caught and its stack trace printed, so internal callers see no
        // exception.
        try {
            send(m, null);
        } catch (EFlowControlException fcE) { fcE.printStackTrace(); }
    }

    /**
     * This method is used internally to forward a IMgram to the broker.
     */
	public void send(IMgram m, IMgramEnqueuedToSendListener listener) throws EFlowControlException
	{

		// Unlike the envelope form, no connected check is made, and an interrupt drops the mgram
		// silently after restoring the interrupt flag.
		if(isRecoveryThread() )
		{
			m_connectionInfo.send(m,listener, true);
		}
		else
		{        	
                synchronized (m_recoveryMutex)
				{
					if (m_recoveryMutex.isRecovering() && DEBUG)
					    debug("Spinning in send(m)");
					try 
					{
						waitForRecovery();
            	    		} 
					catch(InterruptedException ie) 
					{
                    				Thread.currentThread().interrupt();
			    			return;
					}
                    
        			m_connectionInfo.send(m, listener, false);
			}
	    }
	}

    public void preemptFTReconnect()
    {
	m_reconnector.preemptFTReconnect();
    }

    /**
     * The timeout limits the wait for recovery, which may throw ETimeout, and is also passed on to
     * the send itself.
     */
    public void send(Envelope env, long timeoutMillis, IMgramEnqueuedToSendListener listener)
		throws ENetworkFailure, ETimeout, EInterrupted, EFlowControlException
    {
		if(isRecoveryThread())
		{
			m_connectionInfo.send(env, timeoutMillis, listener, true);
		}
		else
		{
			synchronized (m_recoveryMutex)
				{
					if (m_recoveryMutex.isRecovering() && DEBUG)
					    debug("Spinning in send(env, timeoutMillis)");
					// this will block until recovery is finished if one is in progress
					while (true)
					{
						try 
						{
							waitForRecovery( timeoutMillis );
						} 
						catch(InterruptedException ie) 
					    {
							throw new EInterrupted();
					    }
					try
					{
						if (!isConnected())
							throw new ENotConnected();
						m_connectionInfo.send(env, timeoutMillis, listener, false);
						return;
					}
					catch (EInterruptedByFailover ie)
					{
					// interrupted by failover, wait for recovery and retry
					}
					}
				} // end block
			} // end elsewise
	}
	
    IMgram sendAck(long tracking)
    { return sendAck(tracking, false, 0, -1); }
    
    IMgram sendSplitDeliveryAck(long tracking, short subjectTracking)
    { return sendSplitDeliveryAck(tracking, false, 0, -1, subjectTracking); }
    IMgram sendSplitDeliveryAck(long tracking, boolean txn, int tid, long clientID, short subjectTracking)
    {
        IMgram ack =  MgramFactory.getMgramFactory().buildSplitDeliveryAck(tracking, clientID, (short)0,false,0, txn, tid, m_channel, subjectTracking);
        send(ack);
        return ack;
    }
    
    /**
     * Built for this connection's channel and sent through the internal send path, so it waits out
     * any recovery.
     */
    IMgram sendAck(long tracking, boolean txn, int tid, long clientID)
    {
        IMgram ack =  MgramFactory.getMgramFactory().buildAck(tracking, clientID, (short)0,false,0, txn, tid, m_channel);
        send(ack);
        return ack;
    }

    void sendQAck(long tracking, boolean txn, int tid, long clientID)
    {
        IMgram ack =  MgramFactory.getMgramFactory().buildQAck(tracking, clientID, (short)0,false,0, txn, tid, m_channel);
        send(ack);
    }
        
   void sendSynchronousAck(long tracking, boolean txn, int tid, Connection consumerConnection)
                throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        // The ack gets its own publication tracking number, and the job waiting for its
        // confirmation is keyed by it.
        long ackTracking = genPubTrackingNum();
        IMgram ack =  MgramFactory.getMgramFactory().buildAck(tracking, (short)0,true,ackTracking, txn, tid, m_channel);
        sendAnyAckSynchonous(ackTracking, ack, consumerConnection);
    }
    
    void sendSyncSplitDeliveryAck(long tracking, boolean txn, int tid, Connection consumerConnection, short subjectTracking)
                throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        long ackTracking = genPubTrackingNum();
        IMgram ack =  MgramFactory.getMgramFactory().buildSplitDeliveryAck(tracking,-1, (short)0,true,ackTracking, txn, tid, m_channel, subjectTracking);
        sendAnyAckSynchonous(ackTracking, ack, consumerConnection);
    }
    
    void sendSynchronousQAck(long tracking, boolean txn, int tid, Connection consumerConnection)
            throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    { sendSynchronousQAck(tracking, txn, tid, -1, consumerConnection); }

    void sendSynchronousQAck(long tracking, boolean txn, int tid, long clientId, Connection consumerConnection)
            throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        long ackTracking = genPubTrackingNum();
        IMgram ack =  MgramFactory.getMgramFactory().buildQAck(tracking, clientId, (short)0,true,ackTracking, txn, tid, m_channel);
        sendAnyAckSynchonous(ackTracking, ack, consumerConnection);
    }
        
    void sendAnyAckSynchonous(long ackTracking, IMgram m,
                                Connection consumerConnection)
            throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException
    {
        // The job is added only after this check, so here removeJob just clears any stale entry
        // under that number.
        if (isConnected() == false)
        {
            removeJob(ackTracking);
            throw new ENotConnected();
        }
        SynchronousAck ackjob = new SynchronousAck(m, this);
        // Registered before sending so the confirmation finds the job through terminateJob; join
        // then blocks until its status is set.
        addJob(ackTracking,ackjob);
        m.getJMSClientHandle().setConnection(consumerConnection);
        send(m);
        if(CALLBACK)
            callback("sabotageConnection", 0, new Object[] {this});
        ackjob.join();
    }
                

	public void resolveJob(Job job)
	{
		// A synchronous ack is simply resent with the same mgram.
		if (job instanceof SynchronousAck)
		{
		    send(((SynchronousAck)job).getAck());	
		}
		else if (job instanceof Request)
		{
		    Request req = (Request)job;
	
		    // A request whose reply is pending in the broker is left alone.
		    if (req.getPendingResponse())
		    {
			// The response is pending in the broker; leave the request alone.
			debug("Leaving request unresolved, response pending in broker: " + req);
			return;
		    }

		    Envelope requestEnv = ((Request)job).getRequest();
		    IMgram m = ((Request)job).getRequestMgram();
		    IMgram requestMgram = null;
		    if (requestEnv != null)
		    {
		        requestMgram = requestEnv.getMgram();
		    }
		    else
		    {
		        requestMgram = m;
		    }
		    // A running request with a guaranteed mgram is taken off the pending-ack list before
		    // being resent below.
		    if (job.isRunning())
		    {
		        //it may have a synchronous job queued for it
		        if (requestMgram != null && requestMgram.isGuarenteed())
		        {
		            m_connectionInfo.removeMsgPendingAck(requestMgram.getGuarenteedTrackingNum(), false);
		        }
		    }
		    else if (job.isComplete())
		    {
		        //we got a response, do not resend it.
		        IMgram oldmg = null;
		        long replyTracking = 0;
		        Job j = null;
		        if (requestMgram != null)
		        {
		            if (requestMgram.isGuarenteed())
		            {
		
		                oldmg = m_connectionInfo.removeMsgPendingAck(requestMgram.getGuarenteedTrackingNum(), true);
		            }
		            if ( requestMgram.getReplySubject() != null)
		            {
		                replyTracking = requestMgram.getReplySubject().getSubjectTracking() & 0xFFFFFFFFL;
		                j = removeJob(replyTracking);
		            }
		        }
		    }
		
		    //if you already have a reply, or you can no longer do anything, quit here.
		    if (job.isRunning() == false)
		        return;
	
		    try
		    {
			    if (requestEnv != null) 
			    {
					// The envelope is synced again with the sender's current message protection
					// before being resent.
					requestEnv.syncAll(this,getClientSender().getMessageProtection());
			        send(requestEnv.getMgram());
			    } 
			    else if ( m != null ) 
			    {
					if ( m.isSecure() ) 
					{
						m.setMgramSecure(getClientSender().getMessageProtection());
						m.sync();
					}
			    	send(m);
			    }
	   	    }
	 	    catch(IOException ioe)
	 	    { SessionConfig.logMessage(ioe,SessionConfig.getLevelWarning()); }		
		}
	}

    void sendFlowControlMgram(int priority)
    {
		// The recovery check is made under the lock, but the send happens after the lock is
		// released.
		synchronized (m_recoveryMutex)
        {
    		// no flow control mgrams while recovering
    		if (m_recoveryMutex.isRecovering()) 
    		{
	    		if (DEBUG)
	    		{
		    		debug("Skipped sending a flow control mgram of priority " + priority);
					}
	    		return;
    		}
    	}

        send(MgramFactory.getMgramFactory().buildFlowControlMgram((byte)priority, m_channel));
    }

    void sendIntegrityFailure(long tracking)
    {
        // An ack carrying status -3 for the given tracking number.
        send(MgramFactory.getMgramFactory().buildAck(tracking, (short) -3, m_channel));
    }

    public final String getEffectiveUid()
    {
		// After connect the broker's uid is used; an Anonymous principal gets a new random number
		// plus "@" and the local host name on every call.
		if (m_csc != null)
	    	return m_csc.getUid();
		
		if (m_principal instanceof Anonymous) 
		{
	    	String host = ProgressInetAddress.getLocalHostName();
	    	int port = ProgressSecureRandom.theSecureRandom().nextInt();
	    	return String.valueOf(port) + "@" + host;
		}
		return m_principal.getName();
    }

    public String getAdminPrefix()
    { 
	// Uses m_appid as it currently stands, so the prefix changes after makeConnectionAppid or
	// connectSuccess.
	return SessionConfig.getAdminPrefix(getEffectiveUid(), m_appid); 
    }

    public void initCon0Data(String host)
    {
        
	// Sets up channel-0 fields without connecting: the slot, the host prefix and a fresh
	// ConnectionInfo; an unknown host is ignored and leaves the prefix unset.
	m_hostArg = host;
	m_channel = 0;
	m_brethren.setElementAt(this, m_channel);	

	try {
	    String socketType = parseHost(host, true);
	    if (socketType != null)
	    {
		if (socketType.equalsIgnoreCase("tcp")) 
		{ 
		    m_hostPrefix = ""; 
		} 
		else 
		{ 
		    m_hostPrefix = socketType + "://"; 
		}
	    }
	} catch(EUnknownBrokerHost ex) { /* ignored */ }
	    
	m_recoveryMutex = m_connectionInfo = new ConnectionInfo(this);
    }

    private static Connection s_adminConnection;
    
    /**
     * Process-wide value shared by all connections; set and read only through these two methods.
     */
    public static Connection getAdminConnection()
    { return s_adminConnection; }
    
    public static void setAdminConnection(Connection c)
    { s_adminConnection = c; }

    protected void pauseIfMark(){}
    
    protected void connDroppedIBHook(){}

    public byte getInternalQop(
	ISubject subject)
    {
	byte Public = 0;
	// m_qopcache exists only after createQopCache; a cached entry's protection is turned into
	// attributes, otherwise the query attributes are returned.
	IQop subjectQop = m_qopcache.find( subject );
	if ( subjectQop != null )
    	{
	    Public = (byte) subjectQop.getProtection();

	    try
	    {
		return
		    SecurityLogic.AttribsFromPublic(
			(byte) 1,
			Public );
	    }
	    catch( ESecurityInvalidLogistics e )
	    {
		// This should not happen
		throw new EAssertFailure( prAccessor.getString( "STR025" ) );
    	    }
    	}
	return SecurityLogic.getQueryAttribs();
    }

    public ClientQopCache getQopCache() {
	return m_qopcache;
    }
  
    public ConnectionFailoverStateManager getConnectionFailoverStateManager() {
	return m_connectionFailoverStateManager;
    }

    public ReconnectHelper getReconnector()
    {
	return m_reconnector;
    }

    protected void createQopCache()
    {
        // Sub-channels take the cache size from their zero connection.
        if(m_conZero != null)
        {
            m_qopCacheSize = m_conZero.getQOPCacheSize();
        }
        
	m_qopcache = new ClientQopCache(m_qopCacheSize);
    }

    private static char[] map = {'0','1','2','3','4','5','6','7','8','9',
                                'a','b','c','d','e','f'};

    /**
     * Writes exactly eight lowercase hex digits into rep, most significant first; for example 0x2F
     * gives "0000002f", and the unsigned shift makes -1 give "ffffffff".
     */
    private static char[] convert(char[] rep, int num)
    {
        int i=8;  // eight hex digits
        while (i-- > 0)
        {
            rep[i]=map[num & 0x0F];  // lowest nibble
            num >>>= 4;  // rightshift next nibble to bottom
        }
        return rep;
    }

    /**
    * Returns nicely formatted string using square brackets, the dot, and
    * lower case hexadecimal, <p>
    * <b>sample</b> "[ae6b142f.5d1882fa.89a912c1]" <p>
    */
    public static StringBuffer convert(int[] subject)
    {
        // Each int takes 8 digits plus a separator; for example {0x1, 0xFF} gives
        // "[00000001.000000ff]", and an empty array gives "[]".
        StringBuffer sub = new StringBuffer(subject.length * 9+2);
        char[] num = new char[8];
        sub.append('[');
        for (int i = 0; i < subject.length; i++)
        {
            if ( i > 0 )
                sub.append('.');
            sub.append(convert(num, subject[i]));
        }
        sub.append(']');
        return sub;
    }

    public int getChannel()
    {
	return m_channel;
    }

    public ISocket getSocket()
    {
	ConnectionContext ctx = getContext();
	if (ctx != null)
		return ctx.getSocket();
	return null;
    }

    public long getSocketId()
    {
	// Requires a context; a sub-channel reads the id from the zero connection's context.
	return getContext().getSocketId();
    }

    public void setSocketId(long id)
    {
	getContext().setSocketId(id);
    }

    public String toString()
    {
	return m_appid + " " + getEffectiveUid();
    }

   private void resolveHostName(String socketType)
       throws UnknownHostException
   {
        // Tries the full name first; on failure it strips everything from the first dot and tries
        // the name with each DOMAIN_SUFFIX_SEARCH_ORDER entry in order, for example "broker.a"
        // with "corp;lab" tries "broker.corp" then "broker.lab".
        try
        {
	   m_resolvedHost = 
	       ProgressInetAddress.getByName(m_host).getHostAddress(true); 
        }
        catch(UnknownHostException e)
        {
            UnknownHostException uex = e;

            int idx;

            String hostName;

            if ( (idx = m_host.indexOf(".")) != -1 )
               hostName = m_host.substring(0,idx);
            else
               hostName = m_host;

            // Try the host name with each configured domain suffix

            String domainSuffixSearchOrder = null;

            if ( m_props != null )
            {
              if ( m_props instanceof Hashtable )
              {
        	  domainSuffixSearchOrder =
        	      (String)((Hashtable)m_props).get("DOMAIN_SUFFIX_SEARCH_ORDER");
              }
              else if ( m_props instanceof Applet )
              {
        	  domainSuffixSearchOrder =
        	      ((Applet)m_props).getParameter("DOMAIN_SUFFIX_SEARCH_ORDER");
              }
            }

            if ( domainSuffixSearchOrder != null )
            {
              StringTokenizer stz =
                new StringTokenizer(domainSuffixSearchOrder,";");

              String[] list = new String[stz.countTokens()];
              for ( int j=0; j<list.length; j++ )
                 list[j] = stz.nextToken();

              for ( int i=0; i<list.length; i++ )
              {
                 try
                 {
                    String name = hostName + "." + list[i];

                    ProgressInetAddress inet =
                          ProgressInetAddress.getByName(name);

                    // A suffix match replaces both the host name and the address, so getHost
                    // reports the name that resolved.
                    m_host = inet.getHostName();
                    m_resolvedHost = inet.getHostAddress(true);
                    return;
                 }
                 catch(UnknownHostException e2)
                 {
                    uex = e2;
                 }
              }
            }

           // With no suffix list, or when every suffix fails, the last failure is thrown.
           throw uex;
       }
   }

  public AutoVec cloneBrethren(){ return (AutoVec) m_brethren.clone(); }
  
   public boolean isSecure()
   { 
       return getSecurityContext().isSecurityEnabled(); 
   }
		
    public ISocketDropHandlerChainFactory getSocketDropHandlerChainFactory()
    {
	return m_socketDropHandlerChainFactory;
    }

    public void setSocketDropHandlerChainFactory(ISocketDropHandlerChainFactory factory)
    {
	m_socketDropHandlerChainFactory = factory;
    }

    IDoubtResolver m_applicationResolver = null;

    public void setApplicationLevelResolver(IDoubtResolver resolver)
    {
	m_applicationResolver = resolver;
    }

    public IDoubtResolver getApplicationLevelResolver()
    {
	return m_applicationResolver;
    }

    public void setConnected()
    {
	// Sets the state without notifying either monitor.
	m_state = CONNECTED;
    }

    public boolean needsConnectionSynchronization()
    {
	// With no pending tunnel request only CONNECTED and DISCONNECTING need sync; with one,
	// CONNECTING plus request status 1 also does, read under the request's lock.
	TunnelRequest pending = getPendingTunnelRequest();
	if (pending == null)
	{
	    if (m_state == CONNECTED || m_state == DISCONNECTING)
		return true;
	    else
		return false;
	}
	else
	{
	    synchronized (pending)
	    {
		if ( m_state == CONNECTED || m_state == DISCONNECTING)
		    return true;
		if ( m_state == CONNECTING && pending.getStatus() == 1 )
		{
		    return true;
		}
		else
		{
		    return false;
		}
	    }
	}
    }


    public ConnectionSyncData getSyncData()
    {
	String uid = null;

	// A sub-channel reports its zero connection's uid with its own appid.
	if (m_channel > 0)
	{
	    uid = m_conZero.getEffectiveUid();
	}
	else
	{
	    uid = getEffectiveUid();
	}
	return new ConnectionSyncData(
	    m_channel,
	    SessionConfig.stringToClientId(uid, getApplicationId()),
	    m_state,
	    m_deliveryStarted,
            null, m_ackMode);
    }

    public boolean removeTunnelIfDisconnecting()
    {
	// A disconnecting tunnel is finished locally by running disconnectReply.
	if (m_state == DISCONNECTING)
	{
	    disconnectReply();
	    return true;
	}
	return false;
    }

    public boolean internallyConnectTunnel(ConnectionSyncData csd) throws EGeneralException
    {
	// A pending tunnel request is completed with the sync data, which wakes the thread joined in
	// connectWithRecoveryOpt.
	TunnelRequest req = getPendingTunnelRequest();
	if (req != null)
	{
	    req.completeInternally(csd);
	    return true;
	}

	// Without a pending request only a CONNECTED sub-channel is rebuilt from the sync data.
	if (m_state != CONNECTED)
	{
	    return false;
	}

	m_dropHandler = m_conZero.m_dropHandler;   
	ClientSecurityContext csc = csd.getClientSecurityContext();

	// The channel from the sync data is registered on the shared context before security setup and
	// connectSuccess.
	getContext().newChannel(this, csd.getChannel());
	if (csc.isQopSecurityEnabled())
	{
	    getContext().getClientListener().setupSecurity(csc,getChannel());
	}
	connectSuccess(csc);

	m_dirMsgHandler.bind(SessionConfig.getDirectedSubject(getEffectiveUid(), m_appid, "*", "#", "*"));
	return true;
    }

    /**
     * Set only while connectWithRecoveryOpt waits on a tunnel reply; cleared on every exit.
     */
    private TunnelRequest m_pendingTunnelRequest = null;

    public TunnelRequest getPendingTunnelRequest()
    {
	return m_pendingTunnelRequest;
    }

    public void setPendingTunnelRequest(TunnelRequest req)
    {
	m_pendingTunnelRequest = req;
    }

    /**
     * Process-wide counter appended to derived appids; read and incremented under the class lock.
     */
    private static long s_counter = 0;

    private static long getNextCounter()
    {
	long result = 0;
	synchronized (Connection.class)
	{
	    result = s_counter++;
	}
	return result;
    }

    /**
     * Request for a tunneling channel that registers the channel and sets CONNECTED before waking
     * the joined thread, whether it ends by broker reply or by connection sync.
     */
    class TunnelRequest extends Request
    {
	ConnectionSyncData m_csd = null;
	TunnelRequest(Envelope request, IJobResolver resolver)
	{
	    super(request,resolver);
	}

	/**
	 * The first boolean of the reply is the success flag; an unreadable reply is still delivered,
	 * without registering the channel.
	 */
	synchronized void setReply(Envelope rep)
	{
	    try
	    {
		boolean success = rep.getMessage().readBooleanAt(0);
		if (success)
		{
		    Connection.this.getContext().newChannel(Connection.this,Connection.this.m_channel);
		    Connection.this.m_state = CONNECTED;
		}
	    }
	    catch (IOException e)
	    {
	    }
	    super.setReply(rep);
	}

	/**
	 * Sync state 0 counts as success; the reply is set to null, so the waiting thread reads the
	 * sync data instead.
	 */
	synchronized void completeInternally(ConnectionSyncData csd)
	{
	    m_csd = csd;
	    if (m_csd.getState() == 0)
	    {
		Connection.this.getContext().newChannel(Connection.this,Connection.this.m_channel);
		Connection.this.m_state = CONNECTED;
	    }
	    super.setReply(null);
	}

	ConnectionSyncData getConnectionSyncData()
	{
	    return m_csd;
	}
    }

    /**
     * Receives acceptor updates when fault tolerance is on and refreshes the reconnector's broker
     * lists.
     */
    class AcceptorUpdateHandler implements IMessageHandler
    {
        ReconnectHelper m_rh = null;
    
        AcceptorUpdateHandler(ReconnectHelper rh)
        {
            m_rh = rh;    
        }
    
        public void handleMessage(Session s, Envelope env)
        {
            try
            {
                Message msg = env.getMessage();
                String[] localURLs = null;
                String[] standbyURLs = null;
                // Each list is a count followed by that many UTF strings, local URLs first, then
                // standby URLs; a count of 0 or less leaves that list null.
                int count = msg.readInt();
                if(count > 0)
                {
                    localURLs = new String[count];
                    for(int i = 0;  i< localURLs.length; i++ )
                    {
                        localURLs[i] = msg.readUTF();
                    }
                }
                count = msg.readInt();
                if(count > 0)
                {
                    standbyURLs = new String[count];
                    for(int i = 0; i < standbyURLs.length; i++)
                    {
                        standbyURLs[i] = msg.readUTF();    
                    }
                }
                m_rh.notifyRedundancyAssociation(localURLs, standbyURLs);
                m_rh.reloadConnectTable();
            }
	    catch (Exception ex)
	    { SessionConfig.logMessage(ex,SessionConfig.getLevelWarning()); }
	}
    }

    public void setLGSetting(boolean isInstrumented, int downStreamNodeType) {
	// Only records the setting; performPostConnectOperations publishes it after the next connect
	// if instrumentation is on.
	m_isLGInstrumented = isInstrumented;
	m_downStreamLGNodeType = downStreamNodeType;
    }

    public void initCompressionFactory(String factoryName) throws EInvalidCompressionFactory {
	// A null or blank name falls back to the configured default factory name.
	if( factoryName == null || factoryName.trim().length() == 0) {
		factoryName = SessionConfig.COMPRESSION_FACTORY;
	}
	
	m_compressionFactory = 
	    CompressionFactory.getInstance(factoryName);

	// An unknown factory name throws with a message that includes the name.
	if( m_compressionFactory == null) {
	    String err = progress.message.client.prAccessor.getString("INVALID_COMPRESSION_FACTORY");
	    String[] obj = new String[] { factoryName };
	    String msg = prMessageFormat.format(err,obj);
	    throw new EInvalidCompressionFactory(msg);
	}
    }
    
    public void resetCompressionFactory() {
	m_compressionFactory = null;
    }
    
    public  ICompressionFactory getCompressionFactory() {
	return m_compressionFactory;
    }


    public void setMetricsListener (IMetricsListener listener) {
	m_metricsListener = listener;
    }

    public IMetricsListener getMetricsListener () {
	return m_metricsListener;
    }
    
    public void updateBytesRcvdStats (long value) {
	// Statistics are forwarded only when a metrics listener is set; otherwise they are dropped.
	if( m_metricsListener != null) {
	    m_metricsListener.updateBytesRcvdStats (value);
	}
    }
    
    public void updateBytesDelvdStats (long value) {
	if( m_metricsListener != null) {
	    m_metricsListener.updateBytesDelvdStats (value);
	}
    }

    
    public void notifyNewLGSetting(boolean isInstrumented, int downStreamNodeType)
	throws EGeneralException
    {
	// Passes init false, so an unchanged setting is not published again.
	publishLGSetting(isInstrumented, downStreamNodeType, false);
    }
    public void publishLGSetting(boolean isInstrumented, int downStreamNodeType, boolean init)
	throws EGeneralException
    {
	//if not notifying "new" config, return.
	if( !init &&
	    isInstrumented    == m_isLGInstrumented && 
	    downStreamNodeType == m_downStreamLGNodeType) {
	    return;
	}
	
	m_isLGInstrumented = isInstrumented;
	m_downStreamLGNodeType  = downStreamNodeType;
	
	Message req =  new Message(SessionConfig.getAdminPrefix(getEffectiveUid(), getApplicationId()) + ".LG");
	req.writeBoolean(isInstrumented);
	req.writeInt(downStreamNodeType);
	
	m_defaultSession.publish(req);
    }


	/**
	 * Passes an asynchronously rejected message to the rejection listener.
	 * 
	 * @param rejected
	 * @param reason
	 * @param message
	 */
	final void handleRejection(Envelope rejected, int reason, String message) {
		// Calls the listener directly, so one must have been set through setRejectionListener.
		m_rejectionListener.onRejection(rejected, Publication
				.buildException(reason, 
				rejected.getSubject(), message));
	}
	
	/**
	 * Default: keep the client's session version.
	 */
	public byte selectSessionVer(byte defaultSessionVer, byte ServerSessionVer)
	{
	    // The server's version is ignored and the client's default is kept.
	    return defaultSessionVer;
	}
}
