package progress.message.jclient;

/**
 * This joins the standard JMS MapMessage with this package's Message interface.
 */
public interface MapMessage extends javax.jms.MapMessage, Message
{
}
