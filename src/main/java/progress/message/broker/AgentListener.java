/*
 * Runs the broker's reading side of one client connection on its own thread. It builds an input
 * stream chain over the socket, then takes an unauthenticated peer through a preconnect loop
 * (ping, version, client hello) and a connect loop that runs until the handshaker reports done. It
 * then registers the channel 0 client context and, in mainLoop, dispatches each mgram it reads by
 * type to handlers for publishes, acks, disconnects, transactions, flow control, operations and
 * connection sync. Per-channel state is kept in two parallel vectors indexed by channel: client
 * contexts in m_ccs and scratch pads in m_scratchPads, which newChannelConnection fills and
 * cleanup clears. initClass must run before any listener starts, because its statics are used
 * without null checks. Handshake failures become error mgrams, reject notifications and closes in
 * listenerLoop, mainLoop failures go through fatalError, and other threads can block in
 * waitForMainLoop until the listener reaches its main loop or exits.
 */
package progress.message.broker;

import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;
import com.bradetec.security.pass.broker.IAuthentication;
import com.bradetec.security.pcs.PluggableSecureInputStream;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.PrintStream;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import progress.message.broker.durable.CWADSListXferOp;
import progress.message.broker.durable.CWADSListXferReplyOp;
import progress.message.broker.durable.CWADSPingOp;
import progress.message.broker.durable.CWADSPingReplyOp;
import progress.message.broker.durable.DurableBrowseOp;
import progress.message.broker.durable.DurableBrowseReplyOp;
import progress.message.broker.durable.DurableClientContextReplyQueue;
import progress.message.broker.durable.DurableGetMgramOp;
import progress.message.broker.durable.DurableGetMgramReplyOp;
import progress.message.broker.durable.DurableRemoveOp;
import progress.message.broker.durable.DurableRemoveReplyOp;
import progress.message.broker.durable.DurableSearchOp;
import progress.message.broker.durable.DurableSearchReplyOp;
import progress.message.broker.durable.DurableTrimOp;
import progress.message.broker.durable.DurableTrimReplyOp;
import progress.message.broker.durable.IDurableOperation;
import progress.message.broker.durable.IDurableReplyOperation;
import progress.message.broker.fc.FlowControlMonitor;
import progress.message.broker.loadbalancing.ILoadBalancer;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EChecksumValidationFailed;
import progress.message.client.EConnectFailure;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EInauthenticClient;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EUnsupportedMgramException;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.EUserAlreadyConnectedPendingReconnect;
import progress.message.client.EConnectionNotResumable;
import progress.message.crypto.SecureInputStream;
import progress.message.ft.FailoverConfig;
import progress.message.ft.ReplicationChannel;
import progress.message.interbroker.Interbroker;
import progress.message.interbroker.InterbrokerConfig;
import progress.message.msg.IConnectionSyncHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.IOperationHandle;
import progress.message.msg.IPTPFlowControlHandle;
import progress.message.msg.IWindowAckHandle;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.net.ProgressInetAddress;
import progress.message.security.SecurityBean;
import progress.message.strm.StreamFactory;
import progress.message.util.AutoVec;
import progress.message.util.CompressionFactory;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.FilterTypeEnumeration;
import progress.message.util.ICompressionFactory;
import progress.message.util.IDumpable;
import progress.message.util.IMetricsListener;
import progress.message.util.InputStreamWrapper;
import progress.message.util.capture.CaptureBuffer;
import progress.message.util.capture.CaptureInputStream;
import progress.message.zclient.BrokerConnectHandshaker;
import progress.message.zclient.BrokerConnectParms;
import progress.message.zclient.ClientConnectParms;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ConnectData;
import progress.message.zclient.ConnectionFailoverStatus;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.EMsgTooBigException;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.IErrorCodes;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISubject;
import progress.message.zclient.Listener;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.Sender;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.ConnectionSyncData;
import progress.message.zclient.xonce.MgramTrace;

/**
 * Subclasses accept more mgram types by overriding handleUnexpectedMgramType, and the instance is
 * handed to the mgram converter as its status listener in initializeConverter; the read loops run
 * on the thread entered through threadMain.
 */
