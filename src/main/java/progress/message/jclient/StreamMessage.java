package progress.message.jclient;

public interface StreamMessage extends javax.jms.StreamMessage, Message
{
}
