package progress.message.msg.v26;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.HashMap;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IAckHandle;
import progress.message.msg.IAckListHandle;
import progress.message.msg.IBatchHandle;
import progress.message.msg.IConnectionSyncHandle;
import progress.message.msg.IErrorHandle;
import progress.message.msg.IExtendedTXNRequestHandle;
import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.IFlowControlHandle;
import progress.message.msg.IIDRHandle;
import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.IOperationHandle;
import progress.message.msg.IPTPFlowControlHandle;
import progress.message.msg.IQueueFlowControlHandle;
import progress.message.msg.IReplicatedMgramHandle;
import progress.message.msg.IRoutingHandle;
import progress.message.msg.ISaverOpHandle;
import progress.message.msg.IStateEventHandle;
import progress.message.msg.ITXNRequestHandle;
import progress.message.msg.IWindowAckHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.EAssertFailure;
import progress.message.zclient.CryptoInfo;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.prAccessor;

/**
 * The payload of a version 26 mgram: what follows the dynamic header. Each mgram type has its own
 * payload class (MgramCreator.getPayloadObject); the data payload is DefaultPayload.
 *
 * This base holds what every payload has. The operations that only some payloads support throw
 * EAssertFailure here, the way DynamicHeader does; the queries that any mgram may be asked
 * (subject, flags, sideband) answer "none".
 */
public abstract class Payload implements Cloneable, IMgramConverterHandle.IPayload {
  /** the mgram this payload belongs to; null for templates */
  protected Mgram m_mgram;

  protected Payload(Mgram m) {
    m_mgram = m;
  }

  /** A payload for the mgram owner, made from p; subclasses copy their own state. */
  protected Payload(Payload p, Mgram owner) {
    // Only the owner is set; p is not read here, so a subclass must copy its own fields.
    m_mgram = owner;
  }

