/*
 * Declares what a message object offers to the code that sends, routes, stores and reads it. The
 * groups are copying and protection, header flags and fields, typed handles and stream
 * serialization. The header fields include type, channel, priority, TTE, transaction, tracking
 * numbers, subject and body. Each typed handle views the same object as one specific kind of
 * message, such as an ack list, a transaction request or an error. Because the interface extends
 * IContains and INackable, every implementation must also meet those two contracts.
 */
package progress.message.msg;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

import progress.message.util.IContains;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.ENoTrackingNum;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.INackable;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;

/*
 * Interface that exposes internal Mgram stuff.
 * 
 */

public interface IMgram extends IContains, INackable {

    /**
     * All three copy operations declare CloneNotSupportedException, so each caller has to catch it
     * or pass it on.
     */
    public Object clone() throws CloneNotSupportedException;
    
    public Object shallowClone() throws CloneNotSupportedException;
    
    public Object protectedClone() throws CloneNotSupportedException;
    
    /**
     * protect and unprotectSuccessor act on the object itself and return nothing, so any change of
     * protection state is seen by every holder of this reference.
     */
    public void protect();
    
    public void unprotectSuccessor();
    
    public boolean isSecure();
    
    public byte getSecurity();
    
    public int getMessagePad();
    
    public IMessageProtection getMessageProtection();
    
    public void setSecurityAttribute(byte security);
    
    /**
     * The message key is passed and returned as a raw byte array; the interface says nothing about
     * copying, so callers should not assume either side keeps a private copy.
     */
    public void setMessageKey(byte[] key);

    public byte[] getMessageKey();
    
    public void setMgramSecure(IMessageProtection protection);
    
    public void setMgramNonSecure();
    
    /**
     * setGuarenteed takes the tracking number that getGuarenteedTrackingNum later returns as a
     * long, while setReliable takes no tracking number at all.
     */
    public boolean isGuarenteed();
    
    public long getGuarenteedTrackingNum();
    
    public void setSuccessor(boolean successor);
    
    public int getMessageLength();
    
    public int getBodyLength();
    
    public int getRequestReplyFieldType();
    
    public byte getType();
    
    public void setType(byte type);
    
    public int getChannel();
    
    public void setChannel(int channel);
    
    public boolean isReply();
    
    public boolean isRequest();
    
    public boolean isSend();
    
    /**
     * The handle getters give typed views of the same message, each through its own interface, so
     * a caller picks the getter that matches the message type it expects.
     */
    public ObjectInput getPayloadInputStreamHandle();
    
    public ObjectOutput getPayloadOutputStreamHandle();
    
    public IQueueFlowControlHandle getQueueFlowControlHandle();
    
    public IFlowControlHandle getFlowControlHandle();

    public IPTPFlowControlHandle getPTPFlowControlHandle();
    
    public IAckHandle getAckHandle();
    
    public IAckListHandle getAckListHandle();
    
    public IWindowAckHandle getWindowAckHandle();
    
    public IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle();
    
    public IIDRHandle getIDRHandle();
    
    public IConnectionSyncHandle getConnectionSyncHandle();
    
    public ITXNRequestHandle getTXNRequestHandle();

    public IExtendedTXNRequestHandle getExtendedTXNRequestHandle();

    public IBrokerHandle getBrokerHandle();
    
    public IErrorHandle getErrorHandle();
    
    public IMgramConverterHandle getMgramConverterHandle();
    
    public IStateEventHandle getStateEventHandle();
    
    public IOperationHandle getOperationHandle();
    
    public IBatchHandle getBatchHandle();
    
    public IJMSClientHandle getJMSClientHandle();
    
    public IRoutingHandle getRoutingHandle();
    
    public IReplicatedMgramHandle getReplicatedMgramHandle();
    
    /**
     * These two queries sit beside getRoutingHandle and getOperationHandle and report whether the
     * message supports routing or an operation handle.
     */
    public boolean supportsRouting();
    
    public boolean supportsOperationHandle();
    
    public boolean isPubSub();
    
    public boolean isPTP();

