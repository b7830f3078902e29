package progress.message.jimpl.channel;

import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.StreamMessage;

import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

/**
 * Receiver waiting to retry after a timeout. Control, info and handshake calls go to the saved
 * receiver state; stream access and setup calls raise an assertion failure.
 */
public class SCReceiverRetryTimeoutState
    implements SCState
{
    private ChannelReceiver m_receiver;
    private SCReceiverState m_receiverState;
    
    public SCReceiverRetryTimeoutState(ChannelReceiver cr,
                                       SCReceiverState receiverState)
    {
        m_receiver = cr;
        m_receiverState = receiverState;
    }

    public void setWindowSize(int size) throws JMSException
    {
        throw JMSExceptionUtil.createJMSException(
            prAccessor.getString("INVALID_OPERATION_ON_RECEIVER"), null);
    }

    public void setFragmentSize(int size) throws JMSException
    {
        throw JMSExceptionUtil.createJMSException(
            prAccessor.getString("INVALID_OPERATION_ON_RECEIVER"), null);
    }

    // pass the setting of retry interval to the underlying receiver state
    public void setRetryInterval(long milliseconds)
        throws JMSException
    {
        m_receiverState.setRetryInterval(milliseconds);
    }

    // pass the setting of retry count to the underlying receiver state
    public void setRetryCount(int count) throws JMSException
    {
        m_receiverState.setRetryCount(count);
    }

    // call the receiver's continue trying method
    public void continueTransfer() throws JMSException
    {
        // The state stays at 2 after this; the receiver decides whether to retry.
        m_receiver.continueTrying();
        // don't change state, we want to preserve that receiving was the
        // nature of our process.
    }

    // not a valid operation while in the retry timeout state
    public void revertAfterContinueTransferFailed() throws JMSException
    {
        throwImproperStateAssert();
    }

    // the channel is still active, so a complete connect is not allowed
    public void completeConnect() throws JMSException
    {
        throw JMSExceptionUtil.createJMSException(
            prAccessor.getString("COMPLETE_CONNECT_ON_ACTIVE_CHANNEL"), null);
    }

    // we need to allow this method to go through to get channel information
    // such as the window and fragment size
    public void sendControlMessage(Message msg)
        throws JMSException
    {
        m_receiverState.sendControlMessage(msg);
    }

    // we need to allow this method to go through to close the channel
    public void sendErrorMessage(Message msg) throws JMSException
    {
        m_receiverState.sendErrorMessage(msg);
    }

    // defer closing to the receiver state
    public void close(boolean informRemote) throws JMSException
    {
        m_receiverState.close(informRemote);
    }

    // defer cancelling to the receiver state
    public void cancel(boolean informRemote) throws JMSException
    {
        m_receiverState.cancel(informRemote);
    }

    // before a connection is established, we must be able to send information
    // over the channel
    public StreamMessage getRemoteInformation() throws JMSException
    {
        return m_receiverState.getRemoteInformation();
    }

    // defer to the receiver state
    public void remoteInformationSet(StreamMessage msg)
    {
        m_receiverState.remoteInformationSet(msg);
    }

    // tell the receiver state to send the reply
    public void sendReply(StreamMessage msg) throws JMSException
    {
        m_receiverState.sendReply(msg);
    }

    // use the existing receiver state to set the sequence number
    public void setSequenceNumber(int number)
    {
        m_receiverState.setSequenceNumber(number);
    }

    // use the existing receiver state to send the syn ack
    public void sendSynAck() throws JMSException
    {
        m_receiverState.sendSynAck();
    }

    public void sendSynAck(boolean isDupDetect) throws JMSException
    {
        m_receiverState.sendSynAck(isDupDetect);
    }

    // can't ack a syn ack from a receiver
    public void sendAckSynAck() throws JMSException
    {
        throw new EAssertFailure("You can not ack syn ack a receiver");
    }

    // use the existing receiver state to send a complete
    public void sendComplete(boolean isDupDetect) throws JMSException
    {
        m_receiverState.sendComplete(isDupDetect);
    }

    // let the visitor traverse the receiver
    public void traverse(ChannelVisitor v) throws JMSException
    {
        m_receiver.traverse(v);
    }

    // retry timeout state
    public int getCurrentState()
    {
        return 2;
    }

    /**
     * Only 1 or 2 are valid. Moving to 1 returns the same receiver state that was saved on entry,
     * so its settings survive the retry wait.
     */
    public SCState setNextState(int state)
    {
        switch (state)
        {
            // receiver
            case 1:
                // next state out of this must be receiver
                return m_receiverState;
            // retry timeout
            case 2:
                return this;
            default:
                throw new EAssertFailure("Invalid State Transition");
        }
    }
    
    public void preSend()
    {
        throwImproperStateAssert();
    }

    public void preReceive()
    {
        throwImproperStateAssert();
    }

    /**
     * Each of these returns null only formally; the assertion failure always throws first.
     */
    public OutputStream getChannelOutputStream(int bufferSize) 
        throws JMSException
    {
        throwImproperStateAssert();
        return null;
    }

    public InputStream getChannelInputStream() throws JMSException
    {
        throwImproperStateAssert();
        return null;
    }

    public void setListener(InternalChannelListener listener)
    {
        throwImproperStateAssert();
    }

    public void setRemoteInformation(
        progress.message.jimpl.StreamMessage info, boolean isDupDetect)
        throws JMSException
    {
        throwImproperStateAssert();
    }

    public void internalCompleteConnection()
    {
        throwImproperStateAssert();
    }

    public void connectionEstablished()
    {
        throwImproperStateAssert();
    }

    public void stop()
    {
        throwImproperStateAssert();
    }
    
    public void start()
    {
        throwImproperStateAssert();
    }

    public void setSender(ChannelSender cs)
    {
        throwImproperStateAssert();
    }

    public void setReceiver(ChannelReceiver cr)
    {
        throwImproperStateAssert();
    }

    private void throwImproperStateAssert()
    {
        throw new EAssertFailure("Unable to execute command while in RETRY_TIMEOUT state");
    }
}
