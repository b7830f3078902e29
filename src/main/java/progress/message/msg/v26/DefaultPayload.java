package progress.message.msg.v26;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IDefaultPayloadHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.IRoutingHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.CryptoInfo;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * The payload of data mgrams and of every type without a payload class of its own: a prebody of
 * header fields, the subject, the sideband data (JMS headers and properties) and the body. Operation
 * (25) and batch (27) mgrams also carry an operation type and a list of mgrams, which are written
 * after the mgram by its converter.
 *
 * <pre>
 * prebody:
 *   short   flags (the F_ constants)
 *   16      message id, when the static header has an ID
 *   6       guaranteed tracking number, when guaranteed
 *   int     transaction id, when the mgram has a txn
 *   int     operation type, for types 25 and 27
 *   byte    reply priority, byte reply format, subject: the reply subject, for a request
 *   UTF     routing, when F_ROUTING
 *   int     count, then UTF each: the nodes passed, when F_PATH
 * subject   (its own serialized form), when F_SUBJECT
 * sideband  (its own serialized form), when F_SIDEBAND
 * body      the rest of the message length
 * pad       for a secure mgram, the pad the dynamic header gives
 * </pre>
 *
 * A body encrypted with the message key (F_ENCRYPTED) is carried as it is; prebody, subject and
 * sideband stay in the clear so that the broker can route the message.
 */
public class DefaultPayload extends Payload implements IDefaultPayloadHandle, IOperationHandle, IRoutingHandle {
  /**
   * Flags travel as a short, so only the low 16 bits exist on the wire. Bits that only record
   * which parts are present are recomputed by currentFlags when written.
   */
  static final int F_SUBJECT = 0x0001;
  static final int F_BODY = 0x0002;
  static final int F_SIDEBAND = 0x0004;
  static final int F_ROUTING = 0x0008;
  static final int F_GSA = 0x0010;
  static final int F_NP_REPLICATED = 0x0020;
  static final int F_UNDELIVERED = 0x0040;
  static final int F_ENCRYPTED = 0x0080;
  static final int F_PATH = 0x0100;

  /** separates the nodes of a multi-hop routing */
  static final String ROUTING_SEPARATOR = ",";

  private static final byte[] EMPTY = new byte[0];

  private int m_flags;
  private byte[] m_id;
  /**
   * -1 means no tracking number was set or read; setPayloadProperties restores it when the
   * property is absent.
   */
  private long m_tracking = -1;
  private int m_txnId;
  private int m_operationType;
  private int m_replyPriority;
  private int m_replyFormat = 5;
  private ISubject m_replySubject;
  private String m_routing;
  private Vector m_path;

  private ISubject m_subject;
  private ISidebandData m_sidebandData;
  /** the sideband as it was received (kept for MACs); null once the sideband changed */
  private byte[] m_sidebandBuffer;
  private byte[] m_body;
  private byte[] m_padBuffer;

  private LinkedList m_mgramList;

  /** the prebody bytes, valid while m_preBodyDirty is false */
  private byte[] m_preBody;
  private boolean m_preBodyDirty = true;
  private boolean m_dirty = true;

  // set by protectedClone: the arrays are shared and must be copied before a change
  private boolean m_bodyProtected;
  private boolean m_sidebandProtected;

  public DefaultPayload(Mgram m) {
    super(m);
  }

  public DefaultPayload(DefaultPayload dp, Mgram m) {
    super(dp, m);
    copyFields(dp, this);
  }

  /**
   * Copies references only. Each clone method then replaces the arrays and collections it must not
   * share.
   */
  private static void copyFields(DefaultPayload from, DefaultPayload to) {
    to.m_flags = from.m_flags;
    to.m_id = from.m_id;
    to.m_tracking = from.m_tracking;
    to.m_txnId = from.m_txnId;
    to.m_operationType = from.m_operationType;
    to.m_replyPriority = from.m_replyPriority;
    to.m_replyFormat = from.m_replyFormat;
    to.m_replySubject = from.m_replySubject;
    to.m_routing = from.m_routing;
    to.m_path = from.m_path;
    to.m_subject = from.m_subject;
    to.m_sidebandData = from.m_sidebandData;
    to.m_sidebandBuffer = from.m_sidebandBuffer;
    to.m_body = from.m_body;
    to.m_padBuffer = from.m_padBuffer;
    to.m_mgramList = from.m_mgramList;
    to.m_preBody = from.m_preBody;
    to.m_preBodyDirty = from.m_preBodyDirty;
    to.m_dirty = from.m_dirty;
  }

  // ------------------------------------------------------------------ copies

