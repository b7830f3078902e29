package progress.message.msg.v25;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.StreamUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISidebandData;

/**
 * A version 25 mgram.
 *
 * On the wire and in the store a v25 mgram has the form of a version 26 one, with 25 in the
 * version byte of its static header, and with its routing and GSA flag carried in the sideband data
 * (SidebandData) instead of the payload. So a v25 mgram is kept as a version 26 mgram (getV26Mgram)
 * whose header says 25, and every IMgram operation is that mgram's. Reading goes through the
 * version 26 reader with the version byte taken off the stream first; the sideband data comes back
 * as v25 SidebandData.
 *
 * MgramConverter25 (in msg.v26) builds these from version 26 mgrams and back, part by part:
 * setStaticHeader, setDynamicHeader, setPayload, setSidebandData.
 */
public final class Mgram implements Cloneable, IMgram {
  public static final byte CURR_VERSION = StaticHeader.VERSION;

  private progress.message.msg.v26.Mgram m_mgram;

  /**
   * An empty mgram; with initialize, a data mgram with default headers and payload, marked v25.
   */
  public Mgram(boolean initialize) {
    m_mgram = new progress.message.msg.v26.Mgram(initialize);
    if (initialize) {
      StaticHeader.setVersion(CURR_VERSION, m_mgram.getInternalStaticHeader());
    }
  }

  Mgram(progress.message.msg.v26.Mgram mgram) {
    m_mgram = mgram;
  }

  /** The version 26 mgram holding this one's parts. */
  public progress.message.msg.v26.Mgram getV26Mgram() {
    return m_mgram;
  }

  public void setStaticHeader(byte[] sh) {
    m_mgram.setStaticHeader(sh);
  }

  public void setDynamicHeader(DynamicHeader dh) {
    m_mgram.setDynamicHeader(dh.getV26Header());
  }

  /** Sets the dynamic header from its bytes (a copy of a header template). */
  public void setDynamicHeaderCache(byte[] cache) {
    m_mgram.setDynamicHeaderCache(cache);
  }

  /** Sets the payload from its bytes. */
  public void setPayloadCache(byte[] cache) {
    m_mgram.setPayloadCache(cache);
  }

  public void setPayload(Payload p) {
    m_mgram.setPayload(p == null ? null : p.getV26Payload());
  }

  public Object clone() throws CloneNotSupportedException {
    return new Mgram((progress.message.msg.v26.Mgram) m_mgram.clone());
  }

  public Object shallowClone() throws CloneNotSupportedException {
    return new Mgram((progress.message.msg.v26.Mgram) m_mgram.shallowClone());
  }

  public Object protectedClone() throws CloneNotSupportedException {
    return new Mgram((progress.message.msg.v26.Mgram) m_mgram.protectedClone());
  }

  /** The version in the static header: 25, or for a type 4 mgram the version it announces. */
  public byte getVersion() {
    return StaticHeader.getVersion(m_mgram.getInternalStaticHeader());
  }

  public IMgramConverterHandle getMgramConverterHandle() {
    return m_mgram;
  }

  /** The sideband data, as v25 SidebandData (which can hold the routing and the GSA flag). */
  public ISidebandData getSidebandData() {
    ISidebandData sd = m_mgram.getSidebandData();
    if (sd == null || sd instanceof SidebandData) {
      return sd;
    }
    SidebandData v25 = new SidebandData();
    v25.fromByteArray(sd.getRawSidebandBuffer(), 0);
    m_mgram.setSidebandData(v25);
    return v25;
  }

  public ISidebandData getSidebandDataReadOnly() {
    return getSidebandData();
  }

