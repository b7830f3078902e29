package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.client.Credentials;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.gr.RouterManager;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;

/**
 * A client connection to another broker that is converted into an
 * interbroker connection.
 */

final class CollectiveConnect extends Connection
{
  private static Interbroker s_ib = Interbroker.getInterbroker();

  /**
   * Creates a connection used to establish an interbroker connection
   * to the given neighbor.
   */
  CollectiveConnect(Neighbor n) throws EGeneralException
  {
    super("Broker connect",
        new Credentials(Config.BROKER_UID, Config.BROKER_PWD),
        new TempMessageHandler(n.getName()));
    m_neighbor = n;
    Hashtable properties = new Hashtable();
    Config.getConnectionProperties(properties);
    setProperties(properties);
    super.setSocketConnectTimeout(Config.CLUSTER_CONNECT_TIMEOUT);
    super.setConnectTimeout(Config.CLUSTER_CONNECT_TIMEOUT);
  }

  public String toString()
  {
    return "CollectiveConnect "+m_neighbor;
  }

  /**
   * Asks the listener to stop and waits until it has. m_mark is 1 while the pause is pending, 2
   * once paused and -1 once the connection has dropped.
   */
  void pauseListener(long token)
    throws ENotConnected, InterruptedException
  {
    if(InterbrokerConfig.DEBUG)
      debug("Pause Listening...");
    IMgram request = null;
    if(InterbrokerConfig.DEBUG)
      debug("Token is " + token);
    request = MgramFactory.getMgramFactory().buildIBConvertMgram(token, getChannel());
    if(InterbrokerConfig.DEBUG)
      debug("Length of request is " + request.networkLength());
    synchronized(this)
    {
      // A dropped connection has set -1 and must not be flipped back to 1, or the wait below would
      // never end.
      if(m_mark == -1)
        throw new ENotConnected();
      m_mark = 1; // tell the listener to die
      notifyAll();
    }
    // The convert mgram is sent outside the lock so the listener can reach pauseIfMark meanwhile.
    getSender().send(request);
    if(InterbrokerConfig.DEBUG) debug("Sent ib_convert mgram");
    synchronized(this)
    {
      // wait for the listener to exit
      while(m_mark == 1)
        wait();
      // Leaving the loop with -1 instead of 2 means the connection died while pausing.
      if(m_mark == -1)
        throw new ENotConnected();
    }
    if(InterbrokerConfig.DEBUG) debug("Listening should be paused.");
  }

  /**
   * Exit the thread if it has been paused by the setting of the mark byte.<p>
   * Check the mark byte and if it is 1 (pause requested)
   * then set it to 2 (paused), let all other threads know (by
   * broadcasting a notifyAll()), and terminate this thread.
   */
  protected void pauseIfMark()
  {
    synchronized(this)
    {
      if(m_mark != 1)
        return;
      if(InterbrokerConfig.DEBUG) debug("Notice to pause the listener");
      m_mark = 2;
      if(InterbrokerConfig.DEBUG) debug("...listener paused");
      notifyAll();
    }
    // The listener thread ends itself here so that it no longer reads from the socket the
    // interbroker connection takes over.
    Thread.currentThread().stop(); // die NOW.
  }

  /**
   * Sets -1 and wakes any waiter in pauseListener so it raises ENotConnected instead of blocking
   * forever.
   */
  protected synchronized void connDroppedIBHook()
  {
    if(InterbrokerConfig.DEBUG) debug("connection dropped, setting m_mark to -1");
    if ( m_gax != null)
      m_gax.notifyConnDropped();
    m_mark = -1;
    notifyAll();
  }

