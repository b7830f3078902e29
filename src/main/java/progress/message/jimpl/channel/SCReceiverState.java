/*
 * Receiver-side state of a stream channel: it passes most channel operations to a ChannelReceiver,
 * throws on operations that only a sender may perform, and presents received fragments as an
 * InputStream. The inner stream pulls one byte-array fragment at a time from receiveFragment,
 * treats a null fragment as end of data, and fails with error -3002 while the connection flag is
 * false. That flag is set by connectionEstablished or internalCompleteConnection and cleared by
 * close or cancel, so reads only work between those calls. setNextState maps state codes 1, 2 and
 * 3 to this object, a retry-timeout state or a disconnect state.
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

public class SCReceiverState implements SCState {

  /**
   * Replaceable through setReceiver; the inner stream reads this field on every fragment fetch, so
   * an open stream uses whatever receiver is current at that moment.
   */
  private ChannelReceiver m_receiver;
  /**
   * Starts false, so a stream obtained before the connection completes throws on its first read.
   */
  private boolean m_isConnected;
  private StreamChannel m_channel;

  /**
   * m_buffer holds the current fragment, m_bufferPos is the next unread index in it and
   * m_bufferLength its length; both start at 0, so the first read always fetches a fragment.
   */
  class ChannelInputStream extends InputStream {
    
    private byte[] m_buffer = null;
    private int m_bufferLength = 0;
    private int m_bufferPos = 0;
    private int m_bufferSize = 0;
    
    /**
     * Once set, both read methods return -1 without touching the receiver.
     */
    private boolean m_isComplete = false;
    
    ChannelInputStream() {
    }
    
    /**
     * The completion check comes before the connection check, so a stream that has already reached
     * end of data keeps returning -1 even after the channel is closed.
     */
    public int read() throws JMSIOException {
      if (m_isComplete)
      {
        return -1;
      }
      
      if (! m_isConnected) 
        {
          throw new JMSIOException(JMSExceptionUtil.createJMSException(
                                                                       prAccessor.getString("TRANSFER_CLOSED"),
                                                                       "-3002",
                                                                       null) );
        }

      // The current fragment is used up, so the next one is fetched and the position restarts at
      // 0.
      if (m_bufferLength - m_bufferPos == 0)
      {
        try
        {
          m_buffer = m_receiver.receiveFragment();
          
          
          if (m_buffer == null)
          {
            m_isComplete = true;
            return -1;
          }
        }
        catch (JMSException e)
        {
          // Wraps the JMSException so it can travel through the IOException-based InputStream
          // contract.
          throw new JMSIOException(e);
        }
        
        m_bufferLength = m_buffer.length;
        m_bufferPos = 0;
      }
      
      // Masking turns a negative byte into 0 to 255, keeping -1 free for end of stream; for
      // example the byte 0xFF comes back as 255, not -1.
      return (m_buffer[m_bufferPos++] & 0xFF);
    }
    
    public int read(byte b[], int off, int len) throws JMSIOException
    {
      // check parameters as specified by InputStream API spec
      if (b == null) { throw new NullPointerException(); }
      // The off + len < 0 test catches int overflow when both values are large.
      if (off < 0 || off > b.length || len < 0 ||
          off + len > b.length || off + len < 0)
      { throw new IndexOutOfBoundsException(); }
      if (len == 0) { return 0; }

      if (m_isComplete)
      {
         return -1;
      }

      if (! m_isConnected)
      {
        throw new JMSIOException(JMSExceptionUtil.createJMSException(
                                                                     prAccessor.getString("TRANSFER_CLOSED"),
                                                                     "-3002",
                                                                     null) );
      }

      int lengthLeft;
      int readCount = 0;

      // Example with 10-byte fragments, 4 bytes left in the current one and len 15: the 4 are
      // copied (lengthLeft 11), the loop fetches a fragment and copies 10 (lengthLeft 1), loops
      // again because 1 > 0 remain, fetches and copies 1, then exits with 15 returned.
      if (len > m_bufferLength - m_bufferPos)
      {
        lengthLeft = len;

        if ((m_bufferLength - m_bufferPos) > 0)
        {
          System.arraycopy(m_buffer, m_bufferPos, b, off + (len - lengthLeft),
                           m_bufferLength - m_bufferPos);
          lengthLeft -= (m_bufferLength - m_bufferPos);
          readCount += (m_bufferLength - m_bufferPos);
        }  // need if clause for case where entire buffer is exhausted

        do
        {
          try
          {
            m_buffer = m_receiver.receiveFragment();

            // If some bytes were already copied, the partial count is returned and the stream is
            // not marked complete, so the next call asks the receiver for a fragment again; only a
            // null with nothing copied ends the stream.
            if (m_buffer == null) {
              m_bufferLength = 0;
              m_bufferPos = 0;
              if (readCount == 0) { m_isComplete = true; return -1; }
              else { return readCount; }
            }
          }
          catch (JMSException e)
          {
            throw new JMSIOException(e);
          }

          m_bufferLength = m_buffer.length;
          m_bufferPos = 0;

          // Copies either the whole new fragment or just what the caller still needs, whichever is
          // smaller.
          int lengthToCopy = (lengthLeft > m_bufferLength ? m_bufferLength : lengthLeft);

          // fill the given byte array of desired size with next buffered stream
          System.arraycopy(m_buffer, m_bufferPos, b, off + (len - lengthLeft), lengthToCopy);

          // update internal data to account for an overflow beyond non-null buffer array
          lengthLeft -= lengthToCopy;
          readCount += lengthToCopy;

          // update restart point for buffer if there is no overflow beyond a non-null
          // buffer array
          m_bufferPos += lengthToCopy;
        }
        while (lengthLeft > m_bufferLength - m_bufferPos);

        // copy left overs from buffer into b
        if (lengthLeft > 0)
        {
          System.arraycopy(m_buffer, m_bufferPos, b, off + (len - lengthLeft), lengthLeft);

          // update restart point for buffer
          m_bufferPos += lengthLeft;

          readCount += lengthLeft;
        }
      }
      else
      {
        // Enough unread bytes remain in the current fragment to satisfy the request, so no fetch
        // is made.
        System.arraycopy(m_buffer, m_bufferPos, b, off, len);
        m_bufferPos += len;
        readCount += len;
      }

      return readCount;
    }
    
    /**
     * The last fragment is acknowledged before the receiver is closed without informing the remote
     * side; if the acknowledgement throws, the close is skipped. The outer m_isConnected flag is
     * not cleared here.
     */
    public void close() throws JMSIOException
    {
      try
      {
        m_receiver.ackLastFragment();
      }
      catch (JMSException e)
      {
        throw new JMSIOException(e);
      }
      
      try
      {
        m_receiver.close(false);
      }
      catch (JMSException e)
      {
        throw new JMSIOException(e);
      }
    }
  }
  
  /**
   * m_isConnected is left false until connectionEstablished or internalCompleteConnection is
   * called.
   */
  public SCReceiverState(ChannelReceiver cr, StreamChannel channel)
  {
    super();
    m_receiver = cr;
    m_channel = channel;
  }
  
  /**
   * Window size cannot be changed from the receiving side; the caller always gets a JMSException.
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
    m_receiver.setRetryInterval(milliseconds);
  }

  public void setRetryCount(int count) throws JMSException
  {
    m_receiver.setRetryCount(count);
  }
  
  public void continueTransfer() throws JMSException
  {
    m_receiver.continueTransfer();
  }
  
  public void revertAfterContinueTransferFailed() throws JMSException
  {
    m_receiver.revertAfterContinueTransferFailed();
  }
  
  public void completeConnect() throws JMSException
  {
    m_receiver.completeConnect();
  }

  /**
   * Only the receive direction is valid for this state, so preSend fails with an assertion while
   * preReceive is accepted as a no-op.
   */
  public void preSend()
  {
    throw new EAssertFailure("Receiver state had preSend() called");
  }
  
  public void preReceive() { }
  
  public void sendControlMessage(Message msg) throws JMSException
  {
    m_receiver.sendControlMessage(msg);
  }
  
  public void sendErrorMessage(Message msg) throws JMSException
  {
    m_receiver.sendErrorMessage(msg);
  }
  
  public OutputStream getChannelOutputStream(int bufferSize) throws JMSException
  {
    throw new EAssertFailure("You can not get an output stream on the receive "+
      "side of the channel");
  }
  
  /**
   * Each call builds a new stream with its own buffer and completion flag; all of them share the
   * outer receiver and connection flag.
   */
  public InputStream getChannelInputStream() throws JMSException
  {
    return new ChannelInputStream();
  }
  
  /**
   * The flag is cleared only after the receiver's close returns; if that close throws, the state
   * still reports connected.
   */
  public void close(boolean informRemote) throws JMSException
  {
    m_receiver.close(informRemote);
    m_isConnected = false;
  }
  
  public void cancel(boolean informRemote) throws JMSException
  {
    m_receiver.cancel(informRemote);
    m_isConnected = false;
  }
  
  public void setListener(InternalChannelListener listener)
  {
    m_receiver.setListener(listener);
  }
  
  // no remote information is expected at the receiver
  public StreamMessage getRemoteInformation() throws JMSException
  {
    throw new EAssertFailure("Unable to get remote information on receiver!");
  }
  
  /**
   * The receiver's transaction state is set before the information is handed over, in that order.
   */
  public void setRemoteInformation(progress.message.jimpl.StreamMessage info, 
                                   boolean isDupDetect)
    throws JMSException
  {
    // a receiver that gets remote information sets its transaction state as well
    m_receiver.setTransactionState(13);

    m_receiver.setRemoteInformation(info, isDupDetect);
  }
  
  public void remoteInformationSet(StreamMessage msg)
  {
    // This is inapplicable, as no remote information is expected for receiver.
     throw new EAssertFailure("Unable to get remote information on receiver!");
  }

  public void sendReply(StreamMessage msg) throws JMSException
  {
    m_receiver.sendReply(msg);
  }
  
  /**
   * Only flips the connection flag and does not notify the receiver, unlike connectionEstablished.
   */
  public void internalCompleteConnection() throws JMSException
  {
    m_isConnected = true;
  }
  
  /**
   * The receiver is notified first, then reads on the input stream are allowed.
   */
  public void connectionEstablished() 
  {
    m_receiver.connectionEstablished();
    m_isConnected = true;
  }
  
  public void stop()
  {
    throw new EAssertFailure(prAccessor.getString("STOP_ON_RECEIVER"));
  }

  public void start()
  {
    throw new EAssertFailure(prAccessor.getString("START_ON_RECEIVER"));
  }

  public void setSequenceNumber(int number)
  {
    m_receiver.setSequenceNumber(number);
  }

  public void sendSynAck() throws JMSException
  {
    m_receiver.sendSynAck();
  }

  public void sendSynAck(boolean isDupDetect) throws JMSException
  {
    m_receiver.sendSynAck(isDupDetect);
  }

  public void sendAckSynAck() throws JMSException
  {
    throw new EAssertFailure("You can not Ack Syn Ack a receiver");
  }

  public void sendComplete(boolean isDupDetect) throws JMSException
  {
    m_receiver.sendComplete(isDupDetect);
  }
  
  public void setSender(ChannelSender cs)
  {
    throw new EAssertFailure("You can not setSender() on a receiver");
  }
  
  public void setReceiver(ChannelReceiver cr)
  {
    m_receiver = cr;
  }

  public void traverse(ChannelVisitor v) throws JMSException
  {
    m_receiver.traverse(v);
  }

  /**
   * Returns the same code that setNextState maps back to this object.
   */
  public int getCurrentState()
  {
    return 1;
  }

  // states: 1 connected, 2 retry timeout, 3 disconnect
  public SCState setNextState(int state)
  {
    // Code 2 builds a retry-timeout state from the current receiver and this state; code 3 builds
    // a disconnect state for the channel; any other code, including the sender's 0, is an
    // assertion failure.
    switch (state)
    {
      case 1:
        return this;
      case 2:
        return new SCReceiverRetryTimeoutState(m_receiver, this);
      case 3:
        return new SCDisconnectState(m_channel, true);
      default:
        throw new EAssertFailure("Invalid State Transition");
    }
  }
}
