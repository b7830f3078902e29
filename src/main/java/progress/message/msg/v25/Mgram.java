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

  public void setSecurityAttribute(byte security) {
    m_mgram.setSecurityAttribute(security);
  }

  public void setMessageKey(byte[] messageKey) {
    m_mgram.setMessageKey(messageKey);
  }

  public byte[] getMessageKey() {
    return m_mgram.getMessageKey();
  }

  public void setMgramSecure(progress.message.zclient.IMessageProtection mp) {
    m_mgram.setMgramSecure(mp);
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

  public void setSuccessor(boolean successor) {
    m_mgram.setSuccessor(successor);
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

  public void setType(byte type) {
    m_mgram.setType(type);
  }

  public int getChannel() {
    return m_mgram.getChannel();
  }

  public void setChannel(int channel) {
    m_mgram.setChannel(channel);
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

  public void setRouteLimit(int routeLimit) {
    m_mgram.setRouteLimit(routeLimit);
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

  public void setRequestReplyType(int type) {
    m_mgram.setRequestReplyType(type);
  }

  public void setReplyPriority(int priority) {
    m_mgram.setReplyPriority(priority);
  }

  public boolean isTTE() {
    return m_mgram.isTTE();
  }

  public long getTTE() {
    return m_mgram.getTTE();
  }

  public void setTTE(long time) {
    m_mgram.setTTE(time);
  }

  public void removeTTE() {
    m_mgram.removeTTE();
  }

  public void setJMSPersistent(boolean persistent) {
    m_mgram.setJMSPersistent(persistent);
  }

  public void setNonPersistentReplicated(boolean replicated) {
    m_mgram.setNonPersistentReplicated(replicated);
  }

  public boolean hasUndeliveredDestination() {
    return m_mgram.hasUndeliveredDestination();
  }

  public void setUndeliveredDestination(boolean undeliveredDestination) {
    m_mgram.setUndeliveredDestination(undeliveredDestination);
  }

  public void setDiscardable(boolean discardable) {
    m_mgram.setDiscardable(discardable);
  }

  public boolean isDiscardable() {
    return m_mgram.isDiscardable();
  }

  public void setRejectable(boolean rejectable) {
    m_mgram.setRejectable(rejectable);
  }

  public boolean isRejectable() {
    return m_mgram.isRejectable();
  }

  public void setInstrumented(boolean instrumented) {
    m_mgram.setInstrumented(instrumented);
  }

  public boolean isInstrumented() {
    return m_mgram.isInstrumented();
  }

  public byte getPriority() {
    return m_mgram.getPriority();
  }

  public void setPriority(byte priority) {
    m_mgram.setPriority(priority);
  }

  public boolean hasSubject() {
    return m_mgram.hasSubject();
  }

  public progress.message.zclient.ISubject getSubject() {
    return m_mgram.getSubject();
  }

  public void setSubject(progress.message.zclient.ISubject subject, int format) {
    m_mgram.setSubject(subject, format);
  }

  public int getSubjectFormat() {
    return m_mgram.getSubjectFormat();
  }

  public boolean hasBody() {
    return m_mgram.hasBody();
  }

  public void setBody(byte[] body) {
    m_mgram.setBody(body);
  }

  public void setBody(byte[] body, int length) {
    m_mgram.setBody(body, length);
  }

  public int getPayloadLength() {
    return m_mgram.getPayloadLength();
  }

  public void setSidebandData(progress.message.zclient.ISidebandData sd) {
    m_mgram.setSidebandData(sd);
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

  public boolean forRemoteNode(java.lang.String localNodeName) {
    return m_mgram.forRemoteNode(localNodeName);
  }

  public java.lang.String getCorrectedRemoteNode(java.lang.String localNodeName) {
    return m_mgram.getCorrectedRemoteNode(localNodeName);
  }

  public byte[] getRawBody() {
    return m_mgram.getRawBody();
  }

  public boolean hasID() {
    return m_mgram.hasID();
  }

  public void setID(byte[] id) {
    m_mgram.setID(id);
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

  public void setReplyFormat(int format) {
    m_mgram.setReplyFormat(format);
  }

  public int getReplyFormat() {
    return m_mgram.getReplyFormat();
  }

  public void setGuarenteed(long tracking) {
    m_mgram.setGuarenteed(tracking);
  }

  public void setReliable() {
    m_mgram.setReliable();
  }

  public void setTxn(int tid) {
    m_mgram.setTxn(tid);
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

  public void setRequest(long tracking, java.lang.String subject) {
    m_mgram.setRequest(tracking, subject);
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

  public void setReply(progress.message.msg.IMgram request) {
    m_mgram.setReply(request);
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

  public void setStatus(int status) {
    m_mgram.setStatus(status);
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

  public void setSessionVer(byte sessionVer) {
    m_mgram.setSessionVer(sessionVer);
  }

  public void setEnqueuedSize(int size) {
    m_mgram.setEnqueuedSize(size);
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

  public void setLimiterSizeIncrement(int size) {
    m_mgram.setLimiterSizeIncrement(size);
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

  public void writeMgramToNetworkStream(java.io.OutputStream os, progress.message.zclient.ClientSecurityContext csc, progress.message.zclient.ISecureOutputStream sos, progress.message.zclient.IMessageProtection mp, progress.message.msg.MgramDeliveryContext ctx) throws java.io.IOException {
    m_mgram.writeMgramToNetworkStream(os, csc, sos, mp, ctx);
  }

  public void writeMgramToNetworkStream(java.io.OutputStream os, int channel, progress.message.zclient.ClientSecurityContext csc, progress.message.zclient.ISecureOutputStream sos, progress.message.zclient.IMessageProtection mp, progress.message.msg.MgramDeliveryContext ctx) throws java.io.IOException {
    m_mgram.writeMgramToNetworkStream(os, channel, csc, sos, mp, ctx);
  }

  public void writeMgramToStreamNonSecure(java.io.OutputStream os, boolean tteTTLConvert, progress.message.msg.MgramDeliveryContext ctx) throws java.io.IOException {
    m_mgram.writeMgramToStreamNonSecure(os, tteTTLConvert, ctx);
  }

  public void writeMgramToNetworkStreamNonSecure(java.io.OutputStream os, int channel, boolean tteTTLConvert, progress.message.msg.MgramDeliveryContext ctx) throws java.io.IOException {
    m_mgram.writeMgramToNetworkStreamNonSecure(os, channel, tteTTLConvert, ctx);
  }

  public void writeMgramToStream(java.io.OutputStream os) throws java.io.IOException {
    m_mgram.writeMgramToStream(os);
  }

  public void writeMgramToStream(java.io.OutputStream os, boolean tteTTLConvert) throws java.io.IOException {
    m_mgram.writeMgramToStream(os, tteTTLConvert);
  }

  public void writeMgramToStream(java.io.OutputStream os, progress.message.zclient.ClientSecurityContext csc, progress.message.zclient.ISecureOutputStream sos, progress.message.zclient.IMessageProtection mp, boolean tteTTLConvert) throws java.io.IOException {
    m_mgram.writeMgramToStream(os, csc, sos, mp, tteTTLConvert);
  }

  public void initMgramFromStream(java.io.InputStream is) throws java.io.IOException, progress.message.zclient.EMgramVersionMismatch, progress.message.zclient.EMgramFormatError {
    m_mgram.initMgramFromStream(is);
  }

  public void initMgramFromStream(java.io.InputStream is, progress.message.zclient.ISecureInputStream sis, progress.message.zclient.IMessageProtection mp, progress.message.zclient.ClientSecurityContext csc, boolean tteTTLConvert, progress.message.msg.StreamUtilCounter sc) throws java.io.IOException, progress.message.zclient.EMgramVersionMismatch, progress.message.zclient.EMgramFormatError {
    m_mgram.initMgramFromStream(is, sis, mp, csc, tteTTLConvert, sc);
  }

  public void writeStaticHeaderToStream(java.io.OutputStream os, boolean tteTTLConvert) throws java.io.IOException {
    m_mgram.writeStaticHeaderToStream(os, tteTTLConvert);
  }

  public void writeDynamicHeaderToStream(java.io.OutputStream os, progress.message.zclient.ClientSecurityContext csc, progress.message.zclient.IMessageProtection mp, progress.message.msg.MgramDeliveryContext ctx) throws java.io.IOException {
    m_mgram.writeDynamicHeaderToStream(os, csc, mp, ctx);
  }

  public void writePayloadToStream(java.io.OutputStream os, progress.message.zclient.ISecureOutputStream sos) throws java.io.IOException {
    m_mgram.writePayloadToStream(os, sos);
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

  public void setStreamVersion(byte vers) {
    m_mgram.setStreamVersion(vers);
  }

  public void setStreamFlags(byte flags) {
    m_mgram.setStreamFlags(flags);
  }

  public void setCompressionEnabled(boolean enabled) {
    m_mgram.setCompressionEnabled(enabled);
  }

  public boolean isCompressionEnabled() {
    return m_mgram.isCompressionEnabled();
  }

  public void setCompressionId(byte id) {
    m_mgram.setCompressionId(id);
  }

  public byte getCompressionId() {
    return m_mgram.getCompressionId();
  }

  public void setNoOutqueueExpire(boolean noOutqueueExpire) {
    m_mgram.setNoOutqueueExpire(noOutqueueExpire);
  }

  public boolean getNoOutqueueExpire() {
    return m_mgram.getNoOutqueueExpire();
  }

  public void setReenqueueCount(byte reenqueues) {
    m_mgram.setReenqueueCount(reenqueues);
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

  public boolean contains(java.lang.Object obj) {
    return m_mgram.contains(obj);
  }
}
