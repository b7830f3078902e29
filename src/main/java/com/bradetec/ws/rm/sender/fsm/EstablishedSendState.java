package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.ws.rm.common.ReliableMessageWrapper;

/**
 * The state of a send sequence that carries messages: unacknowledged messages are sent again
 * when their retransmission interval runs out, or at once when the receiver reports them missing.
 */
public class EstablishedSendState extends BaseSendState implements ISendState
{
    /**
     * True by default: a CreateSequence is needed unless the creator sets this to false.
     */
    private boolean m_needsCreateSequence = true;

    public EstablishedSendState()
    {
    }

    /** False when the sequence exists at the receiver already (client assigned or created). */
    public void setNeedsCreateSequence(boolean needs)
    {
        m_needsCreateSequence = needs;
    }

    public boolean getNeedsCreateSequence()
    {
        return m_needsCreateSequence;
    }

    public void retransmitTimeout(RetransmitTimeoutEvent e)
    {
        traceFSM(e);
        RMSendSequence rms = (RMSendSequence) e.getSequence();
        // Without a sequence the event has no effect.
        if (rms != null)
            rms.retransmit(e.getMessage());
    }

    public void nack(NackEvent e)
    {
        traceFSM(e);
        RMSendSequence rms = (RMSendSequence) e.getSequence();
        if (rms == null)
            return;
        // The reported message is looked up by its number and sent again at once, without waiting
        // for its interval.
        ReliableMessageWrapper rmw = rms.getSequenceState().retrieveMessage(new Long(e.getMessageNumber()));
        rms.retransmit(rmw);
    }

    public String toString()
    {
        return "SEND-ESTABLISHED:";
    }
}
