package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentGuarMsgTracker;
import progress.message.broker.AgentQueueMsgTracker;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.GuarAckDoneEvt;
import progress.message.broker.GuarAckXchgEvt;
import progress.message.broker.GuarQAckDoneEvt;
import progress.message.broker.GuarQAckXchgEvt;
import progress.message.broker.IClientContext;
import progress.message.broker.IMinEnqueuePriorityListener;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.IRoutingConfigListener;
import progress.message.broker.InDoubtQMsgReenqueueEvt;
import progress.message.broker.LogEvent;
import progress.message.broker.LogManager;
import progress.message.broker.PublishLimiterNotify;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.msg.IMgram;
import progress.message.net.http.client.tunnel.HttpProxyConfig;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Label;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.xonce.IMsgTracker;

public class RemoteBroker extends DebugObject implements IRemoteBroker, IRoutingConfigListener
{
  /*User id to eventually connect*/
   private String m_userid = null;

  /*Password for eventually connect*/
   private String m_password = null;

  /* The appid of mine*/
   private String m_appid = null;

  /* The cid of the client proxy on other broker*/
   private long m_cid;

  /* The node name of other broker, if not bound then obtained via routing config*/
   private String m_node = null;

  /* The URL to connect to */
   private String m_directUrl = null;
  /* The standby URL to connect to */
   private String m_standbyUrl = null;

  /* The broker name of this remote broker */
   private String m_brokerName = null;

  /* The connect info of this remote broker */
   RoutingConnectionInfo m_connectInfo = null;

  /* The router manager instance */
   private RouterManager m_rtmgr = null;

  /* Agent's log manager */
   private LogManager m_logMgr = null;

  /* To be useful, this software entity must be bound to a client context*/
   private IClientContext m_cc = null;

  /* Have we registered to some broker yet*/
   private boolean m_registered = false;

  /* Have we connected to some broker yet*/
   private boolean m_connected = false;

  /* Are we trying to connect to some broker*/
   private boolean m_connecting = false;

  private int m_disconnectReason = -1; 

   private Object m_flagMutex = new Object();

  /**
   * Queue XOnce acks for which we have only received tracking numbers.
   * Key is tracking num of the ack (Long), value is tracking num of remote's
   * msg (Long)
   */
   private LongHashTable m_guarQAcks = new LongHashTable();

  /**
   * XOnce Q mgrams received but not yet acknowledged to remote broker.
   * Key is tracking num of remote's msg (Long), value is a tracker instance
   * representing the mgram.
   */
   private LongHashTable m_rcvdXOnceQTrackNums = new LongHashTable();

   private long m_inDoubtTime;

  /**
   * These are messages sent but not acked.  Acked msgs are removed from the
   * in-doubt list; the rest are reprocessed once the new ack exchange is
   * performed.  Items are appended without duplicates.
   * Elements are the tracking number (Long) of each message
   */
   private IndexedList m_inDoubtQTrackNums = new IndexedList();

   private Object m_tableSyncObj;

  /**
   * one and only GuarAckExchanger
   */
   private GuarAckExchanger m_guarAckXchanger;

  /*
   * Index of the routingconfig this remotebroker corresponds to
   */
   private int m_routingConfigIndex  = -1;


  /**
   * Shared label passed along when sending, reused instead of being
   * created for every send.
   */
  private static Label s_label = new Label();

  /**
   * A token associated with the current connect (convert) request
   */
   private long m_convertToken;


  /**
   * true while the guaranteed ack exchange set up by brokerAckExchange()
   * has not yet completed in okToConvert().
   */
   private boolean m_passiveGAXIsRunning;

  /**
  * a flag that indicates that this remote broker is received
  * a IRoutingConfigChanged event notification telling this
  * broker is deleted, but the actual delete protocol is deferred
  */
  private boolean m_routeDeleted = false;

  private boolean DEBUG1;

  boolean isRouteDeleted()
  {
    return m_routeDeleted;
  }

  RemoteBroker(RouterManager    rtmgr,
               RoutingConnectionInfo    connectInfo)
  {
    super();

    debugName("RemoteBroker @" + Integer.toHexString(hashCode()) +
                               " [" + connectInfo.getRoutingNodeName() + "]" + 
                               " (" + connectInfo.getUserName() + ")");

    DEBUG1 =  ((debugFlags & 0x40) > 0);

    m_connectInfo  = connectInfo;
    m_node         = m_connectInfo.getRoutingNodeName();
    m_rtmgr        = rtmgr;
    m_logMgr       = AgentRegistrar.getAgentRegistrar().getLogManager();
    m_registered   = false;
    m_tableSyncObj = new Object();

    if (DEBUG) debug("Constructing unbound: " + connectInfo);
  }
  RemoteBroker(RouterManager rtmgr,
               long cid,
               String node,
               String broker,
               String url,
               String standbyUrl,
               String user,
               String password)
  {
    super();
    
    debugName("RemoteBroker @" + Integer.toHexString(hashCode()) +
              " [" + node + "]" + broker + " CID:" + cid);
    DEBUG1 =  ((debugFlags & 0x40) > 0);

    m_node          = node;
    m_directUrl     = url;
    m_standbyUrl    = standbyUrl;
    m_rtmgr         = rtmgr;
    m_logMgr        = AgentRegistrar.getAgentRegistrar().getLogManager();
    m_cid           = cid;
    m_brokerName    = broker;

    m_userid        = user;
    m_password      = password;
    m_appid         = RouterManager.getRouterAppID(m_node, m_brokerName);
    m_registered    = true;
    m_tableSyncObj  = new Object();

    m_inDoubtTime = 0;


     if (DEBUG) debug("Constructing bound: " + this);
  }

  /**
   * "CONNECTING" is understood to mean the act of connecting AND
   * "CONVERTING" (or changing) the connection to a broker connection.
   * Returns the registered RemoteBroker on success, or null if the
   * connect failed with an unexpected error (which is logged).
   */
  public synchronized RemoteBroker connect(AgentRegistrar reg)
                                           throws EGeneralException

