package progress.message.broker;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import progress.message.msg.IMgram;
import progress.message.util.DestinationInfo;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/*
The AgentQueueProcessor class processes messages sent to or owned by
queues on the agent.
*/

public class AgentQueueProcessor extends DebugObject implements IUndeliveredMessageProcessor, IStateListener,
        QueueTypeConstants {

  private AgentRegistrar m_agentReg;

  private LogManager m_logMgr;

  private QMsgStateMgr m_qMsgStateMgr;

  private ITempQueueDeleteListener m_tempQDeleteListener = null;

  private AgentRoutingQueue m_routingQ;

  private AgentDeadMessageQueue m_dmq;

  /**
   * This method implements the policy for preserving undelivered messages.  
   */
  public void processUndelivered(IMgram mgram, int reason, boolean delete, Hashtable dmqprops) throws InterruptedException {
    boolean preserve = getBooleanProperty(mgram, "JMS_SonicMQ_preserveUndelivered");
    boolean notify = getBooleanProperty(mgram, "JMS_SonicMQ_notifyUndelivered");

    // A discardable message is neither preserved nor notified, whatever its properties request.
    if (mgram.isDiscardable()) {
      preserve = false;
      notify = false;
    }

    if (mgram.isPubSub()) {
      // For pub-sub, reason 1 to a remote routing node and reason -1 both suppress preserving and
      // notifying. System subjects are only kept from being preserved.
      if ((reason == 1) && mgram.forRemoteNode(Config.ROUTING_NODE_NAME)) {
        // Internal consistency error: routing queue unexpectedly non-existent or inactive
        preserve = false;
        notify = false;
      } else if (reason == -1) {
        preserve = false;
        notify = false;
      } else if (SessionConfig.isSystemSubject(mgram.getSubject())) {
        // System messages are not preserved
        preserve = false;
      }
    }

    if (DEBUG) {
      debug("processUndelivered: " + getMessageID(mgram) + " " + formatReason(reason) + " Notify = " + notify + " Preserve = " + preserve);
    }
    DestinationInfo undelDestInfo = null;

    if (preserve) {
      undelDestInfo = preserveUndelivered(mgram, reason, delete, dmqprops); // private method
    } else if (delete && mgram.isGuarenteed()) {
      if (mgram.isJMSPersistent()) {
        if (checkDebugFlags(64) && mgram.isPubSub()) {
          debug("***AQP: processUndelivered for pubsubMsg " + mgram.getGuarenteedTrackingNum() + mgram.getSubject() + " looking for QueueTracker; m.isQueueMessage= " + mgram.isQueueMessage());
        }
        AgentQueueMsgTracker msgTracker = AgentQueueMsgTracker.getTracker(mgram.getGuarenteedTrackingNum());

        if (msgTracker != null) {
          msgTracker.acknowledged(null, false);

          if (checkDebugFlags(64) && mgram.isPubSub()) {
            debug("***AQP: processUndelivered for pubsubMsg " + mgram.getGuarenteedTrackingNum() + mgram.getSubject() + " found QueueTracker");
          }
        } else if (checkDebugFlags(64) && mgram.isPubSub()) {
          // The lookup result is unused and only feeds the debug trace. ETrackingNumNotFound is
          // swallowed.
          try {
            AgentGuarMsgTracker.getTracker(mgram.getGuarenteedTrackingNum());
            debug("***AQP: processUndelivered for pubsubMsg " + mgram.getGuarenteedTrackingNum() + mgram.getSubject() + " got GuarTracker");
          } catch (ETrackingNumNotFound error) {
          }
        }
      } else {
        m_agentReg.getQueueMsgSaver().deleteMsg(mgram.getBrokerHandle().getLocalQueueName(), mgram.getGuarenteedTrackingNum(), false);
      }
    }

    if (notify) {
      // undelivered notification wants the original destination, even if we preserved
      // the message in some other place.
      String destination = mgram.getSubject().getSubjectString();
      String routing = mgram.getRoutingHandle().getRouting();
      if (routing != null) {
        String qprefix = "$Q.";
        if (destination.startsWith(qprefix)) {
          // With routing nodeA, "$Q.orders" becomes "$Q.nodeA::orders" and "prices" becomes
          // "nodeA::prices".
          destination = qprefix + routing + "::" + destination.substring(qprefix.length());
        } else {
          destination = routing + "::" + destination;
        }
      }

      // inform undelivered destination info
      boolean preservedInQueue = false;
      // The single space is the name reported when the message was not preserved.
      String undelDestName = " ";
      if (preserve) {
        if (undelDestInfo != null) {
          preservedInQueue = undelDestInfo.isQueue();
          if (undelDestInfo.getRouting() != null) {
            undelDestName = undelDestInfo.getRouting() + "::" + undelDestInfo.getSubject();
          } else {
            undelDestName = undelDestInfo.getSubject();
          }
        } else {
          preservedInQueue = true;
          undelDestName = "SonicMQ.deadMessage";
        }
      }

      BrokerManagementNotificationsHelper.sendMessageUndeliveredNotification(Config.BROKER_NAME, getMessageID(mgram), destination, reason, preserve, preservedInQueue, undelDestName);
    }

    // The interceptor runs on every path, whether or not the message was preserved or notified.
    m_agentReg.getGSManager().processUndeliveredInterceptor(mgram, reason);
  }

  /**
   * This method tries to preserve an undelivered message. It returns the destination to which the message has been sent, or null
   * if the message was preserved in the Dead Message Queue.
   */
  private DestinationInfo preserveUndelivered(IMgram mgram, int reason, boolean delete, Hashtable dmqprops) throws InterruptedException {
    int origType = 0;
    int reasonAddedToDMQ = 0;
    DestinationInfo undelDestInfo = null;
    String undelDest = null;
    boolean previouslyUndelivered = false;

    // Clone mgram, so no changes affect caller.
    try {
      mgram = (IMgram) mgram.protectedClone();
    } catch (CloneNotSupportedException e) {
      // Default cloning is supported.
    }

    // get destination from original message
    // add undelivered reason code and timestamp
    // add dmqprops if not null
    ISidebandData sd = mgram.getSidebandData();
    Hashtable props = sd.getProperties();

    AMPScratchPad scratch = null;
    boolean undelDestIsQueue = true;
    boolean undelDestIsRemoteTopic = false;
    boolean useLocalDMQ = true;
    IAgentQueue undelQueue = null;

    try {
      undelDest = (String) props.get("JMS_SonicMQ_destinationUndelivered");
    } catch (ClassCastException e) {
    }

    // Check for valid undeliveredDest

    if (undelDest != null) {
      // A destination property on a message whose source did not flag an undelivered destination
      // is ignored, and reason 26 is recorded.
      if (!mgram.hasUndeliveredDestination()) {
        // Source of message does not specify DMQ property
        useLocalDMQ = true;
        reasonAddedToDMQ = 26;
      } else {
        useLocalDMQ = false;
      }
    }
    if (!useLocalDMQ) {
      undelDestInfo = new DestinationInfo(undelDest, Config.ROUTING_NODE_NAME);
      if (undelDestInfo.isQueue()) {
        if (undelDestInfo.getSubject().equals("SonicMQ.routingQueue")) {
          // Can't preserve to Routing queue
          useLocalDMQ = true;
          reasonAddedToDMQ = 25;
        } else if (undelDestInfo.getSubject().equals("SonicMQ.deadMessage")) {
          // A remote dead message queue is not allowed
          if ((undelDestInfo.getRouting() != null) && !undelDestInfo.getRouting().equals(Config.ROUTING_NODE_NAME)) {
            useLocalDMQ = true;
            reasonAddedToDMQ = 25;
          } else {
            // The local DMQ named explicitly is handled as the default
            useLocalDMQ = true;
            // Clearing undelDest here also means no JMS_SonicMQ_undeliveredReasonAddedToDMQ is
            // added at 366, because that property is only written when a requested destination was
            // not used.
            undelDest = null;
            undelDestInfo = null;
          }
        }
      }
      if (!useLocalDMQ) {
        // Check to see if the message is being recycled - i.e. was it
        // originally sent to the specified DMQ location?
        if (checkPreviouslyUndelivered(undelDestInfo, mgram, props, sd)) {
          previouslyUndelivered = true;
          useLocalDMQ = true;
          reasonAddedToDMQ = reason;
        }
      }

      if (!useLocalDMQ) {
        undelDestIsQueue = undelDestInfo.isQueue();
        if (undelDestInfo.getRouting() != null) {
          undelDestIsRemoteTopic = undelDestInfo.isRemoteTopic();

          // Only a non-empty routing that differs from this node is checked. A route with no entry
          // in the routing configuration keeps the redirection.
          if ((undelDestInfo.getRouting().length() > 0) && !undelDestInfo.getRouting().equals(Config.ROUTING_NODE_NAME)) {
            // DMQ is remote - check to ensure it is a sonic route
            RoutingConfiguration rc = m_agentReg.getRoutingConfig();
            RoutingConnectionInfo rci = rc.getRoutingConnection(undelDestInfo.getRouting());
            if (rci != null) {
              if (rci.getRouteType() != RoutingConnectionInfo.ROUTE_TYPE_SONIC) {
                useLocalDMQ = true;
                reasonAddedToDMQ = 25;
              }
            }
          }
        }
      }

    }

    // Reason, timestamp and copied dmqprops are written into the clone's properties only on a
    // first undelivery. Only dmqprops keys with the JMS_SonicMQ_ prefix and a non-null value are
    // copied.
    if (!previouslyUndelivered) {
      // add property "JMS_SonicMQ_undeliveredReasonCode"
      props.put("JMS_SonicMQ_undeliveredReasonCode", Integer.valueOf(reason));
      // add property "JMS_SonicMQ_undeliveredTimestamp"
      props.put("JMS_SonicMQ_undeliveredTimestamp", Long.valueOf((new Date()).getTime()));

      // add exception properties from dmq
      if (dmqprops != null) {
        Enumeration enu = dmqprops.keys();
        while (enu.hasMoreElements()) {
          String key = (String) enu.nextElement();
          if (key != null && key.startsWith("JMS_SonicMQ_")) {
            Object value = dmqprops.get(key);
            if (value != null)
              props.put(key, value);
          }
        }
      }
      sd.setProperties(props);
    }

    // origNewM keeps the pre-redirect message. newM may be replaced by a second clone for
    // redirection, and is reset to origNewM at 349 if that redirection falls back to the DMQ.
    java.lang.Object origNewM, newM = mgram;
    origNewM = newM;

    origType = mgram.getType();

    // Set the message as guaranteed if it is not persistent.

    if (!((IMgram) newM).isJMSPersistent() && !delete && !((IMgram) newM).isGuarenteed()) {
      // The mask keeps the low 48 bits of the sequence number, so 0x0001000000000005 becomes 0x5.
      long tracking = m_logMgr.allocSeqNo() & 0xffffffffffffL;
      ((IMgram) newM).setGuarenteed(tracking);
    }

    // Handle redirection to new destinations specified by DMQ
    if ((undelDestInfo != null) && !useLocalDMQ) {

      // Make copy of 'origNewM'
      try {
        newM = (IMgram) (((IMgram) origNewM).protectedClone());
      } catch (CloneNotSupportedException ex) {
      }

      ((IMgram) newM).setSubject(new Subject(undelDestInfo.getFullSubject()), 5);

      // Remove expiration time.  
      ((IMgram) newM).removeTTE();

      // Ensure proper timestamp - new subject new timestamp.
      ISidebandData newSd = ((IMgram) newM).getSidebandData();
      newSd.setTimestamp(System.currentTimeMillis());

      if (undelDestIsQueue) {
        if (checkDebugFlags(64) && origType == 2) {
          debug("*** origType = NORMAL_TYPE; newType = QUEUE_NORMAL_TYPE");
        }
        ((IMgram) newM).setType((byte) 12);
      } else {
        ((IMgram) newM).setType((byte) 2);
      }
      // Don't re-use local queue name from original message
      ((IMgram) newM).getBrokerHandle().setLocalQueueName(null);

      ((IMgram) newM).getRoutingHandle().setRouting(undelDestInfo.getRouting());

      if (!undelDestIsQueue && !undelDestIsRemoteTopic) {
        // Pub-sub redirection needs a scratch pad

        undelQueue = null;
        scratch = new AMPScratchPad();
        scratch.m_dmqOverride = true;
      } else {
        // The last argument is true for a remote topic, the only non-queue case that reaches this
        // call.
        undelQueue = resolveQueue(undelDestInfo.getISubject(), undelDestInfo.getRouting(), !undelDestIsQueue);
        // if no queue, fall back to the DMQ
        if (undelQueue == null) {
          useLocalDMQ = true;
          reasonAddedToDMQ = 22;
        }
        // if no space could be reserved, fall back to the DMQ
        else if (!checkUnblockedAndReserveSync((IMgram) newM, null, null, undelQueue, (undelQueue == m_routingQ), null)) {
          if (((IMgram) newM).getEnqueuedSize() > undelQueue.getMaxQueueSizeInBytes()) {
            reasonAddedToDMQ = 9;
          } else {
            reasonAddedToDMQ = 23;
          }
          useLocalDMQ = true;
        }
      }

      if (!useLocalDMQ) {
        if (!undelDestIsQueue && !undelDestIsRemoteTopic) {
          // Do the publish reservation phase, with no publisher.
          m_agentReg.getMsgProc().lookUpSubscribers((IMgram) newM, scratch, null);

          // If any queues, try to reserve queue space.
          if (scratch.m_ptpClients.m_count > 0) {
            if (!reserveQSpace((IMgram) newM, null, scratch.m_ptpClients)) {
              useLocalDMQ = true;
            }
          }

          // Look for topic flow control on subscribers.
          if (m_agentReg.getMsgProc().checkTopicFlowControlForUndelivered((IMgram) newM, scratch.m_guarClients) || m_agentReg.getMsgProc().checkTopicFlowControlForUndelivered((IMgram) newM, scratch.m_relClients)) {
            useLocalDMQ = true;

            // Undo the queue space reserved for the queue subscribers
            if (scratch.m_ptpClients.m_count > 0) {
              // The release is one enqueued size per queue subscriber. For example, 3 subscribers
              // and a 1000-byte message release 3000 bytes.
              m_routingQ.unreserve(scratch.m_ptpClients.m_count * ((IMgram) newM).getEnqueuedSize());
            }
          }

          if (useLocalDMQ) {
            reasonAddedToDMQ = 24;
            // This runs for both the queue-space failure and the flow-control failure, so nothing
            // stays dispatched before the DMQ path takes over.
            scratch.undoPubDispatch();
          }
        }
      }
      else {
        newM = origNewM; // Revert to the mgram as it was before redirection
      }
    }

    // Every path that does not redirect ends here. m_dmq may be null, which is handled at 418.
    if (undelDestInfo == null || useLocalDMQ) {

      // Use the DMQ.
      undelDestIsQueue = true;
      undelDestIsRemoteTopic = false;
      undelQueue = m_dmq;
    }

    ISidebandData newSd = ((IMgram) newM).getSidebandData();
    Hashtable newProps = newSd.getProperties();

    boolean setProperties = false;

    if ((undelDest != null) && useLocalDMQ) {
      setProperties = true; //The actual undelDest was not used.
      newProps.put("JMS_SonicMQ_undeliveredReasonAddedToDMQ", Integer.valueOf(reasonAddedToDMQ));
    }
    if (!previouslyUndelivered) {
      setProperties = true;
      newProps.put("JMS_SonicMQ_undeliveredBrokerName", Config.BROKER_NAME);

      // Add undeliveredNodeName property
      newProps.put("JMS_SonicMQ_undeliveredNodeName", Config.ROUTING_NODE_NAME);

      // Add original expiration and timestamp
      if (((IMgram) origNewM).isTTE()) {
        newProps.put("JMS_SonicMQ_undeliveredOriginalJMSExpiration", Long.valueOf(((IMgram) origNewM).getTTE()));
      } else {
        // new TTE is zero - ie, never expires
        newProps.put("JMS_SonicMQ_undeliveredOriginalJMSExpiration", Long.valueOf(0));
      }
      // sd belongs to the pre-redirect clone, so this records the timestamp from before 281 reset
      // the redirect copy's timestamp.
      newProps.put("JMS_SonicMQ_undeliveredOriginalJMSTimestamp", Long.valueOf(sd.getTimestamp()));

      // Add original dest
      String origDest = ((IMgram) origNewM).getSubject().getJMSName();
      if (origDest == null)
        origDest = ""; // some messages have no destination
      String routingNode = ((IMgram) origNewM).getRouting();
      if (routingNode != null)
        origDest = routingNode + "::" + origDest;
      if (((IMgram) origNewM).isPTP()) // Add prefix for queue
        origDest = "$Q." + origDest;
      newProps.put("JMS_SonicMQ_undeliveredOriginalJMSDestination", origDest);
    }
    if (setProperties) {
      // must set properties in the SBD (can't use newProps alone)
      newSd.setProperties(newProps);
    }

    ((IMgram) newM).getBrokerHandle().setFromDB(false);

    if (((IMgram) newM).getRoutingHandle().isGSAPublication()) {
      ((IMgram) newM).getRoutingHandle().setGSAPublication(false);
    }

    // Now, dispatch the message

    if (!undelDestIsQueue && !undelDestIsRemoteTopic) {
      if (checkDebugFlags(64) && origType == 2) {
        debug("*** origType = NORMAL_TYPE; calling deliverNonBatchedMgram ");
      }
      m_agentReg.getMsgProc().deliverNonBatchedMgram((IMgram) newM, scratch, null);
    } else {
      // If the default DMQ is explicitly named but it doesn't
      // exist, then we'll get a null queue
      if (undelQueue == m_dmq && m_dmq == null) {
        BrokerComponent.getComponentContext().logMessage("Warning: Could not preserve message " + getMessageID(mgram) + ". Dead message queue does not exist.", 2);
      } else {
        if (checkDebugFlags(64) && origType == 2) {
          debug("*** origType = NORMAL_TYPE; calling moveMsg");
        }
        m_qMsgStateMgr.moveMsg((IMgram) newM, true, undelQueue.getQueueName(), delete, (undelQueue.getQueueType() == 1));
        // The default DMQ is counted for capacity - so
        // reserve space to reflect it's in-memory acquisition
        if (undelQueue == m_dmq) {
          // The reservation is made after moveMsg and only for the default DMQ, which is counted
          // against capacity.
          m_dmq.reserve((IMgram) newM);
        }
        handlePutMgramInternal((IMgram) newM, null, null, undelQueue, false, (undelQueue == m_routingQ), true);
      }
    }

    // A null result tells processUndelivered that the message went to the local DMQ, and it
    // reports SonicMQ.deadMessage in the notification.
    return useLocalDMQ ? null : undelDestInfo;
  }

  private boolean checkPreviouslyUndelivered(DestinationInfo undelDestInfo, IMgram mgram, Hashtable props, ISidebandData sd) {

    // Return true IFF the routing node and the subject of the message
    // match the undelivered destination. If the original values are
    // found in the properties, they are restored in the mgram.

    String routing = mgram.getRoutingHandle().getRouting();
    String undelRouting = undelDestInfo.getRouting();
    // Routing on a GSA publication is ignored, so such a message is compared as if it were on this
    // node.
    if (mgram.isPubSub() && (routing != null) && mgram.getRoutingHandle().isGSAPublication()) {
      routing = null;
    }
    // Null or empty routing on either side is normalised to this node before comparing, so "" and
    // the node's own name match.
    if (routing == null || routing.length() == 0) {
      routing = Config.ROUTING_NODE_NAME;
    }
    if (undelRouting == null || undelRouting.length() == 0) {
      undelRouting = Config.ROUTING_NODE_NAME;
    }

    if (routing.equals(undelRouting) && mgram.getSubject().getSubjectString().equals(undelDestInfo.getFullSubject())) {

      long origExpiration = 0;
      long origTimestamp = 0;
      String origDest = null;
      boolean origValuesFound = true;

      // Check for the properties. Noting if one is missing.
      // Load mgram with the original values from the headers.
      try {
        //use NullPointerException to indecate not undelivered before
        origExpiration = ((Long) props.get("JMS_SonicMQ_undeliveredOriginalJMSExpiration")).longValue();
        origTimestamp = ((Long) props.get("JMS_SonicMQ_undeliveredOriginalJMSTimestamp")).longValue();
        try {
          origDest = (String) props.get("JMS_SonicMQ_undeliveredOriginalJMSDestination");
        } catch (ClassCastException e) {
        }
      } catch (NullPointerException e) {
        // can't use origExpiration / origTimestamp
        origValuesFound = false;
      }
      if (origValuesFound) {
        mgram.setTTE(origExpiration);
        sd.setTimestamp(origTimestamp);
        // origDest is null when the property is absent or not a String.
        DestinationInfo origDestInfo = new DestinationInfo(origDest, Config.ROUTING_NODE_NAME);

        mgram.getRoutingHandle().setRouting(origDestInfo.getRouting());
        mgram.setSubject(new Subject(origDestInfo.getFullSubject()), 5);

        if (origDestInfo.isQueue()) {
          mgram.setType((byte) 12);
        } else {
          mgram.setType((byte) 2);
        }
        mgram.getBrokerHandle().setLocalQueueName(null);
      }
      return true;
    }
    return false;
  }

  // Returns a Boolean or String valued message property as a boolean
  public boolean getBooleanProperty(IMgram m, String p) {
    boolean b = false;
    ISidebandData sd = m.getSidebandData();

    Hashtable props = sd.getProperties();
    // An absent key or a value that is neither Boolean nor String gives false. A String gives true
    // only for "true", in any letter case.
    if (props.containsKey(p)) {
      Object value = props.get(p);
      if (value instanceof Boolean) {
        b = ((Boolean) value).booleanValue();
      } else if (value instanceof String) {
        b = ((Boolean.valueOf((String) value)).booleanValue());
      } else
        b = false;
    }
    return b;
  }

  String getMessageID(IMgram m) {
    final String sep = ":";

    ISidebandData sd = m.getSidebandData();

    StringBuffer id = new StringBuffer();

    id.append("ID:");
    // The ID is the hex broker ID, hex connection ID and upper-case hex timestamp. For example,
    // 255, 16 and 3054 give "ID:ff:10:BEE".
    id.append(Long.toHexString(sd.getBrokerID())).append(sep);
    id.append(Long.toHexString(sd.getConnectionAndLocalID())).append(sep);
    id.append(Long.toHexString(sd.getTimestamp()).toUpperCase());

    return id.toString();
  }

  String formatReason(int reason) {
    return("Reason = "+reason);
  }

  void writeExceptionDetails(Envelope envelope, Message reply, Exception e, int errcode) throws IOException {
    // If looking up the client fails in any way, 32 stays in use.
    byte clientSessionVer = 32; // default client session version

    try {
      long clientID = AddrUtil.getIdFromDirectedSubject(envelope.getReplySubject());
      clientSessionVer = m_agentReg.getClient(clientID).getClientSessionVer();
    } catch (Exception ex) {
      // if the client has been gone already, default setting is good
    }

    String classname = e.getClass().getName();
    String errmsg = e.getMessage();
    // Except for errcode -42, the class name is prefixed, as in "java.io.IOException: msg", or the
    // class name alone when the message is null.
    if (errcode != -42)
      errmsg = classname+((errmsg==null)?("") :(": "+errmsg));
    // Session version 22 receives a serialized Exception. Every other version receives the text
    // followed by the int code.
    if (clientSessionVer == 22) {
      reply.writeObject(new Exception(errmsg));
    } else {
      reply.writeUTF(errmsg);
      reply.writeInt(errcode);
    }
  }

  /**
   * Returns the installed ITempQueueDeleteListener, or null if none is installed.
   */
  public ITempQueueDeleteListener getTempQueueDeleteListener() {
    return m_tempQDeleteListener;
  }

  /**
   * Install a ITempQueueDeleteListener on the local broker routing node,
   * replacing any prior listener.
   * 
   * To uninstall the listener, pass in null.
   */
  public void setTempQueueDeleteListener(ITempQueueDeleteListener listener) {
    m_tempQDeleteListener = listener;
  }

  /**
   * Send a final response to a request, with success. 
   */
  private final void sendSuccessReply(Envelope env, Session session) {
    // A null envelope means no reply is sent.
    if (null == env)
      return;

    try {
      final Message reply = new Message();

      // true for success
      reply.writeBoolean(true);

      // Publish reply
      if (null != session) {
        session.reply(reply, env);
      } else {
        // provide an admin session to handle this request...
        AgentAdminSession adminSession = AgentRegistrar.getAgentRegistrar().getAdminSession();
        // With no session and no admin session, the reply is dropped without notice.
        if (null != adminSession) {
          adminSession.reply(reply, env, false);
        }
      }
    } catch (IOException ioe) { // Probably session close
    }
  }

  /**
   * Send a failure response, using the specified error code.
   */
  private final void sendErrorReply(Session session, Envelope env, Exception e, int errorCode) {
    try {
      Message reply = new Message();

      // success - false
      reply.writeBoolean(false);

      // error code
      writeExceptionDetails(env, reply, e, errorCode);

      session.reply(reply, env);
    } catch (IOException ioe) { // Probably session close
    }
  }
}
