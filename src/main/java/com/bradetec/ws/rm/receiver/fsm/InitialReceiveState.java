package com.bradetec.ws.rm.receiver.fsm;

import com.bradetec.net.http.ws.WSHttpProtocolHandler;
import com.bradetec.ws.rm.common.OfferContext;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.common.RMSequence;
import com.bradetec.ws.rm.common.SequenceCapsule;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.ws.rm.protocol.Accept;
import com.bradetec.ws.rm.protocol.AcksTo;
import com.bradetec.ws.rm.protocol.Constants;
import com.bradetec.ws.rm.protocol.CreateSequence;
import com.bradetec.ws.rm.protocol.ElementCreator;
import com.bradetec.ws.rm.protocol.Identifier;
import com.bradetec.ws.rm.protocol.ReliableHeaders;
import com.bradetec.ws.rm.protocol.SequenceFault;
import com.bradetec.ws.rm.sender.fsm.InitialSendState;

import java.util.Date;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.EndpointReference;

/**
 * The receive state machine before a sequence exists: CreateSequence makes one (and accepts an
 * offered return sequence); messages for a sequence this broker does not know are answered with
 * an UnknownSequence fault.
 */
public class InitialReceiveState implements IReceiveState
{
    public InitialReceiveState()
    {
    }

    /**
     * Creates the inbound sequence under a new id (ending in "-" and this broker's id in hex, so
     * that the cluster can route its messages here) and answers with CreateSequenceResponse.
     */
    public void createInboundSequence(CreateInboundSequenceEvent e)
    {
        MessageContext mc = e.getContext();
        try
        {
            Constants rmc = (Constants) mc.getProperty("COM_SONIC_WS_RM_CONSTANTS");
            SOAPEnvelope reqEnv = mc.getRequestMessage().getSOAPEnvelope();
            ReliableHeaders rh = new ReliableHeaders();
            rh.fromSOAPEnvelope(reqEnv);
            CreateSequence cs = rh.getCreateSequence();
            AddressingHeaders ah = (AddressingHeaders) mc.getProperty("org.apache.axis.message.addressing.REQUEST.HEADERS");
            // Without addressing headers stored in the context, they are read from the request
            // envelope.
            if (ah == null)
                ah = new AddressingHeaders(reqEnv);
            RMPolicy policy = (RMPolicy) mc.getProperty("com.bradetec.ws.rm.policy.RMPolicy");

            // The suffix is the broker id in hex: a broker id of 255 gives an id ending in "-ff".
            String id = ElementCreator.generateUUID() + "-" + Long.toHexString(WSHttpProtocolHandler.BROKER_ID);
            RMSequence se = new RMSequence();
            Identifier ide = new Identifier(rmc);
            ide.setIdentifier(id);
            se.setSequenceIdentifier(ide);
            se.setRMConstants(rmc);
            se.setAcksTo(cs.getAcksTo());
            if (ah.getTo() != null)
                se.setEndpointReference(new EndpointReference(new Address(ah.getTo().toString())));
            // Long.MAX_VALUE stands for no expiry and is what the response carries when the
            // request has no Expires. Otherwise Expires is taken as milliseconds from now: 60000
            // expires one minute after creation.
            long expires = Long.MAX_VALUE;
            if (cs.getExpires() != null)
            {
                expires = cs.getExpires().getExpires();
                se.setExpires(new Date(System.currentTimeMillis() + expires));
            }
            // Without a policy in the context the default RMPolicy applies; its inactivity timeout
            // drives checkTimers.
            se.setPolicy(policy != null ? policy : new RMPolicy());
            se.setLastActivity(System.currentTimeMillis());

            RMReceiveSequence rrs = new RMReceiveSequence();
            rrs.setSequenceState(se);
            rrs.setConstants(rmc);
            rrs.setSOAPConstants(mc.getSOAPConstants());
            rrs.setWSANS((String) mc.getProperty("addressing.namespace.URI"));
            rrs.setRequestReplyTo(ah.getReplyTo());
            if (ah.getMessageID() != null)
                rrs.setRequestMessageID(ah.getMessageID().toString());
            rrs.setLocallyHomed(true);
            // The sequence is Established before it is registered, so events found for it run in
            // that state.
            rrs.changeState(new EstablishedReceiveState());

            // an offered return sequence becomes a send sequence to the requester
            EndpointReference acceptAcksTo = null;
            // An offer is taken only when the request has a ReplyTo, since the return sequence is
            // sent there. Otherwise acceptAcksTo stays null and the response carries no Accept.
            if (cs.getOffer() != null && cs.getOffer().getIdentifier() != null && ah.getReplyTo() != null)
            {
                String offerId = cs.getOffer().getIdentifier().getIdentifier();
                // An offer without Expires gets Long.MAX_VALUE, i.e. no expiry.
                long offerExpires = cs.getOffer().getExpires() != null ? cs.getOffer().getExpires().getExpires() : Long.MAX_VALUE;
                new InitialSendState().registerSendSequence(ah.getReplyTo(), offerId, mc, policy, false, null, offerExpires, true);
                se.setReturnSequenceIdentifier(offerId);
                // Acknowledgements for the return sequence are to come to the request's To
                // address, that is, here.
                acceptAcksTo = se.getEndpointReference();
            }

            RMManager.getRMManager().addRMSequenceSupport(rrs, true, false);

            SOAPEnvelope env = ElementCreator.createCreateSequenceResponseEnvelope(id, ah, mc.getSOAPConstants(), rmc,
                                                                                  acceptAcksTo, expires);
            Message response = new Message(env);
            response.setMessageContext(mc);
            mc.setResponseMessage(response);
            // Sets the Action the response is sent with.
            mc.setProperty("addressing.responseAction", rmc.getCreateSequenceResponseAction());
        }
        catch (AxisFault f)
        {
            // An AxisFault is answered as it is; any other exception is wrapped in one below.
            mc.setResponseMessage(new Message(f));
        }
        catch (Exception ex)
        {
            mc.setResponseMessage(new Message(new AxisFault(ex.toString(), ex)));
        }
    }

