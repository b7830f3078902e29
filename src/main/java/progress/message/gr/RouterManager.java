package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.pcs.AbstractCipherSuite;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentAdminConnection;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.EUnknownLogEventType;
import progress.message.broker.GuarQAckDoneEvt;
import progress.message.broker.GuarQAckXchgEvt;
import progress.message.broker.IClientContext;
import progress.message.broker.INeighbor;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.InDoubtQMsgReenqueueEvt;
import progress.message.broker.InterbrokerHook;
import progress.message.broker.LogEvent;
import progress.message.broker.LogManager;
import progress.message.broker.QueueMsgSendEvt;
import progress.message.broker.RoutingConfiguration;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticClient;
import progress.message.client.EInterrupted;
import progress.message.client.EUserAlreadyConnected;
import progress.message.db.EDatabaseException;
import progress.message.dbq.IRoutingDBQ;
import progress.message.ft.FTMgramFactory;
import progress.message.ft.FTReflectionOperation;
import progress.message.ft.ReplicationManager;
import progress.message.interbroker.Interbroker;
import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;
import progress.message.security.SecurityBean;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.xonce.IMsgTracker;

/**
 * Manages the registered remote (routing) brokers, the conversion of interbroker connections to
 * routing connections, and the reconnect handling of brokers with in-doubt state.
 */

public class RouterManager extends DebugObject
{

  private static final String GR_APPID_PREFIX = "GR$";

  private static final String GS_APPID_PREFIX = "GS$";

  /* Map keyed by CID of RemoteBroker */
  private LongHashTable m_remoteBrokers = null;

  /* Connecting Map keyed by CID */
  private LongHashTable m_connectingRemoteBrokers = null;

  /* Dummy object for connecting broker table */
  private Object m_dummyObject;

  private RouterSession m_routerSession = null;

  /* Call back to broker components */
  private AgentRegistrar m_reg = null;

  private AgentAdminConnection m_aac = null;

  private RouteForwarder m_rtf = null;

  private LogManager m_logmgr = null;

  private BrokerDatabase m_brokerdb = null;

  private IRoutingDBQ m_routingDBQ = null;

  private InDoubtRetryQueue m_inDoubtBrokers = null;

  private boolean m_stopping = false;

  IMessageProtection m_mp = null;

  byte[] m_tempMessageKeyBuffer = null;

  private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
  static
  {
    SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd kk:mm:ss");
  }

  InDoubtReconnect inDoubtReconnect = null;

  /**
   * holds custom/default HTTP remote broker (ENABLE HTTP DIRECT = TRUE)
   */
  private HttpOutboundHelper m_httpHelper = null;
  
  /**
   * This factory is used, if HTTP direct is disabled or if created from DS
   */
  private RoutingTargetFactory m_nonHTTPRoutingTargetFactory = null;

  private boolean DEBUG1 = ((debugFlags & 0x40) > 0);

