package progress.message.jimpl;

import java.util.LinkedList;

/**
 * Messages a session's consumers received but must not deliver (no-local messages, messages the
 * client-side selector rejects). They are still acknowledged, by the session's
 * SessionAcknowledgeProcessor. Callers synchronize on the queue.
 */
final class SessionAcknowledgeQueue
{
    private final LinkedList m_msgs = new LinkedList();

    /**
     * The session is not kept.
     */
    SessionAcknowledgeQueue(Session session)
    {
    }

    synchronized void addMessage(Message msg)
    {
        m_msgs.addLast(msg);
        // Wakes the acknowledge thread blocked in nextMessage.
        notifyAll();
    }

    /** Waits for the next message; InterruptedException when the session closes. */
    synchronized Message nextMessage() throws InterruptedException
    {
        // A loop, not an if, so a spurious wakeup goes back to waiting.
        while (m_msgs.isEmpty())
            wait();
        return (Message) m_msgs.removeFirst();
    }
}