  {
    RemoteBroker            registered = null;
    RouterConnect           connect = null;
    String                  userid = null;
    String                  password = null;
    String[]                urls = null;

    RemoteBrokerHelper.ConnectThreadMonitor monitorThread = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper().getConnectThreadMonitor();
                                           
    if (DEBUG) debug("Request for connect() with registered=" +
      m_registered + ", connected=" + m_connected + ", connecting=" + m_connecting);

    // Stops routing-config notifications while a new connection is set up; setClientContext() adds
    // the listener again once a client context is bound.
    AgentRegistrar.getAgentRegistrar().getRoutingConfig().removeRoutingConfigListener(this);
    // The flag checks and the switch to connecting happen under m_flagMutex so
    // isConnected()/isConnecting() readers never see a half-updated pair.
    synchronized (m_flagMutex){
      // Dont connect if we are already registered.
       if (m_registered){
         throw new EAssertFailure(
			    "Already registered, unexpected connect()");
	       }
      m_connected = false;
      m_connecting = true;
    }

    // In case we are using advertised connectInfo, let the route
    // forwarder apply the current routing config to it.
    RoutingConnectionInfo currentRCI = AgentRegistrar.getAgentRegistrar().getRoutingConfig().getRoutingConnection(m_node);
    // When the routing config has no entry for this node, the existing m_connectInfo is used
    // unchanged.
    if(currentRCI != null){
      // Advertised connection info is kept and merged with the configured entry unless that entry
      // is static; otherwise the configured entry replaces it outright.
      if(m_connectInfo != null && 
         m_connectInfo.isAdvertised() && 
         !currentRCI.isStaticRouting()){
        m_rtmgr.getRouteForwarder().overrideAdvertisedConnectionInfo(m_connectInfo, currentRCI);
      }else{
        m_connectInfo = currentRCI;
      }
    }
    
    try
    {
      userid = m_connectInfo.getUserName();
      password = m_connectInfo.getPassword();
      urls = m_connectInfo.getArrayOfURLs();
      
      connect = new RouterConnect(reg, m_rtmgr, this, userid, password);

      IHttpProxyConfig pConfig = m_connectInfo.getProxyConfig();
      // A blank proxy host on the route counts as no proxy, so the broker-wide proxy settings are
      // tried instead.
      if (pConfig == null || pConfig.getHost() == null || pConfig.getHost().trim().length() == 0) {
    	  pConfig = null;
    	  String brokerWideProxyHost = Config.PROXY_HOST;
    	  if (brokerWideProxyHost != null && brokerWideProxyHost.trim().length() != 0) {
    		  String brokerWideProxyProtocol = Config.PROXY_PROTOCOL;
    		  // The broker-wide port is parsed here, so a non-numeric PROXY_PORT raises
    		  // NumberFormatException, which the generic catch below logs and turns into a null
    		  // result.
    		  pConfig = new HttpProxyConfig(brokerWideProxyProtocol, brokerWideProxyHost, 
    				  Integer.parseInt(Config.PROXY_PORT), Config.PROXY_USER_NAME, Config.PROXY_PASSWORD);
      	  }
      }
      connect.connect(
  		  urls,
  		  m_connectInfo.isLoadBalance(),
  		  false,
  		  null, /*ignore client driven URL failover*/
  		  null, /*agents, not ephemeral clients - no listener expected*/
  		  pConfig);

      // From here until the finally block the connect-thread monitor may interrupt this thread to
      // break out of a blocked convert.
      if(monitorThread != null)
        monitorThread.setOkToInterrupt(true);

      // will block until convert completes:
      registered = connect.convert(60);

      synchronized(m_flagMutex)
      {
        m_connecting = false;
      }
      
      return registered;
    }
    catch (EBrokerRedirected redirectedEx)
    {
      // The first connection is released before trying the redirect target so its resources are
      // not held by two connections at once.
      if(connect != null) connect.cleanUp();
      
      // at this level we only redirect once
      try
      {
        // Only one redirect is followed; a second EBrokerRedirected from this attempt propagates
        // as an EGeneralException.
        connect = new RouterConnect(reg, m_rtmgr, this, userid, password);
        connect.connect(redirectedEx.getNewBrokerURL(), false);

        if(monitorThread != null)
          monitorThread.setOkToInterrupt(true);

        // will block until convert completes:
        registered = connect.convert(60);

        return registered;
      }
      catch(EGeneralException e2) 
      {
        m_connecting = false;
        if(connect != null) connect.cleanUp();
        if(DEBUG) debug("RemoteBroker.connect: redirected connect to " + 
                        this + " failed; url= " + redirectedEx.getNewBrokerURL() +
                        " " + e2.toString());
        throw e2;
      }

      catch(Exception e2)
      {
        m_connecting = false;
        if(connect != null) connect.cleanUp();

        BrokerComponent.getComponentContext().logMessage("RemoteBroker.connect: redirected connect to " + 
                                                         this + " failed; url= " +redirectedEx.getNewBrokerURL(), 
                                                         e2,
                                                         2);

      }
      finally
      {
        synchronized(m_flagMutex)
        {
          m_connecting = false;
        }
      }
    }
    catch (EGeneralException e)
    {
      m_connecting = false;
      if(connect != null) connect.cleanUp();

      if(DEBUG) debug("RemoteBroker.connect: connect to " + 
                        this + " failed;" + e.toString());
      throw e;
    }
    catch (Exception e)
    {
      m_connecting = false;
      if(connect != null) connect.cleanUp();

      BrokerComponent.getComponentContext().logMessage("RemoteBroker.connect: connect to " + 
                                                         this + " failed;",
                                                         e,
                                                         2);

    }
    finally
    {
      if(monitorThread != null)
      {
        monitorThread.setOkToInterrupt(false);
        // Clears any interrupt raised while convert was interruptible, so the monitor's interrupt
        // does not leak into later blocking calls on this thread.
        Thread.interrupted();
      }
    }

    // Reached only after a non-EGeneralException failure was logged, so registered is still null
    // here.
    return registered;

  }
  /**
   * Tries directUrl and, if that fails with a network failure and ftPeerUrl is not null, the
   * standby URL. When both fail, the thrown ENetworkFailure carries both messages and the
   * standby's error id.
   */
  private RouterConnect reconnect(AgentRegistrar reg,
                                RouterManager    rtmgr,
                                RemoteBroker rb,
                                String userid,
                                String password,
                                String directUrl,
                                String ftPeerUrl)
                                throws ENetworkFailure, EGeneralException
  {
    RouterConnect connect = null;
    boolean connected = false;
    try
    {          // Try the old URL ...
      connect = new RouterConnect(reg, rtmgr, rb, userid, password);
      connect.connect(directUrl, false);

	    if (DEBUG) {
	        debug("Created client connection to " + directUrl);
	    }
	       
      // if connect didn't throw an exception, we must be connected!
      connected = true;
      return connect;
    }
    catch (ENetworkFailure reconnectEx)
    {
      if (DEBUG) {
	        debug("Connection to " + directUrl + " failed: " + reconnectEx.getMessage());
      }
      
      // if no standby URL specified, throw out reconnect failure exception
      if (ftPeerUrl == null) 
      {
	  	  throw reconnectEx;
      }

      // Since initial connect failed and we have standby, ensure we free up and previous resources before standby connect.
      connect.cleanUp();
      connect = null;

      try
      {
        connect = new RouterConnect(reg, rtmgr, rb, userid, password);
        connect.connect(ftPeerUrl, false);

        if (DEBUG) {
  	        debug("Created client connection to " + ftPeerUrl);
        }

        // if connect didn't throw an exception, we must be connected!
        connected = true;
        
      } catch (ENetworkFailure reconnectEx2)
      {
    	  String newMessage = MessageFormat.format(prAccessor.getString("NETWORK_FAILURE_FT_PAIR"),
      			new Object[] {reconnectEx.getMessage(), reconnectEx2.getMessage() });
        	if (DEBUG) {
  	        debug("Connection to " + ftPeerUrl + " failed: " + reconnectEx2.getMessage());
  	    }
        	throw new ENetworkFailure(reconnectEx2.getErrorId(), newMessage);
        }
    } finally {
	    // Check if we've completed the connect successfully.  If not, we need to close the connection.
		if (connect != null && !connected) {
			// If the connection is here, we've got a half-open socket to cleanup
	        connect.cleanUp();
		}    	
	}
    return connect;
  }

