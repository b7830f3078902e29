package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IAckHandle;
import progress.message.msg.IErrorHandle;
import progress.message.msg.IFlowControlHandle;
import progress.message.msg.IQueueFlowControlHandle;
import progress.message.util.EAssertFailure;
import progress.message.zclient.CryptoInfo;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.prAccessor;

/**
 * The payload of a v24 mgram: what follows the dynamic header. MgramCreator.getPayloadObject (and
 * Mgram.initPayloadFromStream) pick the class from the mgram type; the data payload is
 * DefaultPayload.
 *
 * Every payload reads, writes and measures itself. The operations only some payloads support
 * throw EAssertFailure here; the queries any mgram may be asked (subject, body, ID, sideband,
 * addresses) answer "none".
 *
 * The class is public so that converters elsewhere can give a v24 mgram the payload
 * MgramCreator.getPayloadObject makes; its operations stay inside the package.
 */
public abstract class Payload implements Cloneable {
  /** the mgram this payload belongs to */
  protected Mgram m_mgram;

  Payload(Mgram m) {
    m_mgram = m;
  }

  static EAssertFailure invalid() {
    return new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  // ------------------------------------------------------------------ copies

  public Object clone() throws CloneNotSupportedException {
    // Keeps the same m_mgram, so the copy still belongs to this payload's mgram.
    return super.clone();
  }

  /** A deep copy for the mgram m. Payloads with arrays or objects of their own copy them too. */
  public Object clone(Mgram m) throws CloneNotSupportedException {
    // The copy is shallow: arrays and objects are shared until a subclass's override copies them.
    Payload p = (Payload) super.clone();
    p.m_mgram = m;
    return p;
  }

  /** A copy for m that may share the data of this payload. */
  public Object shallowClone(Mgram m) throws CloneNotSupportedException {
    // Here identical to clone(m). Subclasses that can share data override it.
    return clone(m);
  }

  /** A copy for m that shares the data of this payload until one of them changes it. */
  public Object protectedClone(Mgram m) throws CloneNotSupportedException {
    // Here a full copy, so nothing is shared and no protection is needed.
    return clone(m);
  }

  /** Marks the sideband data as shared, so that a change copies it first. */
  public void protectSideband() {
  }

  // ------------------------------------------------------------------ form

  abstract void initPayloadFromStream(InputStream is) throws IOException, EMgramFormatError;

  /** The number of bytes writeToStream writes (the message length of the dynamic header). */
  int length() {
    // Serializes the whole payload just to measure it. This costs a new array on every call unless
    // a subclass overrides it.
    return toByteArray().length;
  }

  abstract byte[] toByteArray();

  /** Brings the serialized form up to date with the fields. */
  abstract void sync();

  abstract void writeToStream(OutputStream os) throws IOException;

  /** The pieces a MAC of this payload covers: by default all of it. */
  CryptoInfoLinkedList createMacInfoLinkedList() {
    CryptoInfoLinkedList l = new CryptoInfoLinkedList();
    // By default the MAC covers one piece spanning the whole serialized payload. For example, a
    // 40-byte form gives one CryptoInfo from offset 0 with length 40.
    byte[] b = toByteArray();
    l.addLast(new CryptoInfo(b, 0, b.length));
    return l;
  }

  // ------------------------------------------------------------------ handles

  public IAckHandle getAckHandle() {
    // Only payloads that carry handles override these. Every other payload throws.
    throw invalid();
  }

  public IErrorHandle getErrorHandle() {
    throw invalid();
  }

  public IFlowControlHandle getFlowControlHandle() {
    throw invalid();
  }

  public IQueueFlowControlHandle getQueueFlowControlHandle() {
    throw invalid();
  }

  // ------------------------------------------------------------------ common fields

  long getGuarenteedTrackingNum() {
    throw invalid();
  }

  void setGuarenteed(long tracking) {
    throw invalid();
  }

  void setTxn(int tid) {
    throw invalid();
  }

  int getTxnId() {
    throw invalid();
  }

  /**
   * The queries answer "none" (false, null, 0 or AF_NONE) rather than throwing. This lets any
   * mgram be asked.
   */
  boolean hasID() {
    return false;
  }

  byte[] getID() {
    return null;
  }

  void setID(byte[] id) {
    throw invalid();
  }

  /**
   * Clearing a field the payload lacks does nothing, so callers may clear any mgram.
   */
  void clearID() {
  }

  byte[] getDestinationAddress() {
    return null;
  }

  void setDestinationAddress(byte[] address) {
    throw invalid();
  }

  void clearAddresses() {
  }

  boolean canHaveReplyTracking() {
    return false;
  }

  int getReplyPriority() {
    return 0;
  }

  void setReplyPriority(int priority) {
    throw invalid();
  }

  byte[] getReplyToAddress() {
    return null;
  }

  int getReplyToAddressFormat() {
    return Mgram.AF_NONE;
  }

  void setReplyToAddressFormat(int format) {
    throw invalid();
  }

  String getReplyToAddressString() {
    return null;
  }

  void setReplyToString(String value) {
    throw invalid();
  }

  void setRequest(byte[] replyAddress, String replyString) {
    throw invalid();
  }

  // ------------------------------------------------------------------ subject, body, sideband

  boolean hasSubject() {
    return false;
  }

  String getSubject() {
    return null;
  }

  void setSubject(String subject) {
    throw invalid();
  }

  boolean hasBody() {
    return false;
  }

  int getBodyLength() {
    return 0;
  }

  void setBody(byte[] body, int length) {
    throw invalid();
  }

  byte[] getRawBodyBuffer() {
    return null;
  }

  byte[] getRawPreBody() {
    return null;
  }

  ISidebandData getSidebandData() {
    return null;
  }

  void setSidebandData(ISidebandData sd) {
    throw invalid();
  }

  /**
   * Throws even though getSidebandData answers null. A payload without sideband support cannot be
   * given any.
   */
  void createSidebandDataIfNeeded() {
    throw invalid();
  }

  byte[] getRawSidebandBuffer() {
    return null;
  }
}
