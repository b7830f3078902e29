package progress.message.msg.v26;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.client.EIntegrityCompromised;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IAckHandle;
import progress.message.msg.IAckListHandle;
import progress.message.msg.IBatchHandle;
import progress.message.msg.IBrokerHandle;
import progress.message.msg.IConnectionSyncHandle;
import progress.message.msg.IErrorHandle;
import progress.message.msg.IExtendedTXNRequestHandle;
import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.IFlowControlHandle;
import progress.message.msg.IIDRHandle;
import progress.message.msg.IJMSClientHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.IOperationHandle;
import progress.message.msg.IPTPFlowControlHandle;
import progress.message.msg.IQueueFlowControlHandle;
import progress.message.msg.IReplicatedMgramHandle;
import progress.message.msg.IRoutingHandle;
import progress.message.msg.ISaverOpHandle;
import progress.message.msg.IStateEventHandle;
import progress.message.msg.ITXNRequestHandle;
import progress.message.msg.IWindowAckHandle;
import progress.message.msg.MgramDeliveryContext;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.util.LongHashTable;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Connection;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.ENoTrackingNum;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.RejectionTracker;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.zclient.prAccessor;
import progress.message.zclient.xonce.MgramTrace;

/**
 *
 * This class represents a single message in the system.
 *
 * Each message consists of a static header, a dynamic header and payload.  The static header is kept
 * as a byte array.  The dynamic header and the payload are either held as objects or as cached byte
 * arrays, which are converted into objects when they are first accessed.
 *
 */
public final class Mgram implements Cloneable, IMgram, IMgramConverterHandle, IBrokerHandle, IJMSClientHandle {

  private static final boolean DEBUG_TRACE_DATA = false;

  static final int PROTECTED_HEADER_LEN = 8;

  public static final int RRS_SEND = 0;
  public static final int RRS_REQUEST = 2;
  public static final int RRS_REPLY = 3;

  /**
   * status values
   */
  static final int UNINITIALIZED_STATUS = 0;
  static final int STATIC_HEADER_INITIALIZED = 1;
  static final int DYNAMIC_HEADER_INITIALIZED = 2;
  static final int PAYLOAD_INITIALIZED = 3;

  private int m_status = UNINITIALIZED_STATUS;

  /**
   * status listener
   */
  private IMgramStatusListener m_listener = null;

  static final int ID_LEN = 16;

  // STATIC HEADER
  private byte[] m_staticHeader = null;

  // DYNAMIC HEADER
  private DynamicHeader m_dynamicHeader = null;
  private byte[] m_dynamicHeaderCache = null;

  // PAYLOAD
  private Payload m_payload = null;
  private byte[] m_payloadCache = null;

  private int m_dynamicHeaderMemLen = -1;
  private int m_payloadMemLen = -1;
  
  /**
   * Do clone operations on this mgram already protect the successor's static header?
   */
  private boolean m_staticHeaderProtected = false;

  /**
   * senderID, really only used in broker mgrams to track where and mgram went through
   */
  private long m_senderID = -1;

  /** sequence number */
  private long m_sequenceNumber;
  
  /**
   * The IPersistent log event that this item came from.  This will be null
   * if the mgram did not come from the log.
   */
  private volatile Object m_logEvent;

  /** did this come from the db or passed directly? */
  private volatile boolean m_fromDb;

  private boolean m_ack_noreply;
  // transaction publish key + sequence number (the sequence no of this mgram within the TXNPUB)
  private int m_txnpublish_tid;
  private int m_txnpublish_tidseq;
  private boolean m_txnPublishFromLog;

  private boolean m_batchedPublished = false;

  /**
   * if m_batchedPublished=true then this value will have the batch id of this publish mgram
   */
  private long m_batchId = -1;
  
  /**
   * save to db requested
   */
  private boolean m_dbSaveRequested;
  
  /**
   * was it saved?
   */
  private boolean m_dbSaved;

  /**
   * msgHeader (aka completion correlator) saved for guaranteed publication
   */
  private IndexedList m_msgHeadersSaved = null;

  private byte m_sessionVer = 0x20;

  private boolean m_isTTE_TTL = false;
  
  /** tte */
  private long m_tte = 0;

  private IMgram m_nextInTxn;
  
  private boolean m_enqueuedSizeSet = false;
  private int m_enqueuedSize;

  public static final byte CURR_VERSION = 26;

  /**
   * mgramMemSize is a estimate of the base mgram size, this is calculated once
   * when the class is initialized and reused from there forth
   */
  final static int s_mgramMemSize = MemoryUtil.estimateBaseSize(Mgram.class);

  private String m_localQName;
  private boolean m_targeted = false;

  private boolean m_fromRemoteBroker = false;
  private long m_redirectAckTarget = -1;
  private boolean m_pushBackAck = false;

  private LongHashTable m_proxyRecipsTable;
  private boolean m_isJMSAsynchronous = false;
  private boolean m_isPerMsgEncrypted = false;
  private Connection m_zConnection = null;
  private boolean m_trackedSizeSet = false;
  private int m_trackedSize;
  private boolean m_dbTrackingSet = false;
  private long m_dbTracking;

  /**
   * Incorrect format?
   */
  private boolean m_guarFormatIncorrect = false;

  /**
   * The size used as a limiter
   */
  private int m_limiterSize = -1;

  /**
   * amount added to the memory length when the limiter size is marked
   */
  private int m_limiterSizeIncrement = 0;

  /**
   * no outqueue expire
   */
  private boolean m_noOutqueueExpire = false;

  /**
   * subject filters keyed by the id of the destination
   */
  private LongHashTable m_subjectFilters;
  
  /**
   * group subscription publish CC id, transient based on connection
   */
  transient private long m_groupccid = -1;

  /**
   * was it marked to be rejectable
   */
  private boolean m_wasRejectable = false;

  /**
   * Rejection tracking
   */
  private RejectionTracker m_rejectionTracker;

  /**
   * Timestamp of last PTP enqueue.
   */
  private long m_ptpEnqTm;

  /**
   * How many times was this message re-enqueued?
   */
  private byte m_reenqueues = 0;

  /**
   * Has delivery been cancelled?
   */
  private boolean m_deliveryCancelled = false;
  
  /** 
   * Constructor 
   */
  public Mgram(boolean initialize) {
    // With initialize false, the headers and payload stay null and must be filled from a stream or
    // caches. The status is still set to PAYLOAD_INITIALIZED either way.
    m_listener = null;

    if (initialize) {
      m_staticHeader = StaticHeader.getDefaultByteArray();

      m_dynamicHeader = new DefaultDynamicHeader(this);

      m_payload = new DefaultPayload(this);
    }
    this.setStatus(PAYLOAD_INITIALIZED);
  }

  /** 
   * Set the status listener
   */
  void setStatusListener(IMgramStatusListener l) {
    m_listener = l;
  }

  /**
   *  Set the static header
   */
  public void setStaticHeader(byte[] sh) {
    // A newly set header array is treated as owned, so it is not copied before changes.
    m_staticHeader = sh;
    m_staticHeaderProtected = false;
  }

  /**
   * Set the dynamic header
   */
  public void setDynamicHeader(DynamicHeader dh) {
    // The object replaces the cached bytes. Keeping both would let createDynamicHeader or the
    // write methods pick the stale form.
    m_dynamicHeader = dh;
    m_dynamicHeaderCache = null;
  }

  /**
   * Set the payload
   */
  public void setPayload(Payload p) {
    // The object replaces the cached bytes, for the same reason as the dynamic header.
    m_payload = p;
    m_payloadCache = null;
  }

  /**
   * Create a mgram from a byte array
   */
  Mgram(byte[] value) throws IOException, EMgramVersionMismatch, EMgramFormatError {
    m_listener = null;
    initMgramFromStream(new ByteArrayInputStream(value));
  }

  /**
   * copy a mgram
   */
  Mgram(Mgram m) {
    // Copies every field by reference, so arrays and objects are shared until the caller replaces
    // them. m_limiterSize, m_ptpEnqTm and m_deliveryCancelled are not copied and keep their
    // defaults.
    this.m_status = m.m_status;
    this.m_listener = m.m_listener;
    this.m_staticHeader = m.m_staticHeader;
    this.m_dynamicHeader = m.m_dynamicHeader;
    this.m_dynamicHeaderCache = m.m_dynamicHeaderCache;
    this.m_payload = m.m_payload;
    this.m_payloadCache = m.m_payloadCache;
    this.m_dynamicHeaderMemLen = m.m_dynamicHeaderMemLen;
    this.m_payloadMemLen = m.m_payloadMemLen;
    this.m_staticHeaderProtected = m.m_staticHeaderProtected;
    this.m_senderID = m.m_senderID;
    this.m_sequenceNumber = m.m_sequenceNumber;
    this.m_logEvent = m.m_logEvent;
    this.m_fromDb = m.m_fromDb;
    this.m_ack_noreply = m.m_ack_noreply;
    this.m_txnpublish_tid = m.m_txnpublish_tid;
    this.m_txnpublish_tidseq = m.m_txnpublish_tidseq;
    this.m_txnPublishFromLog = m.m_txnPublishFromLog;
    this.m_batchedPublished = m.m_batchedPublished;
    this.m_dbSaveRequested = m.m_dbSaveRequested;
    this.m_dbSaved = m.m_dbSaved;
    this.m_sessionVer = m.m_sessionVer;
    this.m_isTTE_TTL = m.m_isTTE_TTL;
    this.m_tte = m.m_tte;
    this.m_nextInTxn = m.m_nextInTxn;
    this.m_enqueuedSizeSet = m.m_enqueuedSizeSet;
    this.m_enqueuedSize = m.m_enqueuedSize;
    this.m_limiterSizeIncrement = m.m_limiterSizeIncrement;
    this.m_localQName = m.m_localQName;
    this.m_targeted = m.m_targeted;
    this.m_fromRemoteBroker = m.m_fromRemoteBroker;
    this.m_redirectAckTarget = m.m_redirectAckTarget;
    this.m_pushBackAck = m.m_pushBackAck;
    this.m_proxyRecipsTable = m.m_proxyRecipsTable;
    this.m_isJMSAsynchronous = m.m_isJMSAsynchronous;
    this.m_isPerMsgEncrypted = m.m_isPerMsgEncrypted;
    this.m_zConnection = m.m_zConnection;
    this.m_batchedPublished = m.m_batchedPublished;
    this.m_batchId = m.m_batchId;
    this.m_trackedSize = m.m_trackedSize;
    this.m_trackedSizeSet = m.m_trackedSizeSet;
    this.m_dbTrackingSet = m.m_dbTrackingSet;
    this.m_dbTracking = m.m_dbTracking;
    this.m_msgHeadersSaved = m.m_msgHeadersSaved;
    this.m_guarFormatIncorrect = m.m_guarFormatIncorrect;
    this.m_subjectFilters = m.m_subjectFilters;
    this.m_noOutqueueExpire = m.m_noOutqueueExpire;
    this.m_wasRejectable = m.m_wasRejectable;
    this.m_rejectionTracker = m.m_rejectionTracker;
    this.m_groupccid = m.m_groupccid;
    this.m_reenqueues = m.m_reenqueues;
  }

  /**
   * Clone
   */
  @Override
    public synchronized Object clone() throws CloneNotSupportedException {
    // Deep clone: the header and payload objects are cloned against the new mgram, and all byte
    // arrays are copied.
    Mgram m = new Mgram(this);
    if (m_dynamicHeader != null) {
      m.m_dynamicHeader = (DynamicHeader) m_dynamicHeader.clone(m);
    }
    if (m_payload != null) {
      m.m_payload = (Payload) m_payload.clone(m);
    }
    if (m_staticHeader != null) {
      m.m_staticHeader = new byte[m_staticHeader.length];
      System.arraycopy(m_staticHeader, 0, m.m_staticHeader, 0, m_staticHeader.length);
    }
    if (m_dynamicHeaderCache != null) {
      m.m_dynamicHeaderCache = new byte[m_dynamicHeaderCache.length];
      System.arraycopy(m_dynamicHeaderCache, 0, m.m_dynamicHeaderCache, 0, m_dynamicHeaderCache.length);
    }
    if (m_payloadCache != null) {
      m.m_payloadCache = new byte[m_payloadCache.length];
      System.arraycopy(m_payloadCache, 0, m.m_payloadCache, 0, m_payloadCache.length);
    }
    // The copied static header belongs only to the clone, so it needs no copy-on-write protection.
    m.m_staticHeaderProtected = false;
    return m;
  }

