package progress.message.zclient;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.msg.v26.MgramCreator;

/**
 * A message together with how it is delivered: the application's message (subject and body), its
 * label (priority, persistence, expiry...) and the mgram that carries both on the wire.
 *
 * An envelope made from a message builds its mgram and copies the message and label into it when
 * it is sent (syncAll); an envelope made from a received mgram reads its message from the mgram.
 * The JMS header fields and properties live in the mgram's sideband data.
 *
 * A received envelope is handed to any number of handlers; once the last one is done, the memory
 * it took in the connection's input limiter is given back and, when a guaranteed handler took it,
 * the message is acknowledged.
 */
public class Envelope implements Cloneable {
  // the jclient.DeliveryMode values the delivery mode may take
  private static final int PERSISTENT = 2;
  private static final int NON_PERSISTENT_REPLICATED = 5;
  private static final int DISCARDABLE = 6;

  private IMessage m_message;
  private Label m_label;
  private IMgram m_mgram;
  /** whether the mgram was received (the message is read from it) */
  private boolean m_received;
  private Connection m_connection;

  private boolean m_acked;
  private boolean m_userAcked;
  /** the envelope this one is a protected clone of (the one the session acknowledges), if any */
  private Envelope m_protectedOriginal;
  private boolean m_asyncDelivery = true;
  private boolean m_pubSubMsgAckedAsQMsg;
  private RejectionTracker m_rejectionTracker;
  /**
   * Used when getMessageID is given a null prefix; setMessageID may replace it.
   */
  private String m_messageIDPrefix = "ID:";

  // split delivery: a multi-subject message handed on as one envelope per part
  private Envelope m_splitDeliveryParent;
  /**
   * Parts not yet acknowledged; each part adds one here, each ack takes one off, never below zero.
   */
  private int m_unackedSplitDeliveryCount;

  // handler tracking of a received envelope
  private MessageSorter m_sorter;
  private int m_trackedSize;
  private int m_trackedPriority;
  private int m_handlers;
  private boolean m_guarHandler;
  private boolean m_noMoreHandlers;
  private boolean m_handlingDone;
  /** a JMS consumer acknowledges the message itself: no ack when the handlers are done */
  private boolean m_jmsHandled;

  /** whether the subject of the message matches the subject of its mgram (set by the sorter) */
  public boolean m_subject_ok = true;

  public Envelope(IMessage message) {
    this(message, new Label());
  }

  public Envelope(IMessage message, Label label) {
    m_message = message;
    // A null label is replaced, so m_label is never null after this constructor.
    m_label = (label == null) ? new Label() : label;
    m_mgram = MgramFactory.getMgramFactory().createMgram(true);
    // A new message starts as type 2; syncEnvelopeData turns it into type 12 when its subject is a
    // queue.
    m_mgram.setType((byte) 2);
    m_mgram.setRequestReplySend();
  }

  public Envelope(IMgram mgram) {
    this(mgram, true, null, null);
  }

  /**
   * An envelope for an mgram read from a connection (or a store).
   *
   * @param received whether the message is to be read from the mgram
   * @param connection the connection the mgram came on, used to acknowledge it, or null
   * @param session the session it is delivered to, or null
   */
  public Envelope(IMgram mgram, boolean received, Connection connection, Session session) {
    m_mgram = mgram;
    // An mgram with a body or a subject is always treated as received, even when received is
    // false.
    m_received = received || mgram.hasBody() || mgram.hasSubject();
    m_connection = connection;
    // The label is read from the mgram once here; later changes to the mgram do not reach it.
    m_label = labelOf(mgram);
  }

  private static Label labelOf(IMgram m) {
    Label l = new Label();
    l.setPriority(m.getPriority());
    l.setRouteLimit(m.getRouteLimit());
    l.setPersistent(m.isJMSPersistent());
    l.setGuaranteed(m.isGuarenteed());
    l.setReplyPriority((byte) m.getReplyPriority());
    // Expiry is taken only when the mgram has one; otherwise the label keeps its default.
    if (m.isTTE()) {
      l.setExpirationTime(m.getTTE());
    }
    return l;
  }

