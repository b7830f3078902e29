package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IBatchHandle;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.ISizedEnumeration;
import progress.message.util.LongHashTable;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.FastVector;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;

/**
 * Log event - logged when a guaranteed (persistent) pub/sub message is published. It holds the
 * message and, once matched, its recipients: guaranteed subscribers, proxies that route for
 * remote subscribers, load-balanced group subscriptions of neighbours and the queues (PTP) it is
 * moved to. The static recipient section readers and writers are shared with DeliveryListEvt.
 */
public class GuarMsgEvt extends LogEvent
{
  private short m_eventType = GUAR_MSG_TYPE;
  private IMgram m_msg;
  private IMgram m_relMgram;
  private RecipientVector m_guarRecips;
  private RecipientVector m_ptpRecips;
  private long[] m_ptpTrackingNums;
  private IClientContext m_publisher;
  private boolean m_xonce;
  private boolean m_deliverOnFlush;
  private boolean m_needGuarAck;
  private boolean m_needIBGuarAck;
  private boolean m_needRBGuarAck;
  private IMessageProtection m_mp;
  private PublishLimiter m_pubLimiter;
  private IAMPHandle m_ampHandle;
  private LongHashTable m_proxyRecipsTable;
  private boolean m_proxiedCidsOnly;
  private LongHashTable m_subjectFilters;
  private LongHashTable m_proxyLBSRecipsTable;
  private LBSTrackingInfo m_groupSubscriptionList;
  private boolean m_groupSubscriptionOnly;

  private long m_origSender;
  private long m_origTracking;
  /**
   * -1 means there is no redirect target; sendAck then acknowledges the sender directly.
   */
  private long m_redirectAckClient = -1;
  private int m_tid;
  private boolean m_splitBatch;
  private boolean m_batchedPublish;
  private boolean m_deliveredToPubSub;
  private boolean m_acked;
  private boolean m_seqNoSet;
  private AgentGuarMsgTracker m_tracker;

  GuarMsgEvt(IMgram guarMgram, IMgram relMgram, RecipientVector guarClients, RecipientVector ptpClients,
             long[] ptpTrackingNums, IClientContext publisher, boolean xonce, boolean deliverOnFlush,
             boolean guarAck, boolean needIBGuarAck, boolean needRBGuarAck, IMessageProtection mp,
             PublishLimiter pubLimiter, IAMPHandle ampHandle, LongHashTable proxyRecipsTable,
             LongHashTable subjectFilters, LongHashTable groupSubscriptionsByNeighbor)
  {
    // Reads sender, tracking number, redirect target and batch flag from the message's broker
    // handle.
    this(guarMgram);
    m_relMgram = relMgram;
    m_publisher = publisher;
    m_xonce = xonce;
    m_deliverOnFlush = deliverOnFlush;
    m_needGuarAck = guarAck;
    m_needIBGuarAck = needIBGuarAck;
    m_needRBGuarAck = needRBGuarAck;
    m_mp = mp;
    m_pubLimiter = pubLimiter;
    m_ampHandle = ampHandle;
    // Recipients are set only when a list is given. Otherwise m_guarRecips stays null and no
    // recipient sections are written.
    if (guarClients != null || ptpClients != null)
      setDeliveryInfo(guarClients, ptpClients, ptpTrackingNums, xonce, proxyRecipsTable, true,
                      subjectFilters, groupSubscriptionsByNeighbor);
  }

  /**
   * An event for one message of a split batch, built during recovery; it has no recipients until
   * setDeliveryInfo is called.
   */
  GuarMsgEvt(IMgram m)
  {
    m_msg = m;
    m_origSender = m.getBrokerHandle().getSenderID();
    m_origTracking = m.getGuarenteedTrackingNum();
    m_redirectAckClient = m.getBrokerHandle().getRedirectAckTarget();
    m_batchedPublish = m.getBrokerHandle().isBatchedPublish();
    setReplicateOnly(m.isNonPersistentReplicated());
    // For this message type the event takes the batch size plus one sequence numbers; for example,
    // a batch of 4 takes 5.
    if (m.getType() == 27)
      setNumSeqNos(m.getBatchHandle().getBatchSize() + 1);
  }

  /**
   * Used when reading an event back; older types lack the trailing sections.
   */
  GuarMsgEvt(short type)
  {
    m_eventType = type;
    // A table read from the log holds client ids, not contexts, until convertProxiedCidsToCCs
    // runs.
    m_proxiedCidsOnly = true;
  }

