package progress.message.ft;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import progress.message.broker.Acceptor;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentSender;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.IClientContext;
import progress.message.broker.SSLAcceptor;
import progress.message.broker.TCPIPAcceptor;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.net.ESocketConfigException;
import progress.message.net.ISocket;
import progress.message.net.ISocketHandler;
import progress.message.net.ProgressSocketFactory;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.util.URLUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.ProgressSecureRandom;

/**
 * This class defines a replication channel between a pair of fault tolerant
 * brokers.
 * 
 */

public final class ReplicationChannel extends AgentConnection implements Runnable {
	private static final int TCP = 0;
	private static final int SSL = 1;

	private static final int DISCONNECTED = 0;
	private static final int PASSIVE_CONNECT = 1;
	private static final int ACTIVE_CONNECT = 4;
	private static final int ACTIVE = 5;

	private static final String[] CHANNEL_STATE = { "DISCONNECTED", "PASSIVE_CONNECT", "ILLEGAL_STATE",
			"ILLEGAL_STATE", "ACTIVE_CONNECT", "ACTIVE" };

	/** channel name to channel mapping table */
	private static final Hashtable s_channelTable = new Hashtable();

	/**
	 * Orders by descending weight, so getNextActive() returns the heaviest usable channel. For
	 * example, weights {0, 5, 3} sort to {5, 3, 0}. Equal weights keep no defined order between
	 * them.
	 */
	private static final Comparator s_comparator = new Comparator() {
		@Override
		public int compare(Object x, Object y) {
			// Sort the array so that weights decrease as the entry
			// index increases.
			int w1 = ((ReplicationChannel) x).getWeight();
			int w2 = ((ReplicationChannel) y).getWeight();

			if (w1 > w2) {
				return -1;
			}

			if (w1 == w2) {
				return 0;
			}

			return 1;
		}
	};

	/** channels by weight - it must be updated when s_channelTable is updated */
	private static ReplicationChannel[] s_channels = null;

	private static ConnectionManager s_connectionManager = null;

	private static ISocketHandler s_socketHandler = null;

	/**
	 * This method starts up the acceptor for the channels
	 */
	static void startAcceptors(ConnectionManager cm) {
		// Storing the manager first lets a concurrent addChannel(), which checks
		// s_connectionManager under the same lock, start its own acceptor instead of being skipped
		// here.
		synchronized (s_channelTable) {
			s_connectionManager = cm;
			s_socketHandler = cm.getReplicationManager();

			if (s_channels == null) {
				return;
			}

			if (s_channels != null) {
				for (int i = 0; i < s_channels.length; i++) {
					s_channels[i].startAcceptor(s_socketHandler);
				}
			}
		}
	}

	public static ReplicationChannel addChannel(String name, String protocol, String primaryAddr, int primaryPort,
			String backupAddr, int backupPort, int weight, Properties properties) {
		ReplicationChannel channel = null;
		boolean startImmediately = false;
		try {
			synchronized (s_channelTable) {
				if (s_shutdown) {
					return null;
				}

				channel = new ReplicationChannel(name, protocol, primaryAddr, primaryPort, backupAddr, backupPort,
						weight, properties);

				// The channel table and the sorted array are updated together
				// so that getNextActive() sees a consistent view.
				s_channelTable.put(channel.getName(), channel);
				s_channels = sortChannels();

				if (s_connectionManager != null) {
					// ConnectionManager has already been started, so start
					// the acceptor right away.
					startImmediately = true;
				}
			}

			// The acceptor is started outside the table lock because startAcceptor() blocks until
			// the acceptor reports its state.
			if (startImmediately) {
				channel.startAcceptor(s_socketHandler);

				if (s_connectionManager != null) {
					s_connectionManager.newChannelAvailable();
				}

				// If a session context is available, attempt to connect to
				// the peer now. Otherwise, the connect is done later.
				if (s_connectionManager.acquireSessionContext() != null) {
					channel.startConnectThread();
					return channel;
				}
			}

			return channel;
		} catch (IOException ex) {
			return null;
		}
	}

	/**
	 * @param channelName
	 * @return true if the channel is removed
	 */
	public static boolean removeChannel(String channelName) {
		ReplicationChannel channel = null;
		synchronized (s_channelTable) {
			channel = (ReplicationChannel) s_channelTable.remove(channelName);
			if (channel == null) {
				return false;
			}

			// The channel is invalidated and the peer notified while still under the table lock,
			// so getNextActive() never returns it after removal. The blocking shutdown runs after
			// the lock is released.
			channel.invalidate();
			channel.notifyPeerOfShutdown();

			s_channels = sortChannels();
		}

		channel.shutdown();

		return true;
	}

