package progress.message.jimpl.channel;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jclient.ChannelListener;
import progress.message.jclient.ChannelStatus;

/**
 * A channel as the channel classes see it: its settings, its connection life cycle, its sender
 * or receiver, and the recovery of its state.
 */
public interface Channel extends progress.message.jclient.Channel
{
    public void cancel() throws JMSException;
    public void close() throws JMSException;
    /**
     * The receiving side calls this after setReceiver to join the waiting sender.
     */
    public void completeConnect() throws JMSException;
    public void completeTransfer() throws JMSException;
    public void connectionError() throws JMSException;
    public void continueTransfer() throws JMSException;
    /**
     * Must name a class with an accessible no-argument constructor; the receiver instantiates it
     * by name.
     */
    public String getChannelClassName();
    /**
     * May be null before connect, which then assigns a random UUID.
     */
    public String getChannelID();
    public ChannelStatus getChannelStatus();
    public int getFragmentSize() throws JMSException;
    public RFCChannelRecoverer getReceiveRestoreVisitor();
    public StreamMessage getRemoteInformation() throws JMSException;
    public int getRetryCount() throws JMSException;
    public long getRetryInterval() throws JMSException;
    public RFCChannelRecoverer getSendRestoreVisitor();
    public long getTimeout() throws JMSException;
    public String getUUID();
    /**
     * Written into the channel description even when the UUID is null.
     */
    public int getUUIDttl();
    public int getWindowSize() throws JMSException;
    public String getWorkingDirectory();
    public void handleMessage(StreamMessage message);
    /**
     * Called after the administrator's sender is completed.
     */
    public void internalCompleteConnection() throws IOException, JMSException;
    /**
     * connect refuses a channel that is already active.
     */
    public boolean isActive();
    public void preReceive() throws JMSException;
    public void preSend() throws JMSException;
    public void recover(RFCChannelRecoverer rv) throws IOException, JMSException;
    public void remoteInformationSet(StreamMessage msg) throws JMSException;
    public void setChannelID(String channelID);
    public void setChannelListener(ChannelListener listener);
    public void setFragmentSize(int size) throws JMSException;
    public void setReceiver(ChannelReceiver cr);
    public void setRemoteInformation(progress.message.jimpl.StreamMessage information, boolean isDupDetect) throws JMSException;
    public void setRetryCount(int count) throws JMSException;
    public void setRetryInterval(long milliseconds) throws JMSException;
    /**
     * Set by connect before the connection is completed.
     */
    public void setSender(ChannelSender cs);
    public void setTimeout(long milliseconds) throws JMSException;
    /**
     * The receiver calls this only when the description carries a non-empty UUID.
     */
    public void setUUID(String uuid, int timeToLive) throws JMSException;
    public void setWindowSize(int size) throws JMSException;
    public void setWorkingDirectory(String directory);
}
