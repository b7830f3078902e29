/*
 * Runs the IDR exchange between two peers by building lists of tracking numbers from the local
 * inbound and outbound sides and reading the peer's lists back. initiateIDRProtocol sends the
 * request mgrams, and interpretIDR parses each incoming request, reply or ack and routes every
 * entry to the sender or receiver support object. When the last mgram of the peer's list arrives,
 * this side either replies, sends a final ack or marks both local sides complete. Subclasses
 * supply how mgrams are sent and how close, abort and envelope handling work.
 */
package progress.message.zclient.xonce;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;

public abstract class BaseIDRTransport extends DebugObject implements IIDRTransport {
    /**
     * m_sender may be null, and each use of it below checks for that; m_receiver is used without a
     * check.
     */
    protected IIDROutboundSupport m_sender;
    protected IIDRInboundSupport m_receiver;

    protected String m_appid;

    /**
     * A broker always asks for a response on its last request mgram, even when nothing is in doubt
     * on its sending side.
     */
    protected boolean m_isBroker = false;

    public abstract void close();
    public abstract void abort();
    public abstract void handleIDR(Envelope env);
    protected abstract void sendRequestNoResponseRequired(IMgram mgram) throws EGeneralException;
    protected abstract void sendRequestResponseRequired(IMgram mgram) throws EGeneralException;
    protected abstract void sendResponse(IMgram mgram, Envelope request) throws EGeneralException;
    protected abstract void sendResponse(IMgram mgram) throws EGeneralException;

