package progress.message.ft;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.BrokerStatus;
import progress.message.broker.Config;
import progress.message.broker.prAccessor;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EConnectFailure;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.EUserAlreadyConnected;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.VersionData;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.Label;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.SessionConfig;

/**
 * The ConnectionManager manages the replication connection between the local and
 * the peer broker over one or more ReplicationChannels. It drives the passive and
 * active connect/convert protocol and keeps track of the connection state.
 * <P>
 * A single conversion thread tries the valid channels in turn until a connection is
 * established, and then pings the connection periodically while it is alive.
 */
public final class ConnectionManager extends DebugObject implements Runnable, FailureDetectCallback  {
   

	/**
	 * Passive side runs DISCONNECTED, PASSIVE_CONNECT, PASSIVE_CONVERT, CONVERT_IN_PROGRESS,
	 * ACTIVE; active side runs DISCONNECTED, ACTIVE_CONNECT, ACTIVE. A failed attempt always
	 * returns to DISCONNECTED.
	 */
	static final int DISCONNECTED     = 0;
	static final int PASSIVE_CONNECT  = 1;
	static final int PASSIVE_CONVERT  = 2;
	static final int CONVERT_IN_PROGRESS = 3;

 
	static final int ACTIVE_CONNECT   = 4;
	static final int ACTIVE           = 5;
	
	/**
	 * Milliseconds slept between send attempts while the connection answers NEEDRETRY.
	 */
	final static int SEND_WAIT_TIME = 2000;

	/**
	 * Indexed by m_conversionState; must stay in the same order as the state values above.
	 */
	final static String[] state = {"DISCONNECTED", "PASSIVE_CONNECT", "PASSIVE_CONVERT", 
                                       "CONVERT_IN_PROGRESS", "ACTIVE_CONNECT", "ACTIVE"};
    /**
	 * Retry interval used while the failure detect timeout is pending.
	 */
	static final long STANDBY_FAILURE_DETECT_RETRY_INTERVAL = 1000L;
 
	/**
	 * Convert op that switches the initial passive connection to a replication channel.
	 */
	static final byte INIT_CONVERT = 1;
	/**
	 * Convert op that completes the conversion and activates the connection.
	 */    
	static final byte FINAL_CONVERT = 2;
	
	/**
	 * This op is used to create a new channel and switch it to active mode
	 */
	static final byte NEW_CHANNEL = 3;
	/**
	 * convertEvent hands every op from LAST_MESSAGE upward to the connection as a channel switch
	 * message, so new switch ops must stay at or above it.
	 */
	static final byte LAST_MESSAGE = 4;
	static final byte LAST_MESSAGE_REPLY = 5;
 
	static final byte FIRST_MESSAGE = 6;
	static final byte FIRST_MESSAGE_REPLY = 7;
	/**
	 * Source of the tokens handed out by the passive side to identify a conversion attempt.
	 */
	private static final Random s_random = new SecureRandom();

	/**
	 * generateToken overwrites this seed before returning, so neither this value nor the product
	 * below is ever handed out.
	 */
	private static long s_token = s_random.nextLong(); 

	static {
		s_token *= System.currentTimeMillis();
	}

	/**
	 * Returns a new random non-zero token.
	 */
	private static long generateToken() {
		synchronized(s_random){
			// Zero is reserved: passiveConvert returns 0 for a refusal, so a token is never 0.
			// Locking s_random keeps concurrent callers from interleaving writes to s_token.
			do {
			    s_token = s_random.nextLong();
			} 
			while (s_token == 0);
			return s_token;
		}
	}
	
	private final static long KNUTH = 2654435761L;	// 32 bit KNUTH multiplicative hash
   
   /**
    * the remote broker's clientId.
	 */
	private long m_remoteId;
   
	/**
    * clientId for connecting to remote broker.
	 */
	private long m_connectId;
	
	/**
	 * The conversion thread maintains the connection state.
	 * NULL if the conversion thread is not running.
	 */
	private Thread m_conversionThread;

	/**
	 * Token of the current passive conversion attempt.
	 */
	private long m_convertToken;

	/**
	 * The current replication connection and its session context.
	 */
	private ReplicationConnection m_connection = null;
	private ReplicationSessionContext m_sessionContext = null;
	/**
	 * Guards m_connection and m_sessionContext and wakes waiters on every change. Where both locks
	 * are held, this is taken before m_sessionContextLock.
	 */
	private Object m_sessionContextLock = new Object();

	/**
	 * Current connection state, one of DISCONNECTED .. ACTIVE.
	 */	
	private int m_conversionState;
   
   /**
    * Time at which the failure detect timeout expires, -1 if none is pending.
    */
   private long m_failureDetectTimeout = -1;
	/**
	 * Used to add and remove clients over the course of a conversion from passive to 
	 * active mode.   
	 */
	private AgentRegistrar m_reg = null;
	
	/**
	 * The ConnectionManager must communicate the events of new connections
	 * to the ReplicationManager.
	 */
	private ReplicationManager m_rm = null;
	/**
	 * The channel on which the current passive connect request arrived.
	 */
	private ReplicationChannel m_passiveConvertChannel = null;
	
	private boolean m_remoteAdminShutdown = false;
	
	ConnectionManager(ReplicationManager rm) throws Exception {
		super(DebugState.GLOBAL_DEBUG_ON ? "ConnectionManager" : null);
		m_rm = rm;
		m_reg = AgentRegistrar.getAgentRegistrar();
		// okToConvert accepts INIT_CONVERT only from a client with this id.
		m_connectId = AddrUtil.stringToClientId(Config.BROKER_NAME, "FailoverBroker connect");
		// install the configured failure detect callback, if any.
		try {
			if( Config.FT_FAILURE_DETECT_CALLBACK != null ) {
				this.setFailureDetectCallback((FailureDetectCallback)Class.forName(Config.FT_FAILURE_DETECT_CALLBACK).newInstance());
				
				if (DEBUG) debug("successfully installed FT_FAILURE_DETECT_CALLBACK " + Config.FT_FAILURE_DETECT_CALLBACK);
			}
		} catch( Exception ex ) {
			
			if (DEBUG)  ex.printStackTrace();
			
			// A callback class that cannot be loaded or instantiated is only logged; the broker
			// goes on without one, and isPeerAlive then answers false.
			Object[] params = { Config.FT_FAILURE_DETECT_CALLBACK};
			String msg = MessageFormat.format(prAccessor.getString("FAILURE_DETECT_CALLBACK_NOT_REGISTERED"), params);
			
			BrokerComponent.getComponentContext().logMessage(msg, 2);
		}
		// The convert handler is bound before the subscription starts, so a request delivered once
		// it starts already has a handler.
		prepareForPassiveConvert();
	}
	
	/**
	 * Registers the handler for convert requests and subscribes to them locally.
	 * 
	 * @throws EGeneralException
	 */
	private void prepareForPassiveConvert() throws EGeneralException {
		MessageHandler mh = new MessageHandler();
		mh.setName("FTConnectionManager msg handler");
		mh.bind(FailoverConfig.addPrefix("CONVERT"), new PassiveConvertHandler(this));
		m_reg.getAdminConnection().addMessageHandler(mh);
		Label local = new Label();
		local.setRouteLimit(1);
		m_reg.getAdminSession().submitSubscription(FailoverConfig.addPrefix("CONVERT"), local).start();
	}