    /** A message for a sequence not known here: UnknownSequence. */
    public void inboundData(InboundDataEvent e)
    {
        MessageContext mc = e.getContext();
        SequenceCapsule cap = (SequenceCapsule) mc.getProperty("com.bradetec.ws.rm.common.RxSequenceCapsule");
        Constants rmc = (Constants) mc.getProperty("COM_SONIC_WS_RM_CONSTANTS");
        // Without a capsule or constants there is nothing to fault on; the message is left alone.
        if (cap == null || rmc == null)
            return;
        // Removed from the flow, so the unknown sequence's message is not delivered.
        mc.setProperty("COM_SONIC_RM_REMOVE_MESSAGE", Boolean.TRUE);
        mc.setResponseMessage(new Message(SequenceFault.makeUnknownSequenceFault(rmc, cap.getId())));
    }

    public void requestAck(RequestAckEvent e)
    {
    }

    public void terminateInboundSequence(TerminateInboundSequenceEvent e)
    {
    }

    /**
     * The endpoint accepted the return sequence offered in our CreateSequence: the offered id
     * becomes an inbound sequence from it.
     * @param id the id of the outbound sequence it returns for
     */
    public RMReceiveSequence constructReceiveSequenceFromAcceptedOffer(MessageContext mc, OfferContext offered, Accept accept, String id)
    {
        Constants rmc = (Constants) mc.getProperty("COM_SONIC_WS_RM_CONSTANTS");
        RMSequence se = new RMSequence();
        Identifier ide = new Identifier(rmc);
        ide.setIdentifier(offered.getId());
        se.setSequenceIdentifier(ide);
        se.setRMConstants(rmc);
        se.setEndpointReference(offered.getEndpoint());
        AcksTo acksTo = accept.getAcksTo();
        se.setAcksTo(acksTo);
        // Long.MAX_VALUE means no expiry; any other value is milliseconds from now.
        if (offered.getExpires() != Long.MAX_VALUE)
            se.setExpires(new Date(System.currentTimeMillis() + offered.getExpires()));
        RMPolicy policy = (RMPolicy) mc.getProperty("com.bradetec.ws.rm.policy.RMPolicy");
        se.setPolicy(policy != null ? policy : new RMPolicy());
        se.setReturnSequenceIdentifier(id);
        se.setLastActivity(System.currentTimeMillis());

        RMReceiveSequence rrs = new RMReceiveSequence();
        rrs.setSequenceState(se);
        rrs.setConstants(rmc);
        rrs.setSOAPConstants(mc.getSOAPConstants());
        rrs.setWSANS((String) mc.getProperty("addressing.namespace.URI"));
        rrs.setLocallyHomed(true);
        // Established before registration, as for a sequence created by CreateSequence.
        rrs.changeState(new EstablishedReceiveState());
        RMManager.getRMManager().addRMSequenceSupport(rrs, true, false);
        return rrs;
    }

    public String toString()
    {
        return "RECEIVE-INIT:";
    }
}