public class AgentListener extends Listener
		implements IErrorCodes,IMgramStatusListener
{
	//--------------------------------------------------------------------------
	// class data
	protected static AgentRegistrar	s_reg;
	/**
	 * Collaborators cached from the registrar by initClass; s_qproc is fetched again in fatalError
	 * if it is still null, while the others are used as set.
	 */
	private static AgentMessageProcessor s_msgproc;
	private static AgentQueueProcessor s_qproc;
	/**
	 * Receives acks that carry a transaction id (see handleAck); transaction operation mgrams are
	 * routed instead through s_reg.getTransactionMgr() in mainLoop.
	 */
	private static TransactionMgr s_txnmgr;
	// payload of the ping sent after a socket renegotiation; the client only echoes it
	private static final byte[] s_renegotiatePayload = new byte[1];

	/**
	 * Phase values passed to handleUnexpectedMgramType and to AgentConnection.close; POST_CONNECT
	 * is used once mainLoop or an operation handler is running.
	 */
	protected static final int PRE_CONNECT = 0;
	/**
	 * Because it equals PRE_CONNECT, an override of handleUnexpectedMgramType cannot tell the
	 * preconnect loop from the connect loop by this argument alone.
	 */
	protected static final int IN_CONNECT  = 0;  // still in connection, so stay in preconnect state
	protected static final int POST_CONNECT = 2;

	
		/**
		 * Must be called once before any listener runs: it stores the registrar and caches its
		 * message processor, queue processor and transaction manager in statics that all listener
		 * instances share.
		 */
		public static void initClass (AgentRegistrar reg)
		throws IOException
	{
		s_reg = reg;
		s_msgproc = reg.getMsgProc();
		s_qproc = reg.getQueueProc();
		s_txnmgr = reg.getTransactionMgr();

	} // initClass
	
	//--------------------------------------------------------------------------
	// object data
	
	// record the message protocol client session version during the connect
	private byte m_clientSessionVer = (byte) 0x20;	// preset default
	
	//metrics
	private static IMetricsRegistrar m_metricsRegistrar = null;
	/**
	 * True while the broker-wide bytes statistic (or, for the second flag, either message
	 * statistic) is registered; checked on each received mgram together with the connection's own
	 * flags to decide whether sizes are computed at all. Only enableMetrics and disableMetrics
	 * keep them in step with the statistic fields.
	 */
	private static boolean m_hasEnabledBytesMetrics	= false;
	private static boolean m_hasEnabledMsgsMetrics	= false;
	
	// Broker Statistics -- Bytes and Msgs received per second
	public static final IMetricIdentity BROKER_BYTES_RECEIVEDPERSECOND_METRIC =
			MetricsFactory.createMetricIdentity(new String[] { "broker", "bytes", "ReceivedPerSecond" });
	/**
	 * Null until enableMetrics registers it and again after disableMetrics; updateStatistic
	 * ignores null, so callers pass it without checking.
	 */
	private static IStatistic m_bytesReceivedPerSecond	=	null;
	
	public static final IMetricIdentity BROKER_MSGS_RECEIVEDPERSECOND_METRIC =
		MetricsFactory.createMetricIdentity(new String[] { "broker", "messages", "ReceivedPerSecond" });
	private static IStatistic m_msgsReceivedPerSecond	=	null;
	
	// Broker Statistics -- total messages received - since the last clearing of the stats
	public static final IMetricIdentity BROKER_MSGS_RECEIVED_METRIC =
		MetricsFactory.createMetricIdentity(new String[] { "broker", "messages", "Received" });
	/**
	 * Cumulative count, incremented by the same batch-sized amounts as the per-second message
	 * rate.
	 */
	private static IStatistic m_msgsReceived	=	null;

	// Broker Statistics:  Connections Rejected per minute
	public static final IMetricIdentity BROKER_CONNECTIONS_REJECTEDPERMINUTE_METRIC =
			MetricsFactory.createMetricIdentity(new String[] { "broker", "connections", "RejectedPerMinute" });
	/**
	 * Incremented by one in publishRejectMessage for each connect attempt reported as rejected.
	 */
	private static IStatistic m_connRejectedPerMinute	=	null;
	
	/**
	 * Owning connection: supplies the socket, receive buffer sizes, per-channel security contexts
	 * and client ids, and the sender used for replies.
	 */
	protected AgentConnection		m_connection;
	private boolean			m_isAdminConnection;
	/**
	 * Zero means active; otherwise the millisecond time of the last setStatus(0). Volatile so
	 * getInactive can be read from other threads without locking.
	 */
	private volatile long	m_inactiveSince	= 0;	
	/**
	 * Client contexts indexed by channel; slot 0 is the connection's primary client, set in
	 * listenerLoop, and further slots come from newChannelConnection. fatalError walks all slots,
	 * and cleanup nulls a slot together with its scratch pad.
	 */
	protected AutoVec			m_ccs;
	/**
	 * Security context of channel 0: built in connectClient during the handshake, or injected
	 * through setCommonSecurityContext for a connection that arrives already authenticated. Used
	 * for the thread name, the capture filter, debug output and the converter properties.
	 */
	protected ClientSecurityContext m_commonCsc = null;
	public void setCommonSecurityContext (ClientSecurityContext csc)
	{
		m_commonCsc = csc;
	}
	/**
	 * Message protection of channel 0's scratch pad, handed to the secure input stream and to the
	 * converter.
	 */
	private IMessageProtection m_commonMp = null;
	/**
	 * Per-channel AMPScratchPad objects, parallel to m_ccs; publishes look up their pad by the
	 * mgram's channel.
	 */
	private AutoVec			m_scratchPads;
	private String m_uid;	// uid of client - used for conditional capture 
	private String m_chan0_appid; // appid of client (chan 0) -- used for conditional/dynamic capture
	/**
	 * Monitor that serialises handleNormal and handleNormalTxn, so publishes from this connection
	 * enter the message processor one at a time; the nested acquisition when handleNormalTxn calls
	 * handleNormal is reentrant.
	 */
	private Object			m_synchvar;
	private Object m_criticalConnectRegionLock = new Object();  // synch var to prevent disconnects while in connect
	/**
	 * Exposed so processConnectionSync, running on another connection's listener, can resume a
	 * channel while holding this listener's lock.
	 */
	protected Object getCriticalConnectRegionLock() 
	{
		return m_criticalConnectRegionLock;
	}
	/**
	 * Set by preconnectLoop when reading an mgram fails or the broker is not active;
	 * listenerLoop's catch blocks then stop the sender, close and clean up channel 0 instead of
	 * calling close(IN_CONNECT).
	 */
	protected boolean m_failedConnectAttempt = false;	// flag for failed connect attempt to indicate Sender is running
	/**
	 * Passed to handleQopSecurity for each secured publish.
	 */
	private	boolean			m_isRouter;
	protected void setRouter (boolean router) { m_isRouter = router; }

	/**
	 * The converter reads from m_is; below it sit an optional capture stream, an optional
	 * compression wrapper and m_socketStream, while m_sis wraps m_is separately and reaches the
	 * converter as a property.
	 */
	protected InputStream m_is = null; 
	/**
	 * handleVersion converts this stream into a segmented stream in place, which is why the
	 * compression wrapper and capture stream sit on top of it.
	 */
	protected InputStream m_socketStream = null;  // wraps socket, directly impacted by renegotiation
	/**
	 * Holds the inner stream so handleVersion can swap in an inflater after compression is
	 * negotiated without rebuilding the layers above; created only when compression is enabled and
	 * the connection is not administrative.
	 */
	protected InputStreamWrapper m_compressionStreamWrapper = null;
	/**
	 * Fixed at construction; enables capture streams, history dumps and peer dump requests for
	 * this listener.
	 */
	private final boolean DIAG_MGRAM_HISTORY;
	/**
	 * Buffer of the capture stream; mainLoop annotates it with each mgram, and connectLoop resizes
	 * or drops it once the uid and appid can be matched against the capture filter.
	 */
	private CaptureBuffer m_cb = null;
	/**
	 * Secure input stream over m_is, built only when channel 0 has message protection.
	 */
	private ISecureInputStream m_sis = null;
	/**
	 * Hands another listener's stream chain to this one; the same objects are referenced, so both
	 * listeners refer to one underlying socket stream. A non-null m_is makes the authenticated
	 * branch of listenerLoop keep these streams.
	 */
	public void copyInputStreams(AgentListener listener) 
	{ 
		m_is = listener.m_is; 
		m_socketStream = listener.m_socketStream; 
		m_sis = listener.m_sis; 
		m_cb = listener.m_cb; 
	}
	/**
	 * Mgram format version of the client; replaced in handleVersion for versions of 24 or above
	 * and used by initializeConverter to pick the converter.
	 */
	private byte m_clientMgramVersion = (byte)0x1a;
	/**
	 * Parses mgrams from m_is; created in the constructor for the default version, then rebuilt by
	 * initializeConverter after version negotiation and at the start of mainLoop.
	 */
	protected IMgramConverter m_converter;

	/**
	 * Guards m_reachedMainLoop and m_exited: mainLoop sets the first, threadMain's finally block
	 * sets the second, and waitForMainLoop waits on this monitor until either is true.
	 */
	private final Object m_mainLoopNotify; // use only be in conjunction with m_reachedMainLoop
	private boolean m_reachedMainLoop; 
	private boolean m_exited; 
	
	// if null, disabled otherwise maintain state regarding decompression
	private ICompressionFactory m_compressionFactory;
	/**
	 * Non-null only when the diagnostic flag is set during compression setup; it is then given to
	 * the inflater, and mainLoop no longer calls updateBytesRcvdStats on the connection itself.
	 */
	private IMetricsListener m_metricsListener;
	
	/**
	 * Kept so setThreadName can rebuild the name as the client context and identity become known.
	 */
	protected String m_threadNamePrefix;
	
	//--------------------------------------------------------------------------
	// constructors
	
	public
	AgentListener (AgentConnection connection)
		throws IOException
	{
		// Uses the fixed prefix "AgentListener of"; the thread name is extended later with the
		// client context class and identity.
		this("AgentListener of", connection);
	}

	/**
	 * Order matters here: m_ccs and m_threadNamePrefix must be set before setThreadName, which
	 * reads both; with m_ccs still empty the name ends in the placeholder "ClientContext".
	 */
	public
	AgentListener (String threadName, AgentConnection connection)
		throws IOException
	{
		super(threadName, connection);
	    
		m_connection 		= connection;

		// Allocate the arrays:
		m_ccs 	= new AutoVec();
		m_scratchPads = new AutoVec();

		// lock object:
		m_synchvar 				 = new Object();
		
		// local object data:
		m_isAdminConnection		= m_connection.isAdminConnection();
		
		m_threadNamePrefix = threadName;
		setThreadName();

		// Set up the attribute info used for Role Based filters:
		getFilterData()
			.add(FilterTypeEnumeration.ADMINCLIENT,
			     m_isAdminConnection);

		// configure the converter
		m_converter = MgramFactory.getMgramConverter(m_clientMgramVersion);

		DIAG_MGRAM_HISTORY = SessionConfig.DIAG_MGRAM_HISTORY || checkDebugFlags(8192);
		m_compressionFactory = null;
		m_isRouter = false;

		m_mainLoopNotify = new Object();
		m_reachedMainLoop = false;
		m_exited = false;
		
	} // constructor
	
	/**
	 * Maps a channel to its client id through the connection; mainLoop treats a result of -1
	 * during broker shutdown as a closed connection and drops the mgram.
	 */
	protected long getClientId (int channel)
	{
		return m_connection.getClientId(channel);
	}
	
	public long
	getInactive()
	{
		return m_inactiveSince;
	}
	
	/**
	 * Status 0 stamps the current time as the start of inactivity and status 1 clears it; any
	 * other value leaves the field unchanged.
	 */
	public void
	setStatus( byte status )
	{
		switch ( status )
		{
			case 0 : // inactive
				m_inactiveSince = System.currentTimeMillis();
				break;
			case 1 : // active
				m_inactiveSince = 0;
				break;
		}
	}

	//--------------------------------------------------------------------------
	// object methods
	
	@Override
	public void
	threadMain()
		throws Exception
	{

		// The finally block runs on normal return and on any exception, so waiters in
		// waitForMainLoop are released even when the handshake fails and the main loop is never
		// reached.
		try
		{
			listenerLoop();
		}
		finally
		{
			synchronized(m_mainLoopNotify)
			{
				m_exited = true;
				m_mainLoopNotify.notifyAll();
			}
		}
	}

	/**
	 * Sequence: create channel 0's scratch pad, then either run the full handshake (streams,
	 * preconnect loop, connect loop, connectSender) or reuse the already-authenticated state, then
	 * look up the channel 0 client context, choose a ping timeout and run mainLoop. Each failure
	 * path closes the connection and returns, except unlisted exceptions and errors, which are
	 * rethrown after closing.
	 */
	private
	void
	listenerLoop()
		throws Exception
	{
		
		if (DEBUG) { logDebug(128, "starting"); }

		ISocket socket = m_connection.getSocket();
		
		// create the scratch pad for channel 0
	   AMPScratchPad sp = new AMPScratchPad();
		// Channel 0's pad must exist before the handshake, because connectClient keys its message
		// protection when quality-of-protection security is on.
		m_scratchPads.setElementAt(sp, 0);
		m_commonMp = sp.m_mp;  // note that this scratch pad instance remains for the life of the client connection.
		IClientContext cc = null;

		// Only a connection that has not authenticated yet goes through the handshake; an
		// authenticated one skips to reusing or building its input streams.
		if (!m_connection.isAuthenticated())
		{
			BrokerConnectHandshaker handshaker = null;
	
			// The socket timeout set first bounds how long the handshake may wait for data; the
			// later code replaces it with the ping timeout or zero before mainLoop.
			try
			{
				// set socket timeout value to time limit for broker to get the connect mgram
				socket.setSoTimeout(Config.BROKER_CONNECT_TIMEOUT);

				if (DEBUG) { logDebug(128, "Starting transport handshake"); }
				
				// complete the transport level handshake
				socket.startTransportHandshake();
				
				if (DEBUG) { logDebug(128, "Starting SonicMQ handshake"); }
				
				// start the protocol level handshake
				handshaker = new BrokerConnectHandshaker(m_connection);
	         
	         // allow for pluggable authentication here
	         IAuthentication spi = AgentRegistrar.getAuthenticationSPI();
	         // The flag passed to the handshaker is true exactly when a pluggable authentication
	         // provider is configured.
	         boolean flag = false;
	         if (spi != null)
	        	 flag = true;
	        	 
	         handshaker.setAuthenticationSPI(flag, spi);
	         handshaker.setCipherSuite(AgentRegistrar.getCipherSuite());

	         // Follows the transport handshake; the input streams are created only after both
	         // socket handshakes have been started.
	         socket.startProgressHandshake();
	         
			 try {
				 // Checksummed framing is requested only when the broker enables checksums and the
				 // connection is not administrative; m_is and m_socketStream start as the same
				 // object.
				 m_is = m_socketStream = StreamFactory.getListenerInputStream(socket, m_connection.getMaxRcvBufferSize(), m_connection.getMinRcvBufferSize(), m_connection.getInitialRcvBufferSize(),
								Config.ENABLE_CHECKSUM && (!m_isAdminConnection));
				 if (checkDebugFlags(64)) {
				 	logDebug(64,"Created InputStream " + m_is); }
				 // The wrapper is created under the same two conditions handleVersion uses before
				 // accepting a compression factory, and it passes data through until handleVersion
				 // swaps its inner stream for an inflater.
				 if(Config.ENABLE_COMPRESSION && (!m_isAdminConnection))
				 {
					 m_is = m_compressionStreamWrapper = new InputStreamWrapper(m_socketStream);
				 }
				 
				// The capture stream sits above the compression wrapper, so once compression is
				// active it records inflated bytes rather than raw socket data.
				if (DIAG_MGRAM_HISTORY && (!m_isAdminConnection))
				{
					int captureSize = SessionConfig.LISTENER_CAPTURE_BUFFER_SIZE;

					// With a capture filter configured the buffer starts at 4096 bytes;
					// connectLoop's finally block later grows it to the full size or discards it
					// once the uid and appid are known.
					if ((SessionConfig.CAPTURE_BUFFER_FILTER.length() > 0))
					{
						captureSize = 4096;
					}
					CaptureInputStream cis = new CaptureInputStream(m_is, captureSize);
					m_is = cis;
					m_cb = cis.getCaptureBuffer();
				}
	
				// The secure stream is built only when channel 0 has message protection; the
				// cipher-suite test on that protection chooses between the two implementations,
				// both given a buffer of the configured security size.
				if (m_commonMp != null)
				{
					if (m_commonMp.isSonicCipherSuite())
					{
						m_sis = new SecureInputStream(  m_is,
		                	            				m_commonMp,
		                            					new byte[SessionConfig.IO_SECURITY_BUFFER_SIZE]);
					}
					else
					{
						m_sis = new PluggableSecureInputStream(  m_is,
                	            								 m_commonMp,
                	            								 new byte[SessionConfig.IO_SECURITY_BUFFER_SIZE]);
					}
				}
			}
			catch ( NullPointerException ex )
			{
				// A NullPointerException while building the streams is reported as a prematurely
				// closed connection: no error mgram or reject notification is sent, and the
				// connection is closed in the IN_CONNECT phase.
				BrokerComponent.getComponentContext().logMessage (prAccessor.getString("PREMATURELY_CLOSED_CONNECTION"), 2);
				m_connection.close(IN_CONNECT);
				return;
			}
			
			// preconnectLoop returns once the client hello is accepted; connectLoop then drives
			// the handshaker until it is done and registers the client. Both read from m_is, and
			// handleVersion may replace the converter in between.
			if (DEBUG) { logDebug(128, "preconnectloop"); }
		
			// handle all messages sent by client up to the CONNECT mgram
			preconnectLoop(handshaker);
	
	
			if (DEBUG) { logDebug(128, "connectloop"); }
			
			// connect the client
			connectLoop(handshaker);
			
			if (DEBUG) { logDebug(128, "success"); }

			}
			catch (EBrokerRedirected e)
			{
				// No error mgram here: preconnectLoop has already sent the redirect reply carrying
				// the new broker URL before throwing.
				if (DEBUG) { BrokerComponent.getComponentContext().logMessage (e, 3); }
		
				// redirected handle straightaway - no need to connect sender, as we will disconnect the connection!
				m_connection.close( IN_CONNECT);
				return;
			}
			catch (EInauthenticClient e)
			{
				// An inauthentic client gets a channel-less error mgram and counts as a rejected
				// connection.
				if (DEBUG) { BrokerComponent.getComponentContext().logMessage (e, 2); }
		
				// disconnect client
				sendErrorMgram (-25, 0);	// no channel
				publishRejectMessage();
				m_connection.close( IN_CONNECT);
				return;
			}
			catch (EBrokerVersionMismatch e)
			{
				// History is dumped before the error mgram goes out, so the dump shows the stream
				// as received.
				handleMgramCorruption(false);
				
				if (DEBUG) { BrokerComponent.getComponentContext().logMessage (e, 2); }
		
				// disconnect client
				sendErrorMgram (-16, 32);
				m_connection.close( IN_CONNECT);
				return;
			}
			catch (EUserAlreadyConnected e)
			{
				// The pending-reconnect subclass gets its own error code; neither variant
				// publishes a reject notification.
				if (DEBUG || DEBUG_UNEXPECTED) { BrokerComponent.getComponentContext().logMessage (e, 2); }
		
				// disconnect client
				if (e instanceof EUserAlreadyConnectedPendingReconnect)
				{
					sendErrorMgram (-40, 0);	// no channel
				}
				else
				{
					sendErrorMgram (-17, 0);	// no channel
				}
				m_connection.close( IN_CONNECT);
				return;
			}
			catch (EIPAddressLimitExceeded e)
			{
				if (DEBUG) { BrokerComponent.getComponentContext().logMessage (e, 2); }
				// disconnect client
				sendErrorMgram (-35, 0);	// no channel
				m_connection.close( IN_CONNECT);
				return;				
			}
			catch (EConnectionLimitExceeded e)
			{
				if (DEBUG) { BrokerComponent.getComponentContext().logMessage (e, 2); }
		
				// disconnect client
				sendErrorMgram (-18, 0);	// no channel
				m_connection.close( IN_CONNECT);
				return;
			}
			catch (EConnectionNotResumable e)
			{
				if (DEBUG || DEBUG_UNEXPECTED) { BrokerComponent.getComponentContext ().logMessage (e, 2); }
		
				// disconnect client
				sendErrorMgram (-39, 126);
				m_connection.close( IN_CONNECT);
				return;
			}
			catch (EConnectFailure e)
			{
				// Error id 179 is mapped to error code -23 with info 0 and a reject notification;
				// any other id is sent as the info of code -22. For example, getErrorId()
				// returning 5 sends sendErrorMgram(-22, 5) and no notification.
				if (DEBUG)  { BrokerComponent.getComponentContext().logMessage (e, 2); }
		
				// disconnect client
				int errcode = -22;
				int errinfo = e.getErrorId();
	
				if (errinfo == 179)
				{
					errcode = -23;
					errinfo = 0;
					publishRejectMessage();
				}
				sendErrorMgram (errcode, errinfo);	// no channel
				m_connection.close( IN_CONNECT);
				return;
			}
			
			catch (EMgramFormatError e) 
			{
				// A version mismatch reports the client's version as the error info under code
				// -15; any other format error sends code -20 with info 0.
				if (DEBUG)  { BrokerComponent.getComponentContext().logMessage (e, 2); }
		
				handleMgramCorruption(false);
			        
				if (m_connection == null) return; // nothing more to do!
			
				IMgram response = null;
			    if(e instanceof EMgramVersionMismatch)
				{
						response = MgramFactory.getMgramFactory().buildErrorMgram(-15, ((EMgramVersionMismatch)e).getVersion(), null, 0);
				}
				else
			    {
						response = MgramFactory.getMgramFactory().buildErrorMgram(-20, 0, null, 0);
				}

				// When preconnectLoop flagged a failed attempt, the sender is stopped after the
				// error is handed to it and channel 0's slots are cleared around a plain close;
				// otherwise close(IN_CONNECT) is used.
				if (m_failedConnectAttempt)
				{
					  m_connection.getSender().send(response);
				      publishRejectMessage();
		              stopSender();
		              m_connection.close ();
		              cleanup(IN_CONNECT);
				}
				else
				{
					  m_connection.getSender().send(response);
				      publishRejectMessage();
					  m_connection.close( IN_CONNECT);
				}
				return;
			}

			catch (EUnexpectedMgram e)
			{
				if (DEBUG)  { BrokerComponent.getComponentContext().logMessage (e, 2); }
		
				if (m_connection == null) return; // nothing more to do!
				
				handleMgramCorruption(false);
		
				// The error info carries the type of the refused mgram.
				sendErrorMgram (-19, e.getMgram().getType());
				publishRejectMessage();
				
				if (m_failedConnectAttempt)
				{
		          stopSender();
		          m_connection.close ();
		          cleanup(IN_CONNECT);
				}
				else
					m_connection.close( IN_CONNECT);
				return;
			}
			catch (EIntegrityCompromised ice)
			{
				// Integrity failures close with a reject notification but no error mgram to the
				// peer.
				if (DEBUG)  { BrokerComponent.getComponentContext().logMessage (ice, 2); }
				
				handleMgramCorruption(false);
				
				publishRejectMessage();
				
				if (m_failedConnectAttempt)
				{
		          stopSender();
		          m_connection.close ();
		          cleanup(IN_CONNECT);
				}
				else
					m_connection.close( IN_CONNECT);
				return;
			}
			catch (EChecksumValidationFailed cvf)
			{
				// capture dump for diagnostics for checksum validation failures
				printDebuggingInfo(cvf);

				// Connection details and identity were logged with the exception just above;
				// history follows, and no error mgram is sent.
				handleMgramCorruption(false);
				
				if (DEBUG) { BrokerComponent.getComponentContext().logMessage (cvf, 2); }
				
				publishRejectMessage();
				
				if (m_failedConnectAttempt)
				{
		          stopSender();
		          m_connection.close ();
		          cleanup(IN_CONNECT);
				}
				else
					m_connection.close( IN_CONNECT);
				return;
			}

			catch (IOException e)
			{
				// Read errors during the handshake, including expiry of the handshake timeout,
				// close after a reject notification; m_failedConnectAttempt selects how the sender
				// is shut down.
				if (DEBUG)  { BrokerComponent.getComponentContext().logMessage (e, 2); }
		
				if (m_connection == null) return; // nothing more to do!
				
				publishRejectMessage();
				
				if (m_failedConnectAttempt)
				{
				   stopSender();
		           m_connection.close ();
		           cleanup(IN_CONNECT);
				}
				else
					m_connection.close( IN_CONNECT);
				return;
			}
			catch (InterruptedException e)
			{
				if (DEBUG)  { BrokerComponent.getComponentContext().logMessage (e, 2); }
				
				// An interrupted handshake closes with no error mgram and no reject notification.
				m_connection.close( IN_CONNECT);
				return;
			}
			catch (final Exception e)
			{
				if (DEBUG)  { BrokerComponent.getComponentContext().logMessage (e, 2); }
				
				publishRejectMessage();
				
				// Unlisted exceptions are closed out like a reject and then rethrown, ending the
				// thread with the original cause.
				m_connection.close(IN_CONNECT);
				throw e;
			}
			catch (final Error e)
			{
				if (DEBUG)  { BrokerComponent.getComponentContext().logMessage (e, 2); }
				
				// ThreadDeath error is thrown to terminate the thread during shutdown - don't close
				if (! (e instanceof ThreadDeath) )
				{
					publishRejectMessage();
					m_connection.close( IN_CONNECT);
				}
				else
					m_connection.cleanupInstanceStats();
				
				throw e; // must rethrow so thread can complete death
			}
				
			// Reached only when the handshake succeeded; it renegotiates the socket, starts the
			// sender with a ping and runs postConnect for channel 0.
			connectSender();
			}
			else
			{
			   // Streams handed over by copyInputStreams are kept; otherwise a plain socket stream
			   // is built, with no checksum option and no compression wrapper.
			   if (m_is == null)
			   {
			 	m_is = m_socketStream = socket.getInputStream(m_connection.getMaxRcvBufferSize(), m_connection.getMinRcvBufferSize(), m_connection.getInitialRcvBufferSize());
				if (DIAG_MGRAM_HISTORY && (!m_isAdminConnection))
				{
					boolean enableCapture = true;

					// The identity is already known on this path, so the capture filter is applied
					// at once from the common security context rather than after a handshake.
					if ((SessionConfig.CAPTURE_BUFFER_FILTER.length() > 0))
					{
						if (m_commonCsc != null)
						{
							if (m_uid == null)
								m_uid = m_commonCsc.getUid();
							if (m_chan0_appid == null)
								m_chan0_appid = m_commonCsc.getAppid();												
						}

						// With neither uid nor appid available the filter is not applied and
						// capture stays enabled.
						if ((m_uid != null) || (m_chan0_appid != null))
						{
							enableCapture = SessionConfig.matchCaptureFilterToUidAppid(m_uid, m_chan0_appid);
						}
					}


					if (enableCapture)
					{
						CaptureInputStream cis = new CaptureInputStream(m_socketStream, SessionConfig.LISTENER_CAPTURE_BUFFER_SIZE);
						m_is = cis;
						m_cb = cis.getCaptureBuffer();
					}
				}

				if (m_commonMp != null)
				{
					if (m_commonMp.isSonicCipherSuite())
					{
						m_sis = new SecureInputStream(m_is, 
														m_commonMp,
			            								new byte[SessionConfig.IO_SECURITY_BUFFER_SIZE]);
					}
					else
					{
						m_sis = new PluggableSecureInputStream(m_is, 
														m_commonMp,
			            								new byte[SessionConfig.IO_SECURITY_BUFFER_SIZE]);
					}
				}
			}
			
			// On this path no handshake ran here, so channel 0's protection is keyed from security
			// context 0's session key; the handshake path keys it in connectClient instead.
			if (Config.ENABLE_QOPSECURITY)
			{
                byte [] sessKey = m_connection.getSecurityContext(0).getSessionKey();
				sp.m_mp.init(2, sessKey);
			}
		}
		
		
		try
		{
			// The client must be registered by now, by connectClient or before the connection was
			// handed over; its context becomes slot 0 and the thread name is rebuilt to include
			// it.
			cc = s_reg.getClient(getClientId(0));
			m_ccs.setElementAt (cc, 0);
			setThreadName();
		
			// Publish-priority reinstatement is enabled only for interbroker and isXOnce()
			// contexts that have a publish limiter.
			if((cc.getPublishLimiter()!=null) && (cc.isInterbroker() || cc.isXOnce()))
			{
				cc.getPublishLimiter().setReinstateMinPublishPriority(true);
			}
			
			sp.setClientContext(cc);
		}
		catch (EClientNotRegistered e)
		{
			// During broker shutdown an unregistered client ends the listener silently; otherwise
			// it is logged and all channels are torn down.
			if (Broker.isInShutdown())
				return;

			String messageFormat = prAccessor.getString("STR002");
			Object [] formatArgs = new Object[1];
			formatArgs[0] = m_commonCsc.getUid();

			BrokerComponent.getComponentContext().logMessage (MessageFormat.format(messageFormat, formatArgs), 2);
			if (DEBUG) { BrokerComponent.getComponentContext().logMessage (e, 2); }
			
			// this shouldn't happen, as client just registered himself with s_reg once postConnect was successful
			fatalError(null);
			return; // nothing more to do...
			
		}
		
		// Timeout selection: appids ending in "$CONNECTION$" use the broker ping timeout, the
		// broker and interbroker connect appid codes use the cluster timeout, and the three
		// replication appid codes use the fault-tolerance timeout. Administrative and other
		// connections keep 0, which setSoTimeout treats as no timeout. Only the cluster and
		// replication cases log a timeout when it fires.
		int pingTimeout = 0;
		boolean logPingTimeouts = false;
		try
		{

			if (!m_isAdminConnection)
			{
				int appid = AddrUtil.clientIdToAppid (cc.getId());
				
				if( cc.getAppid().endsWith("$CONNECTION$") )
				{
					pingTimeout = Config.BROKER_PING_TIMEOUT;
				}
				else if ((appid == Config.BROKER_APPID_SCODE )  ||
				         (appid == InterbrokerConfig.BROKER_CONNECT_APPID_SCODE ))
				{
					pingTimeout = Config.CLUSTER_PING_TIMEOUT;
					logPingTimeouts = true;
				}
				else if ((appid == FailoverConfig.RM_CONNECT_APPID_SCODE ) ||
					     (appid == FailoverConfig.RM_PRIMARY_APPID_SCODE ) ||
					     (appid == FailoverConfig.RM_BACKUP_APPID_SCODE ))
				{
					pingTimeout = Config.FT_PING_TIMEOUT;
					logPingTimeouts = true;
				}
			}
	
			// set socket timeout
			if (pingTimeout > 0)
			{
				socket.setSoTimeout(pingTimeout);

				if( checkDebugFlags(4)) 
					logDebug(4, "setting socket timeout " + pingTimeout + " milliseconds.");
			}
			else
			{
				socket.setSoTimeout(0);
			}

			// mainLoop returns by itself only after a fatal condition it has handled; socket
			// errors, including the read timeout set above, reach the catch below.
			mainLoop();
		}
		catch (IOException e)
		{
			// The ping-timeout message names the peer: for a replication channel the opposite
			// broker role, otherwise the client's uid.
			if ( e instanceof SocketTimeoutException && pingTimeout > 0 && logPingTimeouts)
			{
				Object [] params = new Object[1];
				params[0] = (m_connection instanceof ReplicationChannel) ?
					(Config.PRIMARY ? "BACKUP" : "PRIMARY") : 
					cc.getUid();
					
				String msg =
					MessageFormat.format(prAccessor.getString("DETECTED_PING_TIMEOUT"), params);
				BrokerComponent.getComponentContext().logMessage(msg, 2);
			}

			if (DEBUG)  { logDebug(32, "mainLoop caught " + e); }
			
			if( checkDebugFlags(4) )
			{
				logDebug(4, "mainLoop caught " + e + " at " + System.currentTimeMillis());
			} 
			// this could result from either TCP connection abort or a ping timeout
			fatalError(null);
			// fatalError has already closed the connection, so the socket error is not propagated
			// and threadMain ends normally.
			return; // nothing more to do...
		}
		catch (final Exception e)
		{
			if (DEBUG)  { BrokerComponent.getComponentContext().logMessage (e, 2); }
			
			fatalError(null);
			// Other exceptions tear down all channels and are rethrown so the thread ends with the
			// cause.
			throw e;
		}
		catch (final Error e)
		{
			// ThreadDeath error is thrown to terminate the thread during shutdown - don't disconnect
			if (! (e instanceof ThreadDeath) )
			{
				fatalError (null);
			}
			else
				m_connection.cleanupInstanceStats();
				
			throw e; // must rethrow so thread can complete death
		}
    
    }
	
	/**
	 * Returns true once the listener has entered mainLoop and false if it exited first. If the
	 * thread is not alive or is shutting down, it reports the current value without waiting on a
	 * thread that may not signal.
	 */
	public boolean waitForMainLoop() throws InterruptedException
	{
		// if the listener thread is not running, report the current state without waiting
		if ((!isAlive()) || isShuttingDown())
		{
			synchronized( m_mainLoopNotify )
			{
				return m_reachedMainLoop;
			}
		}
		else
		{
			boolean val;
			synchronized( m_mainLoopNotify )
			{
				// Loops to tolerate spurious wake-ups; m_exited ends the wait when the thread
				// finishes without reaching the main loop.
				while( m_reachedMainLoop == false && !m_exited )
				{
					m_mainLoopNotify.wait();
				}
				
				val = m_reachedMainLoop;
			}
			
			return val;
		}
	}
	
	/**
	 * Frees a channel's slots in both vectors without disconnecting anything; callers disconnect
	 * through the registrar first. Synchronised on this, the monitor also held by fatalError and
	 * by newChannelConnection when it fills a slot.
	 */
	protected synchronized void
	cleanup(int channel)
	{
		m_ccs.setElementAt (
			null,
			channel);

		m_scratchPads.setElementAt (
			null,
			channel);
	}
	
	/**
	 * Builds "<prefix> <context class> <clientId>:<uid>:<appid>", for example "AgentListener of
	 * ClientContext" before any context or identity exists; the identity part is appended only
	 * once m_commonCsc is set.
	 */
	protected void setThreadName()
	{
		StringBuilder threadNameBuf = new StringBuilder(m_threadNamePrefix);
		
		String ccClass = null;
		if (m_ccs.size() > 0)
		{
			Object cc = m_ccs.elementAt(0);
			ccClass = cc.getClass().getSimpleName();
		}
		if (ccClass == null)
		{
			ccClass = "ClientContext";
		}
		threadNameBuf.append(" ").append(ccClass);

		if (null != m_commonCsc)
		{
			threadNameBuf.append(" ").append(m_commonCsc.getClientId()).append(":").append(m_commonCsc.getUid()).append(":").append(m_commonCsc.getAppid());
		}
		setThreadName(threadNameBuf.toString());
	}
	/**
	 * A refused rename (SecurityException) is logged at debug level and the old name is kept.
	 */
	protected final void setThreadName(String threadName)
	{
		if(DebugState.GLOBAL_DEBUG_ON)
		{
			debugName(threadName);
		}
		
		try
		{
			setName(threadName);
		}
		catch(SecurityException se)
		{
			logDebug(8192, "Unexpected exception: " + se);
		}
	}

	protected synchronized void
	fatalError (IMgram m)
	{
		fatalError(m,false);
	}
	
	/**
	 * Disconnects each channel that still has a client context and then closes the whole
	 * connection. With disableReconnects the registrar's prepareDisconnect is called first,
	 * ignoring an unregistered client. The error mgram m, if any, is sent only on the channel it
	 * names, just before that channel is disconnected.
	 */
	protected synchronized void
	fatalError (IMgram m, boolean disableReconnects)
	{
		int size = m_ccs.size();
		if (s_qproc == null)
			s_qproc = s_reg.getQueueProc();

		for (int channel=0;channel<size;channel++)
		{
			IClientContext cc = (IClientContext)
				m_ccs.elementAt (channel);
			if (cc != null)
			{
				if (disableReconnects)
				{
					try {
						s_reg.prepareDisconnect(cc.getId());						
					} catch (EClientNotRegistered ex) {}
				}		
				if (m!=null && m.getChannel()==channel)
				{
					// send the error message
					m_connection.getSender().send(m);
					if (checkDebugFlags(64))
					{
						logDebug(64, "*****fatalError (m); m!=null; type= "+ m.getType());
					}
					s_reg.disconnect(
						getClientId(channel),
						false /*withFlush*/,
						true /*sendDisconnect*/,
						m_connection);
				}
				else
				{
					s_reg.disconnect(
						getClientId(channel),
						false /*withFlush*/,
						true /*sendDisconnect*/,
						m_connection);
				}
				
				cleanup(channel);
			}
		}
		// The connection is closed once, after all channels have been disconnected and cleared.
		m_connection.close();
		
	} // fatalError
	
	/**
	 * Single-channel variant: disconnects one client, clears its slots and closes only that
	 * channel, leaving the rest of the connection open. It is not synchronised itself;
	 * newChannelConnection calls it while already holding this.
	 */
	protected void fatalError(IMgram m, int channel)
	{
		if (m == null)
		{
			s_reg.disconnect(
				getClientId(channel),
				false /*withFlush*/,
				true /*sendDisconnect*/,
				m_connection);
		}
		else
		{
			// send the error message
			m_connection.getSender().send(m);
			if (checkDebugFlags(64))
			{
				logDebug(64, "fatalError (m, channel); m!=null; type= "+ m.getType());
			}
			s_reg.disconnect(
				getClientId(channel),
				false /*withFlush*/,
				true /*sendDisconnect*/,
				m_connection);
		}
		
		cleanup(channel);
		m_connection.close(channel);
	}
	
	/**
	 * Key material derived in connectClient from the handshake's master secret;
	 * newChannelConnection reuses the raw MAC and session keys for each later channel, so all
	 * channels of a connection share them.
	 */
	private byte [] m_masterSecret = null;
	private byte [] m_rawMacKey = null;
	private byte [] m_rawSessionKey = null;
	/**
	 * User built in connectClient; newChannelConnection puts this same user into each new
	 * channel's security context.
	 */
	ProgressPasswordUser m_user;
	
	/**
	 * Reads security context 0, so it must follow connectSuccess in connectClient; the connect
	 * data combines that context with broker name, collective and socket id.
	 */
	private void
	sendConnectSuccessReply(BrokerConnectHandshaker handshaker)
		throws IOException
	{
		ClientSecurityContext csc = m_connection.getSecurityContext(0);
		ConnectData cd = new ConnectData(csc, Config.BROKER_NAME, s_reg.getCollective(), m_connection.getSocketId());
		m_connection.getSender()
			.send(handshaker.buildSuccessMgram(cd));
	} // sendConnectSuccessReply
	
	/**
	 * Sends a channel-less error through the connection's sender; used by listenerLoop's handshake
	 * error paths.
	 */
	private void
	sendErrorMgram(
		int errcode,
		int errinfo )
	{
		m_connection.getSender().send(
			MgramFactory.getMgramFactory().buildErrorMgram(
				errcode,
				errinfo,
				null,
				0));
	} // sendErrorMgram

	/**
	 * The queue name comes from the mgram subject and the selector from the payload as a UTF
	 * string. An unknown queue is ignored apart from a debug message, and a payload read error is
	 * only logged, so the main loop continues. A found queue is cast to
	 * AgentAdministrativelyCreatedQueue and registered against channel 0's client id.
	 */
	private void handleQueueOpenRemoteReceiver(
		IMgram m )
	{
		String queueName = m.getSubject().getJMSName();
		IAgentQueue     iaq = s_reg.getQueueProc().getAgentQueue(queueName);
		
		try
		{
			String selector = m.getPayloadInputStreamHandle().readUTF();
			if (DEBUG) logDebug(
				128, "handleQueueOpenRemoteReceiver: " +
				"queueName = " + queueName +
			    " selector = " + selector );
			
			if ( iaq != null )
			{
				((AgentAdministrativelyCreatedQueue)iaq).openRemoteReceiver( 
					getClientId(0), 
					selector );
			}
			else
			{
				if (DEBUG) logDebug(
					128, "handleQueueOpenRemoteReceiver: " +
					"queueName = "+ queueName + " does not exist on this broker");
			}
		}
		catch( IOException ioe )
		{
			BrokerComponent.getComponentContext().logMessage(ioe, 2);
		} // try

	} // handleQueueOpenRemoteReceiver

	/**
	 * Mirror of handleQueueOpenRemoteReceiver that closes the remote receiver registered for
	 * channel 0's client id and the given selector.
	 */
	private void handleQueueCloseRemoteReceiver(
		IMgram m )
	{
		String queueName = m.getSubject().getJMSName();
		IAgentQueue     iaq = s_reg.getQueueProc().getAgentQueue(queueName);
		
		try
		{
			String selector = m.getPayloadInputStreamHandle().readUTF();
			if (DEBUG) logDebug(
				128, "handleQueueCloseRemoteReceiver: " +
				"queueName = " + queueName +
			    " selector = " + selector );
			
			if ( iaq != null )
			{
				((AgentAdministrativelyCreatedQueue)iaq).closeRemoteReceiver( 
					getClientId(0),
					selector );
			}
			else
			{
				if (DEBUG) logDebug(
					128, "handleQueueCloseRemoteReceiver: " +
					"queueName = "+ queueName + " does not exist on this broker");
			}
		}
		catch( IOException ioe )
		{
			BrokerComponent.getComponentContext().logMessage(ioe, 2);
		} // try

	} // handleQueueCloseRemoteReceiver

	/**
	 * Ping requests are answered at once with a reply built from the request, dropped if the
	 * sender is already gone. Ping replies are reported to the registrar for the channel's client.
	 * An mgram that is neither is ignored.
	 */
	protected void
	handlePing( IMgram m )
		throws EUnexpectedMgram
	{
		if( m.isRequest() )
		{
			if (DEBUG) logDebug( 128, "Returning PING" );
			
			Sender sender = m_connection.getSender();
			if (sender != null)
			{
				sender.send(MgramFactory.getMgramFactory().buildPingReply(m));
				if (DEBUG) 
					logDebug(128, "PING Returned");
			}
			else
			{
				if (DEBUG) 
					logDebug(128, "Unable to return PING: Sender == null");
			}
		}
		else if (m.isReply())
		{
			s_reg.pingReplyRcvd( getClientId(m.getChannel()) );	
		}
	} // handlePing
	
	/**
	 * Accepts mgram versions 24 and above, otherwise throws EMgramVersionMismatch with the
	 * client's version. For post-SV22 clients it also negotiates compression and checksummed
	 * stream segmentation and converts the input and output streams; older clients receive only
	 * the converter's version.
	 */
	private void
	handleVersion (IMgram m)
		throws EMgramVersionMismatch, IOException
	{
        byte version = m.getVersion();
		if (version >= 24)
		{
	    	m_clientMgramVersion = version;
	        // The sender is switched first so the version reply and all later output use the
	        // client's format.
	        m_connection.getAgentSender().setClientMgramVersion(m_clientMgramVersion);

			// Rebuilds the converter so the next mgram read is parsed with the client's version;
			// an unsupported version falls back inside initializeConverter.
			initializeConverter();

			if (m.isPostSV22())
			{
				// Activate Compression handling (if enabled)
				if(Config.ENABLE_COMPRESSION && m.isCompressionEnabled() && (!m_isAdminConnection))
				{
					// Compression is accepted only if the client's compression id equals the local
					// factory's id; for example, a request for id 2 against a local id 1 discards
					// the factory and the connection runs uncompressed.
					m_compressionFactory = CompressionFactory.getInstance(Config.COMPRESSION_FACTORY);
					if(m.getCompressionId() != m_compressionFactory.getCompressionID())
					{
						// incompatible broker config, revert to no compression
						if (DEBUG) debug("Rejecting compression request for the connection, " +
							"requested compression id = "+ m.getCompressionId() +
							", local compression id = "+m_compressionFactory.getCompressionID());
						m_compressionFactory = null;
					}
					else
					{
						if (DEBUG) debug("Accepting compression request for the connection, " +
							"compression cf = "+ m_compressionFactory.getClass().getName() +
							", compression id = "+m_compressionFactory.getCompressionID());
					}
				}
				boolean needCRC = false;
				byte streamVersion = 0;
				byte streamFlags = 0;
				IMgram vm = null;
				// Checksummed segments need the client to announce a stream version, checksums
				// enabled on the broker and a non-administrative connection; any other case still
				// gets a trivial segmented stream with version and flags 0.
				if(m.hasStreamVersion() && Config.ENABLE_CHECKSUM && !m_isAdminConnection)
				{
					streamVersion = m.getStreamVersion();
					streamFlags = m.getStreamFlags();
					// A supported request is echoed back with the same stream version and flags;
					// an unsupported one gets a reply without stream fields.
					if(StreamFactory.supportsStream(streamVersion, streamFlags))
					{
						needCRC = true;
						StreamFactory.setupSegmentedStream(m_socketStream, streamVersion, streamFlags, m_connection.getSocket(), m_connection.getMaxRcvBufferSize(), m_connection.getMinRcvBufferSize(), m_connection.getInitialRcvBufferSize());
		 				if (checkDebugFlags(64)) {
		 					logDebug(64, "Converted to segmented stream; streamVersion= " + streamVersion + " streamFlags= " + streamFlags);}

						// return the same streamversion and flag to indicate which version is used
						vm =
							MgramFactory.getMgramFactory().buildVersionMgram(
								0,
								m_converter.getVersion(),
                                (byte) 32,
                                streamVersion,
                                streamFlags);
		 				if (checkDebugFlags(64)) {
		 					logDebug(64, "Sent version response;  streamVersion= " + streamVersion + " streamFlags= " + streamFlags);}
					}
					else
					{
						// set up a trivial segmented stream
						StreamFactory.setupSegmentedStream(m_socketStream, (byte) 0, (byte) 0, m_connection.getSocket(), m_connection.getMaxRcvBufferSize(), m_connection.getMinRcvBufferSize(), m_connection.getInitialRcvBufferSize());
						vm =
							MgramFactory.getMgramFactory().buildVersionMgram(
								0,
								m_converter.getVersion(),
								(byte) 32);
		 				if (checkDebugFlags(64)) {
		 					logDebug(64, "Sent version response;  requested stream version and/or flags not supported; replying no streams");}
					}
				}
				else
				{
					// set up a trivial segmented stream
					StreamFactory.setupSegmentedStream(m_socketStream, (byte) 0, (byte) 0, m_connection.getSocket(), m_connection.getMaxRcvBufferSize(), m_connection.getMinRcvBufferSize(), m_connection.getInitialRcvBufferSize());
					vm =
						MgramFactory.getMgramFactory().buildVersionMgram(
							0,
							m_converter.getVersion(),
							(byte) 32);
 					if (checkDebugFlags(64)) {
 						logDebug(64, "Sent version response;  no streams");}
				}
				// Zeroed so convertStream below sets up the plain segmented form when no checksum
				// stream was agreed.
				if(!needCRC)
				{
					streamVersion = 0;
					streamFlags = 0;
				}
				// listenerLoop creates m_compressionStreamWrapper under the same two conditions
				// required here before a factory is kept.
				if(m_compressionFactory!=null)
				{
					vm.setCompressionEnabled(true);
					vm.setCompressionId(m_compressionFactory.getCompressionID());
					// setup the compression input stream.
					if(DebugState.getDiagnosticFlags("IMetricsListener")>0 )
					{
						m_metricsListener = m_connection;
					}
					// The inflater wraps the wrapper's current inner stream and replaces it, so
					// layers above the wrapper read decompressed data from the next mgram on.
					InputStream cis = m_compressionFactory.getInflaterInputStream(m_compressionStreamWrapper.getInputStream(),m_metricsListener);
					m_compressionStreamWrapper.setInputStream(cis);
				}

				// if there is no crc stream or compressed stream, the mgram is queued; otherwise sent through
				if ((!needCRC) && (m_compressionFactory == null))
					m_connection.getAgentSender().send(vm);
				else
					m_connection.getAgentSender().sendThrough(vm); 

				// The output side is converted last, after the version reply has been handed to
				// the sender.
				m_connection.getAgentSender().convertStream(streamVersion,streamFlags, m_compressionFactory);
 				
			} 
			else
			{
				// return the message converter version
            m_connection.getSender().send(
				MgramFactory.getMgramFactory().buildVersionMgram(
					0,
					m_converter.getVersion()
					));
			}
			return;
		}

		// Versions below 24 reach here; listenerLoop answers with error -15 and the client's
		// version.
		throw new EMgramVersionMismatch ( m.getVersion() );
	}

	/**
	 * Passes no pad, so handleNormal uses the channel's own scratch pad.
	 */
	protected
	void
	handleNormal (IMgram m)
		throws EIntegrityCompromised, 
			   InterruptedException 
	{
		handleNormal(m,null);
	}
	
	/**
	 * Transactional publish: if the channel's pad is gone, scr is used instead. If the pad exists
	 * but has no publisher yet, its m_forceDeliverOnFlush flag is derived from scr's publisher:
	 * set when that publisher needs guaranteed acks, then cleared again for a non-persistent
	 * replicated mgram on a broker that is not replicated. Holding m_synchvar keeps the lookup and
	 * the publish in one critical section.
	 */
	protected
	void
	handleNormalTxn (IMgram m, AMPScratchPad scr)
		throws EIntegrityCompromised, 
			   InterruptedException 
	{
		synchronized (m_synchvar)
		{
			AMPScratchPad sp = (AMPScratchPad) m_scratchPads.elementAt(m.getChannel());
	        if(sp == null) 
	        {
	        	sp = scr; // attempt to send from scoped scratchpad if xonce or FT
				if (checkDebugFlags(64))
				{
					logDebug(64, "handleNormalTxn: ScratchPad is null; using scratchpad from tm");
				}
	        }
	        else
	        {
	        	//preset scratchpad exists, but the publisher may not have been previously identified
	        	//or still needs to be for xonce or ft
	        	IClientContext publisher = sp.m_publisher;
	        	if (publisher == null)
	        	{
	        		publisher = scr.m_publisher;
	        		if (publisher != null)
	        		{					
	        			if (publisher.needsGuarAck())
	        			{
	        				sp.m_forceDeliverOnFlush = true;
	        			}
	        			if (!Config.REPLICATED && m.isNonPersistentReplicated())
	        			{
	        				// reset force deliver since standlone FT is in play
	        				sp.m_forceDeliverOnFlush = false;
	        			}
	        		}
	        	}
	        }
     		handleNormal (m, sp);
		}
	}
	
	protected
	void
	handleNormal (IMgram m, AMPScratchPad sp)
		throws EIntegrityCompromised, 
			   InterruptedException 
	{
		synchronized (m_synchvar)
		{
			// With quality-of-protection on, an unsecured mgram is refused; mainLoop answers with
			// error -3 and tears down all channels.
			if (Config.ENABLE_QOPSECURITY && !m.isSecure())
			{
				throw new EIntegrityCompromised();
			}
            
            m.getCorrectedRemoteNode(Config.ROUTING_NODE_NAME);
            
            if( Config.ENABLE_SECURITY && m.isSecure() )
            {
                m.getSecurity();
                
                // The message processor computes the security attribute, given whether this
                // listener serves a router, and it is stored on the mgram before queuing.
                byte attr = s_msgproc.handleQopSecurity(m,m_isRouter);
                
                m.setSecurityAttribute(attr);
            }
            
            if (sp == null)
            {
    			sp = (AMPScratchPad) m_scratchPads.elementAt(m.getChannel());
            }
            s_msgproc.newMgram(m, sp );
		}

	} // handleNormal
	
	protected
	AMPScratchPad
	getScratchPad (IMgram m)
	{
		return (AMPScratchPad) m_scratchPads.elementAt(m.getChannel());
	}

	/**
	 * Handles disconnect requests and replies on a channel; anything else is unexpected. For a
	 * remote-broker context the reason passed to prepareDisconnect becomes 2 for a request or 3
	 * for an accepted reply instead of 1, and timeout bookkeeping applies. A non-forced request is
	 * refused while the client's outgoing mgram queue is not empty, unless this side already timed
	 * out. On acceptance the client is disconnected without flush, its slots cleared, an accept
	 * reply sent where due and the channel closed.
	 */
	protected
	void
	handleDisconnect (IMgram m)
		throws EUnexpectedMgram, IOException
	{
		int reason = 1;
		boolean idle_timeout = false;
		IClientContext cc = (IClientContext)m_ccs.elementAt(m.getChannel());		
		
		if (cc != null && cc.isRemoteBroker())
			idle_timeout = true;
	
		// Disconnect mgrams are always sent on a channel. 

		if( m.isReply() )
		{
			// Body byte 0 of a reply is non-zero when the peer rejected the disconnect; a
			// rejection ends handling with nothing disconnected.
			boolean disconnectRejected = (m.getRawBody()[0] != 0);
			
			if(checkDebugFlags(4))
			{
				logDebug(4, "Received disconnect reply");	
			}

			if( cc != null && disconnectRejected)
			{
				if( idle_timeout )
				{
					if(checkDebugFlags(4))
					{
						logDebug(4, "Disconnect request has been rejected by the remote side - cancelling timeout");	
					}

					m_connection.cancelTimeOut();
				}

				return;
			}
			
			if (idle_timeout) // In this case disconnect request is always accepted
				reason = 3;
		}
		
		else if( m.isRequest() )
		{
			// Body byte 0 of a request is non-zero for an unconditional disconnect, which skips
			// the out-queue check.
			boolean forceDisconnect =  m.getRawBody()[0] != 0;
						
			if( !forceDisconnect )
			{
				if(checkDebugFlags(4))
				{
					logDebug(4, "Received disconnect request");
				}
				synchronized(m_connection)
				{
					if( idle_timeout &&	m_connection.hasTimedOut() )
					{
						if(checkDebugFlags(4))
						{
							logDebug(4, "Connection has already timed out on this side - not checking the out queue");
						}
					}
					else if( cc != null && !cc.isMgramQueueEmpty() )
					{
						if(checkDebugFlags(4))
						{
							logDebug(4, "Out queue not empty - rejecting disconnect request");
						}	

						m_connection.getAgentSender().sendThrough(MgramFactory.getMgramFactory().buildDisconnectReply(m.getChannel(), true));
						
						return;
					}
				}
			}
			else
			{
				if(checkDebugFlags(4))
				{
					logDebug(4, "Received unconditional disconnect request");
				}
			}
			
			if (idle_timeout)
				reason = 2;
		}
		else
		{
			throw new EUnexpectedMgram(m);
		}
		
		try {
			s_reg.prepareDisconnect(getClientId(m.getChannel()), reason);
		} catch (EClientNotRegistered ex) {}
		
		s_reg.disconnect( getClientId(m.getChannel()), false );
		cleanup( m.getChannel() );
		
		if( m.isRequest() )
		{
			boolean alreadyTimedOut = false;
			
			if( idle_timeout )
			{
				// Synch so that we won't send replies simultaneously if times out on both sides - 
				// we don't want to record sync data twice		
				
				synchronized(m_connection)
				{
					// Example: a remote broker sends a non-forced request with an empty out-queue
					// and this side has not timed out, so reason 2 is used, the connection is
					// marked timed out and an accept reply is sent; had this side already timed
					// out, no reply would follow.
					if( !m_connection.hasTimedOut() ) 
					{
						if(checkDebugFlags(4))
						{
							logDebug(4, "Connection timed out on the remote side");
						}
									
						m_connection.setTimedOut();
					}
					else alreadyTimedOut = true;
				}				
			
			}
			else alreadyTimedOut = false;
			
		
			if( !alreadyTimedOut )		
			{
				if(checkDebugFlags(4))
				{
					logDebug(4, "Sending accept disconnect reply");
				}

				m_connection.getSender().send(MgramFactory.getMgramFactory().buildDisconnectReply(m.getChannel(), false));
			}		
			else
			{
				if(checkDebugFlags(4))
				{
					logDebug(4, "Connection has already timed out on this side");
				}
			}	
		}	
		
		// The channel is closed only after any accept reply has been handed to the sender.
		m_connection.close(m.getChannel());
	}	
	

	protected void handleAckList(IMgram m) throws InterruptedException
	{
		// The PTP list is processed before the pub/sub list.
		handleAckSubList(m.getAckListHandle().getPtpList(), m);
		handleAckSubList(m.getAckListHandle().getPubSubList(), m);
	}
	
	/**
	 * Each sub-ack is stamped with the client id of its own channel before handling. Only the last
	 * element inherits the list mgram's guaranteed tracking number; with three sub-acks on a
	 * guaranteed list, the third carries it. Because handleAckList calls this once per list, the
	 * last entry of each non-empty list receives it.
	 */
	private void handleAckSubList(Collection c, IMgram m) throws InterruptedException
	{
	
		if (c != null)
		{
			Iterator iter = c.iterator();

			while (iter.hasNext()) 
			{
				IMgram subAck = (IMgram)iter.next();			
				long clientId = getClientId(subAck.getChannel());
				
				subAck.getBrokerHandle().setSenderID(clientId);
				if (!iter.hasNext() && m.isGuarenteed())
				{
					subAck.setGuarenteed( m.getGuarenteedTrackingNum());
				}
				handleAck(subAck);
			}
		}	
	}
	
	/**
	 * Window ack acks are applied only for isXOnce() contexts; on other channels, or with no
	 * context, they are dropped.
	 */
	private void handleWindowAckAck(IMgram m)
	{
		IWindowAckHandle ackHandle = m.getWindowAckHandle();
		long receiptTracking = ackHandle.getReceiptTrackingNumber();
		long storageTracking = ackHandle.getStorageTrackingNumber();
		int tid = ackHandle.getTxnId();

		IClientContext cc = (IClientContext)m_ccs.elementAt(m.getChannel());
		if (cc != null && cc.isXOnce())
		{
			if (DEBUG)
			{
				logDebug (128, "Received window ack ack for " + 
							cc + ", tid = " + tid + 
							", receipt tracking: " + receiptTracking +
							", storage tracking: " + storageTracking);
			}

			cc.getWindowAckManager().receivedWindowAckAck(tid, receiptTracking, storageTracking);
		}
	}
	
	protected
	void 
	handleAck( IMgram m )
	throws InterruptedException
	{
		// for older client sessions, remove the subject from QueueAck payloads
		IClientContext cc = (IClientContext)m_ccs.elementAt(m.getChannel());
		// Legacy subject removal applies only to type 3 acks from clients whose session version is
		// below 0x1c, and only when the channel has a context.
		if (cc != null && (m_clientSessionVer < (byte) 0x1c) &&
			 (m.getType() == 3))
		{
			try 
			{
				cc.convertLegacySubjectAck(m);  // removes subject from QueueAck payloads.
			} catch (InterruptedException ie) {
				// The interrupt is re-asserted on the thread and the ack is dropped.
				Thread.currentThread().interrupt();
				return;
			}
		}
        // If the ack has a transaction id, it is handed to the TransactionMgr;
        // otherwise it is acknowledged directly on the client context.
		if( m.hasTxn() )            
		{
			s_txnmgr.newMgram(m);
		}
		else
		{
	 		// A non-transactional ack on a channel without a context is dropped.
	 		if (cc != null)
				cc.acknowledge(m);
		}
     }

	/**
	 * Dispatches by operation type. Types 15 to 19 are valid only inside a durable request (type
	 * 12) and are refused at this level; unlisted types go to handleUnexpectedMgramType with
	 * POST_CONNECT. Payload read errors are logged only in debug mode, so neither they nor an
	 * unregistered client end the main loop.
	 */
	protected
	void
	handleOperation( IMgram opMgram )
		throws
			IOException,
			EUnexpectedMgram,
			EIntegrityCompromised,
			InterruptedException
	{
		try
		{
			IOperationHandle iOpHandle = opMgram.getOperationHandle();
		
			switch( iOpHandle.getOperationType() )
			{
				case 1 : // first message notification
				{
					s_reg.getCWADSMsgHandler().handleFirstMessageNotification(opMgram);
					break;
				}
				case 2 : // last message notification
				{
					s_reg.getCWADSMsgHandler().handleLastMessageNotification(opMgram);
					break;
				}
				case 3 : // single target message
				{
					handleSingleTargetOp(opMgram);			
					break;
				}
				case 12 : // durable request
				{
					DataInput input = opMgram.getPayloadInputStreamHandle();
	
					// Payload layout: one byte that is skipped, then the tracking string that
					// matches replies to a broker job.
					input.readByte();
					String tracking = input.readUTF();
					
					IMgram durableMgram = (IMgram)iOpHandle.getMgramList().getFirst();
					// The embedded durable mgram inherits the operation's sender id, which
					// handleDurableOperation uses to find the client to reply to.
					durableMgram.getBrokerHandle().setSenderID(opMgram.getBrokerHandle().getSenderID());					
				
					handleDurableOperation(durableMgram, tracking);							
					break;
				}
				case 15 :
				case 16 :
				case 17 :
				case 18 :
				case 19 :
				{
					throw new EAssertFailure("Unknown Operation Type: " + opMgram.getOperationHandle().getOperationType());
				}
				case 20 : // remote restore phases done
				{
					s_reg.getCWADSMsgHandler().handleRemoteRestorePhasesDoneMgram(opMgram);
					break;
				}	
				case 21 : // delivery finished notification
				{
					s_reg.getCWADSMsgHandler().handleDeliveryFinishedNotification(opMgram);
					break;
				}
				case 25 : // wrapped guaranteed format mgram
				{
					// Rebuilds the wrapped mgram's delivery state from the wrapper: guaranteed
					// tracking number or reliable, successor and remote-broker flags, sender id.
					// setFromDB(false) is applied and any transaction-publish mark cleared before
					// it is published like a normal mgram.
					IMgram mgram = (IMgram) opMgram.getOperationHandle().getMgramList().getFirst();
					if (mgram != null)
					{
						if (opMgram.isGuarenteed())
						{
							mgram.setGuarenteed(opMgram.getGuarenteedTrackingNum());
						}
						else
						{
							mgram.setReliable();
						}
						
						if (opMgram.isSuccessor())
						{
							mgram.setSuccessor(true);
						}
						
						if (opMgram.getBrokerHandle().isFromRemoteBroker())
						{
							mgram.getBrokerHandle().setFromRemoteBroker(true);
						}
						
						mgram.getBrokerHandle().setFromDB(false); 
						mgram.getBrokerHandle().setSenderID(opMgram.getBrokerHandle().getSenderID());
						mgram.getBrokerHandle().clearTransactionPublish();
						handleNormal(mgram);
					}
					else
					{
						throw new EAssertFailure("Missing embedded mgram in WRAPPED_GUAR_FORMAT_MGRAM");
					}
					break;
				}
				case 27 : // undeliverable messages
				{
					handleUndeliverableOp(opMgram);
					break;
				}
				case 31 : // diagnostic operation
			    {
			    		ObjectInput di = opMgram.getPayloadInputStreamHandle();
			    	
			    		// The first short is read as a type and used only in the
			    		// unrecognised-operation message; the second short selects the action,
			    		// where 0 dumps the sender's mgram history.
			    		short type = di.readShort();
			    		
			    		switch(di.readShort())
				    	{
				    		case 0 : // dump history
				    		{
				    			SessionConfig.logMessage("Received request to dump sender mgram history for " + 
				    				getChan0Appid(), SessionConfig.WARNING);
				    			// dumpSenderHistory does nothing unless mgram history diagnostics
				    			// are enabled.
				    			dumpSenderHistory();		    	
				    			break;
				    		}
				    		default:
				    		{
				    			SessionConfig.logMessage("Received unrecognized diagnositc mgram operation: " + type, SessionConfig.WARNING);	
				    		}
				    	}
																						
			    	break;
			    	}
				default :
				{
					if ( !handleUnexpectedMgramType( opMgram, POST_CONNECT ) )
					{
						throw new EAssertFailure( "Unknown Operation Type: " + opMgram.getOperationHandle().getOperationType());
					}
					else
					{
						break;
					}
				}
			} // switch
		}    
		catch( EClientNotRegistered ignore) {
			// client no longer registered; the operation is ignored
		} // try
		catch( IOException e)
		{
			if (DEBUG)  { BrokerComponent.getComponentContext().logMessage (e, 2); }
		}
	} // handleOperation
	
	/**
	 * Request types 4, 6, 8, 10 and 28 are wrapped with a reply queue back to the sending client
	 * and the tracking string and run by the message saver; request types 15 and 17 run on the
	 * durable manager's op processor; reply types go to the waiting broker job. Unknown types are
	 * ignored. Looking up the sending client can throw EClientNotRegistered, which handleOperation
	 * swallows.
	 */
	private void handleDurableOperation(IMgram m, String tracking)
	 throws EClientNotRegistered 
	{		
		IOperationHandle iOpHandle = m.getOperationHandle();
			
		switch(iOpHandle.getOperationType())
		{		
			case 4 : // durable search
			{
				DurableSearchOp dso = new DurableSearchOp(
					new DurableClientContextReplyQueue(
						AgentRegistrar.getAgentRegistrar().getClient(m.getBrokerHandle().getSenderID()),
					tracking), m);
				handleDurableRequestOp(dso);

				break;
			} // case
			
			case 5 : // durable search reply
			{
				DurableSearchReplyOp dso = new DurableSearchReplyOp(m);
				handleDurableReplyOp(dso, tracking);
				
				break;
			} // case
			
			case 6 : // durable get mgram
			{
				DurableGetMgramOp op = new DurableGetMgramOp(
					new DurableClientContextReplyQueue(
						AgentRegistrar.getAgentRegistrar().getClient(m.getBrokerHandle().getSenderID()),
					tracking), m);
				handleDurableRequestOp(op);

				break;
			} // case
			
			case 7 : // durable get mgram reply
			{		
				DurableGetMgramReplyOp op = new DurableGetMgramReplyOp( m );
				handleDurableReplyOp(op, tracking);
				
				break;
			} // case
			
			case 8 : // durable browse
			{
				DurableBrowseOp op = 
					new DurableBrowseOp(
						new DurableClientContextReplyQueue(
								AgentRegistrar.getAgentRegistrar().getClient(
										m.getBrokerHandle().getSenderID()),
								tracking),
						m);
				
				handleDurableRequestOp(op);
				
				break;
			} // case
			
			case 9 : // durable browse reply
			{
				DurableBrowseReplyOp dbo = new DurableBrowseReplyOp(m);
				handleDurableReplyOp(dbo, tracking);
				break;
			} // case
			
			case 10 : // durable remove
			{
				DurableRemoveOp op = new DurableRemoveOp(
					new DurableClientContextReplyQueue(
						AgentRegistrar.getAgentRegistrar().getClient(m.getBrokerHandle().getSenderID()),
					tracking), m);
				handleDurableRequestOp(op);

				break;
			} // case
			
			case 11 : // durable remove reply
			{
				DurableRemoveReplyOp dro = new DurableRemoveReplyOp(m);
				handleDurableReplyOp(dro, tracking);
				
				break;
			} // case
			
			case 15 : // CWADS ping
			{
				CWADSPingOp op = new CWADSPingOp(
					new DurableClientContextReplyQueue(
						AgentRegistrar.getAgentRegistrar().getClient(m.getBrokerHandle().getSenderID()),
					tracking), m);
				handleCWADSDurableRequestOp(op);
				break;
			} // case
			
			case 16 : // CWADS ping reply
			{
				CWADSPingReplyOp dro = new CWADSPingReplyOp(m);
				handleDurableReplyOp(dro, tracking);
				
				break;
			} // case
			
			case 17 : // CWADS list transfer
			{
				CWADSListXferOp op = new CWADSListXferOp(
					new DurableClientContextReplyQueue(
						AgentRegistrar.getAgentRegistrar().getClient(m.getBrokerHandle().getSenderID()),
					tracking), m);
				handleCWADSDurableRequestOp(op);

				break;
			} // case
			
			case 18 : // CWADS list transfer reply
			{
				 CWADSListXferReplyOp op = new CWADSListXferReplyOp(m);
				 handleDurableReplyOp(op, tracking);				
				 break;
			}
			
			case 28 : // durable trim
			{
				// The sending client must be registered here; its id is also given to the trim
				// operation.
				IClientContext sendercc = AgentRegistrar.getAgentRegistrar().getClient(m.getBrokerHandle().getSenderID());
				DurableTrimOp op = new DurableTrimOp(
						new DurableClientContextReplyQueue(sendercc,
							tracking), m, sendercc.getId());
				
				// if the subscriber exists at this node, call it's DurableCcTracker setTrimInProgress
				IClientContext cc = null;
				// If the subscriber is registered here, its durable tracker is marked as trimming
				// while the operation runs; a missing subscriber just means no mark is set.
				try {
					cc = AgentRegistrar.getAgentRegistrar().getClient(op.getClientID());
					if (cc!= null && cc.getDurableCCTracker()!= null)
					{
						cc.getDurableCCTracker().setSubscriptionTrimInProgress(true, op);
					}
				}
				catch (EClientNotRegistered e)
				{
					// let the op be handled as normal
				}
				finally {
					// Runs from finally, so the trim is performed whether or not the subscriber
					// lookup succeeded, and any mark is cleared afterwards.
					handleDurableRequestOp(op);
					if (cc != null && cc.getDurableCCTracker()!= null)
					{
						cc.getDurableCCTracker().setSubscriptionTrimInProgress(false, op);
					}
				}
				
				break;
			} // case
			
			case 29 : // durable trim reply
			{
				DurableTrimReplyOp dro = new DurableTrimReplyOp(m);
				handleDurableReplyOp(dro, tracking);
				
				break;
			} // case

			default :
			{
				break;
			} // default

		} // switch
		
	}
	
	/**
	 * Replies are matched to a broker job by tracking string; without a job the reply is dropped.
	 * The neighbour is the one behind channel 0 of this connection. Any completing reply except a
	 * trim reply marks the job complete.
	 */
	private void handleDurableReplyOp(IDurableReplyOperation op, String tracking)
	{		
		BrokerJob job = 
			AgentRegistrar.getAgentRegistrar().getDurableManager().getBrokerJob(tracking);
						
		if (job != null)
		{
			INeighbor neighbor = Interbroker.getInterbroker().getNeighborByID(
					this.getClientId(0));
			
			job.enqueueReply(op, neighbor);					
			if (!(op instanceof DurableTrimReplyOp) && op.isComplete()) 
			{
				job.setCompleted();
			}
		}
	}
	
	private void handleDurableRequestOp(IDurableOperation op)
	{
		AgentRegistrar.getAgentRegistrar().getMsgSaver().performDurableOperation(op);
	}
	
	private void handleCWADSDurableRequestOp(IDurableOperation op)
	{
		AgentRegistrar.getAgentRegistrar().getDurableManager().getDurableOpProcessor().performDurableOperation(op);
	}

	/**
	 * Delivers a forwarded mgram to the one client named by the payload's client id. If that
	 * client is gone, the sending client is acked with the tracking number and target id, and if
	 * the sender is gone too the mgram is dropped. Otherwise statistics, protection checks and
	 * publishing follow mainLoop's rules, with a filter limiting delivery to the target.
	 */
	private void handleSingleTargetOp(IMgram m)
		throws EIntegrityCompromised, IOException, InterruptedException
	{
		// The forwarded mgram is later queued under this pad, taken from the operation's channel.
		AMPScratchPad sp = (AMPScratchPad)m_scratchPads.elementAt(m.getChannel());
		
		IMgram fwdMgram = (IMgram)m.getOperationHandle().getMgramList().getFirst();
		
		if (DEBUG) 
			logDebug (128, "Received Single Target Message: " + fwdMgram.getGuarenteedTrackingNum());
		
		long clientID = m.getPayloadInputStreamHandle().readLong();
		
		fwdMgram.getBrokerHandle().setSenderID(m.getBrokerHandle().getSenderID());
		fwdMgram.getBrokerHandle().setFromRemoteBroker(true);
		
		IClientContext client = null;
		try 
		{
			client = s_reg.getClient(clientID);
		}
		catch (EClientNotRegistered ecnr)
		{
			// client no longer exists;  notify and refuse msg
			try
			{
				IClientContext sender = s_reg.getClient(m.getBrokerHandle().getSenderID());
				sender.sendAck(fwdMgram.getGuarenteedTrackingNum(), fwdMgram, clientID);
			}
			catch (EClientNotRegistered ecnr2)
			{
				// the only thing left to do is drop the msg.
				return; 
			}
			return;
		}
		
		// A one-element set holding the target's id restricts delivery in newMgram.
		HashSet clientFilter = new HashSet();
		clientFilter.add(new Long(clientID));	
		
		// update msg stats here:
		if ((m_hasEnabledMsgsMetrics || m_connection.hasEnabledMsgsRecvdMetrics()) && (!m_isAdminConnection) )
		{
			// need to skip system messages (internal/management messages) 
			if (fwdMgram.hasSubject())
			{
				ISubject subject = fwdMgram.getSubject();
				
				// only non-system messages processed:
				if (!(SessionConfig.isSystemSubject(subject)) && (!subject.isSonicMQSubject()))
				{
					// update the stats
					int size = 1;
					// Type 27 carries a batch and counts as its batch size, so a batch of 10 adds
					// 10 to both message statistics.
					if (fwdMgram.getType() == 27)
					{
						size = fwdMgram.getBatchHandle().getBatchSize();
					}

					updateStatistic(m_msgsReceivedPerSecond, (long)size);
					updateStatistic(m_msgsReceived, (long)size);
					m_connection.updateMsgsRcvdStats((long)size);
				}
			}
		}
			
		// Same protection rule as handleNormal: unsecured mgrams fail when quality-of-protection
		// is on.
		if (Config.ENABLE_QOPSECURITY && (!fwdMgram.isSecure()))
		{
			throw new EIntegrityCompromised ();
		}
        
        if( Config.ENABLE_SECURITY && fwdMgram.isSecure() )
        {
			byte attr = s_msgproc.handleQopSecurity(fwdMgram,m_isRouter);
            fwdMgram.setSecurityAttribute(attr);                
        }
        
		// don't spoof the tte/ttl for xonce on last publish from a regular client
		fwdMgram.getBrokerHandle().clearTransactionPublish();
			
		// update the incoming queue statistics via rcvdSingleTargetMsg:
		client.rcvdSingleTargetMsg(fwdMgram);
		
		if (CALLBACK) {
			callback( "AgentListener", 103, new Object[]{m_connection, m} );
		}

		// enqueue mgram reusing original sender / publish scratchpad:
		s_msgproc.newMgram(fwdMgram, sp, clientFilter);		

	} // handleSingleTargetOp 
	
	/**
	 * Only reason -41 is accepted unless a subclass handles the mgram. For a wrapped ack list
	 * (type 28), only the first PTP sub-ack is processed: it gets the reason as its error, no
	 * reply, is acknowledged on its channel context's queue, and the operation itself is then
	 * acked back on its channel. Without a PTP sub-ack, a non-null pub/sub list or any other
	 * wrapped type raises EAssertFailure.
	 */
	private void handleUndeliverableOp(IMgram m)
		throws IOException, EUnexpectedMgram, InterruptedException
	{
		DataInput dis = m.getPayloadInputStreamHandle();
		short reason = dis.readShort();
			
		// only the expected error type is processed unless a subclass accepts it
		if (reason != -41 && !handleUnexpectedMgramType( m, POST_CONNECT)) 
			throw new EUnexpectedMgram( m );

		if (checkDebugFlags(64))
		{
			logDebug(64, "handleUndeliverableOp starting");
		}
		IMgram wrappedMg =	(IMgram)m.getOperationHandle().getMgramList().getFirst();
		if (wrappedMg.getType() == 28)
		{
			Collection c = wrappedMg.getAckListHandle().getPtpList();
			if (c != null)
			{
				Iterator iter = c.iterator();
				if (iter.hasNext())
				{
					IMgram subAck = (IMgram)iter.next();
					IClientContext cc = (IClientContext)m_ccs.elementAt(subAck.getChannel());

					subAck.getAckHandle().setErr(reason);
            	    subAck.getBrokerHandle().setAckNoReply(true); // we don't want the pub to see reply/err
					
					if (checkDebugFlags(64))
					{
						logDebug(64, "handleUndeliverableOp:  about to call acknowledgeQueue; trk= " 
								+ subAck.getAckHandle().getTrackingNumber() + " cc= " + cc.toString());
					}	

					cc.acknowledgeQueue(subAck.getAckHandle().getTrackingNumber(), false, subAck);

					// send original ack to inform pub that the generated ack(s) have been successfully processed
					cc.sendThrough(MgramFactory.getMgramFactory().buildAck(m.getGuarenteedTrackingNum(), (short) 0, m.getChannel()));
					if (checkDebugFlags(64))
					{
						logDebug(64, "handleUndeliverableOp:  processed QueueAck trk= " + 
								subAck.getAckHandle().getTrackingNumber());
					}
					return;
				}
			}
			c = wrappedMg.getAckListHandle().getPubSubList();
			if (c != null)
			{
				throw new EAssertFailure ("HandleUndeliverableOp: support for pubsub acks not implemented yet");
			}

			return;
		}
		throw new EAssertFailure ("HandleUndeliverableOp: support for wrappedMg.getType()= " + wrappedMg.getType() + " not implemented yet");
	} // handleUndeliverableOp

	/**
	 * Runs only with security on and for users that are not internal principals. For each
	 * configured group it looks up the stored user of the same name and, when the group holds a
	 * non-internal member of that name created due to an ACL entry, removes the stored user from
	 * that group; missing groups and users are skipped. The registrar then processes the external
	 * users and groups of m_user.
	 */
	private void
	addUserToGroup(BrokerConnectHandshaker handshaker)
	{
       	if( !Config.ENABLE_SECURITY )
        {
        	return;
        }
       	if(!m_user.isInternalPrincipal())
       	{
	       	SecurityBean secBean = s_reg.getSecurityBean();
	       	if(secBean == null)
	       	{
	       		return;
	       	}
	       	
	       	Vector groupNames = secBean.getGroupNames();
	       	if(groupNames == null)
	       	{
	       		return;
	       	}
	       	
	       	ArrayList usersOldExternalGroups = new ArrayList();
	       	for(int i=0; i<groupNames.size(); i++)
	       	{
	       		ProgressGroup group = secBean.getGroup((String)groupNames.get(i));
	       		if(group == null)
	       		{
	       			continue;
	       		}
	       		else
	       		{
	       			ProgressPasswordUser user = secBean.getUser(m_user.getName());
	       			if(user == null)
	       			{
	       				continue;
	       			}
	       			else
	       			{
	       				ArrayList externalGroupList = user.getExternalGroups();
	       				if(externalGroupList == null)
	       				{
	       					continue;
	       				}
	       				
	       				Iterator iter = externalGroupList.iterator();
	       				while(iter.hasNext())
	       				{
	       					Object externalGroupName = iter.next();
	       					usersOldExternalGroups.add(externalGroupName);
	       				}
	       				
	       				Enumeration enumeration = group.members();
	       				while(enumeration.hasMoreElements())
	       				{
	       					Object element = enumeration.nextElement();
	       					if(element instanceof ProgressPasswordUser)
	       					{
	       						ProgressPasswordUser p = (ProgressPasswordUser)element;
	       						if(!p.isInternalPrincipal())
	       						{
	       							if(p.getName().equals(user.getName()))
	       							if(p.isCreatedDueToACLEntry())
	       							{
	       								group.removeMember(user);
	       							}
	       						}
	       					}
	       				}
	       			}
	       		}
	       	}
	       	AgentRegistrar.getAgentRegistrar().processExternalUsersAndGroupMap(m_user);	
       	}
	}


	/**
	 * Completes the handshake on channel 0: refuses if channel 0 already has a security context,
	 * rebuilds the user, derives keys when quality-of-protection is on, installs a new security
	 * context, checks limits, connects or resumes the client in the registrar and sends the
	 * success reply. Limit and registration exceptions propagate to listenerLoop's catch blocks.
	 */
	private void
	connectClient (BrokerConnectHandshaker handshaker)
		throws EUserAlreadyConnected,
			   EConnectionLimitExceeded,
			   EConnectFailure,
			   InterruptedException,
			   IOException
	{
		if (m_connection.getSecurityContext (0) != null)
		{
			throw new EAssertFailure (
				"AgentListener.connectClient(): "+
				"m_connection.m_csc != null");
		}

		// now perform the actual handshake
		m_user = handshaker.getUser();
		
		// Add the user to the filter data:
		getFilterData().add(FilterTypeEnumeration.USERID, m_user.getName());
		
		ArrayList externalGroup = m_user.getExternalGroups();
		boolean isInternalUser = m_user.isInternalPrincipal();
		boolean isCreatedDueToACLEntry = m_user.isCreatedDueToACLEntry();
		// The fresh user object carries only the name, test pattern, external groups and the two
		// principal flags copied just above.
		m_user = new ProgressPasswordUser(m_user.getName(), m_user.getTestPattern());
		m_user.setExternalGroups(externalGroup);
		m_user.setInternalPrincipal(isInternalUser);
		m_user.setCreatedDueToACLEntry(isCreatedDueToACLEntry);
		addUserToGroup(handshaker);
		
		String appid = handshaker.getAppid();
		getFilterData().add(FilterTypeEnumeration.CONNID, appid);
	
		m_masterSecret = handshaker.getMasterSecret();
	
		String uid = m_user.getName();
		// The client id is derived from uid and appid; newChannelConnection derives ids the same
		// way and compares them across channels.
		long clientId = AddrUtil.stringToClientId(uid, appid);
		m_connection.setResumed(handshaker.isResumedConnection());
		
		if (Config.ENABLE_QOPSECURITY)
		{
			AMPScratchPad sp = (AMPScratchPad) m_scratchPads.elementAt(0);			
			// Both keys come from the handshake's master secret, the session key sized by the
			// configured key bits; the same session key is installed on channel 0's protection and
			// on the sender.
			m_rawMacKey = sp.m_mp.generateDigestKey (m_masterSecret);
			m_rawSessionKey = sp.m_mp.generateSessionKey (
				m_masterSecret,
				SessionConfig.getKeyBits());
			sp.m_mp.init(
				2,
				m_rawSessionKey);
			m_connection.getAgentSender().initMessageProtection(m_rawSessionKey);
		}
	
		// we need a client security context for secure client management
		ClientSecurityContext csc = 
			new ClientSecurityContext(
				m_user,	
				uid,
				appid,
				clientId,
			Config.ENABLE_SECURITY,
			Config.ENABLE_QOPSECURITY,
			m_rawMacKey,
			m_rawSessionKey,
			-1 /*parentId*/ );
		// Channel 0's context is built with parent id -1, whereas newChannelConnection passes the
		// caller's parent id.
		csc.setDirectedAddr (AddrUtil.directedAddr (clientId, 0, null));
		// default trailing segment name is reply.
		csc.setDirectedAddrString(SessionConfig.getDirectedSubject (
				      uid,
				      appid,
					  AgentRegistrar.getAgentRegistrar().getCollective(),
					  Config.BROKER_UID,
					  "reply"));
		boolean ft = m_connection.getFaultTolerant();
		csc.setFaultTolerant(ft);
		csc.setClientIPAddress(m_connection.getHostIpAddrStr());
		if (ft)
		{
			// The reconnect timeout comes from the client's connect parameters stored by
			// preconnectLoop and is read only for fault-tolerant sessions.
			csc.setFaultTolerantReconnectTimeout(m_connection.getClientConnectParms().getFaultTolerantReconnectTimeout());
		}
		// Set before the limit check, so printDebuggingInfo and the thread name can show the
		// identity even if checkLimits or registration fails.
		m_commonCsc = csc;
		
		// do the limits check
		if (m_connection.getResumed())
		{
			// For a resumed connection the limits are marked as already checked before checkLimits
			// runs.
			m_connection.setLimitsChecked();
		}
		m_connection.checkLimits (0, appid, csc);
		
		// so far, so good...
		m_connection.connectSuccess (
			0,
			csc,
			clientId);
		setThreadName();
		
		// A resumed connection is resumed in the registrar and a new one connected; both happen
		// before the success reply, which reads security context 0.
		if (m_connection.getResumed())
		{
			s_reg.resume(getClientId(0), m_connection, false);
		}
		else
		{
			s_reg.connect(getClientId(0), m_connection, false);
		}
		
		sendConnectSuccessReply( handshaker );
		
		// set the client message version, based on the negotiated connect mgr versions.
		m_connection.getAgentSender().setClientMgramVersion(m_clientMgramVersion);
	} // connectClient
	
	/**
	 * Re-keys only channel 0's protection; other channels' pads are untouched.
	 */
	public void 
	initMessageProtection(byte [] rawSessionKey)
	{
		AMPScratchPad sp = (AMPScratchPad) m_scratchPads.elementAt(0);
		sp.m_mp.init (2, rawSessionKey);
	}
	
	protected void
	stopSender()
	{
		m_connection.getSender().stop(); 
	}

	/**
	 * Reads mgrams until the client hello arrives, answering pings, negotiating the version and
	 * offering other types to handleUnexpectedMgramType. A read failure sets
	 * m_failedConnectAttempt before rethrowing so the caller stops the sender. On the hello it
	 * records the session version and connect parameters, tells the client the broker's failover
	 * status, refuses older sessions on an inactive broker and applies load-balancing redirection.
	 */
	protected void
	preconnectLoop (BrokerConnectHandshaker handshaker)
		throws EBrokerVersionMismatch,
			   EMgramFormatError, 
			   EUnexpectedMgram,
			   IOException,
			   InterruptedException
	{
		while (true) 
		{
			IMgram m = null;
			try {
				// read the next mgram from client
				m = m_converter.createMgram(m_is);
			} catch (EIntegrityCompromised ice) { 
				m_failedConnectAttempt = true;							
				throw ice;
			} catch (IOException ioe) {
				m_failedConnectAttempt = true;				
				throw ioe;
			} catch (EMgramFormatError mfe) {
				m_failedConnectAttempt = true;
				throw mfe;
			}
            
			if( (debugFlags & 1) > 0 )
			{
				PrintStream log = SessionConfig.getLog();
                
				synchronized (log)
				{
                    
						logDebug(1, "RECEIVED Mgram:");
						m.dump();
				}
					}
                
			// if we have a callback diverting this message point...
			if( CALLBACK )
			{
				callback( "AgentListener", 100, new Object[]{m_connection, m} );
			}
                
			switch( m.getType() )
			{
				case 0: // ping
				{
					handlePing(m);
					break;
				}
					
				case 1: // connect
				{
					// Any connect mgram other than a client hello is refused here.
					boolean client = handshaker.isClientHello(m);
                    
					if (client == false) {
						throw new EUnexpectedMgram(m);
					}
	
					// retrieve client's session version
					m_clientSessionVer = m.getRawBody()[1];
					ConnectionFailoverStatus cfs =
						BrokerStateManager.getBrokerStateManager().getConnectionFailoverStatus(m_connection);

					if ( handshaker.isFaultToleranceRequested())
					{
						m_connection.setFaultTolerant(true);
					}
				
					ClientConnectParms ccp = handshaker.getClientConnectParms();
					m_connection.setClientConnectParms(ccp);
					// Connect parameters may be absent; the partner product version is then left
					// unset.
					if (ccp != null)
					{
						m_connection.setPartnerProductVersion (ccp.getProductVersion());
					}
					
					long txBufferSize = Config.TXN_BUFFER_SIZE;
					
					handshaker.setBrokerConnectParms(new BrokerConnectParms(txBufferSize, faultToleranceLicensed(), Config.FT_REPLICATE_NON_PERSISTENT, ccp));
	
					// note that we skip the failover status notification for the internal reconnect channel
					if (m_connection != s_reg.getAgentConnection() && 
							 m_clientSessionVer >= 27)
					{
						// Session version 27 or above gets the state with local and standby URLs,
						// 25 or 26 gets the state only, and the registrar's own connection gets
						// none. Otherwise a session below 27 on a broker that is not active is
						// refused with an IOException. For example, an external client at version
						// 24 on a standby broker is refused, while one at version 26 is told the
						// state and continues.
						m_connection.getSender().send(MgramFactory.getMgramFactory().buildFailoverStatusNotification(cfs.getState(),cfs.getLocalURLs(),cfs.getStandbyURLs()));	
					}
					else if (m_connection != s_reg.getAgentConnection() &&
							 m_clientSessionVer >= 25)
					{
						m_connection.getSender().send(MgramFactory.getMgramFactory().buildFailoverStatusNotification(cfs.getState(), null, null));								
					}
					else if (cfs != null && m_clientSessionVer < 27 &&
							 !BrokerStateManager.isActive (cfs.getState()))
					{						
						m_failedConnectAttempt = true;
						throw new IOException("Broker not is active state.");
					}
					
					// Check for load balancing.
					if (handshaker.isLoadBalancingRequested())
					{
						// Instantiate a ConnectionContext to pass to the load balancer
						ConnectionContext cctx = new ConnectionContext();
						// The load balancer sees the acceptor name and the client's data and may
						// set a new broker URL.
						cctx.setAcceptorName(m_connection.getSocket().getAcceptorName());
						cctx.setClientData(handshaker.getClientData());
						ILoadBalancer lb = s_reg.getLoadBalancer();
						if (lb != null)
						{
							lb.onConnect(cctx);
						}
						String newBrokerURL = cctx.getNewBrokerURL();
						// The redirect reply is sent whenever load balancing was requested; with a
						// null URL the handshake continues here, and only a non-null URL triggers
						// the notification and EBrokerRedirected.
						m_connection.getSender().send(BrokerConnectHandshaker.buildBrokerRedirectedReply(newBrokerURL));
						if (newBrokerURL != null)
						{
							BrokerManagementNotificationsHelper.sendConnectionRedirectNotification(Config.BROKER_NAME, newBrokerURL, m_connection.getHostIpAddrStr());														
							throw new EBrokerRedirected(newBrokerURL);
						}
					}
					// Returning only after the hello hands control to connectLoop.
					return;
				}
									
				case 4: // version
				{
					handleVersion(m);
					break;
				}
									
				default:
				{
					if (!handleUnexpectedMgramType( m, PRE_CONNECT)) {
						throw new EUnexpectedMgram(m);
					}
				}
			}
		}
	}
	
	private boolean faultToleranceLicensed()
	{
		return ((BrokerLicenseMgr)(BrokerLicenseMgr.getLicenseMgr())).isFaultToleranceAllowed();
	}
	
	/**
	 * Runs after a successful handshake: renegotiates the socket, sends a ping request to start
	 * the sender and completes channel 0's registration with postConnect. Failures tear down all
	 * channels; an integrity failure sends error -3 first, and unlisted exceptions and errors are
	 * rethrown.
	 */
	protected void
	connectSender()
		throws Exception
	{
		try
		{
			m_connection.getSocket().startProgressRenegotiate();
			
			// start the sender.
			m_connection.getSender().send( 
				MgramFactory.getMgramFactory().buildPingRequest(
				s_renegotiatePayload,0));
				
			s_reg.postConnect( getClientId(0), 0 );
        }
		catch( EIntegrityCompromised ec)
		{
			if (DEBUG)
			{
				logDebug( 32,
					"Integrity Compromised on Mgram from Client:  " + getClientId(0) );
			}

			fatalError(
				MgramFactory.getMgramFactory().buildErrorMgram(
					-3,
					0,
					null,
					0));
		}
		catch (IOException e)
		{
			if (DEBUG) { logDebug (32, "caught " + e); }
            
			// this could result from either TCP connection abort
			fatalError (null);
		}
		catch (final Exception e)
		{
			fatalError (null);
			throw e;
		}
		catch (final Error e)
		{
			// ThreadDeath error is thrown to terminate the thread during shutdown - don't disconnect
			if (! (e instanceof ThreadDeath) )
			{
				fatalError(null);
			}
			else
				m_connection.cleanupInstanceStats();
				
			throw e; // must rethrow so thread can complete death
		}

		}


	protected void
	connectLoop (BrokerConnectHandshaker handshaker)
		throws EInauthenticClient,
			   EUserAlreadyConnected,
			   EConnectionLimitExceeded,
			   EConnectFailure,
			   EUnexpectedMgram, 
			   EMgramFormatError,
			   IOException,
			   InterruptedException
	{
		// start the connect handshake
		boolean encrypt = (Config.ENABLE_SECURITY)?true:false;
		// The handshaker is started with the registrar and an encrypt flag equal to
		// ENABLE_SECURITY before the loop reads further mgrams.
		handshaker.connectBroker( s_reg, false, encrypt );
		
		try
		{
			// Reads until the handshaker reports done; pings are answered, connect mgrams fed to
			// it and other types offered to handleUnexpectedMgramType with IN_CONNECT.
			while( !handshaker.isDone() )
			{
				IMgram m = m_converter.createMgram(m_is);
                
				if( CALLBACK )
				{
					callback( "AgentListener", 101, new Object[]{m_connection, m} );
				}
                
				if( (debugFlags & 1) > 0 )
				{
					PrintStream log = SessionConfig.getLog();
					
					synchronized (log)
					{
							logDebug(1, "RECEIVED Mgram:");
							m.dump();
					}
						}
                
				switch( m.getType() )
				{
					case 0:
					{
						handlePing( m );
						break;
					} // PING
                        
					case 1:
					{
						handshaker.handleConnectMgram(m);
						break;
					} // CONNECT
                        
					default:
					{
						if ( !handleUnexpectedMgramType( m, IN_CONNECT ))
						{
							throw new EUnexpectedMgram(m);
						}
					} // default
				} // switch
            
				if( DEBUG ) { logDebug (128, "got mgram type " + m.getType() + ", size " + m.getBodyLength()); }
			} // while
			
		// if the client session is fault tolerant but the broker doesn't have the FT license, then downgrade to non-FT
			if (m_connection.getFaultTolerant() && !faultToleranceLicensed())
			{
				// Without the licence a fault-tolerant request is downgraded to a plain session
				// rather than refused, and the downgrade is logged unless the appid is internal.
				m_connection.setFaultTolerant(false);
				
				// log msg about FT license violation
				String appid = handshaker.getAppid();
				String user = handshaker.getUser().getName();
				if (!isInternalAppid(appid))
				{
					Object [] obj = new Object[] { user, appid };
					String desc = prAccessor.getString("FT_NOT_LICENCED_DOWNGRADE");
				    BrokerComponent.getComponentContext().logMessage(MessageFormat.format(desc, obj), 3);
				}
			}
			connectClient (handshaker);
		
		}
		finally
		{
			// Runs even when the handshake fails, so publishRejectMessage and the capture filter
			// can use the identity the handshaker collected.
			m_uid = handshaker.getUid(); 
			m_chan0_appid = handshaker.getAppid();
			// With a capture filter, a matching identity grows the 4096-byte start buffer to the
			// full size; a non-match shrinks it to zero and drops the reference, so no history is
			// kept.
			if ( (m_cb != null) && (SessionConfig.CAPTURE_BUFFER_FILTER.length() > 0))
			{
				if (SessionConfig.matchCaptureFilterToUidAppid(m_uid, m_chan0_appid))
					m_cb.resize(SessionConfig.LISTENER_CAPTURE_BUFFER_SIZE);
				else
				{
					m_cb.resize(0);   // no need to consume heap memory for the associated buffer
					m_cb = null;			// no more reference to be expandable based on initial match.
				}
			}			
		}
	} // connectLoop
	
	private boolean isInternalAppid(String appid)
	{
		// An appid is internal when it starts with the fixed prefix tested here; such connections
		// do not log the fault-tolerance downgrade.
		return appid.startsWith("SonicMQ/mf/");
	}
	
	private void publishRejectMessage()
	{
	    // Uid and appid may still be null if the handshake failed before connectLoop recorded
	    // them, and the host becomes "<unknown>" without a connection. The rejected-per-minute
	    // statistic grows by one when enabled.
	    BrokerManagementNotificationsHelper.sendConnectionRejectNotification(Config.BROKER_NAME, m_uid, m_chan0_appid, m_connection == null ? "<unknown>" : m_connection.getHostIpAddrStr());
	    updateStatistic(m_connRejectedPerMinute, 1L);
	}
	
	/**
	 * Picks the converter for m_clientMgramVersion, falling back to version 26 when that version
	 * is unsupported, and configures it. Values are added only when non-null because Hashtable
	 * rejects null values. Called from handleVersion, when the security context may not exist yet,
	 * and again at the start of mainLoop.
	 */
	protected void initializeConverter()
	{
		try
		{
			m_converter = MgramFactory.getMgramConverter(m_clientMgramVersion);
		}
		catch( EUnsupportedMgramException e )
		{
			m_converter = MgramFactory.getMgramConverter(26);
		}

		Hashtable mgramProperties = new Hashtable();
		mgramProperties.put( MgramConstants.MGRAM_STATUS_LISTENER, this );
		if (m_sis != null)
			mgramProperties.put( MgramConstants.SECURE_INPUT_STREAM, m_sis );
		if (m_commonMp != null)
			mgramProperties.put( MgramConstants.MESSAGE_PROTECTION, m_commonMp);
		if (m_commonCsc != null)
			mgramProperties.put( MgramConstants.CLIENT_SECURITY_CONTEXT, m_commonCsc);
		
		mgramProperties.put( MgramConstants.TTE_TTL_CONVERT, new Boolean(true));
		m_converter.initializeConverter( mgramProperties );
	}
	
	
	
	/**
	 * Signals waiters, rebuilds the converter with the now-complete properties, then reads and
	 * dispatches mgrams until a handled fatal condition clears stay_in_loop. IOException and
	 * InterruptedException are not caught here and end the loop by propagating to listenerLoop.
	 */
	private void
	mainLoop()
		throws IOException, InterruptedException
	{
		boolean stay_in_loop = true;
		IMgram m = null;
		
		
		synchronized( m_mainLoopNotify )
		{
			// Set before the converter is rebuilt, so waitForMainLoop returns true even if that
			// rebuild or the first read fails.
			m_reachedMainLoop = true;
			m_mainLoopNotify.notifyAll();
		}
		
		initializeConverter();

		while( stay_in_loop )
		{
			try
			{
				m = null; // wipe it out so that if something goes wrong, we don't report old content
				
				m = m_converter.createMgram(m_is);
				// Each mgram is annotated into the capture buffer before dispatch, so a later dump
				// includes the mgram that caused a failure.
				if(m_cb != null && m!=null) {
					// record the message exchange
					m_cb.annotate(MgramTrace.diagnosticString("", m_connection, m));
				}
                
				if (CALLBACK)
				{
					callback( "AgentListener", 102, new Object[]{m_connection, m} );
				}
                
				if( (debugFlags & 1) > 0 )
				{
					PrintStream log = SessionConfig.getLog();
					
					synchronized (log)
					{
							logDebug(1, "RECEIVED Mgram:");
							m.dump();
					}
				}
				else if((debugFlags & 4) > 0 && m.getType()==0)
				{
						logDebug(4, "received ping " + ( m.isReply() ? " reply" : " request")
									+ " at " + System.currentTimeMillis());
				}
				
				// regardless of message type, we will pass it on
				try
				{
					// From here on each mgram carries its sender's client id on its broker handle;
					// handlers such as handleOperation read it.
					long clientId = getClientId( m.getChannel() );
					if ( ( clientId == -1 ) && Broker.isInShutdown() ) {
						// Connection is closed during shutdown; no need to process the mgram.
						continue;
					}
					m.getBrokerHandle().setSenderID(clientId);
				}
				catch( NullPointerException npe )
				{
					// During client disconnects, we can inadvertently get here in a state that
					// would result in this exception.  If it happens, we will simply disregard this message.
					continue;
				}
												
				// Bytes are counted for non-administrative connections when the broker-wide or the
				// connection's statistic is on; the connection's own count is skipped when a
				// metrics listener was given to the inflater.
				if ( ( m_hasEnabledBytesMetrics || m_connection.hasEnabledBytesRecvdMetrics() ) && (!m_isAdminConnection) )
				{
					long mgramLength = m.networkLength();
					updateStatistic(m_bytesReceivedPerSecond, mgramLength);
					if (m_metricsListener == null)
					{
						m_connection.updateBytesRcvdStats( mgramLength );
					}
				}				
										
				switch( m.getType() )
				{
					case -1: // error
					{
						// The sender history is dumped first; error -3 from the peer ends the loop
						// after tearing down all channels, and any other code is treated as
						// unexpected and answered with error -19.
						int errorCode = m.getErrorHandle().getErrCode();
						dumpSenderHistory();
						if (errorCode == -3)
						{
							fatalError(null);
							stay_in_loop = false;
							break;
						}
						throw new EUnexpectedMgram(m);
					}

					case 0: // ping
					{
						handlePing( m );
						break;
					} // PING
                        
					case 2:
					case 12:
					case 27:
					{
						// Counts only application messages: mgrams without a subject and system
						// subjects are skipped, and type 27 counts by batch size, so a batch of 5
						// adds 5.
						if ( ( m_hasEnabledMsgsMetrics || m_connection.hasEnabledMsgsRecvdMetrics() ) && (!m_isAdminConnection) )
						{
							// need to skip system messages (internal/management messages) 
							if (m.hasSubject())
							{
								ISubject subject = m.getSubject();
								
								// only non-system messages processed:
								if (!(SessionConfig.isSystemSubject(subject)) && (!subject.isSonicMQSubject()))
								{
									// update the stats
									int size = 1;
									if (m.getType() == 27)
									{
										size = m.getBatchHandle().getBatchSize();
									}
		
									updateStatistic(m_msgsReceivedPerSecond, (long)size);
									updateStatistic(m_msgsReceived, (long)size);  
									m_connection.updateMsgsRcvdStats((long)size);
								}
							}
						}
						// don't spoof the tte/ttl for xonce on last publish from a regular client
						m.getBrokerHandle().clearTransactionPublish();
						
						handleNormal (m);
						break;
					}

					case 3:
					case 14:
					case 36:
					{
						handleAck(m);
						
						break;
					} // ACK
						
					case 5: // callback
					{
						// callbacks are only converted when the InterbrokerHook is set
						if (InterbrokerHook.isSet()) {
							InterbrokerHook.convertEvent(m_connection, m);
						} else
						{
							throw new EUnexpectedMgram(m);
						}
						
						break;
					} // CALLBACK
						
					case 6: // flow control
					{
						m_connection.flowControlMgramReceived(m);                       
						break;
					} // FLOWCONTROL
						
					case 7: // disconnect
					{
						handleDisconnect(m);
						break;
					} // DISCONNECT
						
					case 8:
					case 26:
					{
						
						// Only requests are accepted; a reply on a transaction type is unexpected.
						if (m.isReply())
						{
							throw new EUnexpectedMgram(m);							
						}
												
						s_reg.getTransactionMgr().processTxnOp( m );

						break;
					} // TRANSACTION

					case 11:
					case 13:
					{
						// Types 11 and 13 are published like normal mgrams but are not counted in
						// the message statistics.
						m.getBrokerHandle().clearTransactionPublish();
						handleNormal (m);
						break;
					}

				    case 16:
				    {
				    	s_reg.getRouterManager().onConvertMgram(m_connection, m );
				    	break;
				    }

				    case 17:
				    {
				    	s_reg.getRouterManager().onRouteInfoMgram(m_connection, m );
				    	break;
				    }

					case 18 :
					{
						// Flow-control mgrams for a channel without a context are dropped.
						IClientContext cc = (IClientContext)m_ccs.elementAt(m.getChannel());
						if (cc != null)
						{
							// redirect to the flow controller
							cc.getPTPFlowControlHandler().handlePTPFlowControlMgram(m);
						}
						
						break;
					}

					case 19 :
					{
						IClientContext cc = (IClientContext)m_ccs.elementAt(m.getChannel());
						if (cc != null)												
						{
							if (m.isReply())
							{
								// disposition of resume acknowledgement is the responsibility of the flow controller
								cc.getFlowController().onResumeReply(m);
							}
							else
							{
								// incoming requests are the responsbility of the PTPFlowControlHandler.
								cc.getPTPFlowControlHandler().handlePTPFlowControlMgram(m);
							}
						}
						break;
					}

					case 20 : // nack
					{
						IClientContext cc = (IClientContext)m_ccs.elementAt(m.getChannel());
						if (cc != null) 
						{
							cc.getPTPFlowControlHandler().handleNack(m);						
						}
						break;
					}

					case 22 :
					{
						// Dropped when no replication manager exists.
						if ( s_reg.getReplicationManager() != null )
						{
							s_reg.getReplicationManager().onConvert(m_connection, m);
						}
						
						break;
					}
						
					case 23 : // IDR
					{
						s_reg.getIDRMgramHandler().processIDR( m );
						break;
					}

					case 25 : // operation
					{
						handleOperation( m );
						break;
					}

					case 28 : // ack list
					{
						handleAckList(m);
						break;
					}

					case 30 :
					{
						handleQueueOpenRemoteReceiver( m );
						break;
					}

					case 31 :
					{
						handleQueueCloseRemoteReceiver( m );
						break;
					}

					case 32 : // connection sync
					{
						processConnectionSync( m );
						break;
					}

					case 33 : // window ack ack
					{
						handleWindowAckAck(m);
						break;
					}
					
					case 37 :
					{
						IClientContext cc = (IClientContext)m_ccs.elementAt(m.getChannel());
						if (cc != null)
						{
							IPTPFlowControlHandle handle = m.getPTPFlowControlHandle();
							if (handle.getSubType() == 3)
							{
								// resume permission replies are the responsibility of the flow controller
								cc.getFlowController().onResumeReply(m);												
							}
							else
							{
							// incoming requests are the responsbility of the PTPFlowControlHandler.
							cc.getPTPFlowControlHandler().handlePTPFlowControlMgram(m);
							}
						}
						break;
					}
					case 38 : // flow control report
					{
						IClientContext cc = (IClientContext) m_ccs.elementAt(m.getChannel());
						// The report is passed on even when the channel has no context; without a
						// monitor it is dropped.
						FlowControlMonitor fcm = s_reg.getFCMonitor();
						if (fcm != null)
						{
							fcm.processFlowControlReport(cc, m);
						}
						
						break;
					}

					default:
					{
						if (!handleUnexpectedMgramType( m, POST_CONNECT )) {
							throw new EUnexpectedMgram(m);
						}
					} // default
				} // switch
                    
				if( DEBUG ) { logDebug (128, "got mgram type " + m.getType() + ", size " + m.networkLength()); }
			} // try
			catch (EMsgTooBigException e)
			{
				// An oversized mgram is the one case in the loop that passes disableReconnects to
				// fatalError; like a checksum failure it also asks the peer for its history dump.
				printDebuggingInfo(e);
			
				handleMgramCorruption(true);
				
				// fatal error
				fatalError(null, true);				
				stay_in_loop = false;
			}
			catch( EChecksumValidationFailed ck )
			{
				printDebuggingInfo(ck);
				
				handleMgramCorruption(true);				
				
				if (DEBUG)
				{
					logDebug( 32,
						"Checksum Validation failed:  " + getClientId( m!=null ? m.getChannel() : 0) );
				}
				fatalError(null);
				stay_in_loop = false;
			}
			catch( EIntegrityCompromised ec )
			{
				// The peer receives error -3 before all channels are disconnected.
				printDebuggingInfo(ec);
			
				handleMgramCorruption(false);
				
				if (DEBUG)
				{
					logDebug( 128,
						"Integrity Compromised on Mgram from Client:  " + getClientId( m!=null ? m.getChannel() : 0) );
				}
                    
				fatalError(
					MgramFactory.getMgramFactory().buildErrorMgram(
						-3,
						0,
						null,
						0));
				stay_in_loop = false;
			} 
			catch( EUnexpectedMgram e )
			{
				printDebuggingInfo(e);

				handleMgramCorruption(false);
								
				if (DEBUG) { SessionConfig.logMessage(e, SessionConfig.getLevelWarning()); }
                    
				// Unexpected mgrams are answered with error -19, format errors below with -20,
				// before all channels are disconnected.
				fatalError(
					MgramFactory.getMgramFactory().buildErrorMgram(
						-19,
						0,
						null,
						0));
				stay_in_loop = false;
			} // catch throws
			catch (EMgramFormatError e) 
			{
				printDebuggingInfo(e);

				handleMgramCorruption(false);
	
				if (DEBUG)  {  BrokerComponent.getComponentContext().logMessage (e, 2); }
			
				fatalError(
					MgramFactory.getMgramFactory().buildErrorMgram(
							-20,
							0,
							null,
							0));
				stay_in_loop = false;
			} // catch throws EMgramFormatError
				
		} // while( stay_in_loop )
		// Reached only when the loop ended through a handled failure; exceptions that propagate
		// out skip it.
		if (m_connection != null)
			m_connection.cleanupInstanceStats();
	} // mainLoop

	/**
	 * Entry 0 of the client's sync data describes the connection's control client, which must be
	 * registered; entries 1 and up describe channels by index. The reply echoes entry 0 and, per
	 * channel, holds an entry only when that channel was resumed and produced a security context.
	 * Example: entries for channels 0, 1 and 2, where 1 is in state 0 and 2 names an unregistered
	 * client, yield a reply holding entries 0 and 1.
	 */
	void
	processConnectionSync( IMgram m )
		throws IOException, InterruptedException
	{
		IConnectionSyncHandle handle = m.getConnectionSyncHandle();
		AutoVec clientSyncData = handle.getConnectionSyncData();
		AutoVec brokerSyncData = new AutoVec();
		IClientContext cc = null;
		ClientSecurityContext csc = null;
		ConnectionSyncData cclient = null;
		ConnectionSyncData cbroker = null;
		
		// process the connect control data
		cclient = (ConnectionSyncData) clientSyncData.elementAt(0);
		try
		{
			cc = s_reg.getClient(cclient.getClientId());
		}
		catch (EClientNotRegistered ex)
		{
			throw new EAssertFailure("Connection Sync Mgram received for unregistered " +
									"connection client:" + cclient.getClientId());			
		}
		
		// the sync data has one entry per channel, indexed by channel.  Each entry in the returned
		// sync data identifies the corresponding broker side client.
	
		brokerSyncData.setElementAt(clientSyncData.elementAt(0), 0); // echo back connect control entry.
		m_connection.setDeliveryStartedFromId(cclient.getClientId(), cclient.getDeliveryStarted());
		
		// process the session data for each channel
		for (int i=1;i<clientSyncData.size();i++)
		{
			cclient = (ConnectionSyncData) clientSyncData.elementAt(i);
			
			// A missing entry or unregistered client leaves that slot empty in the reply.
			if (cclient == null) cc = null;		
			else try 
			{				
				cc = s_reg.getClient(cclient.getClientId());
			}
			catch (EClientNotRegistered ex)
			{
				cc = null;
			}
			
			// if a client signals that it is disconnecting, ensure we disconnect
			if ((cclient != null) && (cc != null) && (cclient.getState() == 4))
			{
				internallyDisconnectChannelCC(cc);
			}			
			else if ((cclient != null) && (cc != null) && (cclient.getState() == 0))
			{
				// Resuming needs the context's prior security context for its parent id.
				if (cc.getCSC() == null)
				{
					throw new EAssertFailure("Attempting to resume a cc with no prior security context: " + cc);
				}
				
				csc = internallyResumeChannelCC(cc, cclient, cc.getCSC().getParentId());
				m_connection.setDeliveryStartedFromId(cclient.getClientId(), cclient.getDeliveryStarted());

				if (csc != null)
				{
					cbroker = new ConnectionSyncData(cclient.getChannel(), cclient.getClientId(), 
																0, false, csc, cclient.getAckMode());			

					// set the client id in the sync data to signal successful connection of this channel.
					brokerSyncData.setElementAt(cbroker, i);
				}		
			}
			else if ((cclient != null) && (cc != null) && (cc.isConnected()) && (cclient.getState() == 3))
			{
				if (cc.getCSC() == null)
				{
					throw new EAssertFailure("Attempting to resume a cc with no prior security context: " + cc);
				}
							
				// resume under the associated listener's critical connect region lock, if any
				Object criticalConnectRegionLock = null;
				
				// A state-3 resume runs under the critical connect region lock of the listener
				// owning the context's connection, when there is one, so it is serialised with
				// code holding that lock.
				AgentConnection associatedConnection = cc.getConnection();
				if (associatedConnection != null)
				{
					AgentListener associatedListener = associatedConnection.getAgentListener();
					if (associatedListener != null)
					{
						criticalConnectRegionLock = associatedListener.getCriticalConnectRegionLock();
					}
				}
				if (criticalConnectRegionLock != null)
				{
					synchronized (criticalConnectRegionLock)
					{
						csc = internallyResumeChannelCC(cc, cclient, cc.getCSC().getParentId());
					}
				}
				else
				{				
					csc = internallyResumeChannelCC(cc, cclient, cc.getCSC().getParentId());
				}
				m_connection.setDeliveryStartedFromId(cclient.getClientId(), cclient.getDeliveryStarted());

				if (csc != null)
				{
					cbroker = new ConnectionSyncData(cclient.getChannel(), cclient.getClientId(), 
																0, false, csc, cclient.getAckMode());			

					// set the client id in the sync data to signal successful connection of this channel.
					brokerSyncData.setElementAt(cbroker, i);
				}					
			}
		}
		
		// return the updated connection sync data mgram indicating any client refs that were newly connected
		IMgram returnSync = MgramFactory.getMgramFactory().buildConnectionSyncMgram( brokerSyncData );
		// send the mgram through rather than using the buffered mgram queue
		m_connection.getAgentSender().sendThrough( returnSync );
	}
	
	private ClientSecurityContext
	internallyResumeChannelCC(IClientContext cc, ConnectionSyncData csdClient, long parentID)
		throws InterruptedException
	{
		return internallyCompleteChannelCC (cc, csdClient, parentID, true);
	}
	
	/**
	 * Resumes or connects a channel for an existing context, taking the channel from the context
	 * or, when that is -1, from the sync data. Failures other than interruption are logged and
	 * yield null, which processConnectionSync treats as a failed channel; EConnectionNotResumable
	 * is logged only in debug mode.
	 */
	private ClientSecurityContext
	internallyCompleteChannelCC(IClientContext cc, ConnectionSyncData csdClient, long parentID, boolean resume)
		throws InterruptedException
	{
		ClientSecurityContext csc = null;
		int channel = cc.getChannel() == -1 ? csdClient.getChannel() : cc.getChannel();
		
		
		try
		{
			csc = newChannelConnection(channel, 
										  cc.getUid(), 
										  cc.getAppid(), 
									      parentID,
										  resume,
										  csdClient.getAckMode(),
										  -1);
		}	
		catch (InterruptedException ie)
		{
			throw ie;
		}		
		catch (EConnectionNotResumable ecnr)
		{
			// unexpected, as the resume is internal between peers; log and ignore
			if (DEBUG || DEBUG_UNEXPECTED)
			{
				BrokerComponent.getComponentContext ().logMessage (ecnr, 2);
			}
		}
		catch (Exception e)
		{
			BrokerComponent.getComponentContext().logMessage(e, 2);
		}
		return csc;
	}
	
	/**
	 * Prepares and performs a disconnect without flush after cancelling any resume timer; a client
	 * already unregistered at prepare time still goes through the timer cancel and disconnect.
	 */
	private void
	internallyDisconnectChannelCC(IClientContext cc)
	{
		try {
			s_reg.prepareDisconnect(cc.getId());
		} catch (EClientNotRegistered ex) {}

		// cancel any resume timers
		s_reg.cancelDisconnectTimer(cc);
		s_reg.disconnect(cc.getId(),false);
	}
	
	/**
	 * Adds a channel to this connection. It refuses a channel that already has a security context,
	 * and a uid/appid whose client id is bound to a different channel; the same client on the same
	 * channel passes. The channel gets its own pad keyed with the shared session key, a security
	 * context with the given parent id, and registration by connect or resume plus postConnect. If
	 * channel 0 lost its context meanwhile, the channel is torn down but its security context is
	 * still returned.
	 */
	public ClientSecurityContext
	newChannelConnection (
		int channel, 
		String uid,
		String appid, 
		long parentID,
		boolean resume,
		short ackMode,
		int dblimitExceptionHandling)
    throws EConnectFailure,
        EUserAlreadyConnected,
        EConnectionLimitExceeded,
        EClientNotRegistered,
        InterruptedException
	{
		if (m_connection.getSecurityContext (channel) != null)
		{
			Object [] obj = new Object[] { uid, appid };
			throw new EUserAlreadyConnected(
            	MessageFormat.format(prAccessor.getString("USER_ALREADY_CONNECTED"), obj) );
		}
	
		long clientId =
			AddrUtil.stringToClientId (
						uid,
						appid);
	
		int tmpChannel = m_connection.getChannel (
            clientId);
		if ((tmpChannel >= 0) && (tmpChannel != channel))
		{
			Object [] obj = new Object[] { uid, appid };
			throw new EUserAlreadyConnected(
            	MessageFormat.format(prAccessor.getString("USER_ALREADY_CONNECTED"), obj) );
		}
		
		// each channel gets its own independent message protection package
		AMPScratchPad sp = new AMPScratchPad();
 		// The new pad replaces any earlier pad in that slot.
 		m_scratchPads.setElementAt(sp, channel);
			
		if (Config.ENABLE_QOPSECURITY)
		{
			sp.m_mp.init(
				2,
				m_rawSessionKey);
		}
		
		// we need a client security context for secure client management
		ClientSecurityContext csc = new ClientSecurityContext(
			m_user,
			uid,appid,
			clientId,
			Config.ENABLE_SECURITY,
			Config.ENABLE_QOPSECURITY,
			m_rawMacKey,
			m_rawSessionKey,
			parentID);
		csc.setDirectedAddr (AddrUtil.directedAddr (clientId, 0, null));
		// default trailing segment name is reply.
		csc.setDirectedAddrString(SessionConfig.getDirectedSubject (
				      uid,
				      appid,
					  AgentRegistrar.getAgentRegistrar().getCollective(),
					  Config.BROKER_UID,
					  "reply"));
		csc.setFaultTolerant(m_connection.getFaultTolerant());
		csc.setClientIPAddress(m_connection.getHostIpAddrStr());
		if (csc.isFaultTolerant())
		{
			csc.setFaultTolerantReconnectTimeout(m_connection.getClientConnectParms().getFaultTolerantReconnectTimeout());
		}
		if (m_connection.getResumed())
		{
			m_connection.setLimitsChecked();
		}
		
		// so far, so good...
		m_connection.connectSuccess (channel, csc, clientId);
	
		// An interrupted or already-connected registration closes the new channel before
		// rethrowing.
		try {
			if (resume)
			{				
				s_reg.resume(clientId, m_connection, false, ackMode);
			}
			else
			{
				s_reg.connect(clientId, m_connection, null, false, ackMode);
			}
		} catch (InterruptedException e) {
			m_connection.close (channel);
			throw e;
		} catch (EUserAlreadyConnected e) {
			m_connection.close (channel);
			throw e;
		}
		
		s_reg.postConnect (clientId, channel);
		
		IClientContext cc;
		try  {
			cc = s_reg.getClient(clientId);
			// Values of -1 or below skip setDbOverflowChecks; internal resumes pass -1.
			if (dblimitExceptionHandling > -1)
			{
				cc.setDbOverflowChecks(dblimitExceptionHandling);
			}
			
			// enable credit reinstatement.
			if((cc.getPublishLimiter()!=null) && (cc.isInterbroker() || cc.isXOnce()))
			{
				cc.getPublishLimiter().setReinstateMinPublishPriority(true);
			}

			sp.setClientContext(cc);
		} catch (EClientNotRegistered e) {
			String messageFormat = prAccessor.getString("STR007");
			Object [] formatArgs = new Object[1];
			formatArgs[0] = m_connection.getSecurityContext(0).getUid();

			BrokerComponent.getComponentContext().logMessage (MessageFormat.format(messageFormat, formatArgs), 2);
			throw e;
		}
		
        // If conn 0 is not valid, then we bail on the corresponding connection.
    	IClientContext connectionCC = null;		
		// Checked and filled under this monitor, which fatalError also holds while it clears
		// slots.
		synchronized (this)
		{
		    connectionCC = (IClientContext)m_ccs.elementAt (0);

		    if (connectionCC == null)
		    {
				// connection not established anymore...
				fatalError (null, channel);
				return csc;			
	        }

	        m_ccs.setElementAt (
				cc,
	   			channel);
		}

		// if the appid signifies a queue resume, start it if start has been called.

		if( (appid.indexOf("$QR$") >= 0) && connectionCC.isStarted() )
		{
			// Appids containing "$QR$" start delivery at once if channel 0's client has already
			// been started.
			cc.startDelivery(null);
		}
				
		return csc;
	}

	public byte getClientSessionVer() {
		return m_clientSessionVer;
	}
	
	protected void setClientSessionVer(byte clientSessionVer) 
	{
		m_clientSessionVer = clientSessionVer;
	}
	
	protected void setClientMgramVer(byte clientMgramVer) 
	{
		// The new version takes effect at the next initializeConverter call.
		m_clientMgramVersion = clientMgramVer;
	}
	
	/**
	 * Handle mgrams that are not covered by a AgentListener class handlers.
	 * Subclasses override this method to handle additional mgram types.
	 *
	 * @return true if the mgram was handled
	 */
	protected boolean handleUnexpectedMgramType( IMgram m, int phase )
	{
		// The base accepts nothing, so any unlisted type makes the caller throw EUnexpectedMgram
		// or EAssertFailure.
		return false;
	}
	// returns the appid of the client on channel 0
	public String getChan0Appid()
	{
		// Null until connectLoop records the appid, or until the authenticated path reads it from
		// the security context for the capture filter.
		return m_chan0_appid;
	}	
	
	
		/**
	 * Returns the metrics list of this <code>Metrics</code>, which is an ArrayList of
	 * MetricsInfo objects detailing the information about every
	 * metric that this Metrics reports.
	 * @return The ArrayList containing information on each metric value that this
	 * class reports.
	 */
	public static List getMetricsInfo()
	{
		
		if ( Config.DEBUG )BrokerComponent.getComponentContext().logMessage( "AgentListener - getMetricsInfo ", 3 );		
		
		// Four descriptors, one per metric identity declared above, in the same order.
		ArrayList infos = new ArrayList();
		
		infos.add( MetricsFactory.createMetricInfo
				( BROKER_BYTES_RECEIVEDPERSECOND_METRIC,
						(short) 8,
						"Broker wide bytes received per second (includes internal/management messages).",
						null,
						false,
						true,
						true,
						true,
						"bytes per second") );

		infos.add( MetricsFactory.createMetricInfo
				( BROKER_MSGS_RECEIVEDPERSECOND_METRIC,
						(short) 8,
						"Application messages received per second (excludes internal/management messages).",
						null,
						false,
						true,
						true,
						true,
						"messages per second") );
		
		infos.add( MetricsFactory.createMetricInfo
				( BROKER_MSGS_RECEIVED_METRIC,
						(short) 0,
						"Application messages received since start/reset (excludes internal/management messages).",
						null, 
						false,
						true,
						false,
						false,
						"messages") );
		
		infos.add( MetricsFactory.createMetricInfo
				( BROKER_CONNECTIONS_REJECTEDPERMINUTE_METRIC,
						(short) 10,
						"Rejected connect attempts per minute.",
						null,
						false,
						true,
						true,
						false,
						"attempts per minute") );
		
		return infos;
	}
	
	/**
	 * Enables logging for the selected metrics.
	 */
	public static synchronized void enableMetrics( IMetricsRegistrar metricsRegistrar ,IMetricIdentity [] ids )
	{
		if ( Config.DEBUG )
		{
			String s;
			if (ids != null && ids.length != 0)
			{
				s = "";
				for (int i = 0; i < ids.length; i++)
				{
					s += "\n - " + ids[i];
				}
			}
			else
			{
				s = "NONE";
			}
			BrokerComponent.getComponentContext().logMessage( "AgentListener - enableMetrics : " + s, 3 );
		}
		
		m_metricsRegistrar = metricsRegistrar;
		
		// A statistic is created and registered only if it does not already exist, so enabling an
		// active metric again keeps the existing one. Ids matching none of the four are ignored.
		for ( int i = 0; i < ids.length; i++ )
		{
			if ( ids[i].equals(BROKER_BYTES_RECEIVEDPERSECOND_METRIC) && m_bytesReceivedPerSecond == null )
			{
				m_bytesReceivedPerSecond = StatisticsFactory.createStatistic( (short)2, true, null, (short)1 );
				metricsRegistrar.registerMetric( BROKER_BYTES_RECEIVEDPERSECOND_METRIC, m_bytesReceivedPerSecond );
			}

			if ( ids[i].equals(BROKER_MSGS_RECEIVEDPERSECOND_METRIC) && m_msgsReceivedPerSecond == null )
			{
				m_msgsReceivedPerSecond = StatisticsFactory.createStatistic( (short)2, true, null, (short)1 );
				metricsRegistrar.registerMetric( BROKER_MSGS_RECEIVEDPERSECOND_METRIC, m_msgsReceivedPerSecond );
			}
			
			if ( ids[i].equals(BROKER_MSGS_RECEIVED_METRIC) && m_msgsReceived == null )
			{
				m_msgsReceived = StatisticsFactory.createStatistic( (short)2, false, null, (short)0 );
				metricsRegistrar.registerMetric( BROKER_MSGS_RECEIVED_METRIC, m_msgsReceived );
			}

			if ( ids[i].equals(BROKER_CONNECTIONS_REJECTEDPERMINUTE_METRIC) && m_connRejectedPerMinute == null )
			{
				m_connRejectedPerMinute = StatisticsFactory.createStatistic( (short)2, true, null, (short)1 );
				metricsRegistrar.registerMetric( BROKER_CONNECTIONS_REJECTEDPERMINUTE_METRIC, m_connRejectedPerMinute );
			}
		}
		
		// The flags follow which statistics now exist: bytes from one, messages from either of
		// two.
		if (m_bytesReceivedPerSecond != null)
		{
			m_hasEnabledBytesMetrics	=	true;		
		}
		
		if ((m_msgsReceivedPerSecond != null) || (m_msgsReceived != null))
		{
			m_hasEnabledMsgsMetrics	=	true;		
		}
	}
	
	/**
	 * Disables logging for the selected metrics.
	 */
	public static synchronized void disableMetrics( IMetricsRegistrar metricsRegistrar, IMetricIdentity [] ids )
	{	
		if ( Config.DEBUG )
		{
			String s;
			if (ids != null && ids.length != 0)
			{
				s = "";
				for (int i = 0; i < ids.length; i++)
				{
					s += "\n - " + ids[i];
				}
			}
			else
			{
				s = "NONE";
			}
			BrokerComponent.getComponentContext().logMessage( "AgentListener - disabling metrics = " + s, 3 );
		}
		
		// Each matched id is unregistered and its statistic dropped; unknown ids are ignored.
		for ( int i = 0; i < ids.length; i++ )
		{
			
			if ( ids[i].equals(BROKER_BYTES_RECEIVEDPERSECOND_METRIC) )
			{
				metricsRegistrar.unregisterMetric( ids[i] );
				m_bytesReceivedPerSecond =	null;
			}
			
			if ( ids[i].equals(BROKER_MSGS_RECEIVEDPERSECOND_METRIC) )
			{
				metricsRegistrar.unregisterMetric( ids[i] );
				m_msgsReceivedPerSecond =	null;
			}
					
			if ( ids[i].equals(BROKER_MSGS_RECEIVED_METRIC) )
			{
				metricsRegistrar.unregisterMetric( ids[i] );
				m_msgsReceived =	null;
			}
					
			if ( ids[i].equals(BROKER_CONNECTIONS_REJECTEDPERMINUTE_METRIC) )
			{
				metricsRegistrar.unregisterMetric( ids[i] );
				m_connRejectedPerMinute =	null;
			}
					
		}
		
		if (m_bytesReceivedPerSecond == null)
		{
			m_hasEnabledBytesMetrics	=	false;		
		}
		
		// The message flag stays on while either message statistic remains; disabling only
		// messages-per-second keeps it on while the total is still registered.
		if ((m_msgsReceivedPerSecond == null) && (m_msgsReceived == null))
		{
			m_hasEnabledMsgsMetrics	=	false;		
		}
	}
	
	/**
	 * Increments the input stat by the input count if the stat exists ( standard usage pattern ) 
	 */
	private void updateStatistic( IStatistic statistic, long value)
	{
		// A disabled statistic arrives as null and is skipped.
		IStatistic s = statistic;
		if (s != null)
		{
			s.updateValue(value);			
		}
	}
	
    /**
     * Logs one message with the exception: acceptor name, peer IP, user and appid, with a note
     * naming whichever piece was null.
     */
    private void printDebuggingInfo(Exception e) 
	{
		final String NEWLINE = System.getProperty("line.separator");
	
        StringBuffer sb = new StringBuffer ("Unexpected exception:");

		if (m_connection != null)
		{
			ISocket socket = m_connection.getSocket();
			if (socket != null)
			{
				sb.append (NEWLINE).append ("...acceptor name: ").append (socket.getAcceptorName ());
				ProgressInetAddress inetAddress = socket.getInetAddress ();
				if (inetAddress != null)
				{
					sb.append (NEWLINE).append ("...IP causing exception: ").append (inetAddress.getHostAddress (true));
				}
				else
					sb.append (NEWLINE).append ("...IP is null");
			}
			else
				sb.append (NEWLINE).append ("...socket is null");
		}
		else
			sb.append (NEWLINE).append ("...connection is null");
		
		if (m_commonCsc != null)
		{
	        sb.append (NEWLINE).append ("...user name: ").append (m_commonCsc.getUid());
	        sb.append (NEWLINE).append ("...application ID: ").append (m_commonCsc.getAppid());
		}
		else
			sb.append (NEWLINE).append ("...client security context is null");
		
        sb.append (NEWLINE).append ("...trace follows...");

		BrokerComponent.getComponentContext().logMessage(sb.toString(), e, 2);
	}
    
    /*
	 * Dumps the in-queue mgram history and, if supported, requests a dump from the peer
	 */    
    private final void handleMgramCorruption(boolean requestPeerDump)
    {
		// Does nothing unless mgram history diagnostics are on. The peer is asked for its
		// out-queue dump only when requested, a connection exists and the session version is at
		// least 30; the request bypasses the queue, and a send failure is only logged.
		if (DIAG_MGRAM_HISTORY)
		{    
	    	dumpMgramHistory();
	    	
	    	if (requestPeerDump && (m_connection != null) && (m_clientSessionVer >= 30))
	    	{
	    		try
				{
	    			/* Request for out-queue dump from peer */
					m_connection.getAgentSender().sendThrough(
						MgramFactory.getMgramFactory().buildDiagnosticOpMgram((short)0, 0));
						
				}
				catch(IOException e)
				{
					BrokerComponent.getComponentContext().logMessage(e, 2);
				}
	    	}
		}
    }
    
    private final void dumpMgramHistory()
    {    	
		// The history comes from the outermost input stream, so it is written only when that
		// stream is dumpable; channel 0's security context is written first when present.
		if (m_is instanceof IDumpable)
		{
			StringBuffer buf = new StringBuffer();
			buf.append("Listener History Dump\n");
			AgentConnection c = m_connection;
			if (c != null)
			{
				ClientSecurityContext csc = c.getSecurityContext(0);
				if (csc != null)
				{
					csc.dump(buf);
				}
			}
			((IDumpable)m_is).dump(buf);
			
			BrokerComponent.getComponentContext().logMessage(buf.toString(), 1);
			
		}
		else if (m_cb != null)
		{
			// A capture buffer whose stream is not dumpable is reported.
			BrokerComponent.getComponentContext().logMessage("Listener input stream not dumpable: " + m_is, 2);
		}
    }
    
    private final void dumpSenderHistory()
    {    	
		if (DIAG_MGRAM_HISTORY)
		{
			Sender sender = m_connection.getSender();
			// Only an AgentSender keeps a history to dump.
			if (sender instanceof AgentSender)
			{
				((AgentSender)sender).dumpMgramHistory();
			}
		}
    }

	public ICompressionFactory getCompressionFactory() {
		// Null unless version negotiation accepted compression.
		return m_compressionFactory;
	}

}// AgentListener