	private static boolean s_shutdown = false;

	public static void shutdownChannels() {
		synchronized (s_channelTable) {
			s_shutdown = true;
		}
		// s_channels is read without the lock once s_shutdown is set. After that, addChannel()
		// refuses new channels, but the array is null if no channel was ever added.
		if (s_channels == null) {
			return;
		}
		for (int i = 0; i < s_channels.length; i++) {
			if (s_channels[i] != null) {
				s_channels[i].shutdown();
			}
		}
	}

	public static void setWeight(String channelName, int weight) {
		synchronized (s_channelTable) {
			ReplicationChannel ch = (ReplicationChannel) s_channelTable.get(channelName);
			if (ch == null) {
				return;
			}

			int oldWeight = ch.getWeight();
			if (weight == oldWeight) {
				return;
			}

			ch.setWeight(weight);
			s_channels = sortChannels();

			// Weight 0 channels are skipped by getNextActive(), so raising a weight from 0 can
			// make a channel usable for the first time.
			if (s_connectionManager != null && oldWeight == 0) {
				// A channel with weight 0 was not usable before; tell the
				// connection manager that a channel has become available.
				s_connectionManager.newChannelAvailable();
			}

			if (ch.isConnected()) {
				// Keep the message scheduling information up to date.
				s_connectionManager.newChannelWeight(ch);
			}

		}
	}

	public static ReplicationChannel getChannel(String name) {
		synchronized (s_channelTable) {
			return (ReplicationChannel) s_channelTable.get(name);
		}
	}

	/**
	 * @return a channel presently active, null if none
	 * 
	 */
	static ReplicationChannel getNextActive() {
		synchronized (s_channelTable) {
			// s_channels is null until the first channel is added, so the loops in this and the
			// following methods need at least one addChannel() first.
			for (int i = 0; i < s_channels.length; i++) {
				if (s_channels[i].isValid() == true) {
					if (s_channels[i].isConnected() == true) {
						if (s_channels[i].getWeight() > 0) {
							return s_channels[i];
						}
					}
				}
			}

			return null;
		}
	}

	/**
	 * Set connection properties for all channels in the table
	 */
	static void setConnectionProperties(Hashtable props) {
		synchronized (s_channelTable) {
			for (int i = 0; i < s_channels.length; i++) {
				s_channels[i].setProperties(props);
			}
		}
	}

	/**
	 * We use this method to notify each channel to start its ConnectThread.
	 */
	static void startChannels() {
		synchronized (s_channelTable) {
			for (int i = 0; i < s_channels.length; i++) {
				s_channels[i].startConnectThread();
			}
		}
	}

	public static ReplicationChannel[] getChannels() {
		synchronized (s_channelTable) {
			// The caller receives the shared array itself, which is replaced rather than modified
			// on every change.
			return s_channels;
		}
	}

	public static String[] getChannelNames() {
		synchronized (s_channelTable) {
			String[] names = new String[s_channelTable.size()];
			int index = 0;
			for (Enumeration keys = s_channelTable.keys(); keys.hasMoreElements();) {
				names[index++] = (String) keys.nextElement();
			}

			return names;
		}
	}

	static int getActiveChannelCount() {
		int count = 0;
		synchronized (s_channelTable) {
			for (int i = 0; i < s_channels.length; ++i) {
				if (s_channels[i].isConnected()) {
					++count;
				}
			}
		}

		return count;
	}

	/**
	 *
	 * @return an array of channels sorted so that channel weights are
	 *         descending
	 *
	 */
	private static ReplicationChannel[] sortChannels() {
		// Get applicable channels from table
		ReplicationChannel[] channels = new ReplicationChannel[s_channelTable.size()];

		// Enumerate applicable channels
		int i = 0;
		// Must be called with s_channelTable locked, so the size and the enumeration match.
		for (Enumeration elms = s_channelTable.elements(); elms.hasMoreElements();) {
			channels[i] = (ReplicationChannel) elms.nextElement();
			i++;
		}

		Arrays.sort(channels, ReplicationChannel.s_comparator);

		return channels;
	}

	private String m_channelName;
	private String m_localAddress;
	private int m_localPort;
	private String m_remoteAddress;
	private int m_remotePort;
	private int m_protocol;
	private int m_weight;
	// true once an administrative shutdown of the channel is announced by
	// either side; cleared when the channel connects
	private boolean m_isAdminShutdown = false;

