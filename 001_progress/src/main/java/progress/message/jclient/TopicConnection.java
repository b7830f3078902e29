package progress.message.jclient;

public interface TopicConnection extends javax.jms.TopicConnection, Connection
{
}