	IMgram buildInitConvertRequest(int channel, long token) {
		// The data is the local app id code as 4 bytes; initConvert reads it back at body offset
		// 9.
		byte[] data = new byte[4];
		ArrayUtil.writeInt(data, 0, FailoverConfig.RM_APPID_SCODE);	
		return buildConvertRequest(channel, token, INIT_CONVERT, data);
		
	}
	IMgram buildFinalConvertRequest(int channel, long token) {		
		return buildConvertRequest(channel, token, FINAL_CONVERT, null);
	}
	IMgram buildNewChannelRequest(int channel, long token, long nounce) {
		// The nonce is the 8 data bytes after the 9-byte header.
		byte[] data = new byte[8];
		ArrayUtil.writeLong(data, 0, nounce);
		return buildConvertRequest(channel, token, NEW_CHANNEL, data);
	}
	/**
	 * Data: an int count, then one long per pending request, which must be Longs. E.g. 2 requests
	 * give 4 + 16 = 20 bytes.
	 */
	IMgram buildFirstMessageRequest(long token, Vector pendingRequests) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutput data = new DataOutputStream(bos);
		data.writeInt(pendingRequests.size());
		for (Iterator iter = pendingRequests.iterator(); iter.hasNext();) {
			data.writeLong(((Long)iter.next()).longValue());
		}
		bos.close();
		return buildConvertRequest(0, token, FIRST_MESSAGE, bos.toByteArray());		
	}
	
	/**
	 * Data: LMR as a long, an int count, then each DNR long. E.g. 3 entries give 8 + 4 + 24 = 36
	 * bytes.
	 */
	IMgram buildFirstMessageReply(long token, long LMR, long[] DNR) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutput data = new DataOutputStream(bos);
		data.writeLong(LMR);
		data.writeInt(DNR.length);
		for (int i=0;i<DNR.length;i++) {
			data.writeLong(DNR[i]);
		}
		bos.close();
		return buildConvertRequest(0, token, FIRST_MESSAGE_REPLY, bos.toByteArray());
	}
	IMgram buildLastMessageRequest(long token) {
		return buildConvertRequest(0, token, LAST_MESSAGE, null);		
	}
	IMgram buildLastMessageReply(long token) {
		return buildConvertRequest(0, token, LAST_MESSAGE_REPLY, null);		
	}
	private IMgram buildConvertRequest(int channel, long token, byte subType, byte[] data) {
		IMgram request = MgramFactory.getMgramFactory().createMgram(true);
		request.setType((byte) 22);
		request.setRequestReplySend();
		request.setChannel(channel);
		// body: token (8 bytes), sub type (1 byte), optional data
		byte[] body = new byte[9 + (data == null ? 0 : data.length)];
		// E.g. INIT_CONVERT with 4 data bytes gives a 13-byte body, an op without data 9 bytes;
		// convertEvent reads the token at 0 and the op at 8.
		ArrayUtil.writeLong(body, 0, token);
		body[8] = subType;
		if (data != null) {
			System.arraycopy(data, 0, body, 9, data.length);
		}
		request.setBody(body);
		return request;
	}

	ReplicationManager getReplicationManager() {
		return m_rm;
	}
   
   long getConnectID() {
		return m_connectId;
	}

	/**
	 * is the connection established?
	 * 
	 * @return
	 */
	synchronized boolean isActive() {
		return m_conversionState == ConnectionManager.ACTIVE;
	}

   /**
    * return the remote broker's clientId
	 * @return
	 */
	synchronized long getRemoteID() {
		return m_remoteId;
	}
	
	/**
	 * remember the remote broker's clientId.
	 * @param id
	 */
	synchronized void setRemoteID(long id) {
		m_remoteId = id;
		m_rm.setRemoteID(id);
	}
	
	void setSessionContext(ReplicationConnection conn) {
		synchronized (m_sessionContextLock) {
			// Waiters blocked in acquireSessionContext(true) are released once a connection's
			// context is set.
			m_sessionContext = conn.getSessionContext();
			m_sessionContextLock.notifyAll();
		}
	}
	
	void resetSessionContext() {
		synchronized (m_sessionContextLock) {
			// The connection goes too, so getConnection returns null after any reset.
			m_connection = null;
			m_sessionContext = null;
			m_sessionContextLock.notifyAll();
		}
	}

	ReplicationSessionContext acquireSessionContext() {
		ReplicationSessionContext ctx = null;
		
		// With wait false nothing blocks; the catch exists only because the method declares
		// InterruptedException.
		try {
			ctx = acquireSessionContext(false);
		}
		catch (InterruptedException ex) {
		}
		
		return ctx;
	}
	
	/**
	 * 
	 * @param wait
	 * @return
	 * @throws InterruptedException
	 */
	ReplicationSessionContext acquireSessionContext(boolean wait) throws InterruptedException {
		// Read without the lock: may be null or replaced right after.
		if (!wait) {
			return m_sessionContext;
		}
		synchronized(m_sessionContextLock) {
			// Loops because a wake-up may come from a reset that leaves the context null.
			while (m_sessionContext == null) {
				try {
					if (DEBUG) debug(Thread.currentThread() + ": session context not available, waiting...");
					m_sessionContextLock.wait();
				}
				catch (InterruptedException ex) {
					if (DEBUG) debug(Thread.currentThread() + ": interrupted, connection state = " + state[m_conversionState]);
					throw ex;
				}
			}
			return m_sessionContext;
		}
	}
	
	/**
	 * A context counts only while it is the current one and the broker is not shutting down; one
	 * from a reset or replaced session fails the identity check.
	 */
	boolean validateSessionContext(ReplicationSessionContext ctx) {
		if (ctx == null) {
			return false;
		}
		
		if (Broker.isInShutdown()) {
			return false;
		}
		
		synchronized (m_sessionContextLock) {
			if (ctx == m_sessionContext) {
				return true;
			}
			
			return false;
		}
	}
	
	/**
	 * Handles a socket accepted for the given channel.
	 * @param socket
	 * @param channelName
	 * @throws IOException
	 */
	void handleSocket(ISocket socket, String channelName) throws IOException {
		if (DEBUG) debug("handleSocket() - new socket connection accepted, channel = " + channelName);
		// The transport handshake comes before any check, even for a socket that is closed right
		// after.
		socket.startTransportHandshake();
		ReplicationChannel channel = ReplicationChannel.getChannel(channelName);
		if (channel == null || !channel.isValid()) {
			if (DEBUG) debug("handleSocket() - closing accepted socket, channel " + channelName + " invalid.");
			socket.close();
			return;
		}
		if (channel.isConnected()) {
			// looks like we still have a active connection to this peer, discard the new connection.
			if (DEBUG) debug("handleSocket() - channel " + channelName + " is active - closing accepted socket and ping the channel.");
			// When the old connection does not answer and the channel can be reset, the disconnect
			// is reported and, while a connection remains, the channel reconnects on its own
			// thread. The new socket is closed either way.
			if (!channel.pingIfAlive(ReplicationConnection.s_heartbeat) &&
			    channel.reset() && !m_rm.isShuttingDown()) {
				m_rm.onDisconnect(channel);
				if (getConnection() != null) channel.startConnectThread();
			}
			socket.close();
			return;
		}
		// The state checked here cannot change before the socket is handed on.
		synchronized(this) {	
			// Already ACTIVE: the socket joins the existing session as another channel.
			if (m_conversionState == ACTIVE) {
				if (DEBUG) debug("handleSocket() - activate channel " + channelName + " with current session context.");
				channel.passiveConnect(socket, ProgressSecureRandom.theSecureRandom().nextLong(), 
						acquireSessionContext());
				return;
			}
			if (m_passiveConvertChannel == null) {
				// Its the first connect request, use this channel as the passive convert
			    // channel.
				m_passiveConvertChannel = channel;
				// Simply wait for connection initiation through the handler.
				new AgentConnection(socket, ProgressSecureRandom.theSecureRandom().nextLong()).startListener();
				if (DEBUG) debug("handleSocket() - starting listener ");
				return;
			}
			// a conversion is already in progress, wait until it succeeds or fails.
			while (m_conversionState != ACTIVE && m_conversionState != DISCONNECTED) {
				if (DEBUG)  debug("handleSocket() - conversion already in progress w/ channel "
						+ m_passiveConvertChannel.getName() +
						", wait until the previous attempt to succeed or fail.");
				try {
					wait();
				} catch (InterruptedException ex) {
					// Interrupted while waiting: only the socket is dropped; the state is left
					// alone.
					socket.close();
					return;
				}
			}
			// The wait above ends on the notifyAll in activateInternal, abortConvert,
			// disconnectInternal or convert. After a failed attempt this channel claims the
			// passive conversion and starts over.
			if (m_conversionState == DISCONNECTED) {
				m_passiveConvertChannel = channel;
				new AgentConnection(socket, ProgressSecureRandom.theSecureRandom().nextLong()).startListener();
				return;
			}
			// the conversion succeeded; drop the new socket if this channel got connected meanwhile.
			if (channel.isConnected()) {
				if (DEBUG) debug("handleSocket() - closing accepted socket and the newly converted channel, channel "
						+ channelName + " still active.");
				socket.close();
				channel.close();
				return;
			}
			
			channel.passiveConnect(socket, ProgressSecureRandom.theSecureRandom().nextLong(), 
					acquireSessionContext());
		}
	}
	

	/**
	 * Moves the state from DISCONNECTED to PASSIVE_CONNECT; the request is refused
	 * if the passive convert channel is invalid or the state is not DISCONNECTED.
	 * @throws EConnectFailure
	 */
	synchronized void passiveConnect() throws EConnectFailure {
		// m_passiveConvertChannel must be set, as handleSocket does before starting the listener.
		// It is cleared on every refusal so the next socket can claim it.
		if (!m_passiveConvertChannel.isValid()) {
			if (DEBUG)  debug("rejected passive connect, state is " +  state[m_conversionState]);
			m_passiveConvertChannel = null;
			throw new EConnectFailure(179, SessionConfig.IB_CONNECT_REFUSED);
		}
		if (m_conversionState != DISCONNECTED) {
			if (DEBUG)  debug("rejected passive connect, state is " +  state[m_conversionState]);
			m_passiveConvertChannel = null;
			throw new EUserAlreadyConnected(toString());
		}
		m_conversionState = PASSIVE_CONNECT;
		if (DEBUG)  debug("state changed to PASSIVE_CONNECT by thread " +  Thread.currentThread());
	}
	
	/**
	 * Attempt to put the new connection into passive convert mode
	 * @return the convert token, or 0 if rejected
	 */
	synchronized long passiveConvert() {
		// Repeating the call in PASSIVE_CONVERT issues a new token, so the earlier one stops
		// matching.
		if (m_passiveConvertChannel.isValid() &&
		    (m_conversionState == PASSIVE_CONNECT || m_conversionState == PASSIVE_CONVERT)) {
			long token = 0;
			while ((token = generateToken()) == 0) {
			}
			m_convertToken  = token;
			m_conversionState = PASSIVE_CONVERT;
			if (DEBUG) 
				debug("state changed to PASSIVE_CONVERT by thread "+ Thread.currentThread() + ", returning token " + token);
			return token;
		}
		if (DEBUG)  debug("attempted passive convert rejected, thread " + Thread.currentThread());
		return 0;		
	}
	
	/**
	 * Only the current token on a valid channel passes: INIT_CONVERT from the connect id in
	 * PASSIVE_CONVERT, FINAL_CONVERT from the peer's id, set by initConvert, in
	 * CONVERT_IN_PROGRESS. Any other token, sender or order returns false.
	 */
	synchronized boolean okToConvert(long token, byte op, long cid) {
		boolean ok = false;
		if (m_passiveConvertChannel != null && m_passiveConvertChannel.isValid() && token == m_convertToken) {
			if (op == INIT_CONVERT && m_conversionState == PASSIVE_CONVERT && cid == m_connectId) {
				ok = true;
			}
			else if (op == FINAL_CONVERT && m_conversionState == CONVERT_IN_PROGRESS && cid == m_remoteId){
				ok = true;
			}
		}
		if (DEBUG && !ok) {
			debug("okToConvert() returned false to thread " + Thread.currentThread() + ", state = " + 
					state[m_conversionState] + ", requested op = " + (op == INIT_CONVERT ? "INIT_CONVERT" :
						"FINAL_CONVERT") + ", received token = " + token + " and expected token = " + m_convertToken);
		}
		return ok;
	}
	
	/**
	 * Called when the passive side receives a convert request
	 * @param m
	 * @throws EUnexpectedMgram
	 * @throws EGeneralException
	 * @throws IOException
	 */
	void convertEvent(AgentConnection conn, IMgram m) throws EUnexpectedMgram, EGeneralException, IOException {
		byte op = -1;
		long token = -1;
		
		byte[] body;
		// Token at offset 0, op at offset 8; a body too short for them is rejected as unexpected.
		try {
			body = m.getRawBody();
			token = ArrayUtil.readLong(body, 0);
			op = body[8];
		} catch (IndexOutOfBoundsException e) {
			if (DEBUG) debug("invalid convert request." );
			throw new EUnexpectedMgram(m);			
		}
		// Channel switch ops skip the token check and are dropped when there is no connection.
		if (op >= LAST_MESSAGE) {
			synchronized (this) {
				if (m_connection != null) {
					m_connection.handleChannelSwitch(conn, op, m);
				}
			}
			return;
		}

		long cid = conn.getSecurityContext(m.getChannel()).getClientId();			
		if (!okToConvert(token, op, cid)) {
			throw new EUnexpectedMgram(m);
		}
		if (DEBUG) debug("starting " + (op == INIT_CONVERT ? "initial passive convert" : "final passive convert") );
		if (op == INIT_CONVERT) {
			initConvert(conn, m);
		}
		else if (op == FINAL_CONVERT){
			finalConvert();
		}
	}
	
	/**
	 * Codes other than the primary and backup ones give a null role, which this method does not
	 * reject. Both brokers having the same role is an assertion failure. The peer's client id
	 * comes from the broker name and that role.
	 */
	String setRemoteAppID(int appid) {
		String remoteAppid = null;
		if (appid == FailoverConfig.RM_PRIMARY_APPID_SCODE)
			remoteAppid = "PRIMARY";
		else if (appid == FailoverConfig.RM_BACKUP_APPID_SCODE) 
			remoteAppid = "BACKUP";
		if (DEBUG) debug("remote appid = " + remoteAppid);
		if (FailoverConfig.RM_APPID.equals(remoteAppid)) {
			throw new EAssertFailure("remote and local broker were both configured as " + remoteAppid);
		}
		setRemoteID(AddrUtil.stringToClientId(Config.BROKER_NAME,remoteAppid));				
		return remoteAppid;
	}
	
	public ReplicationConnection getConnection() {
        ReplicationConnection m_connection;

		// Read under m_sessionContextLock, the lock that guards the field.
		synchronized (m_sessionContextLock) {
			m_connection = this.m_connection;
		}
		return m_connection;
	}
	
	/**
	 * Moves the socket of the old agent connection to the passive convert channel
	 * and registers the replication connection in place of the old client.
	 * 
	 * @param m
	 */
	private void initConvert(AgentConnection old_con, IMgram m) {
		// The state moves on before anything else, so a repeated INIT_CONVERT now fails
		// okToConvert.
		m_conversionState = CONVERT_IN_PROGRESS;
		if (DEBUG)  debug("state changed to CONVERT_IN_PROGRESS by thread " + Thread.currentThread());
		byte[] body = m.getRawBody();
		// App id code at offset 9, as written by buildInitConvertRequest.
		int appid = ArrayUtil.readInt(body, 9);
		String remoteAppid = setRemoteAppID(appid);
		long old_cid = old_con.getSecurityContext(m.getChannel()).getClientId();
		
		ClientSecurityContext csc = (ClientSecurityContext) old_con.getSecurityContext(m.getChannel()).clone();
		csc.setAppid(remoteAppid);
		ReplicationSessionContext sc = new ReplicationSessionContext(m_convertToken, old_con.getAgentListener().getClientSessionVer(),
                csc, old_con.getPartnerProductVersion());
    	// The convert channel takes over the old connection's socket; if that fails, the
    	// conversion is aborted and the old connection closed.
    	boolean ok = m_passiveConvertChannel.connect(old_con.getSocket(), old_con.getSocketId(), sc, true);
    	
		if( !ok ) {
			if (DEBUG)  debug("passive convert failed to activate the channel, channel = " + m_passiveConvertChannel.getName());
			abortConvert();
			old_con.close();
			return;
		}

		// Done while the old listener still exists, before its client is disconnected.
		m_passiveConvertChannel.getAgentListener().copyInputStreams(old_con.getAgentListener());
		
		try {
			if (DEBUG) 
				debug("passive convert returning FT_CONVERT mgram to pause the peer broker's listener, channel = " + 
						m_passiveConvertChannel.getName());
			// Order: reply through the old client, disconnect it, then register the peer under its
			// remote id with the new connection.
			m_reg.getClient(old_cid).sendThrough(m);
			if (DEBUG) 
				debug("passive convert returned FT_CONVERT mgram to pause the peer broker's listener, channel = " + 
						m_passiveConvertChannel.getName());
			
			m_reg.prepareDisconnect(old_cid, 5);
			m_reg.disconnect(old_cid, true);
			
			try {
				m_reg.connect(getRemoteID(), getConnection(), false);
			} catch (InterruptedException e) {
				// If there's been an interrupt, throw an internal error.
				// But *don't* throw this if we're in shutdown.
				if (!Broker.exiting) {
					throw new EInterrupted();
				}
			}
		}
		catch (Exception e) {
			if (DEBUG) {
				debug("passive convert failed, channel = " + m_passiveConvertChannel.getName() + " : " + e);
				e.printStackTrace();
			}
			abortConvert();
			old_con.close();
			ReplicationConnection connection = getConnection();
            if (connection != null) {
                connection.close();
            }
			// ThreadDeath ends the old listener thread that delivered the request, on failure as
			// on success.
			throw new ThreadDeath();
		}
		if (DEBUG) debug("passive convert starting new listener " + m_passiveConvertChannel);
		m_passiveConvertChannel.startListener();
		// the old listener thread ends here.
		if (DEBUG) debug("passive convert stopping old listener " + Thread.currentThread());
		throw new ThreadDeath();
	}
	
	/**
	 * activate the connection and start the post-connect processing
	 */
	private void finalConvert() {
		try {
			// activate comes first: it starts m_connection, which postConnect then hands to the
			// replication manager.
			activate();
			postConnect();
		}
		catch (Exception e) {
			if (DEBUG) {
				debug("unable to start new sender: " + e);
				e.printStackTrace();
			}
			abortConvert();
			throw new ThreadDeath();
		}
	}
	
	void logConnect(ReplicationChannel channel) {
        String entry = "";
        VersionData remoteVersion = channel.getSessionContext().getPartnerProductVersion();
        // The peer's release is added to the log entry only when it differs from the local one.
        if (!SessionConfig.getCurrentVersionData().equals(remoteVersion)) {
            entry = " (" + VersionData.getReleaseAndBuildString(remoteVersion, "Release Pre-8.0") + ")" ;
        }
        Object[] params = {Config.PRIMARY ? "BACKUP" : "PRIMARY", entry, channel.getName(), channel.getRemoteURL()} ;
        
        String msg = MessageFormat.format(prAccessor.getString("CONNECTED_TO_PEER"), params); 
        BrokerComponent.getComponentContext().logMessage(msg, 3);
    }
	
	void logDisconnect(ReplicationChannel channel) {
        Object[] params = {Config.PRIMARY ? "BACKUP" : "PRIMARY", channel.getName(), channel.getRemoteURL()} ;
        
        String msg = MessageFormat.format(prAccessor.getString("DISCONNECTED_FROM_PEER"), params); 
        BrokerComponent.getComponentContext().logMessage(msg, 2);
    }
	
	/**
	 * Makes the connection ACTIVE; only valid in the CONVERT_IN_PROGRESS or ACTIVE_CONNECT state.
	 * 			  
	 * @throws EGeneralException
	 */
	synchronized void activate() throws EGeneralException, IOException {
		if (m_conversionState != CONVERT_IN_PROGRESS && m_conversionState != ACTIVE_CONNECT) {
			throw new EAssertFailure("Invalid state for activate: " + this + ", " +  state[m_conversionState]);			
		}
		activateInternal(false);
	}
	
	private synchronized void activateInternal(boolean resume) throws EGeneralException, IOException {
		if (DEBUG)  debug("activate() - changing connection state to ACTIVE by " +  Thread.currentThread());
		// A live connection ends a pending conversion, the admin flags and any failure detect
		// timeout.
		m_conversionState = ACTIVE;
		m_passiveConvertChannel = null;
		m_remoteAdminDisconnected = false;
		m_remoteAdminShutdown = false;
		m_failureDetectTimeout = -1;
	
		// Wakes handleSocket and convert waiting on this and waitForRetry waiting on
		// m_waitForRetry.
		notifyAll();
		synchronized (m_waitForRetry) {
			m_waitForRetry.notifyAll();
		}

		// Started before its session context is published, so the channels started next join a
		// running connection.
		m_connection.start();
		
		// Connect "other channels" through this connection.
		if (DEBUG)  debug("activate() - connecting the remaining channels w/ the newly established session context." );
		setSessionContext(m_connection);
		ReplicationChannel.startChannels();
	}

	/**
	 * Informs the ReplicationManager to start the post-connect processing.
	 *  
	 * @throws EGeneralException
	 */
	synchronized void postConnect() throws EGeneralException {
		
		if (DEBUG)  debug("inform RM to start post-connect processing including the role resolution.");
		m_rm.postConnect(m_connection);
	}
		
	void newChannel(ReplicationChannel channel) throws IOException, InterruptedException {
		if (DEBUG)  debug("channel " + channel.getName() + "connected, conversion state = " +  state[m_conversionState]);
		
		BrokerManagementNotificationsHelper.sendReplicateConnectionConnectNotification(channel.getName(), 
                channel.getPrimaryAddr(), channel.getPrimaryPort(), channel.getBackupAddr(), 
                channel.getBackupPort(), channel.getWeight()) ;
		
		logConnect(channel);
		
		boolean resumed;
		
		synchronized (m_sessionContextLock) {
			// The first channel creates the connection; later ones join it, and when that resumes
			// replication the standby timer is cancelled.
			if (m_connection == null) {
				if (DEBUG)  debug("creating a new connection with channel " + channel);
				m_connection = new ReplicationConnection(channel, this);
			}
			else {
				resumed = m_connection.onNewChannel(channel);
				if (resumed) {
					stopStandbyConnectionPinger();
					m_rm.onReplicationResume();
				}
				if (DEBUG)  debug("adding new channel " + channel + (resumed ? ", replication resumed" : ""));
			}
		}
	}
	
	/**
	 * a channel got disconnected; returns whether replication is still active
	 */
	synchronized boolean disconnect(ReplicationChannel channel) {
		if (DEBUG)  debug("channel " + channel.getName() + " disconnecting, connect state = " +  state[m_conversionState]);
		
		BrokerManagementNotificationsHelper.sendReplicateConnectionDisconnectNotification(channel.getName(), 
                channel.getPrimaryAddr(), channel.getPrimaryPort(), channel.getBackupAddr(), channel.getBackupPort(), 
                channel.getWeight()) ;

		
		logDisconnect(channel);
		boolean replicating = false;
		ReplicationConnection disconnectedConnection = null;

		// spend as little time as possible in this "synchronized" block.
		synchronized (m_sessionContextLock) {
			if (m_connection == null) {
				return false;
			}
			// An invalid or administratively shut down channel counts as an administrative
			// disconnect, which rules out the standby timer and the failure detect timeout.
			if (!channel.isValid() || channel.isAdminShutdown()) {
				m_remoteAdminDisconnected = true;
			}
			// True when the last channel went; the connection is then torn down below, outside
			// m_sessionContextLock.
			if (m_connection.onDisconnect(channel)) {
				// no more active channel
				replicating = false;
				disconnectedConnection = m_connection;
			}
			else {
				replicating = m_connection.isActive();
				if (!replicating) {
					// Only a STANDBY broker with channels left but no replication starts the
					// timer.
					if (m_rm.getBrokerState() == BrokerStatus.STANDBY) {
						// We still have a connection but are not replicating.  Determine whether we should
						// start the timer.
						if (!isRemoteAdminShutdown() && !isRemoteAdminDisconnected()) {
							startStandbyConnectionPinger();							
						}
					}
				}
			}
		}
		
		// Unregistering and disconnectInternal run after the session lock is released.
		if (!replicating && disconnectedConnection != null) {
			disconnectedConnection.unregisterCC();
			disconnectInternal();
		}

		return replicating;
	}

	/**
	 * The current timer thread; stopStandbyConnectionPinger clears or replaces it, and the timer
	 * compares it with itself when interrupted.
	 */
	Thread m_standbyPinger = null;
	private void startStandbyConnectionPinger() {
		// After the delay, move the broker to WAITING if there are still active channels.
		Runnable runner = new Runnable() {
			// 60000 ms, one minute, before a STANDBY broker moves to WAITING.
			long timer = 60000L;
			long stopTime = System.currentTimeMillis()+timer;			
			public void run() {
				try {
					if (DEBUG) debug("replication stopped, waiting " + timer + " ms before transitioning from " + BrokerStatus.State[m_rm.getBrokerState()] + " to WAITING");
					Thread.sleep(timer);
					// After the delay the broker moves to WAITING only if channels are still
					// active.
					if (ReplicationChannel.getActiveChannelCount() > 0) {
						if (DEBUG) debug("replication stopped, transitioning from " + BrokerStatus.State[m_rm.getBrokerState()] + " to WAITING, active channel count = " + ReplicationChannel.getActiveChannelCount());
						m_rm.setBrokerState(BrokerStatus.WAITING);
               }
				} catch (InterruptedException e) {
					// cancelled by stopStandbyConnectionPinger().
					if(Thread.currentThread() != m_standbyPinger){
						if (DEBUG) debug("timer for transitioning broker from STANDBY to WAITING canceled, active channel count = " + ReplicationChannel.getActiveChannelCount());
						return;
					}
				}					
			}
		};
		// Any earlier timer is interrupted first, so at most one runs.
		stopStandbyConnectionPinger();
		m_standbyPinger = new Thread(runner);
		m_standbyPinger.setDaemon(true);
		m_standbyPinger.start();
	}
	private void stopStandbyConnectionPinger() {
		// Cleared before interrupting so the interrupted thread finds it is no longer the current
		// timer.
		Thread t = m_standbyPinger;
		m_standbyPinger = null;		
		if (t != null) {
			t.interrupt();
		}
	}		

	private synchronized void disconnectInternal() {
		if (DEBUG) debug("disconnecting the replication connection...");
		
		stopStandbyConnectionPinger();
		m_failureDetectTimeout = -1;

		// a standby broker starts the failure detect timeout unless the peer was shut down
		// or disconnected administratively.
		if (m_rm.getBrokerState() == BrokerStatus.STANDBY &&
		    !isRemoteAdminShutdown() && !isRemoteAdminDisconnected()) {
			// E.g. a timeout of 30000 set at time T ends at T + 30000; until then convert retries
			// at most every STANDBY_FAILURE_DETECT_RETRY_INTERVAL ms.
			m_failureDetectTimeout = System.currentTimeMillis() + Config.FT_FAILURE_DETECT_TIMEOUT;
		}

		m_conversionState = DISCONNECTED;
		resetSessionContext();
		
		notifyAll();
	}

	synchronized void newChannelWeight(ReplicationChannel channel) {
		if (DEBUG)  debug("channel " + channel + ", new weight = " + channel.getWeight());
		synchronized (m_sessionContextLock) {
			if (m_connection != null) {
				int ret = m_connection.onWeightChange(channel);
				// Negative: the last active channel stopped replicating; positive: replication
				// resumed; zero: no change.
				if (ret < 0) {
					if (DEBUG) debug("replication ceased due to weight change on the last active channel - " + channel.getName());
					// Counted as an administrative disconnect, so no failure detect timeout or
					// standby timer follows.
					m_remoteAdminDisconnected = true;
					m_rm.onReplicationStop();
				}
				else if (ret > 0) {
					if (DEBUG)  debug("replication resumes due to weight change on channel " + channel.getName());
					stopStandbyConnectionPinger();
					m_rm.onReplicationResume();
				}
			}
		}
	}
	
	
	/**
	 * Aborts the current conversion: the state returns to DISCONNECTED and the
	 * session context is reset.
	 */
	synchronized void abortConvert() {
		if (DEBUG)  debug("abortConvert() - state changed to DISCONNECTED by thread " + Thread.currentThread() + " old state= " + state[m_conversionState]);
		m_passiveConvertChannel = null;
		m_conversionState = DISCONNECTED;
		resetSessionContext();
		notifyAll();
	}
	
	/**
	 *	abort the connect protocol only if it was in the "PASSIVE_CONNECT" or "PASSIVE_CONVERT" state.
	 */
	synchronized void abortConnect() {
		// A conversion past PASSIVE_CONVERT is left to finish or fail on its own.
		if (m_conversionState == PASSIVE_CONNECT || m_conversionState == PASSIVE_CONVERT) {
			abortConvert();
		}
	}
	
	void setRemoteBrokerState(boolean isPeerActive, int peerRecoveredState, boolean peerHasClientConnected) {
		m_rm.setRemoteBrokerState(isPeerActive, peerRecoveredState, peerHasClientConnected);
	}
	

	void start() {
		// Only one conversion thread; further calls do nothing while it is set.
		if (m_conversionThread != null) {
			return;
		}
		if (DEBUG) {
			debug("FT_FAILURE_DETECT_TIMEOUT = " + Config.FT_FAILURE_DETECT_TIMEOUT);
			debug("FT_PING_INTERVAL = " + Config.FT_PING_INTERVAL);
			debug("FT_RETRY_INTERVAL = " + Config.FT_RETRY_INTERVAL);
			debug("FT_FAILURE_DETECT_CALLBACK = " + Config.FT_FAILURE_DETECT_CALLBACK);
		}
		m_conversionThread = new Thread(this, getClass().getName());
		m_conversionThread.setDaemon(true);
		m_conversionThread.start();		
	}
		
	void shutdown() {
		// The conversion thread stops first so it does not reconnect while the channels shut down.
		stopConversionThread();
		synchronized (m_sessionContextLock) {
			if (m_connection != null) {
				m_connection.stopChannelSwitchHandler();
			}
		}
		ReplicationChannel.shutdownChannels();
	}
	
	void stopConversionThread() {
		if (m_conversionThread == null) {
			return;
		}
		if (DEBUG) debug("stopConversionThread: Stopping conversion thread... " + Thread.currentThread().getName());
		Thread t = m_conversionThread;
		// Cleared before interrupting: the loops compare this field with the current thread, and
		// run tells a stop from a stray interrupt by it.
		m_conversionThread = null;
		t.interrupt();
	}
	
	/**
	 * Optional callback asked whether the peer is alive once the failure detect timeout expired.
	 */
	private FailureDetectCallback m_failureDetectCallback = null;

	/**
	 * Set when a channel was disconnected administratively or became invalid; no failure
	 * detect timeout is started in this case.
	 */
	private boolean m_remoteAdminDisconnected = false;
   
   public void setFailureDetectCallback(FailureDetectCallback d) {
		m_failureDetectCallback = d;
	}
	
	public boolean isPeerAlive() {
		if (DEBUG) debug("isPeerAlive(): last active removed = " + m_remoteAdminDisconnected + ", active channel count = " + ReplicationChannel.getActiveChannelCount() +
				", callback = " + (m_failureDetectCallback == null ? "null" : m_failureDetectCallback.getClass().getName()));
		// Without a callback the peer counts as dead.
		if (m_failureDetectCallback == null ) {
			return false;
		}
		return m_failureDetectCallback.isPeerAlive();
	}
	
	void setRemoteAdminShutdown() {
		if (DEBUG) debug("peer was being shut down administratively...");
		m_remoteAdminShutdown = true;
	}
	
	boolean isRemoteAdminShutdown() {
		return m_remoteAdminShutdown;
	}
	
	boolean isRemoteAdminDisconnected() {
		return m_remoteAdminDisconnected;
	}


	/**
	 * Set when a channel becomes available so waitForRetry returns at once instead of sleeping;
	 * every read of the channels clears it.
	 */
	private boolean m_newChannelAvailable = false;
	private Object m_waitForRetry = new Object();
	void newChannelAvailable() {
		synchronized(m_waitForRetry) {
			m_newChannelAvailable = true;
			m_waitForRetry.notifyAll();
		}
	}
	ReplicationChannel[] waitForRetry(long interval, int count) throws InterruptedException {
		synchronized(m_waitForRetry){
			// A channel added since the last read skips the wait, the notification and the log
			// entry.
			if (m_newChannelAvailable) {
				m_newChannelAvailable = false;
				return ReplicationChannel.getChannels();
            }

        // The interval is reported in whole seconds, e.g. 5000 ms as 5.
        BrokerManagementNotificationsHelper.sendReplicationConnectionRetryNotification(Config.PRIMARY ? "PRIMARY" : "BACKUP", count, (int)(interval / 1000)) ;
        
        Object[] params = { String.valueOf(interval) };
        String msg = MessageFormat.format(prAccessor.getString("REPLICATION_CONNECT_ATTEMPT_FAILED"), params);
        
        BrokerComponent.getComponentContext().logMessage(msg, 2);

        // Ends early on newChannelAvailable or on activation.
        m_waitForRetry.wait(interval);
	        m_newChannelAvailable = false;
			return ReplicationChannel.getChannels();
		}
	}

	private ReplicationChannel[] getChannels() {
		synchronized (m_waitForRetry) {
			m_newChannelAvailable  = false;
			return ReplicationChannel.getChannels();
		}
	}
	
	/**
	 * Tries the valid channels in turn until a connection is established or the
	 * conversion thread is stopped.
	 */
	private void convert() throws InterruptedException {
		BrokerComponent.getComponentContext().logMessage(prAccessor.getString("REPLICATION_CONNECT_ATTEMPT_START"), 3);
			
        long retryInterval = Config.FT_RETRY_INTERVAL;
        // While a failure detect timeout is pending, retries are at most 1 s apart, e.g.
        // FT_RETRY_INTERVAL 30000 gives 1000.
        if (m_failureDetectTimeout > System.currentTimeMillis()) {
            retryInterval = Math.min(Config.FT_RETRY_INTERVAL, STANDBY_FAILURE_DETECT_RETRY_INTERVAL);
        }
        
        ReplicationChannel[] channels = getChannels();
        
        int index = 0;
        ReplicationChannel channel;
        
        if (DEBUG) {
        	debug("connecting all replication channels, # of channels = " + (channels != null ? channels.length : 0) + 
        			", retry interval = " + retryInterval + ", failure detect timeout = " + m_failureDetectTimeout +
        			", current time = " + System.currentTimeMillis());
        }
        
        while (Thread.currentThread() == m_conversionThread) {
            
            // Every channel tried, or none known: deal with the failure detect timeout, then wait
            // before the next round.
            if (channels == null || index == channels.length) {
               if (m_failureDetectTimeout > 0) {
                  long timeLeft = m_failureDetectTimeout - System.currentTimeMillis();

                  if (timeLeft <= 0) {
                     // time out already expired.
                     if (DEBUG) debug("failure detect timeout expired at " + m_failureDetectTimeout + ", current time = " + System.currentTimeMillis());
                     m_failureDetectTimeout = -1;
                     
                     // failure detect timeout expired, reset back to default and try at the regular
                     // retry interval.
                     retryInterval = Config.FT_RETRY_INTERVAL;
                     
                     // After the timeout, a callback reporting the peer alive sends the broker to
                     // WAITING; otherwise a STANDBY broker is set to state 1.
                     if (isPeerAlive()) {
                    	 m_rm.setBrokerState(BrokerStatus.WAITING);
                     } else {
                    	 if (m_rm.getBrokerState() == BrokerStatus.STANDBY) {
                    		 m_rm.setBrokerState(1);
                    	 }
                     }
                  } else {
                     // Never waits past the timeout, e.g. 400 ms left with a 1000 ms interval
                     // waits 400 ms.
                     retryInterval = Math.min(timeLeft, retryInterval);
                  }
               }
               
               index = 0;
               channels = waitForRetry(retryInterval, channels ==null ? 0 : channels.length);
               if( channels == null ) {
                  continue;
               }
               if (DEBUG)  debug("connecting all replication channels, # of channel = " + channels.length);
            }
           
            // pick the next valid channel with a non-zero weight
            channel = null;
            for (; index < channels.length; index++) {
               ReplicationChannel ch = channels[index];
               // Invalid channels and channels of weight 0 are skipped.
               if (ch != null && ch.isValid() && ch.getWeight() != 0) {
                  channel = ch;
                  break;
               }
            }

            // index now equals the length, so the next pass waits for a retry.
            if (channel == null) {
                // no usable channel left, wait for the next retry.
                continue;
            }


            if (CALLBACK) callback(state[m_conversionState], 0, new Object[] { channel, this });
            
            int delayForSameChannel = 0;
            
            synchronized (this) {
                // Only from DISCONNECTED does this thread claim the state; a passive conversion or
                // another attempt is waited out first.
                while (m_conversionState != DISCONNECTED) {
                    if (DEBUG)  debug(Thread.currentThread() + ": stop active convert, state = " + state[m_conversionState]);
                    // exit if the connection is already active or this thread is no longer the conversion thread.
                    if (m_conversionState == ACTIVE || m_conversionThread != Thread.currentThread()) {
                        return;
                    }
                    wait();
                }
                m_conversionState = ACTIVE_CONNECT;
            }
            
            try {
               if (DEBUG)  debug(Thread.currentThread() + ": connecting using channel " + channel.getName() + " state changed to ACTIVE_CONNECT.");
               ReplicationConnect con = new ReplicationConnect(channel, this);
               // true means connected: convert returns and run starts pinging.
               if (con.convert()) {
                  return;
               }
            } catch (EUserAlreadyConnected e) {
               // E.g. a random 0.3 gives 3000 ms on the backup and 8000 ms on the primary; the
               // ranges are 0 to 10 s and 5 to 15 s.
               if (DEBUG)  debug("connect collision, channel = " + channel.getName());
               // random back off before retrying the same channel; the primary waits longer.
               delayForSameChannel = (int) (1e4 * (Math.random() + (Config.PRIMARY ? 0.5 : 0.0)));
            } catch (EBrokerVersionMismatch ebvm) {
               if (DEBUG)  debug("failed to connect, channel = " + channel.getName() + " : " + ebvm);
            } catch (EGeneralException e) {
               if (DEBUG)  debug("failed to connect, channel = " + channel.getName() + " : " + e);
            }
            
            synchronized (this) {
               if (checkDebugFlags(64)) {
                  debug(Thread.currentThread() + ": state changed back to DISCONNECT.");
               }
               // Every failed attempt returns to DISCONNECTED and wakes waiters, so a waiting
               // passive connect can go ahead.
               m_conversionState = DISCONNECTED;
               resetSessionContext();
               notifyAll();
                
            }
            
            // A collision keeps index on the same channel; any other failure moves on to the next.
            if (delayForSameChannel > 0) {
               if (DEBUG)  debug("sleeping for " + delayForSameChannel + " ms before connecting using the same channel, channel = " + channel.getName());
               Thread.sleep(delayForSameChannel);
            } else {
               if (DEBUG) debug("connecting using the next channel");
               ++index;
            }
        }
	}

	private void pingIfAlive() throws InterruptedException {
		// ping the connection every FT_PING_INTERVAL until it is gone.
		while (Thread.currentThread() == m_conversionThread) {
			synchronized (m_sessionContextLock ) {
				if (m_connection == null) {
					return;
				}
				// Waits up to FT_PING_INTERVAL; a reset notifies the lock, and the null check
				// above then ends the loop.
				m_sessionContextLock.wait(Config.FT_PING_INTERVAL);
			}
			ReplicationConnection conn = getConnection();
			if (conn != null) {
				conn.pingIfAlive();
			}
		}		
	}
	
	public void run() {
		if (checkDebugFlags(64)) {
			debug("Starting connect thread");
		}

		// Connect, ping until the connection goes, then connect again; only the current conversion
		// thread keeps looping.
		while (Thread.currentThread() == m_conversionThread) {
			try {
				convert();				
				pingIfAlive();
			} catch (InterruptedException e) {
				// stopConversionThread() clears m_conversionThread before interrupting.
				if (m_conversionThread != Thread.currentThread()) {
					if (DEBUG) debug(Thread.currentThread() + ": stopped.");
					return;
				}
				// An interrupt that did not come from stopConversionThread ends the thread too,
				// since clearing the field stops the loop.
				m_conversionThread = null;
				e.printStackTrace();
			}
			
		}
	}

	//===========================================================================
	//	Replication data path
	//
	boolean sendReplicationMgram(IMgram m) {
		return sendReplicationMgram(m, false);
	}
	
	private boolean sendReplicationMgram(IMgram m, boolean nonstop) {
		boolean sentOk = false;
		int result = -1;
		result = ReplicationConnection.SEND_RESULT_NOTSENT;
		int numWaits = 0;
		
		// Retries every SEND_WAIT_TIME ms for as long as the connection answers NEEDRETRY; no
		// connection or an interrupt ends it with false.
		while (true) {
			result = ReplicationConnection.SEND_RESULT_NOTSENT;
			synchronized (m_sessionContextLock) {
				if (m_connection != null)
					result = m_connection.sendReplicationMgram(m, nonstop, false);
			}
			// retry while the connection reports it is not ready.
			if (result != ReplicationConnection.SEND_RESULT_NEEDRETRY)
				break;
			else
				result = ReplicationConnection.SEND_RESULT_NOTSENT;
			
			try {
				if (checkDebugFlags(64)) {
					debug("sendReplicationMgram; need retry;  sleeping " + SEND_WAIT_TIME);
				}
				Thread.currentThread().sleep(SEND_WAIT_TIME);
				
			} catch (InterruptedException ex) {
				break;
			}
			if (checkDebugFlags(64)) {
				numWaits++;
				if (numWaits % 10 == 0) {
					debug("sendReplicationMgram; numwaits= " + numWaits + " ~" + (numWaits * SEND_WAIT_TIME) + " sec.");
				}				
			}
			
		}
		
		if (result == ReplicationConnection.SEND_RESULT_SENT)
			sentOk = true;
		else			
			sentOk = false;
		
		return sentOk;
	}
	
	void sendReplicationAck(IMgram ack) {
		int numWaits = 0;
		int result = ReplicationConnection.SEND_RESULT_NOTSENT;
		// Same retry rule as sendReplicationMgram, but the outcome is not reported.
		while (true) {
			synchronized (m_sessionContextLock) {
				if (m_connection != null) {
					result = m_connection.sendReplicationAck(ack, false);
				}
			} // SYNC
			
			if (result != ReplicationConnection.SEND_RESULT_NEEDRETRY)
				// was ok, or invalidated
				return;
			result = ReplicationConnection.SEND_RESULT_NOTSENT;
			
			try {
				if (checkDebugFlags(64)) {
					debug("sendReplicationAck; need retry;  sleeping " + SEND_WAIT_TIME);
				}
				Thread.currentThread().sleep(SEND_WAIT_TIME);
				
			} catch (InterruptedException ex) {
				break;
			}
			
			if (checkDebugFlags(64)) {
				numWaits++;
				if (numWaits % 10 == 0) {
					debug("sendReplicationMgram; numwaits= " + numWaits + " ~" + (numWaits * SEND_WAIT_TIME) + " sec.");
				}				
			}			
		}
	}
	void rcvdReplicationAck(IMgram ack) {
		if (ack.isReply()) {
			rcvdReplicationReplyAck(ack);
			return;
		}
		// -1, also the value when there is no connection, is not passed on; the replication
		// manager is called outside the lock.
		long seqNo = ack.getAckHandle().getTrackingNumber();
		long tracking = -1;
		
		synchronized (m_sessionContextLock) {
			if (m_connection != null) 
				tracking = m_connection.rcvdReplicationAck(seqNo);
		}
		// called outside of the synchronized block.
	    if (tracking != -1)
	    	m_rm.onReplicationAck(tracking);
	}
	
	void rcvdReplicationMgram(IMgram m) {
      synchronized (m_sessionContextLock) {
         if (m_connection != null) {
    			m_connection.rcvdReplicationMgram(m);
			}			
      }
   	// Handed to the replication manager even when there is no connection.
   	m_rm.onReplicatedMgram(m);
	}
	
	/*	Replication Protocol methods
	 * 		<DL>
	 * 		<DD>sendReplicationRequest
	 * 		<DD>rcvdReplicationRequest:	receive a request from the peer, ack it and pass it to the registered handler
	 * 		<DD>sendReplicationReply: send a reply to the peer
	 * 		<DD>rcvdReplicationReply:	receive a replication reply, handle it locally and ack it
	 * 		</DL>
	 */
	boolean sendReplicationRequest(IMgram m) {
		if (DEBUG) 
			debug("sending replication request, request tracking # = " + m.getGuarenteedTrackingNum());
      
		return sendReplicationMgram(m);
	}
    
   boolean rcvdReplicationRequest(IMgram m) {
      // an active broker handles the request like a reply.
      if (BrokerStateManager.getBrokerStateManager().isActive()) {
         return rcvdReplicationReply(m);
      }

      boolean handled = false;
      if (DEBUG) {
         debug("rcvd replication request, request subject = " + 
               m.getSubject() + 
               ", request tracking = " + 
               m.getGuarenteedTrackingNum());
      }
      
      boolean sent = false;
		
      // The ack goes out before the handler runs; a request whose ack cannot be sent is not
      // handled.
      IMgram ack = MgramFactory.getMgramFactory().buildAck(m.getGuarenteedTrackingNum(), (short) 0, 0);
      
		if (getConnection() == null) {
			// not connected
		}
		else {
			if (DEBUG)  debug("sending request ack, request tracking = " + m.getGuarenteedTrackingNum());
			sent = sendReplicationMgram(ack, true);
		}
		
		if( !sent ) {
			if (DEBUG)  {
				debug("failed to send replication request ack, request tracking = " + m.getGuarenteedTrackingNum());
			}
			return handled;
		}

        IRequestHandler handler = m_rm.getRequestHandler(m.getSubject().getSubjectString());
        
        if (handler != null) {
        	handler.handleRequest(m);
        	handled = true;
        }
        else {
			if (DEBUG)  debug("no registered handler for replication request " + m.getSubject());
		}

		return handled;
	}
	
	/**
	 * Sends a replication reply, retrying while the connection is not ready.
	 * @param m
	 */
	void sendReplicationReply(IMgram m) {
		int result = ReplicationConnection.SEND_RESULT_NOTSENT;
		int numWaits = 0;
		if (DEBUG)  debug("sending replication reply, reply tracking # = " + m.getGuarenteedTrackingNum());
		while (true) {
			synchronized (m_sessionContextLock) {
				if (m_connection != null) {
					result = m_connection.sendReplicationReply(m, false);
				}
			}
			
			if (result != ReplicationConnection.SEND_RESULT_NEEDRETRY)
				break; // send ok OR tried to and invalidated channel.
			result = ReplicationConnection.SEND_RESULT_NOTSENT;
			
			try {
				if (checkDebugFlags(64)) {
					debug("sendReplicationReply; need retry;  sleeping " + SEND_WAIT_TIME);
				}
				Thread.currentThread().sleep(SEND_WAIT_TIME);
				
			} catch (InterruptedException ex) {
				break;
			}
			
			if (checkDebugFlags(64)) {
				numWaits++;
				if (numWaits % 10 == 0) {
					debug("sendReplicationMgram; numwaits= " + numWaits + " ~" + (numWaits * SEND_WAIT_TIME) + " sec.");
				}				
			}		
		}
	}
	
	/**
	 * 
	 * @param m
	 * @return	true if the reply was handled (and an ack was sent)
	 */
	boolean rcvdReplicationReply(IMgram m) {
		if (DEBUG)  debug("rcvd replication reply, reply tracking # = " + m.getGuarenteedTrackingNum());
		boolean handled = m_rm.onReplicationReply(m);
		
		// Only handled replies are acked; the result of the ack send is not checked.
		if (handled) {
			if (DEBUG)  debug("sending replication reply ack, reply tracking # = " + m.getGuarenteedTrackingNum());
			boolean ackOk = false;
			IMgram ack = MgramFactory.getMgramFactory().buildAck(m.getGuarenteedTrackingNum(),
					(short) 0, 0);
			ack.setRequestReplyReply();
			ackOk = sendReplicationMgram(ack);
		}
		
		return handled;
	}
	
	void rcvdReplicationReplyAck(IMgram ack) {
		long tracking = ack.getAckHandle().getTrackingNumber();
		if( DEBUG ) {
			debug("rcvd replication reply ack, reply tracking # = " + tracking);
		}
		synchronized (this.m_sessionContextLock) {
			if (m_connection != null) 
			    m_connection.rcvdReplicationReplyAck(tracking);
		}
	}

      void validateSessionVer(byte negotiatedSessionVer) throws EBrokerVersionMismatch {

			// Validate negotiatedSessionVer against: sessionVers=SUPPORTED_CAA_SESSION_VERS 
			boolean isSupported = false;
          for (int i = 0; i < SessionConfig.SUPPORTED_CAA_SESSION_VERS.length; i++) {
              if( negotiatedSessionVer == SessionConfig.SUPPORTED_CAA_SESSION_VERS[i] ){
				  			isSupported = true;
				  			break;
							}
          }
          if (isSupported == false) {
			if (checkDebugFlags(64)) {
				debug("validateSessionVer (passive side):  not supported: " + negotiatedSessionVer);
			}
			String  msg = MessageFormat.format(progress.message.client.prAccessor.getString("CAA_BROKER_VERSION_MISMATCH"), 
  					  Integer.toString(negotiatedSessionVer), Integer.toString(32)); 
			throw new EBrokerVersionMismatch(msg);  
		}
          else {
  			if (checkDebugFlags(64)) {
  				debug("validateSessionVer (passive side):  isSupported: " + negotiatedSessionVer);
  			}
          }          
         return;
      }
      
      /** 
       * Validate if the direction of replication is acceptable, based on the local broker role.
       * 
       * @param remoteSessionVer      negotiated session version
       * @param remoteProductVers     product version of the remote broker
      */
      boolean validateDirectionOfReplication(byte remoteSessionVer, VersionData remoteProductVers) throws EBrokerVersionMismatch {
        // The local role is resolved now; a broker not resolved as active is validated as the
        // standby.
        boolean isActive = m_rm.getRemoteStateSolicitator().resolveBrokerRole(true);
        return validateDirectionOfReplication(!isActive, (byte) 32, 
                SessionConfig.getCurrentVersionData(), remoteSessionVer, remoteProductVers);
    }
    
    /** 
     * Replication is allowed only when the standby broker does not have a higher session
     * version, or, with equal session versions, a higher product version than the active broker.
     */
    boolean validateDirectionOfReplication(boolean localIsStandby, byte localSessionVer, 
            VersionData localProductVers, byte negotiatedSessionVer, VersionData remoteProductVers) 
            throws EBrokerVersionMismatch {
        boolean result = true; 
        if (localIsStandby) { 
            if( localSessionVer == negotiatedSessionVer ) { // need to check product version
                // Product versions matter only when the session versions are equal; a missing one
                // is then an assertion failure.
                if( localProductVers==null || remoteProductVers==null )  {
                    throw new EAssertFailure("validateDirectionOfReplication: productVers is Null:"+ 
                            "  localSessionVer= " + localSessionVer + 
                            " localProductVers= " + localProductVers + 
                            " remoteSessionVer= " + negotiatedSessionVer + 
                            " remoteProductVers= " + remoteProductVers);
                }
                if( localProductVers.isLT(remoteProductVers) ) { result = false; }
            }
        } else {	// active side is local 
            if( localSessionVer > negotiatedSessionVer ) { result = false; } // STANDBY can not have higher vers
            else if( localSessionVer == negotiatedSessionVer ) { // need to check product version
                if( localProductVers==null || remoteProductVers==null )  {
                    throw new EAssertFailure("validateDirectionOfReplication: productVers is Null:"+ 
                            "  localSessionVer= " + localSessionVer + 
                            " localProductVers= " + localProductVers + 
                            " remoteSessionVer= " + negotiatedSessionVer + 
                            " remoteProductVers= " + remoteProductVers);
                }
                if( localProductVers.isGT(remoteProductVers) ) { result = false; }	// STANDBY can not have higher versionData
            } // localSessionVer
        } // localIsStandby
        
        if (checkDebugFlags(64)) {
            debug("validateDirectionOfReplication: " + 
                    " localSessionVer= " + localSessionVer + 
                    " localProductVers= " + localProductVers +
                    " peerSessionVer= " + negotiatedSessionVer +
                    " remoteProductVers= " + remoteProductVers + 
                    " localIsStandby= " + localIsStandby + " result= " + result + 
                    " " + Thread.currentThread());
        }

        if (!result) {
            String remoteV = " (" + VersionData.getReleaseAndBuildString(remoteProductVers, "Release Pre-8.0") + ")" ;
            String localV = " (" + VersionData.getReleaseAndBuildString(localProductVers, "Release Pre-8.0") + ")" ;
            String msg = MessageFormat.format(progress.message.client.prAccessor
                    .getString("CAA_REPL_DIRECTION_ERROR"), remoteV, localV);

            throw new EBrokerVersionMismatch(msg);
        }

        return result;

    }

    // Selects the CAA session version on the active side of the connection.
    public byte selectSessionVer(byte defaultSessionVer, byte serverSessionVer) {
    	byte selectedVer=0;
    	
		// Validate serverSessionVer against: sessionVers=SUPPORTED_CAA_SESSION_VERS 
		boolean isSupported = false;
	    for (int i=0; i < SessionConfig.SUPPORTED_CAA_SESSION_VERS.length; i++) {
	        if (serverSessionVer == SessionConfig.SUPPORTED_CAA_SESSION_VERS[i]) {
				isSupported = true;
				break;
	        }
	    }
	    
		// An unsupported server version falls back to the last supported entry; support is checked
		// by equality only.
		if (isSupported == false) {
			// if ServerSessionVer is not one of the supported CAA versions, 
	    	// use the last entry of the supported CAA session versions.
	    	selectedVer = SessionConfig.SUPPORTED_CAA_SESSION_VERS[SessionConfig.SUPPORTED_CAA_SESSION_VERS.length - 1];
	    }
		else {
    		// use the server's session version
    		selectedVer = serverSessionVer;
    	}
	    
		if (checkDebugFlags(64)) {
			debug("selectSessionVer: Selected CAA SessionVer (active side)  ServerSessionVer= " + serverSessionVer +
					" selectedVer= " + selectedVer);
		}
        return selectedVer;
   }
    
}
