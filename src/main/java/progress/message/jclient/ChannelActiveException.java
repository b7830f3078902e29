package progress.message.jclient;

import javax.jms.JMSException;

/** Thrown (error code -3009) when a channel is still active at the other end; it may be retried after a time. */
public class ChannelActiveException extends JMSException
{
    private final long m_time;

    /**
     * @param time the time (milliseconds since the epoch) until which the channel stays active
     */
    public ChannelActiveException(String reason, long time)
    {
        // ErrorCodes.testException(e, -3009) matches this code.
        super(reason, "-3009");
        m_time = time;
    }

    public long getTime()
    {
        // This is an absolute time, not a delay: wait getTime() - System.currentTimeMillis()
        // before retrying.
        return m_time;
    }
}
