package com.bradetec.net.http;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.pcs.AbstractCipherSuite;

import java.util.Hashtable;

import progress.message.broker.AgentQueueMsgTracker;
import progress.message.broker.AgentQueueProcessor;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerSearchResults;
import progress.message.broker.Config;
import progress.message.broker.IAgentQueue;
import progress.message.broker.QueueMsgAckedEvt;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.DebugState;
import progress.message.util.IndexedList;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Connection;
import progress.message.zclient.DebugObject;
import progress.message.zclient.ESecurityInvalidLogistics;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.Message;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;

/**
 * Base class for the HTTP protocol handlers.  Provides shared generation of
 * message, tracking and application ids, and helpers for acking messages,
 * routing them to the dead message queue and restoring them to a queue.
 **/

public abstract class HttpBaseHandler extends DebugObject {

  /** lock object **/
  private static Object s_mutex_appId   = new Object();
  private static Object s_mutex_trackingId   = new Object();
  private static Object s_mutex_messageId   = new Object();
  private static final int MAX_LOCALID = 0xffff;

  private static String s_appID = null;

  // general util
  protected static IMessageProtection s_mp = null;

  private static long s_brokerID = -1;
  private static long s_connectionID = -1;
  private static long s_lastLocalID  = -1;

  private static long s_appIDCounter = 1;
  private static long s_tracking = 1;

  protected HttpConfigInfo m_config = null;

  /**
   * Constructor for this class.
   *
   * @param config passed from HttpProtocolHandler to this object
   **/


