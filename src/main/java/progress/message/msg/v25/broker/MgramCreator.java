/*
 * Builds broker control mgrams in two ways: either from a fresh Mgram given a type, channel and
 * packed byte body, or by copying prebuilt header and payload byte templates. The static
 * initializer fills the resume, block and nack templates once at class load. buildResumeMgram,
 * buildBlockMgram and buildNack copy those templates, stamp the channel into the copies and hand
 * the copies to a new Mgram, so the shared arrays are written only during initialization. Resume
 * and block share setupQueueFlowControlPayload, then write that payload's length into their copied
 * dynamic header. getPayloadObject maps a received type code back to a payload object.
 */
package progress.message.msg.v25.broker;

import progress.message.msg.IMgram;
import progress.message.msg.v25.DefaultDynamicHeader;
import progress.message.msg.v25.DynamicHeader;
import progress.message.msg.v25.IBrokerMgramCreator;
import progress.message.msg.v25.Mgram;
import progress.message.msg.v25.NackPayload;
import progress.message.msg.v25.Payload;
import progress.message.msg.v25.QueueFlowControlPayload;
import progress.message.msg.v25.StaticHeader;
import progress.message.util.ArrayUtil;
import progress.message.zclient.IStateEvent;

public class MgramCreator implements IBrokerMgramCreator
{
    /**
     * The nack templates are a static header, a dynamic header with its length already set, and a
     * serialized default NackPayload; buildNack copies all three.
     */
    private static byte[]           m_nackStaticHeader;
    private static byte[]           m_nackDynamicHeader;
    private static byte[]           m_nackPayload;
    /**
     * The resume templates are headers only, because the resume payload depends on the destination
     * and is built per call.
     */
    private static byte[]           m_resumeStaticHeader;
    private static byte[]           m_resumeDynamicHeader;
    private static byte[]           m_resumePayload;
    /**
     * The block templates are also headers only; their payload is produced per call by
     * setupQueueFlowControlPayload.
     */
    private static byte[]           m_blockStaticHeader;
    private static byte[]           m_blockDynamicHeader;
    private static byte[]           m_blockPayload;
    private static Mgram            m_block;
    /**
     * Holds three 8-byte longs written by buildGRConvertMgram at offsets 0, 8 and 16, for 24 bytes
     * in all.
     */
    private static int              GR_CONVERT_LENGTH = 8 + 8 + 8;
    /**
     * Holds one 8-byte long, the token written by buildIBConvertMgram at offset 0.
     */
    private static int              IB_CONVERT_LENGTH = 8;

    static {
        // Each template starts from the default static header and a default dynamic header
        // serialized with no owning Mgram. Only type, priority and request/reply type are set
        // here; channel and message length are filled in per message.
        m_resumeStaticHeader = StaticHeader.getDefaultByteArray();
        m_resumeDynamicHeader = (new DefaultDynamicHeader((Mgram)null)).toByteArray();
        StaticHeader.setType((byte)19, m_resumeStaticHeader);
        StaticHeader.setPriority((byte)12, m_resumeStaticHeader);
        StaticHeader.setRequestReplyType(2, m_resumeStaticHeader);
        
        // The block template is built the same way as resume but with type code 18 instead of 19
        // and request/reply type 0 instead of 2.
        m_blockStaticHeader = StaticHeader.getDefaultByteArray();
        m_blockDynamicHeader = (new DefaultDynamicHeader((Mgram)null)).toByteArray();
        StaticHeader.setType((byte)18, m_blockStaticHeader);
        StaticHeader.setPriority((byte)12, m_blockStaticHeader);
        StaticHeader.setRequestReplyType(0, m_blockStaticHeader);

        m_nackStaticHeader = StaticHeader.getDefaultByteArray();

        // The nack dynamic header gets its message length here, once, because buildNack never
        // rewrites the length, while resume and block set it per call.
        DynamicHeader dh = new DefaultDynamicHeader((Mgram)null);
        dh.setMessageLength(6);
        m_nackDynamicHeader = dh.toByteArray();
        
        // The payload template is a default NackPayload serialized to bytes; buildNack later
        // writes only the tracking number into a copy of it.
        m_nackPayload = (new NackPayload((Mgram)null)).toByteArray();
        StaticHeader.setType((byte)20,m_nackStaticHeader);
        StaticHeader.setPriority((byte)12,m_nackStaticHeader);
    }

