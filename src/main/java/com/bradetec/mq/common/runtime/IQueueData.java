package com.bradetec.mq.common.runtime;

/**
 * One queue of a broker and its message count and size, as listed by the management API.
 */
public interface IQueueData
{
    public String getQueueName();

    public boolean isSystemQueue();

    public boolean isTemporaryQueue();

    public boolean isClusteredQueue();

    public boolean isGlobalQueue();

    public boolean isExclusiveQueue();

    public int getMessageCount();

    /**
     * Check hasTotalMessageSize before relying on this value.
     */
    public long getTotalMessageSize();

    public boolean hasTotalMessageSize();
}
