/*
 * Wraps an existing SCSenderState and a ChannelSender for the sender side of a channel while
 * retries are timing out. Calls that set retry interval and count, close, cancel, send control,
 * error and reply messages, start, stop, set the sequence number or traverse pass straight to the
 * wrapped sender state. continueTransfer goes to the ChannelSender instead. Handshake, stream,
 * listener and peer-assignment calls throw an EAssertFailure, and window or fragment sizing throws
 * a JMSException. setNextState returns the wrapped sender state for state 0 and this object for
 * state 2.
 */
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
 * Sender state while retries are timing out; forwards what is still allowed to the wrapped sender
 * state and asserts on everything else.
 */
class SCSenderRetryTimeoutState implements SCState
{
  /**
   * The wrapped state that receives most calls and that setNextState(0) returns.
   */
  private SCSenderState m_senderState;
  /**
   * Used only by continueTransfer.
   */
  private ChannelSender m_channelSender;
  
  public SCSenderRetryTimeoutState(SCSenderState senderState, 
                                   ChannelSender sender)
  {
    m_senderState = senderState;
    m_channelSender = sender;
  }

  public void completeConnect() throws JMSException
  {
    m_senderState.completeConnect();
  }

  /**
   * Rejects the call with a checked JMSException built from a localized message, not an assertion,
   * so the caller can handle it; the size argument is ignored, as in setFragmentSize.
   */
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

  public void setRetryInterval(long milliseconds) throws JMSException
  {
    m_senderState.setRetryInterval(milliseconds);
  }

  public void setRetryCount(int count) throws JMSException
  {
    m_senderState.setRetryCount(count);
  }
  
  public void continueTransfer() throws JMSException
  {
    // Calls continueTrying rather than continueTransfer, resuming retries instead of the transfer
    // itself.
    m_channelSender.continueTrying();
  }

  /**
   * Internal protocol steps such as completing the connection or preparing to send or receive
   * count as programming errors in this state.
   */
  public void internalCompleteConnection()
  {
    throwImproperAssert();
  }

  public void connectionEstablished()
  {
    throwImproperAssert();
  }
  
  public void preSend()
  {
    throwImproperAssert();
  }
  
  public void preReceive()
  {
    throwImproperAssert();
  }
  
  public OutputStream getChannelOutputStream(int bufferSize) throws JMSException
  {
    throwImproperAssert();
    // Never reached; throwImproperAssert always throws.
    return null;
  }
  
  public InputStream getChannelInputStream() throws JMSException
  {
    throwImproperAssert();
    // Unreachable for the same reason as in getChannelOutputStream.
    return null;
  }
  
  /**
   * informRemote is passed through unchanged; cancel does the same.
   */
  public void close(boolean informRemote) throws JMSException
  {
    m_senderState.close(informRemote);
  }
  
  public void cancel(boolean informRemote) throws JMSException
  {
    m_senderState.cancel(informRemote);
  }
  
  public void setListener(InternalChannelListener listener)
  {
    throwImproperAssert();    
  }
  
  public void sendControlMessage(Message msg) throws JMSException
  {
    m_senderState.sendControlMessage(msg);
  }
  
  public void sendErrorMessage(Message msg) throws JMSException
  {
    m_senderState.sendErrorMessage(msg);
  }
  
  public StreamMessage getRemoteInformation() throws JMSException
  {
    throwImproperAssert();
    return null;
  }
  
/**
 * Rejected whatever isDupDetect is, while remoteInformationSet below is forwarded.
 */
public void setRemoteInformation(progress.message.jimpl.StreamMessage info, 
                                 boolean isDupDetect)
    throws JMSException
  {
    throwImproperAssert();
  }
  
  public void remoteInformationSet(StreamMessage msg)
  {
    m_senderState.remoteInformationSet(msg);
  }   

  public void sendReply(StreamMessage msg) throws JMSException
  {
    m_senderState.sendReply(msg);
  }

  public void stop()
  {
    m_senderState.stop();
  }

  public void start()
  {
    m_senderState.start();
  }
  
  public void setSequenceNumber(int number)
  {
    m_senderState.setSequenceNumber(number);
  }
 
  /**
   * Every handshake send, with or without isDupDetect, asserts here.
   */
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
  
  public void setSender(ChannelSender cs)
  {
    throwImproperAssert();
  }
  
  public void setReceiver(ChannelReceiver cr)
  {
    throwImproperAssert();
  }
  
  /**
   * The visitor is handed to the wrapped state, so it sees whatever that state traverses, not this
   * wrapper.
   */
  public void traverse(ChannelVisitor v) throws JMSException
  {
    m_senderState.traverse(v);
  }
  
  /**
   * EAssertFailure is not declared in any throws clause here, so it can also leave methods that
   * declare no exceptions, such as preSend.
   */
  private void throwImproperAssert()
  {
    throw new EAssertFailure("Invalid method call in RETRY_TIMEOUT state");
  }
  
  public int getCurrentState()
  {
    // Reports 2, the retry timeout state number used by setNextState.
    return 2;
  }
  
  // states: 0 sender, 2 retry timeout
  public SCState setNextState(int state)
  {
    // For example, setNextState(2) returns this, setNextState(0) returns m_senderState, and
    // setNextState(1) throws.
    switch (state)
    {
      case 2:
        return this;
      case 0:
        // Returns the original sender state instance, not a new one, preserving its stream and
        // connection flag.
        return m_senderState;
      default:
        throw new EAssertFailure("Invalid state transition");
    }
  }
  
  /**
   * Asserts, so a failed continueTransfer cannot be reverted from this state.
   */
  public void revertAfterContinueTransferFailed() throws JMSException
  {
    throwImproperAssert();
  }
}
