package progress.message.jclient;

import java.util.Iterator;

import javax.jms.JMSException;

/** A destination made of several destinations: a message sent to it goes to each of them. */
public interface MultiDestination extends javax.jms.Destination
{
    public void add(javax.jms.Destination destination) throws JMSException;

    public void remove(javax.jms.Destination destination) throws JMSException;

    public boolean contains(javax.jms.Destination destination) throws JMSException;

    /**
     * This is a raw Iterator over the destinations that were added.
     */
    public Iterator iterator() throws JMSException;

    /**
     * Unlike the other methods, clear throws no JMSException.
     */
    public void clear();
}
