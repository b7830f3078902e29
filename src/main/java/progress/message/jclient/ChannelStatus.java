package progress.message.jclient;

import javax.jms.JMSException;

/** The progress of a channel's transfer. */
public interface ChannelStatus
{
    /**
     * The fraction done is bytesTransferred / bytesToTransfer; for example, 2048 of 8192 is 25%.
     */
    public long bytesTransferred() throws JMSException;

    public long bytesToTransfer() throws JMSException;

    public int getStatus() throws JMSException;
}
