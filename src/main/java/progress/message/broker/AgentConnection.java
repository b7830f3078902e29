/*
 * Models one accepted broker socket that carries several client channels, each with its own
 * security context and client id. The channel tables (m_cscs, m_ids, m_channels, m_cscsById) are
 * filled by connectSuccess and emptied by closeInternal(int), and the whole connection closes once
 * no channel ids remain. Broker-wide connection counts are static and guarded by synchvar:
 * checkLimits takes one count per connection on channel 0 and closeInternal() gives it back.
 * Per-connection metric statistics are created or dropped by the static enable/disable path or by
 * initMetricsOnConnect, which needs connectSuccess to have mapped the client id first. Traffic
 * code then feeds values through the update methods.
 */
package progress.message.broker;

import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerMetricsHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import progress.message.broker.stats.LValueStatsObj;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.msg.IMgram;
import progress.message.net.ISocket;
import progress.message.net.ProgressInetAddress;
import progress.message.util.AutoVec;
import progress.message.util.DebugState;
import progress.message.util.IMetricsListener;
import progress.message.util.LongHashTable;
import progress.message.util.VersionData;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.BrokerConnectHandshaker;
import progress.message.zclient.ClientConnectParms;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Listener;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.Sender;
import progress.message.zclient.SessionConfig;

/**
 * Something wants to connect to a agent (i.e. a socket).
  */
public class AgentConnection extends BaseConnection implements IMetricsListener
{
    /**
     * Sender and listener exist from construction when createThreads is true; otherwise they stay
     * null until a subclass installs them through the protected setters.
     */
    private AgentSender m_sender;
    private AgentListener m_listener;
    /**
     * Socket id appears in the debug name and in toString.
     */
    private long m_socketId;
    /**
     * IP string computed once in the constructor when a socket is present; getHostIpAddrStr
     * computes it on demand when this is still null.
     */
    private String m_ipAddressStr;
    private String m_acceptorName;
    private String m_acceptorUrl;

    /**
     * Security contexts indexed by channel number. Slot 0 is the first channel, and the instance
     * metric name, isAuthenticated and the "User" property all read it.
     */
    private AutoVec m_cscs = new AutoVec();
    /**
     * Parallel vector of Long client ids by channel; when it holds no elements, close(int) and
     * kill(int) shut the whole connection.
     */
    private AutoVec m_ids  = new AutoVec();
    /**
     * Set by setTimedOut and cleared by cancelTimeOut, which also wakes the sender.
     */
    private boolean m_timedOut = false;

    /**
     * Client-id keyed views of the same channels; entries are removed when their channel closes.
     */
    private LongHashTable m_cscsById = new LongHashTable();
    private LongHashTable m_deliveryStartedById = new LongHashTable();

    /**
     * Client id to Integer channel; getChannel reads it, and its size feeds the ConsumerCount
     * property.
     */
    private LongHashTable m_channels = new LongHashTable();

    /**
     * Shared statistics object, created once inside checkLimits under synchvar and then adjusted
     * by +1 and -1 as connections are counted and released.
     */
    private static LValueStatsObj connectionStatsObj = null;
    /**
     * Broker-wide count of connections that passed checkLimits or were reserved through
     * reserveConnectionCounts; changed only while holding synchvar.
     */
    private static int connectionCount = 0;
    /**
     * Number of this connection's channels whose appid contains "$SESSION$"; raised in
     * connectSuccess and lowered when such a channel closes.
     */
    private int m_jmsSessionCount = 0;
    /**
     * Subset of connectionCount whose appid contains the management "/mf/" prefix checked in
     * checkLimits and the reserve/release methods.
     */
    private static int mfConnectionCount = 0;
    /**
     * Static lock that makes the counter checks and updates atomic across all connections.
     */
    private static Object synchvar = new Object();

    //BEGIN metrics fields
    private static IMetricsRegistrar  m_metricsRegistrar;

    // metrics : broker connection count
    public static final IMetricIdentity BROKER_CONNECTIONS_COUNT_METRIC =
        MetricsFactory.createMetricIdentity(new String[] {"broker", "connections", "Count"});
    /**
     * Replaced by each enableMetrics call for the count metric and set to null by disableMetrics,
     * so the provider only answers for the current statistic.
     */
    private static IStatistic m_connectionsCountStatistic;
    /**
     * Created once on the first enable and reused by every later count statistic.
     */
    private static IStatisticProvider m_statisticProvider;
    // end metrics : broker connection count

    // metrics : connection (instance level)
    public static final IMetricIdentity CONNECTION_MSGS_RECEIVEDPERSECOND_METRIC =
        MetricsFactory.createMetricIdentity(new String[] {"connection", "messages", "ReceivedPerSecond"});
    /**
     * Each per-connection statistic field is null unless its metric is registered for this
     * connection; the update methods skip null fields, so disabled metrics cost one null check.
     */
    private IStatistic m_connMsgsRecvdPerSecStat;
    public static final IMetricIdentity CONNECTION_MSGS_DELIVEREDPERSECOND_METRIC =
        MetricsFactory.createMetricIdentity(new String[] {"connection", "messages", "DeliveredPerSecond"});
    private IStatistic m_connMsgsDelvdPerSecStat;
    public static final IMetricIdentity CONNECTION_MSGS_RECEIVED_METRIC =
        MetricsFactory.createMetricIdentity(new String[] {"connection", "messages", "Received"});
    private IStatistic m_connMsgsRecvdStat;
    public static final IMetricIdentity CONNECTION_MSGS_DELIVERED_METRIC =
        MetricsFactory.createMetricIdentity(new String[] {"connection", "messages", "Delivered"});
    private IStatistic m_connMsgsDelvdStat;
    public static final IMetricIdentity CONNECTION_BYTES_RECEIVEDPERSECOND_METRIC =
        MetricsFactory.createMetricIdentity(new String[] {"connection", "bytes", "ReceivedPerSecond"});
    private IStatistic m_connBytesRecvdPerSecStat;
    public static final IMetricIdentity CONNECTION_BYTES_DELIVEREDPERSECOND_METRIC =
        MetricsFactory.createMetricIdentity(new String[] {"connection", "bytes", "DeliveredPerSecond"});
    private IStatistic m_connBytesDelvdPerSecStat;
    public static final IMetricIdentity CONNECTION_BYTES_RECEIVED_METRIC =
        MetricsFactory.createMetricIdentity(new String[] {"connection", "bytes", "Received"});
    private IStatistic m_connBytesRecvdStat;
    public static final IMetricIdentity CONNECTION_BYTES_DELIVERED_METRIC =
        MetricsFactory.createMetricIdentity(new String[] {"connection", "bytes", "Delivered"});
    private IStatistic m_connBytesDelvdStat;

    /**
     * Each flag is true while either statistic of its pair (per-second or total) exists.
     * registerInstanceMetric and unregisterInstanceMetric recompute them so callers can skip
     * measuring unused traffic.
     */
    private boolean m_hasEnabledBytesRecvdMetrics = false;
    private boolean m_hasEnabledBytesDelvdMetrics = false;
    private boolean m_hasEnabledMsgsRecvdMetrics  = false;
    private boolean m_hasEnabledMsgsDelvdMetrics  = false;
    // end metrics : connection (instance level)

    //END metrics fields

    private boolean checkedLimit = false;
    /**
     * Zero until setIdleTimeout stores a different value.
     */
    private int     m_idleTimeout = 0; // seconds
    /**
     * When set, closeInternal() removes m_remoteBrokerId from the router manager's connecting
     * brokers.
     */
    private boolean m_remoteBrokerIdSet = false;
    private long    m_remoteBrokerId = 0;

    /**
     * Set in checkLimits for management appids; closeInternal() uses it to decide whether
     * mfConnectionCount is released with connectionCount.
     */
    private boolean m_isCountedAsMF = false;

