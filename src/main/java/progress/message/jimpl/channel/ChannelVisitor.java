package progress.message.jimpl.channel;

import javax.jms.JMSException;

/** Walks the parts of a channel: the channel, its sender or receiver and their windows. */
public interface ChannelVisitor
{
    public void onControlSender(WindowedSender sender);

    public void onControlReceiver(WindowedReceiver receiver);

    public void onFragmentSender(WindowedSender sender);

    public void onFragmentReceiver(WindowedReceiver receiver);

    public void onChannelSender(ChannelSender sender);

    public void onChannelReceiver(ChannelReceiver receiver);

    /**
     * Only this visit may throw JMSException.
     */
    public void onChannel(Channel channel) throws JMSException;

    /** True for the receiving side's visitors. */
    public boolean isReceive();
}