  /**
   * Reads a v25 mgram off a connection. A type 4 (version) mgram of any version is read too; any
   * other mgram of another version throws EMgramVersionMismatch.
   */
  public static Mgram createMgram(InputStream is, ISecureInputStream sis, IMessageProtection mp,
      ClientSecurityContext csc, IMgramStatusListener listener, StreamUtilCounter counter,
      boolean tteTTLConvert) throws IOException, EMgramVersionMismatch, EMgramFormatError {
    byte version = StreamUtil.readByte(is);
    byte asRead = (version == CURR_VERSION) ? progress.message.msg.v26.Mgram.CURR_VERSION : version;
    progress.message.msg.v26.Mgram m = progress.message.msg.v26.Mgram.createMgram(asRead, is, sis, mp, csc,
        listener, counter, tteTTLConvert);
    byte[] sh = m.getInternalStaticHeader();
    if (version != CURR_VERSION && progress.message.msg.v26.StaticHeader.getType(sh) != 4) {
      throw new EMgramVersionMismatch(version, sh);
    }
    StaticHeader.setVersion(version, sh);
    return new Mgram(m);
  }

  /**
   * Reads a v25 mgram in the store form (after the format version byte, which the store reads):
   * the version 26 store form, whose static header says 25.
   */
  public static IMgram unserialize(InputStream is) throws IOException {
    try {
      return unserializeStore(is);
    } catch (EMgramFormatError e) {
      // the converter that reads stored v25 mgrams reports only stream errors
      IOException ioe = new IOException(e.getMessage());
      ioe.initCause(e);
      throw ioe;
    }
  }

  private static IMgram unserializeStore(InputStream is) throws IOException, EMgramFormatError {
    // flags: secure, encrypted, enqueued size set; then the enqueued size and the pad, if any;
    // then the static header, whose first byte is the version
    ByteArrayOutputStream head = new ByteArrayOutputStream(16);
    byte secure = StreamUtil.readByte(is);
    byte encrypted = StreamUtil.readByte(is);
    byte sized = StreamUtil.readByte(is);
    head.write(secure);
    head.write(encrypted);
    head.write(sized);
    byte[] four = new byte[4];
    if (sized != 0) {
      StreamUtil.readBytes(is, four, 0, 4);
      head.write(four);
    }
    if (secure != 0) {
      StreamUtil.readBytes(is, four, 0, 4);
      head.write(four);
    }
    byte version = StreamUtil.readByte(is);
    if (version != CURR_VERSION) {
      throw new EMgramVersionMismatch(version);
    }
    head.write(progress.message.msg.v26.Mgram.CURR_VERSION);
    InputStream in = new SequenceInputStream(new ByteArrayInputStream(head.toByteArray()), is);
    progress.message.msg.v26.Mgram m = (progress.message.msg.v26.Mgram) progress.message.msg.v26.Mgram.unserialize(in, false);
    StaticHeader.setVersion(CURR_VERSION, m.getInternalStaticHeader());
    return new Mgram(m);
  }

  // ------------------------------------------------------------------ IMgram, as the v26 mgram

  public void protect() {
    m_mgram.protect();
  }

  public void unprotectSuccessor() {
    m_mgram.unprotectSuccessor();
  }

  public boolean isSecure() {
    return m_mgram.isSecure();
  }

  public byte getSecurity() {
    return m_mgram.getSecurity();
  }

  public int getMessagePad() {
    return m_mgram.getMessagePad();
  }

  public progress.message.zclient.IMessageProtection getMessageProtection() {
    return m_mgram.getMessageProtection();
  }

  public void setSecurityAttribute(byte a0) {
    m_mgram.setSecurityAttribute(a0);
  }

  public void setMessageKey(byte[] a0) {
    m_mgram.setMessageKey(a0);
  }

  public byte[] getMessageKey() {
    return m_mgram.getMessageKey();
  }

  public void setMgramSecure(progress.message.zclient.IMessageProtection a0) {
    m_mgram.setMgramSecure(a0);
  }

  public void setMgramNonSecure() {
    m_mgram.setMgramNonSecure();
  }

  public boolean isGuarenteed() {
    return m_mgram.isGuarenteed();
  }

  public long getGuarenteedTrackingNum() {
    return m_mgram.getGuarenteedTrackingNum();
  }

  public void setSuccessor(boolean a0) {
    m_mgram.setSuccessor(a0);
  }

  public int getMessageLength() {
    return m_mgram.getMessageLength();
  }