  private GuarMsgEvt(GuarMsgEvt e)
  {
    m_eventType = e.m_eventType;
    m_msg = e.m_msg;
    m_relMgram = e.m_relMgram;
    // Recipient lists, PTP tracking numbers and proxy tables are cloned. The message, the subject
    // filters and the group list are shared. The clone starts with no tracker, not acked, and
    // without the delivery handle, limiter or protection.
    m_guarRecips = e.m_guarRecips == null ? null : (RecipientVector) e.m_guarRecips.clone();
    m_ptpRecips = e.m_ptpRecips == null ? null : (RecipientVector) e.m_ptpRecips.clone();
    m_ptpTrackingNums = e.m_ptpTrackingNums == null ? null : e.m_ptpTrackingNums.clone();
    m_publisher = e.m_publisher;
    m_xonce = e.m_xonce;
    m_needGuarAck = e.m_needGuarAck;
    m_needIBGuarAck = e.m_needIBGuarAck;
    m_needRBGuarAck = e.m_needRBGuarAck;
    m_proxyRecipsTable = e.m_proxyRecipsTable == null ? null : (LongHashTable) e.m_proxyRecipsTable.clone();
    m_proxiedCidsOnly = e.m_proxiedCidsOnly;
    m_subjectFilters = e.m_subjectFilters;
    m_proxyLBSRecipsTable = e.m_proxyLBSRecipsTable == null ? null : (LongHashTable) e.m_proxyLBSRecipsTable.clone();
    m_groupSubscriptionList = e.m_groupSubscriptionList;
    m_groupSubscriptionOnly = e.m_groupSubscriptionOnly;
    m_origSender = e.m_origSender;
    m_origTracking = e.m_origTracking;
    m_redirectAckClient = e.m_redirectAckClient;
    m_tid = e.m_tid;
    m_splitBatch = e.m_splitBatch;
    m_batchedPublish = e.m_batchedPublish;
    m_deliveredToPubSub = e.m_deliveredToPubSub;
    m_seqNoSet = e.m_seqNoSet;
    setReplicateOnly(e.isReplicateOnly());
    setNumSeqNos(e.getNumSeqNos());
    // super.setSeqNo is called so the override does not rewrite the message's guaranteed number;
    // m_seqNoSet is copied above.
    super.setSeqNo(e.getSeqNo());
    setLogged(e.isLogged());
  }

  /** A copy that recovery can change without touching the event read from the log. */
  GuarMsgEvt rgmClone()
  {
    return new GuarMsgEvt(this);
  }

  @Override
  public short type()
  {
    return GUAR_MSG_TYPE;
  }

  public IMgram getMessage() { return m_msg; }
  public long getOrigSender() { return m_origSender; }
  long getOrigTracking() { return m_origTracking; }
  long getRedirectAckClient() { return m_redirectAckClient; }
  AgentGuarMsgTracker getTracker() { return m_tracker; }
  boolean needGuarAck() { return m_needGuarAck; }
  void setGuarAck(boolean b) { m_needGuarAck = b; }
  void setIBGuarAck(boolean b) { m_needIBGuarAck = b; }
  void setRBGuarAck(boolean b) { m_needRBGuarAck = b; }
  void setTransacted(int tid) { m_tid = tid; }
  void setNonTransacted() { m_tid = 0; }
  public boolean isTransacted() { return m_tid != 0; }
  int getTransactionId() { return m_tid; }
  public boolean splitBatch() { return m_splitBatch; }
  public void setSplitBatch(boolean b) { m_splitBatch = b; }
  public boolean isBatchedPublish() { return m_batchedPublish; }
  void setBatchedPublish(boolean b) { m_batchedPublish = b; }
  synchronized void setDeliveredToPubSub() { m_deliveredToPubSub = true; }
  synchronized boolean getDeliveredToPubSub() { return m_deliveredToPubSub; }
  void setAMPHandle(IAMPHandle h) { m_ampHandle = h; }
  void setPubLimiter(PublishLimiter l) { m_pubLimiter = l; }
  void setMessageProtection(IMessageProtection mp) { m_mp = mp; }
  FastVector getGuarRecipients() { return m_guarRecips; }
  FastVector getPtpRecipients() { return m_ptpRecips; }
  long[] getPtpTrackingNums() { return m_ptpTrackingNums; }
  LongHashTable getProxyRecipsTable() { return m_proxyRecipsTable; }
  synchronized LongHashTable getProxyLBSRecipsTable() { return m_proxyLBSRecipsTable; }
  LongHashTable getSubjectFilters() { return m_subjectFilters; }
  LBSTrackingInfo getGroupSubscriptionList() { return m_groupSubscriptionList; }
  boolean getGroupSubscriptionOnly() { return m_groupSubscriptionOnly; }

  void setLBSInfo(LBSTrackingInfo groupSubscriptionList, boolean groupSubscriptionOnly)
  {
    m_groupSubscriptionList = groupSubscriptionList;
    m_groupSubscriptionOnly = groupSubscriptionOnly;
  }

  /**
   * Sets the recipients found by matching. Lists are cloned so later changes by the caller do not
   * alter what this event writes; the proxy table is cloned only when asked.
   */
  synchronized void setDeliveryInfo(RecipientVector guarClients, RecipientVector ptpClients, long[] ptpTrackingNums,
                                    boolean xonce, LongHashTable proxyRecipsTable, boolean cloneProxyRecipsTable,
                                    LongHashTable subjectFilters, LongHashTable proxyLBSRecipsTable)
  {
    // Null lists become empty vectors, so after this call both are non-null and the recipient
    // sections are written.
    m_guarRecips = guarClients == null ? new RecipientVector() : (RecipientVector) guarClients.clone();
    m_ptpRecips = ptpClients == null ? new RecipientVector() : (RecipientVector) ptpClients.clone();
    m_ptpTrackingNums = null;
    // PTP tracking numbers are kept only when there are PTP recipients; they line up index for
    // index with m_ptpRecips.
    if (m_ptpRecips.m_count > 0 && ptpTrackingNums != null)
      m_ptpTrackingNums = ptpTrackingNums.clone();
    m_xonce = xonce;
    // An empty proxy table is stored as null, so the writers and hasProxyMappings treat "none" the
    // same way.
    if (proxyRecipsTable == null || proxyRecipsTable.size() == 0)
      m_proxyRecipsTable = null;
    else
      m_proxyRecipsTable = cloneProxyRecipsTable ? (LongHashTable) proxyRecipsTable.clone() : proxyRecipsTable;
    // A live proxy table holds client contexts, not ids.
    m_proxiedCidsOnly = false;
    m_subjectFilters = subjectFilters;
    // Unlike the proxy table, the group table is kept as given, not cloned.
    m_proxyLBSRecipsTable = proxyLBSRecipsTable == null || proxyLBSRecipsTable.size() == 0 ? null : proxyLBSRecipsTable;
  }

