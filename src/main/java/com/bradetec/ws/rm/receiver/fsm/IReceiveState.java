package com.bradetec.ws.rm.receiver.fsm;

import com.bradetec.ws.rm.common.IState;

/**
 * A state of the receive sequence's state machine: what it does with each event.
 */
public interface IReceiveState extends IState
{
    /**
     * One method per receive event; a state ignores an event by leaving the method empty.
     */
    public void createInboundSequence(CreateInboundSequenceEvent e);

    public void inboundData(InboundDataEvent e);

    public void requestAck(RequestAckEvent e);

    public void terminateInboundSequence(TerminateInboundSequenceEvent e);
}