  /**
   * Clone without deep cloning any part of the static object
   */
  public synchronized Object shallowClone() throws CloneNotSupportedException {
    // The static header and the caches stay shared with this mgram, and the static header's
    // protection flag is inherited as is.
    Mgram m = new Mgram(this);
    if (m_dynamicHeader != null) {
      m.m_dynamicHeader = (DynamicHeader) m_dynamicHeader.shallowClone(m);
    }
    if (m_payload != null) {
      m.m_payload = (Payload) m_payload.shallowClone(m);
    }
    return m;
  }

  /**
   * Clone sharing the data of this mgram; both the clone and this mgram are protected
   * so that changes copy the data first.
   */
  public synchronized Object protectedClone() throws CloneNotSupportedException {
    Mgram m = new Mgram(this);
    // Both mgrams share the static header array. Each is marked protected, so whichever changes it
    // first copies it through unprotectStaticHeader.
    m.m_staticHeaderProtected = true;
    if (m_dynamicHeader != null) {
      m.m_dynamicHeader = (DynamicHeader) m_dynamicHeader.protectedClone(m);
    }
    if (m_payload != null) {
      m.m_payload = (Payload) m_payload.protectedClone(m);
    }
    this.protect();
    return m;
  }

  /**
   * Protect both the static header, the dynamic header, and the payload from changes.
   *
   */
  public synchronized void protect() {
    m_staticHeaderProtected = true;
    if (m_dynamicHeader != null) {
      m_dynamicHeader.protect();
    }
    if (m_payload != null) {
      m_payload.protect();
    }
  }

  /**
   * Unprotect the static header, since it needs to be changed.
   *
   */
  private void unprotectStaticHeader() {
    // Copy-on-write: while the header is shared, copy it before any change so the other holder
    // never sees it. After the copy this mgram owns the array and the flag is cleared.
    if (m_staticHeaderProtected) {
      if (m_staticHeader != null) {
        byte[] sh = new byte[m_staticHeader.length];
        System.arraycopy(m_staticHeader, 0, sh, 0, m_staticHeader.length);
        m_staticHeader = sh;
      }
      m_staticHeaderProtected = false;
    }
  }

  /**
   * Same semantics as unprotectStaticHeader
   */
  public synchronized void unprotectSuccessor() {
    this.unprotectStaticHeader();
  }

  /**
   * Initialize this mgram from a stream
   *
   * @throws IOException
   *             when the stream can't be read or isn't long enough
   * @throws EMgramVersionMismatch
   *             when the mgram has an unsupported version
   * @throws EMgramFormatError
   *             when the payload can't be parsed
   */
  public final void initMgramFromStream(InputStream is) throws IOException,
      EMgramVersionMismatch, EMgramFormatError {
    this.initMgramFromStream((byte) -1, is, null, null, null, false, null);
  }

  /**
   * Initialize this mgram from a stream
   *
   * @throws IOException
   *             when the stream can't be read or isn't long enough
   * @throws EMgramVersionMismatch
   *             when the mgram has an unsupported version
   * @throws EMgramFormatError
   *             when the payload can't be parsed
   */
  public void initMgramFromStream(InputStream is,
      ISecureInputStream sis,
      IMessageProtection mp,
      ClientSecurityContext csc,
      boolean tteTTLConvert,
      StreamUtilCounter sc) throws IOException, EMgramVersionMismatch,
      EMgramFormatError {
    this.initMgramFromStream((byte) -1, is, sis, mp, csc, tteTTLConvert, sc);
  }

  /**
   * Initialize this mgram from a stream
   *
   * @param version
   *            version to set in the static header, or -1 if the version byte is read from the stream
   * @throws IOException
   *             when the stream can't be read or isn't long enough
   * @throws EMgramVersionMismatch
   *             when the mgram has an unsupported version
   * @throws EMgramFormatError
   *             when the payload can't be parsed
   */
  public final void initMgramFromStream(byte version, InputStream is,
      ISecureInputStream sis,
      IMessageProtection mp,
      ClientSecurityContext csc,
      boolean tteTTLConvert,
      StreamUtilCounter sc) throws IOException,
      EMgramVersionMismatch, EMgramFormatError {

    try {
      if (sc != null) {
        sc.resetCounter();
      }
      // Read the static header
      this.initStaticHeaderFromStream(version, is, m_listener,
          tteTTLConvert);
      // The rejectable bit is cleared in the header but remembered in m_wasRejectable.
      // isRejectable() therefore still reports true for this mgram, while a forwarded copy of the
      // header goes out without the bit.
      m_wasRejectable = StaticHeader.isRejectable(m_staticHeader);
      if (m_wasRejectable){
        StaticHeader.setRejectable(false, m_staticHeader);
      }

      // type 4 carries only the session version, no dynamic header or payload
      if (getType() == 4) {
        return;
      }

      initRemainingMgram(is, sis, mp, csc, sc);
    } catch (EIntegrityCompromised eic) {
      try {
        EIntegrityCompromised eic2 = new EIntegrityCompromised(
            MgramTrace.diagnosticString("eic: " + eic.getMessage(), null, this));
        eic2.initCause(eic);
        eic = eic2;
      } catch (Throwable t) {
        SessionConfig.logMessage("Error getting mgram trace: " + t.getMessage(), t, SessionConfig.SEVERE);
        this.dump();
      }
      throw eic;
    }

  }

  private void initRemainingMgram(InputStream is,
      ISecureInputStream sis,
      IMessageProtection mp,
      ClientSecurityContext csc,
      StreamUtilCounter sc) throws EMgramVersionMismatch,
      EMgramFormatError, IOException {
    boolean isSecure = StaticHeader.isSecure(m_staticHeader);

    m_dynamicHeader = initDynamicHeaderFromStream(is, isSecure, mp, this, csc);

    m_payload = initPayloadFromStream(is, sis, mp, csc, m_staticHeader, m_dynamicHeader, this, sc);

  }

  private void initRemainingMgramNonSecure(InputStream is, StreamUtilCounter sc) throws EMgramVersionMismatch,
      EMgramFormatError, IOException {
    boolean isSecure = StaticHeader.isSecure(m_staticHeader);

    m_dynamicHeader = initDynamicHeaderFromStream(is, isSecure, null, this, null);

    m_payload = initPayloadFromStream(is, null, null, null, m_staticHeader, m_dynamicHeader, this, sc);

  }

  /**
   * Read the static header from the stream, reporting progress to the listener.
   */
  private void initStaticHeaderFromStream(byte version, InputStream is,
      IMgramStatusListener ml,
      boolean tteTTLConvert) throws IOException,
      EMgramVersionMismatch {

    int offset = 0;
    // The static header is always exactly 20 bytes. Byte 0 holds the version; the other 19 bytes
    // are always read from the stream.
    m_staticHeader = new byte[20];

    // When a version is supplied, byte 0 is not read from the stream. The offset still moves past
    // it, and the slot is filled by setVersion below once the rest of the header is in.
    if (version == (byte) -1) {
      if (ml != null) {
        ml.setStatus((byte) UNINITIALIZED_STATUS);
      }
      StreamUtil.readBytes(is, m_staticHeader, offset, 1);
    }
    offset++;

    if (ml != null) {
      ml.setStatus((byte) STATIC_HEADER_INITIALIZED);
    }

    StreamUtil.readBytes(is, m_staticHeader, offset,
        20 - offset);
    /*
     *  When a version is passed in, it replaces the version of the static header.
     */
    if (version != (byte) -1) {
      StaticHeader.setVersion(version, m_staticHeader);
    }

    // Type 4 mgrams skip the version check. They carry only the header plus an optional
    // session-version byte. Every other type must match CURR_VERSION (26) exactly, or
    // EMgramVersionMismatch is thrown.
    if ((StaticHeader.getType(m_staticHeader) != 4) &&
        (StaticHeader.getVersion(m_staticHeader) != Mgram.CURR_VERSION)) {
      throw new EMgramVersionMismatch(StaticHeader.getVersion(m_staticHeader),
          m_staticHeader);
    } else if (StaticHeader.getType(m_staticHeader) == 4) {
      if (StaticHeader.hasSessionVer(m_staticHeader)) {
        m_sessionVer = StreamUtil.readByte(is);
      }
      return;
    } else if (StaticHeader.hasTTE(m_staticHeader) && tteTTLConvert) {
      long ttl = StaticHeader.getTTE(m_staticHeader);
      ttl += System.currentTimeMillis();
      StaticHeader.setTTE(ttl, m_staticHeader);
      m_isTTE_TTL = false;
    }
  }

  public static DynamicHeader initDynamicHeaderFromStream(InputStream is, boolean isSecure, IMessageProtection mp, Mgram m, ClientSecurityContext csc) throws IOException, EMgramVersionMismatch {
    DynamicHeader result = null;
    if (isSecure) {
      result = new SecureDynamicHeader(m, mp);

      result.initDynamicHeaderFromStream(is, mp, csc);

    } else {
      result = new DefaultDynamicHeader(m);

      result.initDynamicHeaderFromStream(is, mp, csc);

    }
    return result;
  }

  private Payload getPayloadObject(byte type) {
    return MgramCreator.getPayloadObject(type, this);
  }

  public static Payload initPayloadFromStream(InputStream is, ISecureInputStream sis, IMessageProtection mp, ClientSecurityContext csc, byte[] staticHeader, DynamicHeader dh, Mgram m, StreamUtilCounter sc) throws EMgramFormatError, IOException {
    Payload result = MgramCreator.getPayloadObject(StaticHeader.getType(staticHeader), m);

    result.readPreSecureData(is);

    // The payload is read in plain form whenever the header is not secure or any of sis, mp or csc
    // is null. Passing null security objects is therefore how a secure mgram is read without
    // decryption or MAC checks.
    if ((!StaticHeader.isSecure(staticHeader)) || (sis == null) || (mp == null) || (csc == null)) {
      result.initPayloadFromStream(is, sc);
    } else {
      // Decryption must come before verifyMacs, because the MAC list is built from the decrypted
      // payload. The message key also has to be replaced by its decrypted form before it is used.
      result = decryptSecurePayload(is, dh, result, sis, mp, csc, sc);
      verifyMacs(mp, csc, staticHeader, dh, result);
    }
    return result;
  }

  private static Payload decryptSecurePayload(InputStream is, DynamicHeader dh, Payload p, ISecureInputStream sis, IMessageProtection mp, ClientSecurityContext csc, StreamUtilCounter sc) throws ESecurityGeneralException, IOException, EMgramFormatError {
    byte security = dh.getSecurity();
    // If we aren't encrypted than just read the payload, decryption isnt required.

    if (SecurityLogic.isMKeyDigest(security) || SecurityLogic.isMKeyMacHeader(security)) {
      //
      // must decrypt our messageKey from the secure keyspace
      //
      int mKeyLen = mp.getSecretKeyLength();
      // The message key arrives encrypted with the session key. It is decrypted into a buffer of
      // the secret key length and written back into the dynamic header, so later MAC checks use
      // the plain key.
      byte[] mKey = new byte[mKeyLen];
      byte[] encryptedMKey = dh.getMessageKey();
      mp.decryptWithSessionKey(encryptedMKey, 0, encryptedMKey.length, mKey, 0);
      dh.setMessageKey(mKey);

      if (SecurityLogic.isMKeyEncryption(security)) {
        // the payload carries its body encrypted with the message key, followed by the cipher's
        // pad (the payload's encrypted form): read it as it is, then decrypt the body
        p.initPayloadFromStream(is, sc);
        p.decryptMessageWithMessageKey(mp);
        return p;
      }
    }
    //
    // The payload may be protected by the session key
    //
    else if (SecurityLogic.isSKeyEncryption(security)) {
      sis.useSessionKey();
      sis.bytesExpected(dh.getMessageLength() + dh.getMessagePad());
      InputStream ip = sis.getInputStream();
      p.initPayloadFromStream(ip, sc);
      return p;
    }
    // The payload isn't encrypted...
    p.initPayloadFromStream(is, sc);
    return p;
  }