    /**
     * Buffer limits start from Config defaults and are only stored here; nothing in this class
     * checks that min, initial and max are ordered.
     */
    private int     m_maxSendBufferSize = Config.MAX_SEND_IO_BUFFER_SIZE;
    private int     m_maxRcvBufferSize  = Config.MAX_RCV_IO_BUFFER_SIZE;
    private int     m_minSendBufferSize = Config.MIN_SEND_IO_BUFFER_SIZE;
    private int     m_minRcvBufferSize  = Config.MIN_RCV_IO_BUFFER_SIZE;
    private int     m_initialSendBufferSize = Config.INITIAL_SEND_IO_BUFFER_SIZE;
    private int     m_initialRcvBufferSize = Config.INITIAL_RCV_IO_BUFFER_SIZE;

    private boolean     m_isLGInstrumented = false;
    /**
     * Stays -1 until setLGSetting is called.
     */
    private int         m_downStreamLGNodeType = -1;

    void setLGSetting (boolean isInstrumented, int downStreamNodeType)
    {
    	this.m_isLGInstrumented = isInstrumented;
    	this.m_downStreamLGNodeType = downStreamNodeType;
    }

    public boolean getLGInstrumentationEnabled()
    {
    	return m_isLGInstrumented;
    }

    public int getLGDownStreamNodeType()
    {
    	return m_downStreamLGNodeType;
    }

    /**
     * Synchronized because connectSuccess and the synchronized close paths change the count.
     */
    synchronized int getJMSSessionCount()
    {
        return m_jmsSessionCount;
    }

    public void setRemoteBroker(long remoteBrokerId)
    {
        m_remoteBrokerId   = remoteBrokerId;
        m_remoteBrokerIdSet = true;
    }
    /**
     * The argument is not read; whatever id was recorded is cleared.
     */
    public void unsetRemoteBroker(long remoteBrokerId)
    {
        m_remoteBrokerId = 0;
        m_remoteBrokerIdSet = false;
    }
    public String getAcceptorName()
    {
        return m_acceptorName;
    }
    public void setAcceptorName(String name)
    {
        m_acceptorName = name;
    }
    public void setAcceptorUrl(String url)
    {
        m_acceptorUrl = url;
    }
    public String getAcceptorUrl()
    {
        return m_acceptorUrl;
    }

    /**
     * Volatile so that a value set on one thread is seen by checkDeprovisioning running on
     * another.
     */
    private volatile boolean m_resumed = false;
    private boolean m_faultTolerant = false;
    private ClientConnectParms m_clientConnectParms = null;

    /**
     * Create a connection object, along with the sender and listener threads.
     */
    public AgentConnection (ISocket socket, long socketId) throws IOException
    {
        this(socket, socketId, true);
    }

    /**
     * With createThreads false, the sender and listener stay null for a subclass to supply. A null
     * socket leaves the IP string unset until getHostIpAddrStr is called.
     */
    protected AgentConnection (ISocket socket, long socketId, boolean createThreads) throws IOException
    {
        if (DebugState.GLOBAL_DEBUG_ON)
        {
            debugName("AgentConnection " + socketId);
        }
        m_socket = socket;
        m_socketId = socketId;

        if (createThreads) {
            m_sender = new AgentSender(this);
            m_listener = new AgentListener(this);
        }

        if (m_socket != null)
            m_ipAddressStr = getIPAddr(m_socket);
    }

    /**
     * Returns true if this is a connection used by the local broker administrator
     */
    boolean isAdminConnection() {
        // A null socket gives false, since instanceof is false for null.
        return (m_socket instanceof PipeSocket);
    }

    //BEGIN public static methods (metrics)
    /**
     *  getMetricsInfo() - return the list of IMetricInfo objects which describes
     *  the metrics handled/produced by this class.
     */

    public static List getMetricsInfo()
    {
        if (Config.DEBUG)
            BrokerComponent.getComponentContext().logMessage("AgentConnection - getMetricsInfo ", 3);

        // Builds nine descriptors: the broker-wide count plus eight connection metrics. Per-second
        // entries are marked as counter metrics and hierarchy roots; the totals are neither.
        ArrayList infos = new ArrayList();

        // broker:connections:Count
        infos.add(MetricsFactory.createMetricInfo( BROKER_CONNECTIONS_COUNT_METRIC,
                (short) 0,
                "Inbound connection count to broker.",
                null,
                false, // isImportMetric
                true,  // isHierarchy
                true,  // isHeirarchyRoot
                false, // isCounterMetric
                "connections"  ));

        // connection:messages:ReceivedPerSecond
        infos.add(MetricsFactory.createMetricInfo( CONNECTION_MSGS_RECEIVEDPERSECOND_METRIC,
                (short) 8,
                "Messages received by a connection per second (excludes internal/management messages).",
                null,
                true, // isImportMetric
                true,  // isHierarchy
                true,  // isHeirarchyRoot
                true,  // isCounterMetric
                "messages per second"  ));

        // connection:messages:DeliveredPerSecond
        infos.add(MetricsFactory.createMetricInfo( CONNECTION_MSGS_DELIVEREDPERSECOND_METRIC,
                (short) 8,
                "Messages delivered to a connection/sec (excludes internal/management messages).",
                null,
                true, // isImportMetric
                true,  // isHierarchy
                true,  // isHeirarchyRoot
                true,  // isCounterMetric
                "messages per second"  ));

        // connection:messages:Received
        infos.add(MetricsFactory.createMetricInfo( CONNECTION_MSGS_RECEIVED_METRIC,
                (short) 0,
                "Messages received by a connection (excludes internal/management messages).",
                null,
                true, // isImportMetric
                true,  // isHierarchy
                false,  // isHeirarchyRoot
                false,  // isCounterMetric
                "messages"  ));

        // connection:messages:Delivered
        infos.add(MetricsFactory.createMetricInfo( CONNECTION_MSGS_DELIVERED_METRIC,
                (short) 0,
                "Messages delivered to a connection (excludes internal/management messages).",
                null,
                true, // isImportMetric
                true,  // isHierarchy
                false,  // isHeirarchyRoot
                false,  // isCounterMetric
                "messages"  ));

        // connection:bytes:ReceivedPerSecond
        infos.add(MetricsFactory.createMetricInfo( CONNECTION_BYTES_RECEIVEDPERSECOND_METRIC,
                (short) 8,
                "Bytes received by a connection per second (includes internal/management messages).",
                null,
                true, // isImportMetric
                true,  // isHierarchy
                true,  // isHeirarchyRoot
                true,  // isCounterMetric
                "bytes per second"  ));

        // connection:bytes:DeliveredPerSecond
        infos.add(MetricsFactory.createMetricInfo( CONNECTION_BYTES_DELIVEREDPERSECOND_METRIC,
                (short) 8,
                "Bytes delivered to a connection/sec (includes internal/management messages).",
                null,
                true, // isImportMetric
                true,  // isHierarchy
                true,  // isHeirarchyRoot
                true,  // isCounterMetric
                "bytes per second"  ));

        // connection:bytes:Received
        infos.add(MetricsFactory.createMetricInfo( CONNECTION_BYTES_RECEIVED_METRIC,
                (short) 0,
                "Bytes received by a connection (includes internal/management messages).",
                null,
                true, // isImportMetric
                true,  // isHierarchy
                false,  // isHeirarchyRoot
                false,  // isCounterMetric
                "bytes"  ));

        // connection:bytes:Delivered
        infos.add(MetricsFactory.createMetricInfo( CONNECTION_BYTES_DELIVERED_METRIC,
                (short) 0,
                "Bytes delivered to a connection (includes internal/management messages).",
                null,
                true, // isImportMetric
                true,  // isHierarchy
                false,  // isHeirarchyRoot
                false,  // isCounterMetric
                "bytes"  ));

        return infos;
    }