    /** True for a message held by a queue of the broker (it has a local queue name). */
    public boolean isQueueMessage();
    
    public ISaverOpHandle getSaverOpHandle();
    
    public int getRouteLimit();
    
    public void setRouteLimit(int routeLimit);
    
    public boolean isSuccessor();
    
    public boolean isJMSPersistent();
    
    public boolean isNonPersistentReplicated();
    
    public boolean requiresXOnceDelivery();
    
    public int getReplyPriority();
    
    public void setRequestReplyType(int reqRepType);
    
    public void setReplyPriority(int priority);
    
    public boolean isTTE();
    
    public long getTTE();
    
    public void setTTE(long tte);
    
    public void removeTTE();
    
    public void setJMSPersistent(boolean pers);
    
    public void setNonPersistentReplicated(boolean pers);
    
    public boolean hasUndeliveredDestination();
    
    public void setUndeliveredDestination(boolean undeliveredDestination);
    
    public void setDiscardable(boolean discardable);
    
    public boolean isDiscardable();
    
    public void setRejectable(boolean rejectable);
    
    public boolean isRejectable();
    
    public void setInstrumented(boolean instrumented);
    
    public boolean isInstrumented();

    public byte getPriority();
    
    public void setPriority(byte priority);

    public boolean hasSubject();
    
    public ISubject getSubject();
    
    /**
     * Setting a subject takes an extra int replicated flag alongside the subject itself.
     */
    public void setSubject(ISubject subject, int replicatedFlag);
    
    public int getSubjectFormat();
    
    public boolean hasBody();
    
    public void setBody(byte[] body);
    
    /**
     * This overload takes an explicit size together with the array, separate from the one-argument
     * form.
     */
    public void setBody(byte[] body, int size);

    public int getPayloadLength();
    
    public void setSidebandData(ISidebandData sidebandData);

    public ISidebandData getSidebandData();
    
    public ISidebandData getSidebandDataReadOnly();
    
    public boolean hasSidebandData();
    
    public void createSidebandDataIfNeeded();
    
    public String getRouting();
    
    /**
     * Both routing checks take the caller's local node name as input rather than reading it from
     * the message.
     */
    public boolean forRemoteNode(String localNode);
    
    public String getCorrectedRemoteNode(String localNode);
    
    public byte[] getRawBody();
    
    public boolean hasID();
    
    public void setID(byte[] bytes);
    
    public byte[] getID();
    
    public void clearID();
    
    public void setRequestReplySend();
    
    public void setRequestReplyReply();
    
    public void setReplyFormat(int format);
    
    public int getReplyFormat();
    
    public void setGuarenteed(long tracking);
    
    public void setReliable();
    
    public void setTxn(int txnId);
    
    public int getTxnId();
    
    public void removeTxn();
    
    public boolean hasTxn();
    
    public void setRequest(long tracking, String replyTo);
    
    public int serializedLength();
    
    public int memoryLength();
    
    public void saveMemory();
    
    public int networkLength();
    
    public void setReply(IMgram requestMgram);

    /**
     * getReplyTracking declares the checked ENoTrackingNum, so a caller must handle a message that
     * has no reply tracking number.
     */
    public int getReplyTracking() throws ENoTrackingNum;
    
    public ISubject getReplySubject();
    
    public byte[] toByteArray();
    
    public byte getVersion();
    
    public byte getSessionVersion();

    public void setStatus(int status);

    public int getStatus();
    
    public void sync();
    
    public boolean isPostSV22();

    public boolean hasSessionVer();
    
    public void setSessionVer(byte sessionVer);

    /**
     * The enqueued size has a full set, get, is-set and remove cycle, so a caller can tell an
     * unset value apart from a stored one through isEnqueuedSizeSet.
     */
    public void setEnqueuedSize(int size);
    
    public int getEnqueuedSize();
    
    public boolean isEnqueuedSizeSet();
    
    public void removeEnqueuedSize();
    
    public void setLimiterSizeIncrement(int size);
    
    public void markLimiterSize();
    
    public int getLimiterSize();
    