  /**
   * verifyMacs
   *
   * @param p
   *            Payload basically as it looks after it is read in from the
   *            network
   * @throws ESecurityGeneralException
   * @throws EIntegrityCompromised
   *             when a MAC does not match
   */
  private static void verifyMacs(IMessageProtection mp, ClientSecurityContext csc, byte[] staticHeader, DynamicHeader dh, Payload p) throws ESecurityGeneralException, EIntegrityCompromised {

    CryptoInfoLinkedList macLinkedList = null;
    byte security = dh.getSecurity();

    // The MAC list is built only for the two digest modes. The header-MAC mode below covers just
    // the first PROTECTED_HEADER_LEN (8) bytes of the static header.
    if (SecurityLogic.isSKeyDigest(security) || SecurityLogic.isMKeyDigest(security)) {
      macLinkedList = createMacInfoLinkedList(p);
    }

    if (SecurityLogic.isSKeyDigest(security)) {
      byte[] DigestKey = csc.getDigestKey();
      boolean verified = mp.verifyMac(DigestKey, 0, DigestKey.length, macLinkedList,
          dh.getDigest(), 0, dh.getDigest().length);

      // Any mismatch raises EIntegrityCompromised. initMgramFromStream then rewraps it with a
      // trace of the mgram.
      if (!verified) {
        throw new EIntegrityCompromised();
      }

    } else if (SecurityLogic.isMKeyDigest(security)) {
      boolean verified = mp.verifyMac(dh.getMessageKey(), 0, dh.getMessageKey().length,
          macLinkedList, dh.getDigest(), 0, dh.getDigest().length);
      if (!verified) {
        throw new EIntegrityCompromised();
      }
    } else if (SecurityLogic.isMKeyMacHeader(security)) {

      boolean verified = mp.verifyMac(dh.getMessageKey(), 0, dh.getMessageKey().length,
          staticHeader, 0, PROTECTED_HEADER_LEN, dh.getDigest(), 0, dh.getDigest().length);

      if (!verified) {
        throw new EIntegrityCompromised();
      }
    }
  }

  /**
   * Calculate the MAC of the payload with the given key.
   */
  public synchronized byte[] calculateMac(byte[] key, IMessageProtection mp) throws ESecurityGeneralException {

    this.createPayload();
    CryptoInfoLinkedList macLinkedList = createMacInfoLinkedList(m_payload);

    // Locked on mp because the same protection object can be shared by many mgrams, and its MAC
    // state must not interleave.
    synchronized (mp) {
      byte[] result = new byte[mp.getHashSize()];
      mp.mac(key, 0, key.length, macLinkedList, result, 0, result.length);
      return result;
    }
  }

  /**
   * Recalculate the message pad from the payload length.
   */
  public synchronized void recalculatePad(IMessageProtection mp) {
    this.createPayload();
    int length = m_payload.length();
    // The pad is the cipher output size minus the plain length. Example: 100 payload bytes with an
    // output size of 112 give a pad of 12.
    int newSize = mp.getOutputSize(length);
    this.createDynamicHeader();
    // a body encrypted with the message key is followed by the cipher's own pad
    byte[] padBuffer = m_payload.getPadBuffer();
    m_dynamicHeader.setMessagePad(m_payload.isEncrypted() ? (padBuffer == null ? 0 : padBuffer.length) : newSize - length);
  }

  private static CryptoInfoLinkedList createMacInfoLinkedList(Payload p) throws ESecurityGeneralException {

    return p.createMacInfoLinkedList();
  }

  /**
   * get the queue flow control handle
   */
  public synchronized IQueueFlowControlHandle getQueueFlowControlHandle() {
    createPayload();
    return m_payload.getQueueFlowControlHandle();
  }

  /**
   * get the flow control handle
   */
  public synchronized IFlowControlHandle getFlowControlHandle() {
    createPayload();
    return m_payload.getFlowControlHandle();
  }

  public IPTPFlowControlHandle getPTPFlowControlHandle() {
    createPayload();
    return m_payload.getPTPFlowControlHandle();
  }

  public IBrokerHandle getBrokerHandle() {
    return this;
  }

  public synchronized IAckHandle getAckHandle() {
    createPayload();
    return m_payload.getAckHandle();
  }

  public synchronized IWindowAckHandle getWindowAckHandle() {
    createPayload();
    return m_payload.getWindowAckHandle();
  }

  public synchronized IAckListHandle getAckListHandle() {
    createPayload();
    return m_payload.getAckListHandle();
  }

  public synchronized IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle() {
    createPayload();
    return m_payload.getFailoverStatusNotificationHandle();
  }

  public synchronized IIDRHandle getIDRHandle() {
    createPayload();
    return m_payload.getIDRHandle();
  }

  public synchronized IConnectionSyncHandle getConnectionSyncHandle() {
    createPayload();
    return m_payload.getConnectionSyncHandle();
  }

  public synchronized ITXNRequestHandle getTXNRequestHandle() {
    createPayload();
    return m_payload.getTXNRequestHandle();
  }
  
  public synchronized IExtendedTXNRequestHandle getExtendedTXNRequestHandle() {
    createPayload();
    return m_payload.getExtendedTXNRequestHandle();
  }

  public synchronized IErrorHandle getErrorHandle() {
    createPayload();
    return m_payload.getErrorHandle();
  }

  public final IMgramConverterHandle getMgramConverterHandle() {
    return this;
  }

  /*****************************************************************
   *                      IMgramConverterHandle
   *****************************************************************/
  public final synchronized IStateEventHandle getStateEventHandle() {
    createPayload();
    return m_payload.getStateEventHandle();
  }

  public final synchronized IRoutingHandle getRoutingHandle() {
    createPayload();
    return m_payload.getRoutingHandle();
  }

  public final synchronized IReplicatedMgramHandle getReplicatedMgramHandle() {
    createPayload();
    return m_payload.getReplicatedMgramHandle();
  }

  public final synchronized boolean supportsRouting() {
    createPayload();
    return m_payload.supportsRouting();
  }

  /**
   * Only types 25 and 27 carry a list of sub-mgrams; the length and MAC methods add those
   * sub-mgrams only for these types.
   */
  public boolean supportsOperationHandle() {
    if ((getType() != 25) &&
        (getType() != 27)) {
      return false;
    }
    return true;
  }

  public final synchronized IMgramConverterHandle.IDynamicHeader getInternalDynamicHeader() {
    createDynamicHeader();
    return m_dynamicHeader;
  }

  public final byte[] getInternalStaticHeader() {
    return m_staticHeader;
  }

  public final synchronized IMgramConverterHandle.IPayload getInternalPayload() {
    createPayload();
    return m_payload;
  }

  public boolean isSecure() {
    return StaticHeader.isSecure(m_staticHeader);
  }

  /**
   * When the format is flagged as incorrect, the header's guaranteed bit has the opposite meaning,
   * so the result is inverted.
   */
  public boolean isGuarenteed() {
    boolean result = StaticHeader.isGuarenteed(m_staticHeader);
    if (m_guarFormatIncorrect) {
      result = !result;
    }
    return result;
  }

  public boolean isGuarenteedInternal() {
    return StaticHeader.isGuarenteed(m_staticHeader);
  }

  public synchronized long getGuarenteedTrackingNum() {
    this.createPayload();
    // With the incorrect format, the tracking number comes from m_dbTracking, not the payload.
    if (m_guarFormatIncorrect) {
      return m_dbTracking;
    }
    return m_payload.getGuarenteedTrackingNum();
  }

  public synchronized void setSuccessor(boolean value) {
    this.unprotectStaticHeader();
    StaticHeader.setSucessor(value, m_staticHeader);
  }

  public synchronized byte getSecurity() {
    this.createDynamicHeader();
    return m_dynamicHeader.getSecurity();
  }

  public synchronized int getMessageLength() {
    this.createDynamicHeader();
    return m_dynamicHeader.getMessageLength();
  }

  public synchronized int getBodyLength() {
    this.createPayload();
    return m_payload.getBodyLength();
  }

  public synchronized int getMessagePad() {
    this.createDynamicHeader();
    return m_dynamicHeader.getMessagePad();
  }

  public synchronized byte[] getMessageKey() {
    this.createDynamicHeader();
    return m_dynamicHeader.getMessageKey();
  }

  public IMessageProtection getMessageProtection() {
    this.createDynamicHeader();
    return m_dynamicHeader.getMessageProtection();
  }

  public synchronized int getDestinationAddressFormat() {
    return StaticHeader.getDestinationAddressFormat(m_staticHeader);
  }

  public int getRequestReplyFieldType() {
    return StaticHeader.getRequestReplyFieldType(m_staticHeader);
  }

  public byte getType() {
    return StaticHeader.getType(m_staticHeader);
  }

  /**
   * A batch mgram (type 27) keeps type 27 in its header; the requested type goes to its payload
   * instead.
   */
  public synchronized void setType(byte type) {
    // a batch mgram keeps its own type; the type is set on its payload
    if (this.getType() != 27) {
      this.unprotectStaticHeader();
      StaticHeader.setType(type, m_staticHeader);
    } else {
      this.createPayload();
      m_payload.setType(type);
    }
  }

  /**
   * This method should be used when all fields have been put into place and
   * the mgram needs to be serialized.  May be costly (particularly
   * for the payload), therefore use with caution.  One purpose for this
   * call is to synchronize the dynamic header's and payload's stream length
   * and contents with the actual information stored in them even if they were
   * modified.  This way the correct pad can then be used during encryption before
   * the mgram is sent by calling recalculatePad
   *
   */
  public synchronized void sync() {
    this.unprotectStaticHeader();
    if (m_dynamicHeader != null) {
      m_dynamicHeader.sync();
    }
    if (m_payload != null) {
      m_payload.sync();
    }
  }

  void resetCachedPayloadMemLen() {
    m_payloadMemLen = -1;
  }

  void resetCachedDynamicHeaderMemLen() {
    m_dynamicHeaderMemLen = -1;
  }

  public boolean hasTxn() {
    return StaticHeader.hasTxn(m_staticHeader);
  }

  public synchronized int getChannel() {
    return StaticHeader.getChannel(m_staticHeader);
  }

  public synchronized void setChannel(int channel) {
    this.unprotectStaticHeader();
    StaticHeader.setChannel(channel, m_staticHeader);
  }

  public boolean isPostSV22() {
    return StaticHeader.isPostSV22(m_staticHeader);
  }

  public boolean hasSessionVer() {
    return StaticHeader.hasSessionVer(m_staticHeader);
  }

  /* set the SessionVer field in static header */
  public synchronized void setSessionVer(byte sessionVer) {
    m_sessionVer = sessionVer;
    StaticHeader.setSessionVer(sessionVer, m_staticHeader);
  }

  public void setSenderID(long id) {
    m_senderID = id;
  }

  public long getSenderID() {
    return m_senderID;
  }

  public boolean isTargeted() {
    return m_targeted;
  }

  public void setTargeted(boolean val) {
    m_targeted = val;
  }

  /**
   * Set/get redirection target clientId
   * <code>setRedirectAckTarget</code>
   *
   * @param clientId a <code>long</code> value
   */
  public void setRedirectAckTarget(long clientId) {
    m_redirectAckTarget = clientId;
  }

  public long getRedirectAckTarget() {
    return m_redirectAckTarget;
  }

  /**
   * Set the table of proxy recipients
   */
  public void setProxyRecipsTable(LongHashTable table) {
    m_proxyRecipsTable = table;
  }

  public LongHashTable getProxyRecipsTable() {
    return m_proxyRecipsTable;
  }

  public void setAckNoReply(boolean value) {
    m_ack_noreply = value;
  }

  public boolean isAckNoReply() {
    return m_ack_noreply;
  }

  public boolean isFromDB() {
    return m_fromDb;
  }

  public void setFromDB(boolean value) {
    m_fromDb = value;
  }

  public boolean isDBSaveRequested() {
    return m_dbSaveRequested;
  }

  public void setDBSaveRequested(boolean value) {
    m_dbSaveRequested = value;
  }

  public boolean wasDBSaved() {
    return m_dbSaved;
  }

  public void setDBSaved(boolean value) {
    m_dbSaved = value;
  }

  public void addMsgHeaderSaved(long cid) {
    if (m_msgHeadersSaved == null) {
      m_msgHeadersSaved = new IndexedList();
    }
    // Duplicate ids are ignored, so each correlator is recorded once.
    m_msgHeadersSaved.appendNoDup(cid, new Long(cid));
  }

  public void addMsgHeadersSaved(long[] cids) {
    for (int count = 0; count < cids.length; ++count) {
      this.addMsgHeaderSaved(cids[count]);
    }
  }

  public boolean isMsgHeaderSaved(long cid) {
    if (m_msgHeadersSaved != null) {
      return m_msgHeadersSaved.get(cid) != null;
    }
    return false;
  }

