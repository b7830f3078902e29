package progress.message.jclient.xa;

/** A session whose work is a branch of a global transaction, driven through its XAResource. */
public interface XASession extends javax.jms.XASession, progress.message.jclient.Session
{
}