  static EAssertFailure invalid() {
    // The message comes from the INVALID_OPERATION resource string.
    return new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  // ------------------------------------------------------------------ copies

  /** A deep copy for the mgram m. Payloads with arrays or objects of their own copy them too. */
  public Object clone(Mgram m) throws CloneNotSupportedException {
    // Object.clone copies field by field, so arrays and objects stay shared unless the subclass
    // override replaces them; only the owner is repointed.
    Payload p = (Payload) super.clone();
    p.m_mgram = m;
    return p;
  }

  /** A copy for m that may share the data of this payload. */
  public Object shallowClone(Mgram m) throws CloneNotSupportedException {
    // Here both copy kinds fall back to clone, so a subclass with no override gets the clone
    // result.
    return clone(m);
  }

  /** A copy for m that shares the data of this payload until one of them changes it. */
  public Object protectedClone(Mgram m) throws CloneNotSupportedException {
    return clone(m);
  }

  /** Marks shared data so that a change copies it first. */
  void protect() {
  }

  // ------------------------------------------------------------------ form

  protected abstract boolean isDirty();

  protected abstract void syncPayload();

  /** true while syncPayload runs */
  private boolean m_syncing = false;

  /**
   * Brings the serialized form up to date with the fields. A subclass's syncPayload may end with
   * super.sync() (ConnectionSyncPayload does) to have the form of the class it extends brought up
   * to date: that call runs syncBaseForm, not the subclass's syncPayload again.
   */
  final void sync() {
    // This is the re-entrant call a subclass's syncPayload makes through super.sync(); running
    // syncPayload again here would recurse without end.
    if (m_syncing) {
      syncBaseForm();
      return;
    }
    // A clean payload is left alone. The cached memory length is reset before rewriting because
    // the form's size may change.
    if (isDirty()) {
      if (m_mgram != null) {
        m_mgram.resetCachedPayloadMemLen();
      }
      m_syncing = true;
      try {
        syncPayload();
      } finally {
        m_syncing = false;
      }
    }
  }

  /** The sync of the class a payload kind extends (DefaultPayload's form); none here. */
  protected void syncBaseForm() {
  }

  /**
   * An estimate of the memory held, used for the mgram's cached length; it need not match
   * length().
   */
  protected abstract int memoryLength();

  /** The number of bytes writeToStream writes. */
  public abstract int length();

  protected abstract byte[] toByteArray();

  public abstract void writeToStream(OutputStream os) throws IOException;

  protected abstract void initPayloadFromStream(InputStream is, StreamUtilCounter c) throws IOException, EMgramFormatError;

  void initPayloadFromStream(InputStream is) throws IOException, EMgramFormatError {
    // Without a counter.
    initPayloadFromStream(is, null);
  }

  /** Decodes the fields kept in the body, after the properties of an older version were set. */
  public void initRemainingPayload() throws IOException {
  }

  /** Data written in the clear ahead of a payload that is encrypted (a batch's flags). */
  public void writePreSecureData(OutputStream os) throws IOException {
  }

  public void readPreSecureData(InputStream is) throws IOException {
  }

  protected abstract void dump();

  /**
   * Nothing to release here; payloads holding spare buffers override this.
   */
  void saveMemory() {
  }

  public HashMap getPayloadProperties() {
    throw invalid();
  }

  public void setPayloadProperties(HashMap properties) {
    throw invalid();
  }

  // ------------------------------------------------------------------ security

  public boolean isEncrypted() {
    return false;
  }

  /** The pieces a MAC of this payload covers. */
  CryptoInfoLinkedList createMacInfoLinkedList() throws ESecurityGeneralException {
    // One piece covering the whole toByteArray form; a payload that must leave bytes out of the
    // MAC overrides this.
    CryptoInfoLinkedList l = new CryptoInfoLinkedList();
    byte[] b = toByteArray();
    l.addLast(new CryptoInfo(b, 0, b.length));
    return l;
  }

  public byte[] encryptMessageWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException {
    throw invalid();
  }

  public void decryptMessageWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException {
    throw invalid();
  }

  byte[] getPadBuffer() {
    // null means no pad buffer.
    return null;
  }

  // ------------------------------------------------------------------ common fields

  public long getGuarenteedTrackingNum() {
    throw invalid();
  }

  public void setGuarenteed(long tracking) {
    throw invalid();
  }

  public int getTxnId() {
    throw invalid();
  }

  public void setTxn(int tid) {
    throw invalid();
  }

  void removeTxn() {
    throw invalid();
  }

  /**
   * Ignored here; only payloads that keep a type byte override it.
   */
  void setType(byte type) {
  }

  public boolean isPubSub() {
    return false;
  }

  public boolean isPTP() {
    return false;
  }

  boolean supportsOperationHandle() {
    return false;
  }

  public boolean supportsRouting() {
    return false;
  }

  /**
   * Always false, so no mgram with a payload of this base is treated as containing anything.
   */
  public boolean contains(Object o) {
    return false;
  }

  // subject and reply

  public ISubject getSubject() {
    // Queries answer "none" (null, 0 or false) while the matching setters throw, so callers check
    // first, e.g. canHaveReplyTracking before setRequest.
    return null;
  }

  void setSubject(ISubject subject, boolean formatChanged) {
    throw invalid();
  }

  boolean canHaveReplyTracking() {
    return false;
  }

  void setRequest(int tracking, String replyTo) {
    throw invalid();
  }

  ISubject getReplySubject() {
    return null;
  }

  int getReplyFormat() {
    return 0;
  }

  void setReplyFormat(int format) {
    throw invalid();
  }

  int getReplyPriority() {
    return 0;
  }

  void setReplyPriority(int priority) {
    throw invalid();
  }

  // id

  byte[] getID() {
    return null;
  }

  void setID(byte[] id) {
    throw invalid();
  }

  /**
   * Clearing an id this payload cannot hold has nothing to do, unlike setID, which throws.
   */
  void clearID() {
  }

  // flags of data mgrams

  boolean isNonPersistentReplicated() {
    return false;
  }

  void setNonPersistentReplicated(boolean value) {
    throw invalid();
  }

  boolean hasUndeliveredDestination() {
    return false;
  }

  void setUndeliveredDestination(boolean value) {
    throw invalid();
  }

  int getBitField1() {
    return 0;
  }

  // body, prebody and sideband

  boolean hasBody() {
    return false;
  }

  void setBody(byte[] body, int length) {
    throw invalid();
  }

  int getBodyLength() {
    return 0;
  }

  byte[] getRawBodyBuffer() {
    return null;
  }

  int getPreBodyLength() {
    return 0;
  }

  byte[] getRawPreBody() {
    // An empty array, not null as the body and sideband getters give, so callers can take its
    // length directly.
    return new byte[0];
  }

  byte[] getRawSidebandBuffer() {
    return null;
  }

  ISidebandData getSidebandData() {
    return null;
  }

  ISidebandData getSidebandDataReadOnly() {
    return null;
  }

  boolean hasSidebandData() {
    return false;
  }

  void setSidebandData(ISidebandData sd) {
    throw invalid();
  }

  void createSidebandDataIfNeeded() {
    throw invalid();
  }

  ObjectInput getPayloadInputStreamHandle() {
    throw invalid();
  }

  ObjectOutput getPayloadOutputStreamHandle() {
    throw invalid();
  }

  // ------------------------------------------------------------------ handles

  public IAckHandle getAckHandle() {
    throw invalid();
  }

  public IWindowAckHandle getWindowAckHandle() {
    throw invalid();
  }

  IAckListHandle getAckListHandle() {
    throw invalid();
  }

  public IBatchHandle getBatchHandle() {
    throw invalid();
  }

  public IConnectionSyncHandle getConnectionSyncHandle() {
    throw invalid();
  }

  public IErrorHandle getErrorHandle() {
    throw invalid();
  }

  public IExtendedTXNRequestHandle getExtendedTXNRequestHandle() {
    throw invalid();
  }

  public ITXNRequestHandle getTXNRequestHandle() {
    throw invalid();
  }

  public IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle() {
    throw invalid();
  }

  public IFlowControlHandle getFlowControlHandle() {
    throw invalid();
  }

  public IIDRHandle getIDRHandle() {
    throw invalid();
  }

  public IOperationHandle getOperationHandle() {
    throw invalid();
  }

  public IPTPFlowControlHandle getPTPFlowControlHandle() {
    throw invalid();
  }

  public IQueueFlowControlHandle getQueueFlowControlHandle() {
    throw invalid();
  }

  public IReplicatedMgramHandle getReplicatedMgramHandle() {
    throw invalid();
  }

  public IRoutingHandle getRoutingHandle() {
    throw invalid();
  }

  public ISaverOpHandle getSaverOpHandle() {
    throw invalid();
  }

  public IStateEventHandle getStateEventHandle() {
    throw invalid();
  }
}
