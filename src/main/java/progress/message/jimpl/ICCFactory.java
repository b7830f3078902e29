package progress.message.jimpl;

import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

/**
 * Creates the connection consumers of application server integration. The implementation
 * (progress.message.jimpl.aspi.CCFactory) is loaded by name by Connection.
 */
public interface ICCFactory
{
    /**
     * maxMessages bounds how many messages one server session is given at a time.
     */
    public javax.jms.ConnectionConsumer createConnectionConsumer(Connection connection, javax.jms.Destination dest,
        String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException;

    /**
     * Durable form: subscriptionName names the topic subscription the consumer attaches to.
     */
    public javax.jms.ConnectionConsumer createDurableConnectionConsumer(Connection connection, javax.jms.Topic topic,
        String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
        throws JMSException;
}