  /**
   * Connect to the specified host and port and establish an interbroker
   * session. Returns TRUE if session established, FALSE if denied
   * for some reason or other. Raises various exceptions if something
   * has gone wrong.
   */
  boolean convertToCollective( String hostPort, int timeout
    , boolean secondaryAcceptor)
  throws EGeneralException
  {
    AgentRegistrar reg = s_ib.getAgentRegistrar();
    Message msg;
    long token = 0;

    try
    {
      connect(hostPort);
      if(InterbrokerConfig.DEBUG)
        BrokerComponent.getComponentContext().logMessage("Connected to " + hostPort, 3);
      Label local = new Label();
      // A route limit of 1 keeps the request at the directly connected broker.
      local.setRouteLimit(1);
      msg = new Message(InterbrokerConfig.addPrefix("CONVERT"));
      msg.write((byte) 1);
      // A broker that is not replicated counts as primary.
      boolean primaryBroker = !Config.REPLICATED || Config.PRIMARY;
      msg.writeBoolean(primaryBroker);
      msg.writeBoolean( secondaryAcceptor);
      msg = getDefaultSession().request(new Envelope(msg, local), timeout);
      if(InterbrokerConfig.DEBUG)
        BrokerComponent.getComponentContext().logMessage("Received reply from " + m_neighbor, 3);
      try
      {
         token = msg.readLong();
         m_neighbor.setToken(token);
      }
      catch (EOFException e)
      {
        if(InterbrokerConfig.DEBUG)
          BrokerComponent.getComponentContext().logMessage("Broker rejected interbroker request: " +
                            m_neighbor, 2);

        cleanUp();
        return false;
      }
      catch (IOException e)
      {
        if(InterbrokerConfig.DEBUG)
          BrokerComponent.getComponentContext().logMessage("Error reading convert reply from " +
                             m_neighbor + ": " + e.getMessage(), e, 2);
        BrokerComponent.getComponentContext().logMessage(e, 2);
        cleanUp();
        return false;
      }
      if(InterbrokerConfig.DEBUG)
        BrokerComponent.getComponentContext().logMessage("Token extracted: " +
                           token, 3);
      m_gax = new GuarAckExchanger(getDefaultSession(), reg.getId(),
        m_neighbor.getID(), token, true);
      m_gax.doExchange();

      pauseListener(token);
      if(InterbrokerConfig.DEBUG)
        BrokerComponent.getComponentContext().logMessage("Listener paused", 3);
    }
    catch(EGeneralException e)
    {
      cleanUp();
      throw e;
    }
    catch(InterruptedException e)
    {
      cleanUp();
      throw new EInterrupted();
    }
    catch(Exception e)
    {
      cleanUp();
      BrokerComponent.getComponentContext().logMessage(e, 2);
      return false;
    }

    /*
      At this point, the token has been recovered, and the guaranteed
      queue ack exchange has been performed.  The listener thread has
      been frozen.  Now build an Interbroker connection.
    */

    ClientSecurityContext csc = null;
    AgentConnection new_con = null;
    try
    {
       // new InterbrokerConnection of the right version
      new_con = new InterbrokerConnection(getSocket(), m_neighbor);
      ((InterbrokerListener)new_con.getAgentListener()).setClientSessionVer(getBrokerSessionVer());
      new_con.setPartnerProductVersion( getPartnerProductVersion());

      // the old connection is no more, long live the connection!
      getClientSender().kill(true, getChannel(), false);
      // The security context is cloned so that changing uid and principal leaves this connection's
      // own context untouched.
      csc = (ClientSecurityContext)getSecurityContext().clone();
      String uid = m_neighbor.getName();
      csc.setUidAppid(uid, "Broker");

      // check for a principal matching this user
      if(Config.ENABLE_SECURITY)
      {
        csc.setPrincipal(reg.getSecurityBean().getUser(uid));
        if(csc.getPrincipal() == null)
        {
          /* there needs to be a principal in the database matching this
           * principal
           */
          cleanUp();
          return false;
        }
      }
      new_con.connectSuccess(getChannel(), csc, csc.getClientId());
      new_con.getAgentListener().setCommonSecurityContext(csc);
      // With QOP security on, a neighbor without a session key is refused.
      if(Config.ENABLE_QOPSECURITY)
      {
        byte[] sessionKey = csc.getSessionKey();
        if(sessionKey == null)
        {
          if(DEBUG)
            BrokerComponent.getComponentContext().logMessage("Neighbor " + hostPort + " does not have security enabled.", 3);
          cleanUp();
          return false;
        }
        new_con.getAgentSender().initMessageProtection(sessionKey);
      }
    }
    catch(IOException e)
    {
      BrokerComponent.getComponentContext().logMessage(e, 2);
      // the socket probably isn't open...this interbroker
      // connection probably won't succeed
      cleanUp();
      return false;
    }
    // Setting state 1 before cleanUp marks this as a real neighbor.
    m_state = 1; // say that this is now a *real* neighbor
    cleanUp(); // kill this connection, we're done.

    // Now we can spawn the new thread

    long id = m_neighbor.getID();
    if(InterbrokerConfig.DEBUG) BrokerComponent.getComponentContext().logMessage("Creating " +
      new_con.getListener() + " in thread " + Thread.currentThread() + " for " + m_neighbor,
      3);

    // cc stays null until the registrar hands out the client, and ensureConnectionClosed looks it
    // up when it is null.
    IClientContext cc = null;

    try
    {
      reg.connect(id, new_con, true);
    }
    catch(EGeneralException e)
    {
      ensureConnectionClosed(reg, id, new_con, cc);
      throw new EInterrupted();
    }
    catch(InterruptedException e)
    {
      ensureConnectionClosed(reg, id, new_con, cc);
      throw new EInterrupted();
    }

    m_activated = true;     // turn on state...
    s_ib.activate(id);   // connection to neighbor now active.
    reg.postConnect(id, getChannel());

    try
    {
      cc = reg.getClient(id);
      cc.startDelivery(null);
    }
    catch(EClientNotRegistered e)
    {
      new_con.close();
      throw new ENotConnected();
    }

    /* Start Routing Forwarder before AgentListener */
    RouterManager rm = reg.getRouterManager();
    rm.getRouteForwarder().onNewConnection(m_neighbor, false);
    reg.getGSManager().onNewConnection(m_neighbor, false);
    reg.getClusteredQueueManager().onNewConnection(m_neighbor);

    //NOW START DELIVERING !!!
    if(InterbrokerConfig.DEBUG) BrokerComponent.getComponentContext().logMessage("Starting " + new_con.getListener() + " for " + m_neighbor, 3);

    boolean connectFailure = false;

    if(new_con.getListener().startIfNotStartedOrShutdown())
    {
      if(DEBUG) debug("Started Listener");
      try
      {
        // Without reaching the main loop, the connection is torn down and the caller gets
        // ENotConnected.
        if(!new_con.getAgentListener().waitForMainLoop())
        {
          if(DEBUG) debug("Failed to reach main loop");
          connectFailure = true;
        }
      }
      catch(InterruptedException e)
      {
        if(DEBUG) debug("Interrupted to reach main loop");
        connectFailure = true;
      }
    }
    else
    {
      if(DEBUG) debug("Failed to start listener");
      connectFailure = true;
    }
    if(connectFailure)
    {
      if(InterbrokerConfig.DEBUG)
        BrokerComponent.getComponentContext().logMessage(
          new EAssertFailure("Interbroker Listener thread didn't start"),
          2);
      ensureConnectionClosed(reg, id, new_con, cc);
      throw new ENotConnected();
    }
    try
    {
      // CONVERT type 2 gives the peer this broker's id and role over the new interbroker session.
      // A failure here is logged, and only logged if the broker is not shutting down.
      msg = new Message(InterbrokerConfig.addPrefix("CONVERT"));
      if(InterbrokerConfig.DEBUG) BrokerComponent.getComponentContext().logMessage("  OOPS 1", 3);
      msg.write((byte) 2);
      msg.writeLong(reg.getId());
      boolean primaryBroker = !Config.REPLICATED || Config.PRIMARY;
      msg.writeBoolean(primaryBroker);
      msg.writeBoolean( secondaryAcceptor);
      if(InterbrokerConfig.DEBUG) BrokerComponent.getComponentContext().logMessage("  OOPS 2", 3);
      s_ib.getIBSession().publish(id, msg, 0, false);
      if(InterbrokerConfig.DEBUG) BrokerComponent.getComponentContext().logMessage("  OOPS 3", 3);
    }
    catch(ENetworkFailure enf)
    {
      if(Broker.isInShutdown() != true)
      {
        BrokerComponent.getComponentContext().logMessage(enf, 2);
      }
    }
    catch(EGeneralException e)
    {
      BrokerComponent.getComponentContext().logMessage(e, 2);
    }

    if(InterbrokerConfig.DEBUG) BrokerComponent.getComponentContext().logMessage("Connected!", 3);
    s_ib.connectEvent(m_neighbor, token);

    return true;
  }

  final boolean getActivated(){ return m_activated; }

  /**
   * See if the default or server version should be used
   */
  public byte selectSessionVer(byte defaultSessionVer,
                               byte ServerSessionVer )
  {
    return m_neighbor.selectSessionVer( defaultSessionVer, ServerSessionVer);
  }

  /**
   * Close the new connection and, if its client is still connected,
   * disconnect it from the registrar.
   */
  private static final void ensureConnectionClosed(AgentRegistrar reg, long id,
    AgentConnection new_con, IClientContext cc)
  {
    new_con.close();
    if(cc == null)
    {
      try
      {
        cc = reg.getClient(id);
      }
      catch(EClientNotRegistered e)
      {
        return;
      }
    }

    if(cc.isConnected()) reg.disconnect(id, false, true, new_con);
  }

  /**
   * -1 dropped, 1 pause requested, 2 paused, 0 otherwise.
   */
  private byte m_mark;         // how this thread ended
  private Neighbor m_neighbor; // how we identify ourselves

  /*
    State variables.
  */
  private boolean m_activated = false;
  private GuarAckExchanger m_gax = null;
}