  // ---------------------------------------------------------------- recipient bookkeeping

  /**
   * Removes a pub/sub recipient by client id (or by its group subscription's id). An in-doubt
   * exactly-once save keeps the recipient.
   * @return true if a recipient was removed
   */
  synchronized boolean removeRecipient(long clientId, boolean inDoubt)
  {
    // An in-doubt exactly-once save keeps the recipient, and an event with no list removes
    // nothing.
    if (inDoubt || m_guarRecips == null)
      return false;
    for (int i = 0; i < m_guarRecips.m_count; i++)
    {
      RecipientWrap w = (RecipientWrap) m_guarRecips.m_data[i];
      if (w != null && (w.getId() == clientId || (w.hasClientContext() && w.getGroupCCId() == clientId)))
      {
        // Only the first match is removed.
        m_guarRecips.removeElementAt(i);
        return true;
      }
    }
    return false;
  }

  /** Removes the PTP recipient whose queue tracking number is given. */
  synchronized void removeQRecipient(long tracking)
  {
    if (m_ptpRecips == null || m_ptpTrackingNums == null)
      return;
    // Bounded by both lengths, in case the tracking array is shorter than the recipient list.
    for (int i = 0; i < m_ptpRecips.m_count && i < m_ptpTrackingNums.length; i++)
    {
      if (m_ptpTrackingNums[i] == tracking)
      {
        m_ptpRecips.removeElementAt(i);
        // The array shrinks by one to stay aligned with m_ptpRecips; for example, removing 20 from
        // [10, 20, 30] leaves [10, 30].
        long[] nums = new long[m_ptpTrackingNums.length - 1];
        System.arraycopy(m_ptpTrackingNums, 0, nums, 0, i);
        System.arraycopy(m_ptpTrackingNums, i + 1, nums, i, nums.length - i);
        m_ptpTrackingNums = nums;
        return;
      }
    }
  }

  synchronized void removeAllQRecipients()
  {
    m_ptpRecips = new RecipientVector();
    m_ptpTrackingNums = null;
  }

  synchronized boolean hasProxyMappings()
  {
    return m_proxyRecipsTable != null && m_proxyRecipsTable.size() > 0;
  }

  synchronized boolean removeProxyRecips(long proxyId)
  {
    if (m_proxyRecipsTable == null)
      return false;
    return m_proxyRecipsTable.remove(proxyId) != null;
  }

  synchronized boolean hasProxyLBSRecips()
  {
    return m_proxyLBSRecipsTable != null && m_proxyLBSRecipsTable.size() > 0;
  }

  synchronized boolean removeProxyLBSRecips(long proxyId)
  {
    if (m_proxyLBSRecipsTable == null)
      return false;
    return m_proxyLBSRecipsTable.remove(proxyId) != null;
  }

  synchronized void removeAllProxyLBSRecips()
  {
    m_proxyLBSRecipsTable = null;
  }

  /**
   * Proxy tables read from the log hold the ids of the proxied clients; once clients are
   * registered again after recovery, they are turned into the client contexts delivery uses.
   * Ids no longer registered are dropped.
   */
  synchronized void convertProxiedCidsToCCs()
  {
    // If there is nothing to convert, or it was done already, only the flag is cleared.
    if (!m_proxiedCidsOnly || m_proxyRecipsTable == null)
    {
      m_proxiedCidsOnly = false;
      return;
    }
    AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
    LongHashTable converted = new LongHashTable();
    ISizedEnumeration keys = m_proxyRecipsTable.keys();
    while (keys.hasMoreElements())
    {
      long proxy = ((Long) keys.nextElement()).longValue();
      Object o = m_proxyRecipsTable.get(proxy);
      FastVector ccs = new FastVector();
      if (o instanceof long[])
      {
        long[] ids = (long[]) o;
        for (int i = 0; i < ids.length; i++)
        {
          try
          {
            // Ids no longer registered are skipped, so a proxy's vector may come out shorter than
            // its id list, or even empty.
            ccs.addElement(reg.getClient(ids[i]));
          }
          catch (EClientNotRegistered e) {}
        }
      }
      else if (o instanceof FastVector)
        ccs = (FastVector) o;
      // Entries that already hold a vector of contexts are carried over unchanged.
      converted.put(proxy, ccs);
    }
    m_proxyRecipsTable = converted;
    m_proxiedCidsOnly = false;
  }

