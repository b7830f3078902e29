package progress.message.jimpl;

import java.util.LinkedList;

import javax.jms.JMSException;
import javax.jms.MessageListener;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;

/**
 * The common part of the message consumers (QueueReceiver, TopicSubscriber, DurableSubscriber):
 * the queue of received messages, synchronous receive, the message listener, acknowledgement
 * through the wire sessions, start/stop of delivery, and close.
 *
 * Received messages are counted on the session, whose delivery thread hands them to listeners
 * (Session.deliver); a synchronous receive takes them from the same queue.
 */
public abstract class MessageConsumer implements progress.message.jclient.MessageConsumer, Cloneable
{
    /** The session; for a connection consumer, the session the consumer is bound to. */
    Session m_jsession;
    /**
     * Taken from the session at construction and stays null without one; bindSession does not set
     * it.
     */
    Connection m_jconnection;
    /** The wire connection the consumer's subscription lives on, and its message handler. */
    progress.message.zclient.Connection m_zconnection;
    MessageHandler m_zmessageHandler;

    /** The client-side selector; null when there is none or it is evaluated at the broker. */
    IMessageSelector m_selector;
    String m_selectorString;

    /** True for the consumer of a connection consumer (application server delivery). */
    boolean m_isCC = false;
    /**
     * Volatile so that blocked receivers and the delivery thread see a close without taking a
     * lock.
     */
    volatile boolean m_closing = false;
    /** Set when a close had to wait for the session to deliver or acknowledge this consumer's messages. */
    volatile boolean m_pendingClose = false;
    volatile boolean m_started = false;
    /**
     * Serializes closeInternal, so concurrent closes do not both unbind the consumer.
     */
    Object m_closeSyncObject = new Object();

    MessageListener m_jlistener;
    ReceivedMessagesQueue m_rxQueue = new ReceivedMessagesQueue();

    protected MessageConsumer(Session session)
    {
        m_jsession = session;
        if (session != null)
            m_jconnection = session.m_jconnection;
    }

    /**
     * The messages received for this consumer and not yet delivered. Receivers wait on it and are
     * woken (notifyAll) by arrivals and by close.
     */
    final class ReceivedMessagesQueue
    {
        private final LinkedList m_list = new LinkedList();

        /** Queues an arrived message and counts it on the session, whose delivery thread may take it. */
        synchronized void receiveMessage(Message msg)
        {
            m_list.addLast(msg);
            // The session's count rises here and falls once per message in nextMessageIfAny and
            // removeAllMessages.
            if (m_jsession != null)
                m_jsession.incrementReceivedMessageCount();
            // notifyAll, because several receivers may be waiting on this queue.
            notifyAll();
        }

        /** Puts a message back at the front, for redelivery in order (the session counts it again). */
        synchronized void putMessageBack(Message msg)
        {
            // delivered before: it comes again as redelivered (JMSRedelivered)
            msg.getEnvelope().setSuccessor(true);
            // At the front, so it is taken before messages that arrived after it.
            m_list.addFirst(msg);
            notifyAll();
        }

        synchronized int size()
        {
            return m_list.size();
        }

        synchronized Message nextMessageIfAny()
        {
            if (m_list.isEmpty())
                return null;
            if (m_jsession != null)
                m_jsession.decrementReceivedMessageCount();
            return (Message) m_list.removeFirst();
        }

        /** Waits for a message; null when the consumer closes meanwhile. */
        synchronized Message nextMessage()
        {
            // The loop covers spurious wakeups and a message taken by another receiver first, and
            // a close also ends the wait.
            while (m_list.isEmpty() && !isClosing())
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag for the caller; the receive then returns null,
                    // as it does on close.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return nextMessageIfAny();
        }

        /** Waits at most timeout milliseconds; null when none came or the consumer closed. */
        synchronized Message nextMessage(long timeout)
        {
            // The deadline is fixed once and each wakeup waits only for the rest: with a timeout
            // of 1000 and a wakeup after 300 ms, it waits 700 more.
            long end = System.currentTimeMillis() + timeout;
            long left = timeout;
            // left > 0 keeps wait(0) from being called, because wait(0) would wait without limit.
            while (m_list.isEmpty() && !isClosing() && left > 0)
            {
                try
                {
                    wait(left);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return null;
                }
                left = end - System.currentTimeMillis();
            }
            // This can still find a message that arrived just as the time ran out.
            return nextMessageIfAny();
        }

        /** Takes out every queued message, in order. */
        synchronized Message[] removeAllMessages()
        {
            // Takes an array snapshot, so the list is cleared under the same lock.
            Message[] msgs = (Message[]) m_list.toArray(new Message[m_list.size()]);
            m_list.clear();
            if (m_jsession != null)
                for (int i = 0; i < msgs.length; i++)
                    m_jsession.decrementReceivedMessageCount();
            return msgs;
        }
    }

    final ReceivedMessagesQueue getReceivedMessagesQueue()
    {
        return m_rxQueue;
    }

