package progress.message.jclient.xa;

/** An XA session for topics. */
public interface XATopicSession extends javax.jms.XATopicSession, XASession
{
}
