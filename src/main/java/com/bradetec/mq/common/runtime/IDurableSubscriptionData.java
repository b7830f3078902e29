package com.bradetec.mq.common.runtime;

/**
 * One durable subscription on a broker, as listed by the management API.
 */
public interface IDurableSubscriptionData
{
    public String getClientID();

    public String getSubscriptionName();

    public String getUser();

    /**
     * Count and size of the messages held for this subscription.
     */
    public long getMessageCount();

    public long getMessageSize();

    public long getLastConnectedTime();

    public boolean isConnectionConsumer();

    public String getSelector();

    public boolean isSelectorAtBroker();

    public String getTopicName();

    /**
     * The topic as a destination object for JMSObjectFactory. getTopicName gives its name.
     */
    public IDestination getDestination();
}
