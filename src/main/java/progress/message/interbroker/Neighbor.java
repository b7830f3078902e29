/*
 * Tracks one neighboring broker in a collective. A state machine guarded by the object monitor
 * drives the connection. On the passive side the remote connects in, a token and a guaranteed-ack
 * exchanger are set up, the token is checked and the exchange runs, and the neighbor is activated.
 * On the active side run() dials the peer with CollectiveConnect and fails over between primary
 * and secondary acceptor URLs and between the primary and backup broker of the pair. Separately,
 * under m_tableSyncObj, it keeps tables of guaranteed topic and queue messages received from the
 * peer until their ack-acks arrive, plus queue messages whose delivery is in doubt, and logs
 * persistence events as these resolve. PeerAcceptor holds the connect URLs and acceptor table for
 * one broker of the pair.
 */
package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentGuarMsgTracker;
import progress.message.broker.AgentQueueMsgTracker;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.broker.GuarAckDoneEvt;
import progress.message.broker.GuarAckXchgEvt;
import progress.message.broker.GuarQAckDoneEvt;
import progress.message.broker.GuarQAckXchgEvt;
import progress.message.broker.IAckTracker;
import progress.message.broker.IAgentQueue;
import progress.message.broker.IClientContext;
import progress.message.broker.IMinEnqueuePriorityListener;
import progress.message.broker.INeighbor;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.InDoubtQMsgReenqueueEvt;
import progress.message.broker.PeerInfoHolder;
import progress.message.broker.PublishLimiterNotify;
import progress.message.client.EBrokerVersionMismatchNoSSL;
import progress.message.client.EConnectFailure;
import progress.message.client.EGeneralException;
import progress.message.client.EUserAlreadyConnected;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.ISizedEnumeration;
import progress.message.util.IndexedList;
import progress.message.util.LongHashTable;
import progress.message.util.VersionData;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Label;
import progress.message.zclient.SessionConfig;

/**
 * This class represents a neighboring broker connection.
 */