    /**
     * True for exactly the four received identities (messages and bytes, per second and total);
     * its delivered twin below covers the other four.
     */
    public static boolean isConnectionInstanceReceivedMetric(IMetricIdentity id)
    {
    	return (id.equals(CONNECTION_MSGS_RECEIVEDPERSECOND_METRIC)   ||
    			id.equals(CONNECTION_MSGS_RECEIVED_METRIC)            ||
    			id.equals(CONNECTION_BYTES_RECEIVEDPERSECOND_METRIC)  ||
    			id.equals(CONNECTION_BYTES_RECEIVED_METRIC));
    }

    public static boolean isConnectionInstanceDeliveredMetric(IMetricIdentity id)
    {
    	return (id.equals(CONNECTION_MSGS_DELIVEREDPERSECOND_METRIC)  ||
    			id.equals(CONNECTION_MSGS_DELIVERED_METRIC)           ||
    			id.equals(CONNECTION_BYTES_DELIVEREDPERSECOND_METRIC) ||
				id.equals(CONNECTION_BYTES_DELIVERED_METRIC));
    }


    /**
     * ids must be non-null: only the debug block tolerates null before the loop reads its length.
     * The registrar is kept in a static field so later per-connection registrations use it.
     */
    public static synchronized void enableMetrics(IMetricsRegistrar metricsRegistrar, IMetricIdentity ids[])
    {
        if (Config.DEBUG)
        {
            String s;
            if (ids == null || ids.length == 0)
                s = "NONE";
            else
            {
                s = "";
                for (int i = 0; i < ids.length; i++)
                {
                    s = s + "\n - " + ids[i].getName();
                }
            }

            BrokerComponent.getComponentContext().logMessage("AgentConnection - enableMetrics : " + s,  3);
        }

        // initialize the metrics registrar
        m_metricsRegistrar = metricsRegistrar;

        for (int i = 0; i < ids.length; i++)
        {
            // A new count statistic is built on each enable and registered in place of any earlier
            // one; the provider object is shared.
            if (ids[i].equals(BROKER_CONNECTIONS_COUNT_METRIC))
            {
                if (m_statisticProvider == null)
                {
                    // create the statistic provider
                    m_statisticProvider = new IStatisticProvider()
                    {
                        // Reports connectionCount minus one, or zero when the count is zero; for
                        // example, a count of 3 is reported as 2. Any statistic other than the
                        // current one is left untouched.
                        public void updateStatistic(ISampledStatistic statistic)
                        {
                            if (statistic == m_connectionsCountStatistic)
                                statistic.updateValue(connectionCount == 0 ? 0 : connectionCount-1);
                        }

                        public void resetStatistic(ISampledStatistic statistic)
                        {
                            //not supported
                        }
                    };
                }

                m_connectionsCountStatistic = StatisticsFactory.createStatistic((short)0,
                                                                                    false,
                                                                                    new IStatisticProvider[] { m_statisticProvider },
                                                                                    (short)0);
                metricsRegistrar.registerMetric(BROKER_CONNECTIONS_COUNT_METRIC, m_connectionsCountStatistic);
            }
            // Instance metrics have no single statistic; every connected client is re-evaluated
            // against the registrar's enabled instances.
            if (AgentConnection.isConnectionInstanceReceivedMetric(ids[i]) ||
                AgentConnection.isConnectionInstanceDeliveredMetric(ids[i]) )
            {
                refreshInstanceMetrics(ids[i]);
            }
        }
    }

    /**
     * Clearing m_connectionsCountStatistic makes the shared provider stop updating the old
     * statistic. For instance metrics, refreshInstanceMetrics unregisters them from connections
     * whose instance is no longer enabled.
     */
    public static synchronized void disableMetrics(IMetricsRegistrar metricsRegistrar, IMetricIdentity ids[])
    {
        if (Config.DEBUG)
        {
            String s;
            if (ids == null || ids.length == 0)
                s = "NONE";
            else
            {
                s = "";

                for (int i = 0; i < ids.length; i++)
                {
                    s = s + "\n - " + ids[i];
                }
            }
            BrokerComponent.getComponentContext().logMessage("AgentConnection - disabling metrics = " + s, 3);
        }

        // initialize the metrics registrar
        m_metricsRegistrar = metricsRegistrar;

        for (int i = 0; i < ids.length; i++)
        {
            if (ids[i].equals(BROKER_CONNECTIONS_COUNT_METRIC))
            {
                metricsRegistrar.unregisterMetric(ids[i]);
                m_connectionsCountStatistic = null;
            }
            if (AgentConnection.isConnectionInstanceReceivedMetric(ids[i]) ||
                AgentConnection.isConnectionInstanceDeliveredMetric(ids[i]) )
            {
                refreshInstanceMetrics(ids[i]);
            }
        }
    }

    /**
     * The id argument is not read. Only connected clients with a connection and a non-null
     * instance name contribute, so only connections whose first appid ends in "$CONNECTION$"
     * appear.
     */
    public static String[] getInstanceMetricNames(IMetricIdentity id)
    {
        ArrayList names = new ArrayList();
        String instanceName;
        IClientContext cc;

        Set clients = AgentRegistrar.getAgentRegistrar().getAllConnectionClients(true);
        Iterator it = clients.iterator();

        while (it.hasNext())
        {
            cc = (IClientContext)it.next();
            if (cc.isConnected())
            {
                AgentConnection con = cc.getConnection();
                if (con != null)
                {
                    instanceName = getInstanceMetricName(cc);
                    if (instanceName == null) {
                        continue;
                    }
                    names.add(instanceName);
                }
            }
        }
        return (String[])names.toArray(new String[names.size()]);
    }
    //END public static methods (metrics)

    public AgentSender getAgentSender()
    {
        return m_sender;
    }

    public AgentListener getAgentListener()
    {
        return m_listener;
    }

    /**
     * Starts the listener thread reading this connection's socket.
     */
    public void startListener()
    {
        // Does nothing when no listener was created or set.
        if (m_listener != null)
            m_listener.start();
    }

    /*
     * Setters for substituting the sender and listener.
     */
    protected void setAgentSender(AgentSender sender)
    {
        m_sender = sender;
    }

    protected void setAgentListener(AgentListener listener)
    {
        m_listener = listener;
    }

    /**
     * Returns the same object as getAgentSender, typed for the base connection contract.
     */
    public Sender getSender() {
        return m_sender;
    }

    public Listener getListener() {
        return m_listener;
    }

    public long getSocketId()
    {
        return m_socketId;
    }

    public void setSocketId(long id)
    {
        m_socketId = id;
    }

    public int getIdleTimeout()
    {
        return m_idleTimeout;
    }

    public boolean getResumed()
    {
        return m_resumed;
    }

    public void setResumed(boolean b)
    {
        m_resumed = b;
    }

    public boolean getFaultTolerant()
    {
        return m_faultTolerant;
    }

    public void setFaultTolerant(boolean b)
    {
        m_faultTolerant = b;
    }

    public ClientConnectParms getClientConnectParms()
    {
        return m_clientConnectParms;
    }

    public void setClientConnectParms(ClientConnectParms p)
    {
        m_clientConnectParms = p;
    }

    public void setIdleTimeout(int idleTimeout)
    {
        // Only a changed value is stored, and the sender is notified so it can act on the new
        // timeout; this needs m_sender to be non-null.
        if (idleTimeout != m_idleTimeout) {
            m_idleTimeout = idleTimeout;
            if (DEBUG) {
                debug("Idle connection timeout is set to " + idleTimeout + " seconds");
            }
            m_sender.notifySender();
        }
    }