	Hashtable m_properties = null;
	private Acceptor m_acceptor = null;

	private volatile int m_state = DISCONNECTED;
	// volatile so that it can be checked without entering a synchronized block
	private volatile boolean m_invalid = false;

	// The following 4 fields record the addresses and ports used
	// as the replication accepting entries.

	private String m_primaryAddr = null;
	private int m_primaryPort = -1;
	private String m_backupAddr = null;
	private int m_backupPort = -1;

	/**
	 * Returns name property of this replication connection.
	 *
	 * @return the channel name.
	 */
	public String getName() {
		return m_channelName;
	}

	/**
	 * Returns Primary Address property of this replication connection.
	 *
	 * @return the primary address.
	 */
	public String getPrimaryAddr() {
		return m_primaryAddr;
	}

	/**
	 * Returns Primary Port property of this replication connection.
	 *
	 * @return the primary port.
	 */
	public int getPrimaryPort() {
		return m_primaryPort;
	}

	/**
	 * Returns Backup Address property of this replication connection.
	 *
	 * @return the backup address.
	 */
	public String getBackupAddr() {
		return m_backupAddr;
	}

	/**
	 * Returns Backup Port property of this replication connection.
	 *
	 * @return the backup port.
	 */
	public int getBackupPort() {
		return m_backupPort;
	}

	public String getLocalURL() {
		return URLUtil.buildUrlString(m_protocol == SSL ? "ssl" : "tcp", m_localAddress, m_localPort);
	}

	public String getRemoteURL() {
		return URLUtil.buildUrlString(m_protocol == SSL ? "ssl" : "tcp", m_remoteAddress, m_remotePort);
	}

	/**
	 * Simulates a network failure on this channel.
	 */
	public void simulateNetworkFailure() {
		// Setting the remote address to "nonexistenthost" makes it
		// impossible to reconnect, ever.
		m_remoteAddress = "nonexistenthost";

		shutdown();
	}

	/**
	 * Sets name property of this replication connection.
	 *
	 * @param newName
	 *            New name
	 */
	void setName(String newName) {
		m_channelName = newName;
	}

	/*
	 * @param props connection properties used when opening the socket to the
	 * peer
	 */
	public void setProperties(Hashtable props) {
		m_properties = props;
	}

	/**
	 * @return !m_invalid
	 */
	public boolean isValid() {
		return !m_invalid;
	}

	/**
	 * Returns weight property of this replication connection.
	 *
	 * @return the channel weight.
	 */
	public int getWeight() {
		return m_weight;
	}

	/**
	 * Marks this channel invalid.
	 *
	 */
	public void invalidate() {
		if (DEBUG)
			debug("deleting configuration for channel " + this);

		m_invalid = true;
	}

	public void setWeight(int weight) {
		m_weight = weight;
	}

	/**
	 * @param m:
	 *            the message received from the peer broker
	 * 
	 */
	void handlePing(IMgram m) {
		if (DEBUG) {
			debug("received peer heartbeat at " + new Date(System.currentTimeMillis()).toString());
		}

		// An empty ping is an ordinary heartbeat. Any body marks an administrative shutdown
		// announced by the peer.
		if (m.getBodyLength() > 0) {
			m_isAdminShutdown = true;
			if (DEBUG)
				debug(getName() + " is being shut down administratively.");
		}
	}

	/**
	 * @return: true if the channel has been administratively shut down.
	 */
	boolean isAdminShutdown() {
		return m_isAdminShutdown;
	}

	/**
	 * @return true if connected
	 */
	public boolean isConnected() {
		return m_state == ACTIVE;
	}