  public Object clone(Mgram m) throws CloneNotSupportedException {
    DefaultPayload dp = (DefaultPayload) super.clone(m);
    cloneInternalData(dp);
    return dp;
  }

  public Object shallowClone(Mgram m) throws CloneNotSupportedException {
    DefaultPayload dp = (DefaultPayload) super.clone(m);
    shallowCloneInternalData(dp);
    return dp;
  }

  /**
   * This payload is marked as sharing first, so it too copies its body and sideband before its
   * next change, and never alters arrays the clone still uses.
   */
  public Object protectedClone(Mgram m) throws CloneNotSupportedException {
    protectAll();
    DefaultPayload dp = (DefaultPayload) super.clone(m);
    protectedCloneInternalData(dp);
    return dp;
  }

  /** Gives target deep copies of this payload's data. */
  protected void cloneInternalData(DefaultPayload target) {
    copyFields(this, target);
    target.m_body = (m_body == null) ? null : m_body.clone();
    target.m_padBuffer = (m_padBuffer == null) ? null : m_padBuffer.clone();
    target.m_sidebandBuffer = (m_sidebandBuffer == null) ? null : m_sidebandBuffer.clone();
    target.m_sidebandData = (m_sidebandData == null) ? null : (ISidebandData) m_sidebandData.clone();
    target.m_preBody = (m_preBody == null) ? null : m_preBody.clone();
    target.m_path = (m_path == null) ? null : (Vector) m_path.clone();
    target.m_mgramList = (m_mgramList == null) ? null : (LinkedList) m_mgramList.clone();
    // A deep copy owns all its arrays, so it need not copy again before a change.
    target.m_bodyProtected = false;
    target.m_sidebandProtected = false;
  }

  /** Gives target this payload's data, sharing the body and a shallow copy of the sideband. */
  protected void shallowCloneInternalData(DefaultPayload target) {
    copyFields(this, target);
    target.m_sidebandData = (m_sidebandData == null) ? null : (ISidebandData) m_sidebandData.shallowClone();
    target.m_path = (m_path == null) ? null : (Vector) m_path.clone();
    target.m_mgramList = (m_mgramList == null) ? null : (LinkedList) m_mgramList.clone();
    // The source is marked as well, because it now shares its body array with the target. The
    // target got its own shallow sideband copy.
    m_bodyProtected = true;
    target.m_bodyProtected = true;
    target.m_sidebandProtected = true;
  }

  /** Gives target this payload's data, shared; both copy before a change (see protectAll). */
  protected void protectedCloneInternalData(DefaultPayload target) {
    copyFields(this, target);
    target.m_path = (m_path == null) ? null : (Vector) m_path.clone();
    target.m_mgramList = (m_mgramList == null) ? null : (LinkedList) m_mgramList.clone();
    target.m_bodyProtected = true;
    target.m_sidebandProtected = true;
  }

  /** Marks the body and sideband of this payload as shared. */
  protected void protectAll() {
    m_bodyProtected = true;
    m_sidebandProtected = true;
  }

  void protect() {
    protectAll();
  }

  /**
   * Copy-on-write: the body and pad are copied once, then the mark is cleared, so later changes
   * stay private to this payload.
   */
  private void unprotectBody() {
    if (m_bodyProtected) {
      if (m_body != null) {
        m_body = m_body.clone();
      }
      if (m_padBuffer != null) {
        m_padBuffer = m_padBuffer.clone();
      }
      m_bodyProtected = false;
    }
  }

  private void unprotectSideband() {
    if (m_sidebandProtected) {
      if (m_sidebandData != null) {
        m_sidebandData = (ISidebandData) m_sidebandData.clone();
      }
      m_sidebandProtected = false;
    }
  }

  /** Marks the serialized form stale. */
  protected void changed() {
    // Any field change also makes the prebody stale, so the next sync rebuilds it from the fields.
    m_dirty = true;
    m_preBodyDirty = true;
    if (m_mgram != null) {
      m_mgram.resetCachedPayloadMemLen();
    }
  }

  private boolean flag(int f) {
    return (m_flags & f) != 0;
  }

  private void setFlag(int f, boolean value) {
    if (value) {
      m_flags |= f;
    } else {
      m_flags &= ~f;
    }
  }

  // ------------------------------------------------------------------ reading

  protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc) throws IOException, EMgramFormatError {
    // start lets a caller's counter already hold the header bytes; only the bytes of this payload
    // are measured against the message length.
    StreamUtilCounter c = (sc != null) ? sc : new StreamUtilCounter();
    int start = c.getCounter();
    readPreBody(is, c);
    // The prebody bytes are not kept from the stream; the next sync rebuilds them from the fields
    // just read.
    m_preBodyDirty = true;
    if (flag(F_SUBJECT)) {
      m_subject = readSubject(is, c);
    }
    if (flag(F_SIDEBAND)) {
      SidebandData sd = new SidebandData();
      c.incrementCounter(sd.readFromStream(is));
      m_sidebandData = sd;
      m_sidebandBuffer = sd.getNewByteArray();
    }
    // The body is what the message length leaves after prebody, subject and sideband. For example,
    // a length of 100 with 30 bytes read gives a 70-byte body. A negative rest means the declared
    // length is shorter than the parts already read.
    int left = m_mgram.getMessageLength() - (c.getCounter() - start);
    if (left < 0) {
      throw new EMgramFormatError("Invalid message length: " + m_mgram.getMessageLength());
    }
    // With F_BODY set, an empty body is kept as an empty array, so hasBody stays true. With
    // neither rest nor F_BODY, the body stays null.
    if (left > 0 || flag(F_BODY)) {
      m_body = new byte[left];
      c.readBytes(is, m_body, 0, left);
      setFlag(F_BODY, true);
    }
    // The pad lies outside the message length and the counter. It is always read to consume the
    // stream, but kept only for an encrypted body.
    if (m_mgram.isSecure()) {
      int pad = m_mgram.getMessagePad();
      if (pad > 0) {
        byte[] padBuffer = new byte[pad];
        StreamUtil.readBytes(is, padBuffer, 0, pad);
        m_padBuffer = flag(F_ENCRYPTED) ? padBuffer : null;
      }
    }
    m_dirty = false;
    m_mgram.setStatus(Mgram.PAYLOAD_INITIALIZED);
  }

  /**
   * The field order must match writePreBody exactly; each field depends on the same mgram
   * attributes on both sides.
   */
  private void readPreBody(InputStream is, StreamUtilCounter c) throws IOException, EMgramFormatError {
    // The mask keeps a set high bit of the short from sign-extending into the int flags.
    m_flags = c.readShort(is) & 0xffff;
    if (m_mgram.hasID()) {
      m_id = new byte[16];
      c.readBytes(is, m_id, 0, 16);
    }
    if (m_mgram.isGuarenteedInternal()) {
      m_tracking = c.read6ByteLong(is);
    }
    if (m_mgram.hasTxn()) {
      m_txnId = c.readInt(is);
    }
    if (hasOperation()) {
      m_operationType = c.readInt(is);
    }
    if (m_mgram.getRequestReplyFieldType() == Mgram.RRS_REQUEST) {
      m_replyPriority = c.readByte(is);
      m_replyFormat = c.readByte(is);
      m_replySubject = readSubject(is, c);
    }
    if (flag(F_ROUTING)) {
      m_routing = readUTF(is, c);
    }
    if (flag(F_PATH)) {
      int n = c.readInt(is);
      m_path = new Vector(n);
      for (int i = 0; i < n; i++) {
        m_path.addElement(readUTF(is, c));
      }
    }
  }

  private static String readUTF(InputStream is, StreamUtilCounter c) throws IOException {
    return StringUtil.UTFToString(readUTFBytes(is, c), 0);
  }

  private static byte[] readUTFBytes(InputStream is, StreamUtilCounter c) throws IOException {
    byte[] utf = StreamUtil.readUTFString(is);
    c.incrementCounter(utf.length);
    return utf;
  }

  private static ISubject readSubject(InputStream is, StreamUtilCounter c) throws IOException {
    ISubject s = Subject.createFromStream(is);
    // The subject is read past the counter, so the counter is advanced by its serialized length.
    c.incrementCounter(s.getSerializedLength());
    return s;
  }

  private boolean hasOperation() {
    byte type = m_mgram.getType();
    return type == 25 || type == 27;
  }

  // ------------------------------------------------------------------ writing

  protected boolean isDirty() {
    return m_dirty || m_preBodyDirty;
  }

  protected void syncPayload() {
    syncBaseForm();
  }

  /** The prebody and sideband forms, brought up to date with the fields. */
  protected void syncBaseForm() {
    if (m_sidebandData != null && !flag(F_ENCRYPTED)) {
      m_sidebandData.sync();
    }
    if (m_preBodyDirty) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(32);
      try {
        writePreBody(bos);
      } catch (IOException e) {
        // not thrown by a byte array stream
      }
      m_preBody = bos.toByteArray();
      m_preBodyDirty = false;
    }
    m_dirty = false;
  }

  private int currentFlags() {
    // Only GSA, NP-replicated, undelivered and encrypted are kept from m_flags. The other bits
    // follow from which fields are present, so setting them by hand has no effect on what is
    // written.
    int f = m_flags & (F_GSA | F_NP_REPLICATED | F_UNDELIVERED | F_ENCRYPTED);
    if (m_subject != null) f |= F_SUBJECT;
    if (m_body != null) f |= F_BODY;
    if (m_sidebandData != null) f |= F_SIDEBAND;
    if (m_routing != null) f |= F_ROUTING;
    if (m_path != null && !m_path.isEmpty()) f |= F_PATH;
    return f;
  }

  private void writePreBody(OutputStream os) throws IOException {
    // Flags are recomputed before they are written, so the bits match the fields written below.
    // The F_PATH test further down relies on this assignment.
    m_flags = currentFlags();
    StreamUtil.writeShort(m_flags, os);
    if (m_mgram.hasID()) {
      // A missing id is written as 16 zero bytes, keeping the fixed size the reader expects
      // whenever the mgram has an ID.
      os.write(m_id == null ? new byte[16] : m_id, 0, 16);
    }
    if (m_mgram.isGuarenteedInternal()) {
      StreamUtil.write6ByteLong(m_tracking, os);
    }
    if (m_mgram.hasTxn()) {
      StreamUtil.writeInt(m_txnId, os);
    }
    if (hasOperation()) {
      StreamUtil.writeInt(m_operationType, os);
    }
    if (m_mgram.getRequestReplyFieldType() == Mgram.RRS_REQUEST) {
      StreamUtil.writeByte(m_replyPriority, os);
      StreamUtil.writeByte(m_replyFormat, os);
      // A request always carries a reply subject on the wire; an empty one stands in when none was
      // set.
      ISubject reply = (m_replySubject != null) ? m_replySubject : new Subject("");
      reply.writeToStream(os);
    }
    if (m_routing != null) {
      StreamUtil.writeUTF(m_routing, os);
    }
    if (flag(F_PATH)) {
      StreamUtil.writeInt(m_path.size(), os);
      for (int i = 0; i < m_path.size(); i++) {
        StreamUtil.writeUTF((String) m_path.elementAt(i), os);
      }
    }
  }

  public void writeToStream(OutputStream os) throws IOException {
    writeToStream(os, null);
  }

  protected void writeToStream(OutputStream os, StreamUtilCounter sc) throws IOException {
    // The sync makes m_preBody current. The pad is written only for a secure mgram, matching the
    // reader.
    sync();
    os.write(m_preBody);
    if (m_subject != null) {
      m_subject.writeToStream(os);
    }
    if (m_sidebandData != null) {
      m_sidebandData.writeToStream(os);
    }
    if (m_body != null) {
      os.write(m_body);
    }
    if (m_padBuffer != null && m_mgram.isSecure()) {
      os.write(m_padBuffer);
    }
  }

  protected byte[] toByteArray() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(length());
    try {
      writeToStream(bos);
    } catch (IOException e) {
      // not thrown by a byte array stream
    }
    return bos.toByteArray();
  }

  /** The bytes written, not counting the pad of an encrypted body. */
  public int length() {
    sync();
    return m_preBody.length
        + (m_subject == null ? 0 : m_subject.getSerializedLength())
        + (m_sidebandData == null ? 0 : m_sidebandData.getSerializedLength())
        + (m_body == null ? 0 : m_body.length);
  }

  protected int memoryLength() {
    return 64 + length() + (m_padBuffer == null ? 0 : m_padBuffer.length);
  }

  protected void dump() {
    SessionConfig.logln("payload: flags=" + Integer.toHexString(currentFlags())
        + " subject=" + (m_subject == null ? "none" : m_subject.getSubjectString())
        + " tracking=" + m_tracking + " txn=" + m_txnId
        + " body=" + (m_body == null ? "none" : m_body.length + " bytes")
        + (m_routing == null ? "" : " routing=" + m_routing));
  }

  // ------------------------------------------------------------------ raw parts (serialize)

  int getPreBodyLength() {
    sync();
    return m_preBody.length;
  }

  byte[] getRawPreBody() {
    sync();
    return m_preBody;
  }

  /**
   * This does not mark the prebody clean. unsetDirtyFlagInPrebody must follow, or the next sync
   * replaces these bytes.
   */
  void setPreBodyBuffer(byte[] b) {
    m_preBody = b;
  }

  /** After the fields were set from a serialized mgram, its prebody bytes are kept as they are. */
  void unsetDirtyFlagInPrebody() {
    m_preBodyDirty = false;
    m_dirty = false;
  }

  byte[] getRawSidebandBuffer() {
    // Built from the sideband data on demand and cached. getSidebandData and setSidebandData drop
    // the cache.
    if (m_sidebandBuffer == null && m_sidebandData != null) {
      m_sidebandBuffer = m_sidebandData.getNewByteArray();
    }
    return m_sidebandBuffer;
  }

  void setSidebandBuffer(byte[] b) {
    m_sidebandBuffer = b;
  }

  byte[] getPadBuffer() {
    return m_padBuffer;
  }

  void setPadBuffer(byte[] b) {
    m_padBuffer = b;
  }

  void setEncrypted() {
    setFlag(F_ENCRYPTED, true);
  }

  public boolean isEncrypted() {
    return flag(F_ENCRYPTED);
  }

  /**
   * This uses its own bit order (routing 1, GSA 2, NP-replicated 4, undelivered 8), not the F_
   * values.
   */
  int getBitField1() {
    return (m_routing != null ? 1 : 0) | (flag(F_GSA) ? 2 : 0) | (flag(F_NP_REPLICATED) ? 4 : 0)
        | (flag(F_UNDELIVERED) ? 8 : 0);
  }

  // ------------------------------------------------------------------ fields

  public long getGuarenteedTrackingNum() {
    return m_tracking;
  }

  public void setGuarenteed(long tracking) {
    m_tracking = tracking;
    changed();
  }

  public int getTxnId() {
    return m_txnId;
  }

  public void setTxn(int tid) {
    m_txnId = tid;
    changed();
  }

  void removeTxn() {
    m_txnId = 0;
    changed();
  }

  public boolean isPubSub() {
    return m_mgram.getType() == 2;
  }

  public boolean isPTP() {
    return m_mgram.getType() == 12;
  }

  boolean supportsOperationHandle() {
    return m_mgram.getType() == 25;
  }

  public ISubject getSubject() {
    return m_subject;
  }

  void setSubject(ISubject subject, boolean formatChanged) {
    m_subject = subject;
    changed();
  }

  boolean canHaveReplyTracking() {
    return m_subject != null;
  }

  /**
   * Makes this a request whose reply goes to replyTo; the tracking number of the request travels
   * on both the subject and the reply subject.
   */
  void setRequest(int tracking, String replyTo) {
    if (m_subject != null) {
      m_subject = m_subject.assignTrackingNumbers(tracking, ISubject.TRACKING_INT);
    }
    m_replySubject = new Subject(replyTo == null ? "" : replyTo).assignTrackingNumbers(tracking, ISubject.TRACKING_INT);
    changed();
  }

  ISubject getReplySubject() {
    return m_replySubject;
  }

  int getReplyFormat() {
    return m_replyFormat;
  }

  void setReplyFormat(int format) {
    m_replyFormat = format;
    changed();
  }

  int getReplyPriority() {
    return m_replyPriority;
  }

  void setReplyPriority(int priority) {
    m_replyPriority = priority;
    changed();
  }

  byte[] getID() {
    return m_id;
  }

  void setID(byte[] id) {
    // Always 16 bytes: a shorter id is padded with zeros, a longer one is cut to 16.
    m_id = new byte[16];
    System.arraycopy(id, 0, m_id, 0, Math.min(16, id.length));
    changed();
  }

  void clearID() {
    m_id = null;
    changed();
  }

  boolean isNonPersistentReplicated() {
    return flag(F_NP_REPLICATED);
  }

  void setNonPersistentReplicated(boolean value) {
    setFlag(F_NP_REPLICATED, value);
    changed();
  }

  boolean hasUndeliveredDestination() {
    return flag(F_UNDELIVERED);
  }

  void setUndeliveredDestination(boolean value) {
    setFlag(F_UNDELIVERED, value);
    changed();
  }

  // body

  boolean hasBody() {
    return m_body != null;
  }

  /** Takes the first length bytes of body as the body (a null body removes it). */
  void setBody(byte[] body, int length) {
    // A fresh body is not shared, so the protection mark is cleared. An array of exactly the right
    // length is taken without copying, so the caller must not change it afterwards. A negative
    // length gives an empty body.
    m_bodyProtected = false;
    if (body == null) {
      m_body = null;
    } else if (body.length == length) {
      m_body = body;
    } else {
      m_body = new byte[Math.max(length, 0)];
      System.arraycopy(body, 0, m_body, 0, m_body.length);
    }
    changed();
  }

  int getBodyLength() {
    return m_body == null ? 0 : m_body.length;
  }

  /** The body, exactly as long as it is; empty when there is none. */
  byte[] getRawBodyBuffer() {
    return m_body == null ? EMPTY : m_body;
  }

  /** A reader of the body from its start. */
  public ObjectInput getPayloadInputStreamHandle() {
    return new DefaultPayloadInputWrapper(this);
  }

  /** A writer that replaces the body with what is written to it. */
  public ObjectOutput getPayloadOutputStreamHandle() {
    unprotectBody();
    return new DefaultPayloadOutputWrapper(this);
  }

  // sideband

  ISidebandData getSidebandData() {
    // The caller may change the returned data, so it is unshared first. The buffer as received is
    // dropped, so a MAC then covers the data's new form.
    unprotectSideband();
    m_sidebandBuffer = null;
    m_dirty = true;
    return m_sidebandData;
  }

  ISidebandData getSidebandDataReadOnly() {
    return m_sidebandData;
  }

  boolean hasSidebandData() {
    return m_sidebandData != null;
  }

  void setSidebandData(ISidebandData sd) {
    m_sidebandData = sd;
    m_sidebandBuffer = null;
    m_sidebandProtected = false;
    changed();
  }

  void createSidebandDataIfNeeded() {
    if (m_sidebandData == null) {
      setSidebandData(new SidebandData());
    }
  }

  // ------------------------------------------------------------------ routing

  public IRoutingHandle getRoutingHandle() {
    return this;
  }

  public boolean supportsRouting() {
    return true;
  }

  public String getRouting() {
    if (m_routing == null) {
      return null;
    }
    // The first hop: for "a,b,c" this is "a".
    int i = m_routing.indexOf(ROUTING_SEPARATOR);
    return (i < 0) ? m_routing : m_routing.substring(0, i);
  }

  public void setRouting(String routing) {
    // An empty routing is stored as null, so F_ROUTING is not written.
    m_routing = (routing == null || routing.length() == 0) ? null : routing;
    // a new routing starts a new path (a queue copy of a GS publication gets its path again)
    m_path = null;
    changed();
  }

  public Vector getAllRouting() {
    Vector v = new Vector();
    if (m_routing != null) {
      StringTokenizer st = new StringTokenizer(m_routing, ROUTING_SEPARATOR);
      while (st.hasMoreTokens()) {
        v.addElement(st.nextToken());
      }
    }
    return v;
  }

  public String getAllRoutingString() {
    return m_routing;
  }

  public boolean isMultiHopRouting() {
    return m_routing != null && m_routing.indexOf(ROUTING_SEPARATOR) >= 0;
  }

  public void removeNextRouting(String localNodeName) {
    // The first hop is dropped only when it names the local node and more hops remain: "a,b" at
    // node a becomes "b". setRouting also clears the path.
    if (isMultiHopRouting() && getRouting().equals(localNodeName)) {
      setRouting(m_routing.substring(m_routing.indexOf(ROUTING_SEPARATOR) + 1));
    }
  }

  public void addNodeToPath(String node) {
    if (m_path == null) {
      m_path = new Vector(2);
    }
    m_path.addElement(node);
    // the node added last is the one the message is routed to (a GS publication's target node)
    m_routing = node;
    changed();
  }

  public boolean isNodeInPath(String node) {
    return m_path != null && m_path.contains(node);
  }

  public boolean isGSAPublication() {
    return flag(F_GSA);
  }

  public void setGSAPublication(boolean value) {
    setFlag(F_GSA, value);
    changed();
  }

  // ------------------------------------------------------------------ operations

  public IOperationHandle getOperationHandle() {
    return this;
  }

  public int getOperationType() {
    return m_operationType;
  }

  public void setOperationType(int operationType) {
    m_operationType = operationType;
    changed();
  }

  /** The mgrams of an operation or batch, or null when there are none. */
  protected LinkedList getMgramListInternal() {
    return m_mgramList;
  }

  public LinkedList getMgramList() {
    if (m_mgramList == null) {
      m_mgramList = new LinkedList();
    }
    return m_mgramList;
  }

  public void addMgram(IMgram m) {
    // the list is made here, not through getMgramList, which a batch overrides to give null
    // while it is empty
    if (m_mgramList == null) {
      m_mgramList = new LinkedList();
    }
    m_mgramList.add(m);
    // The list is written by the converter, not in the prebody, so only the cached memory length
    // is reset.
    if (m_mgram != null) {
      m_mgram.resetCachedPayloadMemLen();
    }
  }

  public boolean contains(Object o) {
    if (m_mgramList == null) {
      return false;
    }
    Iterator i = m_mgramList.iterator();
    while (i.hasNext()) {
      IMgram m = (IMgram) i.next();
      // Compares by identity and searches nested mgrams recursively.
      if (m == o || m.contains(o)) {
        return true;
      }
    }
    return false;
  }

  public int getMgramListMemoryLength() {
    int result = 0;
    if (m_mgramList != null) {
      Iterator i = m_mgramList.iterator();
      while (i.hasNext()) {
        result += ((IMgram) i.next()).memoryLength();
      }
    }
    return result;
  }

  /** The count (an int) and the mgrams, as a converter writes them after the mgram. */
  public int getMgramListNetworkLength() {
    // 4 is the int count, so an empty or missing list still takes 4 bytes.
    int result = 4;
    if (m_mgramList != null) {
      Iterator i = m_mgramList.iterator();
      while (i.hasNext()) {
        result += ((IMgram) i.next()).networkLength();
      }
    }
    return result;
  }

  public int getMgramListSerializedLength() {
    int result = 4;
    if (m_mgramList != null) {
      Iterator i = m_mgramList.iterator();
      while (i.hasNext()) {
        result += ((IMgram) i.next()).serializedLength();
      }
    }
    return result;
  }

  public void macMgramListMessagesWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException {
    if (m_mgramList != null) {
      Iterator i = m_mgramList.iterator();
      while (i.hasNext()) {
        ((IMgram) i.next()).getBrokerHandle().macMessageWithMessageKey(mp);
      }
    }
  }

  public void macMgramListHeadersWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException {
    if (m_mgramList != null) {
      Iterator i = m_mgramList.iterator();
      while (i.hasNext()) {
        ((IMgram) i.next()).getBrokerHandle().macHeaderWithMessageKey(mp);
      }
    }
  }

  // ------------------------------------------------------------------ security

  /** The pieces a MAC covers: prebody, subject, sideband as received, and body. */
  CryptoInfoLinkedList createMacInfoLinkedList() throws ESecurityGeneralException {
    // The sync makes the prebody match the fields. The sideband is taken as received when that
    // buffer is still held.
    sync();
    CryptoInfoLinkedList l = new CryptoInfoLinkedList();
    l.addLast(new CryptoInfo(m_preBody, 0, m_preBody.length));
    if (m_subject != null) {
      byte[] s = m_subject.toByteArray();
      l.addLast(new CryptoInfo(s, 0, s.length));
    }
    byte[] sb = getRawSidebandBuffer();
    if (sb != null) {
      l.addLast(new CryptoInfo(sb, 0, sb.length));
    }
    if (m_body != null) {
      l.addLast(new CryptoInfo(m_body, 0, m_body.length));
    }
    return l;
  }

  /**
   * Encrypts the body of this mgram and of its list with the mgram's message key.
   *
   * @return the pad the cipher added
   */
  public byte[] encryptMessageWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException {
    byte[] pad = encryptPrimaryMgramWithMessageKey(mp);
    if (m_mgramList != null) {
      Iterator i = m_mgramList.iterator();
      while (i.hasNext()) {
        ((IMgram) i.next()).getBrokerHandle().encryptMessageWithMessageKey(mp);
      }
    }
    return pad;
  }

  /** Encrypts the body of this mgram only. */
  protected byte[] encryptPrimaryMgramWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException {
    // An already encrypted body is not encrypted twice; its existing pad is returned.
    if (flag(F_ENCRYPTED)) {
      return m_padBuffer;
    }
    unprotectBody();
    // A missing body is encrypted as an empty array, and that array becomes the body, so the body
    // is present afterwards.
    byte[] body = (m_body == null) ? EMPTY : m_body;
    CryptoInfoLinkedList l = new CryptoInfoLinkedList();
    // the pad fills the last block: the cipher's output is the body (in place) and the pad
    l.addLast(new CryptoInfo(body, 0, body.length, mp.getOutputSize(body.length) - body.length));
    byte[] pad = mp.encrypt(m_mgram.getMessageKey(), l);
    m_body = body;
    m_padBuffer = pad;
    setFlag(F_ENCRYPTED, true);
    changed();
    // A secure mgram's dynamic header must carry the pad length, because the reader reads that
    // many bytes after the body.
    setMessagePad(pad == null ? 0 : pad.length);
    return pad;
  }

  /** Decrypts the body with the mgram's message key. */
  public void decryptMessageWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException {
    if (!flag(F_ENCRYPTED)) {
      return;
    }
    unprotectBody();
    // Body and pad are joined because the cipher's output spans both.
    int padLength = (m_padBuffer == null) ? 0 : m_padBuffer.length;
    byte[] all = new byte[m_body.length + padLength];
    System.arraycopy(m_body, 0, all, 0, m_body.length);
    if (padLength > 0) {
      System.arraycopy(m_padBuffer, 0, all, m_body.length, padLength);
    }
    if (mp.isSonicCipherSuite()) {
      mp.decrypt(m_mgram.getMessageKey(), all, 0, all.length, all, 0);
    } else {
      // a pluggable suite decrypts only through the list form (as it encrypted); the plain text
      // may come back in a new, shorter buffer of the list's entry
      CryptoInfo ci = new CryptoInfo(all, 0, all.length);
      CryptoInfoLinkedList cl = new CryptoInfoLinkedList();
      cl.addLast(ci);
      mp.decrypt(m_mgram.getMessageKey(), cl);
      all = ci.getBuffer();
    }
    // Encryption was in place, so the body held as many bytes as the plain text; the first
    // m_body.length bytes of the output are the plain text.
    int plain = m_body.length;
    m_body = new byte[plain];
    System.arraycopy(all, 0, m_body, 0, plain);
    m_padBuffer = null;
    setFlag(F_ENCRYPTED, false);
    changed();
    setMessagePad(0);
  }

  private void setMessagePad(int pad) {
    if (m_mgram.isSecure()) {
      ((DynamicHeader) m_mgram.getInternalDynamicHeader()).setMessagePad(pad);
    }
  }

  /** Secures this mgram's own header and body the way its security attributes say. */
  public void secureHeader(IMessageProtection mp) throws ESecurityGeneralException {
  }

  // ------------------------------------------------------------------ properties (version conversion)

  public HashMap getPayloadProperties() {
    HashMap p = new HashMap();
    p.put("DP_FLAGS", Integer.valueOf(currentFlags()));
    p.put("DP_TRACKING", Long.valueOf(m_tracking));
    p.put("DP_TXN_ID", Integer.valueOf(m_txnId));
    p.put("DP_OPERATION_TYPE", Integer.valueOf(m_operationType));
    p.put("DP_REPLY_PRIORITY", Integer.valueOf(m_replyPriority));
    p.put("DP_REPLY_FORMAT", Integer.valueOf(m_replyFormat));
    if (m_id != null) p.put("DP_ID", m_id);
    if (m_replySubject != null) p.put("DP_REPLY_SUBJECT", m_replySubject);
    if (m_subject != null) p.put("DP_SUBJECT", m_subject);
    if (m_routing != null) p.put("DP_ROUTING", m_routing);
    if (m_sidebandData != null) p.put("DP_SIDEBAND_DATA", m_sidebandData);
    if (m_body != null) p.put("DP_BODY", m_body);
    if (m_padBuffer != null) p.put("DP_PAD", m_padBuffer);
    return p;
  }

  public void setPayloadProperties(HashMap p) {
    // Only the kept flags are taken; the others follow from the fields set below.
    m_flags = intProperty(p, "DP_FLAGS", 0) & (F_GSA | F_NP_REPLICATED | F_UNDELIVERED | F_ENCRYPTED);
    m_tracking = p.containsKey("DP_TRACKING") ? ((Long) p.get("DP_TRACKING")).longValue() : -1;
    m_txnId = intProperty(p, "DP_TXN_ID", 0);
    m_operationType = intProperty(p, "DP_OPERATION_TYPE", 0);
    m_replyPriority = intProperty(p, "DP_REPLY_PRIORITY", 0);
    m_replyFormat = intProperty(p, "DP_REPLY_FORMAT", 5);
    m_id = (byte[]) p.get("DP_ID");
    m_replySubject = (ISubject) p.get("DP_REPLY_SUBJECT");
    m_subject = (ISubject) p.get("DP_SUBJECT");
    m_routing = (String) p.get("DP_ROUTING");
    // Unlike the other fields, the sideband data is left unchanged when the property is absent.
    if (p.containsKey("DP_SIDEBAND_DATA")) {
      m_sidebandData = (ISidebandData) p.get("DP_SIDEBAND_DATA");
    }
    m_sidebandBuffer = null;
    m_body = (byte[]) p.get("DP_BODY");
    m_padBuffer = (byte[]) p.get("DP_PAD");
    changed();
  }

  private static int intProperty(HashMap p, String key, int dflt) {
    Object o = p.get(key);
    // An absent key gives dflt; a present value must be an Integer.
    return (o == null) ? dflt : ((Integer) o).intValue();
  }
}
