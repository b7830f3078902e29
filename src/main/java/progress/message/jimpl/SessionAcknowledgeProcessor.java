package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.SessionConfig;

/**
 * The thread that acknowledges, through their consumers, the messages of a session's
 * SessionAcknowledgeQueue, so that the broker does not deliver again messages the client dropped.
 * The session interrupts it when it closes.
 */
final class SessionAcknowledgeProcessor extends Thread
{
    private final Session m_session;

    SessionAcknowledgeProcessor(Session session)
    {
        super("JMS Session Acknowledge Thread");
        m_session = session;
    }

    public void run()
    {
        // The thread ends on interrupt, when the session has no queue, or when the wait in
        // nextMessage is interrupted.
        while (!isInterrupted())
        {
            SessionAcknowledgeQueue queue = m_session.getAcknowledgeQueue();
            if (queue == null)
                return;
            Message msg;
            try
            {
                msg = queue.nextMessage();
            }
            catch (InterruptedException e)
            {
                return;
            }
            MessageConsumer consumer = msg.getConsumer();
            // Messages of missing or closing consumers are dropped without being acknowledged.
            if (consumer == null || consumer.isClosing())
                continue;
            try
            {
                // If acknowledge throws, release is skipped too; the failure is only logged and
                // the loop goes on.
                consumer.acknowledge(msg.getEnvelope());
                consumer.release(msg);
            }
            catch (JMSException e)
            {
                SessionConfig.logMessage("Acknowledging a dropped message failed", e, SessionConfig.WARNING);
            }
        }
    }
}
