/*
 * Converts mgrams between the v25 wire format and the v26 in-memory format. On input, a v25 mgram
 * is read with the configured security streams and context, its static header is copied with the
 * version byte set to 26, and its dynamic header, payload properties and sideband are carried over
 * into a new v26 mgram. On output, each v26 mgram is rebuilt as a v25 mgram and written, and
 * secure mgrams are first re-MACed, re-encrypted or re-padded with the message key or the session
 * key. Operation payloads travel after their parent mgram as an int count followed by that many
 * mgrams. initializeConverter must run first, because it sets the security context, streams,
 * message protection, message-key buffer and counter that the other methods read.
 */
package progress.message.msg.v26;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramDeliveryContext;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.SecurityLogic;

/**
 * MgramConverter25 converts v25 mgrams to v26 and v26 mgrams to v25.
 */

public class MgramConverter25 extends DebugObject implements IMgramConverter
{
    // for v25 mgrams
    private IMgramConverter       m_converter;
    /**
     * Security context, secure streams and message protection come from initializeConverter and
     * stay null until it runs.
     */
    private ClientSecurityContext m_csc;
    private ISecureInputStream    m_sis;
    private ISecureOutputStream   m_sos;
    private boolean               m_tteTTLConvert;
    private IMessageProtection    m_mp;
    private IMgramStatusListener  m_listener;
    private boolean               m_canBeEncrypted; 
    /**
     * Sized in initializeConverter to the encrypted length of one secret key under m_mp, and
     * reused by every message-key delivery, which overwrites it each time.
     */
    private byte[]                m_encryptedMessageKey;
    private IMessageProtection    m_decryptMp;
    /**
     * Created only by initializeConverter, so it is null before then and createMgram then skips
     * the reset.
     */
    private StreamUtilCounter     m_counter = null;

