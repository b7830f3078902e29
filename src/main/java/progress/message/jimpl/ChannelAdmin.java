package progress.message.jimpl;

import java.io.IOException;
import java.util.Enumeration;

import javax.jms.JMSException;

import progress.message.jclient.Channel;

/**
 * The administration of recoverable channels, as messages, producers and connections use it. The
 * implementation lives with the channels (progress.message.jimpl.channel.ChannelAdmin) and is
 * created by ChannelAdminFactory.
 */
public abstract class ChannelAdmin
{
    /** The channel being administered, when one is set. */
    protected Channel m_channel;

    /**
     * Package-private. ChannelAdminFactory calls it when creating an administrator for a channel.
     */
    void setChannel(Channel channel)
    {
        m_channel = channel;
    }

    public Channel getChannel() throws JMSException
    {
        // Null when the administrator was created without a channel. Subclasses may override this,
        // which is why it declares JMSException.
        return m_channel;
    }

    /** Rebuilds the receiving side of the channel a received message refers to. */
    public abstract void initChannelFromMessage(Message message, Connection connection) throws JMSException;

    /** Prepares the sending side of this channel for a message about to be sent. */
    public abstract void connect(Message message, Connection connection) throws JMSException;

    public abstract void preSend() throws JMSException;

    /** Called after the message announcing the channel has been sent. */
    public abstract void internalCompleteConnection() throws JMSException;

    public abstract void connectionMade() throws JMSException;

    public abstract Enumeration getUnfinishedChannels(Connection connection) throws JMSException, IOException;

    public abstract Enumeration getUnfinishedChannelIDs(Connection connection) throws JMSException, IOException;

    public abstract boolean hasUnfinishedChannel(String channelID, Connection connection) throws JMSException;

    public abstract boolean hasUnfinishedChannels(Connection connection) throws JMSException;

    public abstract Channel restoreChannel(String channelID, Connection connection) throws JMSException, IOException;
}
