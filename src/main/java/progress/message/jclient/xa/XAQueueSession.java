package progress.message.jclient.xa;

/** An XA session for queues. */
public interface XAQueueSession extends javax.jms.XAQueueSession, XASession
{
}
