package progress.message.jclient;

public interface TopicSession extends javax.jms.TopicSession, Session
{
}
