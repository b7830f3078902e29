package com.bradetec.mq.common.runtime;

/**
 * A global queue and the routing node it is reached through.
 */
public interface IGlobalQueueRouteData
{
    /**
     * Name of the routing node through which the global queue is reached.
     */
    public String getRoutingNode();

    public String getGlobalQueueName();
}
