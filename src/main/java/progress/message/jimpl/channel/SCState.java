package progress.message.jimpl.channel;

import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.StreamMessage;

/**
 * A state of a stream channel (0 sender, 1 receiver, 2 retry timeout, 3 disconnected); the
 * channel hands each call to its current state.
 */
public interface SCState
{
    public void cancel(boolean informRemote) throws JMSException;
    public void close(boolean informRemote) throws JMSException;
    public void completeConnect() throws JMSException;
    public void connectionEstablished();
    public void continueTransfer() throws JMSException;
    public InputStream getChannelInputStream() throws JMSException;
    public OutputStream getChannelOutputStream(int bufferSize) throws JMSException;
    public int getCurrentState();
    public StreamMessage getRemoteInformation() throws JMSException;
    public void internalCompleteConnection() throws JMSException;
    public void preReceive();
    public void preSend();
    public void remoteInformationSet(StreamMessage msg);
    public void revertAfterContinueTransferFailed() throws JMSException;
    public void sendAckSynAck() throws JMSException;
    public void sendComplete(boolean isDupDetect) throws JMSException;
    public void sendControlMessage(Message msg) throws JMSException;
    public void sendErrorMessage(Message msg) throws JMSException;
    public void sendReply(StreamMessage msg) throws JMSException;
    public void sendSynAck() throws JMSException;
    public void sendSynAck(boolean isDupDetect) throws JMSException;
    public void setFragmentSize(int size) throws JMSException;
    public void setListener(InternalChannelListener listener);
    /**
     * Returns the state to use from now on; the channel must replace its reference with it.
     */
    public SCState setNextState(int state);
    public void setReceiver(ChannelReceiver cr);
    public void setRemoteInformation(progress.message.jimpl.StreamMessage info, boolean isDupDetect) throws JMSException;
    public void setRetryCount(int count) throws JMSException;
    public void setRetryInterval(long milliseconds) throws JMSException;
    public void setSender(ChannelSender cs);
    public void setSequenceNumber(int number);
    public void setWindowSize(int size) throws JMSException;
    public void start();
    public void stop();
    public void traverse(ChannelVisitor v) throws JMSException;
}