  public void clearMsgHeader(long cid) {
    if (m_msgHeadersSaved != null) {
      m_msgHeadersSaved.remove(cid);
      // The list is dropped when it becomes empty, so a null list and an empty one mean the same
      // thing.
      if (m_msgHeadersSaved.count() == 0) {
        m_msgHeadersSaved = null;
      }
    }
  }

  public void setLocalQueueName(String name) {
    m_localQName = name;
  }

  public String getLocalQueueName() {
    return m_localQName;
  }

  public boolean isReply() {
    return StaticHeader.isReply(m_staticHeader);
  }

  public boolean isRequest() {
    return StaticHeader.isRequest(m_staticHeader);
  }
  
  public boolean isSend() {
    return StaticHeader.isSend(m_staticHeader);
  }

  public byte getPriority() {
    return StaticHeader.getPriority(m_staticHeader);
  }

  public int getRouteLimit() {
    return StaticHeader.getRouteLimit(m_staticHeader);
  }
  
  /**
  * Route Limit
  *
  */
  public synchronized void setRouteLimit(int routeLimit) {
    this.unprotectStaticHeader();
    StaticHeader.setRouteLimit(routeLimit,m_staticHeader);
  }

  public boolean isSuccessor() {
    return StaticHeader.isSucessor(m_staticHeader);
  }

  public boolean isJMSPersistent() {
    return StaticHeader.isJMSPersistent(m_staticHeader);
  }

  public boolean isNonPersistentReplicated() {
    this.createPayload();
    return m_payload.isNonPersistentReplicated();
  }

  public boolean hasUndeliveredDestination() {
    this.createPayload();
    return m_payload.hasUndeliveredDestination();
  }

  /**
   * Either flag requires exactly-once delivery.
   */
  public boolean requiresXOnceDelivery() {
    return (this.isJMSPersistent() || this.isNonPersistentReplicated());
  }

  /**
   * Type 2 is always pub/sub and type 27 asks the batch payload. A type 25 operation of kind 25
   * takes the answer from its first sub-mgram.
   */
  public boolean isPubSub() {
    if (getType() == 2) {
      return true;
    } else if (getType() == 27) {
      this.createPayload();
      return m_payload.isPubSub();
    } else if ((getType() == 25) &&
        (getOperationHandle().getOperationType() == 25)){
      return ((IMgram) getOperationHandle().getMgramList().getFirst()).isPubSub();
    } else {
      return false;
    }
  }

  /**
   * Type 12 is always PTP and type 27 asks the batch payload. A type 25 operation of kind 25 takes
   * the answer from its first sub-mgram.
   */
  public boolean isPTP() {
    if (getType() == 12) {
      return true;
    } else if (getType() == 27) {
      this.createPayload();
      return m_payload.isPTP();
    } else if ((getType() == 25) &&
        (getOperationHandle().getOperationType() == 25)){
      return ((IMgram) getOperationHandle().getMgramList().getFirst()).isPTP();
    } else {
      return false;
    }
  }

  public boolean isQueueMessage() {
    return (getLocalQueueName() != null);
  }

  public synchronized int getReplyPriority() {
    createPayload();
    return m_payload.getReplyPriority();
  }

  public synchronized void setReplyPriority(int priority) {
    createPayload();
    m_payload.setReplyPriority(priority);
  }

  public boolean isTTE() {
    return StaticHeader.hasTTE(m_staticHeader);
  }

  public synchronized long getTTE() {
    convertTTE();
    return m_tte;
  }

  /**
   * This runs lazily and at most once for a relative value. The time-to-live becomes now plus TTL
   * and is written back into the header, so later reads return the same expiry. A zero m_tte is
   * reloaded from the header.
   */
  private void convertTTE() {
    boolean hasTTE = StaticHeader.hasTTE(m_staticHeader);

    if (hasTTE) {
      synchronized (this) {
        if ((m_tte == 0) || (m_isTTE_TTL)) {
          m_tte = StaticHeader.getTTE(m_staticHeader);
          if (m_isTTE_TTL) {
            m_tte = System.currentTimeMillis() + m_tte;
            m_isTTE_TTL = false;
            StaticHeader.setTTE(m_tte, m_staticHeader);
          }
        }
      }
    }
  }

  void setTTE_TTL(boolean value) {
    m_isTTE_TTL = value;
  }

  /**
   * set tte
   *
   * @param time
   *            tte
   */
  public synchronized void setTTE(long time) {
    // The explicit value is absolute and is cached, so convertTTE will not reinterpret it.
    this.unprotectStaticHeader();
    StaticHeader.setTTE(time, m_staticHeader);
    m_tte = time;
    m_isTTE_TTL = false;
  }

  /**
   * remove tte
   *
   */
  public synchronized void removeTTE() {
    // Only the header flag is cleared; resetting m_tte makes getTTE reload the value if TTE is
    // enabled again.
    this.unprotectStaticHeader();
    StaticHeader.enableTTE(false, m_staticHeader);
    m_tte = 0;
  }

  public synchronized void setDiscardable(boolean value) {
    if (value != this.isDiscardable()) {
      this.unprotectStaticHeader();
      StaticHeader.setDiscardable(value, m_staticHeader);
    }
  }

  public boolean isDiscardable() {
    return StaticHeader.isDiscardable(m_staticHeader);
  }

  /**
   * Sets if the message can be rejected.
   *
   * @param rejectable - indicating if message is to be made rejectable or not.
   */
  public final synchronized void setRejectable(boolean rejectable) {
    if (rejectable != StaticHeader.isRejectable(m_staticHeader)) {
      this.unprotectStaticHeader();
      StaticHeader.setRejectable(rejectable, m_staticHeader);
    }
  }

  /**
   * Returns if the message is rejectable.
   *
   * @return - boolean indicating if message is rejectable or not.
   */
  public final synchronized boolean isRejectable() {
    return (m_wasRejectable || StaticHeader.isRejectable(m_staticHeader));
  }
  
  public final synchronized void setInstrumented(boolean instrumented) {
    if (instrumented != StaticHeader.isInstrumented(m_staticHeader)) {
      this.unprotectStaticHeader();
      StaticHeader.setInstrumented(instrumented, m_staticHeader);
    }
  }
  
  public final synchronized boolean isInstrumented() {
    return StaticHeader.isInstrumented(m_staticHeader);
  }

  public synchronized void setJMSPersistent(boolean value) {
    this.unprotectStaticHeader();
    StaticHeader.setJMSPersistent(value, m_staticHeader);
  }

  public void setNonPersistentReplicated(boolean value) {
    // Marking a message non-persistent replicated also makes it JMS persistent, but clearing the
    // flag leaves persistence unchanged.
    if (value) {
      setJMSPersistent(true);
    }
    this.createPayload();
    m_payload.setNonPersistentReplicated(value);
  }

  public void setUndeliveredDestination(boolean value) {
    this.createPayload();
    m_payload.setUndeliveredDestination(value);
  }

  public synchronized void setSecurityAttribute(byte value) {
    this.createDynamicHeader();
    m_dynamicHeader.setSecurityAttributeByte(value);
  }

  /**
   * Mark the mgram secure and replace the dynamic header with its secure form.
   */
  public synchronized void setMgramSecure(IMessageProtection mp) {
    this.unprotectStaticHeader();
    
    this.createDynamicHeader();
    
    StaticHeader.setMgramSecure(true, m_staticHeader);
    
    createDynamicHeader();
    m_dynamicHeader = m_dynamicHeader.getSecureDynamicHeader(mp);
  }
  
  public synchronized void setMessageKey(byte[] messageKey) {
    this.createDynamicHeader();
    m_dynamicHeader.setMessageKey(messageKey);
  }

  public synchronized void setMgramNonSecure() {
    this.unprotectStaticHeader();
    this.createDynamicHeader();
    StaticHeader.setMgramSecure(false, m_staticHeader);
    this.createDynamicHeader();
    m_dynamicHeader = m_dynamicHeader.getNonSecureDynamicHeader();
  }

  public synchronized void setPriority(byte value) {
    this.unprotectStaticHeader();
    StaticHeader.setPriority(value, m_staticHeader);
  }

  public synchronized boolean hasSubject() {
    this.createPayload();
    ISubject s = this.getSubject();
    return ((s != null) && (s.isSubjectSet()));
  }

  public synchronized ISubject getSubject() {
    if (getSubjectFormat() == 4) {
      this.createDynamicHeader();
      return m_dynamicHeader.getSubject();
    } else {
      this.createPayload();
      return m_payload.getSubject();
    }
  }

  public int getSubjectFormat() {
    return StaticHeader.getDestinationAddressFormat(m_staticHeader);
  }

  // the subject is kept in the dynamic header for format 4, otherwise in the payload
  public synchronized void setSubject(ISubject subject, int format) {
    // The subject lives in the dynamic header for format 4 and in the payload otherwise. The other
    // place is cleared so only one copy exists, and the payload is told whether the format
    // changed.
    boolean SFChanged = false;
    if (StaticHeader.getDestinationAddressFormat(m_staticHeader) != format) {
      this.unprotectStaticHeader();
      StaticHeader.setDestinationAddressFormat(format, m_staticHeader);
      SFChanged = true;
    }

    switch (format) {
      case 4:
        createDynamicHeader();
        m_dynamicHeader.setSubject(subject);
        createPayload();
        m_payload.setSubject(null, SFChanged);
        break;

      default:
        createPayload();
        m_payload.setSubject(subject, SFChanged);
        createDynamicHeader();
        m_dynamicHeader.setSubject(null);
        break;
    }
  }

  public synchronized boolean hasBody() {
    this.createPayload();
    return m_payload.hasBody();
  }

  public void setBody(byte[] body) {
    if (body != null) {
      this.setBody(body, body.length);
    } else {
      this.setBody(body, 0);
    }
  }

  public synchronized void setBody(byte[] body, int length) {
    createPayload();
    m_payload.setBody(body, length);
  }

  public synchronized int getPayloadLength() {
    // If the payload has not been parsed, the cached byte length is its length.
    if (m_payload == null) {
      return m_payloadCache.length;
    } else {
      return m_payload.length();
    }
  }

  public synchronized void setSidebandData(ISidebandData sd) {
    this.createPayload();
    m_payload.setSidebandData(sd);
  }

  public synchronized ISidebandData getSidebandData() {
    this.createPayload();
    return m_payload.getSidebandData();
  }

  public synchronized ISidebandData getSidebandDataReadOnly() {
    this.createPayload();
    return m_payload.getSidebandDataReadOnly();
  }

  public synchronized boolean hasSidebandData() {
    this.createPayload();
    return m_payload.hasSidebandData();
  }

  public synchronized void createSidebandDataIfNeeded() {
    this.createPayload();
    m_payload.createSidebandDataIfNeeded();
  }

  public synchronized String getRouting() {
    return getRoutingHandle().getRouting();
  }

  /**
   * forRemoteNode
   *
   */
  public synchronized boolean forRemoteNode(String localNodeName) {
    String node = this.getRouting();
    // A null, empty or local routing means the message is delivered on this node.
    if ((node == null) || (node.equals(localNodeName)) || (node.equals(""))) {
      return false;
    }

    return true;
  }

  public String getCorrectedRemoteNode(String localNodeName) {
    String result = null;
    this.createPayload();

    if (m_payload.supportsRouting()) {
      IRoutingHandle pr = m_payload.getRoutingHandle();
      // For multi-hop routes the local node is removed first, so getRouting then returns the next
      // hop.
      if (pr.isMultiHopRouting()) {
        pr.removeNextRouting(localNodeName);
      }

      /* get the next node of the routing from the same handler because getRouting
       * has the node for the next hop to reach the destination */
      String node = this.getRouting();
      // Null is returned when no further hop is left, or when the next hop is this node.
      if ((node == null) || (node.length() == 0) || node.equals(localNodeName)) {
        return null;
      } else {
        return node;
      }

    }
    return result;

  }

  public synchronized byte[] getRawBody() {
    this.createPayload();
    return m_payload.getRawBodyBuffer();
  }

  public boolean hasID() {
    return StaticHeader.hasID(m_staticHeader);
  }

  public synchronized void setID(byte[] value) {
    this.unprotectStaticHeader();
    this.createPayload();
    StaticHeader.enableID(m_staticHeader);
    m_payload.setID(value);
  }

  public synchronized byte[] getID() {
    createPayload();
    return m_payload.getID();
  }

  public synchronized long getSequenceNumber() {
    return m_sequenceNumber;
  }

  public void setSequenceNumber(long sequence_number) {
    m_sequenceNumber = sequence_number;
  }

