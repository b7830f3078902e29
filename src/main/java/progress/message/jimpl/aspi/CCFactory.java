package progress.message.jimpl.aspi;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

import progress.message.jimpl.Connection;
import progress.message.jimpl.ICCFactory;

/**
 This class implements ICCFactory and creates ConnectionConsumer
 objects for a Connection.
*/
public final class CCFactory implements ICCFactory {
/**
 Creates a ConnectionConsumer object.

 @see javax.jms.Connection
*/
    public javax.jms.ConnectionConsumer createConnectionConsumer(
                                  Connection connection,
                                  Destination dest,
                                  String messageSelector,
                                  ServerSessionPool sessionPool,
                                  int maxMessages
                              ) throws JMSException {
        // The persistence check runs before any consumer is built, so a rejected call leaves no
        // session or subscription behind.
        connection.checkPersistence("createConnectionConsumer");
        return new ConnectionConsumer(
                       connection, dest, messageSelector,
                       sessionPool, maxMessages
                   );
    }

/**
 Creates a durable ConnectionConsumer object.

 @see javax.jms.Connection
*/
    public javax.jms.ConnectionConsumer createDurableConnectionConsumer(
                                  Connection connection,
                                  Topic topic,
                                  String subscriptionName,
                                  String messageSelector,
                                  ServerSessionPool sessionPool,
                                  int maxMessages
                              ) throws JMSException {
        // Same check as the non-durable path, under this method's own name, before the durable
        // subscriber is created.
        connection.checkPersistence("createDurableConnectionConsumer");
        // The subscription name is passed straight through; the durable constructor does not check
        // it for null or empty.
        return new ConnectionConsumer(
                       connection, topic, subscriptionName,
                       messageSelector, sessionPool, maxMessages
                   );
    }
}
