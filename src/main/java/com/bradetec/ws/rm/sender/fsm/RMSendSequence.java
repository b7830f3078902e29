package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.ws.WSHttpOutboundHandler;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.common.AddressBinder;
import com.bradetec.ws.rm.common.IRMAckListener;
import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.common.RMSequence;
import com.bradetec.ws.rm.common.RMSequenceSupport;
import com.bradetec.ws.rm.common.ReliableMessageWrapper;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.ws.rm.protocol.ElementCreator;
import com.bradetec.ws.rm.protocol.ReliableHeaders;

import java.util.Iterator;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPEnvelope;

import progress.message.msg.IMgram;

/**
 * An outbound reliable sequence: the messages sent on it, kept until acknowledged and sent again
 * when their acknowledgement is late, its timers (expiry, inactivity) and its end.
 */
public class RMSendSequence extends RMSequenceSupport implements IRMAckListener
{
    /** Most doublings of the retransmission interval under exponential backoff. */
    private static final long MAX_BACKOFFS = 6;

    /**
     * Overwritten by every faultSequence(AxisFault) call, null included; the Message overloads
     * leave it as it is.
     */
    private AxisFault m_fault;

    public RMSendSequence()
    {
        // A new sequence starts in the initial state, before any CreateSequence exchange.
        changeState(new InitialSendState());
    }

    public boolean isOutbound()
    {
        return true;
    }