  public synchronized void clearID() {
    createPayload();
    m_payload.clearID();
  }

  public synchronized void setRequestReplySend() {
    this.unprotectStaticHeader();
    StaticHeader.setRequestReplyType(RRS_SEND, m_staticHeader);
  }

  public synchronized void setRequestReplyReply() {
    this.unprotectStaticHeader();
    StaticHeader.setRequestReplyType(RRS_REPLY, m_staticHeader);
  }

  public synchronized void setGuarenteed(long tracking) {
    this.unprotectStaticHeader();
    this.createPayload();
    // Setting guaranteed or reliable explicitly rewrites the header bit, so the incorrect-format
    // inversion no longer applies.
    m_guarFormatIncorrect = false;
    StaticHeader.setGuarenteed(true, m_staticHeader);
    m_payload.setGuarenteed(tracking);

  }

  public synchronized void setReliable() {
    this.unprotectStaticHeader();
    this.createPayload();
    m_guarFormatIncorrect = false;
    StaticHeader.setGuarenteed(false, m_staticHeader);
    m_payload.setGuarenteed(0);
  }

  public synchronized void setTxn(int tid) {
    this.unprotectStaticHeader();
    this.createPayload();
    StaticHeader.setTxn(true, m_staticHeader);
    m_payload.setTxn(tid);
  }

  public synchronized void setTxnPublish(int tid, int txnseq) {
    this.unprotectStaticHeader();
    StaticHeader.setTxnPublish(true, m_staticHeader);
    m_txnpublish_tid = tid;
    m_txnpublish_tidseq = txnseq;
  }

  public void setBatchedPublish(boolean value) {
    m_batchedPublished = value;
  }

  public boolean isBatchedPublish() {
    return m_batchedPublished;
  }

  public void setBatchId(long value) {
    m_batchId = value;
  }

  public long getBatchId() {
    return m_batchId;
  }

  public int getTxnPublishTid() {
    return m_txnpublish_tid;
  }

  public int getTxnPublishTidSeqNo() {
    return m_txnpublish_tidseq;
  }

  public synchronized int getTxnId() {
    this.createPayload();
    return m_payload.getTxnId();
  }

  public synchronized void removeTxn() {
    this.unprotectStaticHeader();
    this.createPayload();
    StaticHeader.setTxn(false, m_staticHeader);
    m_payload.removeTxn();
  }

  public synchronized void setRequest(long tracking, String subject) {
    this.unprotectStaticHeader();
    StaticHeader.setRequestReplyType(RRS_REQUEST, m_staticHeader);
    this.createPayload();
    m_payload.setRequest((int) tracking, subject);
  }

  public synchronized int memoryLength() {
    boolean isDHDirty = false;
    boolean isPayloadDirty = false;

    if (m_dynamicHeader != null) {
      isDHDirty = m_dynamicHeader.isDirty();
    }
    if (m_payload != null) {
      isPayloadDirty = m_payload.isDirty();
    }
    this.sync();
    // The dirty state is sampled before sync(), so a change made before this call still forces the
    // cached lengths to be recomputed. A -1 cache means the length was never computed or was
    // reset.
    if ((m_dynamicHeader != null) && (isDHDirty || m_dynamicHeaderMemLen == -1)) {
      m_dynamicHeaderMemLen = m_dynamicHeader.memoryLength();
    } else if ((m_dynamicHeaderMemLen == -1) && (m_dynamicHeaderCache != null)) {
      m_dynamicHeaderMemLen = m_dynamicHeaderCache.length;
    }
    if ((m_payload != null) && (isPayloadDirty || m_payloadMemLen == -1)) {
      m_payloadMemLen = m_payload.memoryLength();
    } else if ((m_payloadMemLen == -1) && (m_payloadCache != null)) {
      m_payloadMemLen = m_payloadCache.length;
    }
    
    // Figure out if batch, and correctly add memory length for the operation mgrams
    int operationLength = 0;
    if (this.supportsOperationHandle()) {
      operationLength = operationLength + this.getOperationHandle().getMgramListMemoryLength();
    }
    
    // The total is the base object estimate plus the 20-byte static header plus the dynamic header
    // and payload, plus sub-mgrams for types 25 and 27. Example: 200 + 20 + 40 + 300 = 560.
    return s_mgramMemSize + 20 + m_dynamicHeaderMemLen + m_payloadMemLen + operationLength;
  }

  public synchronized void saveMemory() {
    if (m_dynamicHeader != null) {
      m_dynamicHeader.saveMemory();
    }
    if (m_payload != null) {
      m_payload.saveMemory();
    }
  }

  /**
   *
   * Returns the network length of this mgram
   */
  public synchronized int networkLength() {
    // The network form is the 20-byte static header plus each part, taken from its object if
    // present, otherwise from its cache.
    int result = 20
        + (m_dynamicHeader != null ? m_dynamicHeader.length()
        : m_dynamicHeaderCache.length) + (m_payload != null ? m_payload.length() : m_payloadCache.length);

    // Figure out if batch, and correctly build the mgram list
    int operationLength = 0;
    if (this.supportsOperationHandle()) {
      operationLength = operationLength + this.getOperationHandle().getMgramListNetworkLength();
    }

    result = result + operationLength;
    return result;
  }

  public synchronized void macMessageWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException {
    this.macPrimaryMessageWithMessageKey(mp);
    if (supportsOperationHandle()) {
      this.getOperationHandle().macMgramListMessagesWithMessageKey(mp);
    }
  }

  /**
   * MAC the payload with the message key and store the digest in the dynamic header.
   */
  synchronized void macPrimaryMessageWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException {
    createDynamicHeader();
    byte[] messageKey = m_dynamicHeader.getMessageKey();

    byte[] result = calculateMac(messageKey, mp);
    m_dynamicHeader.setMessageDigest(result);
  }

  /**
   * MAC the first bufferLength bytes of the buffer with the given key.
   */
  public synchronized byte[] macByteArray(byte[] buffer, int bufferLength, byte[] key, int keyLength, IMessageProtection mp)
      throws ESecurityGeneralException {
    int macLength = mp.getHashSize();
    byte[] result = new byte[ macLength ];

    mp.mac(key, 0, keyLength, buffer, 0, bufferLength, result, 0, macLength);
    return result;
  }

  public ISubject getReplySubject() {
    this.createPayload();
    return m_payload.getReplySubject();
  }

  public final synchronized int getReplyFormat() {
    createPayload();
    return m_payload.getReplyFormat();
  }

  public synchronized void setReplyFormat(int type) {
    createPayload();
    m_payload.setReplyFormat(type);
  }

  public synchronized void setReply(IMgram nm) {
    this.unprotectStaticHeader();
    this.createPayload();
    StaticHeader.setRequestReplyType(RRS_REPLY, m_staticHeader);
    this.setSubject(nm.getReplySubject().protectedClone(),
        5);
  }

  public synchronized void setRequestReplyType(int type) {
    this.unprotectStaticHeader();
    StaticHeader.setRequestReplyType(type, m_staticHeader);
  }

  public synchronized int getReplyTracking() throws ENoTrackingNum {
    this.createPayload();
    // Both the header and the payload must allow reply tracking, otherwise ENoTrackingNum is
    // thrown.
    if ((StaticHeader.canHaveReplyTracking(m_staticHeader) == true) &&
        (m_payload.canHaveReplyTracking() == true)) {
      return (int) (this.m_payload.getSubject().getSubjectTracking());
    } else {
      throw new ENoTrackingNum();
    }
  }

  /**
   * Writes a message to the network.  Will write the full msg out.  Also, will
   * figure out all headers(dynamic, static) that need to be set to be able to send
   * the msg along across the network.  i.e. setting security pad, if the msg that
   * is to be send should be encrypted
   *
   * Note that sync() is not necessary in this method since memoryLength has a sync(),
   * if memoryLength is changed to not have a sync, it will need one here.
   *
   * @param os
   */
  public void writeMgramToNetworkStream(OutputStream os,
      ClientSecurityContext csc,
      ISecureOutputStream sos,
      IMessageProtection mp,
      MgramDeliveryContext ctx) throws IOException {
    this.writeMgramToStream(os, -1, csc, sos, mp, true, ctx);
  }

  public void writeMgramToNetworkStream(OutputStream os,
      int channel,
      ClientSecurityContext csc,
      ISecureOutputStream sos,
      IMessageProtection mp,
      MgramDeliveryContext ctx) throws IOException {
    this.writeMgramToStream(os, channel, csc, sos, mp, true, ctx);
  }

  public void writeMgramToStream(OutputStream os) throws IOException {
    this.writeMgramToStream(os, null, null, null, false);
  }

  /**
   * Write the mgram to an output stream, calculating message length and security pad,
   * but only if the dynamic header and payload have been set.  If the caches have been set
   * then these values can be trusted and just written out as is.
   *
   * @param os
   * @throws IOException
   */
  public void writeMgramToStream(OutputStream os,
      boolean tteTTLConvert) throws IOException {
    this.writeMgramToStream(os, null, null, null, tteTTLConvert);
  }

  public void writeMgramToStream(OutputStream os,
      ClientSecurityContext csc,
      ISecureOutputStream sos,
      IMessageProtection mp,
      boolean tteTTLConvert) throws IOException {
    this.writeMgramToStream(os, -1, csc, sos, mp, tteTTLConvert);
  }

  public void writeMgramToStream(OutputStream os,
      int channel,
      ClientSecurityContext csc,
      ISecureOutputStream sos,
      IMessageProtection mp,
      boolean tteTTLConvert) throws IOException {
    this.writeMgramToStream(os, channel, csc, sos, mp, tteTTLConvert, null);
  }

  /**
   * Write this msg to a stream: the static header, and unless the mgram only carries
   * the session version, the dynamic header and the payload.
   */
  private void writeMgramToStream(OutputStream os,
      int channel,
      ClientSecurityContext csc,
      ISecureOutputStream sos,
      IMessageProtection mp,
      boolean tteTTLConvert,
      MgramDeliveryContext ctx) throws IOException {
    this.writeStaticHeaderToStream(os, channel, tteTTLConvert);

    // Type 4 mgrams stop after the static header, matching the early return on the read side.
    if ((m_staticHeader != null) && (StaticHeader.getType(m_staticHeader) != 4)) {
      this.writeDynamicHeaderToStream(os, csc, mp, ctx);

      this.writePayloadToStream(os, sos);
    }
  }

  // write the mgram without securing it
  public void writeMgramToStreamNonSecure(OutputStream os, boolean tteTTLConvert, MgramDeliveryContext ctx) throws IOException {
    this.writeMgramToNetworkStreamNonSecure(os, -1, tteTTLConvert, ctx);
  }

  // write the mgram without securing it
  public void writeMgramToNetworkStreamNonSecure(OutputStream os, int channel, boolean tteTTLConvert, MgramDeliveryContext ctx) throws IOException {
    this.writeStaticHeaderToStream(os, channel, tteTTLConvert);

    if ((m_staticHeader != null) && (StaticHeader.getType(m_staticHeader) != 4)) {
      this.writeDynamicHeaderToStream(os, (ClientSecurityContext) null, null, ctx);

      // the pad announced in the header is written after the payload, as on the secure path
      this.writePayloadToStream(os, null);
    }
  }

  /**
   * Write the static header to the stream
   *
   * @param os
   * @throws IOException
   */
  public void writeStaticHeaderToStream(OutputStream os, boolean tteTTLConvert) throws IOException {
    this.writeStaticHeaderToStream(os, -1, tteTTLConvert);
  }

  public void writeStaticHeaderToStream(OutputStream os, int channel, boolean tteTTLConvert) throws IOException {
    convertTTE();
    StaticHeader.writeToStream(os, m_staticHeader, channel, tteTTLConvert);
    // Type 4 headers are followed by the session-version byte only when the header flags it; the
    // read side checks the same flag.
    if (getType() == 4) {
      if (StaticHeader.hasSessionVer(m_staticHeader)) {
        os.write(m_sessionVer);
      }
    }
  }

  /**
   * Set the dynamic header, potentially adding a pad.  Calculates the
   * message length from the payload.  Will set a security pad.
   * @param os output stream
   * @throws IOException
   */
  public void writeDynamicHeaderToStream(OutputStream os,
      ClientSecurityContext csc,
      IMessageProtection mp,
      MgramDeliveryContext ctx) throws IOException {
    byte[] digestKey = csc == null ? null : csc.getDigestKey();
    this.writeDynamicHeaderToStream(os, digestKey, mp, ctx);
  }

