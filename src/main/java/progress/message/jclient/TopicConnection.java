package progress.message.jclient;

import javax.jms.JMSException;

public interface TopicConnection extends javax.jms.TopicConnection, Connection
{
    /**
     * Adds a session-name argument to the JMS createTopicSession.
     */
    public javax.jms.TopicSession createTopicSession(boolean transacted, int acknowledgeMode, String sessionName) throws JMSException;
}