  public int getBodyLength() {
    return m_mgram.getBodyLength();
  }

  public int getRequestReplyFieldType() {
    return m_mgram.getRequestReplyFieldType();
  }

  public byte getType() {
    return m_mgram.getType();
  }

  public void setType(byte a0) {
    m_mgram.setType(a0);
  }

  public int getChannel() {
    return m_mgram.getChannel();
  }

  public void setChannel(int a0) {
    m_mgram.setChannel(a0);
  }

  public boolean isReply() {
    return m_mgram.isReply();
  }

  public boolean isRequest() {
    return m_mgram.isRequest();
  }

  public boolean isSend() {
    return m_mgram.isSend();
  }

  public java.io.ObjectInput getPayloadInputStreamHandle() {
    return m_mgram.getPayloadInputStreamHandle();
  }

  public java.io.ObjectOutput getPayloadOutputStreamHandle() {
    return m_mgram.getPayloadOutputStreamHandle();
  }

  public progress.message.msg.IQueueFlowControlHandle getQueueFlowControlHandle() {
    return m_mgram.getQueueFlowControlHandle();
  }

  public progress.message.msg.IFlowControlHandle getFlowControlHandle() {
    return m_mgram.getFlowControlHandle();
  }

  public progress.message.msg.IPTPFlowControlHandle getPTPFlowControlHandle() {
    return m_mgram.getPTPFlowControlHandle();
  }

  public progress.message.msg.IAckHandle getAckHandle() {
    return m_mgram.getAckHandle();
  }

  public progress.message.msg.IAckListHandle getAckListHandle() {
    return m_mgram.getAckListHandle();
  }

  public progress.message.msg.IWindowAckHandle getWindowAckHandle() {
    return m_mgram.getWindowAckHandle();
  }

  public progress.message.msg.IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle() {
    return m_mgram.getFailoverStatusNotificationHandle();
  }

  public progress.message.msg.IIDRHandle getIDRHandle() {
    return m_mgram.getIDRHandle();
  }

  public progress.message.msg.IConnectionSyncHandle getConnectionSyncHandle() {
    return m_mgram.getConnectionSyncHandle();
  }

  public progress.message.msg.ITXNRequestHandle getTXNRequestHandle() {
    return m_mgram.getTXNRequestHandle();
  }

  public progress.message.msg.IExtendedTXNRequestHandle getExtendedTXNRequestHandle() {
    return m_mgram.getExtendedTXNRequestHandle();
  }

  public progress.message.msg.IBrokerHandle getBrokerHandle() {
    return m_mgram.getBrokerHandle();
  }

  public progress.message.msg.IErrorHandle getErrorHandle() {
    return m_mgram.getErrorHandle();
  }

  public progress.message.msg.IStateEventHandle getStateEventHandle() {
    return m_mgram.getStateEventHandle();
  }

  public progress.message.msg.IOperationHandle getOperationHandle() {
    return m_mgram.getOperationHandle();
  }

  public progress.message.msg.IBatchHandle getBatchHandle() {
    return m_mgram.getBatchHandle();
  }

  public progress.message.msg.IJMSClientHandle getJMSClientHandle() {
    return m_mgram.getJMSClientHandle();
  }

  public progress.message.msg.IRoutingHandle getRoutingHandle() {
    return m_mgram.getRoutingHandle();
  }

  public progress.message.msg.IReplicatedMgramHandle getReplicatedMgramHandle() {
    return m_mgram.getReplicatedMgramHandle();
  }

  public boolean supportsRouting() {
    return m_mgram.supportsRouting();
  }

  public boolean supportsOperationHandle() {
    return m_mgram.supportsOperationHandle();
  }

  public boolean isPubSub() {
    return m_mgram.isPubSub();
  }

  public boolean isPTP() {
    return m_mgram.isPTP();
  }

  public boolean isQueueMessage() {
    return m_mgram.isQueueMessage();
  }

  public progress.message.msg.ISaverOpHandle getSaverOpHandle() {
    return m_mgram.getSaverOpHandle();
  }

