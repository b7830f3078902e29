package progress.message.jclient.mp;

/** A managed client topic connection. */
public interface TopicConnection extends Connection, progress.message.jclient.TopicConnection
{
    /**
     * Same signature as in progress.message.jclient.TopicConnection, which this interface also
     * extends.
     */
    public javax.jms.TopicSession createTopicSession(boolean transacted, int acknowledgeMode, String sessionName)
        throws javax.jms.JMSException;
}
