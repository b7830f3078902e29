package progress.message.jclient.xa;

/** A connection that creates XA sessions. */
public interface XAConnection extends javax.jms.XAConnection, progress.message.jclient.Connection
{
}