    /**
     * builds a gr convert mgram
     */
    public IMgram buildGRConvertMgram(long code, long clientid,
        int channel, long token)
    {
        // This builder does not use a template. It sets type 16, marks the message as a
        // request/reply send, sets the channel and attaches a fixed-size body.
        Mgram result = new Mgram(true);
        result.setType((byte)16);
        result.setRequestReplySend();
        result.setChannel(channel);
        // For example, code=1, clientid=2, token=3 fills bytes 0-7 with 1, bytes 8-15 with 2 and
        // bytes 16-23 with 3.
        byte[] body = new byte[GR_CONVERT_LENGTH];
        ArrayUtil.writeLong(body, 0, code);
        ArrayUtil.writeLong(body, 8, clientid);
        ArrayUtil.writeLong(body, 16, token);
        result.setBody(body);
        return result;
    }

    /** builds the EOF marker for transaction data tracking */
    public IMgram buildTxnEOFMarker()
    {
        // Only the type (-2) and a zero-length body are set, so channel, priority and
        // request/reply fields keep whatever defaults the Mgram constructor gives.
        Mgram m = new Mgram(true);
        m.setType((byte)-2);
        m.setBody(new byte[0]); // empty body
        return m;
    }

    /**
     * builds a resume mgram to unblock sender of blocked state
     * 
     * @param routing -
     *            whether this is a routing or an endpoint resume
     */
    public IMgram buildResumeMgram(int channel, byte[] utfDestination,
                                   int utfLength, boolean routing)
    {
        // The steps are: copy the templates, stamp the channel into the static-header copy, attach
        // both headers, build the payload, then write the payload length into the dynamic header.
        // The length can only be written after the payload exists, because it is that array's
        // length.
        Mgram resume = new Mgram(false);

        // A private copy is needed because StateHeader.setChannel writes into the array. Writing
        // into m_resumeStaticHeader itself would leak this channel into every later resume.
        byte[] staticHeader = new byte[m_resumeStaticHeader.length];
        System.arraycopy(m_resumeStaticHeader, 0, staticHeader, 0,
            m_resumeStaticHeader.length);

        byte[] dynamicHeader = new byte[m_resumeDynamicHeader.length];
        System.arraycopy(m_resumeDynamicHeader, 0, dynamicHeader, 0,
            m_resumeDynamicHeader.length);

        //
        // set the channel in the header
        //
        StaticHeader.setChannel(channel, staticHeader);

        // The channel-stamped copy is attached here; the template array stays untouched.
        resume.setStaticHeader(staticHeader);

        //
        // Give it the copied headers
        //
        resume.setDynamicHeaderCache(dynamicHeader);

        //
        // create a payload
        //
        byte[] payload = setupQueueFlowControlPayload(resume, channel, routing,
            utfDestination, utfLength);

        //
        // set message length
        //
        DefaultDynamicHeader.setMessageLength(payload.length, dynamicHeader);

        return resume;
    }

    /**
     * Sets the channel on the Mgram, builds the queue flow-control payload bytes from the routing
     * flag and the first utfLength bytes of utfDestination, and stores them as the payload cache.
     * It returns the array so callers can record its length in the dynamic header.
     */
    private static byte[] setupQueueFlowControlPayload(Mgram m, int channel,
                                                       boolean routing,
                                                       byte[] utfDestination,
                                                       int utfLength)
    {
        //
        // update the channel
        //
        m.setChannel(channel);

        //
        // Get the payload
        //
        byte[] payload = QueueFlowControlPayload.createPayload(routing,
            utfDestination, utfLength);

        //
        // set the generic payload
        //
        m.setPayloadCache(payload);

        return payload;
    }

    /**
     * builds a block mgram
     */
    public IMgram buildBlockMgram(int channel, byte[] utfDestination,
                                  int utfLength, boolean routing)
    {
        // Same sequence as buildResumeMgram, differing only in the block templates, which carry
        // type 18 and request/reply type 0.
        Mgram block = new Mgram(false);

        byte[] staticHeader = new byte[m_blockStaticHeader.length];
        System.arraycopy(m_blockStaticHeader, 0, staticHeader, 0,
            m_blockStaticHeader.length);

        byte[] dynamicHeader = new byte[m_blockDynamicHeader.length];
        System.arraycopy(m_blockDynamicHeader, 0, dynamicHeader, 0,
           m_blockDynamicHeader.length);

        //
        // set the channel in the header
        //
        StaticHeader.setChannel(channel, staticHeader);

        block.setStaticHeader(staticHeader);

        //
        // Give it the copied headers
        //
        block.setDynamicHeaderCache(dynamicHeader);

        //
        // create a payload
        //
        byte[] payload = setupQueueFlowControlPayload(block, channel, routing,
            utfDestination, utfLength);

        //
        // set message length
        //
        DefaultDynamicHeader.setMessageLength(payload.length, dynamicHeader);

        return block;
    }
    
