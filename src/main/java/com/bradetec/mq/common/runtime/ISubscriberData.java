package com.bradetec.mq.common.runtime;

/**
 * One subscriber (durable or not) of a broker, as listed by the management API.
 */
public interface ISubscriberData
{
    public String getClientID();

    public String getSubscriptionName();

    public long getMessageCount();

    public long getMessageSize();

    public boolean isConnectionConsumer();

    public boolean isDurable();

    public String getTopicName();

    public IDestination getDestination();

    /**
     * Member reference, as in IConnectionData, for finding the subscriber in its connection tree.
     */
    public Long getConnectionMemberRef();
}
