package progress.message.jclient;

import javax.jms.JMSException;

/** A recoverable channel that moves a large stream of data in fragments between two clients. */
public interface Channel
{
    public String getChannelID();

    public void close() throws JMSException;
}