    /**
     * The v25 creator is loaded by reflection, and initializeConverter later passes the same
     * properties on to it.
     */
    public MgramConverter25() throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "MgramConverter25" : (String) null);
        Class converterClass = Class.forName("progress.message.msg.v25.MgramCreator");
        m_converter = (IMgramConverter) converterClass.newInstance();
    }

    /**
     * Construct a v26 Mgram from the specified input stream.
     */
    public IMgram createMgram(InputStream is) throws IOException, EMgramVersionMismatch, EMgramFormatError
    {
        // The counter is reset per mgram, and each nested operation payload read below resets it
        // again.
        if (m_counter != null)
            m_counter.resetCounter();

        Mgram result = new Mgram(false);

        progress.message.msg.v25.Mgram oldMgram = progress.message.msg.v25.Mgram.createMgram(is, m_sis, m_mp, m_csc, m_listener, m_counter, m_tteTTLConvert);
        // An int count follows the v25 mgram, then that many nested mgrams, each read by this same
        // method and attached to the v25 mgram's operation handle.
        if (oldMgram.supportsOperationHandle()) {
            int size = StreamUtil.readInt(is);
            for (int count = 0; count < size; count++) {
                IMgram payload = createMgram(is); 
                oldMgram.getOperationHandle().addMgram(payload);
            }
        }

        byte[] oldShArray = oldMgram.getMgramConverterHandle().getInternalStaticHeader();
        byte[] newSh = createV26sh(oldShArray);

        result.setStaticHeader(newSh);
        
        if (m_tteTTLConvert)
            result.getTTE();
        
        // Mgrams whose static header type is 4 get no dynamic header or payload; at most a single
        // session-version byte follows, read only when the header flags it.
        if (StaticHeader.getType(newSh) != 4) {
            // Null key and digest make createV26dh copy both values from the v25 dynamic header.
            DynamicHeader newDh = createV26dh(oldMgram.isSecure(), m_mp, oldMgram.getMgramConverterHandle().getInternalDynamicHeader(), null, null, result);
            result.setDynamicHeader(newDh);

            setV26Payload(oldMgram, result);
        }
        else {
            if (StaticHeader.hasSessionVer(newSh))
                result.setSessionVer(StreamUtil.readByte(is));
        }

        return(result); 
    }

    void setV26Payload(IMgram oldMgram, Mgram newMgram) throws IOException
    {
        // The v25 payload is moved across as a property map, not as raw bytes.
        HashMap oldPayload = oldMgram.getMgramConverterHandle().getInternalPayload().getPayloadProperties();

        // create payload
        Payload newPayload = MgramCreator.getPayloadObject(oldMgram.getType(), newMgram);
        newMgram.setPayload(newPayload);

        // A null payload object means the type carries no payload, so nothing more is copied.
        if (newPayload != null) {
            newMgram.getMgramConverterHandle().getInternalPayload().setPayloadProperties(oldPayload);
            newPayload.initRemainingPayload();
            newPayload.sync();

            // Only types 2, 12 and 25 carry sideband data here.
            if (oldMgram.getType() == 2 || oldMgram.getType() == 12 || oldMgram.getType() == 25) {
                progress.message.msg.v25.SidebandData oldSideband = (progress.message.msg.v25.SidebandData)oldMgram.getSidebandData();

                if (oldSideband != null) {
                    // The routing string must be read before createV26Sideband, because that call
                    // clears routing on the v25 sideband; routing and the GSA flag then go to the
                    // routing handle instead of the sideband.
                    String oldRouting = oldSideband.getAllRoutingString();

                    SidebandData newSideband = createV26Sideband(oldSideband);
                    newMgram.setSidebandData(newSideband);
                    
                    newMgram.getRoutingHandle().setGSAPublication(oldSideband.isGSAPublication());
                    newMgram.getRoutingHandle().setRouting(oldRouting);

                }
            }
        }
    }

    // builds the v25 payload from the payload properties of the v26 mgram
    progress.message.msg.v25.Payload setV25Payload(progress.message.msg.v25.Mgram oldMgram, IMgram newMgram)
    {
        HashMap newPayload = newMgram.getMgramConverterHandle().getInternalPayload().getPayloadProperties();

        // create payload for v25 mgram
        progress.message.msg.v25.Payload oldPayload = progress.message.msg.v25.MgramCreator.getPayloadObject(newMgram.getType(), oldMgram);
        oldMgram.setPayload(oldPayload);

        if (oldPayload != null) {
            // Sideband data is removed from the map because it is rebuilt below from the v26
            // sideband and routing handle.
            newPayload.remove("DP_SIDEBAND_DATA");
            oldMgram.getMgramConverterHandle().getInternalPayload().setPayloadProperties(newPayload);

            if (oldMgram.getType() == 2 || oldMgram.getType() == 12 || oldMgram.getType() == 25) {
                ISidebandData newSideband = newMgram.getSidebandData();

                if (newSideband != null) {
                    progress.message.msg.v25.SidebandData oldSideband = createV25Sideband(newSideband);

                    // The v25 sideband carries routing and the GSA flag itself, so both are copied
                    // from the v26 routing handle.
                    oldSideband.setRouting(newMgram.getRoutingHandle().getAllRoutingString());
                    oldSideband.setGSAPublication(newMgram.getRoutingHandle().isGSAPublication());

                    oldMgram.setSidebandData(oldSideband);    
                }
            }
        }

        // Null when the v25 creator has no payload object for this type.
        return oldPayload;
    }

    /**
     * A default header holding the message length is wrapped in a secure header when the mgram is
     * secure. A non-null digest or key argument overrides the value from the source header; every
     * caller in this class passes null for both, so the source values are copied. The pad and the
     * security attribute byte are always copied.
     */
    progress.message.msg.v25.DynamicHeader createV25dh(boolean isSecure, IMessageProtection mp, IMgramConverterHandle.IDynamicHeader newDh, byte[] encryptedMessageKey, byte[] digest, progress.message.msg.v25.Mgram oldMgram) throws IOException
    {
        progress.message.msg.v25.DynamicHeader dh = new progress.message.msg.v25.DefaultDynamicHeader(oldMgram);
        dh.setMessageLength(newDh.getMessageLength());

        if (isSecure) {
            dh = new progress.message.msg.v25.SecureDynamicHeader(mp, dh);
            if (digest != null)
                dh.setMessageDigest(digest);
            else
                dh.setMessageDigest(newDh.getDigest());

            if (encryptedMessageKey != null)
                dh.setMessageKey(encryptedMessageKey);
            else
                dh.setMessageKey(newDh.getMessageKey());

            dh.setMessagePad(newDh.getMessagePad());
            dh.setSecurityAttributeByte(newDh.getSecurity());
        }

        return dh;
    }

    /**
     * Mirror of createV25dh for the opposite direction, with the same rule that non-null key or
     * digest arguments win over the source header's values.
     */
    DynamicHeader createV26dh(boolean isSecure, IMessageProtection mp, IMgramConverterHandle.IDynamicHeader oldDh, byte[] encryptedMessageKey, byte[] digest, Mgram newMgram) throws IOException
    {
        DynamicHeader dh = new DefaultDynamicHeader(newMgram);
        dh.setMessageLength(oldDh.getMessageLength());
        if (isSecure) {
            dh = new SecureDynamicHeader(mp, dh);
            if (digest != null)
                dh.setMessageDigest(digest);
            else
                dh.setMessageDigest(oldDh.getDigest());

            if (encryptedMessageKey != null)
                dh.setMessageKey(encryptedMessageKey);
            else
                dh.setMessageKey(oldDh.getMessageKey());

            dh.setMessagePad(oldDh.getMessagePad());
            dh.setSecurityAttributeByte(oldDh.getSecurity());
        }
        return dh;
    }

    SidebandData createV26Sideband(progress.message.msg.v25.SidebandData oldSideband)
    {
        // This changes the caller's v25 sideband; the caller has already saved the routing string
        // for the routing handle.
        oldSideband.setRouting(null);

        SidebandData newSideband = new SidebandData();
        // The new sideband is decoded from the old one's raw buffer starting at offset 0.
        newSideband.fromByteArray(oldSideband.getRawSidebandBuffer(), 0);

        return newSideband;
    }

    progress.message.msg.v25.SidebandData createV25Sideband(ISidebandData newSideband)
    {
        progress.message.msg.v25.SidebandData oldSideband = new progress.message.msg.v25.SidebandData();
        oldSideband.fromByteArray(newSideband.getRawSidebandBuffer(), 0);

        return oldSideband;
    }

    public IMgram createMgram(byte version, InputStream is) throws IOException,EMgramVersionMismatch,EMgramFormatError
    {
        return null;
    }

    private void writeMgramToNetworkStream(IMgram m, int channel, OutputStream os) throws IOException
    {
        // Mgrams that are already version 25 are written as they are; every other mgram is
        // converted first.
        if (m.getVersion() != 25) {
            progress.message.msg.v25.Mgram oldMgram = createv25Mgram(m, channel);

            oldMgram.writeMgramToStream(os, m_csc, m_sos, m_mp, m_tteTTLConvert);
        }
        else
            m.writeMgramToStream(os, m_csc, m_sos, m_mp, m_tteTTLConvert);
    }

    private progress.message.msg.v25.Mgram createv25Mgram(IMgram m, int channel) throws IOException
    {
        progress.message.msg.v25.Mgram oldMgram = new progress.message.msg.v25.Mgram(false);
        // The header is a copy, so the v26 mgram's own static header keeps its version and
        // channel.
        byte[] oldSh = createV25sh(m, channel);
        oldMgram.setStaticHeader(oldSh);

        IMgramConverterHandle.IDynamicHeader newDh = m.getMgramConverterHandle().getInternalDynamicHeader();
        boolean isSecure = m.isSecure();

        // The pad is recalculated on the source v26 mgram before its dynamic header is copied, so
        // the v25 header receives the current pad; this changes the source mgram.
        if (isSecure)   // recalculate the pad
            m.getMgramConverterHandle().recalculatePad(m_mp);

        oldMgram.setDynamicHeader(createV25dh(isSecure, m_mp, newDh, null, null, oldMgram));
        setV25Payload(oldMgram, m);

        return oldMgram;
    }

    private void messageKeySlicedDelivery(IMgram m, int channel, OutputStream os, MgramDeliveryContext ctx) throws IOException
    {
        // work on a copy of the mgram if it is encrypted with the message key
        // or its guaranteed format has to be corrected
        if (SecurityLogic.isMKeyEncryption(m.getSecurity()) || m.getBrokerHandle().isGuarFormatIncorrect()) {
            try {
                m = (IMgram)m.protectedClone();
            }
            catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        // Decrypting with m_decryptMp lets the v25 copy be built from plaintext, which is then
        // re-protected with m_mp.
        if (SecurityLogic.isMKeyEncryption(m.getSecurity()))
            m.getBrokerHandle().decryptMessageWithMessageKey(m_decryptMp);

        // The flag is cleared first; a non-guaranteed mgram becomes guaranteed using the broker's
        // DB tracking value, and a guaranteed one is switched to reliable.
        if (m.getBrokerHandle().isGuarFormatIncorrect()) {
            m.getBrokerHandle().setGuarFormatIncorrect(false);
            if (!m.isGuarenteed())
                m.setGuarenteed(m.getBrokerHandle().getDbTracking());
            else
                m.setReliable();
        }

        // now create v25 mgram from v26
        progress.message.msg.v25.Mgram oldMgram = createv25Mgram(m, channel);
        IMgramConverterHandle mch = oldMgram.getMgramConverterHandle();

        // With a message-key digest, the MAC is computed before encryption; otherwise only the
        // header is MACed, and no encryption step is applied.
        if (SecurityLogic.isMKeyDigest(oldMgram.getSecurity())) {
            oldMgram.getBrokerHandle().macMessageWithMessageKey(m_mp);
            if (SecurityLogic.isMKeyEncryption(oldMgram.getSecurity()))
                oldMgram.getBrokerHandle().encryptMessageWithMessageKey(m_mp);
        }
        // message key mac header
        else if (SecurityLogic.isMKeyMacHeader(oldMgram.getSecurity()))
            oldMgram.getBrokerHandle().macHeaderWithMessageKey(m_mp);

        // The message key is encrypted into the shared buffer, copied into the v25 dynamic header,
        // and the pad is then recalculated for the updated header.
        oldMgram.getBrokerHandle().encryptMessageKey(m_encryptedMessageKey, m_mp);

        // update the dynamic header with the newly encrypted message key
        mch.getInternalDynamicHeader().setMessageKey(m_encryptedMessageKey);
        mch.recalculatePad(m_mp);

        // now write mgram
        oldMgram.writeMgramToStream(os, m_csc, m_sos, m_mp, m_tteTTLConvert);

        // Operation payloads are delivered after the parent, each through secureDeliver.
        deliverSecureOperationPayloads(m, channel, m_csc, os, ctx);
    }

    private void sessionKeySlicedDelivery(IMgram m, int channel, ClientSecurityContext csc, OutputStream os, MgramDeliveryContext ctx) throws IOException
    {
        progress.message.msg.v25.Mgram oldMgram = createv25Mgram(m, channel);
        IMgramConverterHandle mch = oldMgram.getMgramConverterHandle();

        // The pad is recalculated on the v25 copy before the MAC is computed over it.
        mch.recalculatePad(m_mp);

        // Mgrams without a session-key digest get a null digest written into the header.
        byte[] mac = null;
        if (SecurityLogic.isSKeyDigest(m.getSecurity()))
            mac = mch.calculateMac(csc.getDigestKey(), m_mp); 

        mch.getInternalDynamicHeader().setMessageDigest(mac);

        // The session context passed by the caller is used here, not the one set by
        // initializeConverter.
        oldMgram.writeMgramToStream(os, csc, m_sos, m_mp, m_tteTTLConvert);

        deliverSecureOperationPayloads(m, channel, csc, os, ctx);
    }

    public void secureDeliver(IMgram m, int channel, ClientSecurityContext csc, OutputStream os, MgramDeliveryContext ctx) throws IOException
    {
        if (m == null)
            return;

        // Type 27 mgrams are not written themselves; each mgram from their batch iterator is
        // delivered in turn.
        if (m.getType() == 27) { 
            Iterator iter = m.getBatchHandle().getBatchIterator();

            while (iter.hasNext()) {
                IMgram bm = (IMgram)iter.next();
                secureDeliver(bm, channel, csc, os, ctx);
            }
        }
        else {
            if (ctx != null && ctx.protocolAdapter != null) {
                // When the adapter corrects the mgram, only the corrected mgrams are sent, with a
                // null context so they are not corrected a second time.
                if ((ctx.protocolAdapter.makeProtocolCorrections(m, ctx))) {
                    while (ctx.protocolAdapter.hasCorrected())
                        secureDeliver(ctx.protocolAdapter.getNextCorrected(), channel, csc, os, null);
                    return;
                }
            }

            // Message-key MAC-header or digest mgrams take the message-key path; session-key
            // digest or encryption mgrams take the session-key path; anything else is written
            // directly.
            if (m.isSecure() && (SecurityLogic.isMKeyMacHeader(m.getSecurity()) || SecurityLogic.isMKeyDigest(m.getSecurity())))
                messageKeySlicedDelivery(m, channel, os, ctx);
            else if (m.isSecure() && (SecurityLogic.isSKeyDigest(m.getSecurity()) || SecurityLogic.isSKeyEncryption(m.getSecurity())))
                sessionKeySlicedDelivery(m, channel, csc, os, ctx);
            else {
                writeMgramToNetworkStream(m, channel, os);

                deliverSecureOperationPayloads(m, channel, csc, os, ctx);
            }
        }
    }

    public void deliver(IMgram m, OutputStream os) throws IOException
    {
        // Channel -1 leaves the channel in the static header unchanged, as createV25sh checks.
        deliver(m, -1, os, null);
    }

    public void deliver(IMgram m, int channel, OutputStream os, MgramDeliveryContext ctx) throws IOException
    {
        if (m == null)
            return;

        if (m.getType() == 27) { 
            Iterator iter = m.getBatchHandle().getBatchIterator();

            while (iter.hasNext()) {
                IMgram bm = (IMgram)iter.next();
                deliver(bm, channel, os, ctx);
            }
        }
        else {
            if (ctx != null && ctx.protocolAdapter != null) {
                if ((ctx.protocolAdapter.makeProtocolCorrections(m, ctx))) {
                    while (ctx.protocolAdapter.hasCorrected())
                        deliver(ctx.protocolAdapter.getNextCorrected(), channel, os, null);
                    return;
                }
            }

            writeMgramToNetworkStream(m, channel, os);

            // Operation payloads follow as an int count, with 0 written when the list is null,
            // then each payload delivered recursively.
            if (m.supportsOperationHandle()) {
                LinkedList ll = m.getOperationHandle().getMgramList();
                if (ll != null) {
                    StreamUtil.writeInt(ll.size(), os);
                    for (int count = 0; count < ll.size(); count++) {
                        m = (IMgram) ll.get(count);
                        deliver(m, channel, os, ctx);
                    }
                }
                else
                    StreamUtil.writeInt(0, os);
            }
        }
    }

    /**
     * Unserialize a v25 mgram. The tteTTLConvert flag is ignored.
     */
    public IMgram unserialize(InputStream in, boolean tteTTLConvert) throws IOException
    {
        return unserialize(in);
    }

    public IMgram unserialize(InputStream is) throws IOException
    {
        // Nested payloads are read with unserializeInternal, so their own operation lists are not
        // read.
        IMgram result = unserializeInternal(is);

        if (result.supportsOperationHandle()) {
            int size = StreamUtil.readInt(is); 
            for (int count = 0; count < size; count++) {
                // skip the byte preceding each operation payload
                StreamUtil.readByte(is);
                IMgram payload = unserializeInternal(is);
                result.getOperationHandle().addMgram(payload);
            }
        }

        return result;
    }

    private IMgram unserializeInternal(InputStream in) throws IOException
    {
        Mgram result = new Mgram(false);
        IMgram oldMgram = progress.message.msg.v25.Mgram.unserialize(in);

        boolean mgramDecrypted = false;
        boolean isSecure = oldMgram.isSecure();

        // decrypt the message
        if (isSecure && SecurityLogic.isMKeyEncryption(oldMgram.getSecurity()) && oldMgram.getBrokerHandle().isEncrypted()) {
            oldMgram.getBrokerHandle().decryptMessageWithMessageKey(m_decryptMp);
            mgramDecrypted = true;
        }

        byte[] oldShArray = oldMgram.getMgramConverterHandle().getInternalStaticHeader();
        byte[] newSh = createV26sh(oldShArray);

        result.setStaticHeader(newSh);

        DynamicHeader newDh = createV26dh(oldMgram.isSecure(), m_mp, oldMgram.getMgramConverterHandle().getInternalDynamicHeader(), null, null, result);
        result.setDynamicHeader(newDh);

        setV26Payload(oldMgram, result);

        // set the mgram status
        result.setStatus(3);

        // The message-key MAC is recomputed over the v26 form before re-encryption, matching the
        // MAC-then-encrypt order used on delivery.
        if (isSecure && SecurityLogic.isMKeyDigest(oldMgram.getSecurity()))
            result.getBrokerHandle().macMessageWithMessageKey(m_mp);

        // the mgram was decrypted above, encrypt it again
        if (mgramDecrypted)
            result.getBrokerHandle().encryptMessageWithMessageKey(m_mp);

        return result; 
    }

    /**
     * Serializing v25 mgrams is not supported.
     * @param os the outputstream
     * @param m the mgram
     * @param tteTTLConvert use tte/ttl in the log
     * @throws IOException if there is an IO problem
     * @throws EAssertFailure always
     */ 
    public void serialize(OutputStream os, IMgram m, boolean tteTTLConvert) throws IOException
    {
        throw new EAssertFailure("Unable to serialize v25 mgrams to the log or database");
    }

    private void deliverSecureOperationPayloads(IMgram m, int channel, ClientSecurityContext csc, OutputStream os, MgramDeliveryContext ctx) throws IOException
    {
        // Same framing as in deliver: an int count, 0 for a null list, then each payload sent
        // through secureDeliver.
        if (m.supportsOperationHandle()) {
            LinkedList ll = m.getOperationHandle().getMgramList();
            if (ll != null) {
                StreamUtil.writeInt(ll.size(), os);
                for (int count = 0; count < ll.size(); count++) {
                    m = (IMgram) ll.get(count);
                    secureDeliver(m, channel, csc, os, ctx);
                }
            }
            else
                StreamUtil.writeInt(0, os);
        }
    }

    /**
     * Note: this method is not supported.
     */
    public void writeMgramToStreamNonSecure(OutputStream os, IMgram m, boolean tteTTLConvert) throws IOException { }

    /**
     * Initialize this MgramConverter with the specified Properties.
     */
    public void initializeConverter(Hashtable properties)
    {
        m_csc = (ClientSecurityContext)properties.get(MgramConstants.CLIENT_SECURITY_CONTEXT);
        m_sis = (ISecureInputStream)properties.get(MgramConstants.SECURE_INPUT_STREAM);
        m_sos = (ISecureOutputStream)properties.get(MgramConstants.SECURE_OUTPUT_STREAM);
        m_mp = (IMessageProtection)properties.get(MgramConstants.MESSAGE_PROTECTION);
        // When no message protection is given, the key buffer stays null.
        if (m_mp != null)
            m_encryptedMessageKey = new byte[m_mp.getOutputSize(m_mp.getSecretKeyLength())];
        m_decryptMp = (IMessageProtection)properties.get(MgramConstants.DECRYPT_MESSAGE_PROTECTION);
        m_listener = (IMgramStatusListener)properties.get(MgramConstants.MGRAM_STATUS_LISTENER);

        // Missing boolean properties default to false.
        Boolean tteTTL = (Boolean)properties.get(MgramConstants.TTE_TTL_CONVERT);
        if (tteTTL != null)
            m_tteTTLConvert = tteTTL.booleanValue();
        else
            m_tteTTLConvert = false;

        Boolean canBeEncrypted = (Boolean)properties.get(MgramConstants.CAN_BE_ENCRYPTED);
        if (canBeEncrypted != null)
            m_canBeEncrypted = canBeEncrypted.booleanValue();
        else
            m_canBeEncrypted = false;

        m_counter = new StreamUtilCounter(true);
        // The v25 creator built in the constructor receives the same properties.
        m_converter.initializeConverter(properties);
    }

    byte[] createV25sh(IMgram m, int channel)
    {
        byte[] v26 = m.getMgramConverterHandle().getInternalStaticHeader();
        // A copy is changed, so the v26 mgram's header keeps version 26.
        byte[] v25 = new byte[v26.length];

        System.arraycopy(v26, 0, v25, 0, v26.length);
        progress.message.msg.v25.StaticHeader.setVersion((byte) 25, v25);

        // Channel -1 keeps the channel already in the header; for example, deliver(m, os) passes
        // -1.
        if (channel != -1)
            progress.message.msg.v25.StaticHeader.setChannel(channel, v25);

        return v25;
    }

    byte[] createV26sh(byte[] oldSh)
    {
        // A copy is returned so the v25 header bytes stay untouched.
        byte[] result = new byte[oldSh.length];
        System.arraycopy(oldSh, 0, result, 0, oldSh.length);
        StaticHeader.setVersion((byte) 26, result);
        return result;
    }

    public byte getVersion() { return 25; }
}
