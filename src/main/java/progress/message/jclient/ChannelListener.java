package progress.message.jclient;

/** Told when a channel's transfer ends: with a null exception on success, else with the failure. */
public interface ChannelListener
{
    /**
     * The exception may be any Exception, not only a JMSException.
     */
    public void onChannelStatus(Channel channel, Exception exception);
}
