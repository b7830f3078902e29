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
 * State of a stream channel with no connection. Operations that need a live connection raise an
 * assertion failure, continue and complete raise a JMSException, and close and cancel do nothing.
 */
public class SCDisconnectState
    implements SCState
{
    private ChannelSender m_sender;
    private ChannelReceiver m_receiver;
    private StreamChannel m_channel;
    private boolean m_isReceive;

    SCDisconnectState(StreamChannel sc, boolean isReceive)
    {
        m_channel = sc;
        m_isReceive = isReceive;
    }

    /**
     * Only a sender may change the window size while disconnected; the value goes straight to the
     * channel.
     */
    public void setWindowSize(int size)
        throws JMSException
    {
        if (!m_isReceive)
            m_channel.setWindowSizeInternal(size);
        else
            throw JMSExceptionUtil.createJMSException(
                prAccessor.getString("INVALID_OPERATION_ON_RECEIVER"), null);
    }

    public void setFragmentSize(int size)
        throws JMSException
    {
        if (!m_isReceive)
            m_channel.setFragmentSizeInternal(size);
        else
            throw JMSExceptionUtil.createJMSException(
                prAccessor.getString("INVALID_OPERATION_ON_RECEIVER"), null);
    }

    // we don't provide any retry operations yet, so do nothing
    public void setRetryInterval(long milliseconds) throws JMSException
    {
    }

    // don't do retries yet
    public void setRetryCount(int count) throws JMSException
    {
    }

    // if we're disconnected, but trying to do a continue operation, then throw
    // a connection terminated exception.
    public void continueTransfer() throws JMSException
    {
        throwChannelClosedException();
    }

    // can't get any shorter than setting up a stream channel all over again...
    public void revertAfterContinueTransferFailed() throws JMSException
    {
        throwImproperAssert();
    }

    // if we're disconnected, but trying to do a complete operation, then throw
    // a connection terminated exception. 
    public void completeConnect() throws JMSException
    {
        throwChannelClosedException();
    }

    // throw an assertion fail if calling any of the following...
    // these assertions are thrown so that the bytestream used with the channel
    // will die if we call these methods

    // if we're disconnected, then fail directly
    public void preSend()
    {
        throwImproperAssert();
    }

    public void preReceive()
    {
        throwImproperAssert();
    }

    // this failure will either happen during setup, or during recovery, and
    // sending these messages at that point in the game doesn't make any sense
    public void sendControlMessage(Message msg) throws JMSException
    {
        throwImproperAssert();
    }

    public void sendErrorMessage(Message msg) throws JMSException
    {
        throwImproperAssert();
    }

    // the streams are only available while connected
    public OutputStream getChannelOutputStream(int bufferSize)
        throws JMSException
    {
        throwImproperAssert();
        return null;
    }

    public InputStream getChannelInputStream() throws JMSException
    {
        throwImproperAssert();
        return null;
    }
    
    public void close(boolean informRemote) throws JMSException
    {
    }

    public void cancel(boolean informRemote) throws JMSException
    {
    }

    public void setListener(InternalChannelListener listener)
    {
        throwImproperAssert();
    }

    public StreamMessage getRemoteInformation()
        throws JMSException
    {
        throwImproperAssert();
        return null;
    }

    public void setRemoteInformation(
        progress.message.jimpl.StreamMessage info, boolean isDupDetect)
        throws JMSException
    {
        throwImproperAssert();
    }

    public void remoteInformationSet(StreamMessage msg)
    {
        throwImproperAssert();
    }

    public void sendReply(StreamMessage msg) throws JMSException
    {
        throwImproperAssert();
    }
    
    public void internalCompleteConnection() throws JMSException
    {
        throwImproperAssert();
    }

    public void connectionEstablished()
    {
        throwImproperAssert();
    }

    public void stop()
    {
        throwImproperAssert();
    }

    public void start()
    {
        throwImproperAssert();
    }

    public void setSequenceNumber(int number)
    {
        throwImproperAssert();
    }

    public void sendSynAck() throws JMSException
    {
        throwImproperAssert();
    }

    public void sendSynAck(boolean isDupDetect) throws JMSException
    {
        throwImproperAssert();
    }

    public void sendAckSynAck() throws JMSException
    {
        throwImproperAssert();
    }

    public void sendComplete(boolean isDupDetect) throws JMSException
    {
        throwImproperAssert();
    }

    /**
     * The sender and receiver are only stored here, so they can be passed on when this state moves
     * to sender or receiver.
     */
    public void setSender(ChannelSender cs)
    {
        m_sender = cs;
    }

    public void setReceiver(ChannelReceiver cr)
    {
        m_receiver = cr;
    }

    public void traverse(ChannelVisitor v) throws JMSException
    {
        throwImproperAssert();
    }

    // disconnected
    public int getCurrentState()
    {
        return 3;
    }

    /**
     * Moving to disconnected returns this same instance; sender and receiver states are built
     * fresh from the stored sender or receiver, which may still be null if never set.
     */
    public SCState setNextState(int state)
    {
        switch (state)
        {
            // sender
            case 0:
                return new SCSenderState(m_sender, m_channel);
            // receiver
            case 1:
                return new SCReceiverState(m_receiver, m_channel);
            // disconnected
            case 3:
                return this;
            default:
                throw new EAssertFailure("Invalid State Transition");
        }
    }

    private void throwImproperAssert()
    {
        throw new EAssertFailure("Improper internal call");
    }

    private void throwChannelClosedException() throws JMSException
    {
        throw JMSExceptionUtil.createJMSException(
            prAccessor.getString("ILLEGAL_COMMAND_ON_DISCONNECTED_CHANNEL"),
            null);
    }
}
