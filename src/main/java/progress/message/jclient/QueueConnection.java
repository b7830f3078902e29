package progress.message.jclient;

import javax.jms.JMSException;

public interface QueueConnection extends javax.jms.QueueConnection, Connection
{
    /**
     * Adds a session-name argument to the JMS createQueueSession.
     */
    public javax.jms.QueueSession createQueueSession(boolean transacted, int acknowledgeMode, String sessionName) throws JMSException;
}
