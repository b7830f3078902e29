package progress.message.jclient;

/**
 * This joins the standard JMS ObjectMessage with this package's Message interface.
 */
public interface ObjectMessage extends javax.jms.ObjectMessage, Message
{
}
