package com.bradetec.ws.rm.receiver.fsm;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.ws.addressing.AddressingUtils;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.common.RMSequence;
import com.bradetec.ws.rm.common.RMSequenceSupport;
import com.bradetec.ws.rm.common.SequenceCapsule;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.ws.rm.protocol.AcksTo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.message.addressing.To;
import org.apache.axis.soap.SOAP12Constants;
import org.apache.axis.soap.SOAPConstants;

/**
 * An inbound reliable sequence: the messages received on it (RMSequence keeps their order), the
 * ReplyTo and MessageID of the CreateSequence that made it, its timers and its acknowledgements.
 */
public class RMReceiveSequence extends RMSequenceSupport
{
    private EndpointReference m_requestReplyTo;
    private String m_requestMessageID;

    public RMReceiveSequence()
    {
        // Every receive sequence starts in the initial state; its creator moves it to
        // EstablishedReceiveState.
        changeState(new InitialReceiveState());
    }

    public boolean isOutbound()
    {
        return false;
    }

    public EndpointReference getRequestReplyTo()
    {
        return m_requestReplyTo;
    }

    public void setRequestReplyTo(EndpointReference replyTo)
    {
        m_requestReplyTo = replyTo;
    }

    public String getRequestMessageID()
    {
        return m_requestMessageID;
    }

    public void setRequestMessageID(String mid)
    {
        m_requestMessageID = mid;
    }

    /** Works off the queued events. */
    public void service()
    {
        try
        {
            // Runs the queued events in order until dequeueAndNotify returns null.
            for (RMEvent e = dequeueAndNotify(); e != null; e = dequeueAndNotify())
                e.execute();
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so the calling thread still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /** An inbound sequence that expired or stayed idle too long is dropped. */
    public void checkTimers(long now)
    {
        RMSequence se = getSequenceState();
        // Sequences already being terminated are skipped, so they are not removed twice.
        if (se == null || isMarkedForTermination())
            return;
        // The expiry time itself counts: with expires at 10000 and now 10000, the sequence has
        // expired.
        boolean expired = se.getExpires() != null && now >= se.getExpires().getTime();
        RMPolicy p = se.getPolicy();
        // A timeout of 0 or less turns the idle check off. With a timeout of 600000 and last
        // activity at 1000000, the sequence is idle from 1600000 on.
        boolean idle = p != null && p.getInactivityTimeout() > 0 && now - se.getLastActivity() >= p.getInactivityTimeout();
        if (expired || idle)
        {
            if (DebugObjects.getReceiverFSMDebug().getDebug())
                DebugObjects.getReceiverFSMDebug().debug((expired ? "Expired: " : "Inactive: ") + this);
            markForTermination(null);
            RMManager.getRMManager().removeRMSequenceSupport(this);
        }
    }

    /** A received message has been delivered: it is the last consumed one now. */
    public void messageSent(MessageContext mc)
    {
        SequenceCapsule cap = (SequenceCapsule) mc.getProperty("com.bradetec.ws.rm.common.RxSequenceCapsule");
        RMSequence se = getSequenceState();
        // The number only grows: a lower number delivered later does not move it back.
        if (cap != null && cap.getNr().longValue() > se.getLastConsumedMessageNumber())
            se.setLastConsumedMessageNumber(cap.getNr().longValue());
        se.setLastActivity(System.currentTimeMillis());
    }

    /**
     * A received message could not be delivered (the broker refused it); it stays
     * unacknowledged, so the sender sends it again.
     */
    public void messageBlocked(MessageContext mc)
    {
        if (DebugObjects.getReceiverFSMDebug().getDebug())
            DebugObjects.getReceiverFSMDebug().debug("Blocked: " + mc.getProperty("com.bradetec.ws.rm.common.RxSequenceCapsule"));
    }

    /**
     * Posts the sequence's SequenceAcknowledgement to its AcksTo endpoint on its own; an
     * anonymous AcksTo only gets acknowledgements in responses.
     */
    void sendAcknowledgement()
    {
        AcksTo acksTo = getSequenceState().getAcksTo();
        // Without an AcksTo address nothing is sent.
        if (acksTo == null || acksTo.getAddress() == null)
            return;
        String address = acksTo.getAddress().getAddress().toString();
        if (AddressingUtils.isAnonymousURI(address))
            return;
        try
        {
            // SOAP 1.1 is the default when no SOAP version was recorded.
            SOAPConstants sc = getSOAPConstants() != null ? getSOAPConstants() : SOAPConstants.SOAP11_CONSTANTS;
            SOAPEnvelope env = new SOAPEnvelope(sc);
            getSequenceState().getSequenceAcknowledgement().toSOAPEnvelope(env);
            String action = getConstants().getSequenceAcknowledgementAction();
            AddressingHeaders ah = new AddressingHeaders();
            ah.setTo(new To(address));
            ah.setAction(action);
            // Uses the WS-Addressing namespace of the request when it is known, so the receiver
            // gets the version it spoke.
            if (getWSANS() != null)
                ah.toEnvelope(env, getWSANS());
            else
                ah.toEnvelope(env);
            byte[] body = new Message(env).getSOAPPartAsBytes();

            HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            // SOAP 1.2 carries the action as a Content-Type parameter, SOAP 1.1 in a quoted
            // SOAPAction header.
            if (sc instanceof SOAP12Constants)
                con.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8; action=\"" + action + "\"");
            else
            {
                con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                con.setRequestProperty("SOAPAction", "\"" + action + "\"");
            }
            OutputStream os = con.getOutputStream();
            os.write(body);
            os.close();
            // Waits for the reply status; 300 or above is only logged, not retried.
            int code = con.getResponseCode();
            con.disconnect();
            if (code >= 300)
                BrokerComponent.getComponentContext().logMessage("SequenceAcknowledgement for " + getId() + " to " + address
                    + " answered " + code, BrokerComponent.getLevelWarning().intValue());
        }
        catch (Exception e)
        {
            // Failures are logged, not thrown, so the event that asked for the acknowledgement
            // completes.
            BrokerComponent.getComponentContext().logMessage("SequenceAcknowledgement for " + getId() + " not sent to " + address
                + ": " + e, BrokerComponent.getLevelWarning().intValue());
        }
    }

    /** Faults on an inbound sequence are answered to the sender; here they are only logged. */
    public void faultSequence(AxisFault fault)
    {
        BrokerComponent.getComponentContext().logMessage("Reliable receive sequence " + getId() + " faulted"
            + (fault != null ? ": " + fault.getFaultReason() : ""), BrokerComponent.getLevelWarning().intValue());
    }
}