  /**
   * Constructor
   * 
   * Note: This method MUST be called before invoking start()
   * 
   * @param reg
   * @param logmgr
   * @param aac
   * @throws EDatabaseException if an unrecoverable DB failure occurs during I/O operation
   */
  public RouterManager(AgentRegistrar reg, LogManager logmgr, AgentAdminConnection aac)
    throws EDatabaseException
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "RouterManager" : null); //_DEBUG_

    m_reg = reg;
    m_aac = aac;
    m_logmgr = logmgr;
    m_rc = m_reg.getRoutingConfig();

    m_remoteBrokers = new LongHashTable();
    m_connectingRemoteBrokers = new LongHashTable();
    m_dummyObject = new Object();
    m_inDoubtBrokers = new InDoubtRetryQueue();
    m_rtf = new RouteForwarder(this);
    m_httpHelper = new HttpOutboundHelper(m_reg, this);
    m_nonHTTPRoutingTargetFactory = new SonicMQTargetFactory(this, m_reg, null);

    // The factory from the DS is loaded only with HTTP direct on. The non-HTTP factory is passed
    // in for it to use.
    if (Config.ENABLE_HTTP_DIRECT)
      m_httpHelper.loadHttpRemoteBrokerFactoryFromDS(m_nonHTTPRoutingTargetFactory);

    try
    {
      // A cipher suite that cannot be created is logged and turned into EAssertFailure. The key
      // buffer is sized from the same protection instance.
      m_mp = AbstractCipherSuite.getNewMessageProtectionInstance();
    }
    catch (Exception e)
    {
      BrokerComponent.getComponentContext().logMessage(e, 2);
      throw new EAssertFailure(e);
    }

    m_tempMessageKeyBuffer = new byte[m_mp.getSecretKeyLength()];
  }
  
  /**
   * Returns the HTTP outbound helper in use
   * 
   * @return HttpOutboundHelper
   */
  public HttpOutboundHelper getHttpHelper()
  {
    return m_httpHelper;
  } 

  /**
   * Load the registered remote brokers into memory from the data store
   * 
   * @throws EDatabaseException if an unrecoverable DB failure occurs during I/O operation
   */
  public void loadRegisteredRemoterBrokersFromDataStore() throws EDatabaseException
  {
    m_brokerdb = m_reg.getBrokerDatabase();
    m_routingDBQ = m_brokerdb.getIRoutingDBQ();
    // Each row is an Object array of cid, url, FT peer url, user, password, node and broker, in
    // that order.
    Vector list = m_routingDBQ.getRemoteBrokers();
    for (int i = 0; i < list.size(); i++)
    {
      Object[] data = (Object[]) list.elementAt(i);
      long cid = ((Long) data[0]).longValue();
      String url = (String) data[1];
      String ftPeerUrl = (String) data[2];
      String user = (String) data[3];
      String password = (String) data[4];
      String node = (String) data[5];
      String broker = (String) data[6];
      RemoteBroker rb = new RemoteBroker(this, cid, node, broker, url, ftPeerUrl, user, password);
      m_remoteBrokers.put(cid, rb);
    }
  }

  /**
   * Remove the remote broker from the registry and, unless the broker is shutting down, from the db
   */
  private void deleteRemoteBroker(long cid)
  {
    synchronized (/*registered lock */m_remoteBrokers)
    {
      m_remoteBrokers.remove(cid);      
      // While the broker is shutting down, only the in-memory entry is removed and the stored
      // entry is kept.
      if(!progress.message.broker.Broker.isInShutdown())
      {
        try
        {
          performDeleteRemoteBroker(cid);
        }
        catch (EDatabaseException e)
        {
        }
      }
    }

  }

  /**
   * Start the router manager. Registers the handler for the GR_CONVERT_TYPE mgrams, subscribes to
   * the convert and ack exchange subjects and queues the brokers with in-doubt state for reconnect.
   */
  public void start() throws EGeneralException
  {
    IRemoteBroker irb = null;
    
    m_routerSession = new RouterSession(m_aac);

    MessageHandler mh = new MessageHandler();
    mh.setName("RouterManager msg handler");

    mh.bind("$SYS.GR.CONVERT", new ConvertToRouter(m_reg, this));

    m_aac.addMessageHandler(mh);

    mh.getSession().subscribe("$SYS.GR.CONVERT");
    mh.getSession().subscribe("$ISYS.GR.ACK_EXCHANGE");

    long inDoubtTime = System.currentTimeMillis();

    synchronized (m_remoteBrokers)
    {
      // The keys are enumerated from a clone because entries are removed from the table inside the
      // loop.
      for (Enumeration enumeration = ((LongHashTable) m_remoteBrokers.clone()).keys();
        enumeration.hasMoreElements();)
      {
        long cid = ((Long) enumeration.nextElement()).longValue();
        irb = (IRemoteBroker) m_remoteBrokers.get(cid);
        // At startup, registered brokers without in-doubt state are discarded from memory and the
        // DB. The others are queued at once (delay 0) with in-doubt time set to the start time, so
        // INDOUBT_TIMEOUT is counted from startup.
        if (!irb.hasInDoubtState())
        {
          m_remoteBrokers.remove(cid);          
          try
          {
            performDeleteRemoteBroker(cid);
          }
          catch (EDatabaseException e)
          {
          }
        }
        else
        {
          irb.setInDoubtTime(inDoubtTime);
          m_inDoubtBrokers.addElement(irb, 0);
        }
      }
    }

    // check neighbor list to initiate indoubt if needed
    if (InterbrokerHook.isSet())
    {
      INeighbor[] narray = Interbroker.getInterbroker().getAllNeighbors();
      for (int ii = 0; ii < narray.length; ii++)
      {
        irb = (IRemoteBroker) narray[ii];
        if (irb.hasInDoubtState())
        {
          irb.setInDoubtTime(inDoubtTime);
          m_inDoubtBrokers.addElement(irb, 0);
        }
      }
    }
  }
  
  private void performDeleteRemoteBroker(long cid) throws EDatabaseException
  {
    ReplicationManager mgr = AgentRegistrar.getAgentRegistrar().getReplicationManager();
    // With replication active, the delete is sent to the standby before it is applied to the local
    // DB. The same order is used for add and update.
    if (Config.REPLICATED && mgr.okToReplicate())
    {
      FTReflectionOperation op = FTMgramFactory.createReflectionOperation();
      op.addMethod(3, "deleteRemoteBroker", 
          IRoutingDBQ.s_deleteRemoteBrokerParams,
          new Object[]{new Long(cid)});
      mgr.replicateFTRelectionOp(op);
    }

    m_routingDBQ.deleteRemoteBroker(cid);
  }


  /**
   * Start the threads needed by the RouterManager. The in-doubt reconnect thread attempts
   * reconnects to remote brokers that still have in-doubt state.
   */
  public void startThreads()
  {
    m_stopping = false;
    inDoubtReconnect = new InDoubtReconnect();
    inDoubtReconnect.start();
  }

  /**
   * Stop the router manager and its worker threads
   */
  public void stopThreads()
  {
    // m_stopping is set before the shutdown so that an interrupt during a reconnect is treated as
    // termination, not as a connect failure.
    m_stopping = true;

    if (inDoubtReconnect != null)
    {
      inDoubtReconnect.shutdown();
    }
  }

  /**
   * Expire the in-doubt messages of the given remote broker.
   */
  private void expireInDoubt(IRemoteBroker irb) throws InterruptedException
  {
    if (DEBUG)//_DEBUG_
      debug("Expiring in-doubt messages for " + irb);
    irb.expireInDoubt();
  }

  /**
   * Construct a RemoteBroker object without registering it
   */
  IRemoteBroker createRemoteBroker(RoutingConnectionInfo connectInfo, String pendingQueueName)
  {
    if (DEBUG)//_DEBUG_
    {
      debug("Constructing unregistered RemoteBroker for " + connectInfo);
    }

    // With HTTP direct enabled only the HTTP helper's factory is used. Null is returned when no
    // factory is available, and the broker is then not created.
    if (Config.ENABLE_HTTP_DIRECT)  // Custom http not allowed if false
    {
      RoutingTargetFactory httpFactory = m_httpHelper.getTargetFactory();
      if (httpFactory == null)  // No valid factory from user or default
      {
        return null;
      }
        
      return httpFactory.createRoutingTarget(connectInfo, pendingQueueName);
    }
    else // uses default factory from broker component -- no DS.
    {
      if (m_nonHTTPRoutingTargetFactory == null)  // No valid factory
      {
        return null;
      }
        
      return m_nonHTTPRoutingTargetFactory.createRoutingTarget(connectInfo, pendingQueueName);              
    }
  }

  /**
   * Add broker to connect table
   */
  public synchronized void addConnectingBroker(long cid) throws EAlreadyConnecting
  {
    // Only presence in the table matters, and the value is always the shared dummy object. A
    // second add for a CID that is still connecting throws EAlreadyConnecting.
    if (m_connectingRemoteBrokers.get(cid) != null)
    {
      throw new EAlreadyConnecting(String.valueOf(cid));
    }

    m_connectingRemoteBrokers.put(cid, m_dummyObject);
  }

  /**
   * Remove broker from connect table
   */
  public synchronized void removeConnectingBroker(long cid)
  {
    m_connectingRemoteBrokers.remove(cid);
  }

  /**
   * This method returns the routing uid to use for a token authenticated broker. If the uid in the
   * token is AUTHENTICATED and a usable certificate cn is passed then use the cn to do the node
   * permission check. Otherwise we use the token uid.
   */
  public String getUserIDForNode(String node, String myCertificateCommonName)
  {
    String userName = getUserIDForNode(node);
    // A token-authenticated node (no routing config, so AUTHENTICATED) uses the certificate common
    // name when one is given. The common name must not be null.
    if (userName.equals("AUTHENTICATED") &&
        !myCertificateCommonName.equals(""))
    {
      return myCertificateCommonName;
    }
    else
    {
      return userName;
    }
  }

  /**
   * Get the userid that will be used at this broker when routing with another broker. The Userid is
   * retrieved from the routing configuration.
   */
  public String getUserIDForNode(String node)
  {
    String userName = "AUTHENTICATED";
    RoutingConnectionInfo connectInfo = m_reg.getRoutingConfig()
      .getRoutingConnection(node);
    if (connectInfo != null)
    {
      userName = connectInfo.getUserName();
    }
    /*
     * else it might be a token authenticated broker. We will return AUTHENTICATED
     */

    return userName;
  }

  /**
   * Get the password for a node. The Password is retrieved from the routing configuration.
   */
  public String getPasswordForNode(String node)
  {
    // The password is empty when the node has no routing configuration or uses AUTHENTICATED. The
    // credentials then come from the token.
    String password = "";
    RoutingConnectionInfo connectInfo = m_reg.getRoutingConfig()
      .getRoutingConnection(node);
    if (connectInfo != null)
    {
      String userName = connectInfo.getUserName();
      if (!userName.equals("AUTHENTICATED"))
      {
        password = connectInfo.getPassword();
      }
    }
    /*
     * else it might be a token authenticated broker. We will return "" as the password. It will
     * come from the token. We will auth against the token.
     */

    return password;
  }

  /**
   * GR$node$broker - This is the routerappID of the current broker.
   * <ul>
   * <li>node: can include any domain name as well. a. host1.example -> GR$host1"example$ABC b.
   * host1 -> GR$host1$ABC</li>
   * <li>broker: name of the broker. eg, ABC</li>
   * </ul>
   * 
   * @return String appid to use in the CONNECT_TYPE message.
   */
  public static String getLocalRouterAppID()
  {
    return getRouterAppID(Config.ROUTING_NODE_NAME, Config.BROKER_NAME);
  }

  /**
   * GS$node - the gsAppID to identify a node
   * 
   * @return gs appid string for the remote node
   */
  public static String getRemoteNodeGSAppID(String node)
  {
    // With an empty broker the id ends in '$', for example "GS$host1$". isRemoteNodeGSAppID relies
    // on this form.
    return getRouterAppID(node, "", GS_APPID_PREFIX);

  }

  /**
   * GS$node$broker - the gs appid to identify a specific broker on the node
   * 
   * @return appid string for the remote broker
   */
  public static String getRemoteBrokerGSAppID(String node, String broker)
  {
    return getRouterAppID(node, broker, GS_APPID_PREFIX);

  }

  /**
   * GR$node$broker - This is the routerappID of the current broker. This is very similar to the
   * getLocalRouterAppID() except that you can get the router app ID of any node.
   * <ul>
   * <li>node: can include any domain name as well. a. host1.example -> GR$host1"example$ABC b.
   * host1 -> GR$host1$ABC</li>
   * <li>broker: name of the broker. eg, ABC</li>
   * </ul>
   * 
   * The "." in the node name is replaced by " since "." not allowed in the application name.
   * 
   * @return String appid to use in the CONNECT_TYPE message.
   */
  public static String getRouterAppID(String node, String broker)
  {
    return getRouterAppID(node, broker, GR_APPID_PREFIX);
  }

  /**
   * For example, node "host1.example" with broker "ABC" and prefix "GR$" gives
   * "GR$host1\"example$ABC".
   */
  public static String getRouterAppID(String node, String broker, String prefix)
  {
    String validatedNodeName = validateNodeName(node);
    return prefix + validatedNodeName + "$" + broker;
  }

  /**
   * test if the appID is a router app ID. prefix for router app id = "GR$"
   * 
   * @param appID application id from connect_type mgram
   * @return true if this is a router application id, false otherwise
   */
  public static boolean isRouterAppID(String appID)
  {
    if (appID.startsWith(GR_APPID_PREFIX))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public static boolean isRemoteNodeGSAppID(String appID)
  {
    if (appID.startsWith(GS_APPID_PREFIX))
    {
      int prefixLen = GS_APPID_PREFIX.length();
      int endOfNodeName = appID.indexOf("$", prefixLen);
      // True only when the first '$' after the prefix is the last character. "GS$host1$" matches
      // and "GS$host1$ABC" does not.
      if ((endOfNodeName != -1) && ((endOfNodeName + 1) == appID.length()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * extract out the node name from caller id if it is a GS id. prefix for gs app id = "GS$"
   * 
   * @param appID application id from connect_type mgram
   * @return node name if this is a gs application id, null otherwise
   */
  public static String getRemoteNodeFromGSAppID(String appID)
  {
    if (appID.startsWith(GS_APPID_PREFIX))
    {
      int prefixLen = GS_APPID_PREFIX.length();
      int endOfNodeName = appID.indexOf("$", prefixLen);
      if ((endOfNodeName != -1))
      {
        String nodeName = appID.substring(prefixLen, endOfNodeName);
        return nodeName.replace('"', '.');
      }
    }
    return null; // NOT a gs id
  }

  public static String getRemoteBrokerFromGSAppID(String appID)
  {
    return getRemoteBrokerFromAppID(appID);

  }

  /**
   * extract out the broker name from caller id if it is a router or GS id. prefix for router app
   * id = "GR$", for gs app id = "GS$"
   * 
   * @param appID application id from connect_type mgram
   * @return broker name if this is a router or gs application id with a broker name, null otherwise
   */
  public static String getRemoteBrokerFromAppID(String appID)
  {
    if (appID.startsWith(GR_APPID_PREFIX) || appID.startsWith(GS_APPID_PREFIX))
    {
      // The broker name is taken from after the last '$'. "GS$host1$" has nothing after it and
      // yields null.
      int startOfBrokerName = appID.lastIndexOf("$");
      if ((startOfBrokerName != -1))
      {
        startOfBrokerName++;
        if (startOfBrokerName > appID.length() - 1)
        {
          return null;
        }
        return appID.substring(startOfBrokerName);
      }
    }
    return null; // NOT a gr or gs id
  }

  /**
   * extract out the node name from caller id if it is a router id. prefix for router app id =
   * "GR$"
   * 
   * @param appID application id from connect_type mgram
   * @return node name if this is a router application id, null otherwise
   */
  public static String getRemoteNodeFromGRAppID(String appID)
  {
    if (appID.startsWith(GR_APPID_PREFIX))
    {
      int prefixLen = GR_APPID_PREFIX.length();
      int endOfNodeName = appID.indexOf("$", prefixLen);
      if ((endOfNodeName != -1))
      {
        // The node name lies between the prefix and the next '$', with '"' turned back into '.'.
        // This reverses validateNodeName.
        String nodeName = appID.substring(prefixLen, endOfNodeName);
        return nodeName.replace('"', '.');
      }
    }

    return null; // NOT a gr id
  }

  // A node name cannot have a '.' in it. The '.' is replaced by '"'.
  private static String validateNodeName(String nodeName)
  {
    String validatedNodeName = null;
    // Example: "a.b.c" becomes "a\"b\"c". Node names without '.' are returned unchanged.
    if (nodeName.indexOf(".") != -1)
    {
      validatedNodeName = nodeName.replace('.', '"');
    }
    else
    {
      validatedNodeName = nodeName;
    }
    return validatedNodeName;
  }

  /**
   * Get the CID for the get status client associated with a node.
   * 
   * @param remoteNode the node name
   * @return long CID associated with get status
   */
  public long getRemoteNodeGSClientID(String remoteNode)
  {
    String appID = getRemoteNodeGSAppID(remoteNode);
    String userID = getGSUserID();
    // The CID is derived from BROKER_UID and the node's GS app id, so every call for the same node
    // yields the same CID.
    return AddrUtil.stringToClientId(userID, appID);
  }

  /**
   * Get the userid for the get status client associated with a node.
   * 
   * @return userid for get status clients
   */
  public String getGSUserID()
  {
    return Config.BROKER_UID;
  }

  /**
   * get the password for get status clients
   */
  public String getGSPWD()
  {
    return Config.BROKER_PWD;
  }

  /**
   * Get the CID for the get status client associated with a remote broker.
   * 
   * @param remoteNode the node name
   * @param remoteBroker the remote broker name
   * @return long CID associated with get status
   */
  public long getRemoteBrokerGSClientID(String remoteNode, String remoteBroker)
  {
    String appID = getRemoteBrokerGSAppID(remoteNode, remoteBroker);
    String userID = getGSUserID();
    return AddrUtil.stringToClientId(userID, appID);
  }

  /**
   * Get an instance of the RouteForwarder. This instance will be used to manage the routing of the
   * message from this broker to other brokers and back.
   * 
   * @return instance of RouteForwarder
   */
  public RouteForwarder getRouteForwarder()
  {
    return m_rtf;
  }

  /**
   * Retrieve the global log manager
   */
  LogManager getLogManager()
  {
    return m_logmgr;
  }

  /**
   * Register a new remote broker
   */
  RemoteBroker register(long cid, String url, String ftPeerUrl, String node, String broker, String userid,
    String password)
  {
    if (DEBUG)//_DEBUG_
    {
      debug("registering CID:" + cid + ", UID:" + userid + ", NODE:" + node + ", URL:" + url);
    }

    RemoteBroker remote = null;
    synchronized (m_remoteBrokers)
    {
      RemoteBroker old = (RemoteBroker) m_remoteBrokers.get(cid);
      if (old != null)
      {       
        if (DEBUG)//_DEBUG_
        {
          debug("CID:" + cid + " already registered as " + old);
        }

        // A CID that is already registered is updated in place, and the existing object is
        // returned, so callers always hold the registry's instance.
        old.update(url, userid, password);
        RemoteBrokerHelper.ConnectThreadMonitor monitorThread = AgentRegistrar.
          getAgentRegistrar().getQueueProc().getRemoteBrokerHelper().getConnectThreadMonitor();
        // The connect thread monitor is kept from interrupting during the DB write. It is
        // re-enabled only if it was enabled before.
        Boolean oldVal = null;
        if (monitorThread != null)
        {
          oldVal = monitorThread.setOkToInterrupt(false);
        }
        try
        {
          performUpdateRemoteBroker(cid, url, ftPeerUrl, node, broker, userid, password);
        }
        catch (EDatabaseException e)
        {
          return old;
        }
        finally
        {
          if (oldVal != null && oldVal.booleanValue())
          {
            monitorThread.setOkToInterrupt(true);
          }
        }
        
        return old;
      }
      // The in-memory entry is added before the DB write, under the registry lock, so lookups see
      // the broker even if persisting fails.
      remote = new RemoteBroker(this, cid, node, broker, url, ftPeerUrl, userid, password);
      m_remoteBrokers.put(cid, remote);

      RemoteBrokerHelper.ConnectThreadMonitor monitorThread = AgentRegistrar.
        getAgentRegistrar().getQueueProc().getRemoteBrokerHelper().getConnectThreadMonitor();
      Boolean oldVal = null;
      if (monitorThread != null)
      {
        oldVal = monitorThread.setOkToInterrupt(false);
      }
      try
      {
        performAddRemoteBroker(cid, url, ftPeerUrl, node, broker, userid, password); 
      }
      catch (EDatabaseException e)
      {
        return remote;
      }
      finally
      {
        if (oldVal != null && oldVal.booleanValue())
        {
          monitorThread.setOkToInterrupt(true);
        }
      }
    }
      
    return remote;
  }

  /**
   * performUpdateRemoteBroker
   * 
   * @param cid
   * @param url
   * @param ftPeerURL
   * @param node
   * @param broker
   * @param userid
   * @param password
   * @throws EDatabaseException
   */
  private void performUpdateRemoteBroker(long cid, String url, String ftPeerURL, String node, String broker, String userid, String password) throws EDatabaseException
  {
    ReplicationManager mgr = AgentRegistrar.getAgentRegistrar().getReplicationManager();
    if (Config.REPLICATED && mgr.okToReplicate())
    {
      FTReflectionOperation op = FTMgramFactory.createReflectionOperation();
      op.addMethod(3, 
          "updateRemoteBroker", 
          IRoutingDBQ.s_addRemoteBrokerParams,
          new Object[]{new Long(cid),url,ftPeerURL,node,broker,userid,password});
      mgr.replicateFTRelectionOp(op);
    }

    m_routingDBQ.updateRemoteBroker(cid, url, ftPeerURL, node, broker, userid, password);
  }
  
  /**
   * performAddRemoteBroker
   * 
   * @param cid
   * @param url
   * @param ftPeerURL
   * @param node
   * @param broker
   * @param userid
   * @param password
   * @throws EDatabaseException
   */
  private void performAddRemoteBroker(long cid, String url, String ftPeerURL, String node, String broker, String userid, String password) throws EDatabaseException
  {
    ReplicationManager mgr = AgentRegistrar.getAgentRegistrar().getReplicationManager();
    if (Config.REPLICATED && mgr.okToReplicate())
    {
      if (DEBUG)
      {
        debug("performAddRemoteBroker okToReplicate CID:" + cid + ", UID:" + userid + ", NODE:" + node + ", URL:" + url);
      }
      
      FTReflectionOperation op = FTMgramFactory.createReflectionOperation();
      op.addMethod(3, 
          "addRemoteBroker", 
          IRoutingDBQ.s_addRemoteBrokerParams,
          new Object[]{new Long(cid),url,ftPeerURL,node,broker,userid,password});
      mgr.replicateFTRelectionOp(op);
    }

    m_routingDBQ.addRemoteBroker(cid, url, ftPeerURL, node, broker, userid, password);
  }

  /**
   * Test if the user is allowed to route between two nodes
   */
  public boolean checkNodePermission(String user, String node)
  {
    SecurityBean secBean = m_reg.getSecurityBean();
    ProgressPasswordUser ppu = secBean.getUser(user);
    if (ppu == null)
    {
      // user not found
      return false;
    }

    return secBean.isRoutingUserAuthorized(node, ppu);
  }

  /**
   * Helper method to get instance of current RouterSession. RouterSession is a connection used to
   * read various route table messages
   * 
   * @return RouterSession
   */
  RouterSession getRouterSession()
  {
    return m_routerSession;
  }

  /**
   * Retrieve remote broker with specified CID
   * 
   * @param cid CID of remote broker to find
   * @return RemoteBroker with specified CID or null if not found
   */
  public IRemoteBroker getRemoteBroker(long cid)
  {
    synchronized (m_remoteBrokers)
    {
      return (RemoteBroker) m_remoteBrokers.get(cid);
    }

  }

  /**
   * Returns the object used to synchronize access to the remote broker registry
   */
  public Object getRBRegistrySyncObj()
  {
    // Code that synchronizes on this object is serialized with register, disconnect and the
    // start-up scan.
    return m_remoteBrokers;
  }

  /**
   * Retrieve Enumeration of all IRemoteBroker's
   */
  public Enumeration getAllRemoteBrokers()
  {
    // Callers enumerate a clone, so later registry changes do not affect the enumeration.
    return ((LongHashTable) m_remoteBrokers.clone()).elements();
  }

  /**
   * Check if CID is remote broker
   * 
   * @param cid CID of remote broker to find
   * @return true if remote broker with specified CID is found, otherwise false
   */
  public boolean isRemoteBroker(long cid)
  {
    synchronized (m_remoteBrokers)
    {
      return (m_remoteBrokers.get(cid) != null);
    }
  }

  /**
   * Called when a GR_CONVERT_TYPE is received.
   */
  public void onConvertMgram(AgentConnection conn, IMgram convertMgram) throws EUnexpectedMgram
  {
    long code;

    try
    {
      // A body shorter than 8 bytes is ignored. Code 0 starts a conversion and code 1 finishes it.
      // Any other code is rejected as an unexpected mgram.
      code = ArrayUtil.readLong(convertMgram.getRawBody(), 0);
    }
    catch (IndexOutOfBoundsException e)
    {
      return;
    }

    switch ((int) code)
    {
      case 0:
        if (DEBUG)//_DEBUG_
        {
          debug("Received initial GR_CONVERT mgram");
        }

        initConvert(conn, convertMgram);

        break;

      case 1:
        if (DEBUG)//_DEBUG_
        {
          debug("Received final GR_CONVERT mgram");
        }

        finalConvert(conn, convertMgram);

        if (DEBUG)//_DEBUG_
        {
          debug("Processed final GR_CONVERT mgram");
        }

        break;

      default:
        throw new EUnexpectedMgram(convertMgram);
    }
  }

  /**
   * Converts the given connection to a routing connection. On entry, the connection is assumed to
   * be a normal RPC connection for an interbroker AgentConnection. The connection may be from the
   * local broker or from the listening broker. On exit the connection to either or both parties may
   * have failed.
   */
  private void initConvert(AgentConnection old_con, IMgram convertMgram) throws EUnexpectedMgram
  {
    try
    {
      AgentConnection new_con;
      RemoteBroker remote;
      long cid = old_con.getSecurityContext(convertMgram.getChannel()).getClientId();
      int channel = old_con.getChannel(cid);

      if (DEBUG)//_DEBUG_
      {
        debug("received GR_CONVERT_TYPE mgram from CID:" + cid);
      }

      remote = (RemoteBroker) getRemoteBroker(cid);

      if (remote == null)
      {
        return;
      }

      if (DEBUG)//_DEBUG_
      {
        debug("converting " + remote);
      }

      long token;

      try
      {
        // The convert body holds three longs. The code is at offset 0, the remote client id at 8
        // (read by finalConvert), and the token at 16. A body too short for the token ends the
        // convert without a reply.
        token = ArrayUtil.readLong(convertMgram.getRawBody(), 16);
      }
      catch (IndexOutOfBoundsException e)
      {
        return;
      }

      boolean ok = remote.okToConvert(token);

      if (DEBUG)//_DEBUG_
      {
        debug(remote.toString() + " OK = " + ok);
      }

      if (ok)
      {

        if (DEBUG)//_DEBUG_
        {
          debug("Converting connection from " + remote + " to routing connection");
        }

        new_con = null;

        try
        {
          // The routing connection is built on the same socket as the old connection. Everything
          // the old connection negotiated is copied across before connect(): product version,
          // acceptor, session and mgram versions, and buffered input streams.
          new_con = new RouterConnection(old_con.getSocket(), remote);
        }
        catch (IOException e)
        {
          if (DEBUG)//_DEBUG_
          {
            debug("Could not accept connection from " + remote + ": " + e);
            BrokerComponent.getComponentContext().logMessage(e, 2);
          }

          old_con.close();

          if (DEBUG)//_DEBUG_
          {
            debug("Closed incoming AgentConnection for " + cid);
          }

          return;
        } //catch

        if (DEBUG)//_DEBUG_
        {
          debug("Passive convert created " + new_con.getListener() + " for " + remote);
        }

        new_con.setPartnerProductVersion(old_con.getPartnerProductVersion());
        new_con.setAcceptorName(old_con.getAcceptorName());
        new_con.setAcceptorUrl(old_con.getAcceptorUrl());
        new_con.setRemoteBroker(remote.getClientID());

        RouterListener listener = (RouterListener) new_con.getAgentListener();

        listener.setClientSessionVer(old_con.getAgentListener().getClientSessionVer());

        byte version = old_con.getAgentSender().getClientMgramVersion();
        listener.setClientMgramVer(version);
        new_con.getAgentSender().setClientMgramVersion(version);

        // This carries over input already buffered by the old listener. Without it, bytes read
        // ahead on the shared socket would be lost to the new listener.
        new_con.getAgentListener().copyInputStreams(old_con.getAgentListener());
        
        //setting idle timeout from routing config.
        RoutingConnectionInfo connectInfo = null;
        connectInfo = m_reg.getRoutingConfig().getRoutingConnection(remote.getNodeName());
        if(connectInfo != null) //normal case
        {
          new_con.setIdleTimeout(connectInfo.getTimeout());
        }
        else
        {
          new_con.setIdleTimeout(Config.CONNECT_IDLE_TIMEOUT); //default value
        }

        // The new connection gets a clone of the old channel's security context. That context
        // supplies the client id for connectSuccess and, with QOP security on, the session key for
        // message protection.
        ClientSecurityContext csc = (ClientSecurityContext) old_con.
          getSecurityContext(convertMgram.getChannel()).clone();

        new_con.connectSuccess(channel, csc, csc.getClientId());
        new_con.setLimitsChecked();

        new_con.getAgentListener().setCommonSecurityContext(csc);

        if (Config.ENABLE_QOPSECURITY)
        {
          new_con.getAgentSender().initMessageProtection(csc.getSessionKey());
        }

        try
        {
          if (DEBUG)//_DEBUG_
          {
            debug("Returning GR_CONVERT_TYPE mgram to " + remote);
          }

          // The order matters. The convert mgram goes back through the old client first. Only then
          // is that CID disconnected, and only then is the new connection registered under the
          // remote broker's client id. Sending after the disconnect would have no client to send
          // through.
          m_reg.getClient(cid).sendThrough(convertMgram);

          if (DEBUG)//_DEBUG_
          {
            debug("GR_CONVERT_TYPE returned to " + remote);
          }

          m_reg.prepareDisconnect(cid, 4);
          m_reg.disconnect(cid,true); 

          if (DEBUG)//_DEBUG_
          {
            debug("Disconnected initial connection for " + remote + "(cid=" + cid + ")");
          }

          long id = remote.getClientID();

          if (DEBUG)//_DEBUG_
          {
            debug("Attempting to connect " + remote + " as " + id);
          }

          try
          {
            m_reg.connect(id, new_con, false);
          }
          catch (InterruptedException e)
          {
            throw new EInterrupted();
          }

          IClientContext cc = m_reg.getClient(id);
          cc .setRemoteBroker();
        }
        catch (EClientNotRegistered e)
        {
          if (DEBUG)//_DEBUG_
          {
            debug("Could not accept connection from " + remote + ": " + e);
            BrokerComponent.getComponentContext().logMessage(e, 2);
          }

          old_con.close();
          new_con.close();
          // Every failure after the old CID may already be disconnected closes both connections
          // and ends this thread, as the success path does.
          throw new ThreadDeath();
        }
        catch (EGeneralException e)
        {
          if (DEBUG)//_DEBUG_
          {
            debug("Could not accept connection from " + remote + ": " + e);
            BrokerComponent.getComponentContext().logMessage(e, 2);
          }

          old_con.close();
          new_con.close();
          throw new ThreadDeath();
        } //catch

        if (DEBUG)//_DEBUG_
        {
          debug("Passive convert starting " + new_con.getListener() + " for " + remote);
        }

        new_con.startListener();

        if (DEBUG)//_DEBUG_
        {
          debug("Processed initial GR_CONVERT mgram - throwing ThreadDeath");
        }

        // Shut down our thread to avoid race conditions, etc.
        throw new ThreadDeath();
      } //if(ok)
      else
      {
        throw new EUnexpectedMgram(convertMgram);
      }
    }
    catch (RuntimeException e)
    {
      BrokerComponent.getComponentContext().logMessage(e, 2);
      throw e;
    }
  }//initConvert()

  /**
   * Handle the last step of converting an interbroker connection to a routing connection - start
   * all the messaging, etc.
   */
  private void finalConvert(AgentConnection new_conn, IMgram convertMgram) throws EUnexpectedMgram
  {
    RemoteBroker remote = null;

    try
    {
      long id;

      try
      {
        id = ArrayUtil.readLong(convertMgram.getRawBody(), 8);
      }
      catch (IndexOutOfBoundsException e)
      {
        return;
      }

      remote = (RemoteBroker) getRemoteBroker(id);

      // The context stays locked from postConnect through the start of delivery. The finally block
      // unlocks it on every path. A null context means the id is not connected, and nothing is
      // done.
      IClientContext cc = m_reg.lockContext(id);
      if (cc != null)
      {
        try
        {
          if (DEBUG)//_DEBUG_
          {
            debug("postConnect()ing ID:" + id + " with " + cc);
          }

          m_reg.postConnect(id, cc.getChannel());
          remote.setClientContext(cc);

          // The broker leaves the connecting table only once the routing connection is live. Until
          // then addConnectingBroker refuses a second attempt for the same CID.
          removeConnectingBroker(((IRemoteBroker) remote).getClientID());
          new_conn.unsetRemoteBroker(((IRemoteBroker) remote).getClientID());

          Object[] obj = {Config.ROUTING_NODE_NAME,
                          Config.BROKER_NAME, remote.getNodeName(), remote.getBrokerName(),
                          SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis()))};
          BrokerComponent.getComponentContext().logMessage(
            MessageFormat.format(prAccessor.getString("RTCONN_ACCEPTED"), obj), 
            3);

          // The route forwarder is told about the new connection before delivery starts on the
          // context. After that the GS manager is told.
          m_rtf.onNewConnection(remote, true);
          cc.startDelivery(null);

          m_reg.getGSManager().onNewConnection(remote, true);
        }
        finally
        {
          cc.unlock();
        }
      } //if(cc !=null)
    }
    catch (Exception e)
    {
      if (DEBUG)//_DEBUG_
      {
        debug("Unable to start new sender: " + e);
        BrokerComponent.getComponentContext().logMessage(e, 2);
      }
    }
  }//finalConvert

  /**
   * Handle a received GR_ROUTEINFO_TYPE mgram from a remote broker.
   *
   * @param routeInfoMgram the received GR_ROUTEINFO_TYPE mgram
   * @throws EUnexpectedMgram if the mgram could not be handled
   */
  public void onRouteInfoMgram(AgentConnection conn, IMgram routeInfoMgram)
    throws EUnexpectedMgram
  {
    long cid = conn.getClientId(routeInfoMgram.getChannel());

    IRemoteBroker remote = getRemoteBroker(cid);

    if (remote == null)
    {
      if (InterbrokerHook.isSet())
      {
        // A CID not registered here may belong to an interbroker neighbor. If neither lookup finds
        // it, the mgram is rejected.
        remote = (IRemoteBroker) Interbroker.getInterbroker().getNeighborByID(cid);
      }

      if (remote == null)
      {
        throw new EUnexpectedMgram(routeInfoMgram);
      }
    }

    if (DEBUG)//_DEBUG_
    {
      debug("GR_ROUTEINFO_TYPE received from " + remote + " on " + conn);
    }

    m_rtf.onMgram(remote, routeInfoMgram);
  }

  /**
   * Signal that the given CID has disconnected. This is only called for "Routing" brokers, not for
   * normal connections likely with the Control Center or with JMS applications, etc.
   */
  public void disconnect(long cid, int reason)
  {
    RemoteBroker rb = null;

    synchronized (m_remoteBrokers)
    {
      // This takes this object's monitor while the registry lock is held. Any code that nests the
      // two locks must take them in this order.
      removeConnectingBroker(cid);
      rb = (RemoteBroker) m_remoteBrokers.get(cid);

      if (rb != null)
      {
        if (DEBUG)//_DEBUG_
        {
          debug(rb.toString() + " disconnecting.");
        }

        rb.disconnect(reason);

        if (reason == 3)
        {
          Object[] obj = {Config.ROUTING_NODE_NAME, Config.BROKER_NAME,
                          rb.getNodeName(), rb.getBrokerName(),
                          SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis()))};
          BrokerComponent.getComponentContext().logMessage(
            MessageFormat.format(prAccessor.getString("RTCONN_IDLE_TIMEOUT"), obj),
            3);
        }
        else
        if (reason == 2)
        {
          Object[] obj = {rb.getNodeName(), rb.getBrokerName(),
                          Config.ROUTING_NODE_NAME, Config.BROKER_NAME,
                          SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis()))};

          BrokerComponent.getComponentContext().logMessage(
              MessageFormat.format(prAccessor.getString("RTCONN_IDLE_TIMEOUT"), obj),
              3);
        }
        else if (reason == 1)
        {
          Object[] obj = {rb.getNodeName(), rb.getBrokerName(),
                          Config.ROUTING_NODE_NAME, Config.BROKER_NAME,
                          SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis()))};
          BrokerComponent.getComponentContext().logMessage(
            MessageFormat.format(prAccessor.getString("RTCONN_PEER_DISCONNECT"), obj), 
            3);
        }
        else
        {
          Object[] obj = {
          Config.ROUTING_NODE_NAME, Config.BROKER_NAME, rb.getNodeName(), rb.getBrokerName(),
          SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis()))};
          BrokerComponent.getComponentContext().logMessage(
            MessageFormat.format(prAccessor.getString("RTCONN_LOST"), obj), 
            2);

          m_reg.getGSManager().onFailedConnection(rb);
        }

        // An interrupt during expiry is remembered and re-asserted only after the remaining
        // cleanup. That way the broker is still queued or deleted, and the caller still sees the
        // interrupt.
        boolean interrupted = false;

        if (rb.isRouteDeleted())
        {
          if (DEBUG) debug("default route not available - clear in-doubt state for remote broker " + rb);
          rb.allXOnceQAcksDone();
          // Back-dating the in-doubt time by INDOUBT_TIMEOUT makes expireInDoubt treat the state
          // as already expired. For example, now = 100000 and timeout = 60000 gives 40000.
          rb.setInDoubtTime(System.currentTimeMillis()-Config.INDOUBT_TIMEOUT);
          try
          {
            expireInDoubt(rb);
          }
          catch (InterruptedException ex)
          {
            interrupted = true;
          }
        }

        // A broker with in-doubt state stays registered and is queued for an immediate retry.
        // Without in-doubt state it is dropped from memory, and from the DB unless the broker is
        // shutting down.
        if (rb.hasInDoubtState())
        {
          if (DEBUG)//_DEBUG_
          {
            debug("In-doubt state pending: " + rb);
          }

          rb.setInDoubtTime(System.currentTimeMillis());
          m_inDoubtBrokers.addElement(rb, 0);
        } //end if
        else
        { //Need to delete remote broker if no In Doubt and from db
          if(!Broker.isInShutdown())
          {
            try
            {
              performDeleteRemoteBroker(cid);
            }
            catch (EDatabaseException e)
            {
            }
          }
          m_remoteBrokers.remove(cid);
        }

        if (interrupted)
        {
          Thread.currentThread().interrupt();
        }
        
        return;
      }
    }

    // Neighbors are not kept in this registry. Only their in-doubt state is queued for retry here.
    if (InterbrokerHook.isSet())
    {
      IRemoteBroker n = (IRemoteBroker) Interbroker.getInterbroker().getNeighborByID(cid);
      if (n != null)
      {
        if (n.hasInDoubtState())
        {
          if (DEBUG)//_DEBUG_
          {
            debug("In-doubt state pending: " + n);
          }

          n.setInDoubtTime(System.currentTimeMillis());
          m_inDoubtBrokers.addElement(n, 0);
        }
      }
      else
      {
        if (DEBUG)//_DEBUG_
        {
          debug("CID:" + cid + " not registered as a routing broker");
        }
      }
    }
    else
    {
      if (DEBUG)//_DEBUG_
      {
        debug("CID:" + cid + " not registered as a routing broker");
      }
    }
  }

  /**
   * Instantiate a new routing log event
   */
  public static LogEvent constructGRLogEvent(short type) throws EUnknownLogEventType
  {
    switch (type)
    {
      case 26:
      // Both types build a QueueMsgSendEvt that keeps the given type. Any type not listed throws
      // EUnknownLogEventType.
      case 76:
        return new QueueMsgSendEvt(type);

      case 28:
        return new GuarQAckDoneEvt();

      case 29:
        return new GuarQAckXchgEvt();

      case 30:
        return new InDoubtQMsgReenqueueEvt();

      default:
        throw new EUnknownLogEventType(String.valueOf(type));
    }
  }

  /**
   * Called from caller that handles the acknowledgement of messages from guaranteed queues.
   */
  public void sendingGuarQAck(long ackTracking, long brokerId, long msgTracking)
  {
    RemoteBroker broker = (RemoteBroker) getRemoteBroker(brokerId);

    // Acks for CIDs that are not registered remote brokers are ignored.
    if (broker != null)
    {
      broker.addGuarQAck(ackTracking, msgTracking);
    }
  }

  /**
   * Called when a queue msg is received for x-once queue. Enables interbroker
   * state to be synchronized.
   */
  public void xOnceQMsgReceived(long senderID, long tracking, IMsgTracker tracker)
  {
    RemoteBroker broker = (RemoteBroker) getRemoteBroker(senderID);

    if (broker != null)
    {
      broker.xOnceQMsgReceived(tracking, tracker);
    }
  }

  /**
   * Record that a message is in doubt (disconnect with receiver on x-once queue has occurred and
   * future routing state is unknown).
   * 
   * @param receiverID the receiver CID
   * @param tracking the queue tracking number
   * @see RemoteBroker#setQMsgInDoubt
   */
  public void setMsgInDoubt(long receiverID, long tracking)
  {
    RemoteBroker broker = (RemoteBroker) getRemoteBroker(receiverID);

    // The in-doubt message is recorded with the state manager even when the receiver is not a
    // registered remote broker.
    m_reg.getQMsgStateMgr().addInDoubtMsg(tracking);

    if (broker != null)
    {
      broker.setQMsgInDoubt(tracking);
    }
  }

  /**
   * Called by {@link InDoubtReconnect} to handle the reconnect processing.
   * @param irb the remote broker to reconnect
   */
  public void handleInDoubtReconnect(IRemoteBroker irb) throws InterruptedException
  {
    if (!irb.isNeighbor())
    {
      RemoteBroker rb = (RemoteBroker) irb;
      // When the node's routing configuration is gone there is nothing to reconnect to. Pending
      // acks are marked done and the state is force-expired. The broker is deleted if nothing
      // remains, and it is not requeued.
      if (m_rc.getRoutingConnection(rb.getNodeName()) == null)
      {
        // Node configuration removed
        if (DEBUG) debug("default route not available - clear in-doubt state for remote broker " + rb);
        rb.allXOnceQAcksDone();
        rb.setInDoubtTime(System.currentTimeMillis()-Config.INDOUBT_TIMEOUT);
        expireInDoubt(rb);
        if (!rb.hasInDoubtState())
        {
          deleteRemoteBroker(rb.getClientID());
        }
        return;
      }
    }

    RemoteBrokerHelper.ConnectThreadMonitor monitorThread = AgentRegistrar.
    getAgentRegistrar().getQueueProc().getRemoteBrokerHelper().getConnectThreadMonitor();

    // Check if there are still any in-doubt messages - check is needed here
    // in case all messages were assigned and their x-once acks received after
    // the in-doubt queue timeout.
    // NOTE: that allXOnceQAcks must be called in several places since indoubts
    // are restored during bootup.
    if (!irb.hasInDoubtState())
    {
      // There should be only one entry on the indoubt broker list until either 
      // a connect or delete occurs, so we can just return here.
      return; // No in-doubt state remaining
    }

    long inDoubtTime = irb.getInDoubtTime();
    long elapsed = System.currentTimeMillis() - inDoubtTime;
    if(DEBUG)
    {
      debug("handleInDoubtReconnect: inDoubtTime= " + new Date(inDoubtTime) +
         " elapsed= " + elapsed + " irb= "  + irb);
    }

    // An in-doubt time of 0 never triggers expiry. Otherwise the state expires once
    // INDOUBT_TIMEOUT has elapsed since it was set. Reconnect attempts continue afterwards.
    if (inDoubtTime != 0 && elapsed >= Config.INDOUBT_TIMEOUT)
    {
      if (DEBUG)//_DEBUG_
      {
        debug("Expiring in doubt messages");
      }

      expireInDoubt(irb);
    }

    // Wait and reconnect to remote broker

    if (!irb.isNeighbor())
    {
      // Another connection is active or being set up, so the broker is checked again after one
      // second instead of competing with it.
      if (irb.isConnected() || irb.isConnecting())
      {
        if (DEBUG)
        {
          debug("In-Doubt broker connected or pending connect, putting back on list: " + irb);
        }
        m_inDoubtBrokers.addElement(irb, /* msec. */ 1000);
      }
      else
      {
        if (Config.DISABLE_INDOUBT_RECONNECT)
        {
          // Only option left is to sleep. Broker has been
          // gone for more than the in doubt timeout but
          // may come back so give a chance to reconnect.
          Thread.sleep(Config.INDOUBT_RECONNECT_INTERVAL);
        }
        else
        {
          RemoteBroker rb = (RemoteBroker) irb;

          if (DEBUG)//_DEBUG_
          {
            debug("Attempting reconnect to " + irb);
          }

          try
          {
              // The connect thread monitor is pointed at this node only for the duration of the
              // reconnect. The finally block clears it whether reconnect succeeds or throws.
              if (monitorThread != null)
              {
                monitorThread.setMonitor(MessageFormat.format(prAccessor.
                  getString("RTINDOUBT_SET_MON"), rb.getNodeName()));
              }
              else
              {
                if(checkDebugFlags(64))
                debug("DRA Monitor thread is null");
              }
              
              try
              {
                // pass true to the reconnect as this is intended to be called
                // in a separate thread other than the main thread.
                rb.reconnect(m_reg, true);
              }
              finally
              {
                if (monitorThread != null)
                {
                  monitorThread.unsetMonitor(); 
                }
              }
             
              if (DEBUG)//_DEBUG_
              {
                debug("Reconnect successful: " + rb);
              }

              // A successful reconnect requeues the broker only if in-doubt state is still
              // pending.
              if (rb.hasInDoubtState())
              {
                m_inDoubtBrokers.addElement(rb, Config.INDOUBT_RECONNECT_INTERVAL);
              }
          }
          catch (EInauthenticClient e)
          {
            if (DEBUG)//_DEBUG_
            {
              debug("Connection failure: " + e.getMessage());
              BrokerComponent.getComponentContext().logMessage(e, 2);
            }
    
            String user = rb.getUserID();
            Object[] obj =
            {user == null ? "<unspecified user>" : user,
             SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis()))};
    
            String msg = prAccessor.getString("RBUSER_NOT_FOUND");
            BrokerComponent.getComponentContext().
              logMessage(prMessageFormat.format(msg, obj), 2);
                
            m_inDoubtBrokers.addElement(rb, Config.INDOUBT_RECONNECT_INTERVAL);
            m_reg.getGSManager().onFailedConnectInitiation(rb);
          }
          catch (ERouterAuthenticationFailure e)
          {
            if (DEBUG)//_DEBUG_
            {
              debug("Connection failure: " + e.getMessage());
              BrokerComponent.getComponentContext().logMessage(e, 2);
            }

            String node =
              (rb.getNodeName() != null)
                ? rb.getNodeName()
                : "<unspecified node>";
            String uid =
              (rb.getUserID() != null)
                ? rb.getUserID()
                : "<unspecified uid>";

            Object[] obj =
            {uid,
             node,
             SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis()))};

            BrokerComponent.getComponentContext().logMessage(
              MessageFormat.format(prAccessor.getString("RTAUTH_NODE_PERMISSION_REMOTE"), obj), 
              2);
            m_inDoubtBrokers.addElement(rb, Config.INDOUBT_RECONNECT_INTERVAL);
            m_reg.getGSManager().onFailedConnectInitiation(rb);
          }
          catch (EAlreadyConnecting ace)
          {
            if (DEBUG)
            {
              debug("In-Doubt broker connected or pending connect, putting back on list: " + irb);
            }
            m_inDoubtBrokers.addElement(irb, Config.INDOUBT_RECONNECT_INTERVAL);
          }
          catch (EUserAlreadyConnected uace)
          {
            if (DEBUG)
            {
              debug("In-Doubt broker connected or pending connect, putting back on list: " + irb);
            }
            // The user is already connected, so this retries after one second rather than the full
            // reconnect interval.
            m_inDoubtBrokers.addElement(irb, /* msec. */ 1000);
          }
          catch (EGeneralException e)
          {
            // An interrupt while stopThreads has set m_stopping becomes InterruptedException,
            // which ends the worker. Any other EInterrupted is handled like an ordinary connect
            // failure and retried.
            if (e instanceof EInterrupted)
            {
              if (m_stopping)
              {
                // Not an error - broker is terminating
                throw new InterruptedException();
              }
            }

            m_inDoubtBrokers.addElement(rb, Config.INDOUBT_RECONNECT_INTERVAL);
            m_reg.getGSManager().onFailedConnectInitiation(rb);

            if (DEBUG)//_DEBUG_
            {
              debug("Connection failure: " + e.getMessage());
              BrokerComponent.getComponentContext().logMessage(e, 2);
            }

            String node = (rb.getNodeName() != null) ? rb.getNodeName()
                                                        : "<unspecified node>";
            String broker = (rb.getBrokerName() != null) ? rb.getBrokerName()
                                                            : "<unspecified broker>";

            Object[] obj =
            {
              SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis())),
              Config.ROUTING_NODE_NAME,
              Config.BROKER_NAME,
              node,
              broker,
              e.getMessage()};
            BrokerComponent.getComponentContext().logMessage(
              MessageFormat.format(prAccessor.getString("INDOUBT_RECONN_FAILURE"), obj), 
              2);
          }
        }
      }
    }
    else
    {
      if (DEBUG)//_DEBUG_
      {
        debug("In-Doubt broker is a Neighbor, putting back on list: " + irb);
      }
      // Neighbors are reconnected elsewhere. Here they are only kept on the list until their
      // in-doubt state clears.
      m_inDoubtBrokers.addElement(irb, Config.INDOUBT_RECONNECT_INTERVAL);
    }
  }

  /**
   * Sets a shorter idle timeout on the connection of the remote broker, derived from the ping and
   * connect intervals. This is a no-op if the remote broker is not connected yet, or if it is an
   * HTTP or Neighbor broker.
   * 
   * @param irb the remote broker
   */
  void prepareForIdleTimeout(IRemoteBroker irb)
  {
    if ((irb != null) && (!irb.isHttp()) && (!irb.isNeighbor()))
    {
      RemoteBroker rb = (RemoteBroker) irb;
      if (rb.isRegistered() && (rb.isConnected()))
      {
        IClientContext cc = rb.getCC();
        AgentConnection ac = null;
        if (((cc != null) && (cc.isConnected())) && 
            ((ac = cc.getConnection()) != null))
        {
          // Only idle timeout
          int idletm = ac.getIdleTimeout();
          // The new idle timeout is half the smallest positive value among 30, the ping interval,
          // and the connect attempt and retry intervals, rounded up. It never exceeds a positive
          // existing timeout. For example, ping 20 and retry 10 give (10+1)/2 = 5; with an
          // existing 60 the result is 5.
          int newidletm = /* default */ 30;
          if ((Config.BROKER_PING_INTERVAL > 0) && 
            (Config.BROKER_PING_INTERVAL < newidletm))
          {
            newidletm = Config.BROKER_PING_INTERVAL;
          }
          if ((Config.CONNECT_ATTEMPT_INTERVAL > 0) && 
            (Config.CONNECT_ATTEMPT_INTERVAL < newidletm))
          {
            newidletm = (int)Config.CONNECT_ATTEMPT_INTERVAL;
          }
          if ((Config.CONNECT_RETRY_INTERVAL > 0) && 
            (Config.CONNECT_RETRY_INTERVAL < newidletm))
          {
            newidletm = (int)Config.CONNECT_RETRY_INTERVAL;
          }
          newidletm = (newidletm + 1) / 2;
          if (idletm > 0)
          {
            newidletm = Math.min(newidletm, idletm);
          }
          
          if(DEBUG1)
            debug("Setting idle timeout to : " + newidletm + " oldidletm= " + idletm + " rb= " + rb);
          
          ac.setIdleTimeout(newidletm);
        }
      }
    }
  }

  /**
   * Worker thread object to handle reconnect attempts to in-doubt brokers.
   */
  private class InDoubtReconnect extends DebugThread
  {
    private boolean DEBUG1 = ((debugFlags & 0x40) > 0);

    InDoubtReconnect()
    {
      super("InDoubtReconnect");

      if (DEBUG1)
      {
        debug("Constructed; sync= " + RemoteBrokerHelper.sync);
      }
    }

    @Override
    public void threadMain()
    {

      RemoteBrokerHelper rbh = AgentRegistrar.getAgentRegistrar().getQueueProc().
        getRemoteBrokerHelper();

      if (DEBUG)//_DEBUG_
      {
        debug("Starting... ");
      }

      try
      {       
        long numTasks = 0;
        long numLoops = 0;
        long oldNumTasks = 0;
        while (true)
        {
          if (Broker.exiting || isInterrupted())
          {
            break;
          }

          if (DEBUG1)
          {
            if (numTasks != oldNumTasks)
            {
              debug("Starting loop.... numLoops= " + numLoops + " numTasks= " + numTasks);
              oldNumTasks = numTasks;
            }
          }
          IRemoteBroker irb = m_inDoubtBrokers.waitNextRetry();

          if (Broker.exiting)
          {
            break;
          }
          if (DEBUG)//_DEBUG_
          {
            debug("Got in-doubt RemoteBroker: " + irb);
          }

          // When come down here for a disconnected (router) broker, "hasInDoubtState" test 
          // above should be included with synchronized (m_remoteBrokers) since
          // broker may have been disconnected, and thus, the InDoubt state cleared.
          if (!irb.hasInDoubtState())
          {
            if (DEBUG)
            {
              debug("No in-doubt state remaining: " + irb);
            }
            continue;
          }

          DRAInDoubtReconnectTask reconnectTask = new DRAInDoubtReconnectTask(irb);

          // A rejected task is requeued for one second later. When the helper runs in sync mode,
          // this thread waits for each task to finish before taking the next broker.
          if (rbh.submitDRATask(reconnectTask))
          {
            if (DEBUG)
            {
              debug("Added reconnectTask task for " + irb);
            }
            if (rbh.sync)
            {
              reconnectTask.waitForCompletion();
            }
          }
          else
          {
            // task not accepted, so add it back and retry after one second
            m_inDoubtBrokers.addElement(irb,1000);

            if (DEBUG1)
            {
              debug("ReconnectTask task not added for " + irb + " added reconnect retry");
            }
          }
        } //while(true)
      }
      catch (InterruptedException ie)
      {
        if (DEBUG)//_DEBUG_
        {
          debug("threadMain: thread exiting, broker exiting = " + Broker.exiting);
        }
        return;
      }
      catch (Throwable e)
      {
        if (DEBUG)//_DEBUG_
        {
          debug("threadMain: thread exiting, broker exiting = " + Broker.exiting);
        }
        throw e;
      }

      if (DEBUG)//_DEBUG_
      {
        debug("threadMain: thread exiting, broker exiting = " + Broker.exiting);
      }
    }
  }

  /**
   * Collection class used to order the remote brokers which could be attempted to
   * reconnect. This collection is used to manage connect attempts to brokers that had been
   * disconnected. Each entry ie remote broker has a next retry time, and entries are kept
   * in order of that time.
   */
  private class InDoubtRetryQueue
  {
    ArrayList m_remoteBrokers = new ArrayList();
    ArrayList m_nextRetryTimes = new ArrayList();

    InDoubtRetryQueue()
    {
    }

    /**
     * Both lists are kept in parallel and sorted by next retry time. An entry with a time equal to
     * existing ones goes after them, so equal times are served in insertion order.
     */
    synchronized void addElement(IRemoteBroker irb, long delay)
    {
      long newRetry = (System.currentTimeMillis() + delay);

      if (m_nextRetryTimes.isEmpty())
      {
        m_nextRetryTimes.add(new Long(newRetry));
        m_remoteBrokers.add(irb);
        // notifyAll wakes waitNextRetry so it can recompute its wait, since the new entry may be
        // due sooner than the one it was waiting for.
        notifyAll();
        return;
      }

      // Optimize the most common case: last on the list
      Long farthest = (Long) m_nextRetryTimes.get(m_nextRetryTimes.size() - 1);
      // A new time at or beyond the last one is appended. Otherwise the loop below always finds an
      // earlier slot, because some entry is later than newRetry.
      if (newRetry >= farthest.longValue())
      {
        m_nextRetryTimes.add(new Long(newRetry));
        m_remoteBrokers.add(irb);
        notifyAll();
        return;
      }

      // Otherwise insert before the first later retry time
      for (int i = 0; i < m_nextRetryTimes.size(); i++)
      {
        long retryTime = ((Long) m_nextRetryTimes.get(i)).longValue();
        if (newRetry < retryTime)
        {
          m_nextRetryTimes.add(i, new Long(newRetry));
          m_remoteBrokers.add(i, irb);
          notifyAll();
          return;
        }
      }
    }

    /**
     * Blocks until the head entry is due and removes it. With an empty queue, wait(0) sleeps until
     * addElement notifies. Returns null only when the broker is exiting.
     */
    synchronized IRemoteBroker waitNextRetry() throws InterruptedException
    {
      IRemoteBroker irb = null;

      while (!Broker.exiting)
      {
        long waitTime = 0L;

        if (!m_nextRetryTimes.isEmpty())
        {
          long now = System.currentTimeMillis();
          long nextRetryTime = ((Long) m_nextRetryTimes.get(0)).longValue();
          if (nextRetryTime <= now)
          {
            // First broker is due for retry
            irb = (IRemoteBroker) m_remoteBrokers.remove(0);
            m_nextRetryTimes.remove(0);
            return irb;
          }
          else
          {
            waitTime = nextRetryTime - now;
          }
        }

        // The wait time is always the head's remaining time, or 0 for an unbounded wait. The loop
        // re-checks after every wake-up because the head may have changed.
        wait(waitTime);
      } //while

      return irb;
    }
  } //class InDoubtRetryQueue

  /**
   * Set in the constructor from the registrar. handleInDoubtReconnect uses it to check whether a
   * node's routing configuration still exists.
   */
  RoutingConfiguration m_rc = null;

}
