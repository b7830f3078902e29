/*
 * Holds one message as three parts (a static header, a dynamic header and a payload) and moves it
 * to and from byte streams, always in that order. On read, the static header comes first: its type
 * decides whether more parts follow (type 4 stops there) and which Payload subclass is built. Its
 * secure flag decides whether the dynamic header is a SecureDynamicHeader and whether the payload
 * is read through decryption and then MAC checks. Writing mirrors this, with the MAC and pad
 * worked out from the payload before the dynamic header is written. protectedClone lets two Mgrams
 * share headers, and each header setter copies a shared header before changing it; many IMgram
 * operations are unsupported and throw EAssertFailure.
 */
package progress.message.msg.v24;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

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
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.ENoTrackingNum;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.prAccessor;

/**
 * Mgram made of a static header, a dynamic header and a payload.
 * Many IMgram operations are not supported by this version and throw
 * an EAssertFailure.
 */

public final class Mgram implements Cloneable, IMgram {

    /**
     * Number of leading bytes of the raw static header covered by the header MAC that verifyMacs
     * checks when the security byte selects message-key header MACs.
     */
    final static int PROTECTED_HEADER_LEN = 8;

    /**
     * Mgram RRS Fields
     */
    final static int RRS_SEND = 0; // not a request/reply message, regular send
    /**
     * Request/reply type codes written into the static header; setRequestReplySend and
     * setRequestReplyReply pass RRS_SEND and RRS_REPLY, and setRequestReplyType accepts any int
     * unchecked.
     */
    final static int RRS_REQUEST = 2; // requestor reply type
    final static int RRS_REPLY = 3; // reply reply type


    /**
     * Address formats.
     */
    final static int AF_NONE = 0;
    final static int AF_STRING = 1;
    final static int AF_FIXED = 2;
    final static int AF_VAR = 3;

    /**
     * Build stages held in m_status; only the constructors and setStatus write that field, and
     * nothing in this class reads it except getStatus.
     */
    final static int UNINITIALIZED_STATUS = 0;
    final static int STATIC_HEADER_INITIALIZED = 1;
    final static int DYNAMIC_HEADER_INITIALIZED = 2;
    final static int PAYLOAD_INITIALIZED = 3;

    final static int ID_LEN = 16;

    /**
     * One of the status constants above; the boolean constructor sets PAYLOAD_INITIALIZED whether
     * or not it created the three parts.
     */
    private int m_status;

    /**
     * Handed to each StaticHeader created by initMgramFromStream; the constructors set it to null.
     */
    private IMgramStatusListener m_listener;

    /**
     * StaticHeader fields.
     */
    private StaticHeader m_staticHeader;

    /**
     * DynamicHeader fields.
     */
    private DynamicHeader m_dynamicHeader;

    /**
     * Message payload (body)
     */
    private Payload m_payload;

    /**
     * Protected Attributes
     */
    private boolean m_staticHeaderProtected;
    /**
     * True while the matching header object may also be held by another Mgram made by
     * protectedClone; the header setters test it through unprotectStaticHeader or
     * unprotectDynamicHeader and copy the header before writing.
     */
    private boolean m_dynamicHeaderProtected;

    /**
     * With initialize true the Mgram gets a fresh StaticHeader, a DefaultDynamicHeader and a
     * DefaultPayload, both of the latter owned by this instance. With false all three stay null
     * and must be set with the setters or read from a stream before most methods are used, because
     * the accessors dereference them without checks.
     */
    public Mgram(boolean initialize) {
        m_status = UNINITIALIZED_STATUS;
        m_staticHeader = null;
        m_dynamicHeader = null;
        m_payload = null;
        m_staticHeaderProtected = false;
        m_dynamicHeaderProtected = false;
        m_listener = null;

        // Both header and payload builders receive this so they are bound to their owning Mgram,
        // which clone and unprotectDynamicHeader keep up by passing the new owner.
        if (initialize) {
            m_staticHeader = new StaticHeader();
            m_dynamicHeader = new DefaultDynamicHeader(this);
            m_payload = new DefaultPayload(this);
        }

        // Set m_status for the new Mgram
        setStatus(PAYLOAD_INITIALIZED);
    }

    /**
     * Allow the Mgram to be built step by step: the StaticHeader,
     * then the DynamicHeader, and finally the Payload.
     */
    public void setStaticHeader(StaticHeader sh) {
        m_staticHeader = sh;
        m_staticHeaderProtected = false;
    }

    /**
     * Replacing the header also clears the protection flag, because the new object is not shared
     * through protectedClone.
     */
    public void setDynamicHeader(DynamicHeader dh) {
        m_dynamicHeader = dh;
        m_dynamicHeaderProtected = false;
    }

    public void setPayload(Payload p) {
        m_payload = p;
    }

    /**
     * Create an Mgram from a ByteArray.
     *
     * @exception EMgramVersionMismatch
     */
    Mgram(byte[] value) throws IOException, EMgramVersionMismatch,
                               EMgramFormatError {
        // The protection flags keep their Java defaults of false; the stream read below builds all
        // parts, except that type 4 leaves the dynamic header and payload null.
        m_status = UNINITIALIZED_STATUS;

        m_listener = null;
        initMgramFromStream(new ByteArrayInputStream(value));
    }

