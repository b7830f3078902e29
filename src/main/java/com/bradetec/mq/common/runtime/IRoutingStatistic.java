package com.bradetec.mq.common.runtime;

/**
 * The count of messages routed to one routing node.
 */
public interface IRoutingStatistic
{
    /**
     * Number of messages routed to the node named by getRoutingNodeName.
     */
    public int getMessageCount();

    public String getRoutingNodeName();
}