  public int getRouteLimit() {
    return m_mgram.getRouteLimit();
  }

  public void setRouteLimit(int a0) {
    m_mgram.setRouteLimit(a0);
  }

  public boolean isSuccessor() {
    return m_mgram.isSuccessor();
  }

  public boolean isJMSPersistent() {
    return m_mgram.isJMSPersistent();
  }

  public boolean isNonPersistentReplicated() {
    return m_mgram.isNonPersistentReplicated();
  }

  public boolean requiresXOnceDelivery() {
    return m_mgram.requiresXOnceDelivery();
  }

  public int getReplyPriority() {
    return m_mgram.getReplyPriority();
  }

  public void setRequestReplyType(int a0) {
    m_mgram.setRequestReplyType(a0);
  }

  public void setReplyPriority(int a0) {
    m_mgram.setReplyPriority(a0);
  }

  public boolean isTTE() {
    return m_mgram.isTTE();
  }

  public long getTTE() {
    return m_mgram.getTTE();
  }

  public void setTTE(long a0) {
    m_mgram.setTTE(a0);
  }

  public void removeTTE() {
    m_mgram.removeTTE();
  }

  public void setJMSPersistent(boolean a0) {
    m_mgram.setJMSPersistent(a0);
  }

  public void setNonPersistentReplicated(boolean a0) {
    m_mgram.setNonPersistentReplicated(a0);
  }

  public boolean hasUndeliveredDestination() {
    return m_mgram.hasUndeliveredDestination();
  }

  public void setUndeliveredDestination(boolean a0) {
    m_mgram.setUndeliveredDestination(a0);
  }

  public void setDiscardable(boolean a0) {
    m_mgram.setDiscardable(a0);
  }

  public boolean isDiscardable() {
    return m_mgram.isDiscardable();
  }

  public void setRejectable(boolean a0) {
    m_mgram.setRejectable(a0);
  }

  public boolean isRejectable() {
    return m_mgram.isRejectable();
  }

  public void setInstrumented(boolean a0) {
    m_mgram.setInstrumented(a0);
  }

  public boolean isInstrumented() {
    return m_mgram.isInstrumented();
  }

  public byte getPriority() {
    return m_mgram.getPriority();
  }

  public void setPriority(byte a0) {
    m_mgram.setPriority(a0);
  }

  public boolean hasSubject() {
    return m_mgram.hasSubject();
  }

  public progress.message.zclient.ISubject getSubject() {
    return m_mgram.getSubject();
  }

  public void setSubject(progress.message.zclient.ISubject a0, int a1) {
    m_mgram.setSubject(a0, a1);
  }

  public int getSubjectFormat() {
    return m_mgram.getSubjectFormat();
  }

  public boolean hasBody() {
    return m_mgram.hasBody();
  }

  public void setBody(byte[] a0) {
    m_mgram.setBody(a0);
  }

  public void setBody(byte[] a0, int a1) {
    m_mgram.setBody(a0, a1);
  }

  public int getPayloadLength() {
    return m_mgram.getPayloadLength();
  }

  public void setSidebandData(progress.message.zclient.ISidebandData a0) {
    m_mgram.setSidebandData(a0);
  }

  public boolean hasSidebandData() {
    return m_mgram.hasSidebandData();
  }

  public void createSidebandDataIfNeeded() {
    m_mgram.createSidebandDataIfNeeded();
  }

  public java.lang.String getRouting() {
    return m_mgram.getRouting();
  }

  public boolean forRemoteNode(java.lang.String a0) {
    return m_mgram.forRemoteNode(a0);
  }

  public java.lang.String getCorrectedRemoteNode(java.lang.String a0) {
    return m_mgram.getCorrectedRemoteNode(a0);
  }

  public byte[] getRawBody() {
    return m_mgram.getRawBody();
  }

  public boolean hasID() {
    return m_mgram.hasID();
  }

  public void setID(byte[] a0) {
    m_mgram.setID(a0);
  }

  public byte[] getID() {
    return m_mgram.getID();
  }

  public void clearID() {
    m_mgram.clearID();
  }