    /**
     * Return a clone of this Mgram
     */
    public Object clone() throws CloneNotSupportedException {

        // super.clone copies every field, so the three part references are then replaced with
        // copies, the dynamic header and payload rebound to the new Mgram m.
        Mgram m = (Mgram) super.clone();

        m.m_staticHeader = (StaticHeader) m_staticHeader.clone();
        m.m_dynamicHeader = (DynamicHeader) m_dynamicHeader.clone(m);
        m.m_payload = (Payload) m_payload.clone(m);

        // The clone owns fresh header copies, so it never needs copy-on-write; the source keeps
        // whatever flags it had.
        m.m_staticHeaderProtected = false;
        m.m_dynamicHeaderProtected = false;

        return m;
    }

    /**
     * Return a clone of this Mgram
     */
    public Object shallowClone() throws CloneNotSupportedException {
        // Unlike clone, the protection flags are copied unchanged by super.clone, so a protected
        // source yields a shallow clone that still copies its headers on first write.
        Mgram m = (Mgram) super.clone();

        m.m_staticHeader = (StaticHeader) m_staticHeader.shallowClone();
        m.m_dynamicHeader = (DynamicHeader) m_dynamicHeader.shallowClone(m);
        m.m_payload = (Payload) m_payload.shallowClone(m);

        return m;
    }

    /**
     * Creates a clone that shares the static and dynamic headers with this
     * Mgram and holds a protected clone of the payload. The shared headers
     * are marked as protected and are cloned when a modification is
     * requested (unprotectStaticHeader, unprotectDynamicHeader).
     */
    public Object protectedClone() throws CloneNotSupportedException {

        // The flags are set on this before super.clone, so both this Mgram and the clone carry
        // true and whichever writes a header first makes its own copy, leaving the other
        // untouched. Setting them after the clone call would let the clone write straight into the
        // shared headers.
        m_staticHeaderProtected = true;
        m_dynamicHeaderProtected = true;

        Mgram m = (Mgram) super.clone();
        // Only the payload is replaced; the clone keeps this Mgram's StaticHeader and
        // DynamicHeader objects until an unprotect call copies them.
        m.m_payload = (Payload) m_payload.protectedClone(m);
        return m;
    }

