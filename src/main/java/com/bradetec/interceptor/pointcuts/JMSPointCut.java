package com.bradetec.interceptor.pointcuts;

import com.bradetec.interceptor.IContext;
import com.bradetec.interceptor.IInterceptor;

/**
 * The JMS message events: a message received by the broker from a producer, or sent on to a
 * consumer, on a topic or a queue. An interceptor overrides the events it wants; the others do
 * nothing.
 */
public abstract class JMSPointCut implements IInterceptor
{
    /**
     * The context of a JMS message event: the message and what is known of where it goes.
     */
    public interface IJMSMessageContext extends IContext
    {
        /**
         * The message is typed Object, so an interceptor casts it to the message class it expects.
         */
        public Object getMessage();

        public String getMessageID();

        public String getDestination();

        public void setBrokerName(String broker);

        public String getBrokerName();

        public void setEndpointURL(String endpoint);

        public String getEndpointURL();

        public String getMessageProducer();

        public void setMessageProducer(String producer);

        public String getMessageConsumer();

        public void setMessageConsumer(String consumer);
    }

    /**
     * Received events are for a message that reaches the broker from a producer. Sent events are
     * for a message the broker passes on to a consumer.
     */
    public void onTopicMessageReceived(IJMSMessageContext param)
    {
    }

    public void onQueueMessageReceived(IJMSMessageContext param)
    {
    }

    public void onTopicMessageSent(IJMSMessageContext param)
    {
    }

    public void onQueueMessageSent(IJMSMessageContext param)
    {
    }
}