  // ------------------------------------------------------------------ parts

  /** The application's message; for a received envelope it is read from the mgram once. */
  public synchronized Message getMessage() {
    // Built once and cached; later changes to the mgram's body or subject do not show in it.
    if (m_message == null) {
      Message msg;
      byte[] body = m_mgram.hasBody() ? m_mgram.getRawBody() : null;
      // An mgram without a body gives an empty message.
      msg = (body == null) ? new Message() : new Message(body);
      ISubject s = m_mgram.getSubject();
      if (s != null) {
        msg.setSubject(s);
      }
      m_message = msg;
    }
    return (Message) m_message;
  }

  public synchronized void setMessage(IMessage message) {
    m_message = message;
    // A message set here is the one sent: syncEnvelopeData will copy it into the mgram.
    m_received = false;
  }

  public Label getLabel() {
    return m_label;
  }

  public void setLabel(Label label) {
    m_label = label;
  }

  public IMgram getMgram() {
    return m_mgram;
  }

  public ISubject getSubject() {
    // The held message's subject wins; the mgram's is used when there is no message or it has no
    // subject.
    ISubject s = (m_message != null) ? m_message.getSubject() : null;
    return (s != null) ? s : m_mgram.getSubject();
  }

  public boolean isSubjectSet() {
    ISubject s = getSubject();
    return s != null && s.isSubjectSet();
  }

  /** The size the envelope takes in a connection's input limiter. */
  public int length() {
    // A flat 64 bytes is added to the body; a 1000-byte body counts as 1064.
    return m_mgram.getBodyLength() + 64;
  }

  // ------------------------------------------------------------------ making the mgram

  /** Clears the fields the system sets on a message that is sent again. */
  public void clearSysFields() {
    m_acked = false;
    m_userAcked = false;
    // The transaction of the first send is removed so the resend is not part of it.
    if (m_mgram.hasTxn()) {
      m_mgram.removeTxn();
    }
    m_mgram.setRequestReplySend();
  }

  /**
   * Copies the message and the label into the mgram.
   */
  public synchronized void syncEnvelopeData() {
    // A received message came from the mgram, so only the label is copied back.
    if (m_message != null && !m_received) {
      ISubject s = m_message.getSubject();
      if (s != null) {
        // Subject format 0 is replaced by 5; any other format is kept.
        m_mgram.setSubject(s, m_mgram.getSubjectFormat() == 0 ? 5 : m_mgram.getSubjectFormat());
        // Only type 2 becomes 12; a type set by setPtp or setAcknowledgeAndForward is kept.
        if (s.isQueue() && m_mgram.getType() == 2) {
          m_mgram.setType((byte) 12);
        }
      }
      // Bodies of IMessage kinds other than Message are not copied here.
      if (m_message instanceof Message) {
        Message msg = (Message) m_message;
        m_mgram.setBody(msg.getRawBody(), msg.getRawBodyLength());
      }
    }
    m_mgram.setPriority(m_label.getPriority());
    m_mgram.setRouteLimit(m_label.getRouteLimit());
    m_mgram.setJMSPersistent(m_label.isPersistent());
    m_mgram.setReplyPriority(m_label.getReplyPriority());
    // An expiration of 0 means none, so any TTE the mgram still carries is removed.
    if (m_label.getExpirationTime() != 0) {
      m_mgram.setTTE(m_label.getExpirationTime());
    } else if (m_mgram.isTTE()) {
      m_mgram.removeTTE();
    }
  }