  private void writeDynamicHeaderToStream(OutputStream os,
      byte[] digestKey,
      IMessageProtection mp,
      MgramDeliveryContext ctx) throws IOException {
    // The MAC over the payload is computed before the pad is recalculated, and both are stored in
    // the dynamic header before it is written.
    if (this.isSecure() && mp != null) {

      this.createDynamicHeader();
      if (SecurityLogic.isSKeyDigest(this.getSecurity()) == true) {
        byte[] mac = calculateMac(digestKey, mp);

        m_dynamicHeader.setMessageDigest(mac);
      }
      this.recalculatePad(mp);

      m_dynamicHeader.writeToStream(os, mp, ctx);
    } else {
      DynamicHeader dh;
      byte[] dhCache;
      // The references are taken under the lock and written outside it, so a slow stream does not
      // hold this mgram's monitor.
      synchronized (this) {
        dh = m_dynamicHeader;
        dhCache = m_dynamicHeaderCache;
      }
      if (dh != null) {
        dh.writeToStream(os, ctx);
      } else {
        os.write(dhCache);
      }
    }
  }

  /**
   *
   * @param os
   * @param sos
   * @throws IOException
   */
  public void writePayloadToStream(OutputStream os,
      ISecureOutputStream sos) throws IOException {

    if (this.isSecure()) {

      this.createPayload();
      m_payload.writePreSecureData(os);
      // Only session-key encryption with a secure stream writes through the encrypting stream.
      // That stream is flushed so the whole payload leaves before the method returns.
      if ((SecurityLogic.isSKeyEncryption(getSecurity()) == true) && (sos != null)) {

        OutputStream ios = sos.getOutputStream();
        m_payload.writeToStream(ios);
        if (sos instanceof com.bradetec.security.pcs.PluggableSecureOutputStream) {
          // a pluggable cipher ends the payload itself: its final block holds the pad the header announces
          ((com.bradetec.security.pcs.PluggableSecureOutputStream) sos).doFinal();
        } else {
          writePad(ios);
        }
        ios.flush();
      } else {
        m_payload.writeToStream(os);
        writePad(os);
      }
    } else {
      Payload payload;
      byte[] payloadCache;
      // The same snapshot-then-write pattern as the dynamic header; the cache bytes are written as
      // they are.
      synchronized (this) {
        payload = m_payload;
        payloadCache = m_payloadCache;
      }
      if (payload != null) {
        payload.writePreSecureData(os);
        payload.writeToStream(os);
      } else {
        os.write(payloadCache);
      }
    }
  }

  // a secure payload is followed by the pad its dynamic header announces (the reader takes it)
  private void writePad(OutputStream os) throws IOException {
    if ((m_payload instanceof DefaultPayload) && (m_payload.getPadBuffer() == null)) {
      os.write(new byte[getMessagePad()]);
    }
  }

  public synchronized int serializedLength() {
    int result;
    // The parts must be in sync and parsed before lengths are measured. The total must match
    // exactly what serialize writes.
    this.sync();
    this.createDynamicHeader();
    this.createPayload();
    result = this.calcSerializedHeaderLength();
    result = result + (isEncrypted() ? calcEncryptedSerializedLength() : calcUnencryptedSerializedLength());
    // A transactional publish adds two ints (tid and sequence, 8 bytes), and an enqueued size adds
    // one int.
    result = result + (isTransactionalPublish() ? 8 : 0);
    result = result + (isEnqueuedSizeSet() ? 4 : 0);
    if (supportsOperationHandle()) {
      result = result + this.getOperationHandle().getMgramListSerializedLength();
    }
    return result;
  }

  private int calcSerializedHeaderLength() {
    // A fixed 4-byte prefix is counted ahead of both headers; a secure mgram adds the 4-byte pad
    // length.
    int result =
        4 + // secure boolean and encryption boolean and enqueue size
        m_staticHeader.length + m_dynamicHeader.length();
    if (this.isSecure()) {
      result += 4; // padding length
    }
    return result;
  }

  private int calcEncryptedSerializedLength() {
    int subjectLength = 0;

    if (this.hasSubject()) {
      switch (this.getSubjectFormat()) {
        case 0:
        case 4:
          break;

        case 5:
          subjectLength = this.getSubject().getSerializedLength();
          break;

        default:
          subjectLength = this.getSubject().getSubjectUTFLength();
      }
    }
    // 25 = sender (8) + sequence number (8) + reply format (4) + reply priority (4) + subject flag
    // (1). Sideband data is counted at twice its serialized size as headroom.
    int result =
        25 // sender, sequence_number, reply format/reply priority, boolean for subject
        + subjectLength
        + (isGuarenteedInternal() ? 8 : 0)
        + (getSidebandData() == null ? 4 : // length of sideband
        (m_payload.getSidebandData().getSerializedLength() * 2
        + // we may have converted dest to strings like replyTO which is 2x
        4 + // length of sideband
        4)) // length of rawside band data
        + 4 // length of preBody data
        + m_payload.getPreBodyLength()
        + 4 // length of body
        + m_payload.getBodyLength()
        + 4 // length of padBuffer
        + (m_payload.getPadBuffer() == null ? 0 : m_payload.getPadBuffer().length)
        + 1 // bits for routing, GSA, nonperReplicated, undelivered dest
        + (m_payload.getRoutingHandle().getRouting() == null ? 0 : StringUtil.lengthUTF(m_payload.getRoutingHandle().getAllRoutingString()) + 1);// string length
    return result;
  }

  private int calcUnencryptedSerializedLength() {
    int result = m_payload.length();
    if (this.isSecure()) {
      result += this.getMessagePad();
    }
    return result;
  }

  public synchronized void serialize(OutputStream os, boolean tteTTLConvert) throws IOException {
    this.createDynamicHeader();
    this.createPayload();
    this.sync();
    // Field order here is the format that unserialize reads back. Any change must be made on both
    // sides.
    os.write(CURR_VERSION);
    StreamUtil.writeBoolean(this.isSecure(), os);
    StreamUtil.writeBoolean(m_payload.isEncrypted(), os);
    StreamUtil.writeBoolean(this.isEnqueuedSizeSet(), os);
    if (this.isEnqueuedSizeSet()) {
      StreamUtil.writeInt(m_enqueuedSize, os);
    }
    int pad = 0;
    // The pad length is written only for secure mgrams; unserialize reads it under the same
    // condition.
    if (this.isSecure()) {
      pad = this.getMessagePad();
      StreamUtil.writeInt(pad, os);
    }

    // write the static and dynamic headers;
    this.writeStaticHeaderToStream(os, tteTTLConvert);
    m_dynamicHeader.writeToStream(os, null);

    // payload;
    if (m_payload.isEncrypted()) {
      StreamUtil.writeLong(this.getSenderID(), os);
      StreamUtil.writeLong(this.getSequenceNumber(), os);
      StreamUtil.writeInt(this.getReplyFormat(), os);
      StreamUtil.writeInt(this.getReplyPriority(), os);
      if (this.hasSubject()) {
        // Formats 0 and 4 write false even when a subject exists (format 4 keeps it in the dynamic
        // header). Format 5 uses the subject's own serialization, and all others use the UTF form.
        switch (this.getSubjectFormat()) {
          case 0:
          case 4:
            StreamUtil.writeBoolean(false, os);
            break;

          case 5:
            StreamUtil.writeBoolean(true, os);
            this.getSubject().writeToStream(os);
            break;

          default:
            StreamUtil.writeBoolean(true, os);
            os.write(this.getSubject().getSubjectUTF());
        }
      } else {
        StreamUtil.writeBoolean(false, os);
      }
      if (this.isGuarenteedInternal()) {
        StreamUtil.writeLong(m_payload.getGuarenteedTrackingNum(), os);
      }
      // sideband
      ISidebandData sidebandData = m_payload.getSidebandData();
      byte[] buffer;

      if (sidebandData != null) {
        buffer = sidebandData.getNewByteArray();
        // The first int of the sideband array holds its own length, and only that many bytes are
        // written.
        int bufferLength = ArrayUtil.readInt(buffer, 0);
        StreamUtil.writeInt(bufferLength, os);
        os.write(buffer, 0, bufferLength);

        buffer = m_payload.getRawSidebandBuffer();
        int length = m_payload.getSidebandData().getSerializedLength();
        StreamUtil.writeInt(length, os);
        os.write(buffer, 0, length);
      } else {
        // -1 marks no sideband data; unserialize checks for this value.
        StreamUtil.writeInt(-1, os);
      }

      // prebody
      buffer = m_payload.getRawPreBody();

      StreamUtil.writeInt(m_payload.getPreBodyLength(), os);
      os.write(buffer);

      // body
      if (m_payload.hasBody()) {

        buffer = m_payload.getRawBodyBuffer();

        StreamUtil.writeInt(m_payload.getBodyLength(), os);
        os.write(buffer);
      } else {
        StreamUtil.writeInt(0, os);
      }
      // pad
      if (pad > 0) {
        os.write(m_payload.getPadBuffer(), 0, pad);
      }

      // flags for routing, GSA, nonpersistent replicated, undelivered destination
      int bitField1 = m_payload.getBitField1();
      StreamUtil.writeInt(m_payload.getBitField1(), os);

      // Routing
      if ((bitField1 & 1) > 0) {
        StreamUtil.writeUTF(this.getRoutingHandle().getAllRoutingString(), os);
      }

      if (this.isTransactionalPublish()) {
        StreamUtil.writeInt(this.getTxnPublishTid(), os);
        StreamUtil.writeInt(this.getTxnPublishTidSeqNo(), os);
      }

    } else {
      m_payload.writeToStream(os);
      if (this.isTransactionalPublish()) {
        StreamUtil.writeInt(this.getTxnPublishTid(), os);
        StreamUtil.writeInt(this.getTxnPublishTidSeqNo(), os);
      }
    }
  }