	/**
	 * Constructor for ReplicationChannel
	 *
	 * @param name
	 * @param protocol
	 * @param primaryAddr
	 * @param primaryPort
	 * @param backupAddr
	 * @param backupPort
	 * @param weight
	 * @param properties
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	ReplicationChannel(String name, String protocol, String primaryAddr, int primaryPort, String backupAddr,
			int backupPort, int weight, Properties properties) throws UnknownHostException, IOException {

		// No socket exists yet. It is attached later by passiveConnect() or activeConnect().
		super(null, -1L, false);

		if (DebugState.GLOBAL_DEBUG_ON) {
			debugName("ReplicationChannel " + name);
		}

		m_channelName = name;

		m_primaryAddr = primaryAddr;
		m_primaryPort = primaryPort;

		m_backupAddr = backupAddr;
		m_backupPort = backupPort;

		m_protocol = protocol.equalsIgnoreCase("SSL") ? SSL : TCP;
		// A primary binds to the primary endpoint and dials the backup, and a backup does the
		// reverse, so both brokers share one channel configuration.
		m_localAddress = Config.PRIMARY ? primaryAddr : backupAddr;
		m_localPort = Config.PRIMARY ? primaryPort : backupPort;

		if (DEBUG)
			debug("local bind address = " + m_localAddress + "@" + m_localPort);

		m_remoteAddress = Config.PRIMARY ? backupAddr : primaryAddr;
		m_remotePort = Config.PRIMARY ? backupPort : primaryPort;

		if (DEBUG)
			debug("remote connect address = " + m_remoteAddress + "@" + m_remotePort);

		m_weight = weight;

		if (DEBUG)
			debug("channel weight = " + m_weight);
	}

	/**
	 * Starts the channel's acceptor thread.
	 */
	boolean startAcceptor(ISocketHandler sh) {
		try {
			Properties props = new Properties();
			Config.getSSLProperties(props);
			if (m_protocol == SSL) {
				m_acceptor = new SSLAcceptor(m_channelName, getLocalURL(), null, props);
			} else {
				m_acceptor = new TCPIPAcceptor(m_channelName, getLocalURL(), null, props);
			}
			m_acceptor.setBindToSpecifiedIpOrHostOnly(true);
		} catch (ESocketConfigException ex) {
			return false;
		}

		m_acceptor.setSocketHandler(sh);
		m_acceptor.start();

		// wait for acceptor to actually start
		synchronized (m_acceptor) {
			// Acceptor state 0 means it is still starting up. The loop waits for it to report, and
			// any exception from wait() is swallowed and the loop waits again.
			while (m_acceptor.getAcceptorState() == 0) {
				try {
					m_acceptor.wait();
				} catch (Exception e) {
					;
				}
			}
		}

		// state 1: the acceptor failed to initialize
		if (m_acceptor.getAcceptorState() == 1) {
			return false;
		}

		return true;
	}

	/**
	 * Notifies the peer that this channel is being shut down administratively.
	 */
	void notifyPeerOfShutdown() {
		m_isAdminShutdown = true;

		if (isConnected()) {
			if (DEBUG) {
				debug("notify the peer this channel is being shut down administratively.");
			}

			// A ping with a non-empty body is the shutdown signal. handlePing() on the peer treats
			// any body length above 0 as an administrative shutdown.
			IMgram heartbeatStop = MgramFactory.getMgramFactory().buildPingRequest(new byte[1], 0);
			try {
				getAgentSender().sendThrough(heartbeatStop);
			} catch (IOException ex) {
				// ignored: this is the last heartbeat message and the
				// channel may no longer be connected
			}
		}
	}

	void ping(IMgram m) {
		if (isConnected()) {
			try {
				AgentSender sender = getAgentSender();
				if (sender != null) {
					sender.sendThrough(m);
				}
			} catch (IOException ex) {
				// reset() returns true only for the first failure on a live channel, so
				// onDisconnect() and the reconnect run once per connection.
				if (reset() && !s_connectionManager.getReplicationManager().isShuttingDown()) {
					s_connectionManager.getReplicationManager().onDisconnect(this);
					if (!isShuttingDown() && s_connectionManager.getConnection() != null) {
						startConnectThread();
					}
				}
			}
		}
	}

	/**
	 * Sends if the channel is alive and returns success flag
	 * 
	 * @return true if ping message is sent successfully
	 */
	boolean pingIfAlive(IMgram m) {
		if (isConnected()) {
			try {
				AgentSender sender = getAgentSender();
				if (sender != null) {
					sender.sendThrough(m);
				}

				return true;
			} catch (IOException ex) {
			}
		}

		return false;
	}