  public void setRequestReplySend() {
    m_mgram.setRequestReplySend();
  }

  public void setRequestReplyReply() {
    m_mgram.setRequestReplyReply();
  }

  public void setReplyFormat(int a0) {
    m_mgram.setReplyFormat(a0);
  }

  public int getReplyFormat() {
    return m_mgram.getReplyFormat();
  }

  public void setGuarenteed(long a0) {
    m_mgram.setGuarenteed(a0);
  }

  public void setReliable() {
    m_mgram.setReliable();
  }

  public void setTxn(int a0) {
    m_mgram.setTxn(a0);
  }

  public int getTxnId() {
    return m_mgram.getTxnId();
  }

  public void removeTxn() {
    m_mgram.removeTxn();
  }

  public boolean hasTxn() {
    return m_mgram.hasTxn();
  }

  public void setRequest(long a0, java.lang.String a1) {
    m_mgram.setRequest(a0, a1);
  }

  public int serializedLength() {
    return m_mgram.serializedLength();
  }

  public int memoryLength() {
    return m_mgram.memoryLength();
  }

  public void saveMemory() {
    m_mgram.saveMemory();
  }

  public int networkLength() {
    return m_mgram.networkLength();
  }

  public void setReply(progress.message.msg.IMgram a0) {
    m_mgram.setReply(a0);
  }

  public int getReplyTracking() throws progress.message.zclient.ENoTrackingNum {
    return m_mgram.getReplyTracking();
  }

  public progress.message.zclient.ISubject getReplySubject() {
    return m_mgram.getReplySubject();
  }

  public byte[] toByteArray() {
    return m_mgram.toByteArray();
  }

  public byte getSessionVersion() {
    return m_mgram.getSessionVersion();
  }

  public void setStatus(int a0) {
    m_mgram.setStatus(a0);
  }

  public int getStatus() {
    return m_mgram.getStatus();
  }

  public void sync() {
    m_mgram.sync();
  }

  public boolean isPostSV22() {
    return m_mgram.isPostSV22();
  }

  public boolean hasSessionVer() {
    return m_mgram.hasSessionVer();
  }

  public void setSessionVer(byte a0) {
    m_mgram.setSessionVer(a0);
  }

  public void setEnqueuedSize(int a0) {
    m_mgram.setEnqueuedSize(a0);
  }

  public int getEnqueuedSize() {
    return m_mgram.getEnqueuedSize();
  }

  public boolean isEnqueuedSizeSet() {
    return m_mgram.isEnqueuedSizeSet();
  }

  public void removeEnqueuedSize() {
    m_mgram.removeEnqueuedSize();
  }

  public void setLimiterSizeIncrement(int a0) {
    m_mgram.setLimiterSizeIncrement(a0);
  }

  public void markLimiterSize() {
    m_mgram.markLimiterSize();
  }

  public int getLimiterSize() {
    return m_mgram.getLimiterSize();
  }

  public void dump() {
    m_mgram.dump();
  }

  public void writeMgramToNetworkStream(java.io.OutputStream a0, progress.message.zclient.ClientSecurityContext a1, progress.message.zclient.ISecureOutputStream a2, progress.message.zclient.IMessageProtection a3, progress.message.msg.MgramDeliveryContext a4) throws java.io.IOException {
    m_mgram.writeMgramToNetworkStream(a0, a1, a2, a3, a4);
  }

  public void writeMgramToNetworkStream(java.io.OutputStream a0, int a1, progress.message.zclient.ClientSecurityContext a2, progress.message.zclient.ISecureOutputStream a3, progress.message.zclient.IMessageProtection a4, progress.message.msg.MgramDeliveryContext a5) throws java.io.IOException {
    m_mgram.writeMgramToNetworkStream(a0, a1, a2, a3, a4, a5);
  }

  public void writeMgramToStreamNonSecure(java.io.OutputStream a0, boolean a1, progress.message.msg.MgramDeliveryContext a2) throws java.io.IOException {
    m_mgram.writeMgramToStreamNonSecure(a0, a1, a2);
  }