    public void protect() {
        // Unsupported in this version; protection is obtained through protectedClone instead.
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void protectSideband() {
        m_payload.protectSideband();
    }

    /**
     * Replace the existing static header with a clone if the header
     * has been marked as protected.
     */
    private void unprotectStaticHeader() {
        // Copy-on-write step: a shared header is cloned once and the flag cleared, so later
        // setters write straight into the private copy. Setters call it before every static-header
        // change.
        if (m_staticHeaderProtected) {
            try {
                m_staticHeader = (StaticHeader) m_staticHeader.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace(); // should not happen.
            }
            m_staticHeaderProtected = false;
        }
    }

    /**
     * Replace the existing dynamic header with a clone if the header
     * has been marked as protected.
     */
    private void unprotectDynamicHeader() {
        if (m_dynamicHeaderProtected) {
            try {
                // The copy is rebound to this Mgram, so the sharing Mgram keeps the original
                // object and its owner.
                m_dynamicHeader = (DynamicHeader) m_dynamicHeader.clone(this);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace(); // should not happen.
            }
            m_dynamicHeaderProtected = false;
        }
    }

    /**
     * Make the static header private to this Mgram.
     */
    public void unprotectSuccessor() {
        unprotectStaticHeader();
    }

    /**
     * Initialize the Message from a Stream
     * @exception EMgramVersionMismatch
     */
    public void initMgramFromStream(InputStream is)
            throws IOException, EMgramVersionMismatch, EMgramFormatError {
        // Non-secure read with no TTE/TTL conversion; a secure static header reaching this
        // overload would hand a null IMessageProtection, session context and secure stream to the
        // read path.
        initMgramFromStream(is, null, null, null, false, null);
    }

    /**
     * Read an Mgram from the stream.
     */
    public void initMgramFromStream(InputStream is,
                                    ISecureInputStream sis,
                                    IMessageProtection mp,
                                    ClientSecurityContext csc,
                                    boolean tteTTLConvert,
                                    progress.message.msg.StreamUtilCounter sc)
            throws IOException, EMgramVersionMismatch, EMgramFormatError {

        // The static header must be read first, since its type and secure flag steer the rest of
        // the read.
        m_staticHeader = initStaticHeaderFromStream(is, m_listener, tteTTLConvert, this);

        // Returning here leaves m_dynamicHeader and m_payload as they were, which is null for an
        // Mgram built by createMgram or the byte-array constructor.
        if (getType() == 4) {
            // this type has no dynamic header and no payload
            return;
        }

        // The payload step needs the dynamic header already read, because it takes security mode,
        // message key, length and pad from it.
        m_dynamicHeader = initDynamicHeaderFromStream(is, m_staticHeader, mp, this);
       	m_payload = initPayloadFromStream(is, sis, mp, csc,
                                      m_staticHeader, m_dynamicHeader, this);
    }

    /**
     * Read an Mgram from the stream.
     */
    public static StaticHeader
        initStaticHeaderFromStream(InputStream is,
                                   IMgramStatusListener ml,
                                   boolean tteTTLConvert,
                                   Mgram m)
            throws IOException, EMgramVersionMismatch {
        // The new header receives the listener and its owning Mgram, then fills itself from the
        // stream, applying the TTE/TTL conversion when requested.
        StaticHeader result =
            new StaticHeader(ml, m);
        result.initStaticHeaderFromStream(is, tteTTLConvert);
        return result;
    }

    public static DynamicHeader
        initDynamicHeaderFromStream(InputStream is,
                                    StaticHeader sh,
                                    IMessageProtection mp,
                                    Mgram m)
            throws IOException, EMgramVersionMismatch {
        // The secure flag from the static header picks the class; mp is passed only to the secure
        // variant, so it may be null for non-secure messages.
        DynamicHeader result = null;
        if (sh.isSecure()) {
            result = new SecureDynamicHeader(m, mp);
            result.initDynamicHeaderFromStream(is);
        } else {
            result = new DefaultDynamicHeader(m);
            result.initDynamicHeaderFromStream(is);
        }
        return result;
    }

    public static Payload
        initPayloadFromStream(InputStream is,
                              ISecureInputStream sis,
                              IMessageProtection mp,
                              ClientSecurityContext csc,
                              StaticHeader sh,
                              DynamicHeader dh,
                              Mgram m)
            throws EMgramFormatError, IOException {
        Payload result = null;

        // The static header type picks the Payload subclass; any type without a case gets a
        // DefaultPayload, and type 4 returns null without reading any bytes.
        switch (sh.getType()) {
            // error
        case -1: {
            result = new ErrorPayload(m);
            break;
        }
            // acks
        case 3:
        case 14: {
            result = new AckPayload(m);
            break;
        }

            // no payload
        case 4: {
            return null;
        }

            // flow control
        case 6: {
            result = new FlowControlPayload(m);
            break;
        }

            // queue flow control
        case 18:
        case 19: {
            result = new QueueFlowControlPayload(m);
            break;
        }

            // nack
        case 20: {
            result = new NackPayload(m);
            break;
        }

            // default payload
        default: {
            result = new DefaultPayload(m);
            break;
        }
        }

        // A secure payload is read through decryption and its macs
        // are verified afterwards.
        if (sh.isSecure()) {
            // Decryption runs before MAC checks for two reasons: the MAC covers the payload as
            // read, and decryptSecurePayload decrypts the message key in the dynamic header in
            // place, which verifyMacs then uses as the MAC key.
            decryptSecurePayload(is, dh, result, sis, mp, csc);
            verifyMacs(mp, csc, sh, dh, result);
        } else {
            result.initPayloadFromStream(is);
        }
        return result;
    }

    /**
     * Not supported.
     */
    public static Mgram unserialize(boolean canBeEncrypted,
                                    DataInput in) throws IOException {
        // Unsupported; the stream methods are the only way to move this Mgram to or from bytes.
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * Not supported.
     */
    public void serialize(DataOutput out) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    private static Payload decryptSecurePayload(InputStream is,
                                                DynamicHeader dh,
                                                Payload p,
                                                ISecureInputStream sis,
                                                IMessageProtection mp,
                                                ClientSecurityContext csc)
            throws ESecurityGeneralException, IOException,
                   EMgramFormatError {
        // The security byte from the dynamic header is tested with SecurityLogic predicates to
        // choose the key and stream.
        byte security = dh.getSecurity();

        // The message key is decrypted only when a message-key digest or header MAC is in use, and
        // the message-key encryption check is reached only inside this branch. The key bytes are
        // overwritten in place, so running this twice on one header would decrypt them twice.
        if (SecurityLogic.isMKeyDigest(security) ||
            SecurityLogic.isMKeyMacHeader(security)) {
            // The message key is decrypted in place with the session key.
            mp.decryptWithSessionKey(dh.getMessageKey(), 0,
                                       dh.getSubjKeyLen(),
                                       dh.getMessageKey(), 0);

            if (SecurityLogic.isMKeyEncryption(security)) {
                // the secure input stream gets its own copy of the message key
                byte[] copyKey = new byte[dh.getSubjKeyLen()];
                System.arraycopy(dh.getMessageKey(), 0, copyKey, 0,
                                 dh.getSubjKeyLen());
                sis.setMessageKey(copyKey);
                // The secure stream is told the encrypted byte count, body plus padding; for
                // example a message length of 100 and pad of 12 makes it expect 112 bytes.
                sis.bytesExpected(dh.getMessageLength() +
                                  dh.getMessagePad());
                p.initPayloadFromStream(sis.getInputStream());
                return p;
            }
            p.initPayloadFromStream(is);
        } else if (SecurityLogic.isSKeyEncryption(security)) {
            // Session-key encryption switches sis to the connection's session key; no message key
            // is involved, and the same length plus pad sizing applies.
            sis.useSessionKey();
            sis.bytesExpected(dh.getMessageLength() +
                              dh.getMessagePad());
            p.initPayloadFromStream(sis.getInputStream());
            return p;
        } else {
            // payload is not encrypted
            p.initPayloadFromStream(is);
        }
        return p;
    }

    private static void verifyMacs(IMessageProtection mp,
                                   ClientSecurityContext csc,
                                   StaticHeader sh,
                                   DynamicHeader dh,
                                   Payload p)
            throws ESecurityGeneralException, EIntegrityCompromised {
        // The MAC input list is built only for the two digest modes; header-MAC mode uses raw
        // header bytes instead, and with none of the three modes set no check runs.
        CryptoInfoLinkedList macLinkedList = null;
        byte security = dh.getSecurity();

        // We require a MAC on the Payload
        if (SecurityLogic.isSKeyDigest(security) ||
            SecurityLogic.isMKeyDigest(security)) {
            macLinkedList = createMacInfoLinkedList(p);
        }

        if (SecurityLogic.isSKeyDigest(security)) {
            // Session-key digests are keyed with the digest key from the client security context,
            // so csc must be non-null in this mode.
            byte[] DigestKey = csc.getDigestKey();
            boolean verified = mp.verifyMac(DigestKey, 0, DigestKey.length,  
            							macLinkedList, dh.getDigest(), 0, dh.getDigestLen());
            if (!verified) {
                throw new EIntegrityCompromised();
            }
        } else if (SecurityLogic.isMKeyDigest(security)) {
            // Message-key digests use the key already decrypted by decryptSecurePayload, limited
            // to getSubjKeyLen bytes.
            boolean verified = mp.verifyMac(dh.getMessageKey(), 0,
                                            dh.getSubjKeyLen(),
                                            macLinkedList, dh.getDigest(), 0, dh.getDigestLen());
            if (!verified) {
                throw new EIntegrityCompromised();
            }
        } else if (SecurityLogic.isMKeyMacHeader(security)) {
            // Header-MAC mode verifies only the first 8 raw static-header bytes, so the payload is
            // not covered by a MAC in this mode.
            boolean verified = mp.verifyMac(dh.getMessageKey(), 0,
                                            dh.getSubjKeyLen(), sh.getRawHeader(), 0, PROTECTED_HEADER_LEN,
                                            dh.getDigest(), 0, dh.getDigestLen());
            if (!verified) {
                throw new EIntegrityCompromised();
            }
        }
    }

    /**
     * Computes a MAC over the same payload list that verifyMacs checks on read, so a receiver
     * using the same key gets a matching digest.
     */
    private byte[] calculateMac(byte[] key, IMessageProtection mp)
            throws ESecurityGeneralException {

        CryptoInfoLinkedList macLinkedList = createMacInfoLinkedList(m_payload);

        // Holding the lock on mp keeps concurrent mac calls on one shared IMessageProtection from
        // interleaving; the output array is sized to its hash size.
        synchronized (mp) {
            byte[] result = new byte[mp.getHashSize()];

            mp.mac(key, 0, key.length, macLinkedList,
                   result, 0, result.length);

            return result;
        }
    }

    /**
     * The pad is the growth the cipher adds to the payload: if mp.getOutputSize(100) returns 112,
     * the pad becomes 12, which the reader then adds back to size its secure stream.
     */
    private void recalculatePad(IMessageProtection mp) {
        int length = m_payload.length();
        int newSize = mp.getOutputSize(length);

        m_dynamicHeader.setMessagePad(newSize - length);
    }

    private static CryptoInfoLinkedList createMacInfoLinkedList(Payload p) {
        return p.createMacInfoLinkedList();
    }

    /**
     * These handle getters delegate to the payload, so the concrete Payload subclass chosen by
     * type decides what comes back.
     */
    public IQueueFlowControlHandle getQueueFlowControlHandle() {
        return m_payload.getQueueFlowControlHandle();
    }

    public IFlowControlHandle getFlowControlHandle() {
        return m_payload.getFlowControlHandle();
    }

    public IPTPFlowControlHandle getPTPFlowControlHandle() {
        // Returns null rather than throwing, so callers must check the result.
        return null;
    }

    public IAckHandle getAckHandle() {
        return m_payload.getAckHandle();
    }

    /**
     * This and the following handle getters, except getErrorHandle, are unsupported in this
     * version and throw EAssertFailure.
     */
    public synchronized IAckListHandle getAckListHandle() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public IIDRHandle getIDRHandle() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public IConnectionSyncHandle getConnectionSyncHandle() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public ITXNRequestHandle getTXNRequestHandle() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public IExtendedTXNRequestHandle getExtendedTXNRequestHandle() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public IWindowAckHandle getWindowAckHandle() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public IBrokerHandle getBrokerHandle() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public IJMSClientHandle getJMSClientHandle() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public IStateEventHandle getStateEventHandle() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public IOperationHandle getOperationHandle() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public final synchronized IBatchHandle getBatchHandle() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public IRoutingHandle getRoutingHandle() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public IReplicatedMgramHandle getReplicatedMgramHandle() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public boolean supportsRouting() {
        return false;
    }

    public boolean supportsOperationHandle() {
        return false;
    }

    public ISaverOpHandle getSaverOpHandle() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public IMessageProtection getMessageProtection() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public IErrorHandle getErrorHandle() {
        return m_payload.getErrorHandle();
    }

    public IMgramConverterHandle getMgramConverterHandle() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // The Mgram interface method implementation starts here.
    //
    ///////////////////////////////////////////////////////////////////////

    public boolean isSecure() {
        return m_staticHeader.isSecure();
    }

    public boolean isGuarenteed() {
        return m_staticHeader.isGuarenteed();
    }

    public long getGuarenteedTrackingNum() {
        // Read from the payload, while the guaranteed flag itself lives in the static header;
        // setGuarenteed writes both.
        return m_payload.getGuarenteedTrackingNum();
    }

    public void setSuccessor(boolean value) {
        // Each static-header setter first calls unprotectStaticHeader so a header shared with a
        // protectedClone partner is copied rather than changed for both Mgrams.
        unprotectStaticHeader();
        m_staticHeader.setSuccessor(value);
    }

    public byte getSecurity() {
        return m_dynamicHeader.getSecurity();
    }

    public int getMessageLength() {
        return m_dynamicHeader.getMessageLength();
    }

    public int getBodyLength() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public int getMessagePad() {
        return m_dynamicHeader.getMessagePad();
    }

    public void setMessageKey(byte[] key) {
        // The dynamic header is unprotected first, so a shared header is not changed for both
        // Mgrams.
        unprotectDynamicHeader();
        m_dynamicHeader.setMessageKey(key);
    }

    public byte[] getMessageKey() {
        return m_dynamicHeader.getMessageKey();
    }

    public int getDestinationAddressFormat() {
        return m_staticHeader.getDestinationAddressFormat();
    }

    public byte[] getDestinationAddress() {
        return m_payload.getDestinationAddress();
    }

    public void setDestinationAddress(byte[] address, int daf) {
        // The format is stored in the static header while the address bytes live in the payload;
        // only the static header is covered by the protection flag.
        unprotectStaticHeader();
        m_staticHeader.setDestinationAddressFormat(daf);
        m_payload.setDestinationAddress(address);
    }

    public int getSourceAddressFormat() {
        return m_staticHeader.getSourceAddressFormat();
    }

    public int getRequestReplyFieldType() {
        return m_staticHeader.getRequestReplyFieldType();
    }

    public byte getType() {
        return m_staticHeader.getType();
    }

    public void setType(byte type) {
        unprotectStaticHeader();
        m_staticHeader.setType(type);
    }

    public void sync() {
        // Both headers are made private before syncing, so syncing cannot alter a header still
        // shared with another Mgram; then all three parts sync.
        unprotectStaticHeader();
        unprotectDynamicHeader();
        m_staticHeader.sync();
        m_dynamicHeader.sync();
        m_payload.sync();
    }

    public boolean hasTxn() {
        return m_staticHeader.hasTxn();
    }

    public boolean isTransactionalPublish() {
        // The transactional-publish, sequence, ack-no-reply, sender, database and log-event
        // accessors below are unsupported and throw EAssertFailure.
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setTxnPublish(int tid, int txnseq) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public int getTxnPublishTid() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public int getTxnPublishTidSeqNo() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public long getSequenceNumber() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setSequenceNumber(long sequence_number) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setAckNoReply(boolean value) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public boolean isAckNoReply() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public int getChannel() {
        return m_staticHeader.getChannel();
    }

    public void setChannel(int channel) {
        unprotectStaticHeader();
        m_staticHeader.setChannel(channel);
    }

    public boolean isPostSV22() {
		return m_staticHeader.isPostSV22();
    }

    public boolean hasSessionVer() {
		return m_staticHeader.hasSessionVer();
    }

    public void setSessionVer(byte version) {
        // Like the other static-header setters, this one unprotects first, so a header shared by
        // protectedClone is not changed for both Mgrams.
        unprotectStaticHeader();
        m_staticHeader.setSessionVer(version);
    }

    public void setSenderID(long id) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public long getSenderID() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public boolean isFromDB() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setFromDB(boolean value) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public Object getLogEvent() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setLogEvent(Object event) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public boolean isReply() {
        return m_staticHeader.isReply();
    }

    public boolean isRequest() {
        return m_staticHeader.isRequest();
    }

    public boolean isSend() {
        return m_staticHeader.isSend();
    }

    public byte getPriority() {
        return m_staticHeader.getPriority();
    }

    /**
     * Null-safe, unlike most accessors here: an Mgram whose payload or dynamic header was never
     * built, such as a type 4 read from a stream, yields null.
     */
    public byte[] getPayload() {
        if (m_payload != null) {
            return m_payload.toByteArray();
        }
        return null;
    }

    public byte[] getDynamicHeader() {
        if (m_dynamicHeader != null) {
            return m_dynamicHeader.toByteArray();
        }
        return null;
    }

    public int getRouteLimit() {
        return m_staticHeader.getRouteLimit();
    }

    public void setRouteLimit(int routeLimit) {
        unprotectStaticHeader();
        m_staticHeader.setRouteLimit(routeLimit);
    }

    public boolean isSuccessor() {
        return m_staticHeader.isSuccessor();
    }

    public boolean isJMSPersistent() {
        return m_staticHeader.isJMSPersistent();
    }

    public boolean isPubSub() {
        // Each compares the static-header type byte with one fixed code, so both are false for
        // every other type.
        return (getType() == 2);
    }

    public boolean isPTP() {
        return (getType() == 12);
    }

    public int getReplyPriority() {
        return m_payload.getReplyPriority();
    }

    public void setReplyPriority(int priority) {
        m_payload.setReplyPriority(priority);
    }

    public boolean isTTE() {
        // A TTE of zero means none is set; removeTTE uses enableTTE(false) instead of storing
        // zero.
        return ((m_staticHeader.getTTE()) != 0);
    }

    public long getTTE() {
        return m_staticHeader.getTTE();
    }

    public void setTTE(long time) {
        unprotectStaticHeader();
        m_staticHeader.setTTE(time);
    }

    public void removeTTE() {
        unprotectStaticHeader();
        m_staticHeader.enableTTE(false);
    }

    public void setDiscardable(boolean value) {
        unprotectStaticHeader();
        m_staticHeader.setDiscardable(value);
    }

    public boolean isDiscardable() {
        return m_staticHeader.isDiscardable();
    }

    public final void setRejectable(boolean rejectable) {
        // Rejectable and instrumented marks cannot be set; their getters always return false.
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public final boolean isRejectable() {
        return false;
    }

    public final synchronized void setInstrumented(boolean instrumented) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public final synchronized boolean isInstrumented() {
        return false;
    }

    public void setJMSPersistent(boolean value) {
        unprotectStaticHeader();
        m_staticHeader.setJMSPersistent(value);
    }

    public void setSecurityAttribute(byte value) {
        // The dynamic header is unprotected first, so this does not affect any Mgram still sharing
        // it.
        unprotectDynamicHeader();
        // Stores the raw security byte that the read and write paths later test with
        // SecurityLogic.
        m_dynamicHeader.setSecurityAttributeByte(value);
    }

    /**
     * Both headers are unprotected first because the static flag is changed and the dynamic header
     * object is swapped for a secure variant that uses mp; a sharing Mgram keeps its old headers.
     */
    public void setMgramSecure(IMessageProtection mp) {
        unprotectStaticHeader();
        unprotectDynamicHeader();

        m_staticHeader.setMgramSecure(true);

        // The dynamic header builds and returns the replacement object, which becomes this Mgram's
        // header.
        m_dynamicHeader = m_dynamicHeader.getSecureDynamicHeader(mp);
    }

    public void setMgramNonSecure() {
        unprotectStaticHeader();
        unprotectDynamicHeader();

        m_staticHeader.setMgramSecure(false);

        // The reverse swap to a non-secure dynamic header object, made after the static secure
        // flag is cleared.
        m_dynamicHeader = m_dynamicHeader.getNonSecureDynamicHeader();
    }

    public void setPriority(byte value) {
        unprotectStaticHeader();
        m_staticHeader.setPriority(value);
    }

    public boolean hasSubject() {
        return m_payload.hasSubject();
    }

    public ISubject getSubject() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public int getSubjectFormat() {
        // The subject format is not a field of its own; it is the destination address format from
        // the static header.
        return m_staticHeader.getDestinationAddressFormat();
    }

    public void setSubject(String subject) {
        m_payload.setSubject(subject);
    }

    /**
     * The subject of a data mgram as a string, or null when it has none (getSubject is not
     * supported in this version; the converter to v25 reads the subject here).
     */
    public String getSubjectString() {
        // Guards against a null payload, so a type 4 Mgram read from a stream returns null here.
        return (m_payload != null && m_payload.hasSubject()) ? m_payload.getSubject() : null;
    }

    public void setSubject(String subject, int format) {

        // Setting a subject with a format, like getSubject, is unsupported; setSubject(String)
        // stores it in the payload instead.
        throw new EAssertFailure("INVALID OPERATION.");
    }

    public void setSubject(ISubject subject, int format) {

        throw new EAssertFailure("INVALID OPERATION.");
    }

    public boolean hasBody() {
        return m_payload.hasBody();
    }

    public void setBody(byte[] body) {
        // A null body is passed on with length 0, otherwise the array's full length is used.
        if (body != null) {
            setBody(body, body.length);
        } else {
            setBody(body, 0);
        }
    }

    public void setBody(byte[] body, int length) {
        m_payload.setBody(body, length);
    }

    /**
     * Returns the length of the payload, or -1 if the payload is not defined for
     * this instance.
     */
    public int getPayloadLength() {
        // For example a type 4 Mgram read from a stream has no payload and reports -1.
        return m_payload == null ? -1 : m_payload.length();
    }

    public void setSidebandData(ISidebandData sd) {
        m_payload.setSidebandData(sd);
    }

    public ISidebandData getSidebandData() {
        return m_payload.getSidebandData();
    }

    public ISidebandData getSidebandDataReadOnly() {
        return getSidebandData();
    }

    public boolean hasSidebandData() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void createSidebandDataIfNeeded() {
        m_payload.createSidebandDataIfNeeded();
    }

    public String getRouting() {
        // The cast requires the payload's sideband data to be this package's SidebandData; a null
        // result gives a null routing.
        SidebandData sd = (SidebandData)getSidebandData();
        if (sd != null) {
            return sd.getRouting();
        } else {
            return null;
        }
    }

    /**
     * True when the routing names a node other than the local one.
     */
    public boolean forRemoteNode(String localNodeName) {

        // Null, empty or equal to localNodeName counts as local: with local name "n1", routing
        // "n1" or "" gives false and "n2" gives true.
        String node = getRouting();
        if (node == null ||
            node.equals(localNodeName) ||
            node.equals(""))
            return false;
        else
            return true;
    }

    public String getCorrectedRemoteNode(String localNodeName) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public byte[] getRawBody() {
        return m_payload.getRawBodyBuffer();
    }

    public boolean hasID() {
        return m_staticHeader.hasID();
    }

    public void setID(byte[] value) {
        // The static header flag says an ID is present while the ID bytes are kept in the payload,
        // so both are set together.
        unprotectStaticHeader();
        m_staticHeader.enableID();
        m_payload.setID(value);
    }

    public byte[] getID() {
        return m_payload.getID();
    }

    public void clearID() {
        m_payload.clearID();
    }

    public void clearAddresses() {
        // Addresses are tracked in both parts (formats in the static header, bytes in the
        // payload), so both are cleared.
        unprotectStaticHeader();
        m_staticHeader.clearAddresses();
        m_payload.clearAddresses();
    }

    public void setRequestReplySend() {
        unprotectStaticHeader();
        m_staticHeader.setRequestReplyType(RRS_SEND);
    }

    public void setRequestReplyReply() {
        unprotectStaticHeader();
        m_staticHeader.setRequestReplyType(RRS_REPLY);
    }

    /**
     * Designate this message as guarenteed and set the tracking number.
     */
    public void setGuarenteed(long tracking) {
        // The guaranteed flag goes in the static header and the tracking number in the payload;
        // setReliable clears the flag and stores a tracking number of 0.
        unprotectStaticHeader();
        m_staticHeader.setGuarenteed(true);
        m_payload.setGuarenteed(tracking);
    }

    public void setReliable() {
        unprotectStaticHeader();
        m_staticHeader.setGuarenteed(false);
        m_payload.setGuarenteed(0L);
    }

    public void setTxn(int tid) {
        // The transaction flag sits in the static header and the id in the payload; removeTxn
        // clears only the flag, leaving the payload id in place.
        unprotectStaticHeader();
        m_staticHeader.setTxn(true);
        m_payload.setTxn(tid);
    }

    public int getTxnId() {
        return m_payload.getTxnId();
    }

    public void removeTxn() {
        unprotectStaticHeader();
        m_staticHeader.setTxn(false);
    }

    public void setRequest(long tracking, String subject) {

        throw new EAssertFailure("INVALID OPERATION.");
    }

    public int serializedLength() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public int memoryLength() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void saveMemory() {
    }

    public int networkLength() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public ISubject getReplySubject() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public byte[] getReplyToAddress() {
        return m_payload.getReplyToAddress();
    }

    public int getReplyToAddressFormat() {
        return m_payload.getReplyToAddressFormat();
    }

    public void setReplyToAddressFormat(int type) {
        m_payload.setReplyToAddressFormat(type);
    }

    public String getReplyToAddressString() {
        return m_payload.getReplyToAddressString();
    }

    public void setReplyToString(String value) {
        m_payload.setReplyToString(value);

    }

    public void setReply(IMgram nm) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public int getReplyFormat() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setReplyFormat(int format) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setRequestReplyType(int type) {
        unprotectStaticHeader();
        m_staticHeader.setRequestReplyType(type);
    }

    /**
     * The reply tracking number is stored in the last 4 bytes of the
     * destination address.
     */
    public int getReplyTracking() throws ENoTrackingNum {

        // Both the static header and the payload must allow reply tracking, or ENoTrackingNum is
        // thrown before the address is read.
        if (!m_staticHeader.canHaveReplyTracking() ||
            !m_payload.canHaveReplyTracking()) {
            throw new ENoTrackingNum();
        }

        byte[] address = m_payload.getDestinationAddress();
        // The number is read from the final four bytes: for a 20-byte address the read starts at
        // offset 16.
        int p = address.length - 4;
        return ArrayUtil.readInt(address, p);
    }

    /**
     * The tracking number is stored in the last 4 bytes of the
     * reply-to address.
     */
    public int getReplyToAddressTracking() throws ENoTrackingNum {

        // No format check is made here; the reply-to address must hold at least 4 bytes, and its
        // last four are read as the number.
        byte[] address = m_payload.getReplyToAddress();
        int p = address.length - 4;
        return ArrayUtil.readInt(address, p);
    }

    public void writeMgramToNetworkStream(OutputStream os,
                                          ClientSecurityContext csc,
                                          ISecureOutputStream sos,
                                          IMessageProtection mp,
                                          MgramDeliveryContext ctx)
            throws IOException {
        // The delivery context is not used, and the TTE/TTL conversion is always applied on this
        // network path.
        writeMgramToStream(os, csc, sos, mp, true);
    }

    public void writeMgramToNetworkStream(OutputStream os, int channel,
                                          ClientSecurityContext csc,
                                          ISecureOutputStream sos,
                                          IMessageProtection mp,
                                          MgramDeliveryContext ctx)
            throws IOException{}

    /**
     * Serialize the Mgram to a stream.
     */
    public void writeMgramToStream(OutputStream os) throws IOException {
        // These overloads pass null security objects, so they suit non-secure Mgrams; a secure one
        // would need mp for padding and csc for a session-key digest.
        writeMgramToStream(os, null, null, null, false);
    }

    public void writeMgramToStream(OutputStream os, boolean tteTTLConvert)
            throws IOException {
        writeMgramToStream(os, null, null, null, tteTTLConvert);
    }

    /**
     * Serialize the Mgram to a stream.
     */
    public void writeMgramToStream(OutputStream os, ClientSecurityContext csc,
                                   ISecureOutputStream sos, IMessageProtection mp,
                                   boolean tteTTLConvert)
            throws IOException {

      // The write order matches initMgramFromStream: static header, then, unless the type is 4,
      // dynamic header and payload.
      writeStaticHeaderToStream(os, tteTTLConvert);

      if (m_staticHeader.getType() == 4) {
          // this type has no dynamic header and no payload
          return;
      }
      
      // The dynamic header must go out before the payload, but for secure Mgrams it carries a MAC
      // and pad derived from the payload, which writeDynamicHeaderToStream works out first.
      writeDynamicHeaderToStream(os, csc, mp, null);
      writePayloadToStream(os, sos);
    }

    public void writeStaticHeaderToStream(OutputStream os, boolean tteTTLConvert) throws IOException {
      // The -1 is the value this method always hands to the static header's writeToStream.
      m_staticHeader.writeToStream(os, -1, tteTTLConvert);
    }
    
    public void writeDynamicHeaderToStream(OutputStream os, 
    									   ClientSecurityContext csc,
    									   IMessageProtection mp,
    									   MgramDeliveryContext ctx) throws IOException {
      if (isSecure()) {
        // In session-key digest mode the payload MAC is keyed with the context's digest key and
        // stored in the header before it is written.
        if (SecurityLogic.isSKeyDigest(getSecurity())) {
            byte[] sessionKey = csc.getSessionKey();
            byte[] key = new byte[sessionKey.length];
            System.arraycopy(sessionKey, 0, key, 0, sessionKey.length);

            byte[] mac = calculateMac(csc.getDigestKey(), mp);
            m_dynamicHeader.setMessageDigest(mac);
        }

        // The pad is recomputed on every secure write so it matches the current payload length,
        // even if the body changed after the last write.
        recalculatePad(mp);

        m_dynamicHeader.writeToStream(os, mp);
      } else {
        m_dynamicHeader.writeToStream(os);
      }
    }

    public void writePayloadToStream(OutputStream os, ISecureOutputStream sos) throws IOException {

      if (isSecure()) {
            // Only session-key encryption routes the payload through the secure output stream;
            // every other secure mode writes it to os directly.
            if (SecurityLogic.isSKeyEncryption(getSecurity())) {
                sos.useSessionKey();
                OutputStream ios = sos.getOutputStream();
                m_payload.writeToStream(ios);
                // Flushing the wrapped stream pushes any encrypted bytes still buffered by the
                // cipher layer before the caller writes more.
                ios.flush();
            } else {
               m_payload.writeToStream(os);
            }
        } else {
            m_payload.writeToStream(os);
        }
    }


    /**
     * Concatenates the three serialized parts in wire order: with parts of 12, 30 and 100 bytes
     * the result is 142 bytes, the dynamic header at offset 12 and the payload at offset 42. All
     * three parts must be non-null.
     */
    public byte[] toByteArray() {
        byte[] staticHeader = m_staticHeader.toByteArray();
        byte[] dynamicHeader = m_dynamicHeader.toByteArray();
        byte[] payload =m_payload.toByteArray();

        int staticLength = staticHeader.length;
        int dynamicLength = dynamicHeader.length;
        int payloadLength =  payload.length;
        int totalLength = staticLength + dynamicLength + payloadLength;

        byte[] newByteArray = new byte[totalLength];

        System.arraycopy(staticHeader,  0, newByteArray, 0,             staticLength);
        System.arraycopy(dynamicHeader, 0, newByteArray, staticLength,   dynamicLength);
        System.arraycopy(payload,       0, newByteArray, staticLength + dynamicLength, payloadLength);

        return newByteArray;
    }


    public byte getVersion() {
        return m_staticHeader.getVersion();
    }

 
	public byte getSessionVersion() {
		return m_staticHeader.getSessionVersion();
	}

    /*
     * This method forces post 2.2 behaviors.
     */
    public void setPostV22() {
        // Sets the post-2.2 flag on the static header, which isPostSV22 then reports.
        m_staticHeader.setPostV22(true);
    }

    void setVersion(byte version) {
        // Package-private; it copies a shared static header before changing the version byte.
        unprotectStaticHeader();
        m_staticHeader.setVersion(version);
    }

    public void setStatus(int value) {
        m_status = value;
    }

    public int getStatus() {
        return m_status;
    }

    public static Mgram createMgram(InputStream is, byte[] buffer,
                                    ISecureInputStream sis,
                                    IMessageProtection mp,
                                    ClientSecurityContext csc,
                                    boolean tteTTLConvert)
            throws IOException, EMgramVersionMismatch, EMgramFormatError {
        Mgram mgram = null;

        // Starts from an uninitialized Mgram so every part comes from the stream; the byte buffer
        // argument is not read, and a null counter is passed on.
        mgram = new Mgram(false);
        mgram.initMgramFromStream(is, sis, mp, csc, tteTTLConvert, null);

        return mgram;
    }

    public void dump() {
        // Unsupported in this version, like the stream-handle, non-secure stream and enqueued-size
        // methods below.
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public ObjectInput getPayloadInputStreamHandle() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public ObjectOutput getPayloadOutputStreamHandle() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void writeMgramToStreamNonSecure(OutputStream os, boolean tteTTLConvert, MgramDeliveryContext ctx) throws IOException {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void writeMgramToNetworkStreamNonSecure(OutputStream os, int channel, boolean tteTTLConvert, MgramDeliveryContext ctx) throws IOException {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void initMgramFromStreamNonSecure(byte version,
                                             InputStream is,
                                             boolean tteTTLConvert,
                                             progress.message.msg.StreamUtilCounter sc)
            throws IOException, EMgramVersionMismatch, EMgramFormatError {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setEnqueuedSize(int size) {
     	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public int getEnqueuedSize() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
            

    public boolean isEnqueuedSizeSet() {
	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void removeEnqueuedSize() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public boolean contains(Object obj) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public synchronized void setLimiterSizeIncrement(int size) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void markLimiterSize() {		
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public int getLimiterSize() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * The replication, undelivered-destination and queue queries below are unsupported and throw.
     */
    public boolean isNonPersistentReplicated() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public boolean requiresXOnceDelivery() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setNonPersistentReplicated(boolean value) {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public boolean hasUndeliveredDestination() {
	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setUndeliveredDestination(boolean value) {
	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public boolean isQueueMessage() {
	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public boolean hasStreamVersion() {
        // Stream versions are never present in this version, so the stream version, flag and
        // compression accessors below all throw.
        return false;
    }

    public byte getStreamVersion() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public byte getStreamFlags() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setStreamVersion(byte vers) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setStreamFlags(byte flags) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setCompressionEnabled(boolean b) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public boolean isCompressionEnabled() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public byte getCompressionId() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setCompressionId(byte vers) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setNoOutqueueExpire(boolean value) {
        // Outqueue-expiry and re-enqueue counters are unsupported and throw.
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public boolean getNoOutqueueExpire() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public byte getReenqueueCount() {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setReenqueueCount(byte reenqueues) {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * Delivery cancellation is not tracked: this setter does nothing and isDeliveryCancelled
     * always returns false.
     */
    public void setDeliveryCancelled() {
    }

    public boolean isDeliveryCancelled() {
	return false;
    }

}