    public void dump();
    
    /**
     * The two network writers differ only in the extra int version argument. The security context,
     * secure stream and message protection are passed in per call rather than read from the
     * message.
     */
    public void writeMgramToNetworkStream(OutputStream os,
    		ClientSecurityContext ctx, ISecureOutputStream secureOut, IMessageProtection msgProtection, 
    		MgramDeliveryContext deliveryCtx) throws IOException;
    
    public void writeMgramToNetworkStream(OutputStream os, int version, 
    		ClientSecurityContext ctx, ISecureOutputStream secureOut, IMessageProtection msgProtection, 
    		MgramDeliveryContext deliveryCtx) throws IOException;
    
    /**
     * The non-secure writers take no security context and add an isDisconnect flag; the network
     * variant also takes an explicit version.
     */
    public void writeMgramToStreamNonSecure(OutputStream os, 
    		boolean isDisconnect, MgramDeliveryContext deliveryCtx) 
    			throws IOException;
    
    public void writeMgramToNetworkStreamNonSecure(OutputStream os, int version, 
    		boolean isDisconnect, MgramDeliveryContext deliveryCtx) 
    			throws IOException;
    
    /**
     * The plain stream writers come in three forms: no options, a compress flag, and a secure form
     * that also takes a context, secure output stream and protection together with the compress
     * flag.
     */
    public void writeMgramToStream(OutputStream os) throws IOException;
    
    public void writeMgramToStream(OutputStream os, boolean compress) throws IOException;
    
    public void writeMgramToStream(OutputStream os, ClientSecurityContext ctx, 
    		ISecureOutputStream secureOut, IMessageProtection msgProtection, boolean compress) 
    			throws IOException;
    
    /**
     * Reading declares the checked EMgramVersionMismatch and EMgramFormatError besides
     * IOException, so callers must handle a bad version or layout separately from I/O failure.
     */
    public void initMgramFromStream(InputStream is) 
    	throws IOException, EMgramVersionMismatch, EMgramFormatError;
    
    /**
     * The secure reader also takes a doDecompress flag and a StreamUtilCounter for skipped message
     * data, the same counter type the v26 payload readers receive.
     */
    public void initMgramFromStream(InputStream is, ISecureInputStream secureIn, IMessageProtection msgProtection, 
    		ClientSecurityContext ctx, boolean doDecompress, StreamUtilCounter skippedMsg) 
    			throws IOException, EMgramVersionMismatch, EMgramFormatError;
    
    /**
     * Output is also offered in three pieces: a static header written with the compression flag, a
     * dynamic header that needs the security and delivery context, and the payload written through
     * a secure output stream.
     */
    public void writeStaticHeaderToStream(OutputStream os, boolean compressionEnabled) throws IOException;
    
    public void writeDynamicHeaderToStream(OutputStream os, ClientSecurityContext ctx, 
    		IMessageProtection msgProtection, MgramDeliveryContext deliveryCtx) throws IOException;
    
    public void writePayloadToStream(OutputStream os, ISecureOutputStream secureOut) 
    	throws IOException;
    
    /**
     * The stream version, stream flags, compression switch and compression id are each plain byte
     * or boolean accessors, with hasStreamVersion reporting whether a stream version is present.
     */
    public boolean hasStreamVersion();

    public byte getStreamVersion();
    
    public byte getStreamFlags();
    
    public void setStreamVersion(byte compressionVersion);
    
    public void setStreamFlags(byte streamFlags);
    
    public void setCompressionEnabled(boolean compressionEnabled);
    
    public boolean isCompressionEnabled();
    
    public void setCompressionId(byte compressionId);
    
    public byte getCompressionId();
    
    public void setNoOutqueueExpire(boolean noOutqueueExpire);
    
    public boolean getNoOutqueueExpire();
    
    /**
     * The reenqueue count is stored as a byte.
     */
    public void setReenqueueCount(byte stamp);
    
    public byte getReenqueueCount();
    
    public void setDeliveryCancelled();
    
    public boolean isDeliveryCancelled();
}
