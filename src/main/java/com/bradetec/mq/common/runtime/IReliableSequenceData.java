package com.bradetec.mq.common.runtime;

/**
 * A reliable-messaging sequence and the number of its messages not yet delivered.
 */
public interface IReliableSequenceData
{
    public String getIdentifier();

    /**
     * Count of this sequence's messages still outstanding, not of all it carried.
     */
    public long getOutstandingMessageCount();
}