  /** Makes this envelope's message the first of a batch (one type 27 mgram) sent in transaction tid. */
  public synchronized void setTxnBatchable(int tid) {
    // Synced first because the batch is built from this mgram's current contents; afterwards
    // m_mgram is the batch.
    syncEnvelopeData();
    m_mgram = MgramCreator.buildTxnBatchMgram(m_mgram, tid);
  }

  /** Adds the message of env to this batch. */
  public void addToBatch(Envelope env) {
    // Each added message is synced before it goes into the batch.
    env.syncEnvelopeData();
    m_mgram.getOperationHandle().addMgram(env.getMgram());
  }

  /** Brings the operation list of a batch up to date with the batch. */
  public void syncEnvelopeBatch() {
    // Only a batch (type 27) has a batch handle; other mgrams are left alone.
    if (m_mgram.getType() == 27) {
      m_mgram.getBatchHandle().syncBatch();
    }
  }

  /**
   * Makes the mgram ready to be sent on the connection: copies the message and label in, and
   * protects it as the subject's quality of protection requires.
   */
  public void syncAll(Connection connection, IMessageProtection mp) throws IOException {
    syncEnvelopeData();
    // An mgram that is already secure is not protected again, so a second syncAll does not MAC or
    // encrypt twice.
    if (connection != null && mp != null && !m_mgram.isSecure()) {
      ClientSecurityContext csc = connection.getSecurityContext();
      ISubject s = getSubject();
      if (csc != null && csc.isQopSecurityEnabled() && s != null) {
        byte attr = connection.getInternalQop(s);
        // with QoP security every mgram goes secure (a public subject's with attribute 0): the broker refuses others
        {
          m_mgram.setMgramSecure(mp);
          m_mgram.setSecurityAttribute(attr);
          try {
            if (SecurityLogic.isMKeyDigest(attr) || SecurityLogic.isMKeyEncryption(attr)) {
              // The message key buffer is max(64, secret key length) bytes: a 32-byte key gives
              // 64, a 128-byte key gives 128.
              m_mgram.getBrokerHandle().placeMessageKey(mp, new byte[Math.max(64, mp.getSecretKeyLength())]);
              // The MAC is made before encryption; reordering these changes what it is computed
              // over.
              m_mgram.getBrokerHandle().macMessageWithMessageKey(mp);
              if (SecurityLogic.isMKeyEncryption(attr)) {
                m_mgram.getBrokerHandle().encryptMessageWithMessageKey(mp);
              }
            }
          } catch (ESecurityGeneralException e) {
            // IOException is the only checked exception syncAll declares, so the security failure
            // is wrapped with its cause kept.
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
          }
        }
      }
    }
    // Runs in every case, protected or not, after all fields are set.
    m_mgram.sync();
  }

  /** Sends the message without message protection. */
  public void setNonSecure() {
    m_mgram.setMgramNonSecure();
  }

  // ------------------------------------------------------------------ delivery

  public byte getPriority() {
    return m_label.getPriority();
  }

  public void setPriority(byte priority) {
    m_label.setPriority(priority);
  }

  public long getExpirationTime() {
    return m_label.getExpirationTime();
  }

  public void setExpirationTime(long time) {
    m_label.setExpirationTime(time);
  }

  public boolean isPersistent() {
    return m_label.isPersistent();
  }

  /** Sets persistence, discardability and replication from a jclient.DeliveryMode value. */
  public void setDeliveryMode(int mode) {
    // Any other mode, 1 for example, makes the message non-persistent, not discardable and not
    // replicated.
    m_label.setPersistent(mode == PERSISTENT);
    setDiscardable(mode == DISCARDABLE);
    m_mgram.setNonPersistentReplicated(mode == NON_PERSISTENT_REPLICATED);
  }

  public boolean isDiscardable() {
    return m_mgram.isDiscardable();
  }

  public void setDiscardable(boolean discardable) {
    m_mgram.setDiscardable(discardable);
  }

  public boolean isNonPersistentReplicated() {
    return m_mgram.isNonPersistentReplicated();
  }

