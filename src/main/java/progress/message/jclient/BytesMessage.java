package progress.message.jclient;

public interface BytesMessage extends javax.jms.BytesMessage, Message
{
}
