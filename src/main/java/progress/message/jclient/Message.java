package progress.message.jclient;

import javax.jms.JMSException;

/** A message with the product's additions. Implemented by progress.message.jimpl.Message. */
public interface Message extends javax.jms.Message
{
    /** The size in bytes of the message body. */
    public int getBodySize() throws JMSException;
}
