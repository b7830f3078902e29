package progress.message.jimpl.channel;

import java.io.IOException;

import javax.jms.JMSException;

/** A JMS failure passed through a channel's stream methods, which may only throw IOException. */
public class JMSIOException extends IOException
{
    private final JMSException m_jmsException;

    public JMSIOException(JMSException e)
    {
        // The JMS failure becomes the cause and is also kept whole, so code above the stream can
        // rethrow it as a JMSException.
        super(e.getMessage(), e);
        m_jmsException = e;
    }

    public JMSException getJMSException()
    {
        return m_jmsException;
    }
}
