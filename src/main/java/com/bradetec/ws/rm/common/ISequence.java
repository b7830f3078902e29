package com.bradetec.ws.rm.common;

import com.bradetec.ws.rm.protocol.Constants;

import org.apache.axis.soap.SOAPConstants;

/**
 * A reliable messaging sequence as the manager sees it: its state machine state, its sequence
 * state, the versions it speaks and its work queue.
 */
public interface ISequence
{
    public IState getState();

    /**
     * notifyTarget is passed through as given.
     */
    public boolean isOkToSend(Object notifyTarget);

    public RMSequence getSequenceState();

    public void setSequenceState(RMSequence rms);

    /** Works off the queued events; called on the manager's dispatch thread. */
    public void service();

    public void setWSANS(String ns);

    public String getWSANS();

    public void setConstants(Constants c);

    public Constants getConstants();

    public void setSOAPConstants(SOAPConstants c);

    public SOAPConstants getSOAPConstants();

    /**
     * The key the manager files the sequence under. It must stay the same while the manager holds
     * the sequence, or removal by id misses it.
     */
    public String getId();
}