  public void setUndeliveredDestination(boolean value) {
    m_mgram.setUndeliveredDestination(value);
  }

  public boolean isGuaranteed() {
    return m_mgram.isGuarenteed();
  }

  public void setGuaranteed(long tracking) {
    // Both label and mgram are marked, so a later syncEnvelopeData agrees with the mgram.
    m_label.setGuaranteed(true);
    m_mgram.setGuarenteed(tracking);
  }

  public long getGuarTracking() {
    return m_mgram.getGuarenteedTrackingNum();
  }

  public void setTxn(int tid) {
    m_mgram.setTxn(tid);
  }

  public boolean isAsyncDelivery() {
    return m_asyncDelivery;
  }

  public void setAsyncDelivery(boolean async) {
    m_asyncDelivery = async;
  }

  public void setRejectable(boolean rejectable) {
    m_mgram.setRejectable(rejectable);
  }

  public RejectionTracker getRejectionTracker() {
    return m_rejectionTracker;
  }

  public void setRejectionTracker(RejectionTracker tracker) {
    m_rejectionTracker = tracker;
    m_mgram.getJMSClientHandle().setRejectionTracker(tracker);
  }

  public void setPerMsgEncrypted(boolean value) {
    m_mgram.getJMSClientHandle().setPerMsgEncrypted(value);
  }

  public boolean isSuccessor() {
    return m_mgram.isSuccessor();
  }

  public void setSuccessor(boolean value) {
    m_mgram.setSuccessor(value);
  }

  public void unprotectSuccessor() {
    m_mgram.unprotectSuccessor();
  }

  public boolean isQueueMessage() {
    // before syncEnvelopeData a message to a queue is still of type 2; it becomes type 12 there
    ISubject s = (m_message != null && !m_received && m_mgram.getType() == 2) ? m_message.getSubject() : null;
    return m_mgram.isPTP() || (s != null && s.isQueue());
  }

  /** Sends the message to a queue (type 12) or as an ack-and-forward (type 11). */
  public void setPtp(byte type) {
    m_mgram.setType(type);
  }

  public void ptpToPubsub() {
    m_mgram.setType((byte) 2);
  }

  public void setAcknowledgeAndForward() {
    m_mgram.setType((byte) 11);
  }

  public String getRouting() {
    return m_mgram.getRouting();
  }

  public void setRouting(String routing) {
    m_mgram.getRoutingHandle().setRouting(routing);
  }

  public Vector getAllRouting() {
    return m_mgram.getRoutingHandle().getAllRouting();
  }

  // ------------------------------------------------------------------ request and reply

  public boolean isRequest() {
    return m_mgram.isRequest();
  }

  public boolean isReply() {
    return m_mgram.isReply();
  }

  /** Makes this a request whose replies carry tracking and go to replyTo. */
  public void setRequest(int tracking, String replyTo) {
    // Synced first so the request is set on an mgram already holding the subject and label.
    syncEnvelopeData();
    // The tracking number is widened as unsigned: -1 becomes 4294967295, not -1L.
    m_mgram.setRequest(tracking & 0xFFFFFFFFL, replyTo);
  }

  /** Makes this the reply to request. */
  public void setReply(Envelope request) {
    m_mgram.setReply(request.getMgram());
    // The held message gets the reply subject, so a later syncEnvelopeData writes that subject
    // back, not the old one.
    if (m_message instanceof Message) {
      ((Message) m_message).setSubject(m_mgram.getSubject());
    }
  }

  public int getReplyTracking() throws ENoTrackingNum {
    return m_mgram.getReplyTracking();
  }

  public ISubject getReplySubject() {
    return m_mgram.getReplySubject();
  }

  // ------------------------------------------------------------------ JMS header fields

  private ISidebandData sideband() {
    // Setters create sideband data on demand; getters use sidebandReadOnly, never create it, and
    // give null or 0 when it is absent.
    m_mgram.createSidebandDataIfNeeded();
    return m_mgram.getSidebandData();
  }