    public ClientSecurityContext getSecurityContext(int channel)
    {
        // Null for a channel that never connected or has been closed.
        return (ClientSecurityContext)m_cscs.elementAt(channel);
    }

    public long getClientId(int channel)
    {
        // -1 signals that no client id is recorded on that channel.
        Long l = (Long)m_ids.elementAt(channel);
        if (l == null)
            return -1L;
        return l.longValue();
    }

    public ClientSecurityContext getSecurityContextFromId(long clientId)
    {
        return (ClientSecurityContext)m_cscsById.get(clientId);
    }

    public boolean getDeliveryStartedFromId(long clientId)
    {
        // An absent entry counts as false.
        Boolean b = (Boolean)m_deliveryStartedById.get(clientId);

        return (b != null && b.booleanValue() == true);
    }

    public void setDeliveryStartedFromId(long clientId, boolean b)
    {
        // Stored per client id and dropped when that client's channel closes.
        m_deliveryStartedById.put(clientId, new Boolean(b));
    }

    public void setMaxSendBufferSize(int size)
    {
        m_maxSendBufferSize = size;
    }

    public void setMaxRcvBufferSize(int size)
    {
        m_maxRcvBufferSize = size;
    }

    public void setMinSendBufferSize(int size)
    {
        m_minSendBufferSize = size;
    }

    public void setMinRcvBufferSize(int size)
    {
        m_minRcvBufferSize = size;
    }

    public void setInitialSendBufferSize(int size)
    {
        m_initialSendBufferSize = size;
    }

    public void setInitialRcvBufferSize(int size)
    {
        m_initialRcvBufferSize = size;
    }

    public int getMaxSendBufferSize()
    {
        return m_maxSendBufferSize;
    }

    public int getMinSendBufferSize()
    {
        return m_minSendBufferSize;
    }

    public int getMaxRcvBufferSize()
    {
        return m_maxRcvBufferSize;
    }

    public int getMinRcvBufferSize()
    {
        return m_minRcvBufferSize;
    }

    public int getInitialSendBufferSize()
    {
        return m_initialSendBufferSize;
    }

    public int getInitialRcvBufferSize()
    {
        return m_initialRcvBufferSize;
    }

    /**
     * Throws an EConnectionLimitExceeded if a global or installation-level
     * connection limit would be exceeded by the client connection.
     */
    public void checkLimits(int channel, String appid, ClientSecurityContext csc) throws EConnectionLimitExceeded
    {
        // Check connect counts for the first connection request on this MuxSocket

        if (channel == 0) {
            // Holding synchvar across the checks and the increment means two connections racing
            // for the last allowed slot cannot both pass checkConnectLimit.
            synchronized (synchvar) {
	            // checkedLimit makes this run at most once per connection, and setLimitsChecked
	            // can pre-set it to skip the checks. The failover appid returns before the flag is
	            // set, so nothing is counted and closeInternal releases nothing for it.
	            if (!checkedLimit) {

	            	// If "FailoverBroker connect" then don't bump connection count.
	            	if (appid.equals("FailoverBroker connect"))
	                	return;

			        // MF connections include a version string of the format
			        // "SonicMQ/mf/versionString", so any connection with that
			        // prefix is treated as a management connection
		            if (appid.indexOf("SonicMQ/mf/") != -1)
		            {
                        // Set before checkConnectLimit so the proposed management count includes
                        // this connection.
                        m_isCountedAsMF = true;
		            }

                    // The statistics object is created the first time a counted connection arrives
                    // while no metrics registrar exists (or debug bit 2 is set) and stats type 1
                    // is enabled; later connections reuse it.
                    if ( (BrokerMetricsHelper.getMetricsRegistrar() == null || (debugFlags & 2) > 0) &&
                         (connectionStatsObj == null) && StatsMetrics.areStatsEnabled(1) )
		            {
						connectionStatsObj  = new LValueStatsObj(1,
								258,
								2);
						connectionStatsObj.update(-1);
						StatsManager.registerStatsObj(connectionStatsObj);
		            }

		            // If either check throws, the counters are unchanged and checkedLimit stays
		            // false, so closeInternal() does not decrement for this connection.
		            checkConnectLimit();
		            checkIPAddressLimit();

		            // The flag and the increments go together; closeInternal() reverses exactly
		            // these when it sees the flag.
		            checkedLimit = true;
		            connectionCount++;

		            if (m_isCountedAsMF)
		                mfConnectionCount++;

		            // Mirrors the condition used at creation and at release, so the object
		            // receives a +1 here and a -1 later.
		            if ( (BrokerMetricsHelper.getMetricsRegistrar() == null || (debugFlags & 2) > 0) &&
                         StatsMetrics.areStatsEnabled(1) )
                    {
		                connectionStatsObj.add (1);
                    }

					if (DEBUG) {
						debug("ConnectionCount Incremented " + connectionCount);
					}

                    // Runs after counting, so a deprovisioning refusal still leaves checkedLimit
                    // true and the count is released on close.
                    checkDeprovisioning(csc, appid);
	            }
            }
    	}
    }

    /**
     * Throws an EConnectionLimitExceeded for a JMS connection when the broker
     * is not provisioning, unless the connection is resumed or its user is in
     * the admin group.
     */
    private void checkDeprovisioning(ClientSecurityContext csc, String appID) throws EConnectionLimitExceeded {
        if (ProvisionMonitor.DEBUG) System.out.println("#### checkDeprovisioning. isProvisioning = " +
                                        ProvisionMonitor.isProvisioning() +
                                        "; AppID=" + appID + "; UID=" + csc.getUid() +
                                        "; isAdminGroupMember=" + isAdminGroupMember(csc) +
                                        "; isResumedConnection = " + getResumed());
        // The exemptions are checked in order: provisioning active, a non-JMS appid, an admin
        // group member, then a resumed connection. A connection matching none is refused with the
        // same message key as the connection limit.
        if (ProvisionMonitor.isProvisioning()) {
            if (ProvisionMonitor.DEBUG) System.out.println("#### return because isProvisioning is true");
            return;
        }
        if (appID.indexOf(SessionConfig.JMS_CONNECTION_APPID_SUFFIX) < 0) {
            if (ProvisionMonitor.DEBUG) System.out.println("#### return because appID.indexOf(SessionConfig.JMS_CONNECTION_APPID_SUFFIX) = " +
                                            appID.indexOf(SessionConfig.JMS_CONNECTION_APPID_SUFFIX));
            return;
        }
        if (isAdminGroupMember(csc)) {
            if (ProvisionMonitor.DEBUG) System.out.println("#### return because this connection in admin group");
            return;
        }
        if (getResumed()) {
            if (ProvisionMonitor.DEBUG) System.out.println("#### return because this is a resumed connection ");
            return;
        }

        if (ProvisionMonitor.DEBUG) System.out.println("#### Block connection " + appID);
        throw new EConnectionLimitExceeded (prAccessor.getString("STR291"));
    }

    boolean isAdminGroupMember(ClientSecurityContext csc) {
        // Returns false when there is no context, when security is disabled, or when the
        // "Administrators" group is not found.
        if (csc == null || !Config.ENABLE_SECURITY)
            return false;
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        ProgressGroup adminGroup = reg.getSecurityBean().getGroup("Administrators");
        if (adminGroup == null) {
            return false;
        }
        return adminGroup.isMember(csc.getPrincipal());
    }


    /**
     * Fills all four channel tables for one client. csc must be non-null because its appid is
     * read. A "$SESSION$" appid counts as a JMS session until closeInternal(int) removes it.
     */
    public synchronized void connectSuccess(int channel, ClientSecurityContext csc, long clientId)
    {
        m_cscs.setElementAt(csc, channel);
        m_ids.setElementAt(new Long(clientId), channel);
        m_channels.put(clientId, new Integer(channel));
        m_cscsById.put(clientId, csc);
        if (csc.getAppid().indexOf("$SESSION$") != -1) {
            // Yes. This is a JMS session
            m_jmsSessionCount++;
        }
    }