final class Neighbor
    extends DebugObject
    implements INeighbor, IRemoteBroker, Runnable
{
    /**
     * Connection states. isConnected is true only for ACTIVE and ACTIVE_SECONDARY, and
     * isConnecting for every other state but DISCONNECTED. The passive path runs DISCONNECTED,
     * PASSIVE_CONNECT, PASSIVE_CONVERT, CONVERT_IN_PROGRESS, then ACTIVE or ACTIVE_SECONDARY; the
     * connect thread runs DISCONNECTED, ACTIVE_CONNECT, then an active state or back to
     * DISCONNECTED.
     */
    static final int DISCONNECTED		= 0;
    static final int PASSIVE_CONNECT	= 1;
    static final int PASSIVE_CONVERT	= 2;
    static final int CONVERT_IN_PROGRESS= 3;
    static final int ACTIVE_CONNECT		= 4;
    static final int ACTIVE				= 5;
    static final int ACTIVE_SECONDARY   = 6;
    
    public static final String s_IB_NUM_ACCEPTORS = "IB_NUM_ACCEPTORS";
    public static final String s_IB_PEER_ACCEPTOR_NAME = "IB_PEER_ACCEPTOR_NAME";
    public static final String s_IB_PEER_INTERBROKER_ACCEPTOR_URL = "IB_PEER_INTERBROKER_ACCEPTOR_URL";
    public static final String s_IB_PEER_PRIMARY_ACCEPTOR_URL = "IB_PEER_PRIMARY_ACCEPTOR_URL";
    
    /**
     * Seconds: run() multiplies by 1000 before sleeping, so an interval of 30 gives a 30000 ms
     * pause between retries.
     */
    private static final int RETRY_DELAY =
	Config.CLUSTER_RECONNECT_INTERVAL;
	
    /**
     * Passed as the timeout argument to convertToCollective on each active connect attempt.
     */
    private static final int CONVERT_REQ_TIMEOUT = 30;

    /**
     * Knuth's multiplicative hashing constant; generateToken multiplies the shared token by it,
     * with 64-bit wraparound, for each new token.
     */
    private static final long KNUTH = 2654435761L;
	
    /**
     * Shared by all Neighbor instances; generateToken updates it only while holding s_random's
     * monitor.
     */
    private static long s_token;
    private static Random s_random;
    private static Interbroker s_ib;

    /**
     * Seeds the token base from the clock, negated for the Random seed and multiplied in
     * afterwards, so token sequences differ from one broker start to the next.
     */
    static 
    {
	s_ib = Interbroker.getInterbroker();
	// construct a token base for this local broker
	s_random = new Random(-System.currentTimeMillis());
	s_token = s_random.nextLong();
	s_token *= System.currentTimeMillis();
    }

    private String m_name;
    /**
     * URL of the current or last connection: the acceptor URL a passive connect arrived on, or the
     * URL run() dialed; getHostPort, toString and the log messages report it.
     */
    private String m_connectUrl = null;
    /**
     * True when the remote opened the connection through passiveConnect, false once run() starts
     * dialing; activate and disconnect pick their log message by it.
     */
    private boolean m_passivelyConnected = false;
    
    /**
     * Selects the primary or the backup broker of the fault-tolerant pair, and
     * m_usingPrimaryAcceptor selects the primary or secondary URL within that broker's
     * PeerAcceptor. The constructor sets both to true.
     */
    boolean m_usingPrimaryBroker = true;
    boolean m_usingPrimaryAcceptor = false;
    /**
     * Set when a connection on the secondary path is being replaced by one on the primary
     * acceptor; the next disconnect logs a channel switch instead of a plain disconnect and clears
     * it.
     */
    boolean m_channelSwitchInitiated = false;
    
    /**
     * Set only by run() when an attempt fails after activation; disconnect reads it in its
     * ACTIVE_CONNECT check and clears it.
     */
    boolean m_activeConnectFailure = false;
    
    
    //------------------------------------------------------------------------------
    //now we must add a primary and backup peer acceptor for each
    private PeerAcceptor    m_primaryPeerAcceptor;
    /**
     * Backup broker's acceptor info; null when the peer info lists no backup URLs, which run()
     * checks before failing over to the backup.
     */
    private PeerAcceptor    m_backupPeerAcceptor;
        
    //------------------------------------------------------------------------------
    private long m_id;
    /**
     * m_id and this id both come from the broker name through AddrUtil but with different labels,
     * so the neighbor's client and its connect session get distinct ids.
     */
    private long m_connectId;
    private CollectiveGroup m_group;
    /**
     * The one thread allowed to run the connect loop; run() exits once this no longer refers to
     * it, so replacing or clearing it stops an older thread at its next check.
     */
    private Thread m_connectThread;
    
    /**
     * Non-zero token handed out by passiveConvert; okToConvert proceeds only when the caller
     * presents the same value.
     */
    private long m_convertToken;

    /**
     * Created in passiveConvert, run by okToConvert, and aborted by disconnect when the state is
     * still PASSIVE_CONVERT.
     */
    private GuarAckExchanger m_guarAckXchanger;

    private long m_inDoubtTime;

    /**
     * Set once by invalidate and never cleared here; it makes passiveConnect, passiveConvert and
     * okToConvert refuse, and stops disconnect from restarting the connect thread.
     */
    private boolean m_invalid;

    /**
     * Guarded by this object's monitor. Each move to an active state or to DISCONNECTED calls
     * notifyAll, which wakes invalidate's wait loop.
     */
    private int m_state;
    
    /**
     * True when the local broker name sorts after the neighbor's. On a connect collision this side
     * then waits the full retry interval while the other retries after 100 ms. For local "B" and
     * neighbor "A", "B".compareTo("A") > 0, so B waits and A retries first.
     */
    private final boolean m_delayCollisionConnect;
    
    // the following lists are used to keep track of the list of guaranteed
    // messages that have been received and still in progress, or have 
    // been handled but not yet acked to the originator
    // in addition there is a table of acks to handle the ack acks coming
    // back from the remote
    private final LongHashTable m_rcvdXOnceTrackNums = new LongHashTable();
    
    //this table handles inbound message tracking numbers that redirect to a client in this broker
    //this is a table with 1 or more values (indexed by client ID) for each tracking number
    //tracking numbers are the keys and client IDs and AgentGuarMsgTracker instances are the values 
    //in an inner table
    private final LongHashTable m_redirectXOnceTrackNums = new LongHashTable();

    /**
     * Ack tracking number to remote message tracking number (a Long); handleAckAck removes the
     * entry to find which tracker the ack-ack resolves.
     */
    private final LongHashTable m_guarAcks = new LongHashTable();

    private AgentRegistrar m_reg = null;
    
    /**
     * One label object shared by every xOnceQSend this class makes.
     */
    private static Label s_label = new Label();
    
    //queue ack tracking mapped to the guaranteed message tracking, and
    //AgentQueueMsgTracker's keyed by guaranteed message tracking
    private LongHashTable m_guarQAcks = new LongHashTable();
    /**
     * Queue counterpart of m_rcvdXOnceTrackNums: remote tracking number to AgentQueueMsgTracker.
     * While it holds entries, hasInDoubtState reports true.
     */
    private LongHashTable m_rcvdXOnceQTrackNums = new LongHashTable();
    
    //Tracking numbers of queue messages whose delivery to this neighbor is in doubt;
    //these are restored to their queues or expired once resolved
    private IndexedList m_inDoubtQTrackNums = new IndexedList();

    /**
     * Lock for all tracking tables and the in-doubt list, separate from the object monitor that
     * guards m_state, so table updates do not wait on state transitions.
     */
    private Object m_tableSyncObj = new Object();

    /**
     * When this property is set, the constructor turns on full debugging for any neighbor whose
     * name occurs in its value, ignoring case.
     */
    private static final String cDebug = System.getProperty(
		"progress.message.interbroker.Neighbor.debug", null);

    Neighbor(String name, FTPairPeerInfoHolder info)
    {
	// Reads cDebug against the name; for example a value of "BrokerA,BrokerB" enables debugging
	// for a neighbor named "brokera".
	debugName("Neighbor " + name);
	if (cDebug != null) {
	    if (cDebug.toUpperCase().indexOf(name.toUpperCase()) >= 0) {
		debug(true);
		// Sets the low ten flag bits, which include 0x20 tested by run() and 0x40 tested by the
		// queue-ack and in-doubt methods.
		debugFlags |= 0x3ff;
	    } else {
		System.out.println("No connect debug specified for " + name);
	    }
	}

	m_name = name;

	m_id = AddrUtil.stringToClientId(name, "Broker");
	m_connectId = AddrUtil.stringToClientId(name, "Broker connect");

	m_reg = AgentRegistrar.getAgentRegistrar();

	m_inDoubtTime = 0;
	
	// info must list at least one primary connect URL, because the primary acceptor built here is
	// read a few lines below.
	setPeerInfo(info);
	
	m_usingPrimaryBroker = true;
	m_usingPrimaryAcceptor = true;
	
	// A new neighbor always starts by dialing the primary broker's primary acceptor URL.
	m_connectUrl = m_primaryPeerAcceptor.getPrimaryHostPort();

	m_delayCollisionConnect = (Config.BROKER_NAME.compareTo(m_name) > 0);
    }
    
    /**
     * The getters below delegate here, so their results follow whichever broker of the pair
     * m_usingPrimaryBroker currently selects.
     */
    private final PeerAcceptor getActivePeerAcceptor()
    {
        if(m_usingPrimaryBroker)
            return m_primaryPeerAcceptor;
        return m_backupPeerAcceptor;
    }
    
    
    /**
     * passiveConnect sets both flags back to true, so values set here hold only when this is
     * called after it.
     */
    final void setPassiveConnectInfo(boolean primaryBroker,
                                     boolean primaryAcceptor)
    {
        m_usingPrimaryBroker   = primaryBroker;
        m_usingPrimaryAcceptor = primaryAcceptor;
    }
    
    public final void setPeerInfo(FTPairPeerInfoHolder info)
    {
        setPeerInfo(info,false);
    }
    
    /**
     * For each broker of the pair: a null or empty URL list clears its acceptor. Otherwise the
     * acceptor is rebuilt when refreshAcceptors is set or none exists, and re-read in place when
     * one does, so existing references to it see the new URLs.
     */
    public final void setPeerInfo(FTPairPeerInfoHolder info, boolean refreshAcceptors)
    {
        ArrayList pUrls  = info.getPrimaryIBConnectUrls();
        ArrayList bUrls  = info.getBackupIBConnectUrls();

        if((pUrls == null) || (pUrls.size() == 0))
            m_primaryPeerAcceptor = null;
        else
        {
            if(DEBUG) debug("Got peer info primary acceptor: "+info.getPrimaryIBConnectUrls());

            if(refreshAcceptors || (m_primaryPeerAcceptor == null))
                m_primaryPeerAcceptor = new PeerAcceptor(m_name, info, true);
            else
                m_primaryPeerAcceptor.setHostPort(info);
        }
     
        if((bUrls == null) || (bUrls.size() == 0))
            m_backupPeerAcceptor = null;
        else
        {
            if(DEBUG) debug("Got peer info backup acceptor: "+info.getBackupIBConnectUrls());
            
            if(refreshAcceptors || (m_backupPeerAcceptor == null))
                m_backupPeerAcceptor = new PeerAcceptor(m_name, info, false);
            else
                m_backupPeerAcceptor.setHostPort(info);
        }
    }

    public final String		getName()
    {
	return m_name;
    }
    
    /**
     * May be an acceptor URL that a remote broker connected to, not a URL this broker dialed.
     */
    public final String getHostPort()
    {
        return(m_connectUrl);
    }
    
    public final String getDefaultHostPort()
    {
        return(getActivePeerAcceptor().getDefaultHostPort());
    }
    
    public final String getRedirectURLs(String acceptorName)
    {
        return(getActivePeerAcceptor().getHostPorts(acceptorName));
    }
    
    public final int getWeight()
    {
        return(getActivePeerAcceptor().getWeight());
    }

    final long getID()
    {
	return m_id;
    }
    
    final long 			getConnectID()
    { return(this.m_connectId); }

    public final String getCollectiveName()
    {
	return getGroup().getName();
    }

    final CollectiveGroup getGroup()
    {
	return m_group;
    }


    /**
     * Reads m_state under the monitor, unlike the unsynchronized isConnected it wraps.
     */
    final synchronized boolean isActive()
    {
	return isConnected();
    }

    final void setGroup(CollectiveGroup g)
    {
	m_group = g;
    }

    final synchronized long getToken()
    {
	return m_convertToken;
    }

    final synchronized void setToken(long token)
    {
	m_convertToken = token;
    }


    /** 
     * Moves to the PASSIVE_CONNECT state only if:
     *   - the Neighbor has not been invalidated
     *   - the Neighbor is in the DISCONNECTED state
     * Otherwise the connect is rejected with an exception.
     */
    final synchronized void passiveConnect(AgentConnection conn)
    throws EConnectFailure
    {
	// Any state other than DISCONNECTED means a connection or attempt already exists, and an
	// invalidated neighbor refuses every connect.
	if (m_state != DISCONNECTED || m_invalid) {
	    if (DEBUG) {
		debug("rejected passive connect, state is " + m_state);
	    }
	    
	    // Invalidation is reported as a refused connect rather than as already connected.
	    if(m_invalid)
	        throw(new EConnectFailure(179,
	                                  SessionConfig.IB_CONNECT_REFUSED));
    	    
    	    // The neighbor is on the secondary path and the remote now reaches this broker's first
    	    // primary URL, so the flag makes the coming disconnect log a channel switch. The
    	    // connect itself is still refused below.
    	    if(m_state == ACTIVE_SECONDARY)
    	    {
    	        final String primaryUrl = (String)InterbrokerConfig.INTERBROKER_IB_CONNECT_INFO.getPrimaryIBConnectUrls().get(0);
    	        if(conn.getAcceptorUrl().equalsIgnoreCase(primaryUrl)) 
    	            m_channelSwitchInitiated = true;
    	    }
    	    	
	    throw (new EUserAlreadyConnected(toString()));
	}
	
	// Uses the session version negotiated by the listener; validateSessionVer throws before any
	// state changes if it is not supported.
	byte negotiatedSessionVer = conn.getAgentListener().getClientSessionVer();

	if (DEBUG) {
	    debug("Validating Neighbor SessionVer (passive side) " + negotiatedSessionVer);
	}
	validateSessionVer(negotiatedSessionVer);  // may throw incompatible ver exception
	if (DEBUG) {
	    debug("Validated Neighbor SessionVer (passive side) " + negotiatedSessionVer);
	}
	// PASSIVE_CONNECT blocks the connect thread, whose loop runs only in DISCONNECTED, and is the
	// only state passiveConvert starts from besides PASSIVE_CONVERT.
	m_state = PASSIVE_CONNECT;
    	m_usingPrimaryAcceptor = true;
    	m_usingPrimaryBroker   = true;
	// Records the acceptor URL the remote connected to, so logs and toString show the inbound
	// path.
	m_connectUrl = conn.getAcceptorUrl();
	m_passivelyConnected = true;
	if (DEBUG) {
	    debug("state changed to PASSIVE_CONNECT by thread " +
		  Thread.currentThread());
	}
	// Ends any running connect thread: its loop sees the state or thread change and exits; it is
	// interrupted only when Broker.exiting is set.
	stopConnectThread();

    	return;
    }


    /** 
     * Returns a newly generated token and moves to the PASSIVE_CONVERT
     * state only if:
     *   - the Neighbor has not been invalidated and
     *   - the Neighbor is in the PASSIVE_CONNECT state or
     *     the PASSIVE_CONVERT state
     * Returns 0 otherwise.
     */
    final synchronized long passiveConvert()
    {
	// PASSIVE_CONVERT is accepted again, so a repeated convert request replaces the token and
	// exchanger.
	if (m_invalid ||
	    (m_state != PASSIVE_CONNECT && m_state != PASSIVE_CONVERT)) 
	{
	    if (DEBUG) {
		debug("attempted passive convert rejected, thread " +
		      Thread.currentThread());
	    }
	    return 0;
	}
    	
	long token = 0;
	// Zero is the rejection value, so a token of zero is never issued.
	while ((token = generateToken()) == 0) 
	    ; // ensure token not zero
    	
	m_convertToken = token;
	    
	// guaranteed send exchanger
	try {
	    // The exchanger is keyed by the local registrar id, the neighbor id and this token.
	    m_guarAckXchanger = new GuarAckExchanger(
	                          s_ib.getIBSession(),
	                          s_ib.getAgentRegistrar().getId(),
	                          m_id, token, false);
	}
	catch (EGeneralException e) {
	    if (DEBUG) {
		debug("passive convert rejected: could not set up " +
		      "GuarAckExchanger: " + e);
		BrokerComponent.getComponentContext().logMessage(e, 2);
	    }
	    // Rejects with the state left as it was, although m_convertToken already holds the new
	    // token.
	    return 0;
	}
	    
	m_state = PASSIVE_CONVERT;
	if (DEBUG) {
	    debug("state changed to PASSIVE_CONVERT by thread " +
		  Thread.currentThread());
	}

	return token;
    }


    /** 
     * Returns true only if:
     *   - the Neighbor has not been invalidated and
     *   - the Neighbor is in the PASSIVE_CONVERT state and
     *   - the token matches and
     *   - the guaranteed ack exchange succeeds
     */
    final synchronized boolean okToConvert(long token)
    {
	// Only the caller holding the token from the latest passiveConvert may convert.
	if( m_invalid || m_state != PASSIVE_CONVERT || token != m_convertToken)
	{
	    if (DEBUG) {
		debug("okToConvert() returned false for thread " +
		      Thread.currentThread() + ", state is " + m_state);
	    }
	    return false;
	}
	    
	if (DEBUG) { 
	    debug("state changed to CONVERT_IN_PROGRESS by thread " +
		  Thread.currentThread());
	}
	// Set before the exchange: disconnect returns early in CONVERT_IN_PROGRESS, so the exchange is
	// not torn down midway.
	m_state = CONVERT_IN_PROGRESS;

	//Do the convert
	try {
	    m_guarAckXchanger.doExchange();
	}
	catch (EGeneralException e) {
	    if (DEBUG) {
		debug("okToConvert() returning false due to exception in " +
		      "guar ack exchange, thread " + Thread.currentThread());
		BrokerComponent.getComponentContext().logMessage(e, 2);
	    }
	    // On failure the state stays CONVERT_IN_PROGRESS; only abortConvert or activate move out
	    // of it.
	    return false;
	}
	    
	return true;
    }


    /**
     * Transition from a state of CONVERT_IN_PROGRESS or ACTIVE_CONNECT
     * to a state of ACTIVE (or ACTIVE_SECONDARY when connected over the
     * secondary network path).
     */
    final synchronized void activate()
    {
	if (DEBUG) {
	    debug("state changed to ACTIVE by thread " +
		  Thread.currentThread());
	}
	
	// Only a finished convert or the connect thread's own attempt may activate.
	if (m_state != CONVERT_IN_PROGRESS && m_state != ACTIVE_CONNECT) {
	    throw new EAssertFailure(prAccessor.getString("STR054") + 
				     this + ", " + m_state);
	}

	// A connection made over the secondary URL is marked ACTIVE_SECONDARY, which keeps run()'s
	// probe loop for the primary acceptor going.
	if(!m_usingPrimaryAcceptor)
	    m_state = ACTIVE_SECONDARY;
	else
	    m_state = ACTIVE;
	
	// Wakes invalidate, which waits until the state is connected or DISCONNECTED.
	this.notifyAll();

	String bname = m_name;

	// append the remote broker version if it differs from ours
	VersionData thisV = SessionConfig.getCurrentVersionData();
	// If the partner's version differs, the logged name gains its release string, for example a
	// neighbor "B2" logs as "B2 (<release and build>)".
	IClientContext cc = getClient();
	if (cc != null) {
	    AgentConnection ac = cc.getConnection();
	    if (ac != null) {
		VersionData remoteV = ac.getPartnerProductVersion();
		if (!thisV.equals(remoteV)) {
		    String vers = " (" + VersionData.getReleaseAndBuildString(
					   remoteV, "Release Pre-8.0") + ")";
		    bname += vers;
		}
	    }
	}

	if (m_group != null) {
	    String clusterName = m_group.getName();	    
	    // The fourth argument is empty on the primary path and a localized secondary-path marker
	    // otherwise.
	    Object obj[] = {bname, m_connectUrl, clusterName, (m_usingPrimaryAcceptor? "" : prAccessor.getString("SECONDARY_NETWORK_PATH"))};
	    // The message text differs for inbound and outbound connections.
	    if (m_passivelyConnected) {
		BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("STR055B"),
						 obj), 3);
	    } 
	    else {
		BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("STR055A"), 
						 obj), 3);
	    }
	} 
	else {			
	    BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR055") + m_name, 3);
	}
    }
    
    /**
     * Invalidates a Neighbor so it cannot connect or activate.
     */
    final synchronized void invalidate()
    {
	if (DEBUG) {
	    debug("invalidating, state is " + m_state);
	}

	boolean interrupted = false;
	
	// wait until the neighbor is either connected or disconnected
	while (!isConnected() && m_state != DISCONNECTED) {
		try {
			wait();
		}
		catch (InterruptedException e) {
			interrupted = true;	
		}
	}
	
	// An interrupt does not end the wait, so the interrupt status is restored once the state has
	// settled.
	if (interrupted) {
		Thread.currentThread().interrupt();
	}
	
	IClientContext cc = getClient();
	if (cc != null) {
	    cc.onInDoubtXOGroupSendsResolved();
	}

	// From here on no passive connect, convert or automatic reconnect is accepted.
	m_invalid = true;

	stopConnectThread();

	if (DEBUG) {
	    debug("invalidated");
	}
    }


    final synchronized boolean isInvalid()
    {
	return m_invalid;
    }

    /**
     * Transition from any state except CONVERT_IN_PROGRESS
     * to a state of DISCONNECTED.
     */
    final synchronized void disconnect()
    {
	// Ignored during a convert; the convert ends through activate or abortConvert instead.
	if(m_state == CONVERT_IN_PROGRESS)
	{
	    //Do nothing while a convert is in progress
	    return;
	}

	// Releases a convert that was set up but not yet confirmed by okToConvert.
	if(m_state == PASSIVE_CONVERT)
	{
	    //Clear out the convert latches
	    m_guarAckXchanger.abort();
	}

	if (DEBUG) {
	    debug("state changed to DISCONNECTED by thread " +
		  Thread.currentThread());
	}

	// allow active connect failure
	if (m_state == ACTIVE_CONNECT && !m_activeConnectFailure) 
	{
	    throw new EAssertFailure(prAccessor.getString("STR056") + this);
	}

	m_activeConnectFailure = false;
	
	m_state = DISCONNECTED;
	    
	this.notifyAll();
	
	// A channel switch is logged once as such, and the flag is cleared so the next disconnect logs
	// normally.
	if(!m_channelSwitchInitiated)
	{
	    if (m_group != null) 
	    {
	        String clusterName = m_group.getName();
	        Object obj[] = {m_name, m_connectUrl, clusterName, (m_usingPrimaryAcceptor? "" : prAccessor.getString("SECONDARY_NETWORK_PATH"))};
	        if(!m_passivelyConnected)
	            BrokerComponent.getComponentContext().logMessage(
	                    MessageFormat.format(
	                            prAccessor.getString("STR057A"), obj),
	                            2);
	        else
	            BrokerComponent.getComponentContext().logMessage(
	                    MessageFormat.format(
	                            prAccessor.getString("STR057B"), obj),
	                            2);
	    } 
	    else
	        BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR057") + this, 2);
	}
	else
	{
	   m_channelSwitchInitiated = false; 
	   if (m_group != null) 
	   {
	        String clusterName = m_group.getName();
	        Object obj[] = {m_name, clusterName};
	        BrokerComponent.getComponentContext().logMessage(
	            MessageFormat.format(
	                prAccessor.getString("NEIGHBOR_CHANNEL_SWITCH"), obj),
	                3);
	   } 
	   else
	       BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR057") + m_name, 2);
	    
	}
	
	//Wake up the remote broker helper's connect thread
	RemoteBrokerHelper rbh = 
		AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();
	// The remote broker helper's connect thread is woken on every disconnect.
	rbh.wakeUpConnectThread();

	// cancel pending jobs, if any
	AgentRegistrar.getAgentRegistrar().getDurableManager().cancelJobs(this);

	// callbackObject handler callback:
	if(CALLBACK)
	    callback("NeighborClientContext",
		     100002, new Object[0]);

	// Reconnects automatically unless the neighbor was invalidated.
	if(!m_invalid)
	    startConnectThread();
    }

    final synchronized void abortConvert()
    {
	if (DEBUG) {
	    debug("state changed to DISCONNECTED (abortConvert) " +
		  "by thread " +
		  Thread.currentThread());
	}
        
	// Only a convert that reached CONVERT_IN_PROGRESS can be aborted.
	if(m_state != CONVERT_IN_PROGRESS)
	{
	    throw new EAssertFailure(this + prAccessor.getString("STR058") +
	                             m_state);
	}
        
	m_state = DISCONNECTED;
	this.notifyAll();
	// After an aborted passive convert, this side starts dialing the peer itself.
	this.startConnectThread();
    }

    /**
     * Not synchronized itself; it replaces m_connectThread, and any older thread exits when its
     * loop sees the mismatch.
     */
    final void startConnectThread()
    {
	if (!Broker.isInShutdown()) {
	    m_connectThread = new Thread(this,"IB Connect Thread for "+m_name);
	    m_connectThread.start();
    	}
    }

    final void stopConnectThread()
    {
	// Clearing the field alone stops the loop at its next check; interruption is added only while
	// the broker is exiting.
	Thread connectThread = m_connectThread;
	m_connectThread = null;
	if (connectThread != null && Broker.exiting && 
		connectThread.isAlive()) {
	    connectThread.interrupt();
	}
    }

    final void xOnceMsgReceived(long tracking,IAckTracker tracker)
    {
    	synchronized(this.m_tableSyncObj)
    	{
    		// A redirect client other than -1 means the message is delivered to a local client, so
    		// the tracker is filed per client under the tracking number.
    		if(tracker.getRedirectAckClient() != -1)
    		{
    			//so, if we are here, then this is a redirect and we need to track in
    			//for table of client redirect IDs hashed off the main tracking number
    			LongHashTable redirectTrackers = (LongHashTable)m_redirectXOnceTrackNums.get(tracking);
    			
    			if(redirectTrackers == null)
    			{
    				redirectTrackers = new LongHashTable();
    				m_redirectXOnceTrackNums.put(tracking,redirectTrackers);
    			}

    			// A second tracker for the same tracking number and client replaces the first.
    			redirectTrackers.put(tracker.getRedirectAckClient(),tracker);
	       	    	       	    
	       	    // callbackObject handler callback:
    	    	if(CALLBACK) 
    	    	{
    	    	    IClientContext cc = null;
    	    	    try
    	    	    {cc = m_reg.getClient(this.m_id);}
    	    	    catch (EClientNotRegistered e) {}
    	    	    
    	    	    callback("Neighbor",100000,
    	    	            new Object[]{cc.getConnection(),
    	    	                (tracker.getEvent() == null ? null : tracker.getEvent().getMessage()) });
    	    	}
    		}
    		else
    		{
    			// Non-redirected message: one tracker per remote tracking number, and a repeat
    			// replaces the earlier one.
    			m_rcvdXOnceTrackNums.put(tracking,tracker);
    			
    			// callbackObject handler callback:
	    	       if(CALLBACK) 
	    	       {
	    	           IClientContext cc = null;
	    	           try
	    	           {cc = m_reg.getClient(this.m_id);}
	    	           catch (EClientNotRegistered e) {}
	    	           
	    	           callback("Neighbor", 100001,
	    	                   new Object[]{cc.getConnection(),
	    	               (tracker.getEvent() == null ? null : tracker.getEvent().getMessage())} );
	    	       }
    		}
    	}
    }

    final void addGuarAck(long ackTracking, long msgTracking)
    {
    	synchronized(this.m_tableSyncObj)
    	{
    		// Recorded so the later ack-ack, which carries the ack's tracking number, can be
    		// mapped back to the message.
    		m_guarAcks.put(ackTracking, new Long(msgTracking));
    	}
    }

    final boolean handleAckAck(IMgram ack)
    {
    	IAckTracker tracker = null;

    	synchronized(this.m_tableSyncObj)
    	{
    		// An ack-ack whose ack was never recorded, or was already handled or cleared, returns
    		// false.
    		Long msgTracking = (Long) m_guarAcks.remove(ack.getAckHandle().getTrackingNumber());

    		if (msgTracking == null)
    			return(false);

    		// A client id of -1 or the neighbor's own id addresses the plain table; any other id
    		// names the local client a redirected message went to.
    		if ((ack.getAckHandle().getClientID() == -1)||(ack.getAckHandle().getClientID() == this.m_id))
    		{
    			tracker = (IAckTracker) m_rcvdXOnceTrackNums.remove(msgTracking.longValue());
    		}//acks for redirected messages are tracked per client in the redirect table
    		else
    		{
    			LongHashTable redirectTrackers = (LongHashTable) m_redirectXOnceTrackNums.get(msgTracking.longValue());

    			// The ack is consumed even when no redirect entry is left, so true is returned.
    			if (redirectTrackers == null)
    				return(true);

    			tracker = (IAckTracker) redirectTrackers.remove(ack.getAckHandle().getClientID());

    			// clean up table if no other message need to be ack'd for this key
    			if (redirectTrackers.size() == 0)
    			{
    				m_redirectXOnceTrackNums.remove(msgTracking.longValue());
    			}
    		}
    	}

    	// guarAckDone runs outside the lock; only when it returns true is a GuarAckDoneEvt
    	// written, carrying the tracker's replicate-only flag.
    	if (tracker != null)
    	{
    		if (tracker.guarAckDone())
    		{
    			// write event to persistent store and add to pending change list
    			GuarAckDoneEvt evt = new GuarAckDoneEvt(tracker.getTracking());
    			evt.setReplicateOnly(tracker.isReplicateOnly());
    			m_reg.getLogManager().addEvent(evt,true);
    		}
    	}

    	return(true);
    }

    public final int getInDoubtQMsgsCount()
    {
	return(m_inDoubtQTrackNums.count());
    }

    public final int getPendingQMsgsCount()
    {
	// Counts queue messages pending at the neighbor's client; 0 when no client is registered.
	IClientContext cc = getClient();
	if (cc != null) {
	    return cc.getPendingQCount();
	} else {
	    return 0;
	}
    }

    public final IRemoteBroker	getAsRemoteBroker()
    {
	return(this);
    }

    final Vector getXOnceMsgTrackNums()
    {
    	// Built under the lock and returned as a separate Vector, so callers can iterate it
    	// without holding m_tableSyncObj.
    	Vector expandedList = new Vector();

    	//
    	//  This code expands the list of tracking numbers
    	//  from the original list registered by the neighbor
    	//  and inserts all the batched tracking numbers.
    	//
    	synchronized(this.m_tableSyncObj)
    	{
    		Enumeration baseTrackingNums = m_rcvdXOnceTrackNums.keys();

    		while(baseTrackingNums.hasMoreElements())
    		{
    			Long baseNum = (Long)baseTrackingNums.nextElement();

    			AgentGuarMsgTracker tracker = (AgentGuarMsgTracker)(m_rcvdXOnceTrackNums.get(baseNum.longValue()));

    			expandedList.addElement(baseNum);

    			// A batch tracker stands for its base number plus batchSize more; base 100 with
    			// batch size 3 yields 100, 101, 102 and 103.
    			if(tracker.isBatchMessage())
    			{
    				int batchSize = tracker.getBatchSize();

    				long base = baseNum.longValue();

    				for (int i = 1;  i <= batchSize; i++) 
    					expandedList.addElement(new Long( base + i ) );
    			}
    		}
    	}

    	return(expandedList);
    }

    final LongHashTable getXOnceRedirectTrkNums()
    {
    	// The outer table is rebuilt under the lock with each inner table replaced by its clone();
    	// the expansion below works only on this copy.
    	LongHashTable redirectXOnceTrackNumsDeepClone = null;

    	synchronized(this.m_tableSyncObj)
    	{
    		redirectXOnceTrackNumsDeepClone = new LongHashTable();

    		//deep clone so the returned structure is not affected by later changes to the redirect table
    		Enumeration<Long> redirectXOnceTrackNumsKeys = m_redirectXOnceTrackNums.keys();
    		while (redirectXOnceTrackNumsKeys.hasMoreElements())
    		{
    			LongHashTable redirectTrackersClone = null;
    			Long redirectXOnceTrackNumsKey = redirectXOnceTrackNumsKeys.nextElement();
    			LongHashTable redirectTrackers = (LongHashTable) m_redirectXOnceTrackNums.get(redirectXOnceTrackNumsKey);
    			if (redirectTrackers != null)
    			{
    				redirectTrackersClone = (LongHashTable) redirectTrackers.clone();
    			}
    			redirectXOnceTrackNumsDeepClone.put(redirectXOnceTrackNumsKey, redirectTrackersClone);
    		}
    	}

    	//
    	//  This code expands the list of tracking numbers
    	//  from the original list registered by the neighbor
    	//  and inserts all the batched tracking numbers.
    	//
    	LongHashTable expandedTable = new LongHashTable();

    	Enumeration baseTrackingNums = redirectXOnceTrackNumsDeepClone.keys();

    	while(baseTrackingNums.hasMoreElements())
    	{
    		Long baseNum = (Long)baseTrackingNums.nextElement();
    		long baseTracking = baseNum.longValue();

    		Object trackerTable = redirectXOnceTrackNumsDeepClone.get(baseTracking);

    		expandedTable.put(baseTracking, trackerTable);

    		// determine if table is for a batch message
    		boolean isBatchTracker = false;
    		int batchSize = 0;

    		// Batching is read from the first tracker found in the inner table.
    		Enumeration clientTrackers = ((LongHashTable)trackerTable).elements();
    		if (clientTrackers.hasMoreElements())
    		{
    			AgentGuarMsgTracker tracker = (AgentGuarMsgTracker)clientTrackers.nextElement();
    			isBatchTracker = tracker.isBatchMessage();
    			if (isBatchTracker)
    			{
    				batchSize = tracker.getBatchSize();
    			}
    		}

    		// Insert an expanded table entry for each batched tracking
    		if (isBatchTracker)
    		{
    			// Base 200 with batch size 2 adds keys 201 and 202; all three keys map to the same
    			// inner table object.
    			for (int i = 1;  i <= batchSize; i++) 
    				expandedTable.put(baseTracking + i, trackerTable);
    		}
    	}

    	return(expandedTable);
    }

	final void allXOnceAcksDone()
	{
		// Resolves the client's in-doubt group sends before the trackers are closed out.
		IClientContext cc = getClient();
		if(cc != null)
			cc.onInDoubtXOGroupSendsResolved();
			

		GuarAckXchgEvt replOnlyEvt = new 	GuarAckXchgEvt();
		GuarAckXchgEvt evt = new GuarAckXchgEvt();
		int replOnlyCt = 0;
		int ct = 0;
		LongHashTable rcvdXOnceTrackNumsClone = null;
		LongHashTable redirectXOnceTrackNumsClone = null;

		synchronized(this.m_tableSyncObj)
		{
			// Snapshot and clear all three tables in one locked step, then close out trackers
			// outside the lock; ack-acks that arrive later find no entry and handleAckAck returns
			// false.
			rcvdXOnceTrackNumsClone = (LongHashTable) m_rcvdXOnceTrackNums.clone();
			redirectXOnceTrackNumsClone = (LongHashTable) m_redirectXOnceTrackNums.clone();
			m_rcvdXOnceTrackNums.clear();
			m_redirectXOnceTrackNums.clear();

			// clear list of guaranteed acks
			m_guarAcks.clear();
		}
		
		Enumeration enu = rcvdXOnceTrackNumsClone.elements();
		
		while(enu.hasMoreElements())
		{
			IAckTracker tracker = ((IAckTracker) enu.nextElement());

			long ourTracking = tracker.getTracking();
			// The guarAckDone result is not checked here; every tracker goes into one of two batch
			// events.
			tracker.guarAckDone();			

			// add to batch event if replication only
			if (tracker.isReplicateOnly())
			{
				replOnlyCt++;
				replOnlyEvt.addTracking(ourTracking);
			}
			else
			{
				ct++;
				evt.addTracking(ourTracking);
			}
		}

		Enumeration redirects = redirectXOnceTrackNumsClone.elements();

		while(redirects.hasMoreElements())
		{
			Enumeration trackers = ((LongHashTable) redirects.nextElement()).elements();
			while(trackers.hasMoreElements())
			{
				IAckTracker tracker = (IAckTracker)trackers.nextElement();
				tracker.guarAckDone();
				
				if (tracker.isReplicateOnly())
				{
					replOnlyCt++;
					replOnlyEvt.addTracking(tracker.getTracking());
				}
				else
				{
					ct++;
					evt.addTracking(tracker.getTracking());
				}
			}
		}
		
		// report any events
		if (replOnlyCt > 0)
		{
			replOnlyEvt.setReplicateOnly(true);
			m_reg.getLogManager().addEvent(replOnlyEvt,false);
		}
		if (ct > 0)
		{
			evt.setReplicateOnly(false);
			m_reg.getLogManager().addEvent(evt,false);
		}
	}


    /** 
     * Connect thread: connects and converts to this Neighbor, retrying
     * in a loop on failure.  When connected over the secondary network
     * path, keeps trying the primary acceptor until it can switch back.
     */
    public final void run() 
    {
	// Pause before the next attempt; each branch below sets it, and 0 skips the pause.
	int delay;
	PeerAcceptor acceptor = null;
	int connectAttempts = 0;

	if ((debugFlags & 0x20) > 0) {
	    debug("Connect Thread starting: " + m_name);
	}

	// Every connect thread starts on the primary acceptor URL but keeps the broker choice left by
	// earlier attempts.
	m_usingPrimaryAcceptor = true;
	do {
		synchronized (this) {
			// Stops when a connection or another attempt already exists, when this thread has been
			// replaced or stopped, or during shutdown.
			if (m_state != DISCONNECTED || 
					m_connectThread != Thread.currentThread() ||
					Broker.isInShutdown()) {
				break; // not in disconnected state, should not be running
			}
			// ACTIVE_CONNECT makes passiveConnect refuse while this attempt is in flight.
			m_state = ACTIVE_CONNECT;
	        // For example, primary broker with the secondary acceptor selected dials
	        // m_primaryPeerAcceptor.getSecondaryHostPort().
	        acceptor = ((m_usingPrimaryBroker) ? m_primaryPeerAcceptor :
	                m_backupPeerAcceptor);
	        m_connectUrl = ((m_usingPrimaryAcceptor) ? 
	                acceptor.getPrimaryHostPort() : 
	                    acceptor.getSecondaryHostPort());
	        
	        m_passivelyConnected = false;
	        if (DEBUG) {
	        	debug("state changed to ACTIVE_CONNECT by thread " +
	        			Thread.currentThread());
	        }
		}

	    	delay = RETRY_DELAY * 1000;

		CollectiveConnect con = null;
		try {
			con = new CollectiveConnect(this);

			connectAttempts++;
			if ((debugFlags & 0x20) > 0) {
				debug("Connecting to (" + (m_usingPrimaryBroker ? "primary" :
					"backup") + ") " +  m_name + " " + m_connectUrl + 
					(m_usingPrimaryAcceptor ? "" : "(SECONDARY URL)") + 
					" ct= " + connectAttempts);
			}
			// After a successful convert only ACTIVE_SECONDARY keeps the thread running; any other
			// state ends it at the return below.
			if (con.convertToCollective(m_connectUrl, CONVERT_REQ_TIMEOUT, m_usingPrimaryAcceptor)) {
	                if ((debugFlags & 0x20) > 0) {
	                    debug("Connected to (" + 
	                            (m_usingPrimaryBroker ? "primary" : "backup") + ") " +  
	                            m_name + " " + m_connectUrl + 
	                            (m_usingPrimaryAcceptor ? "" : "(SECONDARY URL)") + " ct= " + 
	                            connectAttempts);
	                }
			    
			    //when connected over the secondary network path, keep trying
			    //the primary acceptor so the connection can switch back to it
			
			    if(m_state != ACTIVE_SECONDARY)
			        return;
			    
			    Thread.currentThread().setName("IB Primary Acceptor Connect Thread for " + m_name);
			    
			    // The primary URL of whichever broker the current secondary connection belongs to.
			    final String primaryUrl = (m_usingPrimaryBroker? 
	                            		    m_primaryPeerAcceptor.getPrimaryHostPort() :
	                            		    m_backupPeerAcceptor.getPrimaryHostPort());
			    while(true)
			    {
	                // Probing stops once the neighbor leaves ACTIVE_SECONDARY, this thread is
	                // replaced, or the broker shuts down.
	                synchronized (this) {
	                    if (m_state != ACTIVE_SECONDARY || 
	                            m_connectThread != Thread.currentThread() ||
	                            Broker.isInShutdown()) {
	                        if(DEBUG) debug(this+"Aborting secondary connect: "+m_state+" - "+(m_connectThread != Thread.currentThread()));
	                        return;// no longer on the secondary path, should not be running
	                    }
	                }
			        
	                CollectiveConnect con2 = null;
	                try
	                {
	                    con2 = new CollectiveConnect(this);
	                    // A plain connect just tests whether the primary acceptor is reachable.
	                    con2.connect(primaryUrl);
	                    
	                    //The primary acceptor is reachable: close this probe connection
	                    //and restart the connect thread
	                    
	                    try
	                    {
	                        // The finally replaces this thread with a new connect thread however
	                        // the close ends; the new thread's loop proceeds only once m_state is
	                        // DISCONNECTED.
	                        con2.disconnect(false);
	                    }
	                    catch(Throwable thrown)
	                    {
	                        if(DEBUG) debug("Error closing successful primary reconnect connection" + thrown.getMessage());
	                        if(con2 != null)
	                            con2.cleanUp();
	                        return;
	                    }
	                    finally 
	                    { 
	                        stopConnectThread();
	                        startConnectThread();
	                    }
	                    
                        return;
	                }
	                catch(EUserAlreadyConnected e)
	                {
	                    if(DEBUG) debug(this+"Primary acceptor connection succeeded, killing secondary connection");
	                    synchronized (this) { m_channelSwitchInitiated = true; } 
	                    IClientContext cc = getClient();
	                    if (cc != null) 
	                    {
	                        AgentConnection ac = cc.getConnection();
	                        if (ac != null) ac.close();
	                    }
	                    
	                    if(con2 !=null)
	                        con2.cleanUp();
                        return;
                    }
	                catch(EGeneralException ege)
	                {
	                    if(DEBUG) debug("Unabled to reconnect to primary neighbor acceptor will try again in "+delay+"ms");
	                    if(con2 !=null)
	                        con2.cleanUp();
	                    
	                    try
	                    {
	                        Thread.sleep(delay);
	                    }
	                    catch(InterruptedException ie)
	                    { return; }
	                }
			    }
			}
			
		} catch (EUserAlreadyConnected e) {
			// Both brokers dialed each other at once; per m_delayCollisionConnect one side retries
			// after 100 ms and the other waits the full interval.
			if(m_delayCollisionConnect)
			    delay = RETRY_DELAY * 1000;
			else
			    delay = 100;

			if(DEBUG) debug("connect collision: " + delay);
		} catch (EGeneralException ege) {
		    //If we are pointing at the primary acceptor
		    if((m_usingPrimaryAcceptor) &&
		            (acceptor.getSecondaryHostPort() != null))
		    {
		        if(DEBUG) debug("Primary acceptor connect failed, attempting secondary connect: primary broker: "+
		                        m_usingPrimaryBroker+", Primary Acceptor: "+m_usingPrimaryAcceptor);
		        m_usingPrimaryAcceptor = false;
			    delay = 0;
		    }
		    else
		    {
		        //If we are on the primary broker and a backup exists, try the backup broker now
		        if((m_usingPrimaryBroker) &&
		                (this.m_backupPeerAcceptor != null) && 
		                (m_backupPeerAcceptor.getPrimaryHostPort() != null))
			    {
		            if(DEBUG) debug("Primary neighbor connect failed, attempting backup connect: primary broker: "+
		                    m_usingPrimaryBroker+", Primary Acceptor: "+m_usingPrimaryAcceptor);
		            m_usingPrimaryAcceptor = true;
		            m_usingPrimaryBroker = false;
		            delay = 0;
		        } 
		        else
		        {
			        if(DEBUG) debug("Neighbor connect failed, attempting primary reconnect: primary broker: "+
		                	        m_usingPrimaryBroker+", Primary Acceptor: "+m_usingPrimaryAcceptor);
		            
		            m_usingPrimaryBroker = true;
	                m_usingPrimaryAcceptor = true;

		    	    delay = RETRY_DELAY * 1000;
		    	}
	        }
		    
	        if (DEBUG) {
	            debug("failed to connect: " + ege);
	        }
	    }
		
		
		boolean disconnect = false;
		
		synchronized (this) {
			// already connected
			if (con.getActivated() && isConnected()) {
                // allow active connect failure
                if (DEBUG) {
                    debug("Connect failed after Neighbor activation in state " + m_state + " initiating disconnect.");
                }
                disconnect = true;				
                m_activeConnectFailure = true;
			} else {
			    // Otherwise no other thread may have moved the state away from this thread's
			    // ACTIVE_CONNECT.
			    if (m_state != ACTIVE_CONNECT) {
				    throw new EAssertFailure(prAccessor.getString("STR059") + this +
					    ", " + m_state);
			    }

			    // A plain failure returns to DISCONNECTED, so a passive connect can win while this
			    // thread pauses.
			    m_state = DISCONNECTED;
			    notifyAll();
			    
			    if (DEBUG) {
			        debug("state changed back to DISCONNECTED by thread " +
			                Thread.currentThread());
			    }
			}
		}

		// Called after leaving the monitor.
		if (disconnect) {
		    m_reg.disconnect(m_id, false);
		}
			
		try {
		    if ((debugFlags & 0x20) > 0) {
		        debug("Sleeping for " + delay);
		    }
		    if (delay > 0)
				Thread.sleep(delay);
		} catch (InterruptedException e) {
			// An interrupt, such as stopConnectThread sends while the broker is exiting, ends the
			// loop.
			break;
		}
	} while(true);
    }


    private static final long generateToken()
    {
	// s_random's monitor serializes updates of the shared token across all neighbors; the loop
	// repeats until the product is non-zero.
	synchronized(s_random) {
	    do {
		s_token *= KNUTH;
	    } while (s_token == 0L);
	    return s_token;
	}
    }

     
    public final String		toString()
    {
	return(m_name + "@" + getHostPort() + 
	       (m_usingPrimaryAcceptor? "" : " (secondary network path)"));
    }


    //-----------------------------------------------------
    // IRemoteBroker interface implementation methods
    //-----------------------------------------------------

    /**
     * A Neighbor is by definition a neighbor.
     */
    public final boolean	isNeighbor()
    {
	return true;
    }

    /**
     * http == false.
     */
    public final boolean	isHttp()
    {
	return false;
    }

    /**
     * Sends the mgram through this Neighbor's client context.
     */
    public final void	sendThrough(IMgram m)
    {
	IClientContext cc = null;
	try
	{cc = m_reg.getClient(this.m_id);}
	catch (EClientNotRegistered e) {}
	
	// Nothing is sent while the client is not registered.
	if (cc != null)
	    cc.sendThrough(m);
    }

    /**
     * Sends a queue message to this Neighbor.  Persistent messages that
     * could not be sent are rerouted to the routing queue or restored to
     * their originating queue.
     */
    public final boolean	send(IMgram m)
	throws InterruptedException
    {
	// With no registered client the send is treated as status 1, which is not a delivery.
	IClientContext ncc = getClient();
	boolean successfulDelivery = false;
	int status;
	
	if (ncc != null) 
	{
	    status = ncc.xOnceQSend(m, s_label, false);
	}
	else
	{
		status = 1;
	}

	// send results 0 and 2 mean the message was delivered
	switch (status) 
	{
	case 0:
	case 2:
	    successfulDelivery = true;
	    break;
	}

	// Only persistent messages that were not delivered are put back; non-persistent ones are just
	// reported as not delivered.
	if (m.isJMSPersistent())
	{
	    switch (status) 
	    {
	    case 0:
	    case 2:
	        
	        break;
	        default:
	    {
	        /*
	         * re-route the message to its rightful location, namely:
	         * 1). originating queue
	         * 2). routing queue
	         */
	        String queueName = m.getBrokerHandle().getLocalQueueName();
	        
	        // Messages from the routing queue go back through the remote broker helper; any other
	        // message is restored to its local queue as a one-element list under key 0.
	        if (queueName.equals("SonicMQ.routingQueue")) {
	            if (DEBUG) 
	            {
	                debug(this+": Rerouting: "+m+" to routing queue.");
	            }
	            RemoteBrokerHelper rbh =
	                AgentRegistrar.getAgentRegistrar().getQueueProc().
	                getRemoteBrokerHelper();
	            rbh.rerouteUnacknowledged(m);
	        }
	        else
	        {
	            IAgentQueue iaq = AgentRegistrar.getAgentRegistrar().
	                              getQueueProc().getAgentQueue(queueName);
		    
	            // If the queue no longer exists the message is dropped, with only a debug line.
	            if (iaq != null)
	            {
	                IndexedList mgrams = new IndexedList();
	                mgrams.appendNoDup(0, m);
	            
	                //restore the message to its queue
	                iaq.restore(mgrams, true, false);
	                if (DEBUG) 
	                {
	                    debug("renqueued mgram: "+m+" to queueName = "+queueName);
	                }
	            } 
	            else
	            {
	                if (DEBUG) 
	                {
	                    debug("could not restore mgrams to "+
	                            "queueName = "+queueName+
	                    " b/c queue was not found/deleted. Drop the mgrams");
	                }
	            }
	        }	
	    }
	    }
	}
	// Reports delivery only; the return value does not say whether an undelivered message was put
	// back.
	return successfulDelivery;
    }

    public final String		getUserID()
    {
        return "";
    }
    public final long		getClientID()
    {
	return m_id;
    }

    public final IClientContext getClient()
    {
	try
	{
	    return m_reg.getClient(m_id);
	}
	catch (EClientNotRegistered ecnr)
	{
	    return null;
	}
    }

    public final String 	getNodeName()
    {
	// routing queue
	return Config.ROUTING_NODE_NAME;
    }
    /**
     * Routing node name plus '$' plus the neighbor name; node "R" and neighbor "Beta" give
     * "R$Beta".
     */
    public final String 	getPendingQueueName()
    {
	// pending queue for this session
	return Config.ROUTING_NODE_NAME + '$' + m_name;
    }
    public final String		getBrokerName()
    {
	return m_name;
    }
    /**
     * Every call throws EAssertFailure with an empty message; the current URL is available from
     * getHostPort.
     */
    public final String		getConnectURL()
    {
	throw new EAssertFailure("");
    }
    /**
     * Reads m_state without the monitor; isActive is the synchronized form.
     */
    public final boolean	isConnected()
    {
    	return(m_state == ACTIVE || m_state == ACTIVE_SECONDARY);
    }

    public final boolean	isConnecting()
    {
	return !isConnected() && m_state != DISCONNECTED;
    }

    public final boolean	isOkToDispatch(IMinEnqueuePriorityListener iMinEnqPrioListener)
    {
	if (!isConnected()) return false;

	IClientContext cc = getClient();
	if (cc == null) 
	{
	    return false;
	}
	return cc.okToDispatch(iMinEnqPrioListener);
    }

    public final boolean	isOkToSend(PublishLimiterNotify notifyLimiter)
    {
	IClientContext cc = getClient();
	// A registered client that refuses remote dispatch blocks sending; with no client the decision
	// falls to the priority check.
	if (cc != null && !cc.okToDispatchRemote())
	{
	    return false;
	}
	int prio = getMinSendPriority(notifyLimiter);
	// A minimum priority above 9 means no message may be sent; getMinSendPriority returns 10 when
	// not connected or not registered, so for example 4 allows sending and 10 does not.
	if (prio > 9) return false;
	return true;
    }

    public final int		getMinSendPriority(PublishLimiterNotify notifyLimiter)
    {
	// 10 is the value for "nothing may be sent" used by isOkToSend.
	if (!isConnected()) return 10;

	IClientContext cc = null;
	try
	{
	    cc = m_reg.getClient(m_id);
	}
	catch (EClientNotRegistered e)
	{
	    cc = null;
	}
	if (cc == null) return 10;

	return cc.getMinSendPriority(notifyLimiter);
    }

    //Clears expired messages held by this neighbor's client context
    public final void expireSent()
    throws InterruptedException
    {
    // Nothing expires when disconnected or when the client is not registered.
    if (!isConnected()) return;
	
	IClientContext cc = null;
	try
	{
	    cc = m_reg.getClient(m_id);
	}
	catch (EClientNotRegistered e)
	{
	    cc = null;
	}
	if (cc == null) return;
	
	cc.clearExpiredMsgs();
    }

    public final long getInDoubtTime()
    {
	synchronized (this) {
	    return m_inDoubtTime;
	}
    }

    public final void setInDoubtTime(long time)
    {
	synchronized (this) {
	    m_inDoubtTime = time;
	}
    }

    /* Checks that the negotiated session version is one of the
     * supported interbroker session versions.
     */ 
    private void validateSessionVer(byte negotiatedSessionVer) 
    throws EBrokerVersionMismatchNoSSL 
    {
    	boolean isSupported = false;
    	// Searches the supported versions from the last entry down; an unsupported version throws
    	// EBrokerVersionMismatchNoSSL.
    	for (int i = SessionConfig.SUPPORTED_IB_SESSION_VERS.length - 1; i > -1; i--) {
	    if (negotiatedSessionVer == SessionConfig.SUPPORTED_IB_SESSION_VERS[i]) {
	    	isSupported = true;
	    	break;
	    }
    	}

    	if (!isSupported) {  
	    if(checkDebugFlags(64)) {
	    	debug("validateSessionVer (passive side); SessionVer not supported " +
		      	negotiatedSessionVer);
	    }

	    throw(new EBrokerVersionMismatchNoSSL(
			prAccessor.getString("IB_BROKER_VERSION_MISMATCH"),
			negotiatedSessionVer,
			32));
    	}
    }

    /**
     * Returns the server's version when it is supported, otherwise the last supported entry; with
     * supported versions {a, b, c} and an unsupported server version the result is c.
     */
    byte selectSessionVer(byte defaultSessionVer, byte serverSessionVer)
    {
	byte selectedVer = 0;
	boolean isSupported = false;
	for (int i = SessionConfig.SUPPORTED_IB_SESSION_VERS.length - 1; i > -1; i--) {
	    if (serverSessionVer == SessionConfig.SUPPORTED_IB_SESSION_VERS[i]) {
		isSupported = true;
		break;
	    }
	}

	if (!isSupported) {  
	    selectedVer = SessionConfig.SUPPORTED_IB_SESSION_VERS[
		    SessionConfig.SUPPORTED_IB_SESSION_VERS.length-1];
	    
	    if(checkDebugFlags(64)) {
		debug("validateSessionVer (initiating side); SessionVer not supported " +
			serverSessionVer + " returning " + selectedVer);
	    }
	} else {
	    selectedVer = serverSessionVer;
	}
	
	return selectedVer;
    }

	public final boolean hasInDoubtState() 
	{
		synchronized(m_tableSyncObj) 
		{
			// Queue messages still awaiting an ack-ack count as in-doubt state.
			if (m_rcvdXOnceQTrackNums.size() > 0) 
			{
				if (DEBUG) 
				{
					debug("Has pending state; expecting "
								+ m_rcvdXOnceQTrackNums.size()
								+ " responses to guaranteed acks");
				}

				return true;
			}

			// So do queue messages whose delivery to this neighbor is in doubt.
			Enumeration enu = m_inDoubtQTrackNums.elements();

			if (enu.hasMoreElements()) 
			{
				if (DEBUG) 
				{
					int count = 0;

					// hasMoreElements does not advance the enumeration, so this counts every
					// entry, including the first.
					while (enu.hasMoreElements()) 
					{
					    enu.nextElement();
					    count++;
					}

					debug("Has pending state; expects " + count
									+ " acks to resolve in-doubt messages");
				}

				return true;
			} 
			else
			    {
		    	return false;
			}
		}
	}
	
	final void xOnceQMsgReceived(long tracking, AgentQueueMsgTracker tracker)
	{
		synchronized(m_tableSyncObj)
		{
			m_rcvdXOnceQTrackNums.put(tracking,tracker);
		}
	}
	
	final void addGuarQAck(long ackTracking, long msgTracking) 
	{
		synchronized(this.m_tableSyncObj) 
		{
			m_guarQAcks.put(ackTracking, new Long(msgTracking));
	    }
	}
	
	final void setQMsgInDoubt(long tracking)
	{
	    synchronized(this.m_tableSyncObj)
	    {
	        if(DEBUG) debug("Added to in-doubt list "+tracking);
			// Keyed by the tracking number itself, the key inDoubtQMsgAcknowledged removes by.
			m_inDoubtQTrackNums.appendNoDup(tracking, new Long(tracking));
        }
	}

    public final boolean handleQAckAck(IMgram ack)
    {
            long acktrk = ack.getAckHandle().getTrackingNumber();
            if(DEBUG) debug("In handleQAckAck for "+acktrk);
            boolean needEvent = false;
            long ourTrackNum = 0;
            boolean replicateOnly = false;
            AgentQueueMsgTracker tracker = null;
        
            synchronized(m_tableSyncObj)
            {
                // An unknown or already handled ack returns false; a known ack returns true even
                // if its tracker is already gone.
                Long msgTracking = (Long) m_guarQAcks.remove(acktrk);
                if (msgTracking == null) return false;
                if(DEBUG) debug("In handleQAckAck for "+acktrk+
                        " remote's TrackingNum= "+msgTracking.longValue());

                tracker = (AgentQueueMsgTracker) m_rcvdXOnceQTrackNums.remove(msgTracking.longValue());
            }
        
            if (tracker != null) {
                ourTrackNum = tracker.getTracking();
                // Only when guarAckDone returns true is a GuarQAckDoneEvt written, with the
                // tracker's replicate-only flag.
                needEvent = tracker.guarAckDone();
                replicateOnly = tracker.isReplicateOnly();

                if (needEvent) {
                     GuarQAckDoneEvt evt = new GuarQAckDoneEvt(ourTrackNum);
                     evt.setReplicateOnly(replicateOnly);
                     m_reg.getLogManager().addEvent(evt,true);
                }
                if(DEBUG) debug("In handleQAckAck for "+acktrk+" returning true ");
            }
            return true;
    }
	
	public final void expireInDoubt() throws InterruptedException
	{
		IndexedList inDoubtList = null;
		int count = 0;

		// Clears every in-doubt entry from the state manager, then swaps in a fresh list, so later
		// setQMsgInDoubt calls are not affected by the processing below.
		synchronized (m_tableSyncObj) 
	    {
			Enumeration enu = m_inDoubtQTrackNums.elements();
			while (enu.hasMoreElements()) 
			{
				count++;
				long tracking = ((Long) enu.nextElement()).longValue();
				
				AgentRegistrar.getAgentRegistrar()
					.getQMsgStateMgr().removeInDoubtMsg(tracking);
			}
			
			// An empty list returns early and the current list is kept.
			if (count == 0) 
			{
				if ((debugFlags & 0x40) > 0) 
				{
					debug("Expiring " + count + " in-doubt messages to routing queue");
				}
				
				return;
			}
			
			inDoubtList = m_inDoubtQTrackNums;
			m_inDoubtQTrackNums = new IndexedList();
    	}

		Enumeration enu = inDoubtList.elements();

		while (enu.hasMoreElements()) 
	    {
			long tracking = ((Long) enu.nextElement()).longValue();
			IMgram m = AgentRegistrar.getAgentRegistrar()
					.getQueueMsgSaver().retrieveMgram(tracking);

			// Messages no longer in the store are skipped.
			if (m == null) 
			{
				if (DEBUG) 
				{
					debug("Restoring inDoubt messages to queue: "
								+ "No mgram in db for tracking " + tracking);
				}
				continue;
			}

			// Each remaining message goes to processUndelivered with reason code 6.
			AgentRegistrar.getAgentRegistrar().getQueueProc()
					.processUndelivered(m, 6, true);
		}

		if (DEBUG) 
		{
			debug("Moved " + count + " in-doubt messages to dead message queue");
		}
	}
	
	final void inDoubtQMsgAcknowledged(long tracking)
	{
		Object obj;

		synchronized (this.m_tableSyncObj) 
	    {
			if (DEBUG) 
			{
			    debug("Received ack for "+tracking);
			}

			// Only an entry that was actually in doubt is cleared from the state manager and
			// acknowledged on its tracker.
			obj = m_inDoubtQTrackNums.remove(tracking);

			if (obj != null) 
			{
				if (DEBUG) 
				{
					debug("Message "+tracking+" foung in in-doubt list");
				}
				AgentRegistrar.getAgentRegistrar().getQMsgStateMgr()
						.removeInDoubtMsg(tracking);
			}
		}

	    if (obj != null) 
	    {
	    	AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
	    	if (tracker != null) 
	    	{
	    		tracker.acknowledged(null, false);
	    	}
	    }
    }
  	
	final ISizedEnumeration getXOnceQMsgTrackNums()
	{
		synchronized(this.m_tableSyncObj)
		{
			// Returns the key list while holding the lock.
			return m_rcvdXOnceQTrackNums.keyList();
		} 
	}


    final void allXOnceQAcksDone()
    {
        // Unlike allXOnceAcksDone, the trackers are closed out while the lock is held, all into
        // one event, and both queue tables are cleared together.
        GuarQAckXchgEvt evt = new GuarQAckXchgEvt();
        int ct = 0;

        synchronized(m_tableSyncObj)
        {    
            Enumeration enu = m_rcvdXOnceQTrackNums.elements();
            
            while(enu.hasMoreElements())
            {
                ct++;
                AgentQueueMsgTracker tracker = (AgentQueueMsgTracker) enu.nextElement();
                long ourTracking = tracker.getTracking();
                tracker.guarAckDone();
	    
                // add to batch event
                evt.addTracking(ourTracking);
            }
            
            // now clear out the received trackers and the pending ack-acks
            m_rcvdXOnceQTrackNums.clear();
            m_guarQAcks.clear();
        }
        
        // report event
        if (ct > 0) 
	{
            m_reg.getLogManager().addEvent(evt,false);
        }
        
        if ((debugFlags & 0x40) > 0) 
        {
			debug("Acks confirmed for " + ct + " messages");
        }
    }    

	/**
	 * Restores in-doubt queue messages once all acks are in. Under the lock, state-manager entries
	 * are cleared and each tracking number goes into the replicate-only or normal reenqueue event;
	 * outside it the events are logged and the messages restored grouped by queue.
	 */
	final void allInDoubtQAcksReceived() throws InterruptedException 
	{
		IndexedList inDoubtList = null;
		int count = 0;
	
		InDoubtQMsgReenqueueEvt evt = new InDoubtQMsgReenqueueEvt();
		InDoubtQMsgReenqueueEvt replOnlyEvt = new InDoubtQMsgReenqueueEvt();
		replOnlyEvt.setReplicateOnly(true);
		
		synchronized (m_tableSyncObj) 
		{
			Enumeration enu = m_inDoubtQTrackNums.elements();
	
			while (enu.hasMoreElements()) 
			{
				count++;
				long tracking = ((Long) enu.nextElement()).longValue();
				
				AgentRegistrar.getAgentRegistrar()
						.getQMsgStateMgr().removeInDoubtMsg(tracking);

				AgentQueueMsgTracker tracker = AgentQueueMsgTracker
										.getTracker(tracking);
	
				if(DEBUG) debug("during recovery neighbor = "+this+" recovering message with "+
				        "tracker.getQueueName() "+(tracker == null ? null : tracker.getLocalQueueName()) +" tracking = "+tracking);
				
				 if(tracker != null && tracker.isReplicateOnly()) {
				 replOnlyEvt.addTracking(tracking); 
				 } else {
				 evt.addTracking(tracking); 
				 }
				
				if (tracker != null) 
				{
					// Clears the receiver id on the tracker before the message is restored.
					tracker.setReceiverId(0);
				} 
				else 
				{
					if (DEBUG)
						debug("Tracker for " + tracking + " not found");
				}
			}
	
			// With nothing in doubt, only a log flush is done and the current list is kept.
			if (count == 0) 
			{
				if ((debugFlags & 0x40) > 0) 
				{
					debug("Restored " + count
						  + " recovered in-doubt messages to queues");
				}

				AgentRegistrar.getAgentRegistrar()
						.getLogManager().flush(); // persistence event flush

				return;
			}

			inDoubtList = m_inDoubtQTrackNums;
			m_inDoubtQTrackNums = new IndexedList();
		}

		// log events
		m_reg.getLogManager().addEvent(replOnlyEvt, false);
		// The messages are restored only after the normal reenqueue event has been flushed.
		m_reg.getLogManager().addEvent(evt, true);
		
		//Wait for the flush before restoring the in doubt messages
		m_reg.getLogManager().waitForFlush(evt);
		
		Hashtable mgramsbyQueue = new Hashtable();
		String queueName = null;
		
		IndexedList mgrams = null;
		
		Enumeration enu = inDoubtList.elements();
		while (enu.hasMoreElements()) 
		{
			long tracking = ((Long) enu.nextElement()).longValue();
			IMgram m = AgentRegistrar.getAgentRegistrar()
					.getQueueMsgSaver().retrieveMgram(tracking);
			
			if (m == null) 
			{
				if (DEBUG) 
				{
					debug("Restoring inDoubt messages to queue: "
							  + "No mgram in db for tracking " + tracking);
				}
				continue;
			}

			AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
			// Without a tracker, the queue name is taken from the message's broker handle.
			queueName = (tracker != null) ? tracker.getLocalQueueName() :
				m.getBrokerHandle().getLocalQueueName();
			
			if (mgramsbyQueue.containsKey(queueName)) 
			{
				mgrams = (IndexedList) mgramsbyQueue.get(queueName);
			} 
			else 
			{
				if (DEBUG) 
				{
					debug("Adding indexed list of mgrams to restore to queueName = "+queueName);
				}
				mgrams = new IndexedList();
				mgramsbyQueue.put(queueName, mgrams);
			}

			mgrams.appendNoDup(tracking, m);
			if (DEBUG) 
			{
				debug("appending message to list of "+
						"messages to restore to queueName = "+
				              queueName+" with tracking = "+tracking);
			}
		}

		Enumeration en = mgramsbyQueue.keys();
		while (en.hasMoreElements())
		{ 
			queueName = (String) en.nextElement();
			mgrams = (IndexedList) mgramsbyQueue.get(queueName);
			
			//restore the messages to the routing queue or to their own queue
			
			if(queueName.equals("SonicMQ.routingQueue"))
			{
				RemoteBrokerHelper rbh =
				AgentRegistrar.getAgentRegistrar().getQueueProc().
				getRemoteBrokerHelper();
				
				if (DEBUG) 
				{
					debug(this+": Restoring: "+mgrams.count()+" to routing queue.");
				}

				rbh.rerouteUnacknowledged(mgrams.elements(),false);
			}
			else
			{
				IAgentQueue iaq = AgentRegistrar.getAgentRegistrar().
					                                  getQueueProc().getAgentQueue(queueName);
	
				if (iaq != null) 
				{
					// A queue that no longer exists drops its messages, with only a debug line.
					iaq.restore(mgrams, false, true);
					if (DEBUG) 
					{
						debug("restored mgrams to queueName = "+queueName);
					}
				} 
				else 
				{
					if (DEBUG) 
					{
						debug("could not restore mgrams to "+
								"queueName = "+queueName+
								" b/c queue was not found/deleted. Drop the mgrams");
					}
				}
			}
		}

		if ((debugFlags & 0x40) > 0) 
		{
			debug("Restored " + count + " recovered in-doubt messages to above mentioned queues");
		}
	}