  private ISidebandData sidebandReadOnly() {
    return m_mgram.hasSidebandData() ? m_mgram.getSidebandDataReadOnly() : null;
  }

  /** The message properties, a table that the caller may change. */
  public Hashtable getProperties() {
    ISidebandData sd = sideband();
    Hashtable p = sd.getProperties();
    // A table made on first use is stored, so the caller's changes are kept.
    if (p == null) {
      p = new Hashtable();
      sd.setProperties(p);
    }
    return p;
  }

  public Object getProperty(String name) {
    ISidebandData sd = sidebandReadOnly();
    return (sd == null) ? null : sd.getProperty(name);
  }

  public long getTimestamp() {
    ISidebandData sd = sidebandReadOnly();
    return (sd == null) ? 0 : sd.getTimestamp();
  }

  public void setTimestamp(long timestamp) {
    sideband().setTimestamp(timestamp);
  }

  public String getCorrelationID() {
    ISidebandData sd = sidebandReadOnly();
    return (sd == null) ? null : sd.getCorrelationID();
  }

  public void setCorrelationID(String id) {
    sideband().setCorrelationID(id);
  }

  public String getReplyTo() {
    ISidebandData sd = sidebandReadOnly();
    return (sd == null) ? null : sd.getReplyTo();
  }

  public void setReplyTo(String replyTo) {
    sideband().setReplyTo(replyTo);
  }

  public String getType() {
    ISidebandData sd = sidebandReadOnly();
    return (sd == null) ? null : sd.getType();
  }

  public void setType(String type) {
    sideband().setType(type);
  }

  public String getExtendedType() {
    ISidebandData sd = sidebandReadOnly();
    return (sd == null) ? null : sd.getExtendedType();
  }

  public void setExtendedType(String type) {
    sideband().setExtendedType(type);
  }

  public short getBodyType() {
    ISidebandData sd = sidebandReadOnly();
    return (sd == null) ? 0 : sd.getBodyType();
  }

  public void setBodyType(short bodyType) {
    sideband().setBodyType((byte) bodyType);
  }

  public long getBrokerID() {
    ISidebandData sd = sidebandReadOnly();
    return (sd == null) ? 0 : sd.getBrokerID();
  }

  public long getConnectionAndLocalID() {
    ISidebandData sd = sidebandReadOnly();
    return (sd == null) ? 0 : sd.getConnectionAndLocalID();
  }

  public void setMessageID(long brokerID, long connectionAndLocalID, String prefix) {
    sideband().setMessageID(brokerID, connectionAndLocalID);
    if (prefix != null) {
      m_messageIDPrefix = prefix;
    }
  }

  /** The message id: the prefix, then the broker, the connection and local id and the time stamp in hex. */
  public String getMessageID(String prefix) {
    // Prefix "ID:", broker 0x1a, id 0x2b and time stamp 0xff give "ID:1a:2b:FF"; only the time
    // stamp is upper case.
    return (prefix == null ? m_messageIDPrefix : prefix) + Long.toHexString(getBrokerID()) + ":"
        + Long.toHexString(getConnectionAndLocalID()) + ":" + Long.toHexString(getTimestamp()).toUpperCase();
  }

  /** The JMS message id ("ID:" form) of an mgram, as a broker stores it with the message. */
  public static String getMessageID(IMgram mgram) {
    // Only read-only getters are used, so the mgram gains no sideband data.
    return new Envelope(mgram).getMessageID("ID:");
  }

  /** The id the message got when it was first sent. */
  public String getOriginalMessageID() {
    return getMessageID("ID:");
  }

  /** Drops the body the message keeps (the JMS message keeps its own). */
  public synchronized void clearInternalBodyData() {
    // The message is replaced, not nulled, so getMessage does not rebuild it from the mgram.
    m_message = new Message();
    m_mgram.setBody(null);
  }

