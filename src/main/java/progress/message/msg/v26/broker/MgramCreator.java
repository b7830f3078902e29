/*
 * Builds broker control mgrams either from a fresh Mgram with a type, channel and packed body, or
 * by copying byte templates prepared once in the static initializer. Resume, block, nack and
 * point-to-point flow-control messages copy their templates, stamp the channel into the copy and
 * attach it, so the shared static arrays are written only at class load. Resume and block build
 * their payload through setupQueueFlowControlPayload, while flow control uses
 * PTPFlowControlPayload. State-event, database and replicated mgrams carry payload objects
 * instead. getPayloadObject maps the same three type codes back to empty payload objects for
 * received mgrams.
 */
package progress.message.msg.v26.broker;

import progress.message.msg.IMgram;
import progress.message.msg.v26.DefaultDynamicHeader;
import progress.message.msg.v26.DynamicHeader;
import progress.message.msg.v26.IBrokerMgramCreator;
import progress.message.msg.v26.Mgram;
import progress.message.msg.v26.NackPayload;
import progress.message.msg.v26.PTPFlowControlPayload;
import progress.message.msg.v26.Payload;
import progress.message.msg.v26.QueueFlowControlPayload;
import progress.message.msg.v26.StaticHeader;
import progress.message.util.ArrayUtil;
import progress.message.zclient.ISaverOp;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.ISubject;

public class MgramCreator implements IBrokerMgramCreator
{
    /**
     * The nack templates hold a static header, a dynamic header whose length is set once, and a
     * serialized default NackPayload; buildNack copies all three.
     */
    private static byte[]           m_nackStaticHeader;
    private static byte[]           m_nackDynamicHeader;
    private static byte[]           m_nackPayload;
    /**
     * The resume templates are headers only; the payload is built per call from the destination.
     */
    private static byte[]           m_resumeStaticHeader;
    private static byte[]           m_resumeDynamicHeader;
    private static byte[]           m_resumePayload;
    /**
     * The block templates are headers only, paired with a per-call payload from
     * setupQueueFlowControlPayload.
     */
    private static byte[]           m_blockStaticHeader;
    private static byte[]           m_blockDynamicHeader;
    private static byte[]           m_blockPayload;
    /**
     * The flow-control templates are used only by buildPTPFlowControlMgram; its payload is built
     * per call.
     */
    private static byte[]           m_flowControlStaticHeader;
    private static byte[]           m_flowControlDynamicHeader;
    private static Mgram            m_block;
    /**
     * Sized for three 8-byte longs at offsets 0, 8 and 16, as written by buildGRConvertMgram.
     */
    private static int              GR_CONVERT_LENGTH = 8 + 8 + 8;
    /**
     * Sized for the single 8-byte token written by buildIBConvertMgram.
     */
    private static int              IB_CONVERT_LENGTH = 8;

    static {
        // Each template begins as the default static header plus a default dynamic header
        // serialized without an owning Mgram. Here only type, priority and request/reply type are
        // fixed; channel and length are set per message on copies.
        m_resumeStaticHeader = StaticHeader.getDefaultByteArray();
        m_resumeDynamicHeader = (new DefaultDynamicHeader((Mgram)null)).toByteArray();
        StaticHeader.setType((byte)19, m_resumeStaticHeader);
        StaticHeader.setPriority((byte)12, m_resumeStaticHeader);
        StaticHeader.setRequestReplyType(2, m_resumeStaticHeader);
        
        // The block template differs from resume in type code (18 vs 19) and request/reply type (0
        // vs 2).
        m_blockStaticHeader = StaticHeader.getDefaultByteArray();
        m_blockDynamicHeader = (new DefaultDynamicHeader((Mgram)null)).toByteArray();
        StaticHeader.setType((byte)18, m_blockStaticHeader);
        StaticHeader.setPriority((byte)12, m_blockStaticHeader);
        StaticHeader.setRequestReplyType(0, m_blockStaticHeader);
        
        // The flow-control template gets type 37 and priority 12 but no request/reply type, so it
        // keeps the default header's value.
        m_flowControlStaticHeader = StaticHeader.getDefaultByteArray();
        m_flowControlDynamicHeader = (new DefaultDynamicHeader((Mgram)null)).toByteArray();
        StaticHeader.setType((byte)37, m_flowControlStaticHeader);
        StaticHeader.setPriority((byte)12, m_flowControlStaticHeader);

        m_nackStaticHeader = StaticHeader.getDefaultByteArray();

        // The nack message length is set here once; buildNack does not touch the length later,
        // unlike the builders whose payload size varies.
        DynamicHeader dh = new DefaultDynamicHeader((Mgram)null);
        dh.setMessageLength(6);
        m_nackDynamicHeader = dh.toByteArray();
        
        // The nack payload template is a default NackPayload serialized to bytes; only the
        // tracking number changes per message.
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
        // Builds type 16 without a template: request/reply send, the given channel, and a 24-byte
        // body.
        Mgram result = new Mgram(true);
        result.setType((byte)16);
        result.setRequestReplySend();
        result.setChannel(channel);
        // With code=1, clientid=2, token=3, bytes 0-7 hold 1, bytes 8-15 hold 2 and bytes 16-23
        // hold 3.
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
        // Only type -2 and an empty body are set; other header fields keep the Mgram constructor's
        // defaults.
        Mgram m = new Mgram(true);
        m.setType((byte)-2);
        m.setBody(new byte[0]); // empty body
        return m;
    }
    
