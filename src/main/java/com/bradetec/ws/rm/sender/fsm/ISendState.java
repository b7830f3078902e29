package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.ws.rm.common.IState;

/**
 * A state of the send sequence's state machine: what it does with each event.
 */
public interface ISendState extends IState
{
    /**
     * Each method handles one event type; an event's execute() picks which one, so a new event
     * type needs a new method here.
     */
    public void expiresTimeout(ExpiresEvent e);

    public void retransmitTimeout(RetransmitTimeoutEvent e);

    public void inactivityTimeout(InactivityTimeoutEvent e);

    public void terminateSequence(TerminateSequenceEvent e);

    public void terminateSequenceResponse(TerminateSequenceResponseEvent e);

    public void sendCompleted(SendCompleteEvent e);

    public void ack(AckEvent e);

    public void nack(NackEvent e);

    public void createSequence(CreateSequenceEvent e);

    public void createSequenceResponse(CreateSequenceResponseEvent e);
}
