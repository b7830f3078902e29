package progress.message.jclient.xa;

/** A topic connection that creates XA topic sessions. */
public interface XATopicConnection extends javax.jms.XATopicConnection, XAConnection, progress.message.jclient.TopicConnection
{
}