  public void writeMgramToNetworkStreamNonSecure(java.io.OutputStream a0, int a1, boolean a2, progress.message.msg.MgramDeliveryContext a3) throws java.io.IOException {
    m_mgram.writeMgramToNetworkStreamNonSecure(a0, a1, a2, a3);
  }

  public void writeMgramToStream(java.io.OutputStream a0) throws java.io.IOException {
    m_mgram.writeMgramToStream(a0);
  }

  public void writeMgramToStream(java.io.OutputStream a0, boolean a1) throws java.io.IOException {
    m_mgram.writeMgramToStream(a0, a1);
  }

  public void writeMgramToStream(java.io.OutputStream a0, progress.message.zclient.ClientSecurityContext a1, progress.message.zclient.ISecureOutputStream a2, progress.message.zclient.IMessageProtection a3, boolean a4) throws java.io.IOException {
    m_mgram.writeMgramToStream(a0, a1, a2, a3, a4);
  }

  public void initMgramFromStream(java.io.InputStream a0) throws java.io.IOException, progress.message.zclient.EMgramVersionMismatch, progress.message.zclient.EMgramFormatError {
    m_mgram.initMgramFromStream(a0);
  }

  public void initMgramFromStream(java.io.InputStream a0, progress.message.zclient.ISecureInputStream a1, progress.message.zclient.IMessageProtection a2, progress.message.zclient.ClientSecurityContext a3, boolean a4, progress.message.msg.StreamUtilCounter a5) throws java.io.IOException, progress.message.zclient.EMgramVersionMismatch, progress.message.zclient.EMgramFormatError {
    m_mgram.initMgramFromStream(a0, a1, a2, a3, a4, a5);
  }

  public void writeStaticHeaderToStream(java.io.OutputStream a0, boolean a1) throws java.io.IOException {
    m_mgram.writeStaticHeaderToStream(a0, a1);
  }

  public void writeDynamicHeaderToStream(java.io.OutputStream a0, progress.message.zclient.ClientSecurityContext a1, progress.message.zclient.IMessageProtection a2, progress.message.msg.MgramDeliveryContext a3) throws java.io.IOException {
    m_mgram.writeDynamicHeaderToStream(a0, a1, a2, a3);
  }

  public void writePayloadToStream(java.io.OutputStream a0, progress.message.zclient.ISecureOutputStream a1) throws java.io.IOException {
    m_mgram.writePayloadToStream(a0, a1);
  }

  public boolean hasStreamVersion() {
    return m_mgram.hasStreamVersion();
  }

  public byte getStreamVersion() {
    return m_mgram.getStreamVersion();
  }

  public byte getStreamFlags() {
    return m_mgram.getStreamFlags();
  }

  public void setStreamVersion(byte a0) {
    m_mgram.setStreamVersion(a0);
  }

  public void setStreamFlags(byte a0) {
    m_mgram.setStreamFlags(a0);
  }

  public void setCompressionEnabled(boolean a0) {
    m_mgram.setCompressionEnabled(a0);
  }

  public boolean isCompressionEnabled() {
    return m_mgram.isCompressionEnabled();
  }

  public void setCompressionId(byte a0) {
    m_mgram.setCompressionId(a0);
  }

  public byte getCompressionId() {
    return m_mgram.getCompressionId();
  }

  public void setNoOutqueueExpire(boolean a0) {
    m_mgram.setNoOutqueueExpire(a0);
  }

  public boolean getNoOutqueueExpire() {
    return m_mgram.getNoOutqueueExpire();
  }

  public void setReenqueueCount(byte a0) {
    m_mgram.setReenqueueCount(a0);
  }

  public byte getReenqueueCount() {
    return m_mgram.getReenqueueCount();
  }

  public void setDeliveryCancelled() {
    m_mgram.setDeliveryCancelled();
  }

  public boolean isDeliveryCancelled() {
    return m_mgram.isDeliveryCancelled();
  }

  public boolean contains(java.lang.Object a0) {
    return m_mgram.contains(a0);
  }
}
