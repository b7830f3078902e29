/*
 * Implements a JMS connection on top of a lower-level zclient connection that carries all broker
 * traffic. The constructor reads options from an optional environment Hashtable, has
 * ZConnectionFactory build the zclient connection and connects it, retrying once at a new URL if
 * the broker redirects. It then checks the broker session version, subscribes the default session
 * and fetches the broker and connection IDs used for message IDs. Afterwards it tracks the JMS
 * sessions, connection consumers and temporary destinations created on it, and start, stop and
 * close drive them all in a fixed order, keeping the first error. DefaultMessageHandler turns
 * broker system messages into connection-state changes and, when the connection drops, closes it
 * and reports to the exception listener. InvocationMap and InvocationGraph record which threads
 * are inside connection or session calls, so a caller can find out whether a dispatcher is
 * waiting, directly or through other dispatchers, on a given session.
 */
package progress.message.jimpl;

import com.bradetec.security.pass.client.ILogin;

import java.applet.Applet;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

import progress.message.client.Credentials;
import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EBrokerStateDiscarded;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EBrokerVersionMismatchNoSSL;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EConnectionNotResumable;
import progress.message.client.ECredentialInUse;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EExclusiveQueueOpen;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidCompressionFactory;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETemporaryQueueLimitExceeded;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.jclient.Channel;
import progress.message.jclient.ConnectionFactory;
import progress.message.jclient.ConnectionStateChangeListener;
import progress.message.jclient.RejectionListener;
import progress.message.net.ESocketConnectTimeout;
import progress.message.net.ProgressInetAddress;
import progress.message.resources.prMessageFormat;
import progress.message.util.BiDirHashMap;
import progress.message.util.BiDirMap;
import progress.message.util.IMetricsListener;
import progress.message.util.Lock;
import progress.message.zclient.ClientData;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.Envelope;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.IDoubtResolver;
import progress.message.zclient.xonce.IDoubtResolverCompletionListener;

/**
 * The Connection class is a implementation of javax.jms.Connection
 */
