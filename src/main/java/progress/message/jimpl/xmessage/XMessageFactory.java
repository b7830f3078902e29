package progress.message.jimpl.xmessage;

import javax.jms.JMSException;

import progress.message.jimpl.IXMessageFactory;
import progress.message.zclient.Envelope;

/**
 * Creates XML and multipart messages; loaded by name by jimpl.Session (new messages) and
 * jimpl.Message (received envelopes of those extended types).
 */
public class XMessageFactory implements IXMessageFactory
{
    /**
     * Kept public with no arguments so that the class can be created by name.
     */
    public XMessageFactory()
    {
    }

    public progress.message.jclient.XMLMessage createXMLMessage()
    {
        return new XMLMessage();
    }

    /**
     * Wraps an envelope that was received, so its content is kept rather than starting empty.
     */
    public progress.message.jclient.XMLMessage createXMLMessage(Envelope envelope)
    {
        return new XMLMessage(envelope);
    }

    /**
     * Unlike the XML forms, the multipart forms may throw JMSException.
     */
    public progress.message.jclient.MultipartMessage createMultipartMessage() throws JMSException
    {
        return new MultipartMessage();
    }

    public progress.message.jclient.MultipartMessage createMultipartMessage(Envelope envelope) throws JMSException
    {
        return new MultipartMessage(envelope);
    }
}