    public synchronized void initMetricsOnConnect(long clientId)
    {
        // Depends on connectSuccess having mapped clientId. Only channel 0 of a non-broker user
        // registers, so one connection yields at most one set of instance metrics.
        int channel = getChannel(clientId);
        ClientSecurityContext csc = getSecurityContext(channel);

        // only the connection's first channel registers instance metrics
        if (channel == 0 && (csc != null) &&
            !csc.getUid().equals(Config.BROKER_UID))
        {
            String instanceName = getInstanceMetricName();

            // The name is null unless the first channel's appid ends in "$CONNECTION$", and then
            // no metric is registered.
            if (instanceName != null)
            {
                if (checkInstanceMetricEnabled(CONNECTION_MSGS_RECEIVEDPERSECOND_METRIC, instanceName))
                    registerInstanceMetric(CONNECTION_MSGS_RECEIVEDPERSECOND_METRIC);
                if (checkInstanceMetricEnabled(CONNECTION_MSGS_DELIVEREDPERSECOND_METRIC, instanceName))
                    registerInstanceMetric(CONNECTION_MSGS_DELIVEREDPERSECOND_METRIC);
                if (checkInstanceMetricEnabled(CONNECTION_MSGS_RECEIVED_METRIC, instanceName))
                    registerInstanceMetric(CONNECTION_MSGS_RECEIVED_METRIC);
                if (checkInstanceMetricEnabled(CONNECTION_MSGS_DELIVERED_METRIC, instanceName))
                    registerInstanceMetric(CONNECTION_MSGS_DELIVERED_METRIC);
                if (checkInstanceMetricEnabled(CONNECTION_BYTES_RECEIVEDPERSECOND_METRIC, instanceName))
                    registerInstanceMetric(CONNECTION_BYTES_RECEIVEDPERSECOND_METRIC);
                if (checkInstanceMetricEnabled(CONNECTION_BYTES_DELIVEREDPERSECOND_METRIC, instanceName))
                    registerInstanceMetric(CONNECTION_BYTES_DELIVEREDPERSECOND_METRIC);
                if (checkInstanceMetricEnabled(CONNECTION_BYTES_RECEIVED_METRIC, instanceName))
                    registerInstanceMetric(CONNECTION_BYTES_RECEIVED_METRIC);
                if (checkInstanceMetricEnabled(CONNECTION_BYTES_DELIVERED_METRIC, instanceName))
                    registerInstanceMetric(CONNECTION_BYTES_DELIVERED_METRIC);
            }
        }
    }

    public synchronized void prepareDisconnect(int reason)
    {
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        int size = m_ids.size();
        // Visits every channel slot; closed slots hold null and are skipped.
        for (int i=0; i<size; i++)
        {
            Long cid = (Long)m_ids.elementAt(i);
            if (cid != null)
            {
                try {
                    reg.prepareDisconnect(cid.longValue(), reason);
                }
                catch (EClientNotRegistered e) { }
            }
        }
    }

    /**
     * Closes one channel and then the whole connection when it was the last id left.
     */
    public synchronized void close(int channel)
    {
        closeInternal(channel);
        if (m_ids.numElements() == 0)
            close();
    }

    /**
     * Like close(int), but a last channel leads to kill(), which also shuts down the sender and
     * listener threads.
     */
    public synchronized void kill(int channel)
    {
        closeInternal(channel);
        if (m_ids.numElements() == 0)
            kill();
    }

    public void closeInternal(int channel)
    {
        if (DEBUG)
            debug("close channel " + channel);

        // Instance statistics are dropped before channel 0's context is cleared: their names come
        // from that context, and unregisterInstanceMetric returns early without it.
        if (channel == 0)
            cleanupInstanceStats();

        // A second close of the same channel finds null and does nothing. The id is read unguarded
        // because connectSuccess always sets it together with the context.
        if (m_cscs.elementAt(channel) != null) {
            m_cscs.setElementAt(null, channel);
            Long ClientId = (Long)m_ids.elementAt(channel);
            m_ids.setElementAt(null, channel);
            long clientId = ClientId.longValue();
            m_channels.remove(clientId);
            ClientSecurityContext csc = (ClientSecurityContext)m_cscsById.remove(clientId);
            if (csc != null && csc.getAppid().indexOf("$SESSION$") != -1) {
                m_jmsSessionCount--;
            }
            m_deliveryStartedById.remove(clientId);
        }
    }

    private void checkConnectLimit() throws EConnectionLimitExceeded
    {
        BrokerLicenseMgr blm;

        blm = Broker.getBroker().getBrokerLicenseMgr();
        // Asks the license manager about the counts this connection would produce; for example, 10
        // connections with 2 management ones and a new management connection propose 11 and 3.
        if (! blm.checkConnectionLimit(connectionCount + 1,
                                        mfConnectionCount + (m_isCountedAsMF ? 1 : 0))) {
            throw new EConnectionLimitExceeded (prAccessor.getString("STR291"));
        }
    }

    /**
     * Marks the limits as already checked, so checkLimits skips them.
     */
    public void setLimitsChecked()
    {
        checkedLimit = true;
    }

    /**
     * Counterpart of reserveConnectionCounts; it does not look at any connection's checkedLimit.
     * ipAddress is not read.
     */
    public static void releaseConnectionCounts(String appid, String ipAddress)
    {
        synchronized (synchvar)
        {
            if (appid.indexOf("SonicMQ/mf/") != -1)
            {
                mfConnectionCount--;
            }
            connectionCount--;
        }
    }

    /**
     * Counts a connection without any limit check, and registers its IP address as in use when one
     * is given.
     */
    static void reserveConnectionCounts(String appid, String ipAddress)
    {
        synchronized (synchvar)
        {
            if ( appid.indexOf("SonicMQ/mf/") != -1)
            {
                mfConnectionCount++;
            }
            connectionCount++;
            // For a temporary appid, the digits between the prefix and the next '$' are parsed as
            // an id; for example, the prefix followed by "42$x" passes 42 on. An empty or
            // non-numeric id is ignored by the catch.
            if (appid.startsWith(SessionConfig.TMP_APPID_PREFIX)) {
                int plen = SessionConfig.TMP_APPID_PREFIX.length();
                int nextDollarSign = appid.indexOf('$', plen);
                if (nextDollarSign > 0) {
                    String ID = appid.substring(plen, nextDollarSign);
                    try {
                        long id = Long.parseLong(ID);
                        BrokerConnectHandshaker.notifyRecoveredTemporaryAppid(id);
                    }
                    catch (Exception e) {}
                }
            }
            if (ipAddress != null)
                Broker.getBroker().getBrokerLicenseMgr().registerIPAddressInUse(ipAddress);
        }
    }

    public String getHostIpAddrStr()
    {
        String ipAddressStr = m_ipAddressStr;
        // A value computed here is returned but not cached, so each call without a cached value
        // asks the socket again.
        if (ipAddressStr == null)
        {
            ISocket socket = m_socket;
            if (socket != null)
                ipAddressStr = getIPAddr(socket);
        }

        // Empty string when neither a cached value nor a socket is available.
        return ipAddressStr == null ? "" : ipAddressStr;
    }

    /**
     * Utility method : return the HostIPString address of the client.
     * A missing or loopback address is replaced by the local host address.
     */
    private String getIPAddr(ISocket socket)
    {
        ProgressInetAddress paddress = socket.getInetAddress();

        // If the local host lookup fails, the exception is swallowed and the loopback address is
        // kept.
        if (paddress == null || paddress.isLoopbackAddress())
        {
            try {
                paddress = ProgressInetAddress.getLocalHost();
            } catch (IOException e) { }
        }

        String hostaddress = paddress.getHostAddress(false);

        return hostaddress;
    }