    public BaseIDRTransport(boolean isBroker,
                        String appid,
                        IIDROutboundSupport sender,
                        IIDRInboundSupport receiver)  {
        super("BaseIDRTransport");
        m_isBroker = isBroker;
        m_appid = appid;
        m_sender = sender;
        m_receiver = receiver;
    }
    public void initiateIDRProtocol()
        throws EGeneralException, IOException {
        List preql = null;
        boolean senderDoubt = false;
        // Check sender status, may be null
        if (m_sender != null) {
            int numPREQs = 0;
            preql = m_sender.getPREQTrackNums();
            if (preql != null) {
                numPREQs = preql.size();
            }
            // The sending side is in doubt when it still has guaranteed messages pending or any
            // pending request tracking numbers; with no sender, it is never in doubt.
            senderDoubt = m_sender.hasGuaranteedMessagesPending() || numPREQs > 0;
        }
        boolean needsResponseOnLast = senderDoubt || m_isBroker;
        int numAcksAndDNRs = m_receiver.getDNRTrackNums(1).size() +
                             m_receiver.getDNRTrackNums(0).size() +
                             m_receiver.getUGATrackNums(1).size() +
                             m_receiver.getUGATrackNums(0).size();
        if (DEBUG) debug( "sendIDRRequest: " + m_appid + ": sending IDR request, num=" + numAcksAndDNRs);
        boolean receiverDoubt = numAcksAndDNRs > 0;
        // The first argument marks the mgrams as a request. The factory spreads the receiver's DNR
        // and UGA lists for categories 1 and 0, the sender's pending requests and the receiver's
        // pending replies over one or more mgrams.
        List l = MgramFactory.getMgramFactory().buildIDRMgramList(true,
                needsResponseOnLast,
                senderDoubt,
                m_receiver.getDNRTrackNums(1),
                m_receiver.getDNRTrackNums(0),
                m_receiver.getUGATrackNums(1),
                m_receiver.getUGATrackNums(0),
                preql,
                m_receiver.getPREPTrackNums());
        Iterator it = l.listIterator();
        while (it.hasNext()) {
            IMgram m = (IMgram) it.next();
            // Example: a broker with three mgrams sends the first two without asking for a
            // response, and only the third asks for one, so the peer answers once after seeing the
            // last.
            if (!it.hasNext() && (senderDoubt || m_isBroker)) {
                // only the last mgram asks for a response
                sendRequestResponseRequired(m);
            } else {
                sendRequestNoResponseRequired(m);
            }
        }
        // With no response requested, nothing more will arrive from the peer, so both local sides
        // are told they are complete straight away.
        if (!senderDoubt && !m_isBroker) {
            // like the case where a reply is received with no further
            // DNRs or PREQs, just do local processing at this point now
            informLocalSenderComplete();
            informLocalReceiverComplete();
        }
    }
    private void sendIDRReply(Envelope request)
        throws EGeneralException, IOException {
        if (DEBUG) debug( "sendIDRReply: " + m_appid);
        int numGMPs = 0;
        List preql = null;
        boolean senderDoubt = false;
        // Check sender status, may be null
        if (m_sender != null) {
            int numPREQs = 0;
            preql = m_sender.getPREQTrackNums();
            if (preql != null) {
                numPREQs = preql.size();
            }
            senderDoubt = m_sender.hasGuaranteedMessagesPending() || numPREQs > 0;
        }
        // A reply never asks for a further response; it carries the same kinds of lists as a
        // request, built from the current local state.
        List l = MgramFactory.getMgramFactory().buildIDRMgramList(false,
                false,
                senderDoubt,
                m_receiver.getDNRTrackNums(1),
                m_receiver.getDNRTrackNums(0),
                m_receiver.getUGATrackNums(1),
                m_receiver.getUGATrackNums(0),
                preql,
                m_receiver.getPREPTrackNums());
        Iterator it = l.listIterator();
        while (it.hasNext()) {
            IMgram m = (IMgram) it.next();
            // When the request came in an envelope, the responses are tied to it; mgrams received
            // through handleIDR(IMgram) have no envelope and use the plain form.
            if (request != null) {
                sendResponse(m, request);
            } else {
                sendResponse(m);
            }
        }
    }
    private void sendIDRAcknowledgement()
        throws EGeneralException, IOException {
        if (DEBUG) debug( "sendIDRAcknowledgement: " + m_appid);
        IMgram m = MgramFactory.getMgramFactory().buildIDRAckMgram();
        sendRequestNoResponseRequired(m);
    }
    public void handleIDR(IMgram mgram) throws IOException {
        DataInput di = mgram.getPayloadInputStreamHandle();
        interpretIDR(di,null);        
    }
    public void interpretIDR(Envelope env)
        throws IOException {
        interpretIDR(env.getMessage(), env);
    }
    public void interpretIDR(DataInput m, Envelope env)
        throws IOException {
        // The payload is a type byte, then (unless the type is 3) three booleans for
        // more-to-follow, an ignored flag and response-required, then entries of a type byte plus
        // a long tracking number until the stream ends.
        byte requestType = m.readByte();
        if (requestType == 3) { // ack
            // An ack ends the exchange for this side, so both local sides are completed without
            // reading further.
            informLocalReceiverComplete();
            informLocalSenderComplete();
            return;
        }
        boolean more = m.readBoolean();
        m.readBoolean(); // skipped flag
        boolean responseRequired = m.readBoolean();

        int ct = 0;
        try {
            // read entries until the end of the payload
            while(true) {
                byte typ = m.readByte();
                long tracking = m.readLong();
                int category = 1;
                // Entries whose category bits match the point-to-point value get category 0 and
                // all others category 1, matching the category arguments the support objects use
                // for queue and non-queue lists.
                if ((typ & MgramConstants.MASK_CATEGORY) == MgramConstants.MASK_PTP_VAL) {
                    category = 0;
                } else {
                    category = 1;
                }
                // DNR, UGA and PREP entries go to the sender side and PREQ entries to the receiver
                // side; an entry of any other list type is read and dropped, and entries for a
                // missing sender are skipped.
                if ((typ & MgramConstants.MASK_LIST_TYPE) == MgramConstants.MASK_DNR_VAL) {
                    if (m_sender != null) m_sender.dnrReceived(tracking, category);
                } else if ((typ & MgramConstants.MASK_LIST_TYPE) == MgramConstants.MASK_UGA_VAL) {
                    if (m_sender != null) m_sender.ugaReceived(tracking ,category);
                } else if ((typ & MgramConstants.MASK_LIST_TYPE) == MgramConstants.MASK_PREP_VAL) {
                    if (m_sender != null) m_sender.PREPReceived(tracking);
                } else if ((typ & MgramConstants.MASK_LIST_TYPE) == MgramConstants.MASK_PREQ_VAL) {
                    if (m_receiver != null) m_receiver.PREQReceived(tracking);
                }
                ct++;
            }
        } catch (EOFException e) {
            // end of idr
            if (!more) {
                // Running out of payload is the only way the loop ends, and only the last mgram
                // (more false) acts. A type 2 message finishes both local sides and is answered
                // with an ack.
                if (requestType == 2) {
                    if (DEBUG) debug( "handleReply: "+m_appid+": no more (nonfinal) replies");
                    informLocalReceiverComplete();
                    informLocalSenderComplete();
                    sendIDRAcknowledgement();
                } // If need to respond as recorded by initial request
                else if (responseRequired) {
                    // A request that asked for a response gets this side's own lists back, and
                    // local completion waits for a later message from the peer.
                    sendIDRReply(env);
                } else {
                    // A request that wants no response means nothing more will come, so this side
                    // finishes locally.
                    informLocalReceiverComplete();
                    informLocalSenderComplete();
                }
            }
        }
    }
    public void setIDRInboundSupport(IIDRInboundSupport receiver) {
        m_receiver = receiver;
    }
    public void setIDROutboundSupport(IIDROutboundSupport sender) {
        m_sender = sender;
    }
    private void informLocalSenderComplete() {
        if (DEBUG) debug( "informLocalSenderComplete: " + m_appid);
        // With no sender side, only the receiver side gets completed.
        if (m_sender == null) return;            
        m_sender.allDNRsReceived();
        m_sender.allUGAsReceived();
        m_sender.allPREPsReceived();
    }
    private void informLocalReceiverComplete() {
        if (DEBUG) debug( "informLocalReceiverComplete: " + m_appid);
        m_receiver.allDNRsConfirmed();
        m_receiver.allUGAsConfirmed();
        m_receiver.allPREQsReceived();
    }
}
