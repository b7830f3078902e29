package progress.message.jimpl.channel;

import javax.jms.JMSException;

/** A channel that moves between states: 0 sender, 1 receiver, 2 retry timeout, 3 disconnected. */
public interface ChannelStateKeeper
{
    public void setState(int state) throws JMSException;
}