    /** A copy for another session (connection consumers give each delivery its own). */
    public Object clone()
    {
        try
        {
            // Shallow copy: the clone shares the received-messages queue, the listener and the
            // message handler.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen, since this class implements Cloneable.
            throw new InternalError(e.toString());
        }
    }

    /** Binds this consumer to the session that delivers its messages. */
    public void bindSession(Session session)
    {
        m_jsession = session;
    }

    public Session getSession()
    {
        return m_jsession;
    }

    public MessageHandler getZmessageHandler()
    {
        return m_zmessageHandler;
    }

    public IMessageSelector getSelector()
    {
        return m_selector;
    }

    public boolean isClosing()
    {
        return m_closing;
    }

    public boolean isClosePending()
    {
        return m_pendingClose;
    }

    void checkClosed() throws JMSException
    {
        // A consumer of a closing session counts as closed as well.
        if (isClosing() || (m_jsession != null && m_jsession.isClosing()))
            throw m_jsession == null ? new javax.jms.IllegalStateException("consumer closed")
                                     : m_jsession.getJMSObjectClosedException();
    }

    public String getMessageSelector() throws JMSException
    {
        checkClosed();
        return m_selectorString;
    }

    public MessageListener getMessageListener() throws JMSException
    {
        checkClosed();
        return m_jlistener;
    }

    /** Setting a listener makes the session deliver asynchronously (on its delivery thread). */
    public void setMessageListener(MessageListener listener) throws JMSException
    {
        checkClosed();
        // Clearing the listener (null) skips the mode check, so it is allowed in any delivery
        // mode.
        if (listener != null)
            m_jsession.checkDeliveryMode(Session.ASYNC);
        m_jlistener = listener;
    }

    public javax.jms.Message receive() throws JMSException
    {
        checkSyncReceive();
        while (true)
        {
            Message msg = m_rxQueue.nextMessage();
            // Null also comes from an interrupt or a close during the wait.
            if (msg == null || isClosing())
                return null;
            // A message that is already handled is dropped, and the wait starts over.
            msg = checkUndeliverable(msg);
            if (msg != null)
                return receiveInternal(msg);
        }
    }

    /** A timeout of 0 waits for ever, as receive() does. */
    public javax.jms.Message receive(long timeout) throws JMSException
    {
        // A negative timeout is treated like 0.
        if (timeout <= 0)
            return receive();
        checkSyncReceive();
        long end = System.currentTimeMillis() + timeout;
        // The time left shrinks after each dropped message, so the whole call stays within the
        // timeout.
        for (long left = timeout; left > 0; left = end - System.currentTimeMillis())
        {
            Message msg = m_rxQueue.nextMessage(left);
            if (msg == null || isClosing())
                return null;
            msg = checkUndeliverable(msg);
            if (msg != null)
                return receiveInternal(msg);
        }
        return null;
    }

    public javax.jms.Message receiveNoWait() throws JMSException
    {
        checkSyncReceive();
        while (true)
        {
            Message msg = m_rxQueue.nextMessageIfAny();
            if (msg == null)
                return null;
            msg = checkUndeliverable(msg);
            if (msg != null)
                return receiveInternal(msg);
        }
    }

    /** Checks that a receive may be made, and acknowledges the message the last receive held. */
    private void checkSyncReceive() throws JMSException
    {
        checkClosed();
        // A listener and synchronous receive exclude each other on one consumer.
        if (m_jlistener != null)
            throw new javax.jms.IllegalStateException("The consumer has a message listener");
        m_jsession.checkDeliveryMode(Session.SYNC);
        m_jsession.setDelayedAcknowledgeMessage(null);
    }

    /**
     * Hands a received message to the application as Session.deliver does for a listener: in
     * client-acknowledge, single-message-acknowledge (1004) and transacted sessions the message
     * waits in the session's unacknowledged queue, and in a transacted session it is also
     * acknowledged within the transaction, so that commit consumes it and rollback gives it back;
     * otherwise it is acknowledged on the next receive or session action (the session's delayed
     * acknowledgement).
     */
    javax.jms.Message receiveInternal(Message msg) throws JMSException
    {
        msg.setConsumer(this);
        // The application gets a clone, while the original is kept in the session's queues for
        // acknowledgement.
        Message clientMsg = (Message) msg.protectedClone();
        clientMsg.setConsumer(this);
        int ackMode = m_jsession.getAcknowledgeMode();
        if (ackMode == javax.jms.Session.CLIENT_ACKNOWLEDGE || ackMode == 1004 || m_jsession.getTransactedFlag())
        {
            clientMsg.unprotectSuccessor();
            m_jsession.getUnacknowledgedMessagesQueue().addMessage(msg);
            if (m_jsession.getTransactedFlag())
                acknowledge(msg.m_zenvelope);
        }
        else
            m_jsession.setDelayedAcknowledgeMessage(msg);
        // The wire client is told the handler is done even though acknowledgement may come later.
        release(msg);
        return clientMsg;
    }

