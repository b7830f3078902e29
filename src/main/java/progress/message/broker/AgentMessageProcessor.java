/*
 * Takes each incoming publish, an IMgram plus an AMPScratchPad holding the publisher and
 * per-dispatch state, through routing checks, permission checks and transaction handling. It then
 * either hands the message to the queue processor or matches it against subscriptions and delivers
 * copies to reliable, guaranteed and queue recipients. newMgram is the entry point: it calls
 * deliverNonBatchedMgram or deliverBatchedMgram, and these run lookup and processSubscribers to
 * fill the scratch pad's recipient vectors before deliver logs events, allocates tracking numbers
 * and sends. The scratch pad is shared mutable state between these steps, so the order lookup,
 * then processSubscribers, then deliver must be kept. Messages recovered from the log re-enter
 * through recoveredMgram and recoveredPostponedMgram, and log events call back into this class
 * through AMPHandle.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import progress.message.broker.interceptor.InterceptorManager;
import progress.message.broker.stats.LTotStatsObj;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IBatchHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IRoutingHandle;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.util.DestinationInfo;
import progress.message.util.DraDestUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.LongHashTable;
import progress.message.util.WrappedDataOutputStream;
import progress.message.util.server.EpochClock;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.ESecurityInvalidLogistics;
import progress.message.zclient.FastVector;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.IQop;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.ISubjectMatchObject;
import progress.message.zclient.Label;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.zclient.xonce.IXOnceHandle;
import progress.message.zclient.xonce.MgramTrace;

public final class AgentMessageProcessor extends DebugObject
{
  /**
   * Registrar that supplies nearly every collaborator used here: log manager, transaction manager,
   * global-subscription manager, broker database, router manager and client lookups by id.
   */
  private AgentRegistrar m_reg;

  private LogManager m_logmgr; // cache for speed

  private MsgSaver m_msgSaver; // cache for speed

  /**
   * Transaction manager taken once in the constructor; newMgram uses it to hand off transacted
   * messages, refresh batch transaction activity and register logged transacted publishes.
   */
  private TransactionMgr m_txnmgr; // cache for speed

  private StatsManager m_statsMgr; // cache for speed

  /**
   * Queue processor taken once in the constructor; supplies the routing queue, reserves queue
   * space in deliver and receives every queue-bound message.
   */
  private AgentQueueProcessor m_qproc; // cache for speed

  /**
   Guards m_pendingDispatchCount and m_dispatchLockCount.

   A publish dispatch waits while m_dispatchLockCount > 0;
   lockPubDispatch() waits while dispatches are pending.
   */
  private Object m_pubDispatchLock;

  /**
   * Number of startPubDispatch calls not yet matched by finishPubDispatch; lockPubDispatch blocks
   * until this drops to zero.
   */
  private int m_pendingDispatchCount = 0;

  /**
   * Number of lockPubDispatch callers not yet matched by unlockPubDispatch; startPubDispatch
   * blocks while this is positive. lockPubDispatch raises it before waiting, so new dispatches are
   * held back even while earlier ones are still draining.
   */
  private int m_dispatchLockCount = 0;

  /**
   * Client id of the admin connection, cached lazily by isAdminClientId; 0 means it has not been
   * fetched yet.
   */
  private long s_AdminClientId = 0;

  /**
   * Fetches and caches the admin connection's id on the first call, then compares.
   * handleQopSecurity uses it to let only the admin connection publish below a subject's quality
   * of protection.
   */
  private boolean isAdminClientId(long id)
  {
    if (s_AdminClientId == 0)
      s_AdminClientId = m_reg.getAdminConnection().getClientId();

    return (s_AdminClientId == id);
  }

  /**
   * Statistics counters, created by the constructor only when their stats group is enabled and
   * null otherwise. Every use in this class is guarded by the same StatsMetrics.areStatsEnabled
   * group check that created it.
   */
  private LTotStatsObj pubsubPubMsgs, ptpPubMsgs, ptpFrwrdMsgs,
    pubsubDelivMsgs, pubsubDelDiscMsgs, ptpDelivMsgs, msgsRecd, msgsDeliv,
    bytesRecd;

  /**
   * Counter that lookup hands out, under this object's monitor, as the scratch pad's dispatch id.
   * Clients use the id in prepareToSend and getMergeScratchPad to merge several matches of one
   * dispatch, and batched delivery uses it as the batch id.
   */
  private long m_dispatchId = 0;

  /**
   * Caches the collaborators from the registrar and creates and registers only the counters whose
   * stats groups are enabled; the numeric stat ids are passed through unchanged.
   */
  public AgentMessageProcessor(AgentRegistrar reg) throws EStartupFailure
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "AgentMessageProcessor" : null);

    m_reg = reg;
    m_logmgr = reg.getLogManager();
    m_txnmgr = reg.getTransactionMgr();
    m_msgSaver = reg.getMsgSaver();
    m_statsMgr = reg.getStatsManager();
    m_pubDispatchLock = new Object();
    m_qproc = reg.getQueueProc();

    // Counters for the pub/sub group; the discarded-delivery counter is registered without an
    // outputStatistic call, unlike the other two.
    if (StatsMetrics.areStatsEnabled(4))
    {
      pubsubPubMsgs = new LTotStatsObj(4, 1025, 1);

      pubsubPubMsgs.outputStatistic(1026, 6);
      m_statsMgr.registerStat(pubsubPubMsgs);

      pubsubDelivMsgs = new LTotStatsObj(4, 1027, 1);

      pubsubDelivMsgs.outputStatistic(1028, 6);
      m_statsMgr.registerStat(pubsubDelivMsgs);

      pubsubDelDiscMsgs = new LTotStatsObj(4, 2, 1);
      m_statsMgr.registerStat(pubsubDelDiscMsgs);
    }

    // Counters for the point-to-point group: forwarded, published and delivered queue messages.
    if (StatsMetrics.areStatsEnabled(5))
    {
      ptpFrwrdMsgs = new LTotStatsObj(5, 1285, 1);

      ptpFrwrdMsgs.outputStatistic(1286, 6);
      m_statsMgr.registerStat(ptpFrwrdMsgs);

      ptpPubMsgs = new LTotStatsObj(5, 1281, 1);

      ptpPubMsgs.outputStatistic(1282, 6);
      m_statsMgr.registerStat(ptpPubMsgs);

      ptpDelivMsgs = new LTotStatsObj(5, 1283, 1);

      ptpDelivMsgs.outputStatistic(1284, 6);
      m_statsMgr.registerStat(ptpDelivMsgs);
    }

    // Counters shared by all traffic: messages received, bytes received and messages delivered.
    if (StatsMetrics.areStatsEnabled(1))
    {
      msgsRecd = new LTotStatsObj(1, 260, 1);

      msgsRecd.outputStatistic(261, 6);
      m_statsMgr.registerStat(msgsRecd);

      bytesRecd = new LTotStatsObj(1, 262, 6);
      m_statsMgr.registerStat(bytesRecd);

      msgsDeliv = new LTotStatsObj(1, 263, 1);

      msgsDeliv.outputStatistic(264, 6);
      m_statsMgr.registerStat(msgsDeliv);
    }
  }

  /**
   * Has no effect beyond a debug trace.
   */
  void start()
  {
    if (DEBUG)
    {
      debug("starting");
    }
  }

  /**
   Delegates to newMgram(m, scratch, null).
   */
  public void newMgram(IMgram m, AMPScratchPad scratch)
    throws InterruptedException
  {
    newMgram(m, scratch, null);
  }

  /**
   This method uses <b>scratch</b> to pass around info; see AMPScratchPad.

   Subject tracking is stripped from non-reply subjects unless the message
   is a transacted publish replayed from the log.
   */
  public void newMgram(IMgram m, AMPScratchPad scratch, HashSet targetClients)
    throws InterruptedException
  {
    // A null scratch pad leaves nothing to dispatch with, so the message is dropped without any
    // acknowledgement.
    if (scratch == null) return;

    if (DEBUG)
    {
      debug("processing message to " + MgramTrace.diagnosticString(m));
    }

    boolean permissionOK = true;

    // older clients may prefix the routing node name to a pub/sub subject
    if (scratch.m_publisher != null &&
        scratch.m_publisher.getClientSessionVer() < 25 &&
        m.isPubSub())
    {
      String subject = null;
      int routingNodeNamePos = -1;

      // Only pub/sub messages from publishers whose session version is below 25 go through this
      // prefix handling.
      subject = m.getSubject().getSubjectString();
      if (subject != null)
        routingNodeNamePos = subject.lastIndexOf("::");

      // lastIndexOf splits at the last "::". For example, "NodeA::orders" gives position 5. If
      // NodeA is not this broker's routing node name, the message is rejected; if it is, the
      // subject is rewritten to "orders".
      if (routingNodeNamePos != -1)
      {
        String routingNodeName = subject.substring(0, routingNodeNamePos);

        if (!routingNodeName.equals(Config.ROUTING_NODE_NAME))
        {
          // Only guaranteed or rejectable messages get an error ack; any other message is dropped
          // silently. The same rule is applied at each rejection point below.
          if (m.isGuarenteed() || m.isRejectable())
          {
            scratch.m_publisher.sendErrorAck(m, (short) -6, false);
          }

          return;
        }

        ISubject newSubject = new Subject(subject
          .substring(routingNodeNamePos + 2));

        m.setSubject(newSubject, m.getSubjectFormat());
      }
    }

    // Messages replayed from the log as a transacted publish keep their subject tracking. For all
    // others a non-reply subject with tracking is replaced by a copy without it.
    if (m.hasSubject() && !m.getBrokerHandle().isTxnPublishFromLog())
    {
      ISubject s = m.getSubject();
      if (!s.isReply() && s.hasSubjectTracking())
      {
        m.setSubject(s.clearSubjectTracking(), m.getSubjectFormat());
      }
    }

    // Pub/sub messages from a known publisher must pass the global subscribe check. A failure
    // sends error -7 with true as the third argument and stops processing.
    if (scratch.m_publisher != null && m.isPubSub())
    {
      permissionOK = m_reg.getGSManager().checkGlobalSubscribe(m,
        scratch.m_publisher);

      if (!permissionOK)
      {
        if (m.isGuarenteed() || m.isRejectable())
        {
          scratch.m_publisher.sendErrorAck(m, (short) -7, true);

          if (DEBUG)
          {
            debug("Acknowledging subscribe permission failure from RemoteBroker: origTracking="
              + m.getGuarenteedTrackingNum()
              + " Sender: "
              + scratch.m_publisher.getId());
          }
        }

        return;
      }
    }

    String remoteNode = null;

    // remoteNode stays null unless forRemoteNode reports that the routing targets a node other
    // than this one. The later queue routing and database checks depend on this.
    if (m.forRemoteNode(Config.ROUTING_NODE_NAME))
      remoteNode = m.getRouting();

    if (remoteNode != null)
    {
      ISubject subject = m.getSubject();

      // For the HTTP routing node with a URL subject, a reverse lookup may name the real routing
      // node, and the message's routing is rewritten to it. The local remoteNode variable keeps
      // the original value.
      if (remoteNode.equalsIgnoreCase(SessionConfig.SONIC_HTTP) && DraDestUtil.isSubjectURL(subject))
      {
        String effectiveRoutingNode = null;
        effectiveRoutingNode = MgramURLHelper.routingNodeReverseLookup(subject.getJMSName());
        if (effectiveRoutingNode != null)
        {
          m.getRoutingHandle().setRouting(effectiveRoutingNode);
        }
      }

      // The node/destination pairing is validated against the original remoteNode. A mismatch is
      // rejected with error -27.
      if (!MgramURLHelper.isValidNodeForURLDestination(subject, remoteNode))
      {
        if (m.isGuarenteed() || m.isRejectable())
        {
          scratch.m_publisher.sendErrorAck(m, (short) -27, false);
        }

        return;
      }
    }

    // get the JMS undelivered destination, if any
    DestinationInfo undelDestInfo = null;

    // The undelivered destination is read from a sideband string property. A missing sideband,
    // missing properties or a non-string value (the ClassCastException) all leave undelDestInfo
    // null, and that skips the checks that follow.
    if (m.hasUndeliveredDestination())
    {
      ISidebandData sd = m.getSidebandData();
      if (sd != null)
      {
        Hashtable props = sd.getProperties();
        if (props != null)
        {
          String undelDest;

          try
          {
            undelDest = (String) props.get("JMS_SonicMQ_destinationUndelivered");
          }
          catch (ClassCastException e)
          {
            undelDest = null;
          }

          if (undelDest != null)
            undelDestInfo = new DestinationInfo(undelDest, Config.ROUTING_NODE_NAME);
        }
      }
    }

    // An undelivered destination whose node is not valid for its URL destination gets error -28,
    // in the same way as the main destination check above.
    if (undelDestInfo != null
      && !MgramURLHelper.isValidNodeForURLDestination(undelDestInfo.getISubject(),
        undelDestInfo.getRouting()))
    {
      if (m.isGuarenteed() || m.isRejectable())
      {
        scratch.m_publisher.sendErrorAck(m, (short) -28, false);
      }

      return;
    }

    // checkPublishPermission sends its own error acks and logs, so a false result just ends
    // processing here.
    if (Config.ENABLE_SECURITY)
    {
      if (!checkPublishPermission(m, scratch, undelDestInfo))
        return;
    }

    // The JMSXUserID property is stamped only for messages that are not transactional publishes.
    if (!m.getBrokerHandle().isTransactionalPublish())
    {
      doJMSXUserIDSupport(m, scratch.m_publisher);
    }

    // Messages that still carry a transaction are validated and offered to the transaction
    // manager. If handleNewMgram returns false, processing goes on, and the txn is stripped in the
    // transacted branch further down.
    if (m.hasTxn())
    {
      // a PTP message to a non-existent queue is rejected
      if (m.isPTP() && scratch.m_publisher != null)
      {
        IAgentQueue target = AgentRegistrar.getAgentRegistrar().getQueueProc()
          .resolveQueue(m);

        if (target == null)
        {
          scratch.m_publisher.sendErrorAck(m, (short) -15, false);

          return;
        }
      }

      // database overflow check for local pub/sub dispatches only
      if (scratch.m_publisher != null
        && scratch.m_publisher.performDbOverflowChecks() && m.isPubSub()
        && (remoteNode == null))
      {
        // Only guaranteed or rejectable messages are rejected for lack of database room; other
        // messages continue past this check.
        if (!m_reg.getBrokerDatabase().hasRoomForMgramNL(m))
        {
          if (m.isGuarenteed() || m.isRejectable())
          {
            scratch.m_publisher.sendErrorAck(m, (short) -43, false);

            return;
          }
        }
      }

      if (m_txnmgr.handleNewMgram(m))
      {
        return;
      }
    }
    else if (m.getType() == 27)
    {
      m.getBrokerHandle().setBatchedPublish(true);
      if (m.getBatchHandle().hasTid())
      {
        m_txnmgr.updateLastActiveTime(m.getBatchHandle().getTid());
      }
    }

    // The local-block check applies only to queue-bound, forwarded or remote pub/sub messages from
    // a known publisher. It also requires that the message is neither a transactional publish nor
    // still carrying a transaction.
    if ((m.isPTP() || (m.getType() == 11)
      || (m.isPubSub() && (remoteNode != null)))
      && (scratch.m_publisher != null)
      && !(m.getBrokerHandle().isTransactionalPublish())
      && !m.hasTxn())
    {
      IAgentQueue target = AgentRegistrar.getAgentRegistrar().getQueueProc()
        .resolveQueue(m);

      boolean skipMessage = skipLocallyBlockedMessage(m, scratch, target);
      if (skipMessage)
      {
        return;
      }
    }

    // queue, forwarded and remote pub/sub messages go to the queue processor
    if (m.isPTP() || (m.getType() == 13) || (m.getType() == 11)
      || (m.isPubSub() && (remoteNode != null)))
    {
      // Stat counting below only records traffic. For example, an operation handle carrying 3
      // mgrams adds 3 to the message counters, while bytesRecd adds the outer message's
      // networkLength once.
      if (m.getType() == 11)
      {
        if (StatsMetrics.areStatsEnabled(5))
          ptpFrwrdMsgs.add(1);
      }

      if (m.isPTP())
      {
        int size = 1;
        if (m.supportsOperationHandle())
          size = m.getOperationHandle().getMgramList().size();

        if (StatsMetrics.areStatsEnabled(5))
          ptpPubMsgs.add(size);

        if (StatsMetrics.areStatsEnabled(1))
        {
          msgsRecd.add(size);
          bytesRecd.add(m.networkLength());
        }
      }
      else if (m.isPubSub())
      {
        int size = 1;
        if (m.supportsOperationHandle())
          size = m.getOperationHandle().getMgramList().size();

        if (StatsMetrics.areStatsEnabled(4))
          pubsubPubMsgs.add(size);

        if (StatsMetrics.areStatsEnabled(1))
        {
          msgsRecd.add(size);
          bytesRecd.add(m.networkLength());
        }
      }

      // The queue processor takes over the whole message. Only type 13 is additionally counted as
      // a delivery, before returning.
      deliverToQueue(m, scratch);

      if (m.getType() == 13)
      {
        if (StatsMetrics.areStatsEnabled(1))
          msgsDeliv.add(1);

        if (StatsMetrics.areStatsEnabled(5))
          ptpDelivMsgs.add(1);
      }

      if (DEBUG)
      {
        debug("processing complete");
      }
      return;
    }

    // tid stays -1 unless the message carries a transaction.
    boolean transacted = false;
    int tid = -1;

    if (m.hasTxn())
    {
      transacted = true;
      tid = m.getTxnId();
      // The txn is removed before logging so the stored message no longer carries it; the id is
      // kept in tid for the log event.
      m.removeTxn();
    }

    // With the interceptor layer enabled, non-transactional publishes pass through the receive
    // join point. Secure instrumented messages then have their security attribute recomputed with
    // checks skipped and queue attributes enforced. An integrity failure leaves the attribute
    // unchanged.
    if (Config.LG_ENABLE)
    {
      if (!m.getBrokerHandle().isTransactionalPublish())
      {
        InterceptorManager.doActionalPubSubReceiveJointPoint(m,
          scratch.m_publisher);
      }
      if (Config.ENABLE_SECURITY)
      {
        if (m.isSecure() && InterceptorManager.isMessageLGInstrumented(m))
        {
          try
          {
            m.getSecurity();
            byte attr = handleQopSecurity(m, true, true);

            m.setSecurityAttribute(attr);
          }
          catch (EIntegrityCompromised exc)
          {
          }
        }
      }
    }

    // transacted publish: log the message and register it with the transaction
    if (transacted)
    {
      IMgram savedMgram = m;

      // All acknowledgement flags are false, so the event is built with guarAck off. The publisher
      // is acked directly further down instead.
      boolean needsGuarAck = false;

      boolean needIBGuarAck = false;

      boolean needRBGuarAck = false;

      boolean deliverOnFlush = false;

      IClientContext m_publisher = scratch.m_publisher;

      GuarMsgEvt evt = new GuarMsgEvt(savedMgram,
        null,
        null,
        null,
        null,
        m_publisher, false,
        deliverOnFlush,
        (needIBGuarAck || needRBGuarAck || needsGuarAck),
        needIBGuarAck, needRBGuarAck, scratch.m_mp,
        scratch.m_pubLimiter,
        new AMPHandle(this),
        null,
        null,
        null);

      // Ties the event to transaction tid before it is logged.
      evt.setTransacted(tid);

      if ((debugFlags & 0x800) != 0)
      {
        debug("About to add message to log; tid= " + tid);
      }

      try
      {
        // The transaction must accept a new log entry before the event is added. A sequence error
        // or an unknown transaction drops the message without an ack.
        m_txnmgr.addingMsgToLog(tid);
      }
      catch (ETxnSequenceError e1)
      {
        if ((debugFlags & 0x800) != 0)
        {
          debug("Message discarded for tid; txnSequenceError " + tid);
        }
        return;
      }
      catch (ETxnNotFound e2)
      {
        if ((debugFlags & 0x800) != 0)
        {
          debug("Message discarded for tid; txnNotFound " + tid);
        }
        return;
      }

      // The tracker is created only after the event has been added to the log, the same order used
      // in deliver and splitBatch.
      m_reg.getLogManager().addEvent(evt, needsGuarAck);
      evt.createTracker();

      try
      {
        // Records the new tracker and the original tracking number against the transaction;
        // failures at this point are not reported.
        TxMsgPubSub txm = new TxMsgPubSub(tid, evt.getTracker());

        txm.setOrigTracking(evt.getOrigTracking());

        m_txnmgr.newMsg(txm);
      }
      catch (ETxnSequenceError e1)
      {
      }
      catch (ETxnNotFound e2)
      {
      }

      // Publishers that are not xonce get their ack here, because the event was created with
      // guarAck false.
      if (!needsGuarAck && (scratch.m_publisher != null)
        && !(scratch.m_publisher.isXOnce()))
      {
        evt.sendAck();
      }

      if ((debugFlags & 0x800) != 0)
      {
        debug("newMgram: incoming transacted mgram; saved to log; trk= "
          + evt.getTracker().getTracking() + " tid= " + tid + " subj= "
          + m.getSubject() + " m.isGuaranteed= "
          + m.isGuarenteed());
      }
      return;
    }

    // Non-transacted pub/sub from here on; size counts the mgrams of an operation handle, or 1.
    int size = 1;
    if (m.supportsOperationHandle())
      size = m.getOperationHandle().getMgramList().size();

    if (StatsMetrics.areStatsEnabled(4))
      pubsubPubMsgs.add(size);

    if (StatsMetrics.areStatsEnabled(1))
    {
      msgsRecd.add(size);
      bytesRecd.add(m.networkLength());
    }

    // Type 27 messages go through batch handling; everything else is delivered as a single
    // message.
    if (m.getType() != 27)
    {
      deliverNonBatchedMgram(m, scratch, targetClients);
    }
    else
    {
      deliverBatchedMgram(m, scratch, targetClients);
    }

    if (DEBUG)
    {
      debug("processing complete");
    }
  }

  /**
   * Fills the scratch pad unless a DMQ override has already supplied recipients, rejects messages
   * blocked locally or lacking database room, then calls deliver. Acks are requested only for
   * non-transactional publishes, and a transacted publish replayed from the log is treated as
   * already logged.
   */
  void deliverNonBatchedMgram(IMgram m, AMPScratchPad scratch, HashSet targetClients)
  {
    // used for DMQ overrides
    if (scratch.m_dmqOverride == false)
      lookUpSubscribers(m, scratch, targetClients);

    // beyond this point, the scratch pad is valid

    if (scratch.m_ptpClients.m_count > 0 && scratch.m_publisher != null && !(m.getBrokerHandle().isTransactionalPublish()))
    {
      // Queue recipients here are remote-node clients, so the block check is made against the
      // routing queue.
      IAgentQueue target = m_qproc.getRoutingQueue();

      boolean skipObj = skipLocallyBlockedMessage(m, scratch, target);
      if (skipObj)
      {
        // Each early return after subscriber matching calls undoPubDispatch on the scratch pad, so
        // the per-dispatch state set during matching is released.
        scratch.undoPubDispatch();
        return;
      }
    }

    // The database check runs only when there are guaranteed or reliable recipients. Subjects for
    // which isAnySystem is true are exempt.
    if (scratch.m_publisher != null && m.isPubSub() && scratch.m_publisher.performDbOverflowChecks()
      && scratch.m_guarClients.m_count + scratch.m_relClients.m_count > 0)
    {
      ISubject subj = m.getSubject();

      if (subj == null || subj.isAnySystem() == false)
      {
        // When the database has room, or the message is a transactional publish, the publisher's
        // overflow checks are switched off. A full database with a message that is neither
        // guaranteed nor rejectable skips both branches and is delivered anyway.
        if (m.getBrokerHandle().isTransactionalPublish() == false && m_reg.getBrokerDatabase().hasRoomForMgramNL(m) == false)
        {
          if (m.isGuarenteed() || m.isRejectable())
          {
            scratch.m_publisher.sendErrorAck(m, (short) -43, false);
            scratch.undoPubDispatch();

            return;
          }
        }
        else
        {
          scratch.m_publisher.stopDbOverflowChecks();
        }
      }
    }

    boolean needGuar = !(m.getBrokerHandle().isTransactionalPublish());

    // True only for a transacted publish replayed from the log; deliver then reuses the existing
    // tracker instead of logging a new event.
    boolean guarMsgEvtLogged = ((m.getBrokerHandle().isTransactionalPublish()) && (m
      .getBrokerHandle().isTxnPublishFromLog()));

    deliver(m, scratch, needGuar, guarMsgEvtLogged, null);
  }

  /**
   * Looks up matches once, checks database room and records the batch's atomicity. A batchable
   * result is matched and delivered as one unit. Otherwise each sub-message is matched and
   * delivered on its own.
   */
  private void deliverBatchedMgram(IMgram m, AMPScratchPad scratch, HashSet targetClients)
  {
    lookup(m, scratch);

    if (scratch.m_publisher != null && m.isPubSub() && scratch.m_publisher.performDbOverflowChecks())
    {
      ISubject subj = m.getSubject();

      if (subj == null || subj.isAnySystem() == false)
      {
        if (m.getBrokerHandle().isTransactionalPublish() == false && m_reg.getBrokerDatabase().hasRoomForMgramNL(m) == false)
        {
          if (m.isGuarenteed() || m.isRejectable())
          {
            scratch.m_publisher.sendErrorAck(m, (short) -43, false);
            scratch.undoPubDispatch();

            return;
          }
        }
        else
        {
          scratch.m_publisher.stopDbOverflowChecks();
        }
      }
    }

    // scratch.m_isBatchAtomic was set by lookup and is copied onto the batch handle so later
    // tracking allocation in deliver can see it.
    m.getBatchHandle().setAtomic(scratch.m_isBatchAtomic);

    if (scratch.m_isBatchable)
    {
      boolean splitBatch = false;
      // if the batch is split, the tracker of the whole batch
      AgentGuarMsgTracker batchTracker = null;
      AgentGuarMsgTracker[] subMgramTrackers = null;

      // saved because processSubscribers resets them in the scratch pad
      LBSTrackingInfo groupSubscriptionList = scratch.m_groupSubscriptionList;
      boolean groupSubscriptionOnly = scratch.m_groupSubscriptionOnly;

      // trackClients is false because the whole batch is delivered as one message, and no
      // per-client batch collection is needed.
      processSubscribers(m, scratch, targetClients, false);

      // scratch.m_persist has just been set by processSubscribers. A persistent, non-atomic batch
      // is split; a guaranteed, non-persistent batch is acked immediately.
      ProcessBatchResult result = processBatch(m,
        scratch.m_persist,
        groupSubscriptionList,
        groupSubscriptionOnly,
        scratch);

      if (result != null)
      {
        splitBatch = true;
        batchTracker = result.m_batchTracker;
        subMgramTrackers = result.m_subMgramTrackers;
      }

      // After a split the batch and sub-message events are already in the log, so deliver must not
      // log another GuarMsgEvt.
      boolean guarMsgEvtAlreadyLogged = splitBatch || ((m.getBrokerHandle().isTransactionalPublish()) && (m.getBrokerHandle().isTxnPublishFromLog()));

      // Acks are handled by processBatch and the split events, so deliver is told not to send one.
      deliver(m, scratch, false /* sendAck */, guarMsgEvtAlreadyLogged, subMgramTrackers);

      // Once the sub-message trackers have their delivery info, the batch-level tracker is ended
      // and canceled.
      if (splitBatch == true)
      {
        batchTracker.endSplitting();
        batchTracker.canceled();
      }
    }
    else
    {
      // processSubscribers is called internally for each sub message
      deliverBatchedSubMgrams(m, scratch, targetClients);
    }
  }

  /**
   * Matches each sub-message separately, storing every result in a BatchMatchHolder. Each
   * sub-message is then delivered with its own matches, and finally sendBatch releases the
   * per-client batches.
   */
  private void deliverBatchedSubMgrams(IMgram m, AMPScratchPad scratch,
    HashSet targetClients)
  {
    boolean splitBatch = false;
    // if the batch is split, the tracker of the whole batch
    AgentGuarMsgTracker batchTracker = null;

    // A guaranteed batch from a neighbor broker sets xonce before processBatch, because splitBatch
    // needs xonce to be true to request an interbroker guaranteed ack.
    if (scratch.m_publisher != null)
    {
      if (m.isGuarenteed() && InterbrokerHook.isSet()
        && scratch.m_publisher.isInterbroker())
      {
        scratch.m_xonce = true;
      }
    }

    // Matching has not run yet, so persistence is decided by the message's JMS persistence or by a
    // replay of a logged transacted publish.
    boolean mgramPersisted = (m.isJMSPersistent()) || ((m.getBrokerHandle().isTransactionalPublish()) && (m
      .getBrokerHandle().isTxnPublishFromLog()));

    ProcessBatchResult result = processBatch(m,
      mgramPersisted,
      scratch.m_groupSubscriptionList,
      scratch.m_groupSubscriptionOnly,
      scratch);

    if (result != null)
    {
      splitBatch = true;
      batchTracker = result.m_batchTracker;
    }

    // One holder per sub-message; the batch iterator is expected to yield exactly getBatchSize
    // elements.
    int size = m.getBatchHandle().getBatchSize();

    BatchMatchHolder[] matchList = new BatchMatchHolder[size];

    // clients matched by any sub message; used by sendBatch
    scratch.m_clients = new HashMap();

    // A single startPubDispatch covers matching of all sub-messages, and
    // processSubscribersInternal is called directly, so a lockPubDispatch caller cannot get in
    // between two sub-messages of one batch.
    if (Config.ENABLE_INTERBROKER)
      startPubDispatch();

    try
    {
      m.getBatchHandle().syncBatch();

      Iterator iter = m.getBatchHandle().getBatchIterator();
      int listCounter = 0;

      LBSTrackingInfo groupSubscriptions = scratch.m_groupSubscriptionList;
      boolean groupSubscriptionOnly = scratch.m_groupSubscriptionOnly;

      // save the matches of each sub message
      while (iter.hasNext())
      {
        // trackClients is true, so every matched client is collected in scratch.m_clients for the
        // final sendBatch.
        processSubscribersInternal((IMgram) iter.next(), scratch,
          targetClients, true);

        BatchMatchHolder matchHolder = new BatchMatchHolder();

        // The scratch vectors are reset and refilled for the next sub-message, so each result must
        // be cloned into the holder.
        matchHolder.m_guarClients = (RecipientVector) scratch.m_guarClients
          .clone();

        matchHolder.m_ptpClients = (RecipientVector) scratch.m_ptpClients
          .clone();

        matchHolder.m_relClients = (RecipientVector) scratch.m_relClients
          .clone();

        matchHolder.m_persist = scratch.m_persist;

        matchHolder.m_xonce = scratch.m_xonce;

        if (scratch.m_proxyRecipsTable != null)
        {
          matchHolder.m_proxyRecipsTable = (LongHashTable) scratch.m_proxyRecipsTable
            .clone();
        }

        if (scratch.m_groupSubscriptionsByNeighbor != null)
        {
          matchHolder.m_groupSubscriptionsByNeighbor = (LongHashTable) scratch.m_groupSubscriptionsByNeighbor
            .clone();
        }

        matchList[listCounter++] = matchHolder;
        // processSubscribersInternal clears the group subscription inputs, so they are restored
        // before matching the next sub-message.
        scratch.m_groupSubscriptionList = groupSubscriptions;
        scratch.m_groupSubscriptionOnly = groupSubscriptionOnly;
      }
    }
    finally
    {
      if (Config.ENABLE_INTERBROKER)
        finishPubDispatch();
    }

    // The second pass replays each holder into the scratch pad and tags the sub-message with the
    // dispatch id, so the clients batch it under that id.
    Iterator iter = m.getBatchHandle().getBatchIterator();
    int listCounter = 0;
    boolean hasGuarSubs = false;
    while (iter.hasNext())
    {
      IMgram subMgram = (IMgram) iter.next();

      subMgram.getBrokerHandle().setBatchId(scratch.m_dispatchId);

      subMgram.getBrokerHandle().setBatchedPublish(true);

      // BatchMatchHolder contains all the matched clients.
      BatchMatchHolder holder = matchList[listCounter];
      scratch.m_guarClients = holder.m_guarClients;
      scratch.m_relClients = holder.m_relClients;
      scratch.m_ptpClients = holder.m_ptpClients;

      scratch.m_persist = holder.m_persist;
      scratch.m_xonce = holder.m_xonce;

      scratch.m_proxyRecipsTable = holder.m_proxyRecipsTable;
      scratch.m_groupSubscriptionsByNeighbor = holder.m_groupSubscriptionsByNeighbor;

      if (scratch.m_guarClients != null && scratch.m_guarClients.m_count > 0)
      {
        hasGuarSubs = true;
      }

      boolean guarMsgEvtAlreadyLogged = splitBatch || ((m.getBrokerHandle().isTransactionalPublish()) && (m
        .getBrokerHandle().isTxnPublishFromLog()));

      // Sub-messages are delivered without acks; the split batch events or processBatch handled
      // acknowledgement.
      deliver(subMgram, scratch, false /* sendAck */, guarMsgEvtAlreadyLogged, null);

      listCounter++;
    }

    if (splitBatch == true)
    {
      batchTracker.endSplitting();
      batchTracker.canceled();
    }

    boolean needsGuarAck = ((scratch.m_publisher != null)
                            && scratch.m_publisher.needsGuarAck());

    // Delivery waits for a log flush when forced, when the publisher needs a guaranteed ack, or
    // when replication is on and some sub-message had guaranteed subscribers. For example,
    // REPLICATED true with one guaranteed subscriber defers sendBatch into a SendBatchEvt.
    boolean deliverOnFlush
      = scratch.m_forceDeliverOnFlush
      || needsGuarAck
      || (Config.REPLICATED && hasGuarSubs);

    if (Config.REPLICATED == false && m.isNonPersistentReplicated())
    {
      deliverOnFlush = false;
    }

    // The neighbor table passed on is the one left in the scratch pad by the last holder restored
    // in the loop above.
    sendBatch(scratch.m_clients, scratch.m_dispatchId, deliverOnFlush
      , scratch.m_mp, scratch.m_groupSubscriptionsByNeighbor);
  }

  /**
   * Stamps the publisher's user id into the JMSXUserID sideband property when security and the
   * setting are enabled. It applies only to subjects that are not system subjects, or that have a
   * temporary part.
   */
  private void doJMSXUserIDSupport(IMgram m, IClientContext publisher)
  {
    if (publisher != null && Config.ENABLE_SECURITY && Config.SET_JMSXUSERID
      && (!m.getSubject().isAnySystem() || m.getSubject().hasTemporary()))
    {
      // HTTP-direct publishers never get the property set here.
      if (publisher.isHTTPDirect())
      {
        return;
      }

      m.createSidebandDataIfNeeded();
      Hashtable table = m.getSidebandData().getProperties();
      String existingID = (String) table.get("JMSXUserID");

      // keep a user id already set on a message from a neighbor or remote broker
      if (existingID != null && !existingID.equals("")
        && (publisher.isInterbroker() || publisher.isRemoteBroker()))
      {
        if (DEBUG)
        {
          debug("NO need to reset JMSXUserID for subject : " + m.getSubject()
            + " existing ID = " + existingID
            + " isRemoteBroker " + publisher.isRemoteBroker()
            + " isFromNeighbor? " + publisher.isInterbroker());
        }
        return;
      }

      ClientSecurityContext csc = publisher.getCSC();
      if (csc != null && csc.getUid() != null)
      {
        String uid = csc.getUid();
        // A dollar sign in the uid becomes a dot; for example "domain$user" is stored as
        // "domain.user".
        if (uid != null && uid.indexOf("$") != -1)
        {
          uid = uid.replace('$', '.');
        }
        table.put("JMSXUserID", uid);
        m.getSidebandData().setProperties(table);

        if (DEBUG)
        {
          debug("<<JMSXID>> set JMSXUserID for subject : " + m.getSubject()
            + " uid = " + uid
            + " Previous ID = " + existingID
            + " isRemoteBroker " + publisher.isRemoteBroker()
            + " isFromNeighbor? " + publisher.isInterbroker());
        }

        // For a batch, every sub-message receives the same uid, so each keeps it after the batch
        // is split.
        if (m.getType() == 27)
        {
          Iterator it = m.getBatchHandle().getBatchIterator();
          while (it.hasNext())
          {
            IMgram subMgram = (IMgram) it.next();
            subMgram.createSidebandDataIfNeeded();
            table = subMgram.getSidebandData().getProperties();
            table.put("JMSXUserID", uid);
            subMgram.getSidebandData().setProperties(table);
          }
        }
      }
    }
  }

  /**
   * Returned by processBatch only when splitBatch ran: the tracker of the whole batch plus one
   * tracker per sub-message, in batch order.
   */
  private static final class ProcessBatchResult
  {
    public AgentGuarMsgTracker m_batchTracker;

    public AgentGuarMsgTracker[] m_subMgramTrackers;
  }

  /**
   * Snapshot of the scratch pad after matching one sub-message, replayed by
   * deliverBatchedSubMgrams when that sub-message is delivered.
   */
  private static final class BatchMatchHolder
  {
    RecipientVector m_guarClients;
    RecipientVector m_relClients;
    RecipientVector m_ptpClients;

    LongHashTable m_proxyRecipsTable;
    LongHashTable m_groupSubscriptionsByNeighbor;
    boolean m_persist, m_xonce;
  }

  /**
   * A persistent, non-atomic batch is split and the split result is returned. A non-persistent
   * guaranteed batch that is not a transactional publish is acked at once. Every other case
   * returns null and does nothing.
   */
  private ProcessBatchResult processBatch(IMgram batchMgram,
    boolean isBatchPersistent,
    LBSTrackingInfo groupSubscriptionList,
    boolean groupSubscriptionOnly,
    AMPScratchPad scratch)
  {
    ProcessBatchResult result = null;

    if (isBatchPersistent && scratch.m_isBatchAtomic == false)
    {
      result = splitBatch(batchMgram,
        groupSubscriptionList,
        groupSubscriptionOnly,
        scratch);
    }
    else if (isBatchPersistent == false && batchMgram.isGuarenteed() && (scratch.m_publisher != null) && (batchMgram.getBrokerHandle().isTransactionalPublish() == false))
    {
      scratch.m_publisher.sendAck(batchMgram);
    }

    return result;
  }

  /**
   * Logs the batch as split and gives each sub-message a tracker at a precomputed sequence number.
   * A transacted batch replayed from the log reuses its tracker and logs a BatchSplitEvt. Any
   * other batch logs a new GuarMsgEvt and takes its tracking from it.
   */
  private ProcessBatchResult splitBatch(IMgram batchMgram,
    LBSTrackingInfo groupSubscriptionList,
    boolean groupSubscriptionOnly,
    AMPScratchPad scratch)
  {
    IBatchHandle batchHandle = batchMgram.getBatchHandle();
    int size = batchHandle.getBatchSize();
    AgentGuarMsgTracker subMgramTrackers[] = new AgentGuarMsgTracker[size];
    ProcessBatchResult result = new ProcessBatchResult();
    long subLogSeqNo = -1;

    // Only the whole-batch event carries ack requests; the sub-message events are built with all
    // ack flags false.
    boolean needsGuarAck = (batchMgram.isGuarenteed()
                            && (scratch.m_publisher != null)
                            && (batchMgram.getBrokerHandle().isTransactionalPublish() == false)
                            && (scratch.m_publisher.needsGuarAck()));

    boolean needIBGuarAck = ((scratch.m_xonce == true)
                             && (scratch.m_publisher != null)
                             && (batchMgram.isGuarenteed())
                             && (InterbrokerHook.isSet())
                             && (scratch.m_publisher.isInterbroker()));

    boolean needRBGuarAck = ((scratch.m_xonce == true)
                             && (scratch.m_publisher != null)
                             && (batchMgram.isGuarenteed())
                             && (scratch.m_publisher.isRemoteBroker()));

    boolean deliverOnFlush = false;

    // Synchronizes the batch handle before either branch below starts iterating its sub-messages.
    batchHandle.syncBatch();

    if (batchMgram.getBrokerHandle().isTransactionalPublish() && batchMgram.getBrokerHandle().isTxnPublishFromLog())
    {
      // the batch was already logged by the transaction
      long batchTracking = batchMgram.getGuarenteedTrackingNum();
      try
      {
        // The transaction already logged this batch, so a missing tracker is treated as an
        // assertion failure.
        result.m_batchTracker = AgentGuarMsgTracker.getTracker(batchTracking);
      }
      catch (ETrackingNumNotFound e)
      {
        throw new EAssertFailure("Transacted message from log; can't find tracker " + batchTracking);
      }

      result.m_batchTracker.getEvent().setSplitBatch(true);

      BatchSplitEvt evt = new BatchSplitEvt(batchTracking, true);
      // The split event is marked replicate-only for non-persistent replicated batches and added
      // without forcing a flush.
      evt.setReplicateOnly(batchMgram.isNonPersistentReplicated());

      m_reg.getLogManager().addEvent(evt, false);
    }
    else
    {
      GuarMsgEvt evt = null;

      evt = new GuarMsgEvt(batchMgram, // guarMgram
        null, // relMgram
        null, // guarclients
        null, // ptpclients
        null, // ptp tracking
        scratch.m_publisher,
        false, /* xonce */
        deliverOnFlush,
        needIBGuarAck || needRBGuarAck || needsGuarAck, /* guarAck */
        needIBGuarAck,
        needRBGuarAck,
        scratch.m_mp,
        scratch.m_pubLimiter,
        new AMPHandle(this),
        null,
        null,
        null);

      evt.setSplitBatch(true);

      // Group subscription info is stored in the event so recoveredPostponedMgram can restore it
      // from the log.
      evt.setLBSInfo(groupSubscriptionList, groupSubscriptionOnly);

      m_reg.getLogManager().addEvent(evt, true);
      evt.createTracker();

      result.m_batchTracker = evt.getTracker();
      // The batch's tracking number becomes its guaranteed tracking number, and sub-message
      // numbers are counted from it.
      batchMgram.setGuarenteed(result.m_batchTracker.getTracking());
    }

    Iterator iter = batchHandle.getBatchIterator();
    GuarMsgEvt subEvt = null;
    // Each message consumes one tracking number, plus one per subject of a multi-subject.
    int subjectTrackingCount = 1;
    if (batchMgram.getSubject().isMultiSubject() == true)
    {
      subjectTrackingCount += batchMgram.getSubject().getMultiSubjectCount();
    }
    // For example, a 3-subject multi-subject gives a count of 4; with batch tracking T the
    // sub-messages get T+4, T+8 and T+12. With a single subject they get T+1, T+2 and so on.
    subLogSeqNo = result.m_batchTracker.getTracking() + subjectTrackingCount;

    int ii = 0;
    // give each sub message its own tracker following the batch tracking
    while (iter.hasNext())
    {
      IMgram subMgram = (IMgram) iter.next();

      subMgram.getBrokerHandle().setBatchedPublish(true);

      subEvt = new GuarMsgEvt(subMgram, // guarMgram
        null, // relMgram
        null, // guarclients
        null, // ptpclients
        null, // ptp tracking
        scratch.m_publisher,
        false, /* xonce */
        deliverOnFlush,
        false, // guarAck
        false, // IBguarAck
        false, // RBguarAck
        scratch.m_mp,
        scratch.m_pubLimiter,
        new AMPHandle(this),
        null,
        null,
        null);

      // The sequence number must be set before createTracker so the tracker takes that number. The
      // sub events are not added to the log here.
      subEvt.setSeqNo(subLogSeqNo);
      subEvt.createTracker();
      subMgram.setGuarenteed(subEvt.getTracker().getTracking());

      subMgramTrackers[ii] = subEvt.getTracker();
      // Marks the tracker as part of a split batch.
      subMgramTrackers[ii].setSplitBatchMember();
      ii++;
      subLogSeqNo += subjectTrackingCount;
    }

    result.m_subMgramTrackers = subMgramTrackers;

    return result;
  }

  /**
   * Scans the subscribers until one calls for flow control. canBeSent results 1 and 3 trigger when
   * the broker database has no room; result 4 also triggers when flow-to-disk memory has no room;
   * result 5 always triggers; any other result never does.
   */
  boolean checkTopicFlowControlForUndelivered(IMgram mgram,
    RecipientVector subscribers)
  {
    boolean flowControl = false;
    for (int ii = 0; ii < subscribers.m_count && !flowControl; ii++)
    {
      RecipientWrap rw = (RecipientWrap) subscribers.m_data[ii];
      if (rw != null && rw.hasClientContext())
      {
        IClientContext cc = rw.getClient();
        if (cc != null)
        {
          switch (cc.canBeSent(mgram, rw.m_label, null))
          {
            case 1:
            case 3:
              if (!m_reg.getBrokerDatabase().hasRoomForMgram(mgram))
              {
                flowControl = true;
              }
              break;

            case 4:
              if (!m_reg.getBrokerDatabase().hasRoomForMgram(mgram))
              {
                flowControl = true;
              }
              else
              {
                if (!FlowToDiskMemoryManager.getFlowToDiskMemoryManager()
                  .hasRoomForMgram(mgram))
                {
                  flowControl = true;
                }
              }
              break;

            case 5:
              flowControl = true;
              break;

            default:
              break;
          }
        }
      }
    }
    return flowControl;
  }

  /**
   * Returns true only for a guaranteed message whose destination the publisher's flow controller
   * reports as locally blocked. Discardable messages are acked and dropped, and the others are
   * nacked against the target queue. Callers must have checked that scratch.m_publisher is not
   * null.
   */
  private boolean skipLocallyBlockedMessage(IMgram mgram,
    AMPScratchPad scratch, IAgentQueue target)
  {
    boolean skip = false;

    IFlowController flow = scratch.m_publisher.getFlowController();
    if (flow != null)
    {
      if (flow.isDestinationLocalBlocked(mgram))
      {
        if (mgram.isGuarenteed())
        {
          if (mgram.isDiscardable())
          {
            // ack and discard the message
            scratch.m_publisher.sendAck(mgram);
          }
          else
          {
            // nack the message
            flow.nack(mgram, target);
          }
          skip = true;
        }
      }
    }
    return skip;
  }

  /**
   * Rebuilds the recipients of a message recovered from the log. It returns false when the message
   * expired or when no guaranteed or queue recipients remain.
   */
  private boolean prepareToRedeliver(IMgram m, AMPScratchPad scratch,
    boolean lookupIfNoRecipient, boolean processPtpRecipients)
  {
    if (DEBUG)
    {
      debug("processing recovered message to " + m.getSubject());
    }

    if (!checkExpiration(m))
    {
      return false;
    }

    // recipients recorded in the log event
    GuarMsgEvt evt = (GuarMsgEvt) m.getBrokerHandle().getLogEvent();
    // Recipient lists recorded in the log event decide how the message is redelivered.
    FastVector guarRecips = evt.getGuarRecipients();
    FastVector ptpRecips = evt.getPtpRecipients();

    boolean noGuarRecips = false;
    // No recorded list means the recipients were never fixed. They are looked up again only if the
    // caller asks for it; otherwise the message counts as having no guaranteed recipients.
    if (guarRecips == null)
    {
      if (lookupIfNoRecipient)
      {
        lookUpSubscribers(m, scratch, null);
        if (DEBUG)
        {
          debug("PrepareToRedeliver: Looked up subscribers");
        }
      }
      else
      {
        noGuarRecips = true;
      }
    }
    else if (guarRecips.m_data.length == 0)
    {
      if (DEBUG)
      {
        debug("message recovered from log has already been delivered to all xonce recipient(s)");
      }
      noGuarRecips = true;
    }
    else
    {
      if ((debugFlags & 0x800) != 0)
      {
        debug("using recipients in log record");
      }

      // Only recorded wrappers that still have a live client context are kept. The message is
      // marked xonce because it is redelivered to a fixed list.
      scratch.m_relClients.m_count = 0;
      scratch.m_guarClients.m_count = 0;
      scratch.m_xonce = true;
      for (int i = 0; i < guarRecips.m_count; i++)
      {
        if (guarRecips.m_data[i] == null) continue;

        RecipientWrap rw = (RecipientWrap) guarRecips.m_data[i];
        if (rw != null && rw.hasClientContext())
        {
          if (DEBUG)
          {
            debug("found guar recipient: " + rw.getId());
          }
          IClientContext cc = rw.getClient();
          if (cc != null)
          {
            scratch.m_guarClients.addElement(cc, rw.m_label);
          }
        }
      }

      if (scratch.m_guarClients.m_count == 0)
      {
        if (DEBUG)
        {
          debug("no recipient found for recovered message, ignore it");
        }

        noGuarRecips = true;
      }
    }

    // Queue recipients are rebuilt only on request; otherwise the count stays at zero.
    scratch.m_ptpClients.m_count = 0;

    if (processPtpRecipients)
    {
      for (int i = 0; i < ptpRecips.m_count; i++)
      {
        if (ptpRecips.m_data[i] == null) continue;

        RecipientWrap rw = (RecipientWrap) ptpRecips.m_data[i];
        if (rw != null && rw.hasClientContext())
        {
          if (DEBUG)
          {
            debug("found ptp recipient: " + rw.getClient());
          }
          IClientContext cc = rw.getClient();
          if (cc != null)
          {
            scratch.m_ptpClients.addElement(cc, rw.m_label);
          }
        }
      }
    }

    if (noGuarRecips && (scratch.m_ptpClients.m_count == 0)) // no guar and no ptp recips
      return false;

    // Recovered messages are always treated as persistent. The publisher is restored only if the
    // event wants a guaranteed ack and the original sender is still registered; if it is not
    // registered, the ack is turned off.
    scratch.m_persist = true;
    scratch.m_publisher = null;

    if (evt.needGuarAck())
    {
      try
      {
        scratch.m_publisher = m_reg.getClient(evt.getOrigSender());
      }
      catch (EClientNotRegistered ecnr)
      {
        evt.setGuarAck(false);
      }
    }

    return true;
  }

  /**
   * Redelivers a message whose delivery list was never fixed: the publisher and group subscription
   * inputs are restored from the log event, subscribers are looked up again, and the message gets
   * a new tracker. deliver is told the event is already logged and that no ack is to be sent.
   */
  void recoveredPostponedMgram(IMgram mgram, AMPScratchPad scratch)
  {
    if (!checkExpiration(mgram))
    {
      return;
    }

    GuarMsgEvt evt = (GuarMsgEvt) mgram.getBrokerHandle().getLogEvent();
    try
    {
      // A sender that is no longer registered simply leaves the scratch pad without a publisher.
      scratch.m_publisher = m_reg.getClient(evt.getOrigSender());
    }
    catch (EClientNotRegistered ecnr)
    {
      scratch.m_publisher = null;
    }
    scratch.m_groupSubscriptionList = evt.getGroupSubscriptionList();
    scratch.m_groupSubscriptionOnly = evt.getGroupSubscriptionOnly();

    lookUpSubscribers(mgram, scratch, null);

    evt.createTracker();

    mgram.setGuarenteed(evt.getTracker().getTracking());

    deliver(mgram, scratch, false, true, null);
  }

  /**
   * Redelivers a recovered message to its logged guaranteed recipients only, since queue
   * recipients are not rebuilt. It first recomputes which acks are owed and re-attaches the
   * runtime handles that the log does not store.
   */
  void recoveredMgram(IMgram m, AMPScratchPad scratch)
  {
    if (prepareToRedeliver(m, scratch, true, false))
    {
      if (Config.ENABLE_QOPSECURITY && m.isSecure() && m.getSecurity() != 0)
      {
        m.getBrokerHandle().placeMessageKey(scratch.m_mp, scratch.m_tempMessageKeyBuffer);
      }

      GuarMsgEvt evt = (GuarMsgEvt) m.getBrokerHandle().getLogEvent();

      // A recovered batch is always delivered as one atomic, batched publish.
      if (m.getType() == 27)
      {
        m.getBatchHandle().setAtomic(true);
        m.getBrokerHandle().setBatchedPublish(true);
      }

      boolean needsGuarAck
        = (scratch.m_publisher != null)
          && scratch.m_publisher.needsGuarAck()
          && !(m.getBrokerHandle().isTransactionalPublish());

      // Interbroker and remote-broker acks depend on what the original sender is, not on the
      // scratch publisher.
      boolean needIBGuarAck
        = InterbrokerHook.isSet()
          && InterbrokerHook.isNeighbor(evt.getOrigSender());

      boolean needRBGuarAck = m_reg.getRouterManager().isRemoteBroker(evt.getOrigSender());

      boolean guarAck = needIBGuarAck
                        || needRBGuarAck
                        || needsGuarAck;

      if (DEBUG && guarAck)
      {
        debug("msg " + m.getGuarenteedTrackingNum() + " requires guar ack");
      }

      evt.setGuarAck(guarAck);
      evt.setIBGuarAck(needIBGuarAck);
      evt.setRBGuarAck(needRBGuarAck);
      evt.setAMPHandle(new AMPHandle(this));
      evt.setPubLimiter(scratch.m_pubLimiter);
      evt.setMessageProtection(scratch.m_mp);

      try
      {
        // Each guaranteed client is notified of the pending dispatch before the event delivers to
        // the list.
        for (int i = 0; i < scratch.m_guarClients.m_count; i++)
        {
          ((RecipientWrap) scratch.m_guarClients.m_data[i])
            .getClient()
            .notifyPubDispatch();
        }

        if ((debugFlags & 0x800) != 0)
        {
          debug("Redelivering message; " + evt + " to "
            + scratch.m_guarClients.m_count + " guarclients");
        }

        // An xonce publisher's handle records the original tracking so the ack can be matched
        // after redelivery.
        if (needsGuarAck)
        {
          IXOnceHandle xoh = scratch.m_publisher
            .getXOnceHandle();

          if (xoh != null)
            xoh.addGuarUGA(evt.getOrigTracking());
        }

        evt.deliverMsg(scratch.m_guarClients);
      }
      catch (ESecurityGeneralException ex)
      {
      }
    }

    if (DEBUG)
    {
      debug("processing complete");
    }
  }

  /**
   * A batch whose own TTE has passed is expired as a whole. Otherwise expired sub-messages are
   * removed in place and true is returned, even if none remain.
   */
  private boolean checkBatchExpiration(IMgram batch)
  {
    // check both the batch TTE and the sub message TTEs
    long currTime = EpochClock.getTime();
    if (batch.isTTE() && batch.getTTE() <= currTime)
    {
      return false;
    }

    if (batch.getBatchHandle().hasAnyTTE() == false)
    {
      return true;
    }
    Iterator iter = batch.getBatchHandle().getBatchIterator();

    while (iter.hasNext())
    {
      IMgram m = (IMgram) iter.next();

      // With currTime 1000, a sub-message with TTE 900 is removed and one with TTE 1500 stays; a
      // sub-message whose isTTE is false is never removed.
      if (m.isTTE() && m.getTTE() <= currTime)
      {
        iter.remove();
      }
    }

    return true;
  }

  /**
   * A TTE equal to the current time already counts as expired.
   */
  private boolean checkExpiration(IMgram m)
  {
    if (m.getType() == 27)
    {
      return checkBatchExpiration(m);
    }

    if (m.isTTE() && m.getTTE() <= EpochClock.getTime())
    {
      return false;
    }
    return true;
  }

  /**
   * The main subject is checked first, with its error acks. The undelivered destination is checked
   * only if that passes, and its failures use error code -26.
   */
  private boolean checkPublishPermission(IMgram m, AMPScratchPad scratch, DestinationInfo undelDestInfo)
  {
    String remoteNode = null;
    if (m.forRemoteNode(Config.ROUTING_NODE_NAME)) remoteNode = m.getRouting();

    // check undelivered destination permission if there is one.
    if (checkPublishPermission(m, scratch, true, m.getSubject(), remoteNode))
    {
      if (undelDestInfo != null)
        return checkPublishPermission(m, scratch, false, undelDestInfo.getISubject(), undelDestInfo.getRouting());
      else
        return true;
    }
    return false;
  }

  /**
   * Checks publish rights for one destination: null and temporary subjects pass, a message without
   * a publisher passes, and any other publisher must have a security context. Conflicting HTTP
   * overrides are rejected with -31. A failure sends an error ack for guaranteed or rejectable
   * messages and logs the denial.
   */
  private boolean checkPublishPermission(IMgram m, AMPScratchPad scratch,
    boolean isMgramSubject, ISubject subject, String remoteNode)
  {
    if ((subject != null) && !subject.isTemporary())
    {
      if (scratch.m_publisher == null)
        return true;

      ClientSecurityContext csc = scratch.m_publisher.getCSC();

      if (csc == null)
        throw new EAssertFailure("csc is null");

      ISubject lookupSubject = null;
      // The resolver gives the subject that the ACL is checked against and any override routing
      // node. That override is applied to the message only after permission is granted.
      RoutingSubjectResolver subjectResolver = new RoutingSubjectResolver(m, subject,
        remoteNode);
      try
      {
        lookupSubject = subjectResolver.resolve();
      }
      catch (RoutingSubjectResolver.ConflictingHttpOverrides e)
      {
        Object[] objs =
        {
          -31,
          scratch.m_publisher.getUid(),
          scratch.m_publisher.getAppid(),
          getJmsSubject(subject, remoteNode),
          Arrays.toString(e.getOverrides()) };
        String message = prMessageFormat.format(
          prAccessor.getString("CONFLICTING_HTTP_OVERRIDE_DESTINATIONS"),
          objs);
        BrokerComponent.getComponentContext().logMessage(message, 2);
        if (m.isGuarenteed() || m.isRejectable())
        {
          scratch.m_publisher.sendErrorAck(m, (short) -31, false);
        }
        return false;
      }
      // Permission code 1 is checked first; the fallbacks below use codes 2, 8 and 1 with 2,
      // exactly as they appear.
      boolean ok = Authorize.checkPermission(csc.getPrincipal(), lookupSubject, 1);

      if (ok && subjectResolver.getOverrideRNN() != null)
      {
        if (DEBUG)
        {
          System.out.println("DEBUG: after check permission, setting effective routing node " + subjectResolver.getOverrideRNN());
        }
        m.getRoutingHandle().setRouting(subjectResolver.getOverrideRNN());
      }

      // from a remote broker, drop only the subjects that are not permitted
      if (!ok && isMgramSubject && subject.isMultiSubject() && scratch.m_publisher.isRemoteBroker())
      {
        ISubject filtered = subject.protectedClone();
        Iterator subjects = filtered.getMultiSubjects();
        while (subjects.hasNext())
        {
          ISubject s = (Subject) subjects.next();
          ISubject lookup = s;
          if (remoteNode != null && (remoteNode.equals("") == false))
          {
            lookup = DraDestUtil.getRemoteSubject(s, remoteNode);
          }
          if (!Authorize.checkPermission(csc.getPrincipal(), lookup, 1))
          {
            subjects.remove();
            // log it.
            String username = null;
            try
            {
              username = csc.getPrincipal().getName();
            }
            catch (NullPointerException npe)
            {
              username = "<undefined>";
            }
            String jmsSubject = getJmsSubject(s, remoteNode);
            Object[] obj = { username.replace('$', '.'), jmsSubject };
            String error = prMessageFormat.format(prAccessor.getString("DESTINATION_AUTH_FAILURE"), obj);
            BrokerComponent.getComponentContext().logMessage(error, 2);
          }
        }

        if (filtered.getMultiSubjectCount() > 0)
        {
          if (filtered.getMultiSubjectCount() == 1)
          {
            filtered = (Subject) filtered.getMultiSubjects().next();
          }
          m.setSubject(filtered, m.getSubjectFormat());
          ok = true;
        }
      }

      // For a main subject of type 13 that was denied, permission codes 2 and then 8 are tried in
      // turn.
      if (!ok && isMgramSubject && m.getType() == 13)
      {
        ok = Authorize.checkPermission(csc.getPrincipal(), subject, 2);
        if (!ok)
        {
          ok = Authorize.checkPermission(csc.getPrincipal(), subject, 8);
        }
      }

      // A request also needs codes 1 and 2 on its reply subject, so an allowed publish can still
      // fail here.
      if (ok && isMgramSubject && m.isRequest())
      {
        ok = Authorize.checkPermission(csc.getPrincipal(), m.getReplySubject(), 1)
          && Authorize.checkPermission(csc.getPrincipal(), m.getReplySubject(), 2);
      }

      if (!ok)
      {
        // The denial names the resolver's ACL subject when it has one, otherwise the subject with
        // any remote node prefix, for example "NodeB::orders".
        String errorSubject = subjectResolver.getACLSubjectForDisplay();
        if (errorSubject == null)
        {
          errorSubject = getJmsSubject(subject, remoteNode);
        }
        if (m.isGuarenteed() || m.isRejectable())
        {
          short errorcode = subjectResolver.getNotAuthorizedErrorCode();

          if (isMgramSubject == false)
          {
            errorcode = -26;
          }

          if (scratch.m_publisher != null)
          {
            // The third argument to sendErrorAck is true only for queue messages from a neighbor
            // broker or remote-broker messages with routing. All other publishers get false.
            if ((m.isPTP() && InterbrokerHook.isSet()
                  && scratch.m_publisher.isInterbroker())
                || (scratch.m_publisher.isRemoteBroker()
                  && (m.getRouting() != null)))
            {
              scratch.m_publisher.sendErrorAck(m, errorcode, true);

              if (DEBUG)
              {
                debug("Acknowledging publish permission failure from RemoteBroker: origTracking="
                  + m.getGuarenteedTrackingNum()
                  + " Sender: "
                  + scratch.m_publisher.getId());
              }
            }
            else
            {
              scratch.m_publisher.sendErrorAck(m, errorcode, false);
            }
          }
        }
        // log it.
        String username = null;
        try
        {
          username = csc.getPrincipal().getName();
        }
        catch (NullPointerException npe)
        {
          username = "<undefined>";
        }
        Object[] obj = { username.replace('$', '.'), errorSubject };
        String error = prMessageFormat.format(prAccessor.getString("DESTINATION_AUTH_FAILURE"), obj);
        BrokerComponent.getComponentContext().logMessage(error, 2);
        return false;
      }
    }
    return true;
  }

  /**
   * Resets the scratch search results, assigns the next dispatch id and stores the subject matches
   * in scratch.m_matches. It also decides whether the message can be batched and whether the batch
   * is atomic.
   */
  private void lookup(IMgram m, AMPScratchPad scratch)
  {
    BrokerSearchResults bsr = scratch.m_bsr;
    bsr.reset();

    boolean groupSubscriptionOnly = scratch.m_groupSubscriptionOnly;
    LBSTrackingInfo groupSubscriptionList = scratch.m_groupSubscriptionList;

    ArrayList matches = null;

    // Dispatch ids must be unique across threads, so the increment is done under this object's
    // monitor.
    synchronized (this)
    {
      scratch.m_dispatchId = m_dispatchId++;
    }

    ISubject subject = m.getSubject();

    // Group-only lookups take their matches from the group subscription list, asking for
    // persistence unless the message is non-persistent replicated. They are then wrapped as one
    // subject match.
    if (groupSubscriptionOnly)
    {
      if (DEBUG)
      {
        debug("group subscriptions only - look up subscriber(s)");
      }

      GroupSubscriptions.GSLookupResult result = m_reg
        .getGroupSubscriptions().lookUpSubscribers(groupSubscriptionList,
          (!m.isNonPersistentReplicated()));

      matches = new ArrayList(1);

      // pack up the matches in a subject subscription match object
      matches.add(bsr.createSubjectSubscriptionMatches(subject, result.m_matches));

      // Batching is allowed only for a single subject, and atomic batching only when batching is
      // allowed and the interceptor layer is off.
      if (subject.isMultiSubject() == false)
      {
        scratch.m_isBatchable = result.m_isBatchable;

        if (scratch.m_isBatchable && (Config.LG_ENABLE == false))
        {
          scratch.m_isBatchAtomic = result.m_isBatchAtomic;
        }
        else
        {
          scratch.m_isBatchAtomic = false;
        }
      }
      else
      {
        scratch.m_isBatchable = false;
        scratch.m_isBatchAtomic = false;
      }
    }
    else
    {
      // The normal path searches registered subscribers; batchability is only considered for type
      // 27 messages.
      m_reg.subscribers(subject, bsr);

      BrokerSearchResults.SubscriptionsResult result = bsr.getSubscriptions();

      matches = result.m_subjectMatches;

      if (m.getType() == 27)
      {
        scratch.m_isBatchable = result.isBatchable();

        if (scratch.m_isBatchable
          && (subject.isMultiSubject() == false)
          && (Config.LG_ENABLE == false))
        {
          scratch.m_isBatchAtomic = result.isBatchAtomic(m.isNonPersistentReplicated());
        }
        else
        {
          scratch.m_isBatchAtomic = false;
        }
      }
      else
      {
        scratch.m_isBatchable = false;
        scratch.m_isBatchAtomic = false;
      }
    }

    scratch.m_matches = matches;
  }

  /**
   * Runs lookup and then processSubscribers, so the scratch recipient vectors reflect the
   * message's subject.
   */
  void lookUpSubscribers(IMgram m, AMPScratchPad scratch, HashSet targetClients)
  {
    lookup(m, scratch);

    processSubscribers(m, scratch, targetClients, false);
  }

  /**
   * With interbroker support on, matching runs between startPubDispatch and finishPubDispatch. The
   * finally block guarantees the pending count is released even if matching throws.
   */
  private void processSubscribers(IMgram m, AMPScratchPad scratch, HashSet targetClients, boolean trackClients)
  {
    if (!Config.ENABLE_INTERBROKER)
    {
      processSubscribersInternal(m, scratch, targetClients, trackClients);
    }
    else
    {
      try
      {
        startPubDispatch();

        processSubscribersInternal(m, scratch, targetClients, trackClients);
      }
      finally
      {
        finishPubDispatch();
      }
    }
  }

  /**
   * Turns scratch.m_matches into at most one recipient per client, then sorts the recipients into
   * queue, reliable and guaranteed vectors. It also sets xonce, persistence, proxy and
   * per-neighbor group tables in the scratch pad. Group subscription inputs are read once and
   * cleared at the start.
   */
  private void processSubscribersInternal(IMgram m, AMPScratchPad scratch,
    HashSet targetClients, boolean trackClients)
  {
    int i;

    RecipientVector guarClients = scratch.m_guarClients;

    RecipientVector relClients = scratch.m_relClients;

    RecipientVector ptpClients = scratch.m_ptpClients;

    IClientContext publisher = scratch.m_publisher;

    boolean groupSubscriptionOnly = scratch.m_groupSubscriptionOnly;
    LBSTrackingInfo groupSubscriptionList = scratch.m_groupSubscriptionList;

    scratch.m_groupSubscriptionOnly = false;
    scratch.m_groupSubscriptionList = null;

    scratch.m_proxyRecipsTable = null;

    scratch.m_groupSubscriptionsByNeighbor = null;

    scratch.m_xonce = false;

    scratch.m_persist = false;

    ISubject fullSubject = m.getSubject();

    ArrayList subjectMatches = scratch.m_matches;

    FastVector matchClients = new FastVector(scratch.m_bsr.m_subCount);

    long dispatchId = scratch.m_dispatchId;

    boolean isAdminSubject = SessionConfig.isSystemSubject(fullSubject);

    // hops is 1 only for a local publisher that is not a neighbor broker; messages from neighbors
    // or without a publisher use -1.
    int hops = ((publisher != null) &&
      !publisher.isInterbroker()) ? 1 : -1;

    if (!isAdminSubject && DEBUG)
    {
      debug("Found " + scratch.m_bsr.m_subCount +
        " matches for subject " + fullSubject);
    }

    // the subscription chosen for each matched group subscription
    HashMap groupSubSelections = null;
    for (int sm = 0; sm < subjectMatches.size(); sm++)
    {
      BrokerSearchResults.SubjectSubscriptionMatches subjectMatch =
        (BrokerSearchResults.SubjectSubscriptionMatches) subjectMatches.get(sm);

      ISubject matchSubject = subjectMatch.getSubject();

      FastVector matches = subjectMatch.getMatches();

      if (DEBUG)
      {
        System.out.println("Processing " + matches.m_count + " subscribers for " + matchSubject);
      }

      for (i = 0; i < matches.m_count; i++)
      {
        ISubjectMatchObject match = (ISubjectMatchObject) matches.m_data[i];

        BrokerSubscription bs = null;
        IClientContext client = null;

        // A group-only lookup should yield only group subscriptions; a plain broker subscription
        // found there is skipped.
        if (groupSubscriptionOnly && match instanceof BrokerSubscription)
        {
          if (DEBUG)
          {
            debug("unexpected broker subscription while a group subscription was expected.");
          }
        }
        else
        {
          boolean selectorCheckAlreadyDoneForCWADSProxy = false;

          if (match instanceof GroupSubscription)
          {
            GroupSubscription gsMatch = (GroupSubscription) match;

            GroupSubscriptionClientContext groupcc = gsMatch.getGroupCC();

            // A group without a client context cannot receive the message and is skipped.
            if (groupcc == null)
            {
              continue;
            }

            boolean targeted = false;
            if (targetClients != null)
            {
              // delivering to targeted clients: the group must have a targeted member
              bs = gsMatch.getOneSubscription(targetClients);
              // Targeted delivery picks a member among the target clients. A group with recovered
              // in-doubt members, or a member whose broker-side selector rejects the message,
              // leaves nothing selected, and the group is skipped.
              if (groupcc.hasRecoveredInDoubtMembers())
              {
                bs = null;
              }
              if (bs != null && bs.hasSelector() && bs.getSelectorAtBroker()
                && !bs.isMessageForSubscription(m))
              {
                bs = null;
              }
              if (bs == null)
              {
                continue;
              }
              targeted = true;
            }

            if (groupSubSelections == null)
            {
              groupSubSelections = new HashMap();
            }
            // Repeat match of a group already resolved: the cached member is reused. If the group
            // itself was chosen earlier, it is added again only when it needs persistence for this
            // message.
            if (groupSubSelections.containsKey(gsMatch))
            {
              bs = (BrokerSubscription) groupSubSelections.get(gsMatch);
              if (bs == null && gsMatch.needsPersistence(m))
              {
                client = groupcc;
              }
            }
            else
            {
              if (!targeted)
              {
                // Messages from a neighbor are offered to the group only if okToSend accepts the
                // incoming group subscription list, which is then passed to member selection.
                if (publisher != null && publisher.isInterbroker())
                {
                  // message from a neighbor
                  if (!gsMatch.okToSend(groupSubscriptionList))
                  {
                    continue;
                  }
                  if (DEBUG)
                  {
                    debug("ok to send, group = " + gsMatch.getSubject());
                  }
                  bs = gsMatch.selectBrokerSubscription(m, groupSubscriptionList, null);
                }
                else
                {
                  bs = gsMatch.selectBrokerSubscription(m, null, null);
                }

                // Recovered in-doubt members block member selection.
                if (groupcc.hasRecoveredInDoubtMembers())
                {
                  bs = null;
                }
              }
              if (bs != null)
              {
                // When the publisher is a neighbor, a selected member on another broker is dropped
                // if cluster hops are limited or that broker is the sender. This keeps the message
                // from being forwarded on again or sent back.
                if (publisher != null && publisher.isInterbroker())
                {
                  boolean remote = false;
                  IClientContext cc = bs.getClient();
                  if (cc.isInterbroker())
                  {
                    remote = true;
                  }
                  else
                  {
                    IClientContext activecc = cc.getCWADSActiveBroker();

                    if (activecc != null && activecc.isInterbroker())
                    {
                      remote = true;
                      cc = activecc;
                    }
                  }

                  // do not pass the message on to another neighbor or back to the sender
                  if (remote && (GroupSubscriptionClientContext.s_limitClusterHops
                    || cc.getId() == publisher.getId()))
                  {
                    bs = null;
                  }
                }

                if (bs != null)
                {
                  groupSubSelections.put(gsMatch, bs);
                }
              }
              if (bs != null)
              {
                boolean remote = false;
                IClientContext cc = bs.getClient();
                if (cc.isInterbroker())
                {
                  remote = true;
                }
                else
                {
                  // A local member whose CWADS active broker is a neighbor is treated as remote
                  // and reached through that broker.
                  IClientContext activecc = cc.getCWADSActiveBroker();

                  if (activecc != null && activecc.isInterbroker())
                  {
                    remote = true;
                    cc = activecc;
                  }
                }

                // Remote members are grouped per neighbor id; each neighbor's LBSTrackingInfo
                // collects the target group names for that broker.
                if (remote)
                {
                  String groupSub = gsMatch.getGroupName();

                  LBSTrackingInfo groups = null;
                  if (scratch.m_groupSubscriptionsByNeighbor == null)
                  {
                    scratch.m_groupSubscriptionsByNeighbor = new LongHashTable();
                  }
                  else
                  {
                    groups = (LBSTrackingInfo) scratch.m_groupSubscriptionsByNeighbor.get(cc.getId());
                  }

                  if (groups != null)
                  {
                    if (DEBUG)
                    {
                      debug("adding group subscription " + groupSub + " for neighbor " + cc.getId());
                    }
                    groups.addTargetGroup(groupSub);
                  }
                  else
                  {
                    groups = new LBSTrackingInfo();

                    // Transit history is carried over and extended with this broker's id. For
                    // example, an incoming history [A] at broker B becomes [A, B]; a first hop
                    // starts the history with B alone.
                    if (hops != 1 && groupSubscriptionList != null)
                    {
                      groups.copyTransitHistory(groupSubscriptionList.getTransitHistory());
                      groups.addTransitHistory(m_reg.getId());
                    }
                    else
                    {
                      // we are the first hop
                      groups.addTransitHistory(m_reg.getId());
                    }

                    if (DEBUG)
                    {
                      debug("Added LBS transit history: " + groups);
                    }

                    groups.addTargetGroup(groupSub);
                    scratch.m_groupSubscriptionsByNeighbor.put(cc.getId(), groups);
                  }

                  client = cc;
                }
                else
                {
                  client = bs.getClient();
                }
              }
              else
              {
                // no member selected; the group itself receives the message
                if (!gsMatch.checkGroupInterestInMgram(m))
                {
                  continue;
                }
                // For a guaranteed message needing persistence, recorded recipients that belong to
                // this group are rewritten to point at the group context, so redelivery goes
                // through the group.
                if (gsMatch.needsPersistence(m) && m.isGuarenteed())
                {
                  try
                  {
                    AgentGuarMsgTracker tracker = AgentGuarMsgTracker.getTracker(m.getGuarenteedTrackingNum());
                    if (tracker != null)
                    {
                      FastVector guarRecips = tracker.getEvent().getGuarRecipients();
                      if (guarRecips != null)
                      {
                        // replace recorded group members by the group
                        long groupid = groupcc.getId();
                        // Walks the whole backing array, skipping empty slots.
                        for (int idx = 0; idx < guarRecips.m_data.length; idx++)
                        {
                          RecipientWrap rw = (RecipientWrap) guarRecips.m_data[idx];
                          if (rw != null)
                          {
                            if (rw.getGroupCCId() == groupid)
                            {
                              if (DEBUG) { debug("Replacing " + rw.getClient() + " with group"); }
                              rw.setClientContext(groupcc);
                            }
                          }
                        }
                      }
                    }
                  }
                  catch (ETrackingNumNotFound e1)
                  {
                  }
                }
                // The group context itself becomes the recipient and the choice is cached as null.
                client = groupcc;
                groupSubSelections.put(gsMatch, null);
              }
            }
            if (client == null && bs != null)
            {
              client = bs.getClient();
            }
          }
          else
          {
            // subscription
            bs = (BrokerSubscription) matches.m_data[i];

            // Plain subscription: its client is the candidate recipient unless targeted delivery
            // excludes its client id.
            if (bs != null)
            {
              client = bs.getClient();
            }

            if (targetClients != null && bs != null && !targetClients.contains(new Long(bs.getClientId())))
            {
              continue;
            }

            // Subscriptions whose proxying handle redirects may be rerouted to the CWADS active
            // broker. Both the client and the active broker must be in state 8 and the selector
            // must pass; when these hold the selector is not checked again later.
            if (InterbrokerHook.isSet() && client != null
                && client.getProxyingHandle() != null &&
                client.getProxyingHandle().redirectToProxy())
            {
              // reroute to the CWADS active broker
              IClientContext activeBrokerCC = client.getCWADSActiveBroker();

              if ((activeBrokerCC != null)
                  && activeBrokerCC.isInterbroker()
                  && (client.getState() == 8)
                  && (activeBrokerCC.getState() == 8)
                  && (bs.hasSelectors() == false
                       || bs.getSelectorAtBroker() == false
                       || bs.isMessageForSubscription(m)))
              {
                selectorCheckAlreadyDoneForCWADSProxy = true;

                if (DEBUG) System.out.println
                ("CWADS_DEBUG: lookupSubscribers rerouting message to cwads active broker\n old client = "
                    + client + "\n new client = " + activeBrokerCC);

                // The reroute happens only when the client is not already prepared for this
                // dispatch and the message did not come from a neighbor. The proxied client is
                // recorded once under the active broker's id in scratch.m_proxyRecipsTable.
                if (client.preparedToSend(dispatchId) == false
                  && InterbrokerHook.isNeighbor(m.getBrokerHandle().getSenderID()) == false)
                {
                  FastVector proxied = null;

                  if (scratch.m_proxyRecipsTable == null)
                  {
                    scratch.m_proxyRecipsTable = new LongHashTable();
                  }
                  else
                  {
                    proxied = (FastVector) scratch.m_proxyRecipsTable
                      .get(activeBrokerCC.getId());
                  }

                  if (proxied == null)
                  {
                    proxied = new FastVector();
                    scratch.m_proxyRecipsTable.put(activeBrokerCC.getId(), proxied);
                  }

                  if (proxied.indexOf(client, 0) == -1)
                  {
                    proxied.addElement(client);
                  }

                  client = activeBrokerCC;
                }
              }
            }
          }

          if (client != null)
          {
            if (DEBUG)
            {
              debug("matched client "
                + AgentRegistrar.getAgentRegistrar().getClientFullName(client.getId()));
            }

            if (!isAdminSubject && DEBUG)
            {
              debug("client isRemoteNode? " +
                     client.isRemoteNode() + " appid: " +
                     client.getAppid()
              );
            }

            // system messages go only to system or matching temporary subscriptions
            if (isAdminSubject &&
                ((bs == null) ||
                 !(SessionConfig.isSystemSubject(bs.getSubject()) ||
                   (matchSubject.isTemporary() &&
                    bs.getSubject().hasTemporary() &&
                    bs.getSubject().hasIntersect(matchSubject))
                   )
                 )
                )
            {
              if (DEBUG)
              {
                debug("dropping system message for " +
                           client.getId());
              }
              continue;
            }
            else if (client.isRemoteNode())
            {
              if (matchSubject.isSonicMQSubject())
              {
                continue;
              }

              boolean isGSAPublication = false;

              IRoutingHandle rh = m.getRoutingHandle();

              if (rh.isGSAPublication()) isGSAPublication = true;

              // Remote-node clients are skipped when the publisher is a neighbor. For a
              // remote-broker publisher they are skipped only for GSA publications with forwarding
              // disabled; for any other publisher, only when its session version is below 25.
              if ((publisher != null &&
                    ((InterbrokerHook.isSet() && publisher.isInterbroker())
                       ||
                      (publisher.isRemoteBroker()
                        ? (isGSAPublication && !m_reg.getGSManager().isForwardingEnabled())
                        : publisher.getClientSessionVer() < 25
                        )
                   )
                 )
              )
              {
                continue;
              }
              else if (isGSAPublication)
              {
                // avoid routing loops
                if (rh.isNodeInPath(client.getTargetNodeName()) == true)
                {
                  // The target node is already in the routing path, so sending there would loop.
                  if (DEBUG) debug(
                    "LOOP ROUTING detected, stop routing to " + client.getTargetNodeName()
                  );

                  continue;
                }
              }
            }

            // filter messages that don't match a selector at the broker
            if (!isAdminSubject
                 && !selectorCheckAlreadyDoneForCWADSProxy
                 && !(match instanceof GroupSubscription)
                 && bs.hasSelectors()
                 && bs.getSelectorAtBroker()
               )
            {
              // Broker-side selectors are checked here only for plain subscriptions on non-system
              // subjects whose selector was not already evaluated for the CWADS reroute.
              if (!bs.isMessageForSubscription(m)) continue;
            }

            m_reg.getGSManager().onSubjectMatch(bs, m);

            // Without a subscription the delivery label comes from the group; otherwise the
            // subscription derives it from the message.
            Label matchLabel = null;
            if (bs == null && client.isGroupSubscription())
            {
              matchLabel = ((GroupSubscriptionClientContext) client).getGroupDeliveryLabel();
            }
            else if (bs == null && client.isGroupSubscriptionMember())
            {
              matchLabel = client.getGroupSubscriptionCC().getGroupDeliveryLabel();
            }
            else
            {
              matchLabel = bs.getMsgDeliveryLabel(m);
            }

            // prepareToSend merges repeat matches of the same client within this dispatch id. A
            // false result drops the repeat, so each client is added once.
            if (!client.prepareToSend(m, matchLabel, (targetClients != null), dispatchId, matchSubject))
            {
              if (DEBUG)
              {
                debug("removing duplicate subscription for " +
                           client.getId());
              }

              continue;
            }

            matchClients.addElement(client);
          }
        }
      } // for all matches at a given subject
    } // for all subject matches

    // The recipient vectors are reused between dispatches, so their counts are reset before
    // refilling.
    relClients.m_count = 0;
    guarClients.m_count = 0;
    ptpClients.m_count = 0;

    if (fullSubject.isMultiSubject())
    {
      m.setSubject(m.getSubject(), 4);
    }

    // sort the matched clients into the recipient lists
    for (i = 0; i < matchClients.m_count; i++)
    {
      IClientContext cc = (IClientContext) matchClients.m_data[i];
      if (cc == null) continue;

      // The merge scratch pad holds the combined label and subject filter for this dispatch. An
      // empty filter means none of the client's subjects remain, and the client gets nothing.
      BaseClientContext.MergeScratchPad msp = cc.getMergeScratchPad(dispatchId);
      Label lab = msp.m_deliveryLabel;

      if (msp.m_subjectFilter != null)
      {
        if (msp.m_subjectFilter.size() == 0)
        {
          continue;
        }
        ISubjectFilter sf = new SubjectFilter(msp.m_subjectFilter);
        m.getBrokerHandle().addSubjectFilter(cc.getSubjectFilterId(), sf);
      }

      // Every recipient that survives is notified of the pending dispatch; undoPubDispatch
      // releases this on early exits.
      cc.notifyPubDispatch();

      if (DEBUG)
      {
        if (m.getSubject().isSystem() == false
          && BrokerComponent.isManagementSubject(m.getSubject().getSubjectString()) == false)
        {
          System.out.println("Match for message to " + m.getSubject() +
            " -- " + cc.getUid() + "/" + cc.getAppid());
        }
      }

      // Only neighbor recipients carry the per-neighbor group subscription info into their
      // wrapper.
      LBSTrackingInfo groups = null;

      if (cc.isInterbroker() && scratch.m_groupSubscriptionsByNeighbor != null)
      {
        groups = (LBSTrackingInfo) scratch.m_groupSubscriptionsByNeighbor.get(cc.getId());

        if (DEBUG)
        {
          debug("adding group subscription info " + groups + " to recipient wrapper for neighbor " + cc);
        }
      }

      // Classification order: remote-node clients are queue recipients; discardable messages are
      // reliable; guaranteed labels on system subjects are guaranteed and persistent.
      // Non-persistent labels are reliable unless the message is non-persistent replicated and the
      // client is a new-enough xonce client with a guaranteed label. Everything else is
      // guaranteed.
      if (cc.isRemoteNode())
      {
        ptpClients.addElement(cc, lab);
        scratch.m_xonce = true;
        if (m.isJMSPersistent())
        {
          scratch.m_persist = true;
        }
      }
      else if (m.isDiscardable())
      {
        relClients.addElement(cc, lab, groups);
      }
      else if (lab.isGuaranteed() && isAdminSubject)
      {
        guarClients.addElement(cc, lab, groups);
        scratch.m_persist = true;
      }
      else if (!lab.isPersistent() &&
              (!m.isNonPersistentReplicated()
              ||
              (((cc.isXOnce() == false) || (cc.getClientSessionVer() < 28))
                &&
               (lab.isGuaranteed() == false || isAdminSubject)))
       )
      {
        // For example, a non-persistent label on a message that is not non-persistent replicated
        // is always sent reliably, whatever the client.
        relClients.addElement(cc, lab, groups);
      }
      else
      {
        // Guaranteed recipients make the dispatch xonce. JMS-persistent messages also persist
        // unless they are non-persistent replicated without replication enabled.
        guarClients.addElement(cc, lab, groups);
        scratch.m_xonce = true;
        if (m.isJMSPersistent() &&
             ((!m.isNonPersistentReplicated() || Config.REPLICATED)))
        {
          scratch.m_persist = true;
        }
      }

      // Used for batched sub-messages: each client is recorded once so sendBatch can release its
      // batch.
      if (trackClients)
        scratch.m_clients.put(cc, cc);
    }
  }

  /**
   * Blocks new publish dispatches and waits until those in progress have finished. The count is
   * raised before waiting, so dispatches cannot start meanwhile. Interrupts are deferred and
   * re-asserted afterwards, and every call must be paired with unlockPubDispatch.
   */
  public void lockPubDispatch()
  {
    boolean interrupted = false;
    synchronized (m_pubDispatchLock)
    {
      m_dispatchLockCount++;

      while (m_pendingDispatchCount > 0)
      {
        try
        {
          m_pubDispatchLock.wait();
        }
        catch (InterruptedException ie)
        {
          interrupted = true;
        }
      }
    }

    if (interrupted)
    {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Releases one lock. The count is clamped at zero, with a logged assertion if it would go
   * negative, and waiters are woken only when no lock remains.
   */
  public void unlockPubDispatch()
  {
    synchronized (m_pubDispatchLock)
    {
      m_dispatchLockCount--;

      if (m_dispatchLockCount < 0)
      {
        m_dispatchLockCount = 0;

        Throwable t = new EAssertFailure(this + ": ERROR negative dispatchLockCount!");

        BrokerComponent.getComponentContext().logMessage(t, 1);
      }

      if (m_dispatchLockCount == 0)
      {
        m_pubDispatchLock.notifyAll();
      }
    }
  }

  /**
   * Waits until no lock holder remains, then counts one more pending dispatch. Interrupts are
   * deferred like in lockPubDispatch, and every call must be paired with finishPubDispatch.
   */
  private final void startPubDispatch()
  {
    boolean interrupted = false;
    synchronized (m_pubDispatchLock)
    {
      while (m_dispatchLockCount > 0)
      {
        try
        {
          m_pubDispatchLock.wait();
        }
        catch (InterruptedException ie)
        {
          interrupted = true;
        }
      }

      m_pendingDispatchCount++;
    }

    if (interrupted)
    {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Ends one dispatch, asserting on a negative count, and wakes lockers once no dispatch is
   * pending.
   */
  private final void finishPubDispatch()
  {
    synchronized (m_pubDispatchLock)
    {
      m_pendingDispatchCount--;

      if (m_pendingDispatchCount < 0)
      {
        throw new EAssertFailure(this + ": ERROR negative pendingDispatchCount!");
      }

      if (m_pendingDispatchCount == 0)
      {
        m_pubDispatchLock.notifyAll();
      }
    }
  }

  /**
   * Attaches a fixed delivery list to a logged message. The tracker's monitor is taken before the
   * event's, and the tracker is marked as having a delivery list. A transacted event becomes
   * non-transacted, and the runtime handles are re-attached.
   */
  private void setDeliveryInfo(AgentGuarMsgTracker tracker
                              , RecipientVector guarClients
                              , RecipientVector ptpClients
                              , long[] ptpTrackingNums
                              , boolean xonce
                              , LongHashTable proxyRecipsTable
                              , PublishLimiter pubLimiter
                              , IMessageProtection mp
                              , boolean cloneProxyRecipsTable
                              , LongHashTable subjectFilters
                              , LongHashTable proxyLBSRecipsTable
                              )
  {
    synchronized (tracker)
    {
      GuarMsgEvt guarEvt = tracker.getEvent();

      tracker.setHasDeliveryListEvt();

      synchronized (guarEvt)
      {
        guarEvt.setDeliveryInfo(guarClients, ptpClients
                                , ptpTrackingNums
                                , xonce, proxyRecipsTable
                                , cloneProxyRecipsTable
                                , subjectFilters
                                , proxyLBSRecipsTable);

        if (guarEvt.isTransacted())
        {
          guarEvt.setNonTransacted();
        }

        guarEvt.setAMPHandle(new AMPHandle(this));

        guarEvt.setPubLimiter(pubLimiter);

        guarEvt.setMessageProtection(mp);
      }
    }
  }

  /**
   * Delivers one message to the recipients in the scratch pad. It builds reliable and guaranteed
   * copies, reserves queue space and tracking numbers, and logs either a new GuarMsgEvt or a
   * DeliveryListEvt for an already logged message. Non-persistent delivery allocates tracking
   * directly. Any exception is logged and swallowed.
   */
  private void deliver(IMgram m, AMPScratchPad scratch, boolean sendAck, boolean guarMsgEvtAlreadyLogged, AgentGuarMsgTracker[] subMgramTrackers)
  {
    RecipientVector guarClients = scratch.m_guarClients;
    RecipientVector relClients = scratch.m_relClients;
    RecipientVector ptpClients = scratch.m_ptpClients;
    PublishLimiter pubLimiter = scratch.m_pubLimiter;
    IClientContext publisher = scratch.m_publisher;
    boolean xonce = scratch.m_xonce;
    boolean persist = scratch.m_persist;

    IMessageProtection mp = scratch.m_mp;

    try
    {
      AgentGuarMsgTracker tracker = null;
      // Sub-message trackers are only valid for batch (type 27) messages.
      if (subMgramTrackers != null
          &&
        (m.getType() != 27))
      {
        throw new EAssertFailure(
          "Multiple trackers can only be associated with mgrams of BATCH type");
      }

      // subMgramTrackers != null once the corresponding batch has been split
      boolean processMultipleTrackers = (subMgramTrackers != null);

      // An already logged message reuses its tracker. If nothing persistent was matched, the
      // tracker and any sub trackers are canceled and delivery continues as non-persistent.
      if (guarMsgEvtAlreadyLogged && (scratch.m_dmqOverride == false))
      {
        // get tracker for the message already in the log
        long trkno = m.getGuarenteedTrackingNum();

        try
        {
          tracker = AgentGuarMsgTracker.getTracker(trkno);
        }
        catch (ETrackingNumNotFound e)
        {
          throw new EAssertFailure("Transacted message from log; can't find tracker " + trkno);
        }

        if (tracker == null)
        {
          throw new EAssertFailure(
            "No tracker for TxnPublish from log; subj= " + m.getSubject());
        }

        if (persist == false && tracker != null)
        {
          tracker.canceled();

          if (processMultipleTrackers)
          {
            int ii = 0;

            while (ii < subMgramTrackers.length)
            {
              subMgramTrackers[ii].canceled();
              ii++;
            }
          }

          if ((debugFlags & 0x800) != 0)
          {
            debug("newMgram: log-based transactedpublish; persist=false; message removed from log; tid= " + m.getBrokerHandle().getTxnPublishTid() + " trk= " + tracker.getTracking());
          }

          tracker = null;
        }
      }

      IMgram ptpMgram = null;

      // The queue copy is cloned before the message key is placed on m.
      if (ptpClients.m_count > 0)
      {
        ptpMgram = (IMgram) m.protectedClone();
      }

      placeMessageKey(m, mp, scratch);

      IMgram guarMgram = null;
      IMgram relMgram = null;

      // Guaranteed messages go to guaranteed recipients as m itself, while reliable recipients get
      // a clone downgraded to reliable, including every batch sub-message. Non-guaranteed messages
      // clone for guaranteed recipients and use m for reliable ones.
      if (m.isGuarenteed())
      {
        if (relClients.m_count > 0)
        {
          // reliable recipients get a reliable clone
          relMgram = (IMgram) m.protectedClone();
          relMgram.setReliable();
          if (relMgram.getType() == 27)
          {
            Iterator iter = relMgram.getBatchHandle().getBatchIterator();
            while (iter.hasNext())
            {
              ((IMgram) iter.next()).setReliable();
            }

            relMgram.getBatchHandle().syncBatch();
          }
          handleMessageProtection(relMgram, mp);
          relMgram.sync();
        }

        guarMgram = m;
      }
      else
      {
        if (guarClients.m_count > 0)
        {
          guarMgram = (IMgram) m.protectedClone();
        }
        if (relClients.m_count > 0)
        {
          relMgram = m;

          if (relMgram.getType() == 27)
          {
            relMgram.getBatchHandle().syncBatch();
          }

          handleMessageProtection(relMgram, mp);
          relMgram.sync();
        }
      }

      // A guaranteed ack is owed only for a guaranteed, non-transactional publish from a publisher
      // that needs one.
      boolean needsGuarAck = ((m.isGuarenteed())
                              && (publisher != null)
                              && (publisher.needsGuarAck())
                              && !(m.getBrokerHandle().isTransactionalPublish()));

      // No guaranteed and no queue recipients: only reliable delivery, acks and duplicate handling
      // remain, and this branch always returns.
      if (guarClients.m_count == 0 && ptpClients.m_count == 0)
      {
        if (m.isGuarenteed() || m.isRejectable())
        {
          // A request with no recipients at all is refused with -14 when an ack is due or the
          // message is rejectable. Any logged tracker is canceled, since there is nothing to
          // deliver.
          if (relClients.m_count == 0 && m.isRequest())
          {
            if (publisher != null && (sendAck || m.isRejectable()))
            {
              if (DEBUG) { debug("No subscribers for subject " + m.getSubject()); }

              publisher.sendErrorAck(m, (short) -14, false);
            }

            if (tracker != null && m.isGuarenteed())
            {
              tracker.canceled();

              if (processMultipleTrackers)
              {
                int ii = 0;

                while (ii < subMgramTrackers.length)
                {
                  subMgramTrackers[ii].canceled();

                  ii++;
                }
              }

              if ((debugFlags & 0x800) != 0)
              {
                debug("newMgram: log-based transactedpublish; No subscribers for subject " + m.getSubject() + " tid= " +
                  m.getBrokerHandle().getTxnPublishTid() + " tracker = " + tracker.getTracking()
                );
              }

              tracker = null;
            }

            return;
          }

          if (publisher != null && sendAck && m.isGuarenteed())
          {
            publisher.sendAck(m.getGuarenteedTrackingNum(), m,
                               m.getBrokerHandle().getRedirectAckTarget());
          }

          // Successor messages are discarded as duplicates unless group subscription redelivery is
          // allowed.
          if (m.isSuccessor() && !scratch.m_gsRedeliveryOk)
          {
            if (DEBUG)
              debug("discarding duplicate message");
            scratch.undoPubDispatch();
            return;
          }
        }

        if (relClients.m_count > 0)
        {
          // With a DMQ override the message is moved to the topic before reliable delivery.
          if (scratch.m_dmqOverride)
          {
            m_reg.getQMsgStateMgr().moveMsgToTopic(m, null, true, true);
          }
          sendSecuredToClients(relClients, relMgram, pubLimiter, scratch.m_groupSubscriptionsByNeighbor);
        }

        return;
      }

      long[] ptpTrackingNums = null;
      // Discardable queue messages need no tracking or space reservation. The others take their
      // tracking from the logged tracker, or from the message itself when no tracker exists.
      if (ptpClients.m_count > 0) // queue
      {
        long origTracking = 0;
        if (!ptpMgram.isDiscardable())
        {
          boolean needTracking = m.isGuarenteed();

          if (needTracking)
          {
            if (tracker != null)
            {
              origTracking = tracker.getOrigTracking();
            }
            else
            {
              origTracking = m.getGuarenteedTrackingNum();
            }
          }

          if (DEBUG) { debug("Reserving queue space for " +
              ptpClients.m_count + " queue recipients"); }

          // Only the first queue recipient shapes the shared copy here; deliverToQueues clones it
          // again per recipient.
          preparePtpMgram(ptpMgram, (RecipientWrap) ptpClients.m_data[0], origTracking, needTracking, /* clone */ false);

          if (!scratch.m_dmqOverride)
          {
            // Queue space is reserved for all queue recipients at once. Failure undoes the
            // dispatch and drops the message, except under a DMQ override, which skips the
            // reservation.
            if (m_qproc.reserveQSpace(ptpMgram, publisher, ptpClients) == false)
            {
              if (DEBUG) { debug("Not sufficient queue space"); }

              scratch.undoPubDispatch();
              return;
            }
          }

          // one tracking number per queue recipient
          ptpTrackingNums = new long[ptpClients.m_count];
          for (int ii = 0; ii < ptpTrackingNums.length; ii++)
          {
            // One new sequence number per queue recipient, masked to its low 48 bits.
            ptpTrackingNums[ii] = (m_reg.getLogManager().allocSeqNo()) & 0xffffffffffffL;
          }
        }
      }

      if (persist) // something persistent was found to route to
      {
        // Broker-to-broker acks are owed only for xonce guaranteed messages from a neighbor or
        // remote broker.
        boolean needIBGuarAck = ((xonce == true)
                                 && (scratch.m_publisher != null)
                                 && (m.isGuarenteed() == true)
                                 && (InterbrokerHook.isSet() == true)
                                 && (scratch.m_publisher.isInterbroker() == true));

        boolean needRBGuarAck = ((xonce == true)
                                 && (scratch.m_publisher != null)
                                 && (m.isGuarenteed() == true)
                                 && (scratch.m_publisher.isRemoteBroker() == true));

        boolean isFTPublisher = ((m.isGuarenteed() == true) &&
          (publisher != null && publisher.needsGuarAck()));

        boolean hasGuarSubs = ((guarClients != null)
                               && (guarClients.m_count > 0));

        boolean isBrokerPublisher = ((needIBGuarAck == true) ||
                                      (needRBGuarAck == true));

        // Set when a broker publisher's guaranteed recipients include at least one xonce client.
        boolean hasAnyFTSubs = false;

        if ((isBrokerPublisher == true) && (hasGuarSubs == true))
        {
          for (int i = 0; i < guarClients.m_count; i++)
          {
            RecipientWrap rw = (RecipientWrap) guarClients.m_data[i];
            IClientContext recipient = (rw != null ? rw.getClient() : null);
            if ((recipient == null) || (recipient.isXOnce() == false))
            {
              continue;
            }

            hasAnyFTSubs = true;

            break;
          }
        }

        // Delivery waits for the log flush when forced, or when replication is on and there are
        // guaranteed subscribers.
        boolean deliverOnFlush
          = scratch.m_forceDeliverOnFlush
            || (Config.REPLICATED && hasGuarSubs == true);

        // With xonce recovery on, guaranteed subscribers also force a flush wait when the
        // publisher needs acks, or when a broker publisher has an xonce subscriber.
        deliverOnFlush = deliverOnFlush
            || ((Config.XONCE_RECOVERY == true) && (hasGuarSubs == true)
              && ((isFTPublisher == true) || ((isBrokerPublisher == true) && (hasAnyFTSubs == true))));

        // For example, with replication off a non-persistent replicated message always delivers
        // immediately, even if the checks above asked to wait.
        if (Config.REPLICATED == false && m.isNonPersistentReplicated())
        {
          deliverOnFlush = false;
        }

        boolean deliverNow = (deliverOnFlush == false);

        // The message is already logged, so only its delivery list is logged; guaranteed
        // recipients are included only for xonce dispatches.
        if (guarMsgEvtAlreadyLogged && (scratch.m_dmqOverride == false))
        {
          // the message is already logged; log only the delivery list
          DeliveryListEvt delivEvt = new DeliveryListEvt(tracker.getEvent()
            , tracker.getTracking()
            , xonce ? guarClients : null
            , ptpClients
            , ptpTrackingNums
            , deliverOnFlush
            , scratch.m_proxyRecipsTable
            , m.getBrokerHandle().getSubjectFilters()
            , scratch.m_groupSubscriptionsByNeighbor);

          setDeliveryInfo(tracker, guarClients, ptpClients, ptpTrackingNums, xonce,
                           scratch.m_proxyRecipsTable,
                           scratch.m_pubLimiter, scratch.m_mp, false,
                           delivEvt.getSubjectFilters(), scratch.m_groupSubscriptionsByNeighbor);
          // Persistent sub-messages of a split batch each get the same delivery info, with the
          // proxy table cloned, while non-persistent ones are canceled.
          if (processMultipleTrackers)
          {
            for (int ii = 0; ii < subMgramTrackers.length; ii++)
            {
              if (subMgramTrackers[ii].getEvent().getMessage().isJMSPersistent())
              {
                setDeliveryInfo(subMgramTrackers[ii], guarClients, ptpClients, ptpTrackingNums, xonce, scratch.m_proxyRecipsTable, scratch.m_pubLimiter, scratch.m_mp, true,
                  delivEvt.getSubjectFilters(), scratch.m_groupSubscriptionsByNeighbor);
              }
              else
              {
                subMgramTrackers[ii].canceled();
              }
            }
          }

          // The delivery list forces a flush when delivery waits for it, or when this is not a
          // transactional publish.
          m_reg.getLogManager().addEvent
            (delivEvt, deliverOnFlush || !(m.getBrokerHandle().isTransactionalPublish()));

          if ((debugFlags & 0x800) != 0 &&
            m.getBrokerHandle().isTransactionalPublish())
          {
            debug("newMgram: created DeliveryListEvt tid= " +
              m.getBrokerHandle().getTxnPublishTid() +
              " trk = " + tracker.getTracking() + " xonce= " + xonce +
              " numguarClients= " + guarClients.m_count +
              " numptpClients= " + ptpClients.m_count + " subj= " +
              m.getSubject()
            );
          }

          // When delivery waits for the flush, the event delivers later; otherwise it delivers
          // now.
          if (deliverNow)
          {
            delivEvt.deliverMsg();
          }
        }
        else
        {
          GuarMsgEvt evt = null;

          boolean guarAck = (needIBGuarAck || needRBGuarAck)
                            ||
                            (needsGuarAck);

          evt = new GuarMsgEvt
          (guarMgram, relMgram, guarClients, ptpClients,
            ptpTrackingNums,
            publisher, xonce, deliverOnFlush, guarAck, needIBGuarAck,
            needRBGuarAck, mp, pubLimiter, new AMPHandle(this),
            scratch.m_proxyRecipsTable,
            m.getBrokerHandle().getSubjectFilters(),
            scratch.m_groupSubscriptionsByNeighbor);

          // With log flush delay configured, a single started guaranteed recipient with nothing
          // pending and no queue recipients may let the event be delayed.
          if (scratch.m_dmqOverride == false)
          {
            // a single started recipient with nothing pending may wait for a group commit
            if (Config.LOG_FLUSH_DELAY > 0
                && guarClients.m_count == 1
                && ptpClients.m_count == 0)
            {
              RecipientWrap singleRec = (RecipientWrap) guarClients.m_data[0];

              if (singleRec != null)
              {
                IClientContext cc = singleRec.getClient();

                if (cc != null
                    && cc.getPendingGuarCount() <= 0
                    && cc.isStarted()
                    && deliverOnFlush == false)
                {
                  evt.setCanBeDelayed(true);
                }
              }
            }

            m_reg.getLogManager().addEvent(evt, deliverOnFlush || !(m.getBrokerHandle().isTransactionalPublish()));
          }
          else
          {
            // A DMQ override moves the event's message to the topic instead of logging it.
            m_reg.getQMsgStateMgr().moveMsgToTopic(evt.getMessage(), evt, true, true);
          }

          evt.createTracker();

          tracker = evt.getTracker();

          if (deliverNow)
          {
            evt.deliverMsg();
          }
        }

        // Reliable copies are tagged with the database tracking of the logged message; for a batch
        // the first sub-message follows the batch's own number.
        if (guarClients.m_count > 0 && relClients.m_count > 0)
        {
          if (relMgram.getType() != 27)
          {
            setDBTrackingInRelMgram(relMgram, tracker.getEvent().getSeqNo());
          }
          else
          {
            setDBTrackingInRelMgram(relMgram, tracker.getEvent().getSeqNo() + 1);
          }
        }
      } // if persist is true
      else
      {
        // Non-persistent path: the publisher is acked immediately if an ack was requested.
        if (publisher != null && m.isGuarenteed() && sendAck)
          publisher.sendAck(m);

        if (scratch.m_dmqOverride)
        {
          m_reg.getQMsgStateMgr().moveMsgToTopic(m, null, true, true);
        }

        // The proxy recipients table travels on the guaranteed copy, so proxied recipients can be
        // reached without a log event.
        if (scratch.m_proxyRecipsTable != null && guarMgram != null)
        {
          guarMgram.getBrokerHandle().setProxyRecipsTable(scratch.m_proxyRecipsTable);
        }

        if (guarClients.m_count > 0)
        {
          // Each message uses 1 tracking number plus one per subject of a multi-subject; for
          // example, 2 subjects give 3 numbers.
          int subjectTrackingCount = 1;
          ISubject subject = guarMgram.getSubject();

          if (subject.isMultiSubject() == true)
          {
            subjectTrackingCount += guarMgram.getSubject().getMultiSubjectCount();
          }

          long logSeqNo = -1;
          long firstLogSeqNo = -1;
          // A non-batch message takes the first allocated number, masked to 48 bits, and its
          // subjects are numbered from it.
          if (guarMgram.getType() != 27)
          {
            logSeqNo = m_reg.getLogManager().allocMultipleSeqNos(subjectTrackingCount);

            firstLogSeqNo = logSeqNo;

            guarMgram.setGuarenteed(logSeqNo & 0xffffffffffffL);

            if (subject.isMultiSubject() == true)
            {
              guarMgram.getBrokerHandle().assignSubjectTrackingNumbers(logSeqNo & 0xffffffffffffL);
            }
          }
          else
          {
            int batchSize = guarMgram.getBatchHandle().getBatchSize();

            // an atomic batch needs an extra tracking number for the batch itself
            if (guarMgram.getBatchHandle().isAtomic() == true)
            {
              logSeqNo = m_reg.getLogManager().allocMultipleSeqNos(((batchSize + 1) * subjectTrackingCount));
            }
            else
            {
              logSeqNo = m_reg.getLogManager().allocMultipleSeqNos((batchSize * subjectTrackingCount));
            }

            guarMgram.getBatchHandle().syncBatch();

            LongHashTable proxyTable = null;

            // Only a non-atomic batch passes its proxy table down to its sub-messages; under an
            // atomic batch they get null.
            if (guarMgram.getBatchHandle().isAtomic() == true)
            {
              guarMgram.setGuarenteed(logSeqNo & 0xffffffffffffL);

              if (subject.isMultiSubject() == true)
              {
                guarMgram.getBrokerHandle().assignSubjectTrackingNumbers((logSeqNo & 0xffffffffffffL));
              }

              logSeqNo = logSeqNo + subjectTrackingCount;
            }
            else
            {
              if (subject.isMultiSubject() == true)
              {
                guarMgram.getBrokerHandle().assignSubjectTrackingNumbers(0);
              }
              proxyTable = guarMgram.getBrokerHandle().getProxyRecipsTable();
            }

            // firstLogSeqNo marks the first sub-message number, later used for the reliable
            // copies' database tracking.
            firstLogSeqNo = logSeqNo;

            Iterator iter = guarMgram.getBatchHandle().getBatchIterator();
            while (iter.hasNext())
            {
              IMgram subMgram = (IMgram) iter.next();

              subMgram.getBrokerHandle().setProxyRecipsTable(proxyTable);

              subMgram.setGuarenteed(logSeqNo & 0xffffffffffffL);

              if (subject.isMultiSubject() == true)
              {
                subMgram.getBrokerHandle().assignSubjectTrackingNumbers(logSeqNo & 0xffffffffffffL);
              }

              logSeqNo = logSeqNo + subjectTrackingCount;
            }
          }

          // Protection and sync must happen before sending, so every guaranteed recipient gets the
          // final bytes.
          handleMessageProtection(guarMgram, mp);
          guarMgram.sync();
          sendSecuredToClients(guarClients, guarMgram,
            pubLimiter, scratch.m_groupSubscriptionsByNeighbor);

          if (relClients.m_count > 0)
            setDBTrackingInRelMgram(relMgram, firstLogSeqNo);
        }
      } // else not persisted

      // Reliable recipients of a guaranteed successor are released instead of sent unless group
      // subscription redelivery is allowed.
      if (relClients.m_count > 0)
      {
        if (m.isGuarenteed())
        {
          if (m.isSuccessor() && !scratch.m_gsRedeliveryOk)
          {
            if (DEBUG) { debug("Discarding duplicate message for rel subs. (guarClients.m_count > 0)"); }

            AMPScratchPad.undoPubDispatch(relClients);
          }
          else
          {
            sendSecuredToClients(relClients, relMgram, pubLimiter, scratch.m_groupSubscriptionsByNeighbor);
          }
        }
        else
        {
          sendSecuredToClients(relClients, relMgram, pubLimiter, scratch.m_groupSubscriptionsByNeighbor);
        }
      }

      // The queue copy takes the full routing string before being delivered to each queue
      // recipient.
      if (ptpClients.m_count > 0)
      {
        if (DEBUG) { debug("Delivering message to " +
            ptpClients.m_count + " queue recipients"); }

        ptpMgram.getRoutingHandle().setRouting(m.getRoutingHandle().getAllRoutingString());

        deliverToQueues(ptpMgram, publisher, ptpClients, ptpTrackingNums, tracker);
      }
    }
    catch (ESecurityGeneralException e)
    {
      // Security failures and any other throwable are logged and not rethrown, so one bad delivery
      // cannot break the caller.
      BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR011"), e, 2);
    }
    catch (Throwable t)
    {
      BrokerComponent.getComponentContext().logMessage(t, 2);
    }
  }

  /**
   * Stores database tracking on a reliable copy. For a batch the numbers increase per sub-message,
   * so a start of 100 tags three sub-messages 100, 101 and 102.
   */
  private void setDBTrackingInRelMgram(IMgram relMgram, long logSeqNo)
  {
    if (relMgram.getType() != 27)
    {
      relMgram.getBrokerHandle().setDbTracking(logSeqNo & 0xffffffffffffL);
    }
    else
    {
      Iterator iter = relMgram.getBatchHandle().getBatchIterator();
      IMgram subMgram = null;
      while (iter.hasNext())
      {
        subMgram = (IMgram) iter.next();
        subMgram.getBrokerHandle().setDbTracking(logSeqNo & 0xffffffffffffL);
        logSeqNo = logSeqNo + 1;
      }
      relMgram.getBatchHandle().syncBatch();
    }

    relMgram.sync();
  }

  /**
   * Prepares one queue copy: cloned when asked, or else adjusted in place with recomputed security
   * attributes. It sets the tracking number, or downgrades a discardable guaranteed copy to
   * reliable, and adds this node and the target node to the routing path.
   */
  private final IMgram preparePtpMgram(IMgram parentMgram, RecipientWrap ptpRecipient, long trackingNum, boolean needTracking, boolean makeClone)
  {
    IMgram returnMgram = null;

    if (makeClone)
    {
      try
      {
        returnMgram = (IMgram) parentMgram.protectedClone();
      }
      catch (CloneNotSupportedException ex)
      {
      }
    }
    else
    {
      returnMgram = parentMgram;

      if (Config.ENABLE_SECURITY && parentMgram.isSecure())
      {
        try
        {
          parentMgram.setSecurityAttribute(handleQopSecurity(parentMgram, true, true));
        }
        catch (EIntegrityCompromised exc)
        {
        }
      }
    }

    if (needTracking)
    {
      returnMgram.setGuarenteed(trackingNum);
    }
    else if (returnMgram.isDiscardable() && returnMgram.isGuarenteed())
    {
      returnMgram.setReliable();
    }

    // add this node and the target node to the routing path
    String nodeName = ptpRecipient.getTargetedNodeName();

    if (nodeName != null)
    {
      if (DEBUG)
      {
        debug("setRouting for current and dest node > " +
          Config.ROUTING_NODE_NAME + " , " + nodeName);
      }

      // Each node is added to the path only if missing. A pub/sub copy is marked as a GSA
      // publication only when the target node is newly added.
      if (!returnMgram.getRoutingHandle().isNodeInPath(Config.ROUTING_NODE_NAME))
      {
        returnMgram.getRoutingHandle().addNodeToPath(Config.ROUTING_NODE_NAME);
      }

      if (!returnMgram.getRoutingHandle().isNodeInPath(nodeName))
      {
        returnMgram.getRoutingHandle().addNodeToPath(nodeName);

        if (returnMgram.isPubSub())
        {
          returnMgram.getRoutingHandle().setGSAPublication(true);
        }
      }
    }

    // Persistent copies of a message carrying subject filters have their limiter size raised by
    // the subject's memory length.
    if (parentMgram.getBrokerHandle().getSubjectFilters() != null && returnMgram.isJMSPersistent())
    {
      returnMgram.setLimiterSizeIncrement(parentMgram.getSubject().memoryLength());
    }

    return returnMgram;
  }

  /**
   Delivers a copy of the message to each queue recipient.
   */
  private final void deliverToQueues(IMgram parentMgram, IClientContext publisher, FastVector ptpRecipients, long[] ptpTrackingNums,
    AgentGuarMsgTracker parentTracker)
    throws InterruptedException
  {
    int numRecipients = ptpRecipients.m_count;

    String queueName = m_qproc.getRoutingQueue().getQueueName();

    IMgram ptpMgram = null;

    RecipientWrap rw = null;

    long tracking = 0;

    boolean reserveSpace = false;

    parentMgram.getSidebandDataReadOnly();

    // Each recipient gets its own clone carrying its own tracking number; without a tracking array
    // the tracking stays at 0.
    for (int ii = 0; ii < numRecipients; ii++)
    {
      rw = (RecipientWrap) ptpRecipients.m_data[ii];
      if (ptpTrackingNums != null) { tracking = ptpTrackingNums[ii]; }

      ptpMgram = preparePtpMgram(parentMgram, rw, tracking,
         (!parentMgram.isDiscardable()), true);

      // The clone must not carry the parent's log event.
      ptpMgram.getBrokerHandle().setLogEvent(null);

      // The subject filter is keyed by the client's filter id, or by the wrapper id when no client
      // context is present.
      long sfId = (rw.hasClientContext()) ?
          (rw.getClient().getSubjectFilterId()) :
            rw.getId();

      ISubjectFilter sf = ptpMgram.getBrokerHandle().getSubjectFilter(sfId);

      // A matching filter narrows the copy's subject to that recipient's subjects and clears the
      // filter table on the copy.
      if (sf != null)
      {
        ISubject filtered = sf.filter(ptpMgram.getSubject());
        if (filtered == null)
        {
          SessionConfig.logMessage("Unable to deliver GSA message with no matching subjects!",
            new EAssertFailure(ptpMgram.getSubject().getJMSName()),
            SessionConfig.SEVERE);
        }
        ptpMgram.setSubject(filtered, 5);
        ptpMgram.getBrokerHandle().setSubjectFilters(null);
      }

      // Persistent copies get a queue tracker linked to the parent tracker; a duplicate key is
      // logged.
      if (ptpMgram.isJMSPersistent())
      {
        tracking = ptpMgram.getGuarenteedTrackingNum();
        try
        {
          new AgentQueueMsgTracker(
            tracking, parentTracker, ptpMgram, queueName);
        }
        catch (EDuplicateKey e)
        {
          BrokerComponent.getComponentContext().logMessage(
            prAccessor.getString("STR010") + tracking, e, 2);
        }
      }

      // Space is reserved per message here only for discardable messages, because deliver reserves
      // space in bulk only for non-discardable ones.
      reserveSpace = parentMgram.isDiscardable();

      m_qproc.newMgram(ptpMgram, publisher, reserveSpace, true);
    }
  }

  /**
   Returns the security attributes for the message.
   */
  final byte handleQopSecurity(IMgram m, boolean skipChecks) throws EIntegrityCompromised
  {
    // Delegates without enforcing queue attributes.
    return handleQopSecurity(m, skipChecks, false);
  }

  /**
   * Computes the message's security attribute byte from the subject's quality of protection, taken
   * from configuration or from the subscriber search. Replies always get private attributes. The
   * publisher's declared protection is checked unless skipChecks is set, and a mismatch either
   * raises an integrity error or sends the publisher an update.
   */
  final byte handleQopSecurity(IMgram m, boolean skipChecks, boolean enforceQueueAttribs)
    throws EIntegrityCompromised
  {
    byte attributes = m.getSecurity();
    int qop = 0;

    ISubject subject = m.getSubject();

    try
    {
      if (m.isReply())
      {
        return SecurityLogic.AttribsFromPrivate((byte) 2, attributes);
      }

      BrokerSearchResults bsr = new BrokerSearchResults();

      if (Config.USE_DEFAULT_QOP)
      {
        qop = Config.DEFAULT_QOP;
      }
      else
      {
        // A multi-subject query asks the search to collect per-subject protection as well.
        if (subject.isMultiSubject() && (SecurityLogic.isQuery(m.getSecurity())))
        {
          bsr.setQOPQuery();
        }
        m_reg.subscribers(subject, bsr);

        try
        {
          qop = bsr.m_qop.getProtection();
        }
        catch (Exception e)
        {
          BrokerComponent.getComponentContext().logMessage(e, 1);
          throw new EIntegrityCompromised(e.getMessage());
        }
      }

      if (skipChecks)
      {
        if (DEBUG)
        {
          debug("remote qop = " + SecurityLogic.getPubAttr(m.getSecurity()));
        }
        if (DEBUG)
        {
          debug("local qop = " + qop);
        }
      }
      else if (SecurityLogic.isQuery(m.getSecurity()))
      {
        if (SecurityLogic.verifyQuery(m.getSecurity()) == false)
        {
          throw new EIntegrityCompromised(
            prAccessor.getString("STR013")
            + "; attr= " + SecurityLogic.debugStringPrivate(m.getSecurity())
            + "; subject is " + m.getSubject().getSubjectString()
          );
        }

        if (m.getBrokerHandle().isFromLog() == false)
        {
          handleQopQuery(bsr, m, qop);
        }
      }
      else
      {
        int RecvQop = SecurityLogic.getPubAttr(m.getSecurity());

        // Publishing below the subject's protection is refused unless the sender is the admin
        // connection, which is told the correct value instead. Publishing above it triggers a
        // query update unless from the log.
        if (RecvQop != qop)
        {
          if (RecvQop < qop)
          {
            // only the admin connection may publish below the subject's qop
            if (isAdminClientId(m.getBrokerHandle().getSenderID()) == false)
            {
              throw new EIntegrityCompromised(
                prAccessor.getString("STR014")
                + "; attr= " + SecurityLogic.debugStringPrivate(m.getSecurity())
                + "; subject is " + m.getSubject().getSubjectString()
              );
            }

            m_reg.publishQop(m.getBrokerHandle().getSenderID()
                              , (byte) qop
                              , subject
                              );
          }
          else if (m.getBrokerHandle().isFromLog() == false)
          {
            BrokerSearchResults bsrQuery = new BrokerSearchResults();

            bsrQuery.setQOPQuery();

            m_reg.subscribers(subject, bsrQuery);

            int queryQop = 0;
            try
            {
              queryQop = bsrQuery.m_qop.getProtection();
            }
            catch (Exception e)
            {
              BrokerComponent.getComponentContext().logMessage(e, 1);
              throw new EIntegrityCompromised(e.getMessage());
            }

            handleQopQuery(bsrQuery, m, queryQop);
          }
        }
      }

      // Queue, forwarded and remote pub/sub messages, and any call enforcing queue attributes, get
      // attributes built with 4; all other messages use 2.
      if (enforceQueueAttribs)
      {
        return SecurityLogic.AttribsFromPublic((byte) 4, (byte) qop);
      }

      if (m.isPTP() || m.getType() == 11
          || (m.isPubSub() && m.forRemoteNode(Config.ROUTING_NODE_NAME)))
      {
        return SecurityLogic.AttribsFromPublic((byte) 4, (byte) qop);
      }
      else
      {
        return SecurityLogic.AttribsFromPublic((byte) 2, (byte) qop);
      }
    }
    catch (ESecurityInvalidLogistics il)
    {
      throw new EAssertFailure("General Exception in handleQopSecurity: " + il);
    }
  }

  /**
   Sends the subject QOP to the publisher, as an update mgram to newer clients.
   */
  private final void handleQopQuery(BrokerSearchResults bsr, IMgram m, int overallQop)
  {
    ISubject subject = m.getSubject();

    int qop = overallQop;

    try
    {
      IClientContext sender =
        m_reg.getClient(m.getBrokerHandle().getSenderID());

      if (sender.getClientSessionVer() < 28)
      {
        m_reg.publishQop(m.getBrokerHandle().getSenderID(), (byte) qop, subject);
      }
      else
      {
        IMgram update = MgramFactory.getMgramFactory().buildOperationMgram(26);

        ObjectOutput out = update.getPayloadOutputStreamHandle();

        WrappedDataOutputStream os = new WrappedDataOutputStream(out);

        try
        {
          // For a multi-subject, the count is the subject count and the entries come from the
          // search's per-subject table. A single subject writes count 1 with the overall
          // protection.
          if ((subject.isMultiSubject()))
          {
            out.writeShort(subject.getMultiSubjectCount());

            if (DEBUG)
            {
              debug("Sending MULTISUBJECT QOP update for: " + subject);
            }

            Iterator i = bsr.m_subjectQOPTable.keySet().iterator();

            while (i.hasNext())
            {
              ISubject s = (ISubject) i.next();

              IQop q = (IQop) bsr.m_subjectQOPTable.get(s);

              if (DEBUG)
              {
                debug("Sending QOP update for: " + s + ", qop: " +
                    q.getProtection());
              }

              out.writeByte((byte) q.getProtection());
              s.writeToStream(os);
            }
          }
          else
          {
            out.writeShort(1);
            out.writeByte((byte) qop);
            subject.writeToStream(os);
          }

          os.close();
          out.flush();

          update.setPriority((byte) 12);
          update.setMgramSecure(null);
          update.setSecurityAttribute(SecurityLogic.AttribsFromPublic((byte) 4, (byte) 2));

          sender.sendThrough(update);
        }
        catch (IOException ioe)
        {
          BrokerComponent.getBrokerComponent();

          BrokerComponent.getBrokerComponent();
          BrokerComponent.logMessage("Error preparing qop update.",
                  ioe, BrokerComponent.getLevelSevere());
        }
      }
    }
    catch (EClientNotRegistered ex)
    {
    }
  }

  /**
   * Places the message key only when protection security is enabled and the message is secure with
   * non-zero security.
   */
  private void placeMessageKey(IMgram rcvdMgram, IMessageProtection mp, AMPScratchPad scratch)
  {
    if (Config.ENABLE_QOPSECURITY && rcvdMgram.isSecure() && rcvdMgram.getSecurity() != 0)
    {
      rcvdMgram.getBrokerHandle().placeMessageKey(mp, scratch.m_tempMessageKeyBuffer);
    }
  }

  /**
   * A MAC-header message has its header MACed. A digest message is MACed and also encrypted when
   * encryption is set. Non-secure messages are left untouched.
   */
  private void handleMessageProtection(IMgram mgram, IMessageProtection mp)
    throws ESecurityGeneralException
  {
    boolean handled = false;

    if (mgram.isSecure())
    {
      if (DEBUG) { debug("handleMessageProtection for: " + mgram); }

      if (SecurityLogic.isMKeyMacHeader(mgram.getSecurity()))
      {
        mgram.getBrokerHandle().macHeaderWithMessageKey(mp);
        handled = true;
      }
      else if (SecurityLogic.isMKeyDigest(mgram.getSecurity()))
      {
        mgram.getBrokerHandle().macMessageWithMessageKey(mp);
        handled = true;
        if (SecurityLogic.isMKeyEncryption(mgram.getSecurity()))
        {
          mgram.getBrokerHandle().encryptMessageWithMessageKey(mp);
        }
      }
    }
  }

  private void sendSecuredToClients(FastVector vector, IMgram m, PublishLimiter pubLimiter, LongHashTable lbsProxyRecips)
  {
    sendSecuredToClients(vector, m, pubLimiter, lbsProxyRecips, null);
  }

  /**
   * Sends one message to each recipient and sorts out the failures. Group recipients hand it to a
   * member, and LBS recipients get a wrapper. Batched sub-messages not from the log are queued per
   * client, and the rest are sent now. Disconnected clients are then saved for, offloading clients
   * are enqueued, and the stats are updated.
   */
  private void sendSecuredToClients(FastVector vector, IMgram m, PublishLimiter pubLimiter,
    LongHashTable lbsProxyRecips, AgentGuarMsgTracker tracker)
  {
    if (vector.m_count == 0)
    {
      return;
    }

    FastVector discClients = new FastVector();
    discClients.m_count = 0;
    FastVector offloadingClients = new FastVector();
    offloadingClients.m_count = 0;
    FastVector discProxyingClients = new FastVector();

    for (int i = 0; i < vector.m_count; i++)
    {
      RecipientWrap rw = (RecipientWrap) vector.m_data[i];
      if (rw != null)
      {
        IMgram msg = m;
        if ((debugFlags & 0x800) != 0 &&
          m.getBrokerHandle().isTransactionalPublish())
        {
          debug("deliverSecuredToClients: delivering message from tid= " +
            m.getBrokerHandle().getTxnPublishTid() + " to " +
            rw.getClient() + " subj= " + msg.getSubject());
        }

        IClientContext cc = rw.getClient();

        // a group recipient hands the message to one of its members
        if (cc.isGroupSubscription())
        {
          // The group's own dispatch notification is released before it passes the message to a
          // member.
          cc.undoPubDispatch();

          cc.processGroupMemberMgram(m, pubLimiter, cc, m.isSuccessor(), m.getBrokerHandle().isFromLog(), /* ptp */
              false
              );
        }
        else
        {
          if (rw.m_groupSubscriptionList != null)
          {
            msg = LBSTrackingInfo.buildLBSTargetWrapper(m, rw.m_groupSubscriptionList);
          }

          // A batched sub-message is collected in the client's batch instead of being sent;
          // sendBatchInternal sends it later.
          if (m.getBrokerHandle().isBatchedPublish()
            && (m.getType() != 27)
            && (m.getBrokerHandle().isFromLog() == false))
          {
            sendSecuredBatchInternal(rw.getClient(),
              msg,
              rw.m_label,
              pubLimiter,
              discClients,
              discProxyingClients,
              offloadingClients,
              tracker);
          }
          else
          {
            sendSecuredMgramInternal(rw.getClient(),
              msg,
              rw.m_label,
              pubLimiter,
              discClients,
              discProxyingClients,
              offloadingClients,
              tracker);
          }
        }
      }
    }

    // save the message for disconnected clients
    if ((discClients.m_count > 0) || (discProxyingClients.m_count > 0))
    {
      if (DEBUG) { debug("Saving msg for disc " +
        discClients.m_count + " clients "); }

      m_reg.getMsgSaver().save(m,
        pubLimiter,
        discClients,
        discProxyingClients,
        lbsProxyRecips,
        tracker,
        m.isSuccessor(),
        m.getBrokerHandle().isFromLog(),
        false,
        false /* saveAsLob */
        );
    }

    if (offloadingClients.m_count > 0)
    {
      processOffloadingClients(m,
        pubLimiter,
        offloadingClients,
        lbsProxyRecips,
        tracker);
    }

    updatePubStats(vector.m_count, discClients.m_count);
  }

  /**
   * Sends one message now and classifies the result.
   */
  private void sendSecuredMgramInternal(IClientContext cc, IMgram msg,
        Label opts, PublishLimiter pubLimiter, FastVector discClients,
        FastVector discProxyingClients, FastVector offloadingClients, AgentGuarMsgTracker tracker)
  {
    int sendresult = cc.send(msg, opts, pubLimiter);

    if (DEBUG && sendresult != 0 && msg.getType() == 25)
    {
      debug("failed to send a LBS op mgram, result = " + sendresult + " - " + MgramTrace.diagnosticString("", null, msg) + " state: " + cc.getState() + " -- " + cc.getSavesInProgress());
    }

    handleSendResult(sendresult,
                      cc,
                      msg,
                      opts,
                      pubLimiter,
                      discClients,
                      discProxyingClients,
                      offloadingClients,
                      tracker);
  }

  /**
   * Adds the message to the client's current batch instead of sending it, and classifies the
   * result.
   */
  private void sendSecuredBatchInternal(IClientContext cc,
                                         IMgram msg,
                                         Label opts,
                                         PublishLimiter pubLimiter,
                                         FastVector discClients,
                                         FastVector discProxyingClients,
                                         FastVector offloadingClients,
                                         AgentGuarMsgTracker tracker)
  {
    int sendresult = cc.batch(msg, opts, pubLimiter);

    handleSendResult(sendresult,
                      cc,
                      msg,
                      opts,
                      pubLimiter,
                      discClients,
                      discProxyingClients,
                      offloadingClients,
                      tracker);
  }

  /**
   * Saves the message once for all offloading clients, enqueues it on each with the save's index,
   * and reports the summed memory to the flow-to-disk manager.
   */
  private void processOffloadingClients(IMgram msg,
                                         PublishLimiter pubLimiter,
                                         FastVector offloadingClients,
                                         LongHashTable lbsProxyRecips,
                                         AgentGuarMsgTracker tracker)
  {
    long msgSaverOpIndx = m_reg.getMsgSaver().save(msg,
      pubLimiter,
      offloadingClients,
      null,
      lbsProxyRecips,
      tracker,
      true,
      msg.getBrokerHandle().isFromLog(),
      true,
      false);

    int memorySize = 0;
    for (int ii = 0; ii < offloadingClients.m_count; ii++)
    {
      IClientContext offloadingCC = (IClientContext) offloadingClients.m_data[ii];
      memorySize +=
        offloadingCC.enqueueOffloaded(msg, msgSaverOpIndx);
    }

    FlowToDiskMemoryManager.getFlowToDiskMemoryManager().updateMemorySize(memorySize,
                                                                           offloadingClients,
                                                                           pubLimiter);
  }

  /**
   * When deliverOnFlush is set, the batches are released by a log event once the log flushes;
   * otherwise they are sent now.
   */
  private final void sendBatch(HashMap ccs,
                                long batchId,
                                boolean deliverOnFlush,
                                IMessageProtection mp,
                                LongHashTable lbsProxyRecips)
  {
    if (deliverOnFlush)
    {
      // send once the log has been flushed
      SendBatchEvt evt = new SendBatchEvt(ccs, batchId, mp, lbsProxyRecips);

      m_logmgr.addEvent(evt, true);
    }
    else
    {
      sendBatchInternal(ccs, batchId, mp, lbsProxyRecips);
    }
  }

  /**
   * Retrieves each client's batch for this id and secures its header, then sends it. A result of 2
   * acknowledges every guaranteed sub-message's tracker for that client. Failures are handled per
   * client, with their own save and offload lists.
   */
  void sendBatchInternal(HashMap ccs, long batchId,
                          IMessageProtection mp,
                          LongHashTable lbsProxyRecips)
  {
    if (ccs.size() > 0)
    {
      Iterator ccIter = ccs.values().iterator();

      while (ccIter.hasNext() == true)
      {
        IClientContext cc = (IClientContext) ccIter.next();

        IClientContext.MsgInfo result = cc.retrieveBatch(batchId);

        if (result != null)
        {
          FastVector discClients = new FastVector();
          FastVector discProxyingClients = new FastVector();
          FastVector offloadingClients = new FastVector();

          IMgram m = result.m_mgram;

          try
          {
            m.getBatchHandle().secureHeader(mp);
          }
          catch (ESecurityGeneralException e)
          {
            BrokerComponent.getComponentContext().logMessage(e, 2);
          }

          int sendresult = cc.send(m, result.m_opts, result.m_pubLimiter);

          if (sendresult == 2)
          {
            // the batch was sent; acknowledge its guaranteed sub messages for this client
            Iterator iter = m.getBatchHandle().getBatchIterator();
            while (iter.hasNext())
            {
              IMgram subMgram = (IMgram) iter.next();
              if (subMgram.isGuarenteed())
              {
                try
                {
                  AgentGuarMsgTracker tracker = AgentGuarMsgTracker.getTracker(subMgram.getGuarenteedTrackingNum());
                  tracker.msgAcknowledged(cc, false);
                }
                catch (ETrackingNumNotFound e)
                {
                }
              }
            }
          }

          handleSendResult(sendresult,
                            cc,
                            m,
                            result.m_opts,
                            result.m_pubLimiter,
                            discClients,
                            discProxyingClients,
                            offloadingClients,
                            /* tracker */ null);

          if (discClients.m_count > 0 || (discProxyingClients.m_count > 0))
          {
            if (DEBUG) { debug("Saving msg for disc " +
              discClients.m_count + " clients "); }

            m_reg.getMsgSaver().save(
              m,
              result.m_pubLimiter,
              discClients,
              discProxyingClients,
              lbsProxyRecips,
              /* tracker */ null,
              m.isSuccessor(),
              m.getBrokerHandle().isFromLog(),
              false,
              /* saveAsLob */ false);
          }

          if (offloadingClients.m_count > 0)
          {
            processOffloadingClients(m, result.m_pubLimiter, offloadingClients, lbsProxyRecips, null);
          }

          updatePubStats(1, discClients.m_count);
        }
      }
    }
  }

  /**
   * Sorts one send result. Results 1 and 3 go to disconnected clients, or to the group for
   * members. Result 2 acknowledges the tracker if one is given, result 4 marks offloading, and any
   * other result does nothing.
   */
  private void handleSendResult(int sendResult,
                                 IClientContext cc,
                                 IMgram msg,
                                 Label opts,
                                 PublishLimiter pubLimiter,
                                 FastVector discClients,
                                 FastVector discProxyingClients,
                                 FastVector offloadingClients,
                                 AgentGuarMsgTracker tracker)
  {
    switch (sendResult)
    {
      case 1:

        if (!cc.isGroupSubscriptionMember())
        {
          discClients.addElement(cc);
        }
        else
        {
          GroupSubscriptionClientContext groupcc = cc.getGroupSubscriptionCC();

          groupcc.processGroupMemberMgram(msg, pubLimiter, cc,
            msg.isSuccessor(),
            msg.getBrokerHandle().isFromLog(),
            /* ptp */ false
          );
        }

        break;
      case 2:

        if (tracker != null)
        {
          tracker.msgAcknowledged(cc, false);
        }

        break;
      case 3:

        if (!cc.isGroupSubscriptionMember())
        {
          discClients.addElement(cc);
        }
        else
        {
          GroupSubscriptionClientContext groupcc = cc.getGroupSubscriptionCC();

          groupcc.processGroupMemberMgram(msg,
                                           pubLimiter,
                                           cc,
                                           msg.isSuccessor(),
                                           msg.getBrokerHandle().isFromLog(),
                                           /* ptp */ false);
        }

        break;
      case 4:

        // A non-durable group member that is offloading adjusts its group's durable tracker first.
        if (cc.isGroupSubscriptionMember()
          && !cc.isDurable())
        {
          cc.getGroupSubscriptionCC().adjustDurableCCTracker(msg, true);
        }

        offloadingClients.addElement(cc);

        break;
      default:
        break;
    }

    // persistent or guaranteed messages not sent are also saved for proxying clients
    if (((sendResult == 3)
          || (sendResult == 1))
        && (opts.isPersistent() || opts.isGuaranteed()))
    {
      FastVector recipients = MsgSaver.handleProxySaves(msg, cc, msg.getBrokerHandle().isFromLog(), false);
      if (recipients != null)
      {
        discProxyingClients.append(recipients);
      }
    }
  }

  /**
   * For example, 5 recipients with 2 disconnected add 3 deliveries and 2 discarded deliveries to
   * the pub/sub counters, and 5 to msgsDeliv.
   */
  private void updatePubStats(int conClientCount, int discClientCount)
  {
    if (StatsMetrics.areStatsEnabled(4))
    {
      int numLiveSubscribers = conClientCount - discClientCount;
      pubsubDelivMsgs.add(numLiveSubscribers);
      pubsubDelDiscMsgs.add(discClientCount);
    }

    if (StatsMetrics.areStatsEnabled(1))
      msgsDeliv.add(conClientCount);
  }

  /**
   * Hands the whole message and its publisher to the queue processor.
   */
  private final void deliverToQueue(IMgram m, AMPScratchPad scratch) throws InterruptedException
  {
    m_qproc.newMgram(m, scratch.m_publisher);
  }

  /**
   * Callback handle given to log events so they can deliver, count, protect and queue-deliver
   * through this processor after a log flush or during recovery.
   */
  private class AMPHandle implements IAMPHandle
  {
    AgentMessageProcessor m_amp;

    AMPHandle(AgentMessageProcessor amp)
    {
      m_amp = amp;
    }

    public void deliverSecuredToClients(FastVector recips,
        IMgram m,
        PublishLimiter pubLimiter,
        LongHashTable lbsProxyRecips,
        AgentGuarMsgTracker tracker)
    {
      m_amp.sendSecuredToClients(recips, m, pubLimiter, lbsProxyRecips, tracker);
    }

    public void updatePubStats(FastVector conClients, FastVector discClients)
    {
      m_amp.updatePubStats(conClients.m_count, discClients.m_count);
    }

    public void handleMessageProtection(IMgram m,
        IMessageProtection mp)
      throws ESecurityGeneralException
    {
      m_amp.handleMessageProtection(m, mp);
    }

    public void deliverToQueues(IMgram parentMgram,
      IClientContext publisher, FastVector ptpRecipients,
      long[] ptpTrackingNums, AgentGuarMsgTracker parentTracker)
      throws InterruptedException
    {
      m_amp.deliverToQueues(parentMgram,
        publisher,
        ptpRecipients,
        ptpTrackingNums,
        parentTracker);
    }
  }

  /**
   * Set of subjects a recipient may receive, used to narrow multi-subject messages. Clones share
   * the set until either side modifies it, and then the modifying side copies it.
   */
  private final class SubjectFilter implements ISubjectFilter
  {
    private HashSet m_validSubjects = null;
    private boolean m_protected = false;

    SubjectFilter(HashSet filter)
    {
      m_validSubjects = filter;
    }

    private SubjectFilter(SubjectFilter filter)
    {
      m_validSubjects = filter.m_validSubjects;
    }

    /**
     * A null subject gives null; filtering is done under the filter's monitor.
     */
    public ISubject filter(ISubject s)
    {
      if (s == null)
      {
        return null;
      }
      ISubject subject = null;

      synchronized (this)
      {
        subject = s.filterBySubject(m_validSubjects);
      }

      return subject;
    }

    /**
     * The subject must carry tracking; an empty filter returns the empty set itself.
     */
    public Collection filterTrackingNums(ISubject s)
    {
      if (s == null || s.hasSubjectTracking() == false)
      {
        throw new EAssertFailure("Invalid filter subject. Subject must have tracking: " + s);
      }

      synchronized (this)
      {
        if (m_validSubjects.size() == 0)
        {
          return m_validSubjects;
        }
        return s.filteredTrackingNums(m_validSubjects);
      }
    }

    /**
     * Removes the first subject whose tracking matches, copying a shared set first; an empty
     * filter is left as it is.
     */
    public void removeTrackingNum(ISubject s, short tracking)
    {
      synchronized (this)
      {
        if (m_validSubjects.size() == 0)
        {
          return;
        }

        if (s.hasSubjectTracking() == false)
        {
          throw new EAssertFailure("Can't remove from an untracked subject.");
        }

        ISubject filtered = s;
        if (filtered.isMultiSubject())
        {
          for (Iterator i = filtered.getMultiSubjects(); i.hasNext(); )
          {
            filtered = (ISubject) i.next();
            if (filtered.getSubjectTracking() == tracking)
            {
              unprotect();
              m_validSubjects.remove(filtered);
              break;
            }
          }
        }
        else
        {
          if (filtered.getSubjectTracking() == tracking)
          {
            unprotect();
            m_validSubjects.remove(filtered);
          }
        }
      }
    }

    /**
     * The size is cast to short, so it assumes fewer than 32768 subjects.
     */
    public short filterSize()
    {
      return (short) m_validSubjects.size();
    }

    // the clone shares the subject set until either side modifies it
    public final ISubjectFilter protectedClone()
    {
      // Both the clone and the original are marked shared, so whichever modifies the set first
      // copies it.
      SubjectFilter ret = new SubjectFilter(this);
      ret.m_protected = true;
      m_protected = true;
      return ret;
    }

    /**
     * Copies the shared set once and clears the shared mark before any mutation.
     */
    private final void unprotect()
    {
      synchronized (this)
      {
        if (m_protected == true)
        {
          m_validSubjects = (HashSet) m_validSubjects.clone();
          m_protected = false;
        }
      }
    }
  }

  /**
   * Prefixes the remote node for display; for example "orders" with node "NodeB" gives
   * "NodeB::orders", and a null or empty node leaves "orders".
   */
  private static String getJmsSubject(ISubject subject, String remoteNode)
  {
    String jmsSubject = subject.getJMSName();
    if (remoteNode != null && (remoteNode.equals("") == false))
    {
      jmsSubject = remoteNode + "::" + jmsSubject;
    }
    return jmsSubject;
  }
}
