package progress.message.jclient.mp;

/** A managed client queue connection. */
public interface QueueConnection extends Connection, progress.message.jclient.QueueConnection
{
    /**
     * Same signature as in progress.message.jclient.QueueConnection, which this interface also
     * extends.
     */
    public javax.jms.QueueSession createQueueSession(boolean transacted, int acknowledgeMode, String sessionName)
        throws javax.jms.JMSException;
}
