package progress.message.jclient;

/** A part of a MultipartMessage that holds a JMS message. */
public interface MessagePart extends Part
{
    /**
     * This is the JMS message held by this part.
     */
    public javax.jms.Message getMessage();
}