  // ------------------------------------------------------------------ acknowledgement

  public synchronized boolean isAcked() {
    return m_acked;
  }

  public synchronized boolean isUserAcked() {
    // the application holds a protected clone; the session acknowledges the original
    return m_userAcked || (m_protectedOriginal != null && m_protectedOriginal.isUserAcked());
  }

  public synchronized void setUserAcked() {
    m_userAcked = true;
  }

  /** Whether a forwarded message was already acknowledged for the forwarder. */
  public boolean forwardAcknowledged() {
    return m_mgram.getType() == 11 && m_acked;
  }

  public boolean pubSubMsgAckedAsQMsg() {
    return m_pubSubMsgAckedAsQMsg;
  }

  public void setPubSubMsgAckedAsQMsg() {
    m_pubSubMsgAckedAsQMsg = true;
  }

  /**
   * Marks the message acknowledged; outside a transaction a guaranteed message's ack is sent on
   * the connection, without waiting when duplicates are allowed and else waiting for the broker's
   * reply.
   */
  public void acknowledge(Connection connection, boolean dupsOK, boolean txn) throws EGeneralException {
    synchronized (this) {
      // A second acknowledge does nothing; the flag is set under the lock so only one caller sends
      // the ack.
      if (m_acked) {
        return;
      }
      m_acked = true;
    }
    // In a transaction, or for a message that is not guaranteed, only the flag changes.
    if (!txn && isGuaranteed() && connection != null) {
      if (isSplitDeliveryPart() && dupsOK) {
        // The subject tracking is cut to 16 bits for the split delivery ack.
        connection.sendSplitDeliveryAck(getGuarTracking(), (short) getSubject().getSubjectTracking());
      } else if (isSplitDeliveryPart()) {
        connection.sendSyncSplitDeliveryAck(getGuarTracking(), false, 0, connection,
            (short) getSubject().getSubjectTracking());
      } else if (dupsOK) {
        connection.sendAck(getGuarTracking());
      } else {
        connection.sendSynchronousAck(getGuarTracking(), false, 0, connection);
      }
    }
    // The parent's count drops even when no ack was sent.
    Envelope parent = m_splitDeliveryParent;
    if (parent != null) {
      parent.splitPartAcked();
    }
  }

  public boolean isSplitDeliveryPart() {
    return m_splitDeliveryParent != null;
  }

  public Envelope getSplitDeliveryParent() {
    return m_splitDeliveryParent;
  }

  /** Makes this envelope one of count parts of parent. */
  void setSplitDeliveryParent(Envelope parent) {
    m_splitDeliveryParent = parent;
    // Same lock as splitPartAcked and getUnackedSplitDeliveryCount on the parent.
    synchronized (parent) {
      parent.m_unackedSplitDeliveryCount++;
    }
  }

  public synchronized int getUnackedSplitDeliveryCount() {
    return m_unackedSplitDeliveryCount;
  }

  private synchronized void splitPartAcked() {
    // Extra acks never take the count below zero.
    if (m_unackedSplitDeliveryCount > 0) {
      m_unackedSplitDeliveryCount--;
    }
  }

  // ------------------------------------------------------------------ handlers

  /** Counts this received envelope in the sorter's input limiter until all its handlers are done. */
  public synchronized void setTrackHandlers(MessageSorter sorter) {
    m_sorter = sorter;
    // Size and priority are fixed now so the same amounts are freed even if the mgram or label
    // changes meanwhile.
    m_trackedSize = length();
    m_trackedPriority = getPriority();
  }

  public synchronized void clearTrackHandlers() {
    m_sorter = null;
  }

  public synchronized void addHandler(boolean guaranteed) {
    m_handlers++;
    if (guaranteed) {
      m_guarHandler = true;
    }
  }

