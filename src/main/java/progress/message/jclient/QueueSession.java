package progress.message.jclient;

/**
 * Joins the JMS queue session with this client's Session interface.
 */
public interface QueueSession extends javax.jms.QueueSession, Session
{
}
