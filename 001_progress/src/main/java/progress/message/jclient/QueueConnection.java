package progress.message.jclient;

public interface QueueConnection extends javax.jms.QueueConnection, Connection
{
}