  public void handlerDone(boolean guaranteed) {
    synchronized (this) {
      // Extra calls never make the count negative.
      if (m_handlers > 0) {
        m_handlers--;
      }
    }
    checkHandlingDone();
  }

  /**
   * A JMS consumer's handler is done with the envelope: after delivering it to the application
   * (released) or without (browsed, a system message, or arrived while closing). The consumer
   * acknowledges messages itself, so none is acknowledged here; the input memory is given back.
   */
  public void handlerDone(boolean guaranteed, boolean released) {
    synchronized (this) {
      m_jmsHandled = true;
    }
    handlerDone(guaranteed);
  }

  /** Called by the sorter when every handler has been given the envelope. */
  public void noMoreHandlers() {
    synchronized (this) {
      m_noMoreHandlers = true;
    }
    checkHandlingDone();
  }

  private void checkHandlingDone() {
    MessageSorter sorter;
    boolean ack;
    synchronized (this) {
      // Handling ends once, after both noMoreHandlers and the last handlerDone, whichever comes
      // last.
      if (!m_noMoreHandlers || m_handlers > 0 || m_handlingDone) {
        return;
      }
      m_handlingDone = true;
      sorter = m_sorter;
      // Acks only a tracked, guaranteed, not yet acked message that a guaranteed handler took and
      // no JMS consumer handled.
      ack = sorter != null && m_guarHandler && !m_jmsHandled && !m_acked && isGuaranteed();
      if (ack) {
        // Set under the lock so acknowledge cannot also send an ack.
        m_acked = true;
      }
    }
    // Memory is freed and the ack sent outside the lock; an untracked envelope frees nothing.
    if (sorter != null) {
      sorter.freeQueueMemory(m_trackedSize, m_trackedPriority);
      if (ack) {
        if (isSplitDeliveryPart()) {
          sorter.sendSyncSplitDeliveryAck(getGuarTracking(), (short) getSubject().getSubjectTracking());
        } else {
          sorter.sendAck(getGuarTracking());
        }
      }
    }
  }

  // ------------------------------------------------------------------ copies

  /** A copy sharing the message; the mgram is copied so that it can be changed. */
  public Object clone() {
    // copy() has already given the clone its own label; the message object is shared.
    Envelope e = copy();
    try {
      e.m_mgram = (IMgram) m_mgram.shallowClone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex.toString());
    }
    return e;
  }

  /** A copy whose mgram shares the data of this one until either changes it. */
  public Object protectedClone() {
    Envelope e = copy();
    // The copy's isUserAcked also reports this envelope's user ack.
    e.m_protectedOriginal = this;
    try {
      e.m_mgram = (IMgram) m_mgram.protectedClone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex.toString());
    }
    return e;
  }

  /** A copy of everything, message included. */
  public Object deepClone() {
    Envelope e = copy();
    try {
      e.m_mgram = (IMgram) m_mgram.clone();
      if (m_message instanceof Message) {
        Message m = (Message) ((Message) m_message).clone();
        byte[] b = m.getRawBody();
        // The body bytes are copied too, so the clone's message shares no array with this one.
        if (b != null) {
          m.setBody(b.clone(), 0, m.getRawBodyLength());
        }
        e.m_message = m;
      }
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex.toString());
    }
    return e;
  }

  private Envelope copy() {
    try {
      Envelope e = (Envelope) super.clone();
      e.m_label = (Label) m_label.clone();
      // A copy starts untracked and without handlers, so its handling never frees memory or acks
      // for this envelope.
      e.m_sorter = null;
      e.m_handlers = 0;
      e.m_guarHandler = false;
      e.m_noMoreHandlers = false;
      e.m_handlingDone = false;
      e.m_jmsHandled = false;
      return e;
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex.toString());
    }
  }

  public String toString() {
    ISubject s = getSubject();
    return "Envelope[" + (s == null ? "" : s.getSubjectString()) + "," + m_label + "]";
  }
}