	/**
	 * Connects to the peer.
	 * 
	 * @param socket
	 * @param socketId
	 * @param sc
	 * @param createThread
	 * @return true if the channel became active
	 */
	boolean connect(ISocket socket, long socketId, ReplicationSessionContext sc, boolean createThread) {
		// The state change and notifyAll() happen under the channel monitor so that threads
		// waiting in activeConnect() and passiveConnect() see them. newChannel() runs after the
		// monitor is released and can block or throw, and any failure there rolls the channel back
		// with reset().
		synchronized (this) {
			if (sc != null) {
				m_sc = sc;
			}
			if (m_sc == null) {
				if (DEBUG) {
					debug("Unable to activate channel w/o session context.");
				}
				return false;
			}

			ClientSecurityContext csc = m_sc.getSecurityContext();
			byte sessionVersion = m_sc.getPeerVerson();

			try {
				// When createThread is false, the socket, listener and sender installed by
				// passiveConnect() or activeConnect() are reused, and socket and socketId are
				// ignored.
				if (createThread) {
					if (socket == null) {
						return false;
					}

					m_socket = socket;
					setSocketId(socketId);

					setAgentListener(new ReplicationListener(this, ReplicationManager.getReplicationManager()));
					setAgentSender(new ReplicationSender(this));
				}

				connectSuccess(0, csc, csc.getClientId());

				// this is needed to produce a compatible message stream
				// for the peer broker.
				((ReplicationListener) getAgentListener()).setClientSessionVer(sessionVersion);

				// install the client context to the agent listener
				getAgentListener().setCommonSecurityContext(csc);

				// Get the session key from sc and initialize message vault.
				if (Config.ENABLE_QOPSECURITY) {
					byte[] sessionKey = csc.getSessionKey();
					// When QOP security is on here but the peer sent no session key, the pairing
					// is refused, because messages could not be protected in both directions.
					if (sessionKey == null) {
						if (DEBUG) {
							debug("connect() aborting - paired FT broker does not have security enabled.");
						}
						reset();
						return false;
					}
					getAgentSender().initMessageProtection(sessionKey);
				}

				m_isAdminShutdown = false;
				m_state = ACTIVE;
				notifyAll();

				if (DEBUG) {
					debug(this + " is connected.");
				}
			} catch (IOException ex) {
				if (DEBUG)
					ex.printStackTrace();

				reset();
				return false;
			}
		}

		try {
			s_connectionManager.newChannel(this);
			return true;
		} catch (IOException ioe) {
			reset();
			return false;
		} catch (InterruptedException ex) {
			reset();
			return false;
		}
	}

	// Connects the agent sender of this channel to the given client context.
	synchronized AgentSender activate(IClientContext cc) {
		AgentSender sender = null;

		if (!isConnected()) {
			return null;
		}

		try {
			// Sender connection and startup happen under the client context's lock, and the
			// finally block releases the lock on every path, including the early null return.
			cc.lock();

			sender = getAgentSender();

			// Create a new sender if the old one has been started and is
			// already dead, is shutting down or has been interrupted.

			if ((sender.isStarted() && sender.isAlive() == false) || sender.isShuttingDown()
					|| sender.isInterrupted()) {
				try {
					sender = new ReplicationSender(this);
					setAgentSender(sender);
				} catch (Throwable t) {
					if (DEBUG) {
						debug("failed to create new replication sender for " + this + ", trace follows:");
						t.printStackTrace();
					}
					return null;
				}
			}

			sender.connect(cc, 0);

			if (!sender.isStarted()) {
				sender.start();
			}
		} finally {
			cc.unlock();
		}

		// Make known to the operator what channel is being used
		BrokerComponent.getComponentContext().logMessage("Replication using " + getName(), 3);

		return sender;
	}

	// Save last reset for debugger inspection
	private String _lastReset = null;

	public String debugReset() {
		return _lastReset;
	}

	/**
	 * Returns false when the channel is already DISCONNECTED, so callers fire onDisconnect() and
	 * reconnect logic only once per connection.
	 */
	synchronized boolean reset() {
		if (DEBUG)
			debug(this + " reset by " + Thread.currentThread());

		if (m_state == DISCONNECTED) {
			return false;
		}

		// Obtain a stack trace for an Error instance for debugging purposes
		StringWriter sw = new StringWriter();
		// The stack trace is saved for debugReset() and is never printed. CHANNEL_STATE is indexed
		// by m_state, so the values 2 and 3 map to placeholder entries.
		new Error("Last reset of " + CHANNEL_STATE[m_state] + " channel " + this).printStackTrace(new PrintWriter(sw));
		_lastReset = sw.toString();

		super.close(); // AgentConnection

		// A sender or listener thread that triggers reset() on itself is not shut down here, which
		// would otherwise have it stop itself from the inside.
		if (getAgentSender() != null && getAgentSender() != Thread.currentThread()) {
			try {
				getAgentSender().shutdown();
			} catch (IllegalThreadStateException itse) {
				// ignored
			}
		}
		if (getAgentListener() != null && getAgentListener() != Thread.currentThread()) {
			try {
				getAgentListener().shutdown();
			} catch (IllegalThreadStateException itse) {
				// ignored
			}
		}
		super.closeInternal(0);

		if (DEBUG)
			debug("reset() changing state to DISCONNECTED by thread " + Thread.currentThread());

		// Clearing m_sc means a later connect() needs a fresh session context, or it fails with
		// "w/o session context".
		m_state = DISCONNECTED;
		m_sc = null;
		setAgentListener(null);
		setAgentSender(null);

		// The state change may cause the acceptor or connector to resume its
		// loop
		// therefore, we should notify the threads

		notifyAll();

		return true;
	}