  /** Called by the tracker once every pub/sub and PTP recipient has acknowledged. */
  void allAcksReceived()
  {
    // nothing more is delivered, so the publisher and delivery helpers are let go
    m_publisher = null;
    m_ampHandle = null;
    m_pubLimiter = null;
  }

  // ---------------------------------------------------------------- tracker, acks, delivery

  @Override
  public void setSeqNo(long seqno)
  {
    super.setSeqNo(seqno);
    // createTracker checks m_seqNoSet. The message also takes the sequence number as its
    // guaranteed tracking number.
    m_seqNoSet = true;
    m_msg.setGuarenteed(seqno);
  }

  void createTracker()
  {
    createTracker(false);
  }

  /**
   * Creates the tracker at most once. A live (not recovered) exactly-once publish with a
   * guaranteed ack is recorded with its publisher's path, so a resent copy is recognised.
   */
  void createTracker(boolean recovered)
  {
    // Created under the lock, so concurrent callers make only one tracker. The publisher is told
    // outside the lock.
    synchronized (this)
    {
      if (m_tracker != null)
        return;
      // An event read back counts as numbered, because afterMgramRead sets m_seqNoSet.
      if (!m_seqNoSet && !isLogged())
        throw new EAssertFailure("Attempted to create guaranteed message tracker without sequence number set!");
      int pubSub = m_guarRecips == null ? 0 : m_guarRecips.m_count;
      int ptp = m_ptpRecips == null ? 0 : m_ptpRecips.m_count;
      try
      {
        m_tracker = new AgentGuarMsgTracker(getSeqNo(), this, pubSub, ptp, m_needGuarAck, m_splitBatch);
      }
      catch (EDuplicateKey e)
      {
        // For a duplicate sequence number the tracker stays null and the publisher is not told.
        BrokerComponent.getComponentContext().logMessage("Duplicate guaranteed message tracker " + getSeqNo(), e, 2);
        return;
      }
    }
    // A recovered event does not register the publisher's path again.
    if (recovered)
      return;
    try
    {
      if (m_needGuarAck && m_msg.isJMSPersistent() && !m_msg.getBrokerHandle().isTransactionalPublish())
      {
        if (m_publisher == null)
        {
          try
          {
            m_publisher = AgentRegistrar.getAgentRegistrar().getClient(m_origSender);
          }
          catch (EClientNotRegistered e)
          {
            // If the publisher is no longer registered there is nothing to record; the finally
            // block below still runs.
            return;
          }
        }
        if (m_publisher.isInterbroker() && InterbrokerHook.isSet())
          InterbrokerHook.xOnceMsgReceived(m_origSender, m_origTracking, m_tracker);
        else if (!m_publisher.isRemoteBroker())
          m_publisher.rcvdGuarMsg(m_origTracking, m_tracker);
      }
    }
    finally
    {
      // Unless delivery happens on flush, the publisher reference is dropped here, whether or not
      // it was told.
      if (!m_deliverOnFlush)
        m_publisher = null;
    }
  }

  @Override
  public boolean utilizeActionProcessor()
  {
    return m_deliverOnFlush;
  }

  /**
   * Once on disk: the tracker is made, the publisher acked (unless a transaction takes over the
   * storage ack) and, if asked, the message is delivered.
   */
  @Override
  protected void onFlush()
  {
    // The tracker is made first, so that deliverMsg passes it to delivery.
    createTracker();
    boolean ack = true;
    if (isTransacted())
    {
      long[] tracking = { m_origTracking };
      try
      {
        // When the transaction sends the storage ack, the direct ack is skipped. If the
        // transaction lookup fails, the publisher is acked directly.
        if (AgentRegistrar.getAgentRegistrar().getTransactionMgr().getTxn(m_tid).sendStorageAcks(tracking, true))
          ack = false;
      }
      catch (EBrokerTxnFailure ex)
      {
        if (DEBUG) BrokerComponent.getComponentContext().logMessage(ex, 2);
      }
    }
    if (ack)
      sendAck();
    if (m_deliverOnFlush)
    {
      try
      {
        deliverMsg();
      }
      catch (ESecurityGeneralException e)
      {
        BrokerComponent.getComponentContext().logMessage("Error encrypting message", 2);
      }
    }
  }

  /** Acks the publisher once; interbroker and remote broker senders are told of the guaranteed ack. */
  protected void sendAck()
  {
    boolean sendit;
    synchronized (this)
    {
      // Checked and set under the lock, so at most one ack is sent. Batched and transactional
      // publishes are still marked acked but are never acked here.
      sendit = !m_acked && !m_batchedPublish && !m_msg.getBrokerHandle().isTransactionalPublish();
      m_acked = true;
    }
    if (!sendit)
      return;
    AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
    try
    {
      IClientContext cc = reg.getClient(m_origSender);
      // An exactly-once publisher in a transaction gets no ack from here.
      if (cc.isXOnce() && isTransacted())
        return;
      if (m_needIBGuarAck && InterbrokerHook.isSet() && cc.isInterbroker())
      {
        // Only the low 48 bits of the new sequence number are kept as the ack's tracking number.
        long ackTracking = reg.getLogManager().allocSeqNo() & 0x0000FFFFFFFFFFFFL;
        InterbrokerHook.sendingGuarAck(ackTracking, m_origSender, m_origTracking);
      }
      if (m_redirectAckClient != -1)
        cc.sendAck(m_origTracking, m_msg, m_redirectAckClient);
      else
        cc.sendAck(m_origTracking, m_msg);
    }
    catch (EClientNotRegistered e) {}
  }