    /** builds the SavePoint marker for transaction data tracking */
    public IMgram buildTxnSavePointMarker()
    {
        // Built like the EOF marker but with type -3, again with a zero-length body.
        Mgram m = new Mgram(true);
        m.setType((byte)-3);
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
        // The order of steps matters: copy the templates, stamp the channel, attach the headers,
        // create the payload, then write its length into the dynamic header, which can only happen
        // once the payload array exists.
        Mgram resume = new Mgram(false);

        // The copy keeps StaticHeader.setChannel from writing into the shared template, which
        // would otherwise carry this channel into every later resume.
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

        // The per-message copy is attached, never the template.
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
     * Sets the channel on the Mgram as well as in the header. It then creates the queue
     * flow-control payload from the routing flag and utfLength bytes of utfDestination, caches it
     * on the Mgram, and returns it so the caller can record its length.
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
     * builds a P-to-P Flow Control mgram
     * 
     * @param channel -
     *            channel number for the mgram
     * @param subType -   
     *            Denotes subtype of Resume, block etc...
     */
    public IMgram buildPTPFlowControlMgram(int channel, String routing, ISubject subject, boolean isPubSub, byte subType)
    {
        // Follows the resume/block pattern with the type-37 templates. Here the channel is written
        // only into the static-header copy, because setupQueueFlowControlPayload, which also calls
        // setChannel on the Mgram, is not used. The payload comes from PTPFlowControlPayload using
        // subject, routing, the pub/sub flag and subType.
        Mgram ptpFlowControl = new Mgram(false);
        
        // Copied for the same reason as the other templates: setChannel writes into the array it
        // receives.
        byte[] staticHeader = new byte[m_flowControlStaticHeader.length];
        System.arraycopy(m_flowControlStaticHeader, 0, staticHeader, 0,
            m_flowControlStaticHeader.length);

        byte[] dynamicHeader = new byte[m_flowControlDynamicHeader.length];
        System.arraycopy(m_flowControlDynamicHeader, 0, dynamicHeader, 0,
            m_flowControlDynamicHeader.length);

        //
        // set the channel in the header
        //
        StaticHeader.setChannel(channel, staticHeader);

        ptpFlowControl.setStaticHeader(staticHeader);

        //
        // Give it the copied headers
        //
        ptpFlowControl.setDynamicHeaderCache(dynamicHeader);

        //
        // create a payload
        //
        byte[] payload  = PTPFlowControlPayload.createPayload(subject, routing, isPubSub, subType);
       
        //
        // set the payload
        //
        ptpFlowControl.setPayloadCache(payload);

        //
        // set message length
        //
        DefaultDynamicHeader.setMessageLength(payload.length, dynamicHeader);

        return ptpFlowControl;
    }

    /**
     * builds a block mgram
     */
    public IMgram buildBlockMgram(int channel, byte[] utfDestination,
                                  int utfLength, boolean routing)
    {
        // Identical in shape to buildResumeMgram, but drawing on the block templates (type 18,
        // request/reply type 0).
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
        // Only the channel and tracking number vary. The length in the copied dynamic header comes
        // unchanged from the initializer.
        Mgram nack = null;
        
        nack = new Mgram(false);

        byte[] staticHeader = new byte[m_nackStaticHeader.length];
        System.arraycopy(m_nackStaticHeader,0,staticHeader,0,
                        m_nackStaticHeader.length);
        
        byte[] dynamicHeader = new byte[m_nackDynamicHeader.length];
        System.arraycopy(m_nackDynamicHeader,0,dynamicHeader,0,
                        m_nackDynamicHeader.length);
        
        // The payload is copied because NackPayload.setTrackingNumber writes into the given array;
        // writing into the template would change every later nack.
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
        // Type 17, priority 12, sent as request/reply; the body packs fixed fields ahead of the
        // route data.
        Mgram result = new Mgram(true);
        result.setType((byte)17);
        result.setPriority((byte)12);
        result.setRequestReplySend();
        result.setChannel(channel);
        // 16 bytes cover a 4-byte int, an 8-byte long and a 4-byte int. A 10-byte routeInfo gives
        // 26 bytes: requestType 0-3, requestTime 4-11, infoCount 12-15, routeInfo 16-25. A null
        // routeInfo fails here with NullPointerException.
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
        // Attaches a StateEventPayload object, which serializes as a convert-flag byte, a 6-byte
        // tracking number only for guaranteed mgrams, and then the event.
        Mgram result = new Mgram(true);
        result.setType((byte)24);
        result.setPriority((byte)0);
        Payload payload = new StateEventPayload(result, event, tteTTLConvert);
        result.setPayload(payload);
        return result;
    }
    

    /**
     * builds a database mgram
     * 
     * @param op
     *            the data base saver operation
     * @return the database mgram
     */
    public IMgram buildDatabaseMgram(ISaverOp op)
    {
        // Type 29 at priority 0. The saver operation is set on the payload after construction and
        // before the payload is attached.
        Mgram result = new Mgram(true);
        result.setType((byte)29);
        result.setPriority((byte)0);
        SaverOpPayload payload = new SaverOpPayload(result);
        payload.setSaverOp(op);
        result.setPayload(payload);
        
        return result;
    }
    
    
    /**
     * builds a replicated mgram
     * @param replicatedMgram the replicated mgram
     * @param tteTTLConvert
     * @return the replicated mgram
     */
    public IMgram buildReplicatedMgram(IMgram replicatedMgram, boolean tteTTLConvert)
    {
        // Type 35 at priority 0, wrapping another mgram inside a ReplicatedMgramPayload together
        // with the convert flag.
        Mgram result = new Mgram(true);
        result.setType((byte)35);
        result.setPriority((byte)0);
        Payload payload = new ReplicatedMgramPayload(result, replicatedMgram, tteTTLConvert);
        result.setPayload(payload);
        return result;
    }
    
    /**
     * builds a IB convert mgram
     * 
     */
    public IMgram buildIBConvertMgram(long token, int channel)
    {
        // Type 5 sent as request/reply; the body is just the 8-byte token.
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
        // Type 7 at priority 11, marked as a reply on the given channel.
        Mgram result = new Mgram(true);
        result.setType((byte)7);
        result.setPriority((byte)11);
        result
            .setRequestReplyType(Mgram.RRS_REPLY);
        result.setChannel(channel);
        // The single body byte is 1 for reject and 0 for accept.
        byte[] body = new byte[1];
        body[0] = reject ? (byte)1
            : (byte)0;
        result.setBody(body);
        return result;
    }

    /**
     * Returns an empty payload object of the class matching the builders' type codes: 24 for state
     * event, 29 for saver op and 35 for replicated mgram. Any other type returns null, which
     * callers must check.
     */
    public Payload getPayloadObject(int type, Mgram m)
    {
        switch (type)
        {
            case 24:
                return new StateEventPayload(m);
            case 29:
                return new SaverOpPayload(m);
            case 35:
            	return new ReplicatedMgramPayload(m);
            default:
                return null;
        }
        
    }
}