public class Connection implements progress.message.jclient.Connection,
        IDoubtResolver
{

    /**
     * Fully qualified name of the connection-consumer factory; the two connection-consumer methods
     * load the same class name reflectively through a string literal of their own.
     */
    private static final String CONNECTION_CONSUMER_FACTORY_CLASS = "progress.message.jimpl.aspi.CCFactory";

    /**
     * The zclient connection behind this object. The constructor may replace it once after a
     * broker redirect. getBrokerSessionVer and getRoutingNodeName allow it to be null; the other
     * delegating methods assume it has been set.
     */
    protected progress.message.zclient.Connection m_zconnection = null;

    /**
     * Handler created in the constructor before the zclient connection, because it is passed to
     * createZConnection; its session becomes the ack session, and its isGuaranteed flag is passed
     * to handlerDone for every system message.
     */
    MessageHandler m_zmessageHandler = null;

    /**
     * Read by onException and by the drop handling in DefaultMessageHandler; the drop path copies
     * it into a local first, so it calls the same listener it null-checked.
     */
    private ExceptionListener exceptionListener = null;

    /**
     * Notified from changeConnectionState only, and only when the state value actually changes.
     */
    ConnectionStateChangeListener connectionStateChangeListener = null;

    /**
     * Builds the zclient connections for this object and also answers isPersistenceEnabled and
     * receives the rejection listener.
     */
    ZConnectionFactory m_zConnectionFactory;

    /**
     * Either given to the constructor or set once through setClientID; the value at connect time
     * goes into ClientData.
     */
    private String m_clientID = null;

    /**
     * Both IDs are filled by setNewConnectionID from the broker reply; getNextMessageID combines
     * m_connID with the local counter.
     */
    private long m_brokerID;
    private long m_connID;
    /**
     * Local part of the next message ID, reset to 0 each time a new connection ID is fetched.
     */
    private long m_lastLocalID = 0;
    /**
     * Monitor for the increment and possible refetch in getNextMessageID, so two threads never get
     * the same local ID.
     */
    private Object m_lastLocalIdObject = new Object();

    /**
     * The largest value that fits in 16 bits; once the counter passes it, a new connection ID is
     * fetched.
     */
    private static final int MAX_LOCALID = 65535;

    /**
     * Read and written only while holding this object's monitor; set true only after startDelivery
     * succeeds, so a failed start leaves it false and a later start retries everything.
     */
    private boolean m_deliveryStarted = false;

    /**
     * Volatile so the unsynchronized checks in checkClosing and checkClosed see updates made
     * inside close. m_closing is set first and is never cleared again.
     */
    volatile boolean m_closed = false;
    volatile boolean m_closing = false;
    /**
     * Starts at CLOSE; the constructor sets it to 0 directly once connected, and
     * DefaultMessageHandler moves it between 0, 1 and 2.
     */
    volatile int m_connectionState = Connection.CLOSE;
    /**
     * Held across the close decision and released in close's finally block only after the
     * rejection processor has been shut down.
     */
    private Lock m_closeLock = new Lock(this);

    /**
     * Every zclient connection registered here; closeAllZConnections disconnects whatever is still
     * listed.
     */
    private Vector m_zconnections = new Vector();

    /**
     * Taken from the LocalStoreDirectory entry; stays null when no environment is given.
     */
    private String m_storeDir = null;
    /**
     * Copied from the zclient connection after a successful connect.
     */
    private boolean m_isSecure = false;

    public boolean isSecure()
    {
        return m_isSecure;
    }

    /**
     * Set from the persistentDelivery string through Boolean.valueOf, so only a case-insensitive
     * "true" after trimming enables it.
     */
    private boolean m_defaultToPersistentDelivery = false;

    boolean m_hasCC = false;

    /**
     * The default message handler's session, handed out through getAckSession.
     */
    protected progress.message.zclient.Session m_ackSession = null;

    /**
     * Vector of Session objects; start, stop and close each work on a clone so that sessions added
     * or removed meanwhile do not disturb the iteration.
     */
    private java.util.Vector m_jmsSessions = new java.util.Vector();
    /**
     * Durable connection consumers keyed by subscription name; registering a second consumer under
     * the same name replaces and unsubscribes the first.
     */
    private Hashtable m_DurableConnConsumers = new Hashtable();
    /**
     * Non-durable connection consumers, kept free of duplicates by addNondurableCC.
     */
    private Vector m_NonDurConnConsumers = new Vector();

    /**
     * Operation codes for ccStartStopClose; CLOSE is also the connection-state value after which
     * changeConnectionState makes no further changes.
     */
    static final int START = 1;
    static final int STOP = 2;
    static final int CLOSE = 3;

    /**
     * Set from the selectorAtBroker environment entry, which must be a Boolean.
     */
    private boolean m_isSelectorAtBroker = false;
    /**
     * Taken first from the faultTolerant entry and then overwritten with what the zclient
     * connection reports after connecting.
     */
    private boolean m_isFaultTolerant = false;
    private boolean m_defaultDurableMessageOrder = false;

    /**
     * -1 means the environment gave no prefetch setting.
     */
    private int m_prefetchCount = -1;
    private int m_prefetchThreshold = -1;
    private boolean m_minimizeSubscriberTraffic = false;

    /**
     * Milliseconds; applied only to non-transacted sessions by createSession and forced to 0 when
     * persistence is enabled.
     */
    protected int m_sendTimeoutMs = 0;

    /**
     * Only stored and returned through its setter and getter.
     */
    protected javax.jms.Session m_defaultJSession = null;

    /**
     * Created lazily by addTemporaryQueue and set back to null on close; every access holds
     * m_tempQueuesSync rather than this object's monitor.
     */
    private Hashtable m_tempQueues;

    private final Object m_tempQueuesSync = new Object();

    /**
     * Same lifecycle and locking as the temporary queue table, but with m_tempTopicsSync.
     */
    private Hashtable m_tempTopics;

    private final Object m_tempTopicsSync = new Object();

    /**
     * Default of 50 * 1024 = 51200, replaced by defaultTxnBatchSize from the environment.
     */
    private int m_defaultTxnBatchSize = 50 * 1024;

    private int m_flowToDisk = 0;

    private boolean m_splitMultiTopicDelivery = false;

    private boolean m_rethrowCCRuntimeExceptions = false;

    /**
     * Default 128, passed to the zclient connection only when an environment is given.
     */
    private int m_qopCacheSize = 128;

    /**
     * Stays 0 if the broker session version is below 29, even when MAX_DELIVERY_COUNT is set.
     */
    private int m_maxDeliveryCount = 0;

    /**
     * The three final delivery settings are assigned exactly once, before the try block of the
     * constructor, from the environment or from the ConnectionFactory defaults.
     */
    private final int m_asyncDeliveryMode;

    private final int m_deliveryDoubtWindow;

    private final long m_deliveryCloseTimeout;

    // Makes sure the Session class is loaded together with this class
    static
    {
        Class sessionClass = Session.class;
    }

    // Tracks which threads wait on the connection or on sessions, and which
    // dispatcher threads serve which sessions, so that a caller that is
    // itself part of a delivery drain can be detected and a deadlock
    // avoided. The invocation map is synchronized separately.

    private final RejectionProcessor m_rejectionProc;

    /**
     * Dispatcher thread to Session in both directions; every access shown here synchronizes on the
     * map itself.
     */
    private BiDirMap m_sessionMap = new BiDirHashMap();

    /**
     * Pushes also wake threads waiting on the close lock of the session the pushing thread
     * dispatches for.
     */
    private InvocationMap m_invocationMap = new StopCloseInvocationMap(
            m_sessionMap);

    /**
     * Searches the invocation map and session map together; see isWaitingForSession.
     */
    private InvocationGraph m_invocationGraph = new InvocationGraph(
            m_sessionMap, m_invocationMap);

    /**
     * Keeps for each thread a stack of the objects (this connection or a session) it is currently
     * waiting on. push and pop are synchronized on the map, and a thread's entry is removed as
     * soon as its stack is empty, so only threads inside a wait appear.
     */
    static class InvocationMap
    {
        private final Map threads = new HashMap();

        public InvocationMap()
        {
        }

        public synchronized void push(Thread thread, Object obj)
        {
            // The stack list is created on the first push for a thread.
            List stack = (List) threads.get(thread);
            if (stack == null)
            {
                stack = new ArrayList();
                threads.put(thread, stack);
            }
            stack.add(obj);
        }

        public synchronized Object pop(Thread thread)
        {
            // A thread with no stack gets null. For example push(t, conn), push(t, s1), pop(t)
            // returns s1, and the next pop returns conn and removes t's entry, so begin and end
            // calls must be paired.
            List stack = (List) threads.get(thread);
            Object obj = null;
            if (stack != null)
            {
                obj = stack.remove(stack.size() - 1);
                if (stack.size() == 0)
                {
                    threads.remove(thread);
                }
            }
            return obj;
        }

        List getInvocationStack(Thread thread)
        {
            // Not synchronized itself; isPath holds this map's monitor while calling it. The
            // returned list is the live stack, or an empty immutable list for a thread with no
            // entry.
            List stack = (List) threads.get(thread);
            if (stack == null)
            {
                stack = Collections.EMPTY_LIST;
            }
            return stack;
        }
    }

    /**
     * After recording an invocation, wakes all threads waiting on the close lock of the session
     * that the pushing thread dispatches for, if it is a dispatcher.
     */
    static class StopCloseInvocationMap extends InvocationMap
    {
        private final BiDirMap sessionMap;

        public StopCloseInvocationMap(BiDirMap sessionMap)
        {
            this.sessionMap = sessionMap;
        }

        public void push(Thread thread, Object obj)
        {
            // super.push is synchronized on the map, but the notification below runs after that
            // lock is released.
            super.push(thread, obj);
            notifyCloseLock(thread);
        }

        private void notifyCloseLock(Thread thread)
        {
            Session session;
            // The session is looked up under the session map's lock, and that lock is released
            // before the session's close lock is taken, so the two are never held together here.
            synchronized (sessionMap)
            {
                session = (Session) sessionMap.getValue(thread);
            }
            if (session != null)
            {
                Object lock = session.getCloseLock();
                synchronized (lock)
                {
                    lock.notifyAll();
                }
            }
        }
    }

    /**
     * Treats threads as nodes: an entry on a thread's stack that is a session served by a
     * dispatcher thread leads on to that dispatcher's own stack.
     */
    static class InvocationGraph
    {
        private final BiDirMap sessionMap;

        private final InvocationMap invocationMap;

        public InvocationGraph(BiDirMap sessionMap, InvocationMap invocationMap)
        {
            this.sessionMap = sessionMap;
            this.invocationMap = invocationMap;
        }

        public boolean isPath(Thread thread, Object session)
        {
            synchronized (invocationMap)
            {
                // The invocation map's monitor is held for the whole search so no stack changes
                // while it is walked; the visited set is fresh for each query.
                return isPath(thread, session, new HashSet());
            }
        }

        private boolean isPath(Thread thread, Object obj, Set visited)
        {
            // The visited set stops cycles between dispatchers from recursing forever.
            if (visited.contains(thread))
            {
                return false;
            }
            else
            {
                visited.add(thread);
                List stack = invocationMap.getInvocationStack(thread);
                Iterator it = stack.iterator();
                while (it.hasNext())
                {
                    Object o = it.next();
                    // Any Connection entry ends the search with true, as does reaching the target
                    // itself. Example: thread A's stack is [S2], S2's dispatcher is B, and B's
                    // stack is [S1]; asking for S1 from A follows S2 to B and finds S1, so the
                    // result is true.
                    if (o instanceof Connection || o == obj)
                    {
                        return true;
                    }
                    Thread otherThread = null;
                    synchronized (sessionMap)
                    {
                        // Objects that are not sessions registered with a dispatcher give null
                        // here and lead nowhere.
                        otherThread = (Thread) sessionMap.getKey(o);
                    }
                    if (otherThread != null)
                    {
                        if (isPath(otherThread, obj, visited))
                        {
                            return true;
                        }
                    }
                }
                return false;
            }
        }
    }

    /**
     * Constructs the Connection object with the given broker URL and user name
     * and password
     * 
     * @param brokerURL broker URL
     * @param connectID the connection ID
     * @param username user name
     * @param password password
     * @param applet applet used by the connection
     * @exception JMSException if a JMS error occurs
     */
    public Connection(String brokerURL, String connectID, String username,
            String password, Applet applet, String clientID,
            Hashtable environment) throws JMSException
    {
        if (environment != null)
        {
            // Works on a shallow copy, so later changes by the caller to its table do not affect
            // this connection; a null environment stays null and skips every option below.
            environment = (Hashtable) environment.clone();
        }

        String pingInterval = null;
        long pingIntervalValue = -1;

        Integer asyncDeliveryMode = null;

        if (environment != null)
        {
            // The values read before the try block must have the exact types cast to here; a wrong
            // type raises ClassCastException out of the constructor.
            asyncDeliveryMode = (Integer) environment
                    .get("ASYNCHRONOUS_DELIVERY_MODE");
        }

        if (asyncDeliveryMode != null)
        {
            m_asyncDeliveryMode = asyncDeliveryMode.intValue();
        }
        else
        {
            m_asyncDeliveryMode = ConnectionFactory.ASYNCHRONOUS_DELIVERY_MODE_DEFAULT;
        }

        Long deliveryCloseTimeout = null;

        if (environment != null)
        {
            deliveryCloseTimeout = (Long) environment
                    .get("DELIVERY_CLOSE_TIMEOUT");
        }

        if (deliveryCloseTimeout != null)
        {
            m_deliveryCloseTimeout = deliveryCloseTimeout.longValue();
        }
        else
        {
            // The default's int value is widened to long.
            m_deliveryCloseTimeout = ConnectionFactory.DELIVERY_CLOSE_TIMEOUT_DEFAULT
                    .intValue();
        }

        Integer deliveryDoubtWindow = null;

        if (environment != null)
        {
            deliveryDoubtWindow = (Integer) environment
                    .get("DELIVERY_DOUBT_WINDOW");
        }

        if (deliveryDoubtWindow != null)
        {
            m_deliveryDoubtWindow = deliveryDoubtWindow.intValue();
        }
        else
        {
            m_deliveryDoubtWindow = ConnectionFactory.DELIVERY_DOUBT_WINDOW_DEFAULT;
        }

        // Must come before the try, because m_rejectionProc is final and is also passed to
        // createZConnection.
        m_rejectionProc = new RejectionProcessor(this);

        try
        {
            //
            // Reject usernames with embedded wildcards
            //
            if (username != null && (username.indexOf("*") != -1
                    || username.indexOf("#") != -1 || username.indexOf("$") != -1))
            {
                // The wildcard characters are rejected before anything is created, so nothing
                // needs cleaning up on this path.
                throw JMSExceptionUtil.createJMSSecurityException(
                        prAccessor.getString("CONN_INVALID_USER"), null);
            }

            if (username != null)
            {
                // Dots become '$', for example "ops.team" becomes "ops$team"; since '$' itself was
                // just rejected, every '$' in the result came from a dot.
                username = username.replace('.', '$');
            }

            ILogin loginSpi = null;

            if (environment != null
                    && environment.containsKey("login_spi_object"))
            {
                // A login SPI object in the environment takes precedence over the class configured
                // in SessionConfig, which is used only when its name is non-blank.
                loginSpi = (ILogin) environment.get("login_spi_object");
            }

            if (loginSpi == null
                    && SessionConfig.LOGIN_SPI_CLASS_NAME != null
                    && SessionConfig.LOGIN_SPI_CLASS_NAME.trim().length() != 0)
            {
                loginSpi = SessionConfig
                        .createILoginInstance(SessionConfig.LOGIN_SPI_CLASS_NAME);
            }

            Credentials credentials = new Credentials(username, password,
                    loginSpi != null ? loginSpi.getLoginSPI() : null);

            // create the zconnection
            m_zmessageHandler = new DefaultMessageHandler();

            // save incoming connectID
            String connectIdParm = connectID;
            // connectIdParm keeps the caller's value, possibly null, for the factory, while the ID
            // given to the zclient connection gets the "$CONNECTION$" suffix; null becomes the
            // bare suffix.
            if (connectID == null)
            {
                connectID = "";
            }

            connectID += "$CONNECTION$";

            if (clientID != null)
            {
                this.m_clientID = clientID;
            }

            m_zConnectionFactory = new ZConnectionFactory(this, environment,
                    connectIdParm);

            // The handler passed here is the one created just before; the true flag and rejection
            // processor are passed through unchanged.
            m_zconnection = m_zConnectionFactory.createZConnection(connectID,
                    credentials, m_zmessageHandler, true, m_rejectionProc);

            // Authentication SPI use on the zclient connection mirrors whether a login SPI was
            // found.
            if (loginSpi != null)
            {
                m_zconnection.setAuthenticationSPIEnabled(true);
            }
            else
            {
                m_zconnection.setAuthenticationSPIEnabled(false);
            }

            // Registered so that closeAllZConnections can still disconnect it after a drop.
            addZConnection(m_zconnection);

            m_ackSession = m_zmessageHandler.getSession();

            if (applet != null)
            {
                m_zconnection.setApplet(applet);
            }

            if (environment == null)
            {
                // Without an environment only the given URL is used, with none of the options
                // below and none of the selector, delivery-count or prefetch settings applied
                // later.
                m_zconnection.connect(brokerURL, false);
            }
            else
            {
                this.m_storeDir = (String) environment
                        .get("LocalStoreDirectory");

                // A brokerURL entry in the environment overrides the argument as the default
                // broker.
                String defaultBroker = (String) environment.get("brokerURL");

                if (defaultBroker == null)
                {
                    defaultBroker = brokerURL;
                }

                Boolean faultTolerant = (Boolean) environment
                        .get("faultTolerant");
                if (faultTolerant != null)
                {
                    m_isFaultTolerant = faultTolerant.booleanValue();
                }
                else
                {
                    m_isFaultTolerant = false;
                }

                m_zconnection.setEnableFaultTolerance(m_isFaultTolerant);
                if (m_isFaultTolerant)
                {
                    // With fault tolerance on, this object is the application-level doubt
                    // resolver, so the zclient connection calls initiateResolution on it.
                    m_zconnection.setApplicationLevelResolver(this);
                }

                Integer failoverReconnectTimeout = (Integer) environment
                        .get("faultTolerantReconnectTimeout");
                if (failoverReconnectTimeout != null)
                {
                    // Seconds to milliseconds, for example 60 becomes 60000.
                    m_zconnection
                            .setFailoverReconnectTimeout(failoverReconnectTimeout
                                    .intValue() * 1000);
                }

                Integer initialConnectTimeout = (Integer) environment
                        .get("initialConnectTimeout");
                if (initialConnectTimeout != null)
                {
                    // if the value is zero or greater, treat it as seconds,
                    // a negative value is passed on as -1
                    int ict = initialConnectTimeout.intValue();
                    if (ict < 0)
                    {
                        m_zconnection.setInitialConnectTimeout(-1);
                    }
                    else
                    {
                        // For example 10 becomes 10000, while -5 is passed on as -1.
                        m_zconnection.setInitialConnectTimeout(ict * 1000);
                    }
                }

                // Take in socket connect timeout to pass on to zconnection
                Integer socketConnectTimeout = (Integer) environment
                        .get("SOCKET_CONNECT_TIMEOUT");
                if (socketConnectTimeout != null)
                {
                    // Passed on without any unit conversion, unlike the other timeouts here.
                    m_zconnection.setSocketConnectTimeout(socketConnectTimeout
                            .intValue());
                }

                pingInterval = (String) environment.get("pingInterval");

                if (pingInterval != null && !pingInterval.equals(""))
                {
                    try
                    {
                        // An explicit interval always selects synchronous pinging. A value that
                        // does not parse as a long cleans up the zclient connection and is
                        // rethrown wrapped in a JMSException.
                        pingIntervalValue = Long.parseLong(pingInterval);

                        setPingInterval(pingIntervalValue);
                    }
                    catch (NumberFormatException nfe)
                    {
                        if (m_zconnection != null)
                        {
                            m_zconnection.cleanUp();
                        }

                        throw JMSExceptionUtil.createJMSException(nfe);
                    }
                }
                else if (m_isFaultTolerant)
                {
                    // Only reached with fault tolerance on and no explicit interval;
                    // isFaultTolerant() is true in this branch, so SessionConfig.FT_SYNC_PING
                    // alone chooses between asynchronous and synchronous pinging every 30.
                    pingIntervalValue = 30;
                    if (!isFaultTolerant() || !SessionConfig.FT_SYNC_PING)
                    {
                        setAsyncPingInterval(pingIntervalValue);
                    }
                    else
                    {
                        setPingInterval(pingIntervalValue);
                    }
                }

                Long txBufferSize = (Long) environment
                        .get("clientTransactionBufferSize");

                if (txBufferSize != null)
                {
                    // The entry must be a Long.
                    m_zconnection.setTxBufferSize(txBufferSize);
                }

                // Load balancing?
                String loadBalancing = (String) environment
                        .get("loadBalancing");
                // Anything other than a case-insensitive "true" after trimming leaves load
                // balancing off.
                boolean enableLoadBalancing = (loadBalancing != null) ? Boolean
                        .valueOf(loadBalancing.trim()).booleanValue() : false;

                // Force persistent delivery on send() method?
                String persistentDelivery = (String) environment
                        .get("persistentDelivery");
                m_defaultToPersistentDelivery = (persistentDelivery != null) ? Boolean
                        .valueOf(persistentDelivery.trim()).booleanValue()
                        : false;

                // containsKey is used because the entry is a Boolean; a string value would raise
                // ClassCastException.
                if (environment.containsKey("durableSubscriberMessageOrder"))
                {
                    m_defaultDurableMessageOrder = ((Boolean) environment
                            .get("durableSubscriberMessageOrder"))
                            .booleanValue();
                }

                String monitorIntervalString = (String) environment
                        .get("monitorInterval");
                // Given in seconds as a string and converted to milliseconds below; it is kept in
                // a local so that the redirect path can apply it again.
                Integer monitorInterval = ((monitorIntervalString != null) ? new Integer(
                        monitorIntervalString)
                        : null);

                if (monitorInterval != null)
                {
                    m_zconnection.setMonitorInterval(monitorInterval
                            .intValue() * 1000);
                }

                String clientPreferences = (String) environment
                        .get("clientData");

                String clientHost;
                try
                {
                    clientHost = ProgressInetAddress.getLocalHostName();
                }
                catch (Exception e)
                {
                    // Any failure to resolve the local host name falls back to "localhost", so
                    // ClientData always gets a host.
                    clientHost = "localhost";
                }

                ClientData clientData = new ClientData(clientHost, 0,
                        m_clientID, clientPreferences);

                String brokerList = (String) environment.get("brokerList");
                // A comma-separated list replaces the default broker; without a list only the
                // default broker is tried.
                String[] brokers = parseBrokerList(brokerList, defaultBroker);
                String randomize = (String) environment.get("randomizeBrokers");
                boolean enableRandomize = (randomize != null) ? Boolean
                        .valueOf(randomize.trim()).booleanValue() : false;
                String factorList = (String) environment
                        .get("brokerRandomFactors");
                int[] factors = null;
                if (factorList != null)
                {
                    factors = parseFactorList(factorList);
                    // Giving factors turns randomization on regardless of the randomizeBrokers
                    // entry.
                    enableRandomize = true;
                }

                // Default txn batch size
                Integer size = (Integer) environment.get("defaultTxnBatchSize");
                if (size != null)
                {
                    m_defaultTxnBatchSize = size.intValue();
                }

                // Default flow to disk setting.
                Integer setting = (Integer) environment.get("FLOW_TO_DISK");
                if (setting != null)
                {
                    m_flowToDisk = setting.intValue();
                }

                // default setting for splitting multi-topic deliveries into
                // multiple deliveries
                Boolean splitMTDelivery = (Boolean) environment
                        .get("MULTI_TOPIC_SPLIT_DELIVERY");
                if (splitMTDelivery != null)
                {
                    m_splitMultiTopicDelivery = splitMTDelivery.booleanValue();
                }

                Boolean rethrowCCRuntimeExceptions = (Boolean) environment
                        .get("RETHROW_CC_RUNTIME_EXCEPTIONS");
                if (rethrowCCRuntimeExceptions != null)
                {
                    m_rethrowCCRuntimeExceptions = rethrowCCRuntimeExceptions
                            .booleanValue();
                }

                Integer qopCacheSize = (Integer) environment
                        .get("QOP_CACHE_SIZE");
                if (qopCacheSize != null)
                {
                    m_qopCacheSize = qopCacheSize.intValue();
                }

                // Protocol defaults come from the broker list and, like the QOP cache size, are
                // set before connecting.
                m_zconnection.setProtocolDefaults(brokers);
                m_zconnection.setQOPCacheSize(m_qopCacheSize);

                Integer maxSendIOBufSize = (Integer) environment
                        .get("MAX_IO_SEND_BUFFER_SIZE");
                if (maxSendIOBufSize != null)
                {
                    m_zconnection.setMaxSendBufferSize(maxSendIOBufSize);
                }
                Integer minSendIOBufSize = (Integer) environment
                        .get("MIN_IO_SEND_BUFFER_SIZE");
                if (minSendIOBufSize != null)
                {
                    // The maximum is set first so the minimum can be clamped to it, and the
                    // minimum before the initial size, which is raised to at least the minimum.
                    // Example: maximum 8192 and minimum 16384 give a minimum of 8192, and an
                    // initial 1024 then becomes 8192.
                    m_zconnection.setMinSendBufferSize(Math.min(minSendIOBufSize.intValue(), m_zconnection.getMaxSendBufferSize()));
                }

                Integer initSendIOBufSize = (Integer) environment
                        .get("INITIAL_IO_SEND_BUFFER_SIZE");
                if (initSendIOBufSize != null)
                {
                    m_zconnection.setInitialSendBufferSize(Math.max(initSendIOBufSize.intValue(), m_zconnection.getMinSendBufferSize()));
                }

                Integer maxRcvIOBufSize = (Integer) environment
                        .get("MAX_IO_RCV_BUFFER_SIZE");
                if (maxRcvIOBufSize != null)
                {
                    m_zconnection.setMaxRcvBufferSize(maxRcvIOBufSize);
                }
                Integer minRcvIOBufSize = (Integer) environment
                        .get("MIN_IO_RCV_BUFFER_SIZE");
                if (minRcvIOBufSize != null)
                {
                    // Receive buffers follow the same order and clamping as the send buffers
                    // above.
                    m_zconnection.setMinRcvBufferSize(Math.min(minRcvIOBufSize.intValue(), m_zconnection.getMaxRcvBufferSize()));
                }

                Integer initRcvIOBufSize = (Integer) environment
                        .get("INITIAL_IO_RCV_BUFFER_SIZE");
                if (initRcvIOBufSize != null)
                {
                    m_zconnection.setInitialRcvBufferSize(Math.max(initRcvIOBufSize.intValue(), m_zconnection.getMinRcvBufferSize()));
                }

                Boolean isLGInstrumented = (Boolean) environment
                        .get("LG_ENABLED");
                Integer downStreamNodeType = (Integer) environment
                        .get("LG_DOWN_STREAM_NODE_TYPE");

                if (isLGInstrumented != null)
                {
                    // The node type stays -1 when LG_DOWN_STREAM_NODE_TYPE is absent; nothing is
                    // set at all unless LG_ENABLED is present.
                    int nodeType = -1;
                    if (downStreamNodeType != null)
                    {
                        nodeType = downStreamNodeType.intValue();
                    }
                    m_zconnection.setLGSetting(
                            isLGInstrumented.booleanValue(), nodeType);
                }

                Boolean isCompressionEnabled = (Boolean) environment
                        .get("ENABLE_COMPRESSION");
                String compressionFactory = (String) environment
                        .get("COMPRESSION_FACTORY");

                if (isCompressionEnabled != null
                        && isCompressionEnabled.booleanValue())
                {
                    // The factory name may be null here; an unusable factory surfaces as
                    // EInvalidCompressionFactory, handled below.
                    m_zconnection.initCompressionFactory(compressionFactory);
                }

                try
                {
                    m_zconnection.connect(brokers, enableLoadBalancing,
                            enableRandomize, factors, clientData, null);
                }
                catch (EBrokerRedirected e)
                {
                    // need to reconnect with the new broker URL...
                    m_zconnection.cleanUp();
                    // After a redirect the old connection is cleaned up and a new one is built
                    // with the same ID, credentials, handler and rejection processor. Only the
                    // monitor interval, socket timeout, applet and fault-tolerance flag are
                    // applied to it, and it connects to the single redirected URL, so the ping,
                    // buffer, QOP, compression and protocol settings made above are not carried
                    // over.
                    m_zconnection = m_zConnectionFactory.createZConnection(
                            connectID, credentials, m_zmessageHandler, true,
                            m_rejectionProc);

                    // if monitorInterval was set, set it on new connection
                    if (monitorInterval != null)
                    {
                        m_zconnection.setMonitorInterval(monitorInterval
                                .intValue() * 1000);
                    }
                    // if socketConnectTimeout was set, set it on new connection
                    if (socketConnectTimeout != null)
                    {
                        m_zconnection
                                .setSocketConnectTimeout(socketConnectTimeout
                                        .intValue());
                    }

                    if (applet != null)
                    {
                        m_zconnection.setApplet(applet);
                    }

                    m_zconnection.setEnableFaultTolerance(m_isFaultTolerant);

                    // New connection over redirected broker URL
                    m_zconnection.connect(e.getNewBrokerURL(), false);
                }
            }

            // Check that the broker session version is supported by the JMS client
            boolean isJMSSupportedSessionVer = false;
            // Scans the supported versions from the end; any match is enough.
            for (int i = SessionConfig.SUPPORTED_JMSCLIENT_SESSION_VERS.length - 1; i > -1; i--)
            {
                if (m_zconnection.getBrokerSessionVer() == SessionConfig.SUPPORTED_JMSCLIENT_SESSION_VERS[i])
                {
                    isJMSSupportedSessionVer = true;
                    break;
                }
            }
            // Applications whose application id marks them as MessageFlow
            // are accepted regardless of the broker session version
            if (!isJMSSupportedSessionVer
                    && m_zconnection.getSecurityContext().getAppid().indexOf(
                            "SonicMQ/mf/") == -1)
            {
                // Carries the broker's reported session version in the exception, which the
                // handler below wraps after cleaning up.
                throw new EBrokerVersionMismatchNoSSL(prAccessor
                        .getString("VERSION_MISMATCH"), m_zconnection
                        .getBrokerSessionVer(), 32);
            }

            // The zclient connection's own view replaces the requested flag, because it may differ
            // from what was asked for.
            m_isFaultTolerant = m_zconnection.isFaultToleranceEnabled();

            // Always start receiving messages on the first zsession
            m_zconnection.getDefaultSession().subscribe(
                    SessionConfig.getClientPrefix() + "#");

            // Assigned directly rather than through changeConnectionState, which ignores every
            // change while the state is still CLOSE, its initial value.
            m_connectionState = 0;

            m_isSecure = m_zconnection.isSecure();

            // Needs the connected default session, since it requests the IDs from the broker; the
            // local message counter starts at 0 here.
            setNewConnectionID();

            if (environment != null
                    && environment.containsKey("selectorAtBroker"))
            {
                m_isSelectorAtBroker = ((Boolean) environment
                        .get("selectorAtBroker")).booleanValue();
            }

            if (environment != null
                    && environment.containsKey("MAX_DELIVERY_COUNT"))
            {
                m_maxDeliveryCount = ((Integer) environment
                        .get("MAX_DELIVERY_COUNT")).intValue();
                // A MAX_DELIVERY_COUNT entry has no effect on brokers with session version below
                // 29.
                if (m_zconnection.getBrokerSessionVer() < 29)
                {
                    m_maxDeliveryCount = 0;
                }
            }

            // prefetch settings
            if (environment != null)
            {
                String prefetchCountString = (String) environment
                        .get("prefetchCount");
                // Prefetch values arrive as strings and are parsed with Integer; no range check is
                // made.
                Integer prefetchCount = (prefetchCountString != null) ? new Integer(
                        prefetchCountString)
                        : null;

                if (prefetchCount != null)
                {
                    setPrefetchCount(prefetchCount.intValue());
                }

                String prefetchThresholdString = (String) environment
                        .get("prefetchThreshold");
                Integer prefetchThreshold = (prefetchThresholdString != null) ? new Integer(
                        prefetchThresholdString)
                        : null;

                if (prefetchThreshold != null)
                {
                    setPrefetchThreshold(prefetchThreshold.intValue());
                }

                if (environment.containsKey("MINIMIZE_SUBSCRIBER_TRAFFIC"))
                {
                    m_minimizeSubscriberTraffic = ((Boolean) environment
                            .get("MINIMIZE_SUBSCRIBER_TRAFFIC")).booleanValue();
                }

                // send timeout, falling back to the default when not positive
                if (environment.containsKey("SEND_TIMEOUT"))
                {
                    // Example: SEND_TIMEOUT 0 or absent gives JMS_SEND_TIMEOUT_DEFAULT, and with
                    // persistence enabled the timeout becomes 0 whatever was configured.
                    this.m_sendTimeoutMs = ((Integer) environment
                            .get("SEND_TIMEOUT")).intValue();
                }

                m_sendTimeoutMs = (m_sendTimeoutMs > 0) ? m_sendTimeoutMs
                        : SessionConfig.JMS_SEND_TIMEOUT_DEFAULT;

                // no send timeout when persistence is enabled
                m_sendTimeoutMs = (m_zConnectionFactory
                        .isPersistenceEnabled()) ? 0 : m_sendTimeoutMs;
            }

            // Called last, only after every setting above has been applied without error.
            m_rejectionProc.onConnected(this);
        }
        catch (javax.jms.JMSException jmse)
        {
            // JMSExceptions are rethrown as they are, without the cleanUp that the handlers below
            // perform.
            throw jmse;
        }
        catch (EDefaultHandlerNotSet edhns)
        {
            // Each zclient failure below follows one pattern: clean up the zclient connection if
            // one was created, then wrap the error. Security-related failures become
            // JMSSecurityException, the rest plain JMSException.
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(edhns);
        }
        catch (EInvalidSubjectSyntax eiss)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(eiss);
        }
        catch (ESocketConnectTimeout esct)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            // Socket connect timeouts get the error code "-5001" and the exception's toString as
            // message.
            throw JMSExceptionUtil.createJMSException(esct.toString(), "-5001",
                    esct);
        }
        catch (ENetworkFailure enf)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(enf);
        }
        catch (EBrokerVersionMismatch ebvm)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(ebvm);
        }
        catch (EBrokerVersionMismatchNoSSL ebvm)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(ebvm);
        }
        catch (EParameterIsNull epis)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(epis);
        }
        catch (EConnectionLimitExceeded ecle)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            // Exceeding the connection limit gets the error code "-26".
            throw JMSExceptionUtil.createJMSException(ecle.getMessage(), "-26",
                    ecle);
        }
        catch (ECredentialInUse ecin)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSSecurityException(ecin);
        }
        catch (EUnknownBrokerHost eubh)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(eubh);
        }
        catch (EAlreadyConnected eac)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(eac);
        }
        catch (EInauthenticBroker eib)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSSecurityException(eib);
        }
        catch (EUserAlreadyConnected euac)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            // The message names the connect ID as suffixed with "$CONNECTION$" and the username
            // after its dots were turned into '$'.
            String msgf = prAccessor.getString("CONN_ALREADY_EXISTS");
            Object[] obj = new Object[]
            { connectID, username };
            String result = prMessageFormat.format(msgf, obj);
            throw JMSExceptionUtil.createJMSException(result, euac);
        }
        catch (EAnonymousConnectionDisallowed eacd)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(eacd);
        }
        catch (EInvalidApplicationId eiad)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(eiad);
        }
        catch (EInvalidUserId eiad)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            // The wrapped message is the same invalid-user text used for rejected usernames above.
            throw JMSExceptionUtil.createJMSSecurityException(prAccessor
                    .getString("CONN_INVALID_USER"), eiad);
        }
        catch (EPasswordExpired epe)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSSecurityException(epe);
        }
        catch (EInvalidCompressionFactory eicf)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(eicf);
        }
        catch (EUnusableConnection euc)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(euc);
        }
        catch (ESecurityPolicyViolation espv)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSSecurityException(espv);
        }
        catch (ESecurityGeneralException esge)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSSecurityException(esge);
        }
        catch (EGeneralException ge)
        {
            // Catches any EGeneralException not matched by an earlier, more specific clause.
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(ge);
        }
        catch (java.io.IOException e)
        {
            if (m_zconnection != null)
            {
                m_zconnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public boolean isPersistenceEnabled()
    {
        // False when no factory exists.
        if (m_zConnectionFactory != null)
        {
            return m_zConnectionFactory.isPersistenceEnabled();
        }

        return false;
    }

    public progress.message.zclient.Connection getZConnection()
    {
        return this.m_zconnection;
    }

    public void checkPersistence(String opname) throws JMSException
    {
        // Rejects the named operation with an IllegalStateException whenever the factory reports
        // persistence as enabled.
        if (isPersistenceEnabled())
        {
            throw new javax.jms.IllegalStateException(prMessageFormat.format(
                    prAccessor.getString("SF_NOT_ALLOWED"), new Object[]
                    { opname }));
        }
    }

    protected String[] parseBrokerList(String brokerList,
            String defaultBrokerURL)
    {
        String[] brokers = null;
        int numBrokers = 0;

        if (brokerList != null)
        {
            StringTokenizer st = new StringTokenizer(brokerList, ",");

            numBrokers = st.countTokens();

            if (numBrokers > 0)
            {
                brokers = new String[numBrokers];

                for (int i = 0; i < numBrokers; i++)
                {
                    brokers[i] = st.nextToken();
                }
            }
        }
        else
        {
            brokers = new String[1];

            brokers[0] = defaultBrokerURL;
        }

        return brokers;
    }

    int[] parseFactorList(String factorList)
    {
        if (factorList != null)
        {
            // Factors are separated by whitespace, and non-numbers or values below 1 become 1: "3
            // x 0 5" gives [3, 1, 1, 5].
            StringTokenizer st = new StringTokenizer(factorList);
            int numFactors = st.countTokens();
            int[] factors = new int[numFactors];
            for (int i = 0; i < numFactors; i++)
            {
                try
                {
                    factors[i] = Integer.parseInt(st.nextToken());
                    if (factors[i] < 1)
                    {
                        factors[i] = 1;
                    }
                }
                catch (NumberFormatException ex)
                {
                    factors[i] = 1;
                }
            }
            return factors;
        }
        else
        {
            // return an empty array
            return new int[0];
        }
    }

    /**
     * Return client ID
     * 
     * @return client ID
     * @exception IllegalStateException if the Connection is closed
     */
    public String getClientID() throws JMSException
    {
        // Uses checkClosed, so the ID can still be read while close is in progress.
        checkClosed();
        return m_clientID;
    }

    /**
     * Set client ID
     * 
     * @param clientID the client ID
     * @exception IllegalStateException if Connection is closed or, is the same
     *                as a previously set client id, or has been used to create
     *                a Session.
     */
    public void setClientID(String clientID) throws JMSException
    {
        checkClosed();

        // A client ID can be set only while none is set and no session exists; setting null leaves
        // it unset, so a later call is still allowed.
        if (m_clientID != null || !m_jmsSessions.isEmpty())
        {
            throw new javax.jms.IllegalStateException(prAccessor
                    .getString("CLIENT_ID_ALREADY_SET"));
        }

        // Client IDs cannot contain dots, '$' or the '#' and '*' wildcard
        // characters
        if (clientID != null
                && (clientID.indexOf("#") != -1 || clientID.indexOf("*") != -1
                        || clientID.indexOf("$") != -1 || clientID
                        .indexOf(".") != -1))
        {
            throw new InvalidClientIDException(prAccessor
                    .getString("CONN_INVALID_CLIENT_ID")
                    + clientID);
        }

        m_clientID = clientID;
    }

    /**
     * Return connection meta data
     * 
     * @return connection meta data
     * @exception IllegalStateException if Connection is closed
     */
    public javax.jms.ConnectionMetaData getMetaData() throws JMSException
    {
        checkClosed();
        // A new metadata object is returned on each call.
        return new ConnectionMetaData();
    }

    /**
     * Set the exception listener
     * 
     * @param listener the exception listener
     * @exception IllegalStateException if Connection is closed
     */
    public void setExceptionListener(ExceptionListener listener)
            throws JMSException
    {
        checkClosed();
        exceptionListener = listener;
    }

    /**
     * Return the exception listener
     * 
     * @exception IllegalStateException if Connection is closed
     */
    public ExceptionListener getExceptionListener() throws JMSException
    {
        checkClosed();
        return exceptionListener;
    }

    /**
     * Set the rejection listener
     * 
     * @param listener the rejection listener
     * @exception IllegalStateException if Connection is closed
     */
    public void setRejectionListener(RejectionListener listener)
            throws JMSException
    {
        checkClosed();
        // The listener goes both to the rejection processor and to the factory.
        m_rejectionProc.setRejectionListener(listener);
        m_zConnectionFactory.setRejectionListener(listener);
    }

    final RejectionProcessor getRejectionProcessor()
    {
        return m_rejectionProc;
    }

    /**
     * Start the delivery of incoming messages
     * 
     * @exception IllegalStateException if Connection is closed
     */
    public synchronized void start() throws JMSException
    {
        // Check state of connection. If we were already closed, exit.
        checkClosing();

        // If we were already started, return.
        if (m_deliveryStarted)
        {
            return;
        }

        // Sessions are started from a snapshot, then connection consumers, then zclient delivery.
        // Each failure is kept only if it is the first, so every step is tried and the first error
        // is thrown at the end; the started flag is set only when zclient delivery starts.
        JMSException exc = null;

        // Vector.clone gives a snapshot, so sessions added meanwhile wait in addJMSSession for
        // this monitor and are then started there.
        Enumeration sessions = ((Vector) m_jmsSessions.clone()).elements();

        while (sessions.hasMoreElements())
        {
            Session session = (Session) sessions.nextElement();
            try
            {
                session.start();
            }

            catch (JMSException e)
            {
                if (exc == null)
                {
                    exc = e;
                }
            }
        }

        // Connection consumers are started after the sessions and before zclient delivery begins.
        if (hasConnectionConsumer())
        {
            try
            {
                ccStartStopClose(START);
            }
            catch (JMSException e)
            {
                if (exc == null)
                {
                    exc = e;
                }
            }
        }

        try
        {
            m_zconnection.startDelivery();
            m_deliveryStarted = true;
        }
        catch (EUnusableConnection e)
        {
            if (exc == null)
            {
                exc = JMSExceptionUtil.createJMSException(e);
            }
        }
        catch (ENetworkFailure e)
        {
            if (exc == null)
            {
                exc = JMSExceptionUtil.createJMSException(e);
            }
        }
        catch (ESecurityPolicyViolation e)
        {
            if (exc == null)
            {
                exc = JMSExceptionUtil.createJMSException(e);
            }
        }
        catch (EGeneralException e)
        {
            if (exc == null)
            {
                exc = JMSExceptionUtil.createJMSException(e);
            }
        }

        if (exc != null)
        {
            throw exc;
        }
    }

    /**
     * Stop the delivery of incoming messages
     * 
     * @exception IllegalStateException if Connection is closed
     */
    public void stop() throws JMSException
    {
        // The thread is recorded as waiting on the connection before it blocks on the monitor, so
        // the invocation graph reports it while it waits; the finally block keeps the stack
        // balanced.
        beginWaitForConnection();
        try
        {
            synchronized (this)
            {
                checkClosing();
                // Runs under checkClosing, so stopping during or after close throws instead.
                stopImpl();
            }
        }
        finally
        {
            endWaitForConnection();
        }

    }

    private void stopImpl() throws JMSException
    {
        // Stopping a connection that is not delivering does nothing, not even a zclient call.
        if (!m_deliveryStarted)
        {
            return;
        }

        // Same order and first-error rule as start: sessions, connection consumers, then zclient
        // delivery, with the started flag cleared only when zclient delivery stops without error.
        JMSException exc = null;

        if (m_jmsSessions != null)
        {
            Enumeration sessions = ((java.util.Vector) m_jmsSessions.clone())
                    .elements();

            while (sessions.hasMoreElements())
            {
                Session session = (Session) sessions.nextElement();
                try
                {
                    session.stop();
                }
                catch (JMSException e)
                {
                    if (exc == null)
                    {
                        exc = e;
                    }
                }
            }
        }

        if (hasConnectionConsumer())
        {
            try
            {
                ccStartStopClose(STOP);
            }
            catch (JMSException e)
            {
                if (exc == null)
                {
                    exc = e;
                }
            }
        }

        try
        {
            m_zconnection.stopDelivery();
            m_deliveryStarted = false;
        }

        catch (EUnusableConnection e)
        {
            if (exc == null)
            {
                exc = JMSExceptionUtil.createJMSException(e);
            }
        }
        catch (ENetworkFailure e)
        {
            if (exc == null)
            {
                exc = JMSExceptionUtil.createJMSException(e);
            }
        }
        catch (ESecurityPolicyViolation e)
        {
            if (exc == null)
            {
                exc = JMSExceptionUtil.createJMSException(e);
            }
        }
        catch (EGeneralException e)
        {
            if (exc == null)
            {
                exc = JMSExceptionUtil.createJMSException(e);
            }
        }

        if (exc != null)
            throw exc;
    }

    /**
     * Close the Connection.
     * 
     * @exception IllegalStateException if Connection is closed
     */

    public void close() throws JMSException
    {
        // lock m_closing and m_closed
        boolean close = false;
        // The first caller to find neither flag set marks the connection closing and runs
        // closeImpl; later or concurrent callers return without doing anything. Both the monitor
        // and the close lock are held across that decision, and an exception from closeImpl still
        // reaches the caller after the finally block.
        beginWaitForConnection();
        try
        {
            synchronized (this)
            {
                m_closeLock.lock();

                if (!m_closing && !m_closed)
                {
                    m_closing = true;
                    close = true;
                    closeImpl();
                }
            }
        }
        finally
        {
            try
            {
                if (close)
                {
                    // Shut down only by the call that performed the close, and even when closeImpl
                    // threw.
                    m_rejectionProc.shutdown();
                }
            }
            finally
            {
                m_closeLock.unlock();
                endWaitForConnection();
            }
        }
    }

    private void closeImpl() throws JMSException
    {
        JMSException exc = null;

        // Make sure a potential reconnect has been stopped 
        // before we attempt to disconnect the connection
        getZConnection().preemptFTReconnect();

        // Steps run in a fixed order: stop delivery, close sessions, close connection consumers,
        // delete temporary destinations, then disconnect. The first failure is kept while the
        // remaining steps still run.
        try
        {
            stopImpl();
        }
        catch (JMSException e)
        {
            exc = e;
        }

        if (m_jmsSessions != null)
        {
            Enumeration sessions = ((java.util.Vector) m_jmsSessions.clone())
                    .elements();

            while (sessions.hasMoreElements())
            {
                Session session = (Session) sessions.nextElement();
                try
                {
                    // closeInternal is used on a snapshot because closing a session may change the
                    // session list.
                    session.closeInternal();
                }
                catch (JMSException e)
                {
                    if (exc == null)
                    {
                        exc = e;
                    }
                }
            }
        }

        if (hasConnectionConsumer())
        {
            try
            {
                ccStartStopClose(CLOSE);
            }
            catch (JMSException e)
            {
                if (exc == null)
                {
                    exc = e;
                }
            }
        }

        // Temporary destinations are deleted while the zclient connection is still connected, and
        // their tables end up null.
        closeAndRemoveTemporaryQueues();
        closeAndRemoveTemporaryTopics();

        try
        {
            removeZConnection(m_zconnection);
            try
            {
                // ENotConnected is ignored, so closing after the broker connection was already
                // lost still completes.
                m_zconnection.disconnect(true);
            }
            catch (ENotConnected e)
            {
                // Ignore ENotConnected...
            }
            catch (ENetworkFailure e)
            {
                throw JMSExceptionUtil.createJMSException(e);
            }
            catch (ESecurityPolicyViolation e)
            {
                throw JMSExceptionUtil.createJMSException(e);
            }
            catch (EGeneralException e)
            {
                throw JMSExceptionUtil.createJMSException(e);
            }

            m_closed = true;
            // Moves the state to CLOSE and notifies the listener; after that the state never
            // changes again.
            changeConnectionState(CLOSE);
        }
        catch (JMSException e)
        {
            if (exc == null)
            {
                exc = e;
            }
        }

        // Set again here so the connection counts as closed even when disconnecting failed.
        m_closed = true;

        if (exc != null)
        {
            // if the linked exception is an EGeneralException, ignore it
            Exception linked = exc.getLinkedException();
            // Only the first recorded exception is examined; if it wraps an EGeneralException,
            // close returns normally even if later steps failed differently.
            if (linked != null && (linked instanceof EGeneralException))
            {
                return;
            }

            throw exc;
        }
    }

    /**
     * Returns the effective user id
     * 
     * @return user id
     */
    public String getUsername()
    {
        return m_zconnection.getEffectiveUid();
    }

    /**
     * Returns the connect id used
     * 
     * @return connect id
     */
    public String getConnectID()
    {
        return m_zconnection.getApplicationId();
    }

    /**
     * set the ZConnection's synchronous protocol ping interval
     */
    public void setPingInterval(long interval)
    {
        // Synchronous pinging; the constructor uses this for an explicit pingInterval.
        m_zconnection.setSyncPingInterval(interval);
    }

    /**
     * set the ZConnection's asynchronous protocol ping interval
     */
    void setAsyncPingInterval(long interval)
    {
        // Asynchronous pinging, chosen for fault-tolerant connections without an explicit interval
        // unless FT_SYNC_PING is set.
        m_zconnection.setAsyncPingInterval(interval);
    }

    /**
     * Returns the broker URL used
     * 
     * @return broker URL
     */
    public String getBrokerURL()
    {
        return m_zconnection.getBrokerURL();
    }

    /**
     * Returns the standby broker URLs when the connection is fault tolerant
     * 
     * @return string array of reconnectURLs
     */
    public String[] getStandbyBrokerReconnectURLs()
    {
        if (isFaultTolerant())
        {
            // Null is returned when not fault tolerant or when the zclient connection has no
            // standby URLs, including an empty array.
            String[] urls = m_zconnection.getStandbyBrokerURLs();
            if (urls != null && urls.length > 0)
            {
                return urls;
            }
        }

        return null;
    }

    /**
     * Returns the local broker URLs when the connection is fault tolerant
     * 
     * @return string array of reconnectURLs
     */
    public String[] getBrokerReconnectURLs()
    {
        if (isFaultTolerant())
        {
            // Returns whatever the zclient connection reports, possibly null, and null when not
            // fault tolerant.
            return m_zconnection.getLocalBrokerURLs();
        }

        return null;
    }

    /**
     * Returns the name of the connected Routing node if Node/Routing
     * architecture is used, otherwise returns null
     * 
     * @return String
     */
    public String getRoutingNodeName()
    {
        if (m_zconnection != null)
            return m_zconnection.getRoutingNodeName();
        else
            return null;
    }

    /**
     * reports a JMS connection state
     * 
     * @return iconst int
     */
    public int getConnectionState()
    {
        // 0 after connecting or reconnecting, 1 while reconnecting, 2 after a drop, and CLOSE (3)
        // before connecting and after close.
        return m_connectionState;
    }

    /**
     * Set the connection state change listener
     * 
     * @param listener the connection state change listener
     */
    public void setConnectionStateChangeListener(
            ConnectionStateChangeListener listener)
    {
        this.connectionStateChangeListener = listener;
    }

    /**
     * Return the connection state change listener
     */
    public ConnectionStateChangeListener getConnectionStateChangeListener()
    {
        return connectionStateChangeListener;
    }

    void addZConnection(progress.message.zclient.Connection zconn)
    {
        // The contains check keeps each zclient connection in the list only once.
        if (!m_zconnections.contains(zconn))
        {
            m_zconnections.addElement(zconn);
        }
    }

    void removeZConnection(progress.message.zclient.Connection zconn)
    {
        if (m_zconnections.contains(zconn))
        {
            m_zconnections.removeElement(zconn);
        }
    }

    void closeAllZConnections()
    {
        // Iterates a clone because each connection is removed from the list as it goes; every
        // connection is disconnected without a graceful flag, and any exception is ignored so the
        // rest still get disconnected.
        Enumeration zconns = ((java.util.Vector) m_zconnections.clone())
                .elements();

        while (zconns.hasMoreElements())
        {
            progress.message.zclient.Connection zconn = (progress.message.zclient.Connection) zconns
                    .nextElement();
            try
            {
                if (zconn != null)
                {
                    removeZConnection(zconn);
                    zconn.disconnect(false);
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    public final boolean contains(Session session)
    {
        return m_jmsSessions.contains(session);
    }

    final void addJMSSession(Session session) throws JMSException
    {
        // The session list is guarded by its own lock, and the session is started under this
        // object's monitor. A session added while start runs therefore waits until start finishes
        // and then sees the started flag, so it is never left stopped.
        synchronized (m_jmsSessions)
        {
            if (!m_jmsSessions.contains(session))
            {
                m_jmsSessions.addElement(session);
            }
        }

        synchronized (this)
        {
            if (m_deliveryStarted)
                session.start();
        }

    }

    final void removeJMSSession(Session session)
    {
        m_jmsSessions.removeElement(session);
    }

    void onException(JMSException e)
    {
        // Runtime exceptions from the listener are printed and swallowed so they do not reach the
        // thread that reported the error.
        if (exceptionListener != null)
            try
            {
                exceptionListener.onException(e);
            }
            catch (RuntimeException exc)
            {
                exc.printStackTrace();
            }
    }

    /**
     * Default handler for messages on the default session; its constructor installs it as its own
     * replacement handler. It reacts only to three broker system subjects and marks every message
     * it receives as handled.
     */
    class DefaultMessageHandler extends MessageHandler implements
            IMessageHandler
    {
        public DefaultMessageHandler() throws JMSException
        {
            super(null, true, true);
            try
            {
                replaceHandler(this);
            }
            catch (EInvalidSubjectSyntax eiss)
            {
                throw JMSExceptionUtil.createJMSException(eiss);
            }
            catch (EGeneralException ge)
            {
                throw JMSExceptionUtil.createJMSException(ge);
            }
        }

        /**
         * Compares the subject string against three fixed system subjects: reconnected sets the
         * state to 0, reconnecting to 1, and dropped to 2, after which the connection is closed
         * and the error reported.
         */
        public void handleMessage(
                progress.message.zclient.Session mysession, Envelope env)
        {
            if (env.getMessage().getSubject().getSubjectString().equals(
                    "$SYS.client.brokerConnectionReconnected"))
            {
                changeConnectionState(0);
            }

            if (env.getMessage().getSubject().getSubjectString().equals(
                    "$SYS.client.brokerConnectionReconnecting"))
            {
                changeConnectionState(1);
            }

            if (env.getMessage().getSubject().getSubjectString().equals(
                    "$SYS.client.brokerConnectionDropped"))
            {
                changeConnectionState(2);
                JMSException jmse = null;
                ExceptionListener el = exceptionListener;
                if (el != null)
                {
                    // These defaults stay in effect if the message body cannot be read; reading
                    // stops at the first failure, so a readable code with a missing description
                    // keeps "Connection dropped".
                    int errcode = -5;
                    int errinfo = 0;
                    String errdesc = "Connection dropped";
                    try
                    {
                        errcode = env.getMessage().readByte();
                        errinfo = env.getMessage().readInt();
                        errdesc = env.getMessage().readUTF();
                    }
                    catch (Exception e)
                    {
                    }
                    Exception e = null;

                    // Maps the broker's code to a cause. -3 and -20 get their own exception types;
                    // -39 is reported with code -5 and its cause chosen by errinfo (129, 126 or
                    // 124, anything else being unresumable); any other code becomes an IOException
                    // carrying the code. Example: -39 with errinfo 126 gives EBrokerStateDiscarded
                    // and error code "-5".
                    switch (errcode)
                    {
                    case -3:
                        e = new EIntegrityCompromised();
                        break;
                    case -20:
                        e = new EUnexpectedMgram(null);
                        break;
                    case -39:
                        errcode = -5;
                        if (errinfo == 129)
                        {
                            String msgf = prAccessor
                                    .getString("CONN_ALREADY_EXISTS");
                            Object[] obj = new Object[]
                            { getConnectID(), getUsername() };
                            String result = prMessageFormat.format(msgf, obj);
                            e = new EUserAlreadyConnected(result);
                        }
                        else if (errinfo == 126)
                        {
                            e = new EBrokerStateDiscarded(prAccessor
                                    .getString("CONNECTION_STATE_DISCARDED"));
                        }
                        else if (errinfo == 124)
                        {
                            e = new EExclusiveQueueOpen(prAccessor
                                    .getString("EXCLUSIVE_Q_ALREADY_OPEN"));
                        }
                        else
                        {
                            e = new EConnectionNotResumable(
                                    "Unresumable because of error:"
                                            + Integer.toString(errinfo), null);
                        }
                        break;
                    default:
                        e = new java.io.IOException("" + errcode);
                        break;
                    }

                    // Reads the field once into a local, then attaches the socket's drop cause, if
                    // any, as the cause of the chosen exception.
                    progress.message.zclient.Connection zConn = m_zconnection;
                    if (zConn != null)
                    {
                        Throwable cause = zConn.getSocketDropCause();
                        if (cause != null)
                        {
                            e.initCause(cause);
                        }
                    }
                    // The JMSException is built only when a listener was set at the time of the
                    // drop.
                    jmse = JMSExceptionUtil.createJMSException(errdesc,
                            new Integer(errcode).toString(), e);
                }
                try
                {
                    // Closes only if no close has started; closeAllZConnections runs in any case
                    // to disconnect whatever is still registered, and any close failure is
                    // ignored. The listener is called afterwards, so it already sees a closed
                    // connection.
                    if (!m_closing && !m_closed)
                    {
                        close();
                    }
                }
                catch (JMSException e)
                {
                }
                finally
                {
                    closeAllZConnections();
                }
                if (jmse != null)
                {
                    el.onException(jmse);
                }
            }

            // Every message this handler receives, system subject or not, is marked done here.
            env.handlerDone(m_zmessageHandler.isGuaranteed(), false);
        }
    }

    /**
     * Returns the broker generated ID.
     * 
     * @return the broker id
     */
    public long getBrokerID()
    {
        return m_brokerID;
    }

    long getConnectionID()
    {
        return m_connID;
    }

    ZConnectionFactory getZConnectionFactory()
    {
        return m_zConnectionFactory;
    }

    /**
     * Returns the local store directory taken from the LocalStoreDirectory
     * env property
     * 
     * @return the local store directory
     */
    public String getLocalStoreDirectory()
    {
        return m_storeDir;
    }

    /**
     * Returns whether the broker supports nonpersistent-replenish
     * 
     * @return whether the broker supports nonpersistent-replenish
     */
    final boolean getNPReplUpgrade()
    {
        return m_zconnection.getNPReplUpgrade();
    }

    /**
     * Returns whether the connection is fault tolerant
     * 
     * @return boolean
     */
    public boolean isFaultTolerant()
    {
        return m_isFaultTolerant;
    }

    protected String getBrokerMIDPrefix()
    {
        return "";
    }

    /**
     * Returns an ID unique in this connection: the local counter in the low
     * 16 bits and the connection ID above it. A new connection ID is fetched
     * when the local counter overflows.
     * 
     * @return a message ID local to this connection
     */
    long getNextMessageID() throws EGeneralException, IOException
    {
        synchronized (m_lastLocalIdObject)
        {
            // The pre-increment means the first ID after a refetch uses local part 1, unless the
            // refetch happened here, in which case the counter was reset to 0 and that ID uses 0.
            if (++m_lastLocalID > MAX_LOCALID)
            {
                setNewConnectionID();
            }
            // Only the low 32 bits of the connection ID are used, shifted into bits 16 to 47.
            // Example: connection ID 5 and counter 7 give 7 | (5 << 16) = 327687; when the counter
            // passes 65535 and the refetch returns 9, the result is 9 << 16 = 589824.
            return m_lastLocalID | ((m_connID & 0xFFFFFFFFL) << 16);

        }
    }

    /**
     * Returns the broker generated connection ID. It can be used to generate a
     * unique message ID.
     * 
     * @return the sequence number id
     */
    public long getNewConnectionID() throws EGeneralException
    {
        progress.message.zclient.Message idRequest;
        // Asks the broker for IDs over the default session, with the zclient connection as job
        // resolver; the reply holds the broker ID followed by a connection ID.
        idRequest = new progress.message.zclient.Message(SessionConfig
                .getAdminPrefix(m_zconnection.getEffectiveUid(),
                        m_zconnection.getApplicationId())
                + ".getConnectionID");
        IJobResolver getConnectionIDResolver = m_zconnection;
        progress.message.zclient.Message reply = m_zconnection
                .getDefaultSession().request(idRequest, -1,
                        getConnectionIDResolver);
        long result = 0;

        try
        {
            // The broker ID is read only to reach the connection ID, and unlike setNewConnectionID
            // this leaves the connection's own IDs untouched. If reading fails the error is
            // printed and 0 is returned.
            reply.readLong(); // not currently using the broker id here..
            result = reply.readLong();
        }
        catch (java.io.IOException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    private void setNewConnectionID() throws EGeneralException, IOException
    {
        progress.message.zclient.Message idRequest;
        // Same broker request as getNewConnectionID, but the reply is stored: broker ID, then the
        // new connection ID, and the counter restarts at 0. getNextMessageID calls it while
        // holding the counter's lock.
        idRequest = new progress.message.zclient.Message(SessionConfig
                .getAdminPrefix(m_zconnection.getEffectiveUid(),
                        m_zconnection.getApplicationId())
                + ".getConnectionID");
        IJobResolver getConnectionIDResolver = m_zconnection;
        progress.message.zclient.Message reply = m_zconnection
                .getDefaultSession().request(idRequest, -1,
                        getConnectionIDResolver);

        m_brokerID = reply.readLong();
        // The previous connection ID is handed to saveOldConnectionID only when one was set; the
        // first fetch from the constructor passes nothing.
        if ((m_connID != 0))
        {
            saveOldConnectionID(m_connID);
        }

        m_connID = reply.readLong();
        m_lastLocalID = 0;
    }

    /**
     * Answers whether or not this object is in the closing process.
     */
    public boolean isClosing()
    {
        return m_closing;
    }

    /**
     * Answers whether or not this object was already closed.
     */
    public boolean isClosed()
    {
        return m_closed;
    }

    protected void checkClosing() throws JMSException
    {
        // m_closing is set at the start of close and never cleared, so this rejects calls both
        // during and after close; checkClosed only rejects once close has finished.
        if (isClosing())
            throw getJMSObjectClosedException();
    }

    protected void checkClosed() throws JMSException
    {
        if (isClosed())
            throw getJMSObjectClosedException();
    }

    protected JMSException getJMSObjectClosedException()
    {
        // A new IllegalStateException carrying error code "-22" is created on each call.
        return new javax.jms.IllegalStateException(prAccessor
                .getString("CONNECTION_CLOSED"), new Integer(-22).toString());
    }

    /*
     * session used to send acks
     */
    progress.message.zclient.Session getAckSession()
    {
        return m_ackSession;
    }

    /*
     * returns the current broker session version at any time
     */
    public byte getBrokerSessionVer()
    {
        return m_zconnection == null ? (byte) 32
                : m_zconnection.getBrokerSessionVer();
    }

    boolean isSelectorAtBroker()
    {
        return this.m_isSelectorAtBroker;
    }

    boolean isDurableMessageOrderEnabled()
    {
        return this.m_defaultDurableMessageOrder;
    }

    public boolean isDefaultToPersistentDelivery()
    {
        return this.m_defaultToPersistentDelivery;
    }

    public int getFlowToDisk()
    {
        return this.m_flowToDisk;
    }

    public boolean getSplitMultiTopicDelivery()
    {
        return this.m_splitMultiTopicDelivery;
    }

    boolean getRethrowCCRuntimeExceptions()
    {
        return m_rethrowCCRuntimeExceptions;
    }

    public int getQopCacheSize()
    {
        return this.m_qopCacheSize;
    }

    public int getMaxDeliveryCount()
    {
        return this.m_maxDeliveryCount;
    }

    final int getAsyncDeliveryMode()
    {
        return m_asyncDeliveryMode;
    }

    final int getDeliveryDoubtWindow()
    {
        return m_deliveryDoubtWindow;
    }

    final long getDeliveryCloseTimeout()
    {
        return m_deliveryCloseTimeout;
    }

    /*
     * @return all of the javax.jms.Session-level sessions associated with this
     * Connection
     */
    public final Enumeration getSessions()
    {
        java.util.Vector v = (java.util.Vector) m_jmsSessions.clone();
        return v.elements();
    }

    /*
     * @return the default JMS Session for this Connection
     */
    public javax.jms.Session getDefaultJSession()
    {
        return this.m_defaultJSession;
    }

    /*
     * @param the default JMS Session for this Connection
     */
    public void setDefaultJSession(javax.jms.Session session)
    {
        this.m_defaultJSession = session;
    }

    /*
     * @param new connection state
     */
    void changeConnectionState(int newState)
    {
        // once closed, the state no longer changes

        if (m_connectionState != Connection.CLOSE && m_connectionState != newState)
        {
            // Listener calls happen on the calling thread and only for a real change: with state
            // 1, changing to 1 notifies no one, while changing to 0 notifies once.
            m_connectionState = newState;

            if (connectionStateChangeListener != null)
                connectionStateChangeListener.connectionStateChanged(newState);
        }
    }

    /**
     * Set by the zclient layer when this object acts as the doubt resolver of a fault-tolerant
     * connection.
     */
    IDoubtResolverCompletionListener m_doubtlistener = null;

    public void setCompletionListener(IDoubtResolverCompletionListener listener)
    {
        m_doubtlistener = listener;
    }

    public void initiateResolution() throws EGeneralException
    {
        // Both branches report completion with 0 at once, if a listener is set; a closing or
        // closed connection just returns earlier.
        if (isClosing() || isClosed())
        {
            if (m_doubtlistener != null)
            {
                m_doubtlistener.completed(this, 0);
            }
            return;
        }

        if (m_doubtlistener != null)
        {
            m_doubtlistener.completed(this, 0);
        }
    }

    public void onDisconnectDuringResolution()
    {
        return;
    }

    /*
     * return batch size for delivery transaction
     */
    int getDefaultTxnBatchSize()
    {
        return m_defaultTxnBatchSize;
    }

    final void setPrefetchCount(int count)
    {
        // -1, the initial value, means no prefetch count was configured.
        m_prefetchCount = count;
    }

    final int getPrefetchCount()
    {
        return m_prefetchCount;
    }

    final void setPrefetchThreshold(int val)
    {
        m_prefetchThreshold = val;
    }

    final int getPrefetchThreshold()
    {
        return m_prefetchThreshold;
    }

    void setMinimizeSubscriberTraffic(boolean b)
    {
        m_minimizeSubscriberTraffic = b;
    }

    boolean getMinimizeSubscriberTraffic()
    {
        return m_minimizeSubscriberTraffic;
    }

    private void addNondurableCC(MessageConsumer consumer)
    {
        // The contains check keeps each consumer in the list only once.
        if (!m_NonDurConnConsumers.contains(consumer))
        {
            m_NonDurConnConsumers.addElement(consumer);
        }
    }

    void addQueueReceiver(QueueReceiver receiver) throws JMSException
    {
        // Registered first and then started under this object's monitor, so a receiver added while
        // start runs is not missed.
        addNondurableCC(receiver);
        synchronized (this)
        {
            if (m_deliveryStarted)
                receiver.start(false);
        }
    }

    void addTopicSubscriber(TopicSubscriber subscriber) throws JMSException
    {
        addNondurableCC(subscriber);
        synchronized (this)
        {
            if (m_deliveryStarted)
                subscriber.start();
        }
    }

    final void removeNondurableCC(MessageConsumer consumer)
    {
        m_NonDurConnConsumers.removeElement(consumer);
    }

    final void addDurableCC(String name, DurableSubscriber subscriber)
            throws JMSException
    {
        // Hashtable.put returns the subscriber previously registered under the same name, which is
        // unsubscribed before the new one starts; if unsubscribing fails, the new subscriber stays
        // registered but is not started.
        DurableSubscriber previousSubscriber = (DurableSubscriber) m_DurableConnConsumers
                .put(name, subscriber);

        if (previousSubscriber != null)
        {
            unsubscribe(previousSubscriber);
        }

        synchronized (this)
        {
            if (m_deliveryStarted)
                subscriber.start();
        }
    }

    final void removeDurableCC(String name)
    {
        m_DurableConnConsumers.remove(name);
    }

    private final boolean hasConnectionConsumer()
    {
        // True when at least one durable or non-durable connection consumer is registered; start,
        // stop and close skip ccStartStopClose otherwise.
        if (((m_NonDurConnConsumers != null) && !m_NonDurConnConsumers
                .isEmpty())
                || ((m_DurableConnConsumers != null) && !m_DurableConnConsumers
                        .isEmpty()))
        {
            return true;
        }
        else
        {

            return false;
        }
    }

    public ConnectionConsumer createConnectionConsumer(
            javax.jms.Destination dest,
            String messageSelector,
            ServerSessionPool sessionPool,
            int maxMessages) throws JMSException
    {
        // Rejected during close. The factory class is loaded and instantiated reflectively on each
        // call; any failure, including a missing class, becomes a JMSException naming the class.
        checkClosing();
        ICCFactory factory = null;

        try
        {
            Class c = Class
                    .forName("progress.message.jimpl.aspi.CCFactory");
            factory = (ICCFactory) c.newInstance();
        }
        catch (Exception e)
        {
            throw JMSExceptionUtil
                    .createJMSException(prAccessor
                            .getString("LOAD_CLASS_FAILED")
                            + "progress.message.jimpl.aspi.CCFactory", e);
        }

        if (factory == null)
        {
            return null;
        }

        return factory.createConnectionConsumer(this, dest, messageSelector,
                sessionPool, maxMessages);

    }

    public final ConnectionConsumer createDurableConnectionConsumer(
            javax.jms.Topic topic,
            String subscriptionName,
            String messageSelector,
            ServerSessionPool sessionPool,
            int maxMessages) throws JMSException
    {
        // Same reflective loading and error handling as the non-durable variant; the subscription
        // name is passed through to the factory.
        checkClosing();

        ICCFactory factory = null;

        try
        {
            Class c = Class.forName("progress.message.jimpl.aspi.CCFactory");
            factory = (ICCFactory) c.newInstance();
        }
        catch (Exception e)
        {
            throw JMSExceptionUtil
                    .createJMSException(prAccessor
                            .getString("LOAD_CLASS_FAILED")
                            + "progress.message.jimpl.aspi.CCFactory", e);
        }

        if (factory == null)
        {
            return null;
        }

        return factory.createDurableConnectionConsumer(this, topic,
                subscriptionName, messageSelector, sessionPool, maxMessages);
    }

    private final void ccStartStopClose(int opCode) throws JMSException
    {
        if (m_NonDurConnConsumers != null)
        {
            // Both collections are iterated over clones, so changes to them during the calls do
            // not disturb iteration. Unlike the session loops in start, stop and close, the first
            // exception here stops the remaining consumers from being processed.
            for (Enumeration ccs = ((java.util.Vector) m_NonDurConnConsumers
                    .clone()).elements(); ccs.hasMoreElements();)
            {
                MessageConsumer cc = (MessageConsumer) ccs.nextElement();
                switch (opCode)
                {
                case START:
                    cc.start();
                    break;
                case STOP:
                    cc.stop();
                    break;
                case CLOSE:
                    cc.close();
                }
            }
        }

        if (m_DurableConnConsumers != null)
        {
            for (Enumeration dccs = ((Hashtable) m_DurableConnConsumers.clone())
                    .elements(); dccs.hasMoreElements();)
            {
                DurableSubscriber dcc = (DurableSubscriber) dccs.nextElement();
                switch (opCode)
                {
                case START:
                    dcc.start();
                    break;
                case STOP:
                    dcc.stop();
                    break;
                case CLOSE:
                    dcc.close();
                }
            }
        }
    }

    private void unsubscribe(DurableSubscriber sub) throws JMSException
    {
        try
        {
            // Each zclient failure from unsubscribing is rethrown wrapped in a JMSException.
            sub.unsubscribe();
        }
        catch (ENotConnected e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch (ENetworkFailure e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch (ESecurityPolicyViolation e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch (EGeneralException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public final java.util.Enumeration getUnfinishedChannels()
            throws JMSException, java.io.IOException
    {
        try
        {
            // The channel methods each create a ChannelAdmin through its factory and map
            // reflective-loading failures to fixed codes: class not found to "-2000", access
            // denied to "-2003" and instantiation failure to "-2002".
            ChannelAdmin ca = ChannelAdminFactory.getChannelAdminFactory()
                    .createChannelAdmin();
            return ca.getUnfinishedChannels(this);
        }
        catch (java.lang.ClassNotFoundException e)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("CHANNEL_CLASS_NOT_FOUND"), "-2000", e);
        }
        catch (java.lang.IllegalAccessException e)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("CHANNEL_CLASS_PERMISSION_DENIED"), "-2003", e);
        }
        catch (java.lang.InstantiationException e)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("CHANNEL_CLASS_LOAD_EXCEPTION"), "-2002", e);
        }
    }

    public final java.util.Enumeration getUnfinishedChannelIDs()
            throws JMSException, java.io.IOException
    {

        try
        {
            ChannelAdmin ca = ChannelAdminFactory.getChannelAdminFactory()
                    .createChannelAdmin();
            return ca.getUnfinishedChannelIDs(this);
        }
        catch (java.lang.ClassNotFoundException e)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("CHANNEL_CLASS_NOT_FOUND"), "-2000", e);
        }
        catch (java.lang.IllegalAccessException e)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("CHANNEL_CLASS_PERMISSION_DENIED"), "-2003", e);
        }
        catch (java.lang.InstantiationException e)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("CHANNEL_CLASS_LOAD_EXCEPTION"), "-2002", e);
        }
    }

    public final Channel getChannel(String channelID) throws JMSException,
            java.io.IOException
    {
        try
        {
            ChannelAdmin ca = ChannelAdminFactory.getChannelAdminFactory()
                    .createChannelAdmin();

            // Null is returned when no unfinished channel has the given ID; otherwise the channel
            // is restored.
            if (ca.hasUnfinishedChannel(channelID, this))
            {
                return ca.restoreChannel(channelID, this);
            }
            else
            {
                return null;
            }
        }
        catch (java.lang.ClassNotFoundException e)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("CHANNEL_CLASS_NOT_FOUND"), "-2000", e);
        }
        catch (java.lang.IllegalAccessException e)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("CHANNEL_CLASS_PERMISSION_DENIED"), "-2003", e);
        }
        catch (java.lang.InstantiationException e)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("CHANNEL_CLASS_LOAD_EXCEPTION"), "-2002", e);
        }
    }

    public final boolean hasUnfinishedChannel(String channelID)
            throws JMSException
    {
        boolean result = false;
        try
        {
            ChannelAdmin ca = ChannelAdminFactory.getChannelAdminFactory()
                    .createChannelAdmin();

            result = ca.hasUnfinishedChannel(channelID, this);
            return result;
        }
        catch (java.lang.ClassNotFoundException e)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("CHANNEL_CLASS_NOT_FOUND"), "-2000", e);
        }
        catch (java.lang.IllegalAccessException e)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("CHANNEL_CLASS_PERMISSION_DENIED"), "-2003", e);
        }
        catch (java.lang.InstantiationException e)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("CHANNEL_CLASS_LOAD_EXCEPTION"), "-2002", e);
        }
    }

    public final boolean hasUnfinishedChannels() throws JMSException
    {
        boolean result = false;
        try
        {
            ChannelAdmin ca = ChannelAdminFactory.getChannelAdminFactory()
                    .createChannelAdmin();
            result = ca.hasUnfinishedChannels(this);
            return result;
        }
        catch (java.lang.ClassNotFoundException e)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("CHANNEL_CLASS_NOT_FOUND"), "-2000", e);
        }
        catch (java.lang.IllegalAccessException e)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("CHANNEL_CLASS_PERMISSION_DENIED"), "-2003", e);
        }
        catch (java.lang.InstantiationException e)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("CHANNEL_CLASS_LOAD_EXCEPTION"), "-2002", e);
        }
    }

    void addTemporaryQueue(String tempQueueName, TemporaryQueue queue)
            throws JMSException
    {
        addTemporaryQueue(tempQueueName, queue, -1);
    }

    void addTemporaryQueue(String tempQueueName, TemporaryQueue queue,
            int maxSize) throws JMSException
    {
        // The whole operation holds m_tempQueuesSync, and getTemporaryQueue takes the same monitor
        // again, which Java allows. A duplicate name is rejected locally before the broker is
        // asked to reserve it.
        synchronized (m_tempQueuesSync)
        {
            if (m_tempQueues == null)
            {
                m_tempQueues = new Hashtable();
            }

            if (null != getTemporaryQueue(tempQueueName))
            {
                throw JMSExceptionUtil.createJMSException(
                        "QUEUE_NAME_ALREADY_EXISTS", null);
            }

            // reserve the name in broker

            progress.message.zclient.Message req = null;
            progress.message.zclient.Message rep = null;
            boolean b;

            try
            {
                String prefix = SessionConfig.getAdminPrefix(m_zconnection
                        .getEffectiveUid(), m_zconnection.getApplicationId());
                req = new progress.message.zclient.Message(prefix
                        + ".setTempQueue");

                // write properties out
                try
                {
                    // dest name
                    req.writeUTF(tempQueueName);

                    // property count
                    int numAttrs = (queue.isGlobal() ? 1 : 0)
                            + (maxSize != -1 ? 1 : 0);
                    // The attribute count must match the entries written next. Example: a global
                    // queue with a maximum size of 1000 writes count 2, then "global" true, then
                    // "maxQueueSize" 1000; a non-global queue with size -1 writes count 0.
                    req.writeInt(numAttrs);

                    if (queue.isGlobal())
                    {
                        // write property
                        req.writeUTF("global");
                        req.writeBoolean(true);

                    }

                    if (maxSize != -1)
                    {
                        req.writeUTF("maxQueueSize");
                        req.writeInt(maxSize);
                    }

                }
                catch (Exception e)
                {
                    throw JMSExceptionUtil.createJMSException(e);
                }

                IJobResolver setTempQueueResolver = m_zconnection;
                // The request goes over the internal session, with the zclient connection as job
                // resolver.
                rep = m_zconnection.getInternalSession().request(req, -1,
                        setTempQueueResolver);

                b = false;
            }
            catch (Exception e)
            {
                throw JMSExceptionUtil.createJMSException(e);
            }

            try
            {
                b = rep.readBoolean();
            }
            catch (Exception e)
            {
                throw JMSExceptionUtil.createJMSException(e);
            }

            // A false reply carries an error message and code; both exceptions thrown here are
            // caught by the handler below and wrapped once more.
            if (!b)
            {
                // exception
                try
                {
                    String errmsg = rep.readUTF();
                    int errcode = rep.readInt();

                    if (errcode == -42)
                    {
                        throw new ETemporaryQueueLimitExceeded(errmsg);
                    }
                    else
                    {
                        throw JMSExceptionUtil.createJMSException(errmsg, null);
                    }
                }
                catch (Exception ee)
                {
                    throw JMSExceptionUtil.createJMSException(ee);
                }
            }

            // The queue is recorded locally only after the broker has accepted the name.
            m_tempQueues.put(tempQueueName, queue);
        }
    }

    /*
     * removes the dest name in the broker
     */
    void removeTemporaryQueue(String tempQueueName) throws JMSException
    {
        synchronized (m_tempQueuesSync)
        {
            // With no temporary queues recorded, as after close, nothing is sent to the broker.
            if (m_tempQueues == null || m_tempQueues.isEmpty())
            {
                return;
            }

            // every session must allow the deletion before the broker is
            // told to remove the queue
            javax.jms.Destination dest = (javax.jms.Destination) m_tempQueues
                    .get(tempQueueName);

            // Every session must allow the deletion, and any refusal throws before the broker is
            // asked. A name not found locally skips these checks but is still sent to the broker
            // when other queues exist.
            if (dest != null)
            {
                for (Enumeration e = getSessions(); e.hasMoreElements();)
                {
                    Session sess = (Session) e.nextElement();
                    sess.assertTempDestIsDeletable(dest);
                }
            }

            progress.message.zclient.Message req = null;
            progress.message.zclient.Message rep = null;
            boolean b;

            try
            {
                String prefix = SessionConfig.getAdminPrefix(
                        m_zconnection.getEffectiveUid(), m_zconnection
                                .getApplicationId());
                req = new progress.message.zclient.Message(prefix
                        + ".delTempQueue");

                // write properties out
                try
                {
                    // dest name
                    req.writeUTF(tempQueueName);
                }
                catch (Exception e)
                {
                    throw JMSExceptionUtil.createJMSException(e);
                }

                IJobResolver delTempQueueResolver = m_zconnection;
                rep = m_zconnection.getInternalSession().request(req,
                        -1, delTempQueueResolver);

                b = false;
            }
            catch (Exception e)
            {
                throw JMSExceptionUtil.createJMSException(e);
            }

            try
            {
                b = rep.readBoolean();
            }
            catch (Exception e)
            {
                throw JMSExceptionUtil.createJMSException(e);
            }

            if (!b)
            {
                // exception
                try
                {
                    String errmsg = rep.readUTF();
                    // The error code is read and discarded; only the message is reported, wrapped
                    // once more by the handler below.
                    rep.readInt();
                    throw JMSExceptionUtil.createJMSException(errmsg,
                            null);
                }
                catch (Exception ee)
                {
                    throw JMSExceptionUtil.createJMSException(ee);
                }
            }

            // The local entry is removed only after the broker confirms the deletion.
            m_tempQueues.remove(tempQueueName);
        }
    }

    TemporaryQueue getTemporaryQueue(String tempQueueName)
    {
        synchronized (m_tempQueuesSync)
        {

            // Returns null both for an unknown name and when the table is null or empty.
            if (m_tempQueues == null || m_tempQueues.isEmpty())
            {
                return null;
            }

            return (TemporaryQueue) m_tempQueues.get(tempQueueName);
        }
    }

    private void closeAndRemoveTemporaryQueues()
    {
        synchronized (m_tempQueuesSync)
        {
            if (m_tempQueues != null && !m_tempQueues.isEmpty())
            {
                // delete each local instance...
                Enumeration enumeration = m_tempQueues.elements();
                // Each queue's delete is attempted and any error is ignored, so every queue is
                // tried; the table is then cleared and set to null, and a later addTemporaryQueue
                // creates a new one.
                TemporaryQueue tempQueue = null;

                while (enumeration.hasMoreElements())
                {
                    tempQueue = (TemporaryQueue) enumeration.nextElement();
                    try
                    {
                        tempQueue.delete();
                    }
                    catch (Exception e)
                    {
                        // Ignore
                    }
                }

                m_tempQueues.clear();
                tempQueue = null;
            }

            m_tempQueues = null;
        }
    }

    void addTemporaryTopic(String tempTopicName, TemporaryTopic topic)
            throws JMSException
    {
        // Unlike temporary queues, topics are recorded only locally, with no broker request;
        // duplicate names are still rejected.
        synchronized (m_tempTopicsSync)
        {
            if (m_tempTopics == null)
            {
                m_tempTopics = new Hashtable();
            }

            if (null != getTemporaryTopic(tempTopicName))
            {
                throw JMSExceptionUtil.createJMSException(
                        "TOPIC_NAME_ALREADY_EXISTS", null);
            }

            m_tempTopics.put(tempTopicName, topic);
        }
    }

    void removeTemporaryTopic(String tempTopicName) throws JMSException
    {
        synchronized (m_tempTopicsSync)
        {
            if (m_tempTopics == null || m_tempTopics.isEmpty())
            {
                return;
            }

            // every session must allow the deletion
            javax.jms.Destination dest = (javax.jms.Destination) m_tempTopics
                    .get(tempTopicName);
            // The same per-session deletability check as for queues, but removal is purely local.
            if (dest != null)
            {
                for (Enumeration e = getSessions(); e.hasMoreElements();)
                {
                    Session sess = (Session) e.nextElement();
                    sess.assertTempDestIsDeletable(dest);
                }
            }

            m_tempTopics.remove(tempTopicName);
        }
    }

    TemporaryTopic getTemporaryTopic(String tempTopicName)
    {
        synchronized (m_tempTopicsSync)
        {
            if (m_tempTopics == null || m_tempTopics.isEmpty())
            {
                return null;
            }

            // Returns null both for an unknown name and when the table is null or empty.
            return (TemporaryTopic) m_tempTopics.get(tempTopicName);
        }
    }

    private void closeAndRemoveTemporaryTopics()
    {
        synchronized (m_tempTopicsSync)
        {
            if (m_tempTopics != null && !m_tempTopics.isEmpty())
            {
                // delete each local instance
                Enumeration enumeration = m_tempTopics.elements();
                // Same ignore-and-continue deletion as for temporary queues; the topic table also
                // ends up null.
                TemporaryTopic tempTopic = null;

                while (enumeration.hasMoreElements())
                {
                    tempTopic = (TemporaryTopic) enumeration.nextElement();
                    try
                    {
                        tempTopic.delete();
                    }
                    catch (Exception e)
                    {
                        // Ignore
                    }
                }

                m_tempTopics.clear();
                tempTopic = null;
            }
            m_tempTopics = null;
        }
    }
    
    public javax.jms.Session createSession(boolean transacted, int acknowledgeMode)
            throws JMSException
        {
            // Delegates with no session name.
            return (createSession(transacted, acknowledgeMode, null)); 
        }

    public javax.jms.Session createSession(boolean transacted,
            int acknowledgeMode, String sessionName) throws JMSException
    {
        // Uses checkClosed, so sessions can still be created while close is in progress.
        checkClosed();

        Session sess = new Session(this, transacted, acknowledgeMode, sessionName);

        if (!transacted)
        {
            // Only non-transacted sessions get the connection's send timeout.
            sess.setSendTimeout(m_sendTimeoutMs);
        }

        return sess;
    }
    
    /**
     * Called with the previous connection ID when a new one is fetched
     */
    protected void saveOldConnectionID(long connID)
    {
    // do nothing in progress.message.jimpl
    }

    /**
     * Together with saveOldConnectionID these form protected hooks: saveOldConnectionID receives
     * each replaced non-zero connection ID and does nothing here, and this test reports no ID as
     * old.
     */
    protected boolean wasOldConnID(long connID)
    {
        return false;
    }

    /**
     * Configures Actional Instrumentation
     */
    public void setEnableActionalInstrumentation(boolean isInstrumented,
            boolean isJmsNodeRequired)
            throws JMSException
    {
        // Node type 1 when a JMS node is required, otherwise -1, the same default the constructor
        // uses when LG_DOWN_STREAM_NODE_TYPE is absent; any failure is wrapped in a JMSException.
        int nodeType = -1;
        if (isJmsNodeRequired)
        {
            nodeType = 1;
        }

        try
        {
            m_zconnection.notifyNewLGSetting(isInstrumented, nodeType);
        }
        catch (Exception e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    private void beginWaitForConnection()
    {
        // Must be paired with endWaitForConnection in a finally block, as stop and close do, or
        // the thread keeps a stale entry that makes isPath report true.
        m_invocationMap.push(Thread.currentThread(), this);
    }

    private void endWaitForConnection()
    {
        m_invocationMap.pop(Thread.currentThread());
    }

    void beginWaitForSession(Session session)
    {
        // endWaitForSession ignores its argument and pops the thread's top entry, so the session
        // calls must nest properly with the connection calls.
        m_invocationMap.push(Thread.currentThread(), session);
    }

    void endWaitForSession(Session session)
    {
        m_invocationMap.pop(Thread.currentThread());
    }

    boolean isWaitingForSession(Thread thread, Session session)
    {
        // True when the thread, directly or through the dispatchers of the sessions it waits on,
        // is waiting on this session or inside any connection-level wait.
        return m_invocationGraph.isPath(thread, session);
    }

    void addDispatcher(Thread dispatcher, Session session)
    {
        // Dispatcher registration takes the session map's lock, the same lock the invocation
        // classes use for lookups.
        synchronized (m_sessionMap)
        {
            m_sessionMap.put(dispatcher, session);
        }
    }

    void removeDispatcher(Thread dispatcher)
    {
        synchronized (m_sessionMap)
        {
            m_sessionMap.removeKey(dispatcher);
        }
    }

    public void setMetricsListener(IMetricsListener listener)
    {
        m_zconnection.setMetricsListener(listener);
    }

    public IMetricsListener getMetricsListener()
    {
        return m_zconnection.getMetricsListener();
    }

    /*
     * @see progress.message.jclient.Connection#isCompressionEnabled()
     */
    public boolean isCompressionEnabled()
    {
        // A compression factory is only initialized when ENABLE_COMPRESSION was true in the
        // environment.
        return m_zconnection.getCompressionFactory() != null;
    }

}