  void deliverMsg() throws ESecurityGeneralException
  {
    deliverMsg(null);
  }

  /**
   * Hands the message to its pub/sub recipients through the message processor that logged it: the
   * given ones (all of this event's when null). Its queues get their copies from the processor's
   * deliver, and at recovery from the recovery manager, not from here.
   */
  void deliverMsg(RecipientVector recips) throws ESecurityGeneralException
  {
    IAMPHandle h = m_ampHandle;
    // With no handle (after allAcksReceived, or for an event read back without setAMPHandle)
    // nothing is delivered.
    if (h == null)
      return;
    if (m_mp != null)
      h.handleMessageProtection(m_msg, m_mp);
    FastVector to = recips != null ? recips : m_guarRecips;
    if (to != null && to.m_count > 0)
      h.deliverSecuredToClients(to, m_msg, m_pubLimiter, m_proxyLBSRecipsTable, m_tracker);
  }

  @Override
  public void redo(RecoveryMgr rm)
  {
    rm.redoGuarMsg(this);
  }

  @Override
  public void saveMemory()
  {
    m_msg.saveMemory();
  }

  @Override
  public String toString()
  {
    return super.toString() + "Persistent pub/sub message " + m_origTracking + " from " + m_origSender
           + (m_tid > 0 ? " Tid= " + m_tid : "");
  }

  // ---------------------------------------------------------------- body

  @Override
  public int memSizeBody()
  {
    return 64 + m_msg.serializedLength() + recipientSize();
  }

  @Override
  public int serializedSizeBody()
  {
    return preMgramSize() + m_msg.serializedLength() + postMgramSize();
  }

  @Override
  public int streamSizeBody()
  {
    // The stream form serializes the message in its network form, so its length is used here.
    return preMgramSize() + m_msg.networkLength() + postMgramSize();
  }

  private int preMgramSize()
  {
    // 27 bytes: three longs and three booleans, in the order of writePreMgram.
    return 8 + 8 + 8 + 1 + 1 + 1; // sender, tracking, redirect, guar/IB/RB ack flags
  }

  private int postMgramSize()
  {
    // A 4-byte transaction id, five booleans (split, batched, delivered, xonce, has-recipients),
    // the recipient sections and the group info. recipientSize is 0 exactly when no sections are
    // written.
    return 4 + 1 + 1 + 1 + 1 + 1 + recipientSize() + lbsInfoSize();
  }

  @Override
  protected void writeBodyToLog(OutputStream out, long maxbytes) throws IOException, ELogEventTooLong
  {
    if (maxbytes < serializedSizeBody())
      throw new ELogEventTooLong(this);
    writePreMgram(out);
    MgramSerializer.getMgramSerializer().serialize(out, m_msg, false);
    writePostMgram(out, false);
  }

  @Override
  protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
  {
    writePreMgram(os);
    MgramSerializer.getMgramSerializer().serialize(os, m_msg, tteTTLConvert);
    writePostMgram(os, true);
  }

  private void writePreMgram(OutputStream os) throws IOException
  {
    StreamUtil.writeLong(m_origSender, os);
    StreamUtil.writeLong(m_origTracking, os);
    StreamUtil.writeLong(m_redirectAckClient, os);
    StreamUtil.writeBoolean(m_needGuarAck, os);
    StreamUtil.writeBoolean(m_needIBGuarAck, os);
    StreamUtil.writeBoolean(m_needRBGuarAck, os);
  }

  /** Field order must match readPostMgram. */
  private synchronized void writePostMgram(OutputStream os, boolean includeCCInformation) throws IOException
  {
    StreamUtil.writeInt(m_tid, os);
    StreamUtil.writeBoolean(m_splitBatch, os);
    StreamUtil.writeBoolean(m_batchedPublish, os);
    StreamUtil.writeBoolean(m_deliveredToPubSub, os);
    StreamUtil.writeBoolean(m_xonce, os);
    // The five recipient sections are written together or not at all, depending only on whether
    // m_guarRecips is set.
    boolean hasRecips = m_guarRecips != null;
    StreamUtil.writeBoolean(hasRecips, os);
    if (hasRecips)
    {
      // The order must match readPostMgram: pub/sub, proxy, proxy group, PTP, then subject
      // filters.
      writeGuarRecips(os, m_guarRecips, getSeqNo());
      writeProxyRecips(os, m_proxyRecipsTable, getSeqNo(), m_proxiedCidsOnly);
      writeProxyLBSRecips(os, m_proxyLBSRecipsTable);
      writePtpRecips(os, m_ptpRecips, m_ptpTrackingNums, getSeqNo(), includeCCInformation);
      writeSubjectFilters(os, m_subjectFilters, m_msg.getSubject());
    }
    writeLBSInfo(os);
  }