    private void checkIPAddressLimit() throws EIPAddressLimitExceeded
    {
        BrokerLicenseMgr blm;

        // Checked against the count before this connection is added, so the very first counted
        // connection (count 0) skips the IP check.
        if (connectionCount > 0)
        {
            blm = Broker.getBroker().getBrokerLicenseMgr();

            if (! blm.checkIPAddressLimit(getHostIpAddrStr())) {
                throw new EIPAddressLimitExceeded (prAccessor.getString("IPAddressLimitExceeded"));
            }
        }
    }

    boolean hasTimedOut()
    {
        return m_timedOut;
    }

    void setTimedOut()
    {
        m_timedOut = true;
    }

    /**
     * The sender is notified so it can see that the timeout was cancelled.
     */
    void cancelTimeOut()
    {
        m_timedOut = false;
        m_sender.notifySender();
    }

    public void close()
    {
        // Releases this class's state and counts before the base connection closes.
        closeInternal();
        super.close();
    }

    public void kill()
    {
        // Unlike close(), also shuts down the sender and listener, each only if present.
        closeInternal();
        if (getAgentSender() != null)
            getAgentSender().shutdown();
        if (getAgentListener() != null)
            getAgentListener().shutdown();
        super.close();
    }

    /*
     * Called when closing the entire connection.
     */
    protected void closeInternal()
    {
    	// The flag is cleared before removal so a repeated close does not remove the broker again.
    	if (m_remoteBrokerIdSet) {
            m_remoteBrokerIdSet = false;
            AgentRegistrar.getAgentRegistrar().getRouterManager().removeConnectingBroker(m_remoteBrokerId);
    	}

        cleanupInstanceStats();

        // A sender that never started is put in abort mode and started so its thread runs instead
        // of never running; an IllegalThreadStateException from a concurrent start is ignored.
        if (m_sender != null && !m_sender.isStarted())
        {
            m_sender.setAbort();
            try {
                m_sender.startIfNotStartedOrShutdown();
            }
            catch (IllegalThreadStateException e)
            {
                // ignore
            }
        }

        if (m_sender != null) {
            m_sender.close();
        }
        if (m_listener != null) {
            m_listener.shutdown(false);
        }

        // release the counts taken in checkLimits
        synchronized (synchvar)
        {
            // checkedLimit ensures counts are released once per successful checkLimits, even when
            // closeInternal() runs through several close paths.
            if (checkedLimit)
            {
                connectionCount--;
		        if (m_isCountedAsMF)
		           mfConnectionCount--;
                checkedLimit = false;

				if (DEBUG) {
					debug("ConnectionCount Decremented " + connectionCount);
				}

                // Same condition as the +1 in checkLimits, keeping the statistics object balanced.
                if ( (BrokerMetricsHelper.getMetricsRegistrar() == null || (debugFlags & 2) > 0) &&
                     StatsMetrics.areStatsEnabled(1) )
                {
                    connectionStatsObj.add (-1);
                }
            }
        }
    }

    //BEGIN non-public static metrics methods

    private static void refreshInstanceMetrics(IMetricIdentity id)
    {
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        // Returns quietly before the registrar or its client set exists.
        if (reg == null)
            return;

        String instanceName;
        IClientContext cc;

        Set clients = reg.getAllConnectionClients(true);
        if (clients == null)
            return;

        Iterator it = clients.iterator();

        while (it.hasNext())
        {
            cc = (IClientContext)it.next();
            if (!cc.isConnected())
                continue;

            instanceName = getInstanceMetricName(cc);
            if (instanceName == null) {
                continue;
            }

            AgentConnection con = cc.getConnection();
            if (con == null)
                continue;

            // Registering is idempotent because each statistic is created only while its field is
            // null, and unregistering a metric that is absent does nothing.
            boolean enabled = checkInstanceMetricEnabled(id, instanceName);

            if (Config.DEBUG)
                BrokerComponent.getComponentContext().logMessage("AgentConnection - refreshing Instance metric = " + id.getName() +
                                                    " instanceName = " + instanceName +
                                                    " enabled = " + enabled,  3);

            if (enabled)
                con.registerInstanceMetric(id);
            else
                con.unregisterInstanceMetric(id);
        }
    }

    private static boolean checkInstanceMetricEnabled(IMetricIdentity id, String child)
    {
        // False before any enableMetrics/disableMetrics call has stored a registrar, and for
        // connections without an instance name.
        if (m_metricsRegistrar == null || child == null)
            return false;

        return m_metricsRegistrar.isInstanceEnabled(buildInstanceMetricIdentity(id, child));
    }
    private void registerInstanceMetric(IMetricIdentity id)
    {
        // Without an instance name no identity can be built, so nothing is registered and the
        // flags are left as they were.
        String instanceName = getInstanceMetricName();
        if (DEBUG)
            debug("Registering instance metric " + id.getName() + " for " + instanceName);

        if (instanceName == null)
            return;

        IMetricIdentity instanceMetricId = buildInstanceMetricIdentity(id, instanceName);

        // create the statistic
        if (m_metricsRegistrar != null)
        {
            // Only the branch matching id runs, and only while its field is null, so repeated
            // enables never register a second statistic under the same identity.
            if (   id.equals(CONNECTION_MSGS_RECEIVEDPERSECOND_METRIC) && m_connMsgsRecvdPerSecStat == null)
            {
                m_connMsgsRecvdPerSecStat = StatisticsFactory.createStatistic((short)2,
                                                                         true,
                                                                         null,
                                                                         (short)1);
                m_metricsRegistrar.registerMetric(instanceMetricId, m_connMsgsRecvdPerSecStat);
            }
            if (   id.equals(CONNECTION_MSGS_DELIVEREDPERSECOND_METRIC) && m_connMsgsDelvdPerSecStat == null)
            {
                m_connMsgsDelvdPerSecStat = StatisticsFactory.createStatistic((short)2,
                                                                         true,
                                                                         null,
                                                                         (short)1);
                m_metricsRegistrar.registerMetric(instanceMetricId, m_connMsgsDelvdPerSecStat);
            }
            if (   id.equals(CONNECTION_MSGS_RECEIVED_METRIC) && m_connMsgsRecvdStat == null)
            {
                m_connMsgsRecvdStat = StatisticsFactory.createStatistic((short)2,
                                                                         false,
                                                                         null,
                                                                         (short)0);
                m_metricsRegistrar.registerMetric(instanceMetricId, m_connMsgsRecvdStat);
            }
            if (   id.equals(CONNECTION_MSGS_DELIVERED_METRIC) && m_connMsgsDelvdStat == null)
            {
                m_connMsgsDelvdStat = StatisticsFactory.createStatistic((short)2,
                                                                         false,
                                                                         null,
                                                                         (short)0);
                m_metricsRegistrar.registerMetric(instanceMetricId, m_connMsgsDelvdStat);
            }
            if (   id.equals(CONNECTION_BYTES_RECEIVEDPERSECOND_METRIC) && m_connBytesRecvdPerSecStat == null)
            {
                m_connBytesRecvdPerSecStat = StatisticsFactory.createStatistic((short)2,
                                                                         true,
                                                                         null,
                                                                         (short)1);
                m_metricsRegistrar.registerMetric(instanceMetricId, m_connBytesRecvdPerSecStat);
            }
            if (   id.equals(CONNECTION_BYTES_DELIVEREDPERSECOND_METRIC) && m_connBytesDelvdPerSecStat == null)
            {
                m_connBytesDelvdPerSecStat = StatisticsFactory.createStatistic((short)2,
                                                                         true,
                                                                         null,
                                                                         (short)1);
                m_metricsRegistrar.registerMetric(instanceMetricId, m_connBytesDelvdPerSecStat);
            }
            if (   id.equals(CONNECTION_BYTES_RECEIVED_METRIC) && m_connBytesRecvdStat == null)
            {
                m_connBytesRecvdStat = StatisticsFactory.createStatistic((short)2,
                                                                         false,
                                                                         null,
                                                                         (short)0);
                m_metricsRegistrar.registerMetric(instanceMetricId, m_connBytesRecvdStat);
            }
            if (   id.equals(CONNECTION_BYTES_DELIVERED_METRIC) && m_connBytesDelvdStat == null)
            {
                m_connBytesDelvdStat = StatisticsFactory.createStatistic((short)2,
                                                                         false,
                                                                         null,
                                                                         (short)0);
                m_metricsRegistrar.registerMetric(instanceMetricId, m_connBytesDelvdStat);
            }
        }

        // Flags are raised only here and lowered only in unregisterInstanceMetric.
        if (m_connBytesRecvdPerSecStat != null || m_connBytesRecvdStat != null)
            m_hasEnabledBytesRecvdMetrics = true;
        if (m_connBytesDelvdPerSecStat != null || m_connBytesDelvdStat != null)
            m_hasEnabledBytesDelvdMetrics = true;
        if (m_connMsgsRecvdPerSecStat != null || m_connMsgsRecvdStat != null)
            m_hasEnabledMsgsRecvdMetrics = true;
        if (m_connMsgsDelvdPerSecStat != null || m_connMsgsDelvdStat != null)
            m_hasEnabledMsgsDelvdMetrics = true;
    }

