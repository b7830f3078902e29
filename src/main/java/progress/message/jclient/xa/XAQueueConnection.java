package progress.message.jclient.xa;

/** A queue connection that creates XA queue sessions. */
public interface XAQueueConnection extends javax.jms.XAQueueConnection, XAConnection, progress.message.jclient.QueueConnection
{
}
