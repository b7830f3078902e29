package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.ISubject;

/**
 * A destination of this client (Queue, Topic, their temporary kinds, MultiTopic): its subject on
 * the wire, routing node and group, and the checks made before sending or consuming.
 */
public interface Destination extends javax.jms.Destination
{
    /** The name with its routing node, as "node::name". */
    public String getFullName();

    public String getDestinationName() throws JMSException;

    public ISubject getSubject();

    public boolean hasRouting();

    public String getRouting();

    public boolean hasGroup();

    public String getGroupName();

    public boolean isTemporary();

    public boolean isDeleted() throws JMSException;

    public boolean isQueue() throws JMSException;

    public boolean isTopic() throws JMSException;

    public boolean isMultiDestination() throws JMSException;

    /**
     * Throws when this destination may not take the given message.
     */
    public void validateForSend(javax.jms.Message message) throws JMSException;

    /**
     * Throws when this destination may not be consumed from on the given connection.
     */
    public void validateForConsume(Connection connection) throws JMSException;
}