  public HttpBaseHandler(HttpConfigInfo config)
  {

    super(( DebugState.GLOBAL_DEBUG_ON ) ? "HttpConfigInfo " + config.toString() : null );

    m_config = config;

    /*
     * Obtain a connection ID from the broker for message ID generation.
     */
    if( s_lastLocalID == -1 ){
      getNewConnectionID();
    }

    /*
     * Message protection instance shared by all handlers.
     */
    if( s_mp == null ) {
      try {
        s_mp = com.bradetec.security.pcs.AbstractCipherSuite.getNewMessageProtectionInstance();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }


  protected long getBrokerID() {
    return s_brokerID;
  }

  /**
   * The Mgram Id for an HTTP mgram is created by taking
   * the lower 32 bits of the HTTP Connection ID and shifting them 16 bits
   * to the left.  The local ID is then 'or'd into the 16 lo bits of the long.
   * The local ID represents a given message received by this Broker from the
   * specified HTTP Connection ID.  When the local ID exceeds 0xffff a new
   * HTTP Connection ID is obtained and the local ID resets to 0.
   */
  protected  long getNextMessageID() {
    synchronized (s_mutex_messageId) {
      // The first ID produced after a new connection ID is 1, not 0, because getNewConnectionID
      // sets the counter to 0 and it is incremented first.
      s_lastLocalID += 1;
      // Past 0xffff the local ID would spill into the connection bits. A fresh connection ID is
      // fetched instead, which resets the local ID to 0, and this runs inside the lock, so no two
      // callers can get the same ID.
      if( s_lastLocalID > MAX_LOCALID ) {
        getNewConnectionID();
      }
      // The connection ID's low 32 bits occupy bits 16-47 and the local ID fills bits 0-15, so
      // connection 0x12 and local ID 0x34 give 0x120034. Local IDs stay within 0..0xffff, so the
      // two fields never overlap.
      return ( ((s_connectionID & 0xFFFFFFFFL) << 16) |
                     (s_lastLocalID & ((long) 0xFFFFFFFF)) );
    }
  }

  protected void getNewConnectionID() {


    /*
     * The admin subject the connection ID request is sent to.
     */
    String destination = null;

    Connection conn =
      AgentRegistrar.getAgentRegistrar().getAdminConnection();
    destination =
      SessionConfig.getAdminPrefix( conn.getEffectiveUid(), conn.getApplicationId());

    destination =  destination + ".getConnectionID";

    try {
      /*
       * The request message sent to the broker.
       */
      Message req = new Message(destination);


      /*
       * Send the request and keep the returned envelope to access the reply.
       */
      Envelope envelope = conn.getDefaultSession().requestEnvelope(req);

      /*
       * The reply message, to be read to obtain the broker and connection IDs.
       */
      Message reply;

      reply = envelope.getMessage();

      // The reply carries two longs in a fixed order: broker ID first, then connection ID.
      s_brokerID = reply.readLong();
      s_connectionID = reply.readLong();
      // The counter is reset only after both IDs have been read, so a failed request leaves it at
      // its previous value. A later call to getNextMessageID then moves past 0xffff again and
      // retries the request.
      s_lastLocalID = 0;

    } catch (Exception e) {
      e.printStackTrace();
      throw new IllegalStateException("Unable to obtain a connection ID from the broker", e);
    }
  }

  protected long getNextTrackingId(){
    synchronized( s_mutex_trackingId ) {
       // Returns the current value, then increments it, so the first tracking ID is 1.
       return s_tracking++;
    }
  }

  protected static String getAppIdPrefix() {
    return "$http$";
  }

  public static String getNextAppId() {
    synchronized(s_mutex_appId) {
      // IDs look like "$http$1", "$http$2", and so on. The counter is process-wide, so IDs stay
      // unique across handlers.
      return getAppIdPrefix() + String.valueOf(s_appIDCounter++);
    }
  }

  /**
   * Synchronizes the given <code>envelope</code>, securing its mgram with
   * <code>mp</code> and setting its security attribute when QoP security
   * is enabled in the given <code>csc</code>.
   * @param csc ClientSecurityContext of the client
   * @param envelope to sign
   * @param mp message protection
   */
  protected void sync(ClientSecurityContext csc, Envelope envelope, IMessageProtection mp) {
      IMgram mgram = envelope.getMgram();

      // With QoP on, the mgram is marked secure with a zero attribute before the envelope is
      // synced. The real attribute is set after syncing, once the subject's protection is known.
      if (csc.isQopSecurityEnabled()) {
        mgram.setMgramSecure(mp);
        mgram.setSecurityAttribute((byte)0);
      }

      envelope.syncEnvelopeData();
      mgram.sync();

      if (csc.isQopSecurityEnabled()) {
        BrokerSearchResults bsr = new BrokerSearchResults();
        AgentRegistrar.getAgentRegistrar().m_regSub.get(mgram.getSubject(), bsr);
        //BrokerSearchResults::m_qop holds the subject's public attribute.
        byte location = 2;
        // Queue subjects and mgrams bound for a remote routing node use location 4. All other
        // subjects use location 2.
        if (mgram.getSubject().isQueue() ||
            mgram.forRemoteNode(progress.message.broker.Config.ROUTING_NODE_NAME)) {
            location = 4;
        }
        byte publicAttr = (byte)(bsr.m_qop.getProtection());
        try {
            byte privateAttr = SecurityLogic.AttribsFromPublic(location, publicAttr);
            mgram.setSecurityAttribute(privateAttr);
        }
        catch (ESecurityInvalidLogistics e) {
            String message = "Reverting to using the subject's public attribute as the mgram's security attribute";
            BrokerComponent.getComponentContext().logMessage(message, 2);
            mgram.setSecurityAttribute(publicAttr);
        }
      }
  }

  /**
   * Ack a message to remove it from the broker's store.  This should be
   * called when it is known that a message was successfully delivered.
   *
   * @param mgram IMgram
   **/

  public void ack(IMgram mgram) {
    IMgram ack = MgramFactory.getMgramFactory().buildAck(0, (short)0, 0);
    ack.getBrokerHandle().setAckNoReply(true);

    AgentQueueMsgTracker tracker =
      AgentQueueMsgTracker.getTracker(mgram.getGuarenteedTrackingNum());
    // When the message is still tracked in the queue, the ack goes through the tracker. Otherwise
    // it is deleted from the saver directly, and for a persistent message a log event records the
    // ack.
    if (tracker != null) {
      tracker.acknowledged(ack, true /*callerStillInSend*/);
    } else {
      boolean deleteSuccess =  AgentRegistrar.getAgentRegistrar().getQueueMsgSaver()
                                .deleteMsg(mgram.getGuarenteedTrackingNum(), mgram.isJMSPersistent());
      if (mgram.isJMSPersistent()){
        QueueMsgAckedEvt evt = new QueueMsgAckedEvt(mgram.getGuarenteedTrackingNum(), ack, deleteSuccess);
        AgentRegistrar.getAgentRegistrar().getLogManager().addEvent( evt, true );
      }
    }
  }


  /**
   * Route a message to the Dead Message Queue (DMQ).
   *
   * @param m message to post to the DMQ.
   * @param dmqReasonCode a pre-defined constant describing the dead message condition
   * @param explanationText additional, textual information describing the dead message condition
   * @throws InterruptedException if thread is interrupted.
   */
  public void dmq(IMgram m, int dmqReasonCode, String explanationText) throws InterruptedException {
    Hashtable props = null;
    // The explanation property is added only when text is given. Otherwise null properties are
    // passed on.
    if (explanationText != null){
      props = new Hashtable();
      props.put("JMS_SonicMQ_undeliveredExplanationText", explanationText);
    }
    AgentRegistrar.getAgentRegistrar().getQueueProc().processUndelivered(
      m, dmqReasonCode, true, props);
  }

  /**
   * Route a message to the Dead Message Queue (DMQ).  If unable to route the message
   * quietly swallow the exception.
   *
   * @see #dmq
   * @param m message to post to the DMQ.
   */
  public void dmqNoException(IMgram m, int dmqReasonCode, String explanationText) {
    try {
      dmq(m, dmqReasonCode, explanationText);
    } catch (InterruptedException ie) {
      // ignored
        }
  }

  /**
   * Returns the bundle entry for the given key.
   */
  public String getPrBundleMsg(String str) {
    return prAccessor.getString(str);
  }

  public void restore(IMgram m, String dest) {
    AgentQueueProcessor aqp = AgentRegistrar.getAgentRegistrar().getQueueProc();
    IAgentQueue aq = aqp.getAgentQueue(dest);
    // Unknown destination queues are ignored, and the message is left as it is.
    if (aq == null)
      return;

    IndexedList list = new IndexedList();
    // Restoring uses a single-entry list keyed by the message's tracking number.
    list.appendNoDup(m.getGuarenteedTrackingNum(), m);
    aq.restore(list, true, true);
  }

  public HttpConfigInfo getConfigInfo() {return m_config;}
}
