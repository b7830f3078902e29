package progress.message.jimpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * The messages a session has delivered and not yet acknowledged (client acknowledge, single
 * message acknowledge, transacted and XA sessions), in delivery order. Messages are matched by
 * message id (Message.equals), so the copy an application holds finds the delivered original.
 */
public class UnacknowledgedMessagesQueue
{
    private final LinkedList m_msgs = new LinkedList();

    public UnacknowledgedMessagesQueue()
    {
    }

    /**
     * Same as enqueue: both append at the end, keeping delivery order.
     */
    public synchronized void addMessage(Message msg)
    {
        m_msgs.addLast(msg);
    }

    public synchronized void enqueue(Message msg)
    {
        m_msgs.addLast(msg);
    }

    public synchronized boolean contains(Message msg)
    {
        // Matches by Message.equals (message id), so an application's copy finds the original.
        return m_msgs.contains(msg);
    }

    /** True when a message delivered by the consumer is still unacknowledged. */
    public synchronized boolean contains(MessageConsumer consumer)
    {
        // Compares consumers by identity, not equals.
        for (Iterator it = m_msgs.iterator(); it.hasNext();)
            if (((Message) it.next()).getConsumer() == consumer)
                return true;
        return false;
    }

    /**
     * Removes the last occurrence of the message (the most recent delivery).
     * @return the removed message, or null when it is not queued
     * @throws NoSuchElementException when the queue is empty
     */
    public synchronized Message dequeueFromEnd(Message msg)
    {
        // An empty queue throws, while a non-empty queue without the message returns null.
        if (m_msgs.isEmpty())
            throw new NoSuchElementException();
        // Searches backwards so that, for a message delivered twice, the latest delivery is
        // removed first.
        for (ListIterator it = m_msgs.listIterator(m_msgs.size()); it.hasPrevious();)
        {
            Message m = (Message) it.previous();
            if (m.equals(msg))
            {
                it.remove();
                return m;
            }
        }
        return null;
    }

    public synchronized boolean removeSingleMessage(Message msg)
    {
        // Removes only the first, oldest equal message.
        return m_msgs.remove(msg);
    }

    public synchronized void removeAllMessages()
    {
        m_msgs.clear();
    }

    /** Moves every message, in order, into msgs; false when there was none. */
    public synchronized boolean removeAllMessages(ArrayList msgs)
    {
        if (m_msgs.isEmpty())
            return false;
        // Appended after whatever msgs already holds.
        msgs.addAll(m_msgs);
        m_msgs.clear();
        return true;
    }

    /**
     * Moves every message, in order, into ccMsgs when a connection consumer delivered it, else into
     * nonCCMsgs (for redelivery after recover or rollback).
     */
    public synchronized void removeAllMessages(LinkedList ccMsgs, LinkedList nonCCMsgs)
    {
        // Both lists are appended to, so delivery order holds within each list.
        for (Iterator it = m_msgs.iterator(); it.hasNext();)
        {
            Message m = (Message) it.next();
            if (m.getConnectionConsumer() != null)
                ccMsgs.add(m);
            else
                nonCCMsgs.add(m);
        }
        m_msgs.clear();
    }
}