  private int recipientSize()
  {
    if (m_guarRecips == null)
      return 0;
    return guarRecipSize(m_guarRecips) + proxyRecipSize(m_proxyRecipsTable) + proxyLBSRecipSize(m_proxyLBSRecipsTable)
           + ptpRecipSize(m_ptpRecips, m_ptpTrackingNums) + subjectFiltersSize(m_subjectFilters, m_msg.getSubject());
  }

  private void writeLBSInfo(OutputStream os) throws IOException
  {
    StreamUtil.writeBoolean(m_groupSubscriptionOnly, os);
    StreamUtil.writeBoolean(m_groupSubscriptionList != null, os);
    if (m_groupSubscriptionList != null)
    {
      DataOutputStream dos = new DataOutputStream(os);
      m_groupSubscriptionList.writeToStream(dos);
      dos.flush();
    }
  }

  private int lbsInfoSize()
  {
    return 2 + lbsSize(m_groupSubscriptionList);
  }

  private void readPreMgram(InputStream in) throws IOException
  {
    m_origSender = StreamUtil.readLong(in);
    m_origTracking = StreamUtil.readLong(in);
    m_redirectAckClient = StreamUtil.readLong(in);
    m_needGuarAck = StreamUtil.readBoolean(in);
    m_needIBGuarAck = StreamUtil.readBoolean(in);
    m_needRBGuarAck = StreamUtil.readBoolean(in);
  }

  private void readPostMgram(InputStream in, boolean tteTTLConvert, boolean readCCInfo) throws IOException
  {
    m_tid = StreamUtil.readInt(in);
    m_splitBatch = StreamUtil.readBoolean(in);
    m_batchedPublish = StreamUtil.readBoolean(in);
    m_deliveredToPubSub = StreamUtil.readBoolean(in);
    m_xonce = StreamUtil.readBoolean(in);
    if (StreamUtil.readBoolean(in))
    {
      m_guarRecips = readGuarRecips(in, tteTTLConvert, getSeqNo());
      m_proxyRecipsTable = readProxyRecips(in, tteTTLConvert, getSeqNo());
      // A table read back holds client ids until convertProxiedCidsToCCs runs.
      m_proxiedCidsOnly = true;
      m_proxyLBSRecipsTable = readProxyLBSRecips(in, getSeqNo());
      Object[] o = readPtpRecips(in, tteTTLConvert, getSeqNo(), readCCInfo, true);
      if (o != null)
      {
        m_ptpRecips = (RecipientVector) o[0];
        m_ptpTrackingNums = (long[]) o[1];
      }
      else
        m_ptpRecips = new RecipientVector();
      m_subjectFilters = readSubjectFilters(in);
    }
    m_groupSubscriptionOnly = StreamUtil.readBoolean(in);
    if (StreamUtil.readBoolean(in))
    {
      m_groupSubscriptionList = new LBSTrackingInfo();
      m_groupSubscriptionList.readFromStream(new DataInputStream(in));
    }
  }

  @Override
  protected void readBodyFromLog(InputStream in) throws IOException, EMgramFormatError
  {
    readPreMgram(in);
    m_msg = MgramSerializer.getMgramSerializer().unserialize(in);
    afterMgramRead();
    // The log form reads with readCCInfo false and the stream form with true; the recipient layout
    // is the same either way.
    readPostMgram(in, false, false);
  }

  @Override
  protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException, EMgramFormatError
  {
    readPreMgram(in);
    m_msg = MgramSerializer.getMgramSerializer().unserialize(in, tteTTLConvert);
    afterMgramRead();
    readPostMgram(in, tteTTLConvert, true);
  }

  private void afterMgramRead()
  {
    // Links the message back to this event and restores its redirect target from the event.
    m_msg.getBrokerHandle().setLogEvent(this);
    m_msg.getBrokerHandle().setRedirectAckTarget(m_redirectAckClient);
    if (m_msg.getType() == 27)
    {
      IBatchHandle batchHandle = m_msg.getBatchHandle();
      setNumSeqNos(batchHandle.getBatchSize() + 1);
    }
    // A read-back event counts as numbered, so createTracker does not reject it.
    m_seqNoSet = true;
  }

  // ---------------------------------------------------------------- recipient sections
  // Shared with DeliveryListEvt; each writer has a size method and a reader in the same order.

  private static int utfSize(String s)
  {
    if (s == null)
      return 1;
    try
    {
      // One presence byte plus the bytes of stringToUTF, exactly what writeOptUTF writes; null
      // takes only the presence byte.
      return 1 + StringUtil.stringToUTF(s).length;
    }
    catch (UTFDataFormatException e)
    {
      throw new EAssertFailure("Bad name " + s);
    }
  }

  private static void writeOptUTF(OutputStream os, String s) throws IOException
  {
    StreamUtil.writeBoolean(s != null, os);
    if (s != null)
    {
      byte[] b = StringUtil.stringToUTF(s);
      os.write(b, 0, b.length);
    }
  }

  private static String readOptUTF(InputStream in) throws IOException
  {
    // Names are interned, so equal node and queue names read back share one String.
    return StreamUtil.readBoolean(in) ? StreamUtil.readUTF(in).intern() : null;
  }