    /**
     * builds a nACK mgram
     */
    public IMgram buildNack(long trackingNumber, int channel)
    {
        // Unlike resume and block, the payload is copied from a template rather than built, and
        // the dynamic header keeps the length fixed in the static initializer.
        Mgram nack = null;
        
        nack = new Mgram(false);

        byte[] staticHeader = new byte[m_nackStaticHeader.length];
        System.arraycopy(m_nackStaticHeader,0,staticHeader,0,
                        m_nackStaticHeader.length);
        
        byte[] dynamicHeader = new byte[m_nackDynamicHeader.length];
        System.arraycopy(m_nackDynamicHeader,0,dynamicHeader,0,
                        m_nackDynamicHeader.length);
        
        // The payload template is copied too, because NackPayload.setTrackingNumber writes into
        // the array it is given.
        byte[] payload = new byte[m_nackPayload.length];
        System.arraycopy(m_nackPayload,0,payload,0,
                        m_nackPayload.length);
        
        // set the channel in the header
        StaticHeader.setChannel(channel,staticHeader);
        
        nack.setStaticHeader(staticHeader);
        
        //
        // Give it the copied headers
        //
        nack.setDynamicHeaderCache(dynamicHeader);
        
        //
        // Set the payload
        //
        NackPayload.setTrackingNumber(trackingNumber,payload);
        
        //
        // set the generic payload
        //
        nack.setPayloadCache(payload);

        return nack;
    }
    
    
    /**
     * build a route request
     */
    public IMgram buildRouteRequest(int channel, int requestType,
                                    long requestTime, int infoCount,
                                    byte[] routeInfo)
    {
        // Builds a route request of type 17 and priority 12, sent as a request/reply, with the
        // route data packed into the body.
        Mgram result = new Mgram(true);
        result.setType((byte)17);
        result.setPriority((byte)12);
        result.setRequestReplySend();
        result.setChannel(channel);
        // The 16 fixed bytes are a 4-byte request type, an 8-byte time and a 4-byte count. For a
        // 10-byte routeInfo the body is 26 bytes: type at 0-3, time at 4-11, count at 12-15,
        // routeInfo at 16-25. A null routeInfo throws NullPointerException here.
        byte[] body = new byte[16 + routeInfo.length];
        int p = 0;

        // write 4-byte request type
        ArrayUtil.writeInt(body, 0, requestType);
        p = p + 4;

        // write 8-byte request time
        ArrayUtil.writeLong(body, p, requestTime);
        p = p + 8;

        // write 4-byte info count
        ArrayUtil.writeInt(body, p, infoCount);
        p = p + 4;

        // write route info
        System.arraycopy(routeInfo, 0, body, p, routeInfo.length);

        result.setBody(body);
        return result;
    }

    /**
     * builds a state event mgram
     * 
     * @param event  the state event
     * @param tteTTLConvert
     * @return the state event mgram
     */
    public IMgram buildStateEventMgram(IStateEvent event, boolean tteTTLConvert) {
        // This builder attaches a payload object rather than a byte cache. When written,
        // StateEventPayload emits a convert-flag byte, then a 6-byte tracking number only if the
        // mgram is guaranteed, then the event itself.
        Mgram result = new Mgram(true);
        result.setType((byte)24);
        result.setPriority((byte)0);
        Payload payload = new StateEventPayload(result, event, tteTTLConvert);
        result.setPayload(payload);
        return result;
    }

    /**
     * builds a IB convert mgram
     * 
     */
    public IMgram buildIBConvertMgram(long token, int channel)
    {
        // Builds type 5 sent as a request/reply, with the 8-byte token as the whole body.
        Mgram result = new Mgram(true);
        result.setType((byte)5);
        result.setRequestReplySend();
        result.setChannel(channel);
        byte[] body = new byte[IB_CONVERT_LENGTH];
        ArrayUtil.writeLong(body, 0, token);
        result.setBody(body);
        return result;
    }

    /**
     * builds a Disconnect Reply mgram to the Disconnect Request
     * 
     * @param channel
     *            channel of the reply mgram
     * @param reject
     *            or accept the request
     */
    public IMgram buildDisconnectReply(int channel, boolean reject)
    {
        // Builds type 7 at priority 11 with request/reply type 3 on the given channel.
        Mgram result = new Mgram(true);
        result.setType((byte)7);
        result.setPriority((byte)11);
        result
            .setRequestReplyType(3);
        result.setChannel(channel);
        // The one-byte body is 1 when the request is rejected and 0 when it is accepted.
        byte[] body = new byte[1];
        body[0] = reject ? (byte)1
            : (byte)0;
        result.setBody(body);
        return result;
    }

    /**
     * Maps type 24 to an empty StateEventPayload for m, which is the same code
     * buildStateEventMgram uses. Every other type yields null, so callers must handle null.
     */
    public Payload getPayloadObject(int type, Mgram m)
    {
        switch (type)
        {
            case 24:
                return new StateEventPayload(m);
            default:
                return null;
        }
        
    }
}
