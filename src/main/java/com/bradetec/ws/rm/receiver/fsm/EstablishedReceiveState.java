package com.bradetec.ws.rm.receiver.fsm;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.common.RMSequence;
import com.bradetec.ws.rm.common.ReliableMessageWrapper;
import com.bradetec.ws.rm.common.SequenceCapsule;
import com.bradetec.ws.rm.protocol.SequenceFault;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPEnvelope;

/**
 * The state of an inbound sequence that exists: messages are taken in order (later ones are
 * buffered, duplicates dropped), acknowledgements are sent when asked for, TerminateSequence
 * ends the sequence.
 */
public class EstablishedReceiveState implements IReceiveState
{
    public EstablishedReceiveState()
    {
    }

    /** A second CreateSequence cannot reach an existing sequence; nothing to do. */
    public void createInboundSequence(CreateInboundSequenceEvent e)
    {
    }

    /**
     * Takes a message of the sequence. One that is not next (a duplicate, or one ahead of a gap,
     * which the sequence buffers until the gap is filled) is not delivered now.
     */
    public void inboundData(InboundDataEvent e)
    {
        RMReceiveSequence rrs = (RMReceiveSequence) e.getSequence();
        MessageContext mc = e.getContext();
        // No capsule means no Sequence header was read for this message; it is left as it is.
        SequenceCapsule cap = (SequenceCapsule) mc.getProperty("com.bradetec.ws.rm.common.RxSequenceCapsule");
        if (cap == null)
            return;
        RMSequence se = rrs.getSequenceState();
        // A designated last number of 0 means none is set. A number beyond it is removed from the
        // flow and answered with LastMessageNumberExceeded, never stored.
        if (se.getDesignatedLastMessageNumber() > 0 && cap.getNr().longValue() > se.getDesignatedLastMessageNumber())
        {
            mc.setProperty("COM_SONIC_RM_REMOVE_MESSAGE", Boolean.TRUE);
            mc.setResponseMessage(new Message(SequenceFault.makeLastMessageNumberExceededFault(rrs.getConstants(), rrs.getId())));
            return;
        }
        ReliableMessageWrapper rmw = new ReliableMessageWrapper();
        rmw.setMsgContext(mc);
        rmw.setSequenceInfo(cap);
        boolean notNext;
        // Locks on the sequence state so that concurrent messages of one sequence are inserted one
        // at a time.
        synchronized (se)
        {
            notNext = se.insertReceivedMessage(rmw);
        }
        se.setLastActivity(System.currentTimeMillis());
        if (notNext)
        {
            if (DebugObjects.getReceiverFSMDebug().getDebug())
                DebugObjects.getReceiverFSMDebug().debug("Not delivered now: " + cap);
            // The flag takes the message out of this request's flow; a buffered one stays in the
            // sequence.
            mc.setProperty("COM_SONIC_RM_REMOVE_MESSAGE", Boolean.TRUE);
        }
    }

    /** Sends the sequence's acknowledgement to its AcksTo endpoint. */
    public void requestAck(RequestAckEvent e)
    {
        RMReceiveSequence rrs = (RMReceiveSequence) e.getSequence();
        rrs.sendAcknowledgement();
    }

    /**
     * The sender ends the sequence: the final acknowledgement goes back in the response and the
     * sequence is dropped.
     */
    public void terminateInboundSequence(TerminateInboundSequenceEvent e)
    {
        RMReceiveSequence rrs = (RMReceiveSequence) e.getSequence();
        MessageContext mc = e.getContext();
        try
        {
            // A response already set is reused, so the acknowledgement is added to it rather than
            // replacing it.
            if (mc.getResponseMessage() == null)
            {
                Message response = new Message(new SOAPEnvelope(mc.getSOAPConstants()));
                response.setMessageContext(mc);
                mc.setResponseMessage(response);
            }
            rrs.getSequenceState().getSequenceAcknowledgement().toSOAPEnvelope(mc.getResponseMessage().getSOAPEnvelope());
            mc.setProperty("addressing.responseAction", rrs.getConstants().getSequenceAcknowledgementAction());
        }
        catch (Exception ex)
        {
            // A failure here still ends the sequence below; the sender only misses the final
            // acknowledgement.
            if (DebugObjects.getReceiverFSMDebug().getDebug())
                DebugObjects.getReceiverFSMDebug().debug("No final acknowledgement for " + rrs.getId() + ": " + ex);
        }
        // Marked before removal, so checkTimers skips it from now on.
        rrs.markForTermination(null);
        RMManager.getRMManager().removeRMSequenceSupport(rrs);
    }

    public String toString()
    {
        return "RECEIVE-ESTABLISHED:";
    }
}