  private static int recipSize(RecipientWrap w)
  {
    // 8-byte id, 8-byte filter id, two optional names and 1 label-flags byte, as in writeRecip.
    return 8 + 8 + utfSize(w.getTargetedNodeName()) + utfSize(w.getLocalQueueName()) + 1;
  }

  private static void writeRecip(OutputStream os, RecipientWrap w) throws IOException
  {
    StreamUtil.writeLong(w.getId(), os);
    StreamUtil.writeLong(w.getSubjectFilterId(), os);
    writeOptUTF(os, w.getTargetedNodeName());
    writeOptUTF(os, w.getLocalQueueName());
    // the delivery label's flags: redelivery at recovery sends with them (0: no label)
    progress.message.zclient.Label l = w.m_label;
    // 0x10 marks that a label is present; bits 1, 2 and 4 are persistent, guaranteed and non-stop.
    // For example, a persistent guaranteed label is written as 0x13.
    os.write(l == null ? 0 : 0x10 | (l.isPersistent() ? 1 : 0) | (l.isGuaranteed() ? 2 : 0) | (l.isNonStop() ? 4 : 0));
  }

  private static void readRecip(InputStream in, RecipientVector v) throws IOException
  {
    long cid = StreamUtil.readLong(in);
    long sfid = StreamUtil.readLong(in);
    String node = readOptUTF(in);
    String queue = readOptUTF(in);
    int flags = StreamUtil.readByte(in);
    progress.message.zclient.Label label = null;
    if ((flags & 0x10) != 0)
    {
      label = new progress.message.zclient.Label();
      label.setPersistent((flags & 1) != 0);
      label.setGuaranteed((flags & 2) != 0);
      label.setNonStop((flags & 4) != 0);
    }
    v.addElement(cid, node, queue, sfid, label);
  }

  static int guarRecipSize(FastVector recips)
  {
    int size = 4;
    if (recips != null)
      for (int i = 0; i < recips.m_count; i++)
        size += recipSize((RecipientWrap) recips.m_data[i]);
    return size;
  }

  static void writeGuarRecips(OutputStream os, FastVector recips, long tracking) throws IOException
  {
    int n = recips == null ? 0 : recips.m_count;
    StreamUtil.writeInt(n, os);
    for (int i = 0; i < n; i++)
      writeRecip(os, (RecipientWrap) recips.m_data[i]);
  }

  static RecipientVector readGuarRecips(InputStream in, boolean tteTTLConvert, long tracking) throws IOException
  {
    int n = StreamUtil.readInt(in);
    RecipientVector v = new RecipientVector();
    for (int i = 0; i < n; i++)
      readRecip(in, v);
    return v;
  }

  /** The ids of the clients a proxy entry stands for, whether read from the log or live. */
  private static long[] proxiedIds(Object o)
  {
    if (o instanceof long[])
      return (long[]) o;
    FastVector v = (FastVector) o;
    int n = v == null ? 0 : v.m_count;
    long[] ids = new long[n];
    // A live entry must hold IClientContext elements; a null vector gives no ids.
    for (int i = 0; i < n; i++)
      ids[i] = ((IClientContext) v.m_data[i]).getId();
    return ids;
  }

  static int proxyRecipSize(LongHashTable table)
  {
    int size = 4;
    if (table != null)
    {
      ISizedEnumeration e = table.elements();
      while (e.hasMoreElements())
        size += 8 + 4 + 8 * proxiedIds(e.nextElement()).length;
    }
    return size;
  }

  static void writeProxyRecips(OutputStream os, LongHashTable table, long tracking, boolean proxiedCidsOnly) throws IOException
  {
    int n = table == null ? 0 : table.size();
    StreamUtil.writeInt(n, os);
    // Only the count is written when empty, and the reader returns null for 0, so an empty table
    // reads back as null.
    if (n == 0)
      return;
    ISizedEnumeration keys = table.keys();
    while (keys.hasMoreElements())
    {
      long proxy = ((Long) keys.nextElement()).longValue();
      long[] ids = proxiedIds(table.get(proxy));
      StreamUtil.writeLong(proxy, os);
      StreamUtil.writeInt(ids.length, os);
      for (int i = 0; i < ids.length; i++)
        StreamUtil.writeLong(ids[i], os);
    }
  }

  /** Reads proxy id to proxied client ids (long[]); convertProxiedCidsToCCs turns them into clients. */
  static LongHashTable readProxyRecips(InputStream in, boolean tteTTLConvert, long tracking) throws IOException
  {
    int n = StreamUtil.readInt(in);
    if (n == 0)
      return null;
    LongHashTable table = new LongHashTable();
    for (int i = 0; i < n; i++)
    {
      long proxy = StreamUtil.readLong(in);
      long[] ids = new long[StreamUtil.readInt(in)];
      for (int j = 0; j < ids.length; j++)
        ids[j] = StreamUtil.readLong(in);
      table.put(proxy, ids);
    }
    return table;
  }

  private static int lbsSize(LBSTrackingInfo info)
  {
    if (info == null)
      return 0;
    try
    {
      // The size is found by serializing the info into memory, so every size call costs a full
      // write.
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      info.writeToStream(dos);
      dos.flush();
      return bos.size();
    }
    catch (IOException e)
    {
      throw new EAssertFailure(e.toString());
    }
  }