    /** The JMS message of a received envelope. */
    Message extract(Envelope env) throws JMSException
    {
        Message msg = Message.createMessage(env);
        // a received message is read-only in its properties and body (readable, not writable)
        msg.setPropertiesReadOnly(true);
        msg.setBodyReadOnly(true);
        msg.m_jsession = m_jsession;
        msg.setConsumer(this);
        return msg;
    }

    /** Queues a received message for receive or for the session's delivery thread. */
    protected void enqueueReceivedMessage(Envelope env, Message msg) throws JMSException
    {
        msg.setConsumer(this);
        m_rxQueue.receiveMessage(msg);
    }

    /** The message to deliver, or null when it must not be delivered (already handled). */
    public Message checkUndeliverable(Message msg) throws JMSException
    {
        // Subclasses override this to drop messages; the base class delivers every message.
        return msg;
    }

    /** Handles a message the broker could not deliver (errorCode); nothing to do by default. */
    void processUndeliverable(Envelope env, int errorCode) throws JMSException
    {
    }

    /** Acknowledges a delivered message, as the session's acknowledge mode requires. */
    abstract void acknowledge(Envelope env) throws JMSException;

    /** Adds a delivered message to the batch of acknowledgements (see sendBatch). */
    abstract void batchAck(Envelope env) throws JMSException;

    /** Acknowledges the message on the given wire session (duplicates allowed in DUPS_OK mode). */
    public void acknowledge(Envelope env, progress.message.zclient.Session zsession) throws JMSException
    {
        try
        {
            // The flag is true only in DUPS_OK_ACKNOWLEDGE mode, and no session counts as not
            // DUPS_OK.
            zsession.acknowledge(env, m_jsession != null
                && m_jsession.getAcknowledgeMode() == javax.jms.Session.DUPS_OK_ACKNOWLEDGE);
        }
        catch (EGeneralException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /** Acknowledges the message in the session's transaction, for the given client. */
    void acknowledge(Envelope env, long clientId) throws JMSException
    {
        try
        {
            // Always goes through the session's ack session, never the consumer's own wire
            // session.
            m_jsession.getAckSession().acknowledge(env, false, clientId);
        }
        catch (EGeneralException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    void sendBatch(boolean dupsOK) throws JMSException
    {
        sendBatch(dupsOK, m_jsession.getTransactedFlag());
    }

    /** Sends the batched acknowledgements: in the transaction (ack session) or on the consumer's session. */
    void sendBatch(boolean dupsOK, boolean txn) throws JMSException
    {
        try
        {
            // A null wire session means there is nothing to send, and this is not an error.
            progress.message.zclient.Session zs = txn ? m_jsession.getAckSession() : m_zmessageHandler.getSession();
            if (zs != null)
                zs.sendBatchedAcks(dupsOK, txn);
        }
        catch (EGeneralException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /** Tells the wire client that the application is done with the message. */
    public void release(Message msg)
    {
        release(msg.getEnvelope());
    }

    public void release(Envelope env)
    {
        env.handlerDone(m_zmessageHandler.isGuaranteed(), true);
    }

    /** Starts delivery from the broker to this consumer. */
    void start() throws JMSException
    {
        try
        {
            m_zconnection.startDelivery();
            // Set only after startDelivery succeeds; on failure the flag keeps its previous value.
            m_started = true;
        }
        catch (EGeneralException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    void stop() throws JMSException
    {
        try
        {
            m_zconnection.stopDelivery();
            // Cleared only after stopDelivery succeeds.
            m_started = false;
        }
        catch (EGeneralException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /**
     * Closes the consumer. When the session still holds messages of this consumer, the close is
     * left pending and done once they are acknowledged. A transacted session's batched
     * acknowledgements are sent first.
     */
    public void close() throws JMSException
    {
        // The finally pairs beginWaitForSession with endWaitForSession even when the close throws.
        if (m_jsession != null)
            m_jsession.beginWaitForSession();
        try
        {
            closeInternal();
        }
        finally
        {
            if (m_jsession != null)
                m_jsession.endWaitForSession();
        }
    }

    /** Closes the consumer (also as part of closing its session). */
    void closeInternal() throws JMSException
    {
        synchronized (m_closeSyncObject)
        {
            // A repeated close returns at once, but a pending close runs again so that it can
            // finish.
            if (isClosing() && !isClosePending())
                return;
            try
            {
                // Batched acks are sent while the consumer is still open; if sending fails, the
                // close still goes on.
                if (m_jsession != null && m_jsession.m_transacted && m_jsession.getAckListEnabled())
                    sendBatch(false, true);
            }
            catch (JMSException e)
            {
                // close goes on without the batch
            }
            // Set before unbinding, so checkClosed and blocked receivers already see the close.
            m_closing = true;
            closeInternalConsumer();
        }
        // Taken outside m_closeSyncObject, so the two locks are never nested; waiting receivers
        // wake up, see m_closing and return null.
        synchronized (m_rxQueue)
        {
            m_rxQueue.notifyAll();
        }
    }

    /** Unbinds the consumer from the broker; sets m_pendingClose instead when that must wait. */
    abstract void closeInternalConsumer() throws JMSException;
}
