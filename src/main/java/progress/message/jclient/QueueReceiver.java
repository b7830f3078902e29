package progress.message.jclient;

/**
 * Joins the JMS queue receiver with this client's MessageConsumer interface.
 */
public interface QueueReceiver extends javax.jms.QueueReceiver, MessageConsumer
{
}