  static int proxyLBSRecipSize(LongHashTable table)
  {
    int size = 4;
    if (table != null)
    {
      ISizedEnumeration e = table.elements();
      while (e.hasMoreElements())
        size += 8 + lbsSize((LBSTrackingInfo) e.nextElement());
    }
    return size;
  }

  static void writeProxyLBSRecips(OutputStream os, LongHashTable table) throws IOException
  {
    int n = table == null ? 0 : table.size();
    StreamUtil.writeInt(n, os);
    if (n == 0)
      return;
    DataOutputStream dos = new DataOutputStream(os);
    ISizedEnumeration keys = table.keys();
    while (keys.hasMoreElements())
    {
      long proxy = ((Long) keys.nextElement()).longValue();
      dos.writeLong(proxy);
      ((LBSTrackingInfo) table.get(proxy)).writeToStream(dos);
    }
    dos.flush();
  }

  static LongHashTable readProxyLBSRecips(InputStream in, long seqNo) throws IOException
  {
    int n = StreamUtil.readInt(in);
    if (n == 0)
      return null;
    // DataInputStream does not buffer, so reads after this section continue right after the last
    // LBS info.
    DataInputStream dis = new DataInputStream(in);
    LongHashTable table = new LongHashTable();
    for (int i = 0; i < n; i++)
    {
      long proxy = dis.readLong();
      LBSTrackingInfo info = new LBSTrackingInfo();
      info.readFromStream(dis);
      table.put(proxy, info);
    }
    return table;
  }

  static int ptpRecipSize(FastVector recips, long[] trackingNums)
  {
    int size = 4;
    if (recips != null)
      for (int i = 0; i < recips.m_count; i++)
        size += 8 + recipSize((RecipientWrap) recips.m_data[i]);
    return size;
  }

  /**
   * Each PTP recipient with its queue tracking number. The client context part (node and queue
   * names, filter id) is always written so that both forms can be read back with either flag.
   */
  static void writePtpRecips(OutputStream os, FastVector recips, long[] trackingNums, long tracking,
                             boolean includeCCInformation) throws IOException
  {
    int n = recips == null ? 0 : recips.m_count;
    StreamUtil.writeInt(n, os);
    for (int i = 0; i < n; i++)
    {
      writeRecip(os, (RecipientWrap) recips.m_data[i]);
      // -1 is written when there is no tracking number for this index.
      StreamUtil.writeLong(trackingNums != null && i < trackingNums.length ? trackingNums[i] : -1L, os);
    }
  }

  /** @return {RecipientVector, long[] tracking numbers}, or null when there are no PTP recipients */
  static Object[] readPtpRecips(InputStream in, boolean tteTTLConvert, long tracking, boolean readCCInfo,
                                boolean hasTrackingNums) throws IOException
  {
    int n = StreamUtil.readInt(in);
    if (n == 0)
      return null;
    RecipientVector v = new RecipientVector();
    long[] nums = new long[n];
    for (int i = 0; i < n; i++)
    {
      readRecip(in, v);
      nums[i] = StreamUtil.readLong(in);
    }
    return new Object[] { v, nums };
  }

  private static Collection filterIds(Object filter, ISubject s)
  {
    return ((ISubjectFilter) filter).filterTrackingNums(s);
  }

  static int subjectFiltersSize(LongHashTable filters, ISubject s)
  {
    int size = 4;
    if (filters != null)
    {
      ISizedEnumeration e = filters.elements();
      while (e.hasMoreElements())
      {
        Collection ids = filterIds(e.nextElement(), s);
        // Each client takes an 8-byte id, a 4-byte count and 2 bytes per subject id; for example,
        // 3 ids take 18 bytes.
        size += 8 + 4 + 2 * (ids == null ? 0 : ids.size());
      }
    }
    return size;
  }

  /** Client id to the subject tracking ids still to be delivered to it. */
  static void writeSubjectFilters(OutputStream os, LongHashTable filters, ISubject s) throws IOException
  {
    int n = filters == null ? 0 : filters.size();
    StreamUtil.writeInt(n, os);
    if (n == 0)
      return;
    ISizedEnumeration keys = filters.keys();
    while (keys.hasMoreElements())
    {
      long cid = ((Long) keys.nextElement()).longValue();
      Collection ids = filterIds(filters.get(cid), s);
      StreamUtil.writeLong(cid, os);
      StreamUtil.writeInt(ids == null ? 0 : ids.size(), os);
      if (ids != null)
        for (Iterator it = ids.iterator(); it.hasNext();)
          StreamUtil.writeShort(((Short) it.next()).shortValue(), os);
    }
  }

  static LongHashTable readSubjectFilters(InputStream in) throws IOException
  {
    int n = StreamUtil.readInt(in);
    if (n == 0)
      return null;
    LongHashTable table = new LongHashTable();
    for (int i = 0; i < n; i++)
    {
      long cid = StreamUtil.readLong(in);
      int count = StreamUtil.readInt(in);
      HashSet ids = new HashSet(count);
      for (int j = 0; j < count; j++)
        ids.add(Short.valueOf(StreamUtil.readShort(in)));
      table.put(cid, new TrackedSubjectFilter(ids));
    }
    return table;
  }
}