    /** Works off the queued events. */
    public void service()
    {
        try
        {
            // Runs events on the calling thread until dequeueAndNotify returns null; an event
            // queued while another runs is picked up by the same loop.
            for (RMEvent e = dequeueAndNotify(); e != null; e = dequeueAndNotify())
                e.execute();
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag for the caller; events not yet dequeued stay queued.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Queues the timer events that are due: expiry, inactivity, or the retransmission of each
     * unacknowledged message whose interval has run out.
     */
    public void checkTimers(long now)
    {
        RMSequence se = getSequenceState();
        // Nothing is timed before the sequence state exists or once termination has begun, so a
        // sequence is never marked twice from here.
        if (se == null || isMarkedForTermination())
            return;
        // Expiry comes before inactivity and retransmission: once the sequence is marked, no other
        // timer is checked in this pass.
        if (se.getExpires() != null && now >= se.getExpires().getTime())
        {
            ExpiresEvent e = new ExpiresEvent();
            e.setSequence(this);
            markForTermination(e);
            return;
        }
        RMPolicy p = se.getPolicy();
        // A zero or negative inactivity timeout turns this check off.
        if (p != null && p.getInactivityTimeout() > 0 && now - se.getLastActivity() >= p.getInactivityTimeout())
        {
            InactivityTimeoutEvent e = new InactivityTimeoutEvent();
            e.setSequence(this);
            markForTermination(e);
            return;
        }
        // Without a policy, the defaults of a fresh RMPolicy apply and exponential backoff is on.
        long base = p != null ? p.getBaseRetransmissionInterval() : new RMPolicy().getBaseRetransmissionInterval();
        // Caps the doublings; with backoff off the interval stays at base for every retry.
        long backoffs = (p == null || p.isExponentialBackoff()) ? MAX_BACKOFFS : 0;
        Object[] messages;
        // Snapshot taken under the list's lock, so the loop runs without holding it while other
        // threads add or acknowledge messages.
        synchronized (se.getMessageList())
        {
            messages = se.getMessageList().values().toArray();
        }
        for (int i = 0; i < messages.length; i++)
        {
            if (!(messages[i] instanceof ReliableMessageWrapper))
                continue;
            ReliableMessageWrapper rmw = (ReliableMessageWrapper) messages[i];
            // Acknowledged messages, and those whose context onAck dropped, are never resent.
            if (rmw.getAcknowledged() || rmw.getMsgContext() == null)
                continue;
            // The exponent is the transmission count minus one, floored at 0: counts 0 and 1 both
            // pass 0, count 3 passes 2.
            long interval = evaluateBinaryExponentialInterval(base, backoffs, Math.max(0, rmw.getTransmissionCount() - 1));
            if (now - rmw.getLastSentTime() >= interval)
            {
                // counts as sent now, so that it is queued once per interval
                rmw.setLastSentTime(now);
                RetransmitTimeoutEvent e = new RetransmitTimeoutEvent();
                e.setSequence(this);
                e.setMessage(rmw);
                enqueue(e, 6);
            }
        }
    }

    /** Sends an unacknowledged message again, through the outbound handler it went out on. */
    void retransmit(ReliableMessageWrapper rmw)
    {
        // Checked again when the event runs, because the message may have been acknowledged, or
        // the sequence marked, after the event was queued.
        if (rmw == null || rmw.getAcknowledged() || isMarkedForTermination())
            return;
        MessageContext mc = rmw.getMsgContext();
        if (mc == null)
            return;
        // Without the handler the message is skipped; it stays unacknowledged and is queued again
        // after the next interval.
        WSHttpOutboundHandler handler = (WSHttpOutboundHandler) mc.getProperty("com.bradetec.net.http.HttpOutboundHandler");
        if (handler == null)
            return;
        // Updated before sending, so a failed send still counts as a transmission and moves the
        // backoff on.
        rmw.setLastSentTime(System.currentTimeMillis());
        rmw.incrementTransmissionCount();
        if (DebugObjects.getSenderFSMDebug().getDebug())
            DebugObjects.getSenderFSMDebug().debug("Retransmit " + rmw + " on " + getId());
        try
        {
            handler.resendAxis(mc);
        }
        catch (Exception e)
        {
            // A failed resend is only logged; checkTimers queues the message again once its next
            // interval passes.
            BrokerComponent.getComponentContext().logMessage("Failure retransmitting on reliable send sequence " + getId() + ": " + e,
                                                             BrokerComponent.getLevelWarning().intValue());
        }
    }

    /**
     * Every message has been acknowledged: sends TerminateSequence to the endpoint, through the
     * outbound handler of the context given (the one the last acknowledgement came on). Its
     * response ends the sequence (TerminateSequenceResponseEvent); if it cannot be sent, the
     * sequence ends here.
     */
    void sendTerminateSequence(MessageContext mc)
    {
        // Once the sequence is marked for termination, nothing more is sent.
        if (isMarkedForTermination())
            return;
        // A null context takes the same failure path as a missing handler, and the sequence ends
        // locally.
        WSHttpOutboundHandler handler = mc == null ? null
            : (WSHttpOutboundHandler) mc.getProperty("com.bradetec.net.http.HttpOutboundHandler");
        try
        {
            if (handler == null)
                throw new IllegalStateException("no outbound handler");
            RMSequence se = getSequenceState();
            SOAPEnvelope env = ElementCreator.createTerminateSequence(getId(), se.getEndpointReference(), getSOAPConstants(), getConstants());
            ElementCreator.addNamespaceDeclarations(env, getConstants());
            MessageContext tmc = new MessageContext(handler.getAxisClient());
            // The new context gets every property of the given one, the outbound handler included,
            // so it goes out through the same handler with the same settings.
            for (Iterator it = mc.getAllPropertyNames(); it.hasNext();)
            {
                String name = (String) it.next();
                tmc.setProperty(name, mc.getProperty(name));
            }
            tmc.removeProperty("com.bradetec.ws.rm.common.SequenceCapsule");
            tmc.setSOAPConstants(getSOAPConstants());
            tmc.setRequestMessage(new Message(env));
            ReliableHeaders rh = new ReliableHeaders();
            // Headers are read from the envelope just built, so they match what the message
            // carries.
            rh.fromSOAPEnvelope(env);
            tmc.setProperty("COM_SONIC_RM_REQUEST_HEADERS", rh);
            tmc.setProperty("COM_SONIC_WS_RM_CONSTANTS", getConstants());
            tmc.setProperty("addressing.action", getConstants().getTerminateSequenceAction());
            handler.resendAxis(tmc);
        }
        catch (Exception e)
        {
            // Any failure, a missing handler included, ends the sequence here: mark, tell the
            // manager, drop the kept messages, unregister.
            BrokerComponent.getComponentContext().logMessage("TerminateSequence not sent for reliable send sequence " + getId() + ": " + e,
                                                             BrokerComponent.getLevelWarning().intValue());
            // Marked first, so timers and retransmits stop acting on the sequence while it is torn
            // down.
            markForTermination(null);
            RMManager rmm = RMManager.getRMManager();
            rmm.onSequenceTermination(getId());
            // true because every message was acknowledged, so no loss warning is logged.
            uncirculateSequence(true);
            rmm.removeRMSequenceSupport(this);
        }
    }

    /** Acknowledges a produced message to the outbound handler it came through. */
    public void ack(IMgram mgram)
    {
        if (mgram == null)
            return;
        // When no kept message still has a handler, the acknowledgement is dropped.
        WSHttpOutboundHandler handler = findOutboundHandler();
        if (handler != null)
            handler.ack(mgram);
    }

    private WSHttpOutboundHandler findOutboundHandler()
    {
        RMSequence se = getSequenceState();
        Object[] messages;
        synchronized (se.getMessageList())
        {
            messages = se.getMessageList().values().toArray();
        }
        // Walks backwards through the list's iteration order; the first context found that has a
        // handler wins.
        for (int i = messages.length - 1; i >= 0; i--)
        {
            if (messages[i] instanceof ReliableMessageWrapper)
            {
                MessageContext mc = ((ReliableMessageWrapper) messages[i]).getMsgContext();
                if (mc != null && mc.getProperty("com.bradetec.net.http.HttpOutboundHandler") != null)
                    return (WSHttpOutboundHandler) mc.getProperty("com.bradetec.net.http.HttpOutboundHandler");
            }
        }
        return null;
    }

    /** An acknowledged message is not sent again; its context is no longer needed. */
    public void onAck(ReliableMessageWrapper message)
    {
        if (DebugObjects.getSenderFSMDebug().getDebug())
            DebugObjects.getSenderFSMDebug().debug("Acked " + message + " on " + getId());
        // Dropping the context releases it, and checkTimers and retransmit skip the message from
        // then on.
        message.setMsgContext(null);
    }

    /** Faults the sequence: the fault is reported and shared with the cluster. */
    public void faultSequence(AxisFault fault)
    {
        faultSequence(fault, true, true);
    }

    /**
     * @param post true to report the fault for the sequence's unacknowledged messages
     * @param broadcast true to tell the other brokers of the cluster
     */
    public void faultSequence(AxisFault fault, boolean post, boolean broadcast)
    {
        // Recorded before the conversion, so the logged reason is present even if the conversion
        // fails.
        m_fault = fault;
        Message m = null;
        if (fault != null)
        {
            try
            {
                // A fault that cannot become a Message goes on as null; it is still logged and
                // broadcast.
                m = new Message(fault);
            }
            catch (Exception e)
            {
            }
        }
        fault(m, post, broadcast);
    }

    /** Faults the sequence with a fault message received for it. */
    public void faultSequence(Message faultMessage)
    {
        faultSequence(faultMessage, true, true);
    }

    public void faultSequence(Message faultMessage, boolean post, boolean broadcast)
    {
        fault(faultMessage, post, broadcast);
    }

    private void fault(Message faultMessage, boolean post, boolean broadcast)
    {
        if (post)
        {
            int unacked = countUnacknowledged();
            // When no destination string results, that part is left out of the log line.
            String where = AddressBinder.destinationToInternalStr(getSequenceState().getInternalFaultDestination());
            BrokerComponent.getComponentContext().logMessage("Reliable send sequence " + getId() + " faulted"
                + (m_fault != null ? " (" + m_fault.getFaultReason() + ")" : "")
                + "; unacknowledged messages: " + unacked + (where != null ? "; fault destination: " + where : ""),
                BrokerComponent.getLevelWarning().intValue());
        }
        // The broadcast Message may be null.
        if (broadcast)
            RMManager.getRMManager().onSequenceFault(getId(), faultMessage);
    }

    private int countUnacknowledged()
    {
        int n = 0;
        RMSequence se = getSequenceState();
        // Counted under the list's lock, so concurrent adds or acknowledgements cannot break the
        // iteration.
        synchronized (se.getMessageList())
        {
            for (Iterator it = se.getMessageList().values().iterator(); it.hasNext();)
            {
                Object o = it.next();
                if (o instanceof ReliableMessageWrapper && !((ReliableMessageWrapper) o).getAcknowledged())
                    n++;
            }
        }
        return n;
    }

    /**
     * Takes the sequence out of circulation: its pending and kept messages are dropped. Not
     * normal means unacknowledged messages may be lost, which is logged.
     */
    public void uncirculateSequence(boolean normal)
    {
        // Only an abnormal end logs a warning, and only when some message is actually
        // unacknowledged.
        if (!normal)
        {
            int unacked = countUnacknowledged();
            if (unacked > 0)
                BrokerComponent.getComponentContext().logMessage("Reliable send sequence " + getId() + " ended with "
                    + unacked + " unacknowledged messages", BrokerComponent.getLevelWarning().intValue());
        }
        // Pending data in the manager is cleared before the kept list is emptied.
        RMManager.getRMManager().clearPendingSequencedData(getId());
        getSequenceState().getMessageList().clear();
    }
}
