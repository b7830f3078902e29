package progress.message.jclient;

public interface TextMessage extends javax.jms.TextMessage, Message
{
}
