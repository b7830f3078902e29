package progress.message.jclient;

import javax.jms.JMSException;

/** Thrown (error code -3010) when a channel's transfer was already done before (its UUID was seen). */
public class ChannelDuplicateDetectException extends JMSException
{
    public ChannelDuplicateDetectException(String reason)
    {
        // ErrorCodes.testException(e, -3010) matches this exception.
        super(reason, "-3010");
    }
}