    void unregisterInstanceMetric(IMetricIdentity id)
    {
        String instanceName = getInstanceMetricName();
        if (DEBUG)
            debug("Unregistering instance metric " + id.getName() + " for " + instanceName);

        // Returns before touching any field when the name cannot be built, so the statistics keep
        // their values.
        if (instanceName == null)
            return;

        IMetricIdentity instanceMetricId = buildInstanceMetricIdentity(id, instanceName);

        // remove the metric from the Registrar
        IStatistic unregisterStat = null;
        if (   id.equals(CONNECTION_MSGS_RECEIVEDPERSECOND_METRIC) && m_connMsgsRecvdPerSecStat != null)
        {
            unregisterStat = m_connMsgsRecvdPerSecStat;
            m_connMsgsRecvdPerSecStat = null;
         }
        if (   id.equals(CONNECTION_MSGS_DELIVEREDPERSECOND_METRIC) && m_connMsgsDelvdPerSecStat != null)
        {
            unregisterStat = m_connMsgsDelvdPerSecStat;
            m_connMsgsDelvdPerSecStat = null;
        }
        if (   id.equals(CONNECTION_MSGS_RECEIVED_METRIC) && m_connMsgsRecvdStat != null)
        {
            unregisterStat = m_connMsgsRecvdStat;
            m_connMsgsRecvdStat = null;
         }
        if (   id.equals(CONNECTION_MSGS_DELIVERED_METRIC) && m_connMsgsDelvdStat != null)
        {
            unregisterStat = m_connMsgsDelvdStat;
            m_connMsgsDelvdStat = null;
        }
        if (   id.equals(CONNECTION_BYTES_RECEIVEDPERSECOND_METRIC) && m_connBytesRecvdPerSecStat != null)
        {
            unregisterStat = m_connBytesRecvdPerSecStat;
            m_connBytesRecvdPerSecStat = null;
        }
        if (   id.equals(CONNECTION_BYTES_DELIVEREDPERSECOND_METRIC) && m_connBytesDelvdPerSecStat != null)
        {
            unregisterStat = m_connBytesDelvdPerSecStat;
            m_connBytesDelvdPerSecStat = null;
        }
        if (   id.equals(CONNECTION_BYTES_RECEIVED_METRIC) && m_connBytesRecvdStat != null)
        {
            unregisterStat = m_connBytesRecvdStat;
            m_connBytesRecvdStat = null;
         }
        if (   id.equals(CONNECTION_BYTES_DELIVERED_METRIC) && m_connBytesDelvdStat != null)
        {
            unregisterStat = m_connBytesDelvdStat;
            m_connBytesDelvdStat = null;
        }

        // At most one branch above matches id, so a single statistic is unregistered under its
        // instance identity.
        if (unregisterStat != null && m_metricsRegistrar != null)
        {
            m_metricsRegistrar.unregisterMetric(instanceMetricId, unregisterStat);
        }

        // A flag drops only when both statistics of its pair are gone; for example, removing the
        // per-second bytes-received stat while the total remains keeps
        // m_hasEnabledBytesRecvdMetrics true.
        if (m_connBytesRecvdPerSecStat == null && m_connBytesRecvdStat == null)
            m_hasEnabledBytesRecvdMetrics = false;
        if (m_connBytesDelvdPerSecStat == null && m_connBytesDelvdStat == null)
            m_hasEnabledBytesDelvdMetrics = false;
        if (m_connMsgsRecvdPerSecStat == null && m_connMsgsRecvdStat == null)
            m_hasEnabledMsgsRecvdMetrics = false;
        if (m_connMsgsDelvdPerSecStat == null && m_connMsgsDelvdStat == null)
            m_hasEnabledMsgsDelvdMetrics = false;
    }

    /**
     * Combines the metric identity with the instance name as its child part; a null child yields
     * null.
     */
    private  static IMetricIdentity buildInstanceMetricIdentity(IMetricIdentity id, String child)
    {
        if (child == null)
            return null;

        return MetricsFactory.createMetricIdentity(id, child);
    }

    public boolean hasEnabledBytesRecvdMetrics()
    {
        return m_hasEnabledBytesRecvdMetrics;
    }
    public boolean hasEnabledBytesDelvdMetrics()
    {
        return m_hasEnabledBytesDelvdMetrics;
    }
    public boolean hasEnabledMsgsRecvdMetrics()
    {
        return m_hasEnabledMsgsRecvdMetrics;
    }
    public boolean hasEnabledMsgsDelvdMetrics()
    {
        return m_hasEnabledMsgsDelvdMetrics;
    }

    /**
     * Each update passes the same value to the per-second and the total statistic, whichever of
     * them exist.
     */
    public void  updateMsgsRcvdStats(long value)
    {
        if (m_connMsgsRecvdPerSecStat != null)
            m_connMsgsRecvdPerSecStat.updateValue(value);
        if (m_connMsgsRecvdStat != null)
            m_connMsgsRecvdStat.updateValue(value);
    }
    public void  updateMsgsDelvdStats(long value)
    {
        if (m_connMsgsDelvdPerSecStat != null)
            m_connMsgsDelvdPerSecStat.updateValue(value);
        if (m_connMsgsDelvdStat != null)
            m_connMsgsDelvdStat.updateValue(value);
    }
    public void  updateBytesRcvdStats(long value)
    {
        if (m_connBytesRecvdPerSecStat != null)
            m_connBytesRecvdPerSecStat.updateValue(value);
        if (m_connBytesRecvdStat != null)
            m_connBytesRecvdStat.updateValue(value);
    }
    public void  updateBytesDelvdStats(long value)
    {
        if (m_connBytesDelvdPerSecStat != null)
            m_connBytesDelvdPerSecStat.updateValue(value);
        if (m_connBytesDelvdStat != null)
            m_connBytesDelvdStat.updateValue(value);
    }