	@Override
	public void close() {
		reset();
	}

	synchronized void sendThrough(IMgram m) throws IOException {
		if (!isConnected()) {
			throw new IOException("Unable to send - channel is closed.");
		}

		getAgentSender().sendThrough(m);
	}

	private boolean m_inShutdown = false;

	private Object m_shutdownLock = new Object();

	public boolean isShuttingDown() {
		synchronized (m_shutdownLock) {
			return m_inShutdown;
		}
	}

	public void shutdown() {
		// The flag is set before the long teardown because reset() and onDisconnect() may call
		// back into shutdown().
		synchronized (m_shutdownLock) {
			// prevent implicit recursion
			if (m_inShutdown) {
				return;
			}
			m_inShutdown = true;
		}

		if (DEBUG) {
			debug("shutdown: stopping ConnectThread");
		}

		stopConnectThread();

		try {
			if (DEBUG) {
				debug("shutdown: stopping Acceptor");
			}

			// The acceptor is stopped before reset() so that no new passive connection can arrive
			// while the channel is being torn down.
			m_acceptor.stopAcceptorNoWait();
			if (reset() && !s_connectionManager.getReplicationManager().isShuttingDown()) {
				// reset() returns true only if the channel was not already
				// disconnected.
				s_connectionManager.getReplicationManager().onDisconnect(this);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public String toString() {
		return "ReplicationChannel " + m_channelName + "("
				+ URLUtil.buildUrlString(null, m_localAddress, m_localPort) + ", "
				+ URLUtil.buildUrlString(null, m_remoteAddress, m_remotePort) + ")";
	}

	/** The thread we create when we want a channel to connect */
	private Thread m_connectThread = null;

	void startConnectThread() {
		// The channel may have been deleted
		if (!isValid()) {
			return;
		}

		// One has already been spawned
		if (m_connectThread != null && m_connectThread.isAlive() == true) {
			return;
		}

		m_connectThread = new Thread(this, "Connect thread of ReplicationChannel " + getName());
		m_connectThread.setDaemon(true);
		m_connectThread.start();
	}

	private void stopConnectThread() {
		// Clearing the field first makes a running connect loop see it is no longer the current
		// connect thread, even if the interrupt arrives between checks.
		Thread t = m_connectThread;
		m_connectThread = null;
		if (t != null) {
			t.interrupt();
		}
	}

	/**
	 * Connects to the peer by accepting a connection request.
	 * 
	 * @param socket
	 * @param socketId
	 * @param sc
	 * @throws IOException
	 */
	synchronized void passiveConnect(ISocket socket, long socketId, ReplicationSessionContext sc) throws IOException {

		// Both brokers may dial each other at the same moment. The primary drops the accepted
		// socket and keeps its own outgoing attempt, while the standby waits for its outgoing
		// attempt to end. This asymmetry lets exactly one of the two connections survive.
		if (m_state == ACTIVE_CONNECT) {
			// Active connect and passive connect are colliding from two ends.
			if (Config.PRIMARY) {
				// The primary broker closes the accepted socket and
				// keeps going on active connect.

				if (DEBUG) {
					debug("passiveConnect(): collision - PRIMARY closing the accepted socket to continue active connect.");
				}

				socket.close();
				return;

			} else {
				// The standby broker waits for its own active connect to
				// end and then continues the passive connect.
				if (DEBUG) {
					debug("passiveConnect(): collision - STANDBY continue passive connect AFTER the peer closed the accepted socket; state = "
							+ CHANNEL_STATE[m_state]);
				}

				// The wait releases this channel's monitor, so the primary's side can reset the
				// standby's active attempt. reset() calls notifyAll(), which wakes this loop once
				// the state returns to DISCONNECTED.
				while (m_state != DISCONNECTED) {
					try {
						wait();
					} catch (InterruptedException ex) {
						// can interrupt for shut down
						if (DEBUG) {
							debug("passiveConnect() interrupted; closing socket");
						}
						socket.close();
						return;
					}
				}
			}
		}

		// Only a DISCONNECTED channel may accept. A second accepted socket while ACTIVE or
		// PASSIVE_CONNECT is not used and is not closed here.
		if (m_state != DISCONNECTED) {
			if (DEBUG)
				debug("passiveConnect() rejecting passive connect, state = " + CHANNEL_STATE[m_state]);

			new Error("rejecting passive connect, state = " + CHANNEL_STATE[m_state]).printStackTrace();

			return;
		}

		if (!s_connectionManager.validateSessionContext(sc)) {
			if (DEBUG)
				debug("passiveConnect(): invalid SessionContext; aborting connect");
			// Reject the peer connection attempt
			socket.close();
			return;
		}

		if (DEBUG) {
			debug("passiveConnect() changing state to PASSIVE_CONNECT by thread " + Thread.currentThread());
		}

		m_state = PASSIVE_CONNECT;

		m_sc = sc;
		m_socket = socket;
		setSocketId(socketId);

		ReplicationListener listener = new ReplicationListener(this, ReplicationManager.getReplicationManager());
		listener.setActiveConnect(false); // for security context
		setAgentListener(listener);
		setAgentSender(new ReplicationSender(this));
		listener.start(); // Its a listener but does receives, sends and
		// manages a socket.
	}

	synchronized void handleConvert(IMgram m) throws EUnexpectedMgram {
		byte op = -1;
		long token;

		try {
			byte[] body = m.getRawBody();
			// Body layout: bytes 0 to 7 hold the session ID and byte 8 holds the operation. A body
			// shorter than 9 bytes is rejected as an unexpected message.
			token = ArrayUtil.readLong(body, 0); // session ID
			op = body[8];
		} catch (IndexOutOfBoundsException e) {
			if (DEBUG) {
				debug("handleConvert() - invalid convert request.");
			}
			throw new EUnexpectedMgram(m);
		}

		// 3: convert request
		if (op != 3) {
			if (DEBUG) {
				debug("handleConvert() - invalid convert request type");
			}
			throw new EUnexpectedMgram(m);
		}

		// Validate the token against the current session context.
		if (m_sc == null || m_sc.getSessionId() != token) {
			if (DEBUG) {
				debug("invalid session token.");
			}
			throw new EUnexpectedMgram(m);
		}

		if (m_state == PASSIVE_CONNECT) {
			if (DEBUG) {
				debug("handleConvert() - token ok, sending success reply");
			}
			// Only the passive side echoes the convert request back as the success reply; the
			// active side received that reply and activates without answering.
			getAgentSender().send(m);
		}

		// This must run after the reply above, because the reply is still sent unprotected.
		// Protection for received messages is installed only once activation succeeds.
		if (connect(null, -1L, null, false)) {
			// Convert is sent in plain-text. After the channel is
			// converted, subsequent messages are encrypted, and we need
			// to create a message vault for the agent listener.
			if (Config.ENABLE_QOPSECURITY) {
				getAgentListener().initMessageProtection(m_sc.getSecurityContext().getSessionKey());
			}

			if (DEBUG) {
				debug("handleConvert() - activated.");
			}

			return;
		} else {
			if (DEBUG) {
				debug("handleConvert() - failed to activate.");
			}
			throw new EUnexpectedMgram(m);
		}
	}

	private ReplicationSessionContext m_sc = null;

	synchronized ReplicationSessionContext getSessionContext() {
		return m_sc;
	}

	synchronized void setSessionContext(ReplicationSessionContext sc) {
		m_sc = sc;
	}

	// Returns true if the connect thread should stop, false to retry later.
	private synchronized boolean activeConnect(ReplicationSessionContext sc) {
		// The return value decides whether the connect thread ends (true) or sleeps
		// FT_RETRY_INTERVAL and retries (false). PASSIVE_CONNECT returns false so the thread keeps
		// trying if the peer's attempt fails.
		if (m_state == ACTIVE) {
			if (DEBUG)
				debug("activeConnect() stopping active connect - channel is active.");

			return true;
		}

		if (m_state == PASSIVE_CONNECT) {
			if (DEBUG)
				debug("activeConnect() stopping active connect - peer is connecting.");

			return false;
		}

		m_state = ACTIVE_CONNECT;
		m_sc = sc;
		if (DEBUG)
			debug("activeConnect() changing state to ACTIVE_CONNECT");

		try {
			if (DEBUG)
				debug("activeConnect() openning socket to the peer @ " + m_remoteAddress + ":" + m_remotePort);

			m_socket = ProgressSocketFactory.getFactory(m_protocol).createProgressSocket(null, m_remoteAddress,
					m_remotePort, m_properties, null);
			setSocketId(ProgressSecureRandom.theSecureRandom().nextLong());

			// The socket is already open at this point, so a rejected session context must go
			// through reset() to release it.
			if (!s_connectionManager.validateSessionContext(m_sc)) {
				if (DEBUG)
					debug("activeConnect(): invalid SessionContext; aborting connect");
				reset();
				return true;
			}

			if (DEBUG)
				debug("activeConnect() created socket to the peer @ " + m_remoteAddress + ":" + m_remotePort);

			ReplicationListener listener = new ReplicationListener(this, ReplicationManager.getReplicationManager());
			listener.setActiveConnect(true); // for security context
			setAgentListener(listener);
			setAgentSender(new ReplicationSender(this));
			listener.start(); // Its a listener but does receives,
			// sends and manages a socket.

			try {
				// activeConnect() blocks here with the monitor released. It is woken by connect()
				// moving the state to ACTIVE, by reset() moving it to DISCONNECTED, or by an
				// interrupt from stopConnectThread().
				wait();
			} catch (InterruptedException ex) {
				// The interrupted thread is the connect thread itself, so this test is true only
				// after stopConnectThread() has cleared or replaced m_connectThread; in both
				// branches the channel is reset and the connect thread stops.
				if (m_connectThread != Thread.currentThread()) {
					if (DEBUG) {
						debug("activeConnect() connect thread is being stopped, state = " + CHANNEL_STATE[m_state]);
					} else if (DEBUG) {
						ex.printStackTrace();
					}
				}
				reset();
				return true;
			}

			if (DEBUG) {
				debug("activeConnect() waken up with state = " + CHANNEL_STATE[m_state]);
			}

			// ACTIVE and PASSIVE_CONNECT both end the connect thread, because the channel is up or
			// is being brought up from the peer's side. DISCONNECTED retries only while the
			// channel is still valid.
			switch (m_state) {
			case ACTIVE:
				return true;
			case DISCONNECTED:
				reset();
				return !isValid(); // if not valid, then stop
			case PASSIVE_CONNECT:
				return true;
			default:
				return false;
			}
		}

		catch (IOException ex) {
			// stop quietly
			reset();
			return false;
		}
	}

	/**
	 * This is the method that the Connection Thread runs on.
	 */
	@Override
	public void run() {
		// The loop ends when the channel is deleted, replaced by another connect thread, or the
		// broker shuts down. Each pass blocks until a session context is available.
		while (isValid() && m_connectThread == Thread.currentThread() && !Broker.isInShutdown()) {
			ReplicationSessionContext rsc = null;
			try {
				rsc = s_connectionManager.acquireSessionContext(true);
				// will wait until one is available

			} catch (InterruptedException ex) {
				if (DEBUG)
					debug("connect thread: Interrupted getting SessionContext; exiting; state = "
							+ CHANNEL_STATE[m_state]);
				// Interrupted for shutdown
				return;
			}

			if (activeConnect(rsc)) {
				if (DEBUG)
					debug("connect thread exiting; activeConnect returned true; state = " + CHANNEL_STATE[m_state]);
				return; // Our work is done
			} else {
				if (!isValid() || m_connectThread != Thread.currentThread() || Broker.isInShutdown())
					return;

				try {
					if (DEBUG)
						debug("connect thread sleeping for " + Config.FT_RETRY_INTERVAL + " ms, state = "
								+ CHANNEL_STATE[m_state]);
					Thread.sleep(Config.FT_RETRY_INTERVAL);
				} catch (InterruptedException ex) {
					if (m_connectThread != Thread.currentThread()) {
						if (DEBUG)
							debug("connect thread is being stopped, state = " + CHANNEL_STATE[m_state]);
					} else if (DEBUG)
						ex.printStackTrace();

					if (DEBUG) {
						debug("connect thread exiting...");
					}
					return;
				}
			}
		}
	}

	/**
	 * Tester to make sure we can add and remove replication channel objects.
	 */
	public static void main(String[] argv) {
		int max = 10;
		for (int i = 1; i <= max; i++) {
			// Channels 1 to 9 get weights 0 to 8 and channel 10 gets weight 5. The printed list
			// should show descending weights, without the removed "channel 2".
			addChannel("channel " + i, "tcp", "replhost.example", 20000 + i, "replhost.example", 30000 + i,
					i < max ? i - 1 : 5, null);
		}

		ReplicationChannel ch = getChannel("channel 1");
		ch.setName("CHANNEL 1");
		removeChannel("channel 2");

		for (int j = 0; j < s_channels.length; j++) {
			System.out.println(s_channels[j].getName() + " with weight = " + s_channels[j].getWeight());
		}
	}
}
