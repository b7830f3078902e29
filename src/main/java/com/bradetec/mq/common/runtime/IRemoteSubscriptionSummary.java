package com.bradetec.mq.common.runtime;

/**
 * The messages a broker holds for the subscriptions of one remote node.
 */
public interface IRemoteSubscriptionSummary
{
    public String getNodeName();

    public long getMessageCount();

    public long getMessageSize();

    /**
     * Tells whether the node subscribes at all, apart from the message counts above.
     */
    public boolean hasRemoteSubscription();
}
