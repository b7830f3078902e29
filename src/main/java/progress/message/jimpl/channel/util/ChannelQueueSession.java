package progress.message.jimpl.channel.util;

import java.io.IOException;

import javax.jms.JMSException;

import progress.message.jimpl.Connection;
import progress.message.jimpl.QueueSession;

/**
 * A queue session of a channel's sender or receiver. It also keeps, for a channel with a UUID,
 * the broker's duplicate detection record of the channel up to date.
 */
public class ChannelQueueSession extends QueueSession
{
    public ChannelQueueSession(Connection connection, boolean transacted, int acknowledgeMode,
                               boolean fromXASession, String sessionName) throws JMSException
    {
        super(connection, transacted, acknowledgeMode, sessionName);
        // The XA flag is set after the superclass is built, since its constructor does not take
        // it.
        setFromXASession(fromXASession);
    }

    /**
     * Renews the broker's duplicate detection record of the channel (uuid) for ttl with the given
     * transaction state; returns the broker's status (0 when done).
     */
    public int updateChannelDupDetectInfo(String uuid, String channelID, long ttl, int channelState)
        throws IOException
    {
        // Both duplicate detection calls go straight to the acknowledgement session; an
        // IOException from it reaches the caller as is.
        return m_ackSession.updateChannelDupDetectInfo(uuid, channelID, ttl, channelState);
    }

    /** Removes the broker's duplicate detection record of the channel; returns the broker's status. */
    public int deleteChannelDupDetectInfo(String uuid, String channelID) throws IOException
    {
        return m_ackSession.deleteChannelDupDetectInfo(uuid, channelID);
    }
}