  /**
   *
   * @param is
   * @return
   * @throws IOException
   */
  public static IMgram unserialize(InputStream is, boolean tteTTLConvert) throws IOException, EMgramFormatError {
    // Reading starts with the three flags; the leading version byte written by serialize is not
    // read here.
    Mgram result;

    // read in the flags common for both secure and non-secure messages
    result = new Mgram(false);
    boolean isSecure = StreamUtil.readBoolean(is);
    boolean isEncrypted = StreamUtil.readBoolean(is);
    boolean isEnqueuedSizeSet = StreamUtil.readBoolean(is);
    if (isEnqueuedSizeSet) {
      result.setEnqueuedSize(StreamUtil.readInt(is));
    }
    int pad = 0;
    if (isSecure) {
      pad = StreamUtil.readInt(is);
    }

    // create the dynamic header
    DynamicHeader dh = new DefaultDynamicHeader(result);
    if (isSecure) {
      dh = dh.getSecureDynamicHeader(null);
      dh.setMessagePad(pad);
    }
    result.setDynamicHeader(dh);

    // deserialize the static header and dynamic header
    result.initStaticHeaderFromStream((byte) -1, is, null, tteTTLConvert);
    dh.initDynamicHeaderFromStream(is, null, null);

    // create the proper payload type

    Payload payload = null;
    int type = result.getType();

    // Types 3, 14 and 36 read as ack payloads, 27 as a batch, and 28 as an ack list; every other
    // type uses the default payload.
    switch (type) {
      case 3:
      case 14:
      case 36:
        payload = new AckPayload(result);
        break;

      case 27:
        payload = new BatchPayload(result);
        break;
        
      case 28:
        payload = new AckListPayload(result);
        break;
        
      default:
        payload = new DefaultPayload(result);
    }

    // payload;
    result.setPayload(payload);
    // This branch assumes a DefaultPayload; the cast fails for the ack, batch and ack-list types.
    if (isEncrypted) {
      DefaultPayload dp = (DefaultPayload) payload;
      result.setSenderID(StreamUtil.readLong(is));
      result.setSequenceNumber(StreamUtil.readLong(is));
      result.setReplyFormat(StreamUtil.readInt(is));
      result.setReplyPriority(StreamUtil.readInt(is));
      boolean hasSubject = StreamUtil.readBoolean(is);
      if (hasSubject) {
        Subject s;
        // This mirrors the subject switch in serialize. Formats 0 and 4 read nothing after the
        // flag.
        switch (result.getSubjectFormat()) {
          case 0:
          case 4:
            break;

          case 5:
            result.setSubject(Subject.createFromStream(is), result.getSubjectFormat());
            break;

          default:
            s = new Subject();
            s.initSubjectUTF(StreamUtil.readUTFString(is));
            result.setSubject(s, result.getSubjectFormat());
        }
      }
      if (result.isGuarenteedInternal()) {
        result.setGuarenteed(StreamUtil.readLong(is));
      }

      // sideband
      int bufferLength = StreamUtil.readInt(is);
      byte[] sidebandBytes;
      if (bufferLength != -1) {
        sidebandBytes = new byte[ bufferLength ];
        StreamUtil.readBytes(is, sidebandBytes, 0, bufferLength);

        SidebandData sidebandData = new SidebandData();
        // A truncated sideband array surfaces as EMgramFormatError instead of an index error.
        try {
          sidebandData.fromByteArray(sidebandBytes, 0);
        } catch (ArrayIndexOutOfBoundsException ex) {
          EMgramFormatError emf = new EMgramFormatError(prAccessor.getString("ERROR_READING_MGRAM"));

          emf.initCause(ex);
          throw emf;
        }


        result.setSidebandData(sidebandData);

        bufferLength = StreamUtil.readInt(is);
        sidebandBytes = new byte[ bufferLength ];
        StreamUtil.readBytes(is, sidebandBytes, 0, bufferLength);

        dp.setSidebandBuffer(sidebandBytes);
      } // prebody
      bufferLength = StreamUtil.readInt(is);
      byte[] preBodyBuffer = new byte[bufferLength];
      StreamUtil.readBytes(is, preBodyBuffer, 0, bufferLength);
      dp.setPreBodyBuffer(preBodyBuffer);

      // body
      bufferLength = StreamUtil.readInt(is);
      byte[] body = null;
      // A zero or negative length leaves body null; the length is still passed to setBody.
      if (bufferLength > 0) {
        body = new byte[bufferLength];
        StreamUtil.readBytes(is, body, 0, bufferLength);
      }
      payload.setBody(body, bufferLength);

      // pad
      if (pad > 0) {
        byte[] padArray = new byte[ pad ];
        StreamUtil.readBytes(is, padArray, 0, pad);
        dp.setPadBuffer(padArray);
      }

      // Bits 1, 2, 4 and 8 are routing, GSA publication, non-persistent replicated and undelivered
      // destination, as written by getBitField1 in serialize.
      int bitField1 = StreamUtil.readInt(is);
      boolean hasRouting = ((bitField1 & 1) > 0);
      boolean isGSAPublication = ((bitField1 & 2) > 0);
      boolean isNonPersistentReplicated = ((bitField1 & 4) > 0);
      boolean hasUndeliveredDestination = ((bitField1 & 8) > 0);


      // Routing
      if (hasRouting) {
        dp.setRouting(StreamUtil.readUTF(is));
      }

      dp.setGSAPublication(isGSAPublication);
      dp.setNonPersistentReplicated(isNonPersistentReplicated);
      dp.setUndeliveredDestination(hasUndeliveredDestination);
      dp.unsetDirtyFlagInPrebody();
      dp.setEncrypted();

      // An encrypted payload built field by field is marked fully initialized here; the other
      // branch parses its own status.
      result.setStatus(Mgram.PAYLOAD_INITIALIZED);
    } else {
      payload.initPayloadFromStream(is);
    }

    // a transactional publish is followed by its transaction id and sequence number
    if (result.isTransactionalPublish()) {
      // Java evaluates the arguments left to right, so the tid is read before the sequence number,
      // matching the write order.
      result.setTxnPublish(StreamUtil.readInt(is), StreamUtil.readInt(is));
    }

    // The static header was just read, so its TTE is treated as absolute and convertTTE will not
    // add the clock again.
    result.setTTE_TTL(false);

    return result;
  }

  /**
   *
   * @return
   */
  public synchronized byte[] toByteArray() {
    this.createDynamicHeader();
    this.createPayload();
    byte[] staticHeader = m_staticHeader;
    // The arrays are joined in wire order: static header, dynamic header, payload.
    byte[] dynamicHeader = m_dynamicHeader.toByteArray();
    byte[] payload = m_payload.toByteArray();

    int staticLength = staticHeader.length;
    int dynamicLength = dynamicHeader.length;
    int payloadLength = payload.length;

    int totalLength = staticLength + dynamicLength + payloadLength;

    byte[] newByteArray = new byte[ totalLength ];
    System.arraycopy(staticHeader, 0, newByteArray, 0, staticLength);
    System.arraycopy(dynamicHeader, 0, newByteArray, staticLength, dynamicLength);
    System.arraycopy(payload, 0, newByteArray, staticLength + dynamicLength, payloadLength);

    return newByteArray;
  }

  public byte getVersion() {
    return StaticHeader.getVersion(m_staticHeader);
  }

  /* return the version of the session (not msg format) that was used to create this msg mgram */
  public byte getSessionVersion() {
    return m_sessionVer;
  }

  public void setPostV22() {
    StaticHeader.setPostV22(true, m_staticHeader);
  }

  /**
   * Return the persistent log event event that this mgram came from.
   * If this does not exist, a null value will be returned, otherwise,
   * a IPersistentLog event will be returned.  This is not synchronized
   * and ensuring correctness is up to the programmer at this point
   *
   * @return IPersistent log event or null if no event from the log
   */
  public Object getLogEvent() {
    return m_logEvent;
  }

  /**
   * Set the log event.  Either an IPersistent log event, or null should be
   * passed as a parameter.  This is not synchronized
   * and ensuring correctness is up to the programmer.
   *
   * @param o IPersistent log event or null
   */
  public void setLogEvent(Object o) {
    m_logEvent = o;
  }

  public boolean isFromLog() {
    return (m_logEvent != null);
  }

  synchronized void setVersion(byte version) {
    this.unprotectStaticHeader();
    StaticHeader.setVersion(version, m_staticHeader);
  }

  public void setStatus(int s) {
    m_status = s;
  }

  public int getStatus() {
    return m_status;
  }

  /**
   * The cache and the object are mutually exclusive; the object is rebuilt lazily by
   * createDynamicHeader.
   */
  public void setDynamicHeaderCache(byte[] cache) {
    m_dynamicHeaderCache = cache;
    m_dynamicHeader = null;
  }

  /**
   * The cache and the object are mutually exclusive; the object is rebuilt lazily by
   * createPayload.
   */
  public void setPayloadCache(byte[] cache) {
    m_payloadCache = cache;
    m_payload = null;
  }