/**
 * Connect data for one broker of a fault-tolerant pair: its first and second interbroker URLs, its
 * default acceptor URL, its load-balance weight and a table from acceptor name to that acceptor's
 * URLs.
 */
final class PeerAcceptor
{
	    private FTPairPeerInfoHolder m_holder = null;
	    
		/**
		 * Chooses the pair's primary or backup lists in ftHolder.
		 */
		private final boolean   m_primary;

		private String          m_primaryIBHostPort;
		private String          m_secondaryIBHostPort;
		private String          m_primaryAcceptorURL;

		private boolean         m_loadBalancingEnabled;

		private int             m_loadBalanceWeight;

		/**
		 * Acceptor name to that acceptor's URLs joined by InterbrokerConfig.HOSTS_SEPARATOR, in
		 * priority order.
		 */
		private Properties		m_acceptors;

		
		PeerAcceptor(String name, FTPairPeerInfoHolder ftHolder, boolean primary)
		{
		    m_primary = primary;
		    
		    applyFTHolderProperties(ftHolder);
		}
		
		/**
		 * The chosen URL list must be non-empty; setPeerInfo builds or refreshes an acceptor only
		 * in that case. URLs ["u1", "u2"] give primary u1 and secondary u2.
		 */
		private final void applyFTHolderProperties(FTPairPeerInfoHolder ftHolder)
		{		    
		    ArrayList ibUrls = null; 
		    
            if(m_primary)
                ibUrls = ftHolder.getPrimaryIBConnectUrls();
            else
                ibUrls = ftHolder.getBackupIBConnectUrls();

            m_primaryIBHostPort = (String)ibUrls.get(0);
		    if(ibUrls.size() > 1)
	            m_secondaryIBHostPort = (String)ibUrls.get(1);
		    
		    // Rebuilt on every call; with no PeerInfoHolder the table stays empty and the URL and
		    // weight fields keep their earlier values.
		    m_acceptors = new Properties();
		    
		    PeerInfoHolder holder = (m_primary? 
            		                 ftHolder.getPrimaryPeerInfoHolder() :
            		                 ftHolder.getBackupPeerInfoHolder());
		    
		    if(holder != null)
		    {
    	    	m_primaryAcceptorURL			= holder.getPrimaryAcceptorURL();
    	    	
		        // Without an explicit acceptor URL, the primary interbroker URL is used as the
		        // default.
		        if(m_primaryAcceptorURL == null)
		            m_primaryAcceptorURL = m_primaryIBHostPort;
    	    	
    	    	m_loadBalancingEnabled			= holder.getLoadBalancingEnabled();
    	    	m_loadBalanceWeight				= holder.getLoadBalanceWeight();

    	    	// store a table of acceptors for this FT_PAIR:
    	    	// acceptor names and their associated Urls
    	    	Hashtable peerTable = holder.getPeerTable();

    	    	if(peerTable != null)
    	    	{
    	    		Enumeration names = peerTable.keys();

	        	    while(names.hasMoreElements())
	        	    {
	        	    	String acceptorName				= (String)names.nextElement();

	        	    	// a collection of Urls for a given acceptor name, in priority order
	        	    	Vector vec = (Vector)peerTable.get(acceptorName);

	        	    	if(vec != null)
	        	    	{
	        	    		// One string will have all the Urls for an Acceptor, in priority order
	        	    		StringBuffer sb = new StringBuffer();

	        	    		Enumeration URLs = vec.elements();

	        	    		// Null URLs are skipped, and the separator goes only between kept
	        	    		// URLs, so [u1, null, u2] becomes u1, separator, u2.
	        	    		boolean empty = true;
            	    		  
	        	    		while(URLs.hasMoreElements())
	        	    		{
	        	    			String URL = (String)URLs.nextElement();

	        	    			if(URL != null)
	        	    			{
	        	    				if (!empty)
	        	    					sb.append(InterbrokerConfig.HOSTS_SEPARATOR);
	        	    				sb.append(URL);
	        	    				empty = false;
	        	    			}
	        	    		}

	        	    		// The key will be the Acceptor name now
	        	    		// the value will be the Url's
	        	    		m_acceptors.put(acceptorName, sb.toString());
	        	    	}
	        	    }
    	    	}
    	   }
	    }

	    public final String getPrimaryHostPort()
	    {return this.m_primaryIBHostPort;}
	    
	    public final String getSecondaryHostPort()
	    {return this.m_secondaryIBHostPort;}
	    
	    public final String getDefaultHostPort()
	    {return this.m_primaryAcceptorURL;}
	    
	    /**
	     * Null for an acceptor name not in the table.
	     */
	    public final String getHostPorts(String acceptorName)
	    {return(this.m_acceptors.getProperty(acceptorName));}
	    
	    public final int getWeight()
	    {return this.m_loadBalanceWeight;}
	    
	    /**
	     * Re-reads everything from ftHolder, replacing the acceptor table with a new one.
	     */
	    final void setHostPort(FTPairPeerInfoHolder ftHolder)
	    {
	        applyFTHolderProperties(ftHolder);
	    } 
	}
}