    /**
     * Unregisters every statistic still present. closeInternal(int) calls this before clearing
     * channel 0 because the instance name comes from channel 0's context.
     */
    public void cleanupInstanceStats()
    {
        // unregister any instance metrics that were enabled previously
        if (m_connMsgsRecvdPerSecStat != null)
            unregisterInstanceMetric(CONNECTION_MSGS_RECEIVEDPERSECOND_METRIC);
        if (m_connMsgsDelvdPerSecStat != null)
            unregisterInstanceMetric(CONNECTION_MSGS_DELIVEREDPERSECOND_METRIC);
        if (m_connMsgsRecvdStat != null)
            unregisterInstanceMetric(CONNECTION_MSGS_RECEIVED_METRIC);
        if (m_connMsgsDelvdStat != null)
            unregisterInstanceMetric(CONNECTION_MSGS_DELIVERED_METRIC);
        if (m_connBytesRecvdPerSecStat != null)
            unregisterInstanceMetric(CONNECTION_BYTES_RECEIVEDPERSECOND_METRIC);
        if (m_connBytesDelvdPerSecStat != null)
            unregisterInstanceMetric(CONNECTION_BYTES_DELIVEREDPERSECOND_METRIC);
        if (m_connBytesRecvdStat != null)
            unregisterInstanceMetric(CONNECTION_BYTES_RECEIVED_METRIC);
        if (m_connBytesDelvdStat != null)
            unregisterInstanceMetric(CONNECTION_BYTES_DELIVERED_METRIC);
    }

    private static String getConnectId(IClientContext cc)
    {
        // Null for a null context or an appid that does not end in "$CONNECTION$".
        String connectId = null;
        if (cc != null)
            connectId = trimConnectId(cc.getAppid());

        return connectId;
    }

    private static String getInstanceMetricName(IClientContext cc)
    {
        String instanceName = null;
        if (cc != null)
        {
            AgentConnection conn = cc.getConnection();
            if (conn != null)
                instanceName = conn.getInstanceMetricName();
        }

        return instanceName;
    }

    private static String trimConnectId(String appid)
    {
        // Strips the trailing "$CONNECTION$"; for example, "app$CONNECTION$" becomes "app", and
        // "app$SESSION$" gives null.
        if (appid != null && appid.endsWith("$CONNECTION$"))
            return appid.substring(0, appid.lastIndexOf("$CONNECTION$"));
        else
            return null;
    }

    /**
     * The same trimming applied to channel 0's appid; null when channel 0 has no context.
     */
    private String getConnectId()
    {
        String appid = null;
        ClientSecurityContext csc = (ClientSecurityContext)m_cscs.elementAt(0);
        if (csc != null)
            appid = csc.getAppid();

        return trimConnectId(appid);
    }

    protected String getInstanceMetricName()
    {
        ClientSecurityContext csc = (ClientSecurityContext)m_cscs.elementAt(0);
        if (csc == null)
            return null;

        String appid = csc.getAppid();
        if (appid == null)
            return null;

        String instanceName = null;

        // Only connection-level appids get a name, and that name is the context's display name
        // rather than the appid.
        if (appid.endsWith("$CONNECTION$"))
            // use the CSC display name rather than the appid
            instanceName = csc.getDisplayInfo().getName();

        return instanceName;
    }

    public int getChannel(long clientId)
    {
        Integer Channel = (Integer)m_channels.get(clientId);
        // -1 for a client id with no open channel on this connection.
        if (Channel == null)
            return -1;
        return Channel.intValue();
    }

    public String toString()
    {
        return "AgentConnection " + m_socketId;
    }

    //END non-public static metrics methods

    public void flowControlMgramReceived(IMgram m)
    {
    	// The debug print needs a security context on the mgram's channel.
    	if (SessionConfig.FLOW_DEBUG)
    	{
    	    int channel = m.getChannel();
    	    ClientSecurityContext csc = getSecurityContext(channel); 
    	    System.out.println("Client "+csc.getUid() + "/" + csc.getAppid() + " got flow control mgram, prio "+m.getFlowControlHandle().getMinPriority());
    	}
    	// The sender applies the mgram's minimum priority only to the channel it arrived on.
    	getSender().setMinSendPriority(m.getFlowControlHandle().getMinPriority(), m.getChannel());
    }

    public final boolean isAuthenticated ()
    {
        // True from connectSuccess on channel 0 until that channel is closed.
        return getSecurityContext(0) != null;
    }

    byte getClientSessionVer()
    {
        // Falls back to a fixed 32 when no listener exists; the Protocol property uses this value.
        return m_listener == null ? (byte) 32 : m_listener.getClientSessionVer();
    }

    private VersionData m_partnerProductVersion;

    public void setPartnerProductVersion(VersionData dat)
    {
        m_partnerProductVersion = dat;
    }

    public VersionData getPartnerProductVersion()
    {
        return m_partnerProductVersion;
    }

    /**
     * Local and remote socket descriptions take the form "host(ip):port" when the canonical host
     * name differs from the plain address, and "ip:port" otherwise.
     */
    public void appendConnectionMemberProperties(Map properties)
    {
        // Translate what we know into what the admin utility needs us to provide
        ClientSecurityContext csc = (ClientSecurityContext)m_cscs.elementAt(0);
        String acceptorName = null;
        String localSocketInfo = null;
        String remoteSocketInfo = null;
        if (m_socket != null)
        {
            acceptorName = m_socket.getAcceptorName();

            ProgressInetAddress addr = m_socket.getLocalInetAddress();
            if (addr != null)
            {
                String hostname = addr.getCanonicalHostName();
                String ip = addr.getHostAddress(true);
                int port = m_socket.getLocalPort();
                // A null host name, or one equal to the plain address, gives the shorter form with
                // no name.
                if (hostname != null && !hostname.equals(addr.getHostAddress(false)))
                    localSocketInfo = hostname + "(" + ip + ")" + ":" + port;
                else
                    localSocketInfo = ip + ":" + port;
            }

            addr = m_socket.getInetAddress();
            if (addr != null)
            {
                String hostname = addr.getCanonicalHostName();
                String ip = addr.getHostAddress(true);
                int port = m_socket.getPort();
                if (hostname != null && !hostname.equals(addr.getHostAddress(false)))
                    remoteSocketInfo = hostname + "(" + ip + ")" + ":" + port;
                else
                    remoteSocketInfo = ip + ":" + port;
            }
        }

        // Optional values are put only when present; FaultTolerant, Protocol, Version,
        // SessionCount, ConsumerCount and ConnectionType are always put.
        if (acceptorName != null)
            properties.put("AcceptorName", acceptorName);

        if (getAcceptorUrl() != null)
            properties.put("AcceptorUrl", getAcceptorUrl());

        if (localSocketInfo != null)
            properties.put("LocalSocket", localSocketInfo);

        if (remoteSocketInfo != null)
            properties.put("RemoteSocket", remoteSocketInfo);

        if (csc != null)
            properties.put("User", csc.getUid());
        properties.put("FaultTolerant", Boolean.toString(m_faultTolerant));
        if (m_listener != null)
            properties.put("Compression", Boolean.toString(m_listener.getCompressionFactory() != null));
        properties.put("Protocol", "P" + getClientSessionVer());
        VersionData ver = getPartnerProductVersion();
        // Partner version data gives "name release bbuild"; otherwise the entry reads "Legacy (P"
        // plus the session version and ")".
        if (ver != null)
            properties.put("Version", ver.getName() + " " + ver.getReleaseString() +  " b" + ver.getBuildNumber());
        else
            properties.put("Version", "Legacy (P" + getClientSessionVer() + ")");
        properties.put("SessionCount", Integer.toString(m_jmsSessionCount));
        // Channels mapped to client ids, minus JMS sessions, minus one more; for example, 6 mapped
        // ids with 2 sessions give 3.
        properties.put("ConsumerCount", Integer.toString((m_channels.size() - m_jmsSessionCount - 1)));
        properties.put("ConnectionType", "Application");
    }
}