  // builds the dynamic header object from its cached bytes
  synchronized void createDynamicHeader() {
    // A secure dynamic header cannot be rebuilt from its cache here, because no protection context
    // is available, so this is an assertion failure. A read error is only printed;
    // syncDynamicHeader still runs and the cache is dropped.
    if (m_dynamicHeader == null) {
      ByteArrayInputStream bis = new ByteArrayInputStream(m_dynamicHeaderCache);
      if (this.isSecure()) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
      } else {
        m_dynamicHeader = new DefaultDynamicHeader(this);

        try {
          m_dynamicHeader.initDynamicHeaderFromStream(bis, null, null);
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
      m_dynamicHeader.syncDynamicHeader();
      m_dynamicHeaderCache = null;
    }
  }

  // builds the payload object from its cached bytes
  synchronized void createPayload() {
    // The payload class depends on the static header type. A parse error is only printed, and the
    // cache is dropped anyway, so a malformed cache is not retried.
    if (m_payload == null) {
      ByteArrayInputStream bis = new ByteArrayInputStream(m_payloadCache);
      m_payload = getPayloadObject(this.getType());
      try {
        m_payload.initPayloadFromStream(bis);
      } catch (EMgramFormatError e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      m_payload.syncPayload();
      m_payloadCache = null;
    }
  }

  /**
   *
   * @return
   */
  public boolean isFromRemoteBroker() {
    return m_fromRemoteBroker;
  }

  /**
   *
   * @param fromRemoteBroker
   */
  public void setFromRemoteBroker(boolean fromRemoteBroker) {
    m_fromRemoteBroker = fromRemoteBroker;
  }

  public synchronized void clearTransactionPublish() {
    this.unprotectStaticHeader();
    StaticHeader.setTxnPublish(false, m_staticHeader);
  }

  public boolean isTransactionalPublish() {
    return StaticHeader.isTxnPublish(m_staticHeader);
  }

  public boolean isTxnPublishFromLog() {
    return m_txnPublishFromLog;
  }

  public void setTxnPublishFromLog(boolean value) {
    m_txnPublishFromLog = value;
  }

  /**
   * Randomly select a message key and place it in the mgram
   */
  public synchronized void placeMessageKey(IMessageProtection mp, byte[] tempBuffer) {
    // The whole tempBuffer is filled with random bytes, and the first secret-key-length bytes
    // become the key; the buffer must be at least that long.
    ProgressSecureRandom.theSecureRandom().nextBytes(tempBuffer);
    byte[] mk = new byte[mp.getSecretKeyLength()];
    System.arraycopy(tempBuffer, 0, mk, 0, mp.getSecretKeyLength());
    this.setMessageKey(mk);
  }

  public synchronized void macHeaderWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException {
    this.macPrimaryHeaderWithMessageKey(mp);
    if (this.supportsOperationHandle()) {
      this.getOperationHandle().macMgramListHeadersWithMessageKey(mp);
    }
  }

  /**
   * MAC the protected part of the static header with the message key and store the
   * digest in the dynamic header.
   */
  synchronized void macPrimaryHeaderWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException {
    this.createDynamicHeader();
    byte[] header = m_staticHeader;
    byte[] messageKey = m_dynamicHeader.getMessageKey();

    // Only the first PROTECTED_HEADER_LEN (8) header bytes are covered; verifyMacs checks the same
    // range.
    byte[] result = macByteArray(header, PROTECTED_HEADER_LEN, messageKey, messageKey.length, mp);
    m_dynamicHeader.setMessageDigest(result);
  }

  public boolean isTxnEOFMarker() {
    return (this.getType() == -2);
  }

  public boolean isTxnSavePointMarker() {
    return (this.getType() == -3);
  }

  public synchronized boolean isEncrypted() {
    this.createPayload();
    return m_payload.isEncrypted();
  }

  /**
   * encryptMessageKey
   *
   * Encrypts the Message Key with the session key into the buffer passed in.
   *
   * @param buffer
   * @param mp
   */
  public synchronized void encryptMessageKey(byte[] buffer, IMessageProtection mp)
      throws ESecurityGeneralException {
    // The key is copied into buffer and encrypted there in place; buffer must hold at least the
    // key length.
    System.arraycopy(this.getMessageKey(), 0, buffer, 0, this.getMessageKey().length);
    mp.encryptWithSessionKey(buffer, 0, this.getMessageKey().length, buffer, 0);
  }

  /**
   * Encrypt the payload with the message key.
   */
  public synchronized void encryptMessageWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException {
    this.createPayload();
    m_payload.encryptMessageWithMessageKey(mp);
  }

  /**
   * Decrypt the payload with the message key.
   */
  public synchronized void decryptMessageWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException {
    this.createPayload();
    m_payload.decryptMessageWithMessageKey(mp);
  }

  public void setNextInTxn(IMgram m) {
    m_nextInTxn = m;
  }

  public IMgram getNextInTxn() {
    return m_nextInTxn;
  }

  public synchronized void setEnqueuedSize(int size) {
    m_enqueuedSizeSet = true;
    m_enqueuedSize = size;
  }

  public synchronized void setTrackedSize(int value) {
    // The first value wins; later calls are ignored once a size is recorded.
    if (!m_trackedSizeSet) {
      m_trackedSizeSet = true;
      m_trackedSize = value;
    }
  }

  public synchronized int getTrackedSize() {
    if (m_trackedSizeSet) {
      return m_trackedSize;
    } else {
      // When no size was recorded, the serialized length is computed once and kept.
      m_trackedSize = this.serializedLength();
      m_trackedSizeSet = true;
      return m_trackedSize;
    }
  }

  public synchronized boolean isTrackedSizeSet() {
    return m_trackedSizeSet;

  }

  public boolean isDbTrackingSet() {
    return (this.isGuarenteed() || m_dbTrackingSet);
  }

  public long getDbTracking() {
    if (!this.isDbTrackingSet()) {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    return (this.isGuarenteed() ? this.getGuarenteedTrackingNum() : m_dbTracking);
  }

  public void setDbTracking(long dbTracking) {
    m_dbTracking = dbTracking;
    m_dbTrackingSet = true;
  }

  public boolean isGuarFormatIncorrect() {
    return m_guarFormatIncorrect;
  }

  public void setGuarFormatIncorrect(boolean guarFormatIncorrect) {
    m_guarFormatIncorrect = guarFormatIncorrect;
  }

  public boolean isEnqueuedSizeSet() {
    return m_enqueuedSizeSet;
  }

  public synchronized void removeEnqueuedSize() {
    m_enqueuedSizeSet = false;
  }

  public synchronized int getEnqueuedSize() {
    // Without an explicit enqueued size, the limiter size is used, which may mark it on first use.
    if (m_enqueuedSizeSet) {
      return m_enqueuedSize;
    }
    return this.getLimiterSize();
  }

  public synchronized void setLimiterSizeIncrement(int size) {
    m_limiterSizeIncrement = size;
  }

  public synchronized void markLimiterSize() {
    // The size is marked once: the memory length at first call plus the increment. Example: memory
    // length 560 and increment 40 give 400-byte messages... a limiter size of 600, and later
    // growth does not change it.
    if (m_limiterSize == -1) {
      m_limiterSize = this.memoryLength() + m_limiterSizeIncrement;
    }
  }

  public int getLimiterSize() {
    if (m_limiterSize == -1) {
      this.markLimiterSize();
    }
    return m_limiterSize;
  }

  public synchronized void acknowledgeAndForward(IMessageProtection mp, IMgram ackforwardrequest) {
    this.setType((byte) 12);
    this.getRoutingHandle().setGSAPublication(false);
    this.setPriority(ackforwardrequest.getPriority());
    this.setJMSPersistent(ackforwardrequest.isJMSPersistent());
    if (ackforwardrequest.isTTE()) {
      this.setTTE(ackforwardrequest.getTTE());
    }
    if (this.isSecure()) {
      this.setSecurityAttribute(ackforwardrequest.getSecurity());
    }
    this.setSubject(ackforwardrequest.getSubject(), ackforwardrequest.getSubjectFormat());
    this.getRoutingHandle().setRouting(ackforwardrequest.getRoutingHandle().getRouting());
    String origReplyTo = this.getSidebandData().getReplyTo();
    String newReplyTo = ackforwardrequest.getSidebandData().getReplyTo();
    // The reply-to is replaced only when both the original and the request carry a non-empty
    // value.
    if ((origReplyTo != null) && (newReplyTo != null) && (origReplyTo.length() > 0) && (newReplyTo.length() > 0)) {
      this.getSidebandData().setReplyTo(ackforwardrequest.getSidebandData().getReplyTo());
    }
  }

  public boolean contains(Object obj) {
    // True when the object is this mgram, or when the payload contains it, for example as a
    // sub-mgram.
    if (obj instanceof Mgram) {
      Mgram m = ((Mgram) obj);
      if (m.equals(this)) {
        return true;
      }

      this.createPayload();
      if (m_payload.contains(m)) {
        return true;
      }
    }
    return false;
  }

  public synchronized void acknowledgeAndForward(IMgram ackforwardrequest) {
    this.setLogEvent(null);
    this.setSenderID(ackforwardrequest.getBrokerHandle().getSenderID());
    this.setGuarenteed(ackforwardrequest.getGuarenteedTrackingNum());
  }

  public static Mgram createMgram(InputStream is, ISecureInputStream sis, IMessageProtection mp, ClientSecurityContext csc, boolean tteTTLConvert) throws IOException, EMgramVersionMismatch, EMgramFormatError {
    return Mgram.createMgram(is, sis, mp, csc, null, null, tteTTLConvert);
  }

  public static Mgram createMgram(byte version, InputStream is, ISecureInputStream sis, IMessageProtection mp,
      ClientSecurityContext csc, boolean tteTTLConvert) throws IOException, EMgramVersionMismatch, EMgramFormatError {
    return Mgram.createMgram(version, is, sis, mp, csc, null, null, tteTTLConvert);
  }

  /**
   * @param version of the static header to be created
   * @param is
   * @param sis
   * @param mp
   * @return
   */
  public static Mgram createMgram(byte version, InputStream is, ISecureInputStream sis, IMessageProtection mp,
      ClientSecurityContext csc, StreamUtilCounter sc, boolean tteTTLConvert) throws IOException, EMgramVersionMismatch, EMgramFormatError {
    return Mgram.createMgram(version, is, sis, mp, csc, null, sc, tteTTLConvert);
  }

  /**
   * @param is
   * @param sis
   * @param mp
   * @param l
   * @return
   */
  public static Mgram createMgram(InputStream is,
      ISecureInputStream sis,
      IMessageProtection mp,
      ClientSecurityContext csc,
      IMgramStatusListener l,
      StreamUtilCounter sc,
      boolean tteTTLConvert) throws IOException, EMgramVersionMismatch, EMgramFormatError {
    return Mgram.createMgram((byte) -1, is, sis, mp, csc, l, sc, tteTTLConvert);
  }

  public final static Mgram createMgramNonSecure(InputStream is,
      IMgramStatusListener l,
      StreamUtilCounter sc,
      boolean tteTTLConvert) throws IOException, EMgramVersionMismatch, EMgramFormatError {
    return Mgram.createMgramNonSecure((byte) -1, is, l, sc, tteTTLConvert);
  }
  /**
   * @param version of the static header to create, or -1 to read it from the stream
   * @param is
   * @param sis
   * @param mp
   * @param l
   * @return
   */
  public static Mgram createMgram(byte version, InputStream is,
      ISecureInputStream sis,
      IMessageProtection mp,
      ClientSecurityContext csc,
      IMgramStatusListener l,
      StreamUtilCounter sc,
      boolean tteTTLConvert) throws IOException, EMgramVersionMismatch, EMgramFormatError {
    Mgram mgram = new Mgram(false);
    mgram.setStatusListener(l);
    mgram.initMgramFromStream(version, is, sis, mp, csc, tteTTLConvert, sc);
    return mgram;
  }

  public static Mgram createMgramNonSecure(byte version, InputStream is,
      IMgramStatusListener l,
      StreamUtilCounter sc,
      boolean tteTTLConvert) throws IOException, EMgramVersionMismatch, EMgramFormatError {
    Mgram mgram = new Mgram(false);
    mgram.setStatusListener(l);
    mgram.initMgramFromStream(version, is, null, null, null, tteTTLConvert, sc);
    return mgram;
  }

  public void dump() {
    PrintStream log = SessionConfig.getLog();

    try {
      synchronized (log) {
        log.println("==========");
        log.println("Mgram Dump");
        log.println("==========");
        StaticHeader.dump(m_staticHeader);
        if (getType() != 4) {
          this.createDynamicHeader();
          m_dynamicHeader.dump();
          this.createPayload();
          m_payload.dump();
          if (m_isTTE_TTL) {
            log.println("TTE value is TTL");
          } else {
            log.println("TTE value is TTE");
          }
        }
        log.println("==========");
      }
    } catch (Throwable e) {
      log.println("Error dumping mgram: " + e.toString());
    }
  }

  public synchronized ObjectInput getPayloadInputStreamHandle() {
    this.createPayload();
    return m_payload.getPayloadInputStreamHandle();
  }

  public synchronized ObjectOutput getPayloadOutputStreamHandle() {
    this.createPayload();
    return m_payload.getPayloadOutputStreamHandle();
  }

  public final synchronized IOperationHandle getOperationHandle() {
    checkSupportsSubMgrams();
    this.createPayload();
    return m_payload.getOperationHandle();
  }

  // returns the batching handle
  public final synchronized IBatchHandle getBatchHandle() {
    this.createPayload();
    return m_payload.getBatchHandle();
  }

  /**
   * getOperationHandle is valid only for types 25 and 27; any other type is an assertion failure.
   */
  void checkSupportsSubMgrams() {
    if ((getType() != 25) && (getType() != 27)) {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
  }

  /*****************************************************************
   *                      IJMSClientHandle
   *****************************************************************/

  /**
   *
   * @return
   */
  public IJMSClientHandle getJMSClientHandle() {
    return this;
  }

  public ISaverOpHandle getSaverOpHandle() {
    this.createPayload();
    return m_payload.getSaverOpHandle();
  }

  public boolean isJMSAsynchronous() {
    return m_isJMSAsynchronous;
  }

  public void setJMSAsynchronous(boolean value) {
    m_isJMSAsynchronous = value;
  }

  public void setPerMsgEncrypted(boolean value) {
    m_isPerMsgEncrypted = value;
  }

  public boolean isPerMsgEncrypted() {
    return m_isPerMsgEncrypted;
  }

  public void setConnection(Connection c) {
    m_zConnection = c;
  }

  public Connection getConnection() {
    return m_zConnection;
  }

  /**
   * add a subject filter for a specifc destination
   *
   * @param id the id of the destination
   * @param filter the subject filter just created
   */
  public void addSubjectFilter(long id, ISubjectFilter filter) {
    if (m_subjectFilters == null) {
      m_subjectFilters = new LongHashTable();
    }
    m_subjectFilters.put(id, filter);
  }

  /**
   * get the ISubjectFilter for the specified destination id
   * @param id the id of the destination
   * @return the subject filter for the destination or null if none was set
   */
  public ISubjectFilter getSubjectFilter(long id) {
    ISubjectFilter result = null;
    if (m_subjectFilters != null) {
      result = (ISubjectFilter) m_subjectFilters.get(id);
    }
    return result;
  }

  /**
   * get the subject filters for this mgram
   *
   * @return the list of filters or null if none are set
   */
  public LongHashTable getSubjectFilters() {
    return m_subjectFilters;
  }

  /**
   * set the subject filters for this mgram
   *
   * @param table the list of filters to set along with this mgram
   */
  public void setSubjectFilters(LongHashTable table) {
    m_subjectFilters = table;
  }

  /**
   * Assigns values to the subject attribute trackingNumbers.
   */
  public void assignSubjectTrackingNumbers(long trk) {
    ISubject subject = this.getSubject();
    subject = subject.assignTrackingNumbers(trk, (byte) 3);

    this.setSubject(subject, getSubjectFormat());
  }

  public boolean hasStreamVersion() {
    return StaticHeader.hasStreamVersion(m_staticHeader);
  }

  public byte getStreamVersion() {
    return StaticHeader.getStreamVersion(m_staticHeader);
  }

  public byte getStreamFlags() {
    return StaticHeader.getStreamFlags(m_staticHeader);
  }

  public void setStreamVersion(byte vers) {
    StaticHeader.setStreamVersion(vers, m_staticHeader);
  }

  public void setStreamFlags(byte flags) {
    StaticHeader.setStreamFlags(flags, m_staticHeader);
  }

  public void setCompressionEnabled(boolean b) {
    StaticHeader.setCompressionEnabled(b, m_staticHeader);
  }

  public boolean isCompressionEnabled() {
    return StaticHeader.isCompressionEnabled(m_staticHeader);
  }

  public byte getCompressionId() {
    return StaticHeader.getCompressionId(m_staticHeader);
  }

  public void setCompressionId(byte id) {
    StaticHeader.setCompressionId(id, m_staticHeader);
  }

  public void setNoOutqueueExpire(boolean value) {
    m_noOutqueueExpire = value;
  }

  public boolean getNoOutqueueExpire() {
    return m_noOutqueueExpire;
  }

  public RejectionTracker getRejectionTracker() {
    return m_rejectionTracker;
  }

  public final void setRejectionTracker(RejectionTracker tracker) {
    m_rejectionTracker = tracker;
  }
  
  public void setGroupSubscriptionCC(long id) {
    m_groupccid = id;
  }

  public long getGroupSubscriptionCC() {
    return m_groupccid;
  }
  
  /**
   * PTP enqueue timestamp.
   */
  public long getPtpEnqueueTime() {
    return m_ptpEnqTm;
  }

  /**
   * PTP enqueue timestamp.
   */
  public void setPtpEnqueueTime(long tm) {
    m_ptpEnqTm = tm;
  }

  /**
   * Reenqueue count, by default set to 0.
   */
  public byte getReenqueueCount() {
    return m_reenqueues;
  }

  /**
   * Set reenqueue count
   */
  public void setReenqueueCount(byte reenqueues) {
    m_reenqueues = reenqueues;
  }
  
  /**
   * Set cancellation flag.
   */
  public void setDeliveryCancelled() {
    m_deliveryCancelled = true;
  }

  /**
   * Is delivery considered cancelled?
   */
  public boolean isDeliveryCancelled() {
    return m_deliveryCancelled;
  }
}
