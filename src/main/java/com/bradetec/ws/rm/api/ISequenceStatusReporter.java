package com.bradetec.ws.rm.api;

/**
 * Reports the state of a reliable sequence kept by the broker.
 */
public interface ISequenceStatusReporter
{
    /**
     * Both methods take the sequence id that RMSequence passes for itself.
     */
    public long getOutstandingMessageCount(String sequenceID) throws Exception;

    public boolean isActive(String sequenceID) throws Exception;
}
