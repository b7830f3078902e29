package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;

/**
 * Creates the XML and multipart messages. The implementation
 * (progress.message.jimpl.xmessage.XMessageFactory) is loaded by name, so that the base client
 * does without it unless those types are used.
 */
public interface IXMessageFactory
{
    /**
     * A new, empty XML message that is not tied to a received envelope.
     */
    public progress.message.jclient.XMLMessage createXMLMessage() throws JMSException;

    /** An XML message around a received envelope. */
    public progress.message.jclient.XMLMessage createXMLMessage(Envelope envelope) throws JMSException;

    /**
     * A new, empty multipart message that is not tied to a received envelope.
     */
    public progress.message.jclient.MultipartMessage createMultipartMessage() throws JMSException;

    /** A multipart message around a received envelope. */
    public progress.message.jclient.MultipartMessage createMultipartMessage(Envelope envelope) throws JMSException;
}