  public    RemoteBroker reconnect(AgentRegistrar reg)
                                  throws EGeneralException
  {
    return reconnect(reg, false);
  }

  /**
   * Reconnects a registered instance using the stored URL and credentials; the standby URL is
   * tried only when useFtPeer is true. Returns this at once if already connected, and null if the
   * attempt failed with an unexpected, already logged error.
   */
  public    RemoteBroker reconnect(AgentRegistrar reg, boolean useFtPeer)
                                  throws EGeneralException
  {
    if(CALLBACK) callback("Invoking CALLBACK upon re-connecting to node " + getNodeName(),
                              9, 
                              null);

    RemoteBroker            registered = null;

    synchronized(this)
    {
      RouterConnect           connect = null;

      if (DEBUG) debug("Request for reconnect() with registered=" +
      m_registered + ", connected=" + m_connected + ", connecting=" + m_connecting);

      RemoteBrokerHelper.ConnectThreadMonitor monitorThread = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper().getConnectThreadMonitor();

      // Only bound instances have the URL, credentials and client id needed here; unbound ones
      // must use connect().
      if (!m_registered) {
        throw new EAssertFailure(
			    "Not yet registered, cannot reconnect()");
      }
      synchronized (m_flagMutex){
        if ( m_connected ){
          return this;
        }
        m_connected = false;
        m_connecting = true;
      } 
      AgentRegistrar.getAgentRegistrar().getRoutingConfig().removeRoutingConfigListener(this);

      try
      {
        if(DEBUG) debug("RemoteBroker.reconnect connecting to " +
                        getNodeName() +
                        "::" +
                        getBrokerName() + 
                        " connect url = " + m_directUrl +
                        " info =  " + getConnectInfo());

        // Passing null as the standby disables failover for this attempt.
        connect = reconnect(reg, m_rtmgr, this, m_userid, m_password, m_directUrl, useFtPeer ? m_standbyUrl : null);

        if(monitorThread != null)
          monitorThread.setOkToInterrupt(true);

        // will block until convert completes:
        registered = connect.convert(60);
        
      }
      catch (EGeneralException e)
      {
        synchronized (m_flagMutex){
          m_connecting = false;
        }
        if(connect != null) connect.cleanUp();

        if(DEBUG) debug("RemoteBroker.reconnect failed; rb= " + 
                        toString() + "; " + e.toString());
        throw e;
      }
      catch (Exception e)
      {
        synchronized (m_flagMutex){
          m_connecting = false;
        }
        if(connect != null) connect.cleanUp();

        BrokerComponent.getComponentContext().logMessage("RemoteBroker.reconnect failed; rb= " + 
                                                         toString(), 
                                                         e,
                                                         2);
      }
      finally
      {
        
        if(monitorThread != null)
        {
          monitorThread.setOkToInterrupt(false);
          Thread.interrupted(); // reset
        }

      }

      synchronized (m_flagMutex){        
        m_connecting = false;
      } 
    }

    // the failure has already been logged above
    if (registered == null) return null;

    String node = null;
    String broker = null;
    node = registered.getNodeName();
    broker = registered.getBrokerName();

    if(registered.getConnectURL() != null) broker = broker + " (" + registered.getConnectURL() + ")";
    Object obj[] = {Config.ROUTING_NODE_NAME,
                    Config.BROKER_NAME,
                    node == null ? "<unknown node>" : node,
                    broker == null ? "<unknown broker>" : broker};

    // log event about the entry into routing table
    BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RTCONN_SUCCESS"), 
                                                                           obj), 
                                                       3);
    
    return registered;
  }

  // replaces the connection parameters used for reconnecting
  void update(String url, String userid, String password)
  {
     m_directUrl = url;
     m_userid    = userid;
     m_password  = password;
  }

  /**
   * Records why the link dropped; hasConnectionTimedOut() treats reasons 2 and 3 as timeouts.
   */
  void disconnect(int reason)
  {
    AgentRegistrar.getAgentRegistrar().getRoutingConfig().removeRoutingConfigListener(this);
    synchronized(m_flagMutex) {
      m_disconnectReason = reason;

      m_connected = false;
      m_connecting = false;

      // unblock the pending guaranteed ack exchange (if any)
      if (m_passiveGAXIsRunning)
      {
        if (m_guarAckXchanger != null)
        {
          m_guarAckXchanger.abort();
        }

        m_passiveGAXIsRunning = false;
      }
    }

    RemoteBrokerHelper rbh = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();
    // Wakes the connect thread so it can begin reconnecting.
    rbh.wakeUpConnectThread();
    if (DEBUG)
    {
      debug("In-doubt received messages = " +
             m_rcvdXOnceQTrackNums.size());
      Enumeration enumeration = m_inDoubtQTrackNums.elements();
      int count = 0;
      while (enumeration.hasMoreElements())
      {
        count++;
        enumeration.nextElement();
      }
      debug("In-doubt sent messages = " + count);
    }

    return;
  }

  /**
   * True only for a registered but disconnected broker whose last disconnect reason was 2 or 3.
   */
  public boolean hasConnectionTimedOut()
  {
    synchronized(m_flagMutex)
    {
      return  (isRegistered() && ! isConnected()) && ((m_disconnectReason == 3) ||
                                                      (m_disconnectReason == 2));
    }
  }


  public boolean isNeighbor()
  {
    return  false;
  }

  public boolean isHttp()
  {
    return  false;
  }

  public void sendThrough(IMgram m)
  {
    if ( DEBUG ){
        debug( "in sendThrough(IMgram m)" );
    }
    m_cc.sendThrough( m );

  }

  /**
   * Publish to this remote broker the given mgram on behalf of originating
   * client.  Note that we won't block waiting for a free client proxy
   * in the client context.  The Qdest of this mgram is set to the proxy
   * client on the remote broker, for processing on that node.
   */
  public boolean send(IMgram m)
    throws InterruptedException
  {
    //if this is a pub/sub message ensure that the routed broker supports pub/sub
    if(m.isPubSub())
    {
      if(this.m_cc.getClientSessionVer() < 25)
      {
        //remote broker does not support pub/sub so dead message this mgram with the correct error code
        AgentRegistrar.getAgentRegistrar().getQueueProc().processUndelivered(m,
                                                                             18,
                                                                             true);
        return false;
      }
      else if(m.getSubject().isMultiSubject() && this.m_cc.getClientSessionVer() < 28)
      {
        //this is a multi subject,
        //so we must verify the routed broker supports these.
        AgentRegistrar.getAgentRegistrar().getQueueProc().processUndelivered(m,
        																	 27,
                                                                             true);
        return false;
      }
      
    }
 	//   If this message JMSXUserID property, and the routing connectionInfo is set to not
	//propagate it, we need to remove it before we send it.
    IMgram correctedMgram = removeJMSXUserID(m);

    // The shared static label is passed to every send on every instance.
    int status = m_cc.xOnceQSend(correctedMgram,
                                 s_label,
                                 false);

    boolean successfulSend = false;

    // Only persistent messages are rerouted on failure, and only they can report success;
    // non-persistent sends always return false.
    if(m.isJMSPersistent())
    {
      switch(status)
      {
        // Statuses 0 and 2 count as accepted; any other status has the message rerouted to other
        // routing nodes.
        case 0:
        case 2:
          successfulSend = true;
          break;

        default:
          RemoteBrokerHelper rbh = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();
          // The send failed; reroute this message to other routing
          // nodes, if any.

          rbh.rerouteUnacknowledged(m);

          break;
      }
    }  //end PERSISTENT

    return successfulSend;
  }
  /**
   * Returns m unchanged when the route propagates JMSXUserID, has no config, or the property is
   * absent. Otherwise the property is removed from a clone so the caller's mgram keeps it; if
   * cloning is not supported the original is modified.
   */
  private IMgram removeJMSXUserID(IMgram m)
  {
  	RoutingConnectionInfo routingInfo = AgentRegistrar.getAgentRegistrar().getRoutingConfig().getRoutingConnection(m_node);
  	if ((routingInfo == null)|| 
  		routingInfo.getPropagateJMSXUserID())
  	{
  		return m;
  	}
  	
	// Message-key security is rejected because it is not expected on messages routed here.
	if(m.isSecure())
	{
		if(SecurityLogic.isMKeyEncryption(m.getSecurity()) || SecurityLogic.isMKeyDigest(m.getSecurity()))
		{
			//message key security is not expected here
			throw new EAssertFailure("Unexpected SA_ENCRYPT_MESSAGE_MESSAGE_KEY or SA_MAC_MESSAGE_MESSAGE_KEY in removeJMSXUserID");
		}
	}
		
  	Hashtable table = m.getSidebandDataReadOnly().getProperties();
  	if(table.get("JMSXUserID") == null)
  	{
  		return m;
  	}
  	
    IMgram modifiedMgram = null;
    try 
    {
    	modifiedMgram = (IMgram)m.clone();
    } 
    catch (CloneNotSupportedException ex) 
    {
    	modifiedMgram =m;
    }
    table = modifiedMgram.getSidebandData().getProperties();
    table.remove("JMSXUserID");
    modifiedMgram.getSidebandData().setProperties(table);
	return modifiedMgram;
  }


  String getUserID()
  {
     return  m_userid;
  }

  /**
   * Binding the client context marks the link connected and registers for routing config changes;
   * the flow-control tracker is created only if none is set.
   */
  void setClientContext(IClientContext cc)
  {
    if(DEBUG) debug(" setclientContext " + cc);
    m_cc = cc;
    m_cc.setRemoteBroker();
    
    if(m_cc.getCCFlowControlTracker() == null) m_cc.setCCFlowControlTracker(new GRFlowControlTracker(m_cc));
   
    synchronized (m_flagMutex){
      m_connected = true;
      m_connecting = false;
    }

    if(DEBUG) debug("setClientContext() registering for routing config changes.");
    
    AgentRegistrar.getAgentRegistrar().getRoutingConfig().addRoutingConfigListener(this);
  }

  String getAppID()
  {
     return  m_appid;
  }

  public long getClientID()
  {
     return  m_cid;
  }

  /**
   * A bound instance uses the node given at construction; an unbound one reads it from its connect
   * info.
   */
  public String getNodeName()
  {
    if(m_registered)
    {
      return m_node;
    }
    else
    {
      return m_connectInfo.getRoutingNodeName();
    }
  }

  public String getPendingQueueName()
  {
    return getNodeName();
  }

  public RoutingConnectionInfo getConnectInfo()
  {
    return m_connectInfo;
  }

  public String getBrokerName()
  {
     return  m_brokerName;
  }

  public String getConnectURL()
  {
     return  m_directUrl;
  }

  public String getStandbyConnectURL()
  {
     return  m_standbyUrl;
  }

  public String getUser()
  {
     return  m_userid;
  }

  public String getPassword()
  {
     return  m_password;
  }
  public boolean isConnected()
  {
        synchronized (m_flagMutex){
        return m_connected;
        }
  }
  public boolean isConnecting()
  {
    synchronized (m_flagMutex){
    return m_connecting;
    }
  }
  public boolean isRegistered()
  {
    synchronized (m_flagMutex){
    return m_registered;
    }
  }

  /**
   * Dispatch needs both a live connection and a bound client context.
   */
  public boolean isOkToDispatch(IMinEnqueuePriorityListener iMinEnqPrioListener)
  {
    // call synchronized getter.
    final boolean connected = isConnected();
    if (connected == false )
    {
      return false;
    }
    if (m_cc == null)
    {
      return false;
    }
    return m_cc.okToDispatch(iMinEnqPrioListener);
  }
  
  public boolean isOkToSend(PublishLimiterNotify notifyLimiter)
  {
	  
	  // When no client context is bound this check is skipped, and the connection test below
	  // decides.
	  if(m_cc != null && !m_cc.okToDispatchRemote())
	  {
		  //false iff remote dispatch is off.
		  return false;
	  }
	  
	  //if prio 10 or greater then it is not okay to send.
	  int prio = getMinSendPriority(notifyLimiter);

	  // Priorities run up to 9, so a minimum of 10 means nothing may be sent.
	  if((prio <= 9) && isConnected())
	  {
		  return true; //valid prio and connected
	  }

	  return false;

  }

  /**
   * Returns the lowest priority the client context currently accepts for
   * sending, or 10 (never sends) when not connected.
   */
  public int getMinSendPriority(PublishLimiterNotify notifyLimiter)
  {
	  if (!isConnected())
	  {
		  return 10; //the max legal is 9 so this will never send
	  }
	  if (m_cc == null)
	  {
		  return 10; //the max legal is 9 so this will never send
	  }

	  return m_cc.getMinSendPriority(notifyLimiter);
  }

  /**
   * To be called periodically.  Clears the expired messages
   * of the bound client context.
   */
  public void expireSent() throws InterruptedException
  {
    if (!m_connected) return;

    if (m_cc == null) return;

    m_cc.clearExpiredMsgs();
  }

  long getToken()
  {
    synchronized (m_flagMutex){    
    return m_convertToken;
    }
  }
  void setToken(long token)
  {
    synchronized (m_flagMutex){
    m_convertToken = token;     // store away for reference by okToConvert()
    }
  }
  /**
   * Prepares the passive guaranteed ack exchange for a new connection and returns its nonzero
   * token, or 0 when ack exchange is disabled. okToConvert() later runs the exchange only for this
   * same token.
   */
  long brokerAckExchange(String myCertificateCommonName)
                         throws EGeneralException
  {
    if(Config.DISABLE_ACKEXCHANGE) 
    {
       if (DEBUG) debug("AckExchange disabled ");
       return 0;
    }
    long token;
    synchronized (m_flagMutex){
      m_passiveGAXIsRunning = false;
      token = 0;
    }
    while (  (token = TokenGen.generateToken()) == 0);

    setToken(token);

    // Get the clientid of our own connection on the other broker
    // from our user id there and the local appid, so that
    // we know what ClientID number to use when
    // sending acks to this broker.
    String userIdToRemote = m_rtmgr.getUserIDForNode(m_node, myCertificateCommonName);

    String thisBroker  = RouterManager.getLocalRouterAppID();

    long remoteClientId = AddrUtil.stringToClientId(userIdToRemote, thisBroker);

    if (DEBUG)
    {
      debug("Constructing AckExchanger: this Broker= " + thisBroker);
      debug(" thisB's Usrid= <" + userIdToRemote + ">");
      debug(" thisB's ClientId on remote Broker= " + remoteClientId);
      debug(" RemoteBroker's ClientId= " + m_cid);
      debug("token= " + token);
      debug("In-doubt received messages = " +
             m_rcvdXOnceQTrackNums.size());
      Enumeration enumeration = m_inDoubtQTrackNums.elements();
      int count = 0;
      while (enumeration.hasMoreElements())
      {
        count++;
        enumeration.nextElement();
      }
      debug("In-doubt sent messages = " + count);
    }

    m_guarAckXchanger = new GuarAckExchanger(m_rtmgr.getRouterSession(),
                                             remoteClientId,
                                             m_cid,
                                             token,
                                             false,
                                             this);

    synchronized (m_flagMutex){
    m_passiveGAXIsRunning = true;
    }
    return token;
  }

  /**
   * Returns true iff:
   *
   * -- ACK exchange is disabled
   * -- The given token is the token associated with the connect request
   *    (i.e., singleton), and successfully completes the ok-to-convert
   *    processing, i.e., the guaranteed ack exchange.
   *
   * All other cases, returns false.
   */
  boolean okToConvert(long token)
  {
    if(Config.DISABLE_ACKEXCHANGE) 
    {
       if (DEBUG) debug("AckExchange disabled ");
       return true;
    }
    if (token == m_convertToken && m_passiveGAXIsRunning)
    {
      try
      {
        if (DEBUG) debug("blocking for completion of GAX");
        m_guarAckXchanger.doExchange();
        if (DEBUG) debug("GAX complete");
      }
      catch (EGeneralException e)
      {
        if (DEBUG)
        {
          debug("okToConvert() returning false due to exception in guar ack exchange, thread " +
                Thread.currentThread());
          BrokerComponent.getComponentContext().logMessage(e, 2);
        }
        synchronized (m_flagMutex){
        m_passiveGAXIsRunning = false;
        }
        return false;
      }
      synchronized (m_flagMutex){
      m_passiveGAXIsRunning = false;
      }
      return true;
    }
    else
    {
      if (DEBUG) debug("okToConvert() returning false for thread " +
                       Thread.currentThread() +
                       ", token= " + token +
                       ", m_convertToken= " + m_convertToken);
      return false;
    }

  }  //end okToConvert()

  /**
   * IRoutingConfigListener method.
   */
  public void IRoutingConfigChanged(RoutingConnectionInfo    newRouting, RoutingConnectionInfo    oldRouting)
  {
    IClientContext clientContext = null;
    AgentConnection connection = null;
    
      try
      {
        // If the changed inforamtion does not affect our connected routing node, then return. We are only
        // interested in ( a) closing the connection if all routing info for this broker is removed; or (b) 
        // upating the idle timeout for the connection.
        
       if (newRouting == null){
	   		 // delete of default route.
	   		  if  ( isRegistered() &&
	   		        isConnected()  &&
	   		  	    getNodeName().equals(oldRouting.getRoutingNodeName())){
	   		    if (DEBUG) debug("default route deleted, old route = " + oldRouting);
	   			 m_routeDeleted = true;
	   		    try{
	   		      getCC().getConnection().getSocket().close();
	   		    }catch(Throwable t){}
	   		   }

	   		   return;
	   		  }
 
       
       // Only changes for this broker's own node, made while registered and connected, update the
       // idle timeout.
       if ( !isRegistered()  ||
            !isConnected()   ||
             !getNodeName().equals(newRouting.getRoutingNodeName()))
       {
          return;
       }

       clientContext = AgentRegistrar.getAgentRegistrar().getClient(getClientID());
      
       connection = clientContext.getConnection();

       if (connection != null)
         connection.setIdleTimeout(newRouting.getTimeout());
    }
    catch(EClientNotRegistered ex)
    {
      // not  a problem since we know we must be connected here.
    }
  }


  public void setRoutingConfigIndex(int index){
    m_routingConfigIndex = index;
  }
  public int getRoutingConfigIndex(){
    return m_routingConfigIndex ;
  }
  public long getInDoubtTime()
  {synchronized (m_flagMutex){
    return m_inDoubtTime;
  }    
}


  public int getInDoubtQMsgsCount()
  {
        return m_inDoubtQTrackNums.count();
  }


  public int getPendingQMsgsCount()
  {
        // m_cc is read once into a local so a concurrent rebind cannot swap it between the null
        // check and the call.
        IClientContext cc = m_cc; // new ref
        if (cc != null)
        {
            return cc.getPendingQCount();
        }
        else
        {
            return 0;
        }	
  }

  public void setInDoubtTime(long time)
  {
        synchronized (m_flagMutex){
          m_inDoubtTime = time;
        }
  }

  /**
   * True while any received xonce message awaits ack confirmation or any sent message remains in
   * doubt.
   */
  public boolean hasInDoubtState()
  {
    synchronized (m_tableSyncObj)
    {
      if (m_rcvdXOnceQTrackNums.size() > 0)
      {
        if (DEBUG) debug("Has pending state; expecting " + 
                       m_rcvdXOnceQTrackNums.size() + " responses to guaranteed acks");
        return true;
      }
      else
      {
        Enumeration enumeration = m_inDoubtQTrackNums.elements();
        if(enumeration.hasMoreElements())
        {
          if(DEBUG)
          {
            int count = 0;
            while (enumeration.hasMoreElements())
            {
              ++count;
              enumeration.nextElement();
            }
            debug("Has pending state; expects " + 
                  count + 
                  " acks to resolve in-doubt messages");
          }

          return true;
        }
      }

      return false;
    } //end sync
  }

  /**
   * Records the tracker of an exactly-once queue message received from
   * the remote broker until its ack is confirmed.
   */
  void xOnceQMsgReceived(long tracking, IMsgTracker tracker)
  {
    synchronized (m_tableSyncObj)
    {
      m_rcvdXOnceQTrackNums.put(tracking, tracker);
    }

    if(isConnected() && CALLBACK)
    {
      callback("Invoking CALLBACK upon receipt of an xonce msg from node " + getNodeName(), 
               7,
               getCC().getConnection().getSocket());
    }
  }

  /**
   * Maps an ack's tracking number to the remote message it acknowledges; handleQAckAck() looks it
   * up.
   */
  void addGuarQAck(long ackTracking, long msgTracking)
  {
    synchronized (m_tableSyncObj)
    {
      m_guarQAcks.put(ackTracking, new Long(msgTracking));
    }
  }

  /**
   * Adds the given sent message to the in-doubt list.
   */
  void setQMsgInDoubt(long tracking)
  {
    synchronized (m_tableSyncObj)
    {
      if (DEBUG) debug("Added to in-doubt list " + tracking);

      // A message already in the list is not added a second time.
      m_inDoubtQTrackNums.appendNoDup(tracking, new Long(tracking));
    }

    if(CALLBACK)
    {
      callback("Invoking CALLBACK upon restoring of an in-doubt msg against node " + getNodeName(), 
               8,
               new Integer(m_inDoubtQTrackNums.count()));
    }
  }

  /**
   * Returns true if this acknowledgment is for a message recorded in
   * m_guarQAcks; the matching received message's tracker is marked as
   * done and a guar ack done event is logged if needed.
   */
  public boolean handleQAckAck(IMgram ack)
  {
    long acktrk = ack.getAckHandle().getTrackingNumber();
    if ( DEBUG )
    {
      debug( "In handleQAckAck for " + acktrk );
    }

    boolean needEvent = false;
    boolean isQueueTracker = false; 
    long ourTrackNum = 0;
    IMsgTracker msgTracker = null;

    synchronized (m_tableSyncObj)
    {
      // Removing the entry makes a repeated ack for the same tracking number return false.
      Long msgTracking = (Long)m_guarQAcks.remove(acktrk);
      if (msgTracking == null)
      {
        return false;			// msg delivered not via Qdest
      }

      if ( DEBUG )
      {
        debug( "In handleQAckAck for " + acktrk +
               " remote's TrackingNum= " + msgTracking.longValue());
      }

      msgTracker = (IMsgTracker)m_rcvdXOnceQTrackNums.remove(msgTracking.longValue());
    }

    if (msgTracker != null)
    {
      AgentQueueMsgTracker queueTracker = null;
      AgentGuarMsgTracker guarTracker = null;
      // Type 0 trackers are queue trackers and log a queue ack event; types 1 and 2 log a pub/sub
      // ack event.
      switch(msgTracker.getType())
      {
        case 0:
        {
          isQueueTracker = true;
          queueTracker = (AgentQueueMsgTracker) msgTracker;
          ourTrackNum = queueTracker.getTracking();
          needEvent = queueTracker.guarAckDone();
          break;
        }

        case 1:
        {
          isQueueTracker = false;  
          guarTracker = (AgentGuarMsgTracker) msgTracker;
          ourTrackNum = guarTracker.getTracking();
          needEvent = guarTracker.guarAckDone();
          break;
        }

        case 2:
        {
          isQueueTracker = false;  
          needEvent = msgTracker.guarAckDone();
          ourTrackNum = msgTracker.getTracking();
          break;
        }
        
      }

      if (needEvent)
      {
          LogEvent evt;
          if(isQueueTracker)
          {
              evt = new GuarQAckDoneEvt(ourTrackNum);
          }
          else
          {
              evt = new GuarAckDoneEvt(ourTrackNum);
          }

          evt.setReplicateOnly(msgTracker.isReplicateOnly());

          m_logMgr.addEvent(evt, true);
      }

      if (DEBUG)
      {
         debug( "In handleQAckAck for " + acktrk +
               " returning true ");
      }

      return true;
    }
    else
    {
      // The ack was recorded but its tracker was already cleared, for example by
      // allXOnceQAcksDone(); it still counts as handled.
      return true;
    }

  } //end handleQAckAck()

  /*
   * Iterate through our in-doubt list and remove all.  Hand the message mgrams
   * to the undelivered message processing.
   */
  public void expireInDoubt()
                             throws InterruptedException
  {
    IndexedList inDoubtList = null;

    int count = 0;
    synchronized(m_tableSyncObj)
    {
      Enumeration enu = m_inDoubtQTrackNums.elements();
      while (enu.hasMoreElements())
      {
        ++count;

        long tracking = ((Long) enu.nextElement()).longValue();

        AgentRegistrar.getAgentRegistrar().getQMsgStateMgr().removeInDoubtMsg(tracking);

      } //end-while

      if (count == 0)
      {if ((debugFlags & 0x40) > 0) debug("Expiring " + count + " in-doubt messages to routing queue");
        return;
      }

      inDoubtList = m_inDoubtQTrackNums;

      // renew collection
      m_inDoubtQTrackNums = new IndexedList();

      IndexedList empty = new IndexedList();
    }

    // Walk off the stored list obtained above
    Enumeration enu = inDoubtList.elements();
    while (enu.hasMoreElements())
    {
      long tracking = ((Long) enu.nextElement()).longValue();

      IMgram m = AgentRegistrar.getAgentRegistrar().getQueueMsgSaver().retrieveMgram(tracking);

      if(m == null)
      {
        // this shouldn't happen but lets be safe
        if (DEBUG) debug("Restoring inDoubt messages to queue: No mgram in db for tracking " + tracking);
      }
      else
      {
        // Dead-message this mgram from the routing queue to
        // the dead-msg queue.
        AgentRegistrar.getAgentRegistrar().getQueueProc().processUndelivered(m,
                                                                             6,
                                                                             true);
      }

    } //end-while

    if (DEBUG)
    {
      debug("Moved " + count + " in-doubt messages to dead message queue");
    }

  } //end-expireInDoubt()

  /**
   * Removes an acknowledged message from the in-doubt list and marks its
   * tracker as acknowledged.
   */
  void inDoubtQMsgAcknowledged(long tracking)
  {
    Object obj;
    synchronized (m_tableSyncObj)
    {
      if (DEBUG) debug("Received ack for " + tracking);

      obj = m_inDoubtQTrackNums.remove(tracking);

      if(obj != null)
      {
        if (DEBUG) debug("Message " + tracking + " foung in in-doubt list");

        AgentRegistrar.getAgentRegistrar().getQMsgStateMgr().removeInDoubtMsg(tracking);

      }
    }

    if(obj != null )
    {
      AgentQueueMsgTracker tracker = null;

      tracker = AgentQueueMsgTracker.getTracker(tracking);

      if(tracker != null) tracker.acknowledged(null, false);
    }


  } //end inDoubtQMsgAcknowledged()

  /**
   * Number of xonce Q messages received from the remote broker whose acks
   * are not yet confirmed.
   */
  int getNumXOnceQMsgs()
  {
    synchronized (m_tableSyncObj)
    {
      return m_rcvdXOnceQTrackNums.size();
    }
  }


  /**
   * Fetch the tracking numbers of the xonce Q messages we received
   * from this remote broker whose acks are not yet confirmed.
   */
  Enumeration getXOnceQMsgTrackNums()
  {
    synchronized (m_tableSyncObj)
    {
      // The enumeration is created under the lock but read after it is released, so concurrent
      // changes to the table may affect it.
      return m_rcvdXOnceQTrackNums.keys();
    }
  }

  /**
   * Here, we have the Q ack confirmed to the remote broker.  Every
   * received message tracker is marked as done, exchange events are
   * logged, and the tables are cleared.
   */
  void allXOnceQAcksDone()
  {
    GuarQAckXchgEvt queueXchgEvt = new GuarQAckXchgEvt();
    GuarAckXchgEvt pubsubXchgEvt = new GuarAckXchgEvt();
    
    GuarQAckXchgEvt replOnlyQueueXchgEvt = new GuarQAckXchgEvt();
    GuarAckXchgEvt replOnlyPubsubXchgEvt = new GuarAckXchgEvt();

    int queueCt = 0;
    int pubsubCt = 0;
    
    int replOnlyQueueCt = 0;
    int replOnlyPubsubCt = 0;

    // Each tracker is marked done, and the counts are split by type and replicate-only. Both
    // tables are then cleared, so acks still outstanding for these messages later return true
    // without an event.
    synchronized (m_tableSyncObj)
    {
      Enumeration enu = m_rcvdXOnceQTrackNums.elements();

      while (enu.hasMoreElements())
      {
        IMsgTracker msgTracker = (IMsgTracker)enu.nextElement();
        switch(msgTracker.getType())
        {
          case 0:
          {
	    if(msgTracker.isReplicateOnly())
	    {
	      ++replOnlyQueueCt;
              replOnlyQueueXchgEvt.addTracking(msgTracker.getTracking());
            }
	    else
	    {
              ++queueCt;
              queueXchgEvt.addTracking(msgTracker.getTracking());
            }
            break;
          }

          case 1:
          case 2:
          {
	    if(msgTracker.isReplicateOnly())
	    {
	      ++replOnlyPubsubCt;
              replOnlyPubsubXchgEvt.addTracking(msgTracker.getTracking());
            }
	    else
	    {
              ++pubsubCt;
              pubsubXchgEvt.addTracking(msgTracker.getTracking());
            }
            break;
          }
          
        }

        msgTracker.guarAckDone();      
        
      } //end-while

      m_rcvdXOnceQTrackNums.clear();
      m_guarQAcks.clear();
    }

    // Only non-empty events are logged; each of the four groups gets its own event with its
    // replicate-only flag.
    if(queueCt > 0)
    {
      queueXchgEvt.setReplicateOnly(false);
      m_logMgr.addEvent(queueXchgEvt, false);
    }
    
    if(replOnlyQueueCt > 0)
    {
      replOnlyQueueXchgEvt.setReplicateOnly(true);
      m_logMgr.addEvent(replOnlyQueueXchgEvt, false);
    }


    if(pubsubCt > 0)
    {
      pubsubXchgEvt.setReplicateOnly(false);
      m_logMgr.addEvent(pubsubXchgEvt, false);
    }
    
    if(replOnlyPubsubCt > 0)
    {
      replOnlyPubsubXchgEvt.setReplicateOnly(true);
      m_logMgr.addEvent(replOnlyPubsubXchgEvt, false);
    }

    if ((debugFlags & 0x40) > 0) 
    {
      debug("Acks confirmed for " + (queueCt + pubsubCt + replOnlyQueueCt + replOnlyPubsubCt)  + " messages");
    }

  } //end allXOnceQAcksDone()

  /**
   * Runs once every in-doubt ack has arrived. Messages still in doubt are assumed undelivered:
   * their receiver is reset, a reenqueue event is logged, and after it is flushed they are
   * rerouted. Rerouting happens only after the flush, so a crash cannot leave a message both
   * rerouted and recorded as in doubt.
   */
  void allInDoubtQAcksReceived()
                                throws InterruptedException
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
        ++count;

        long tracking = ((Long) enu.nextElement()).longValue();

        AgentRegistrar.getAgentRegistrar().getQMsgStateMgr().removeInDoubtMsg(tracking);

        AgentQueueMsgTracker tracker = null;
        tracker = AgentQueueMsgTracker.getTracker(tracking);
	if(tracker != null && tracker.isReplicateOnly())
	{
          replOnlyEvt.addTracking(tracking);
        }
	else
	{
          evt.addTracking(tracking);
        }
        if(tracker != null) tracker.setReceiverId(0);        
       else
       {
         if (DEBUG) debug("Tracker for " + tracking + " not found");
       }

      } //end-while

      if (count == 0)
      {if ((debugFlags & 0x40) > 0) debug("Restored " + count + " recovered in-doubt messages to routing queue");

      // Flushes the log even when nothing was restored, so earlier events from the exchange reach
      // storage.
      AgentRegistrar.getAgentRegistrar().getLogManager().flush();

        return;
      }

      inDoubtList = m_inDoubtQTrackNums;

      m_inDoubtQTrackNums = new IndexedList();
    }
    
    // Only the non-replicate-only event is waited on; the replicate-only event is added unflushed.
    m_logMgr.addEvent(replOnlyEvt, false);

    m_logMgr.addEvent(evt, true);

    // wait until the event is flushed
    m_logMgr.waitForFlush(evt);

    // Walk off the stored list obtained above
    IndexedList mgrams = new IndexedList();

    // Pull out the mgram from database; skip messages not found.
    Enumeration enu = inDoubtList.elements();
    while (enu.hasMoreElements())
    {
      long tracking = ((Long) enu.nextElement()).longValue();

      IMgram m = AgentRegistrar.getAgentRegistrar().getQueueMsgSaver().retrieveMgram(tracking);

      if(m == null)
      {
        if (DEBUG) debug("Restoring inDoubt messages to queue: No mgram in db for tracking " + tracking);
      }
      else
      {
        // Messages missing from the store are skipped, and keying by tracking number prevents
        // duplicates.
        mgrams.appendNoDup(tracking, m);
      }
    } //end-while

    RemoteBrokerHelper rbh = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();
    if (DEBUG) debug(this + "Restoring: " + mgrams.count() + " to pending queue.");
    rbh.rerouteUnacknowledged( mgrams.elements(), false);

    if ((debugFlags & 0x40) > 0) debug("Restored " + count + " recovered in-doubt messages to routing queue");
    
  } //end allInDoubtQAcksReceived()

  IClientContext getCC()
  {
     return  m_cc;
  }

  public String toString()
  {
     return  "RemoteBroker(NODE:" + m_node + ",BROKER:" + m_brokerName + ",URL:" + m_directUrl + ",CID:" + m_cid;
  }
}
