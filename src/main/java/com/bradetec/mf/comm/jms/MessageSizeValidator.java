package com.bradetec.mf.comm.jms;

import com.bradetec.mf.comm.IDurableConnectorConsumer;
import com.bradetec.mf.common.MgmtMsgTooBigException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Refuses management messages whose body is larger than the management broker accepts, before
 * they are published.
 */
public class MessageSizeValidator
{
    /** The largest management message body, in bytes (10 MB). */
    public static final long MAX_MESSAGE_SIZE = 10L * 1024 * 1024;

    private final IDurableConnectorConsumer m_consumer;

    public MessageSizeValidator(IDurableConnectorConsumer consumer)
    {
        m_consumer = consumer;
    }

    /**
     * @throws MgmtMsgTooBigException when the body of the bytes message exceeds MAX_MESSAGE_SIZE
     */
    public void validate(Message message, String subject) throws JMSException, MgmtMsgTooBigException
    {
        // Only bytes messages are measured; any other message type passes unchecked.
        if (!(message instanceof BytesMessage))
        {
            return;
        }
        // a message being published is still write-only: its body length is not readable yet, the
        // client library's own body size is
        long size = message instanceof progress.message.jclient.Message
            ? ((progress.message.jclient.Message) message).getBodySize() : ((BytesMessage) message).getBodyLength();
        // The limit itself is allowed: a body of exactly 10485760 bytes passes, one more byte is
        // refused.
        if (size > MAX_MESSAGE_SIZE)
        {
            String text = "Management message to " + subject + " is " + size + " bytes; the maximum is " + MAX_MESSAGE_SIZE;
            // Logging depends on trace bit 0x20, but the exception is thrown whether or not it is
            // logged.
            if ((m_consumer.getTraceMask() & 0x20) > 0)
            {
                m_consumer.logMessage(text, 7);
            }
            throw new MgmtMsgTooBigException(text);
        }
    }
}
