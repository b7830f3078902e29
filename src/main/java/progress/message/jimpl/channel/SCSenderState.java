/*
 * Sender-side state of a stream channel: it passes most operations to a ChannelSender, throws on
 * receiver-only operations, and gives out an OutputStream that batches written bytes into a
 * fixed-size buffer. Each full buffer is sent as a fragment through sendFragment; flush sends
 * whatever is buffered, and close sends it with the end flag set and then closes the sender unless
 * it is stopped. Writes fail with error -3002 once the sender reports itself closed. setNextState
 * maps state codes 0, 2 and 3 to this object, a retry-timeout state or a disconnect state.
 */
package progress.message.jimpl.channel;

import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.StreamMessage;

import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

public class SCSenderState extends DebugObject  implements SCState {

  private ChannelSender m_sender;
  private boolean m_isConnected;
  private StreamChannel m_channel; 

  class ChannelOutputStream extends OutputStream
  {
    /**
     * The same array object is handed to sendFragment each time it fills and is then overwritten
     * by later writes; only flush of a partial buffer and clear allocate a new array.
     */
    private byte[] m_buffer;
    private int m_bufferSize;
    private int m_bufferPos = 0;
    private boolean m_isFlushed = false;
    
    ChannelOutputStream(int bufferSize)
    {
      // The size is fixed for the life of the stream and sets the length of every full fragment.
      m_bufferSize = bufferSize;
      m_buffer = new byte[m_bufferSize];
    }
    
    /**
     * A full buffer is sent lazily at the start of the next write, not when it fills, so the last
     * full buffer waits for another write, a flush or close. Casting keeps the low 8 bits, so
     * 0x1FF is stored as 0xFF.
     */
    public void write(int b) throws JMSIOException
    {
      if (m_bufferPos == m_bufferSize)
      {
        try
        {
          m_sender.sendFragment(m_buffer);	
        }
        catch (JMSException e)
        {
          throw new JMSIOException(e);
        }
        m_bufferPos = 0;
      }

      // check for shutdown
      if (m_sender.isClosed()) 
      {
        throw  new JMSIOException(JMSExceptionUtil.createJMSException(
                                                                    prAccessor.getString("TRANSFER_CLOSED"),
                                                                    "-3002",
                                                                    null) );
      }
      
      m_buffer[m_bufferPos++] = (byte)b;
    }

    /**
     * Example with buffer size 8, 5 bytes buffered and len 12: 3 bytes fill the buffer and it is
     * sent, 8 more fill and send a second one, and the last byte is kept with position 1. A len
     * equal to the free space takes the first branch and leaves a full, unsent buffer.
     */
    public void write(byte b[], int off, int len) throws JMSIOException
    {
      //check parameters
      if (b == null) { throw new NullPointerException(); }
      
      if (off < 0 || off > b.length || len < 0 ||
          off + len > b.length || off + len < 0)
        { throw new IndexOutOfBoundsException(); }

      if (len == 0)
        { return; } //no op ...
      
      //don't even try to do anything if closed ...
      if (m_sender.isClosed())
      {
        throw  new JMSIOException(JMSExceptionUtil.createJMSException(
                                                                      prAccessor.getString("TRANSFER_CLOSED"),
                                                                      "-3002",
                                                                      null) );
      }
      
      int lengthLeft;

      //fill buffer that is not exhausted, send it, and repeat w/ leftovers
      if (len <= m_bufferSize - m_bufferPos)
      {
        System.arraycopy(b, off, m_buffer, m_bufferPos, len);
        m_bufferPos += len;
      }
      else
      {
        lengthLeft = len;
        
        while (lengthLeft >= m_bufferSize - m_bufferPos)
        {
          //write then send buffer...
          System.arraycopy(b, off + (len - lengthLeft), m_buffer, m_bufferPos,
            (m_bufferSize - m_bufferPos));
          lengthLeft -= (m_bufferSize - m_bufferPos);

          // Reset before the send, so if sendFragment throws, the buffered bytes are treated as
          // consumed.
          m_bufferPos = 0;

          try { 
	    // Only this send holds the sender's monitor; the sends in write(int) and flush do not.
	    synchronized(m_sender) {	  
              m_sender.sendFragment(m_buffer); 	    
	    }
	  }
          catch (JMSException e) { 
            throw new JMSIOException(e); 
          }
        }
        
        //now copy leftovers into buffer
        if (lengthLeft > 0)
        {
          System.arraycopy(b, off + (len - lengthLeft), m_buffer, m_bufferPos,
            lengthLeft);
          m_bufferPos += lengthLeft;
        }
      }
    }
    
    /**
     * Public flush never marks the end of data; only close passes true.
     */
    public void flush() throws JMSIOException
    {
      flush(false);
    }

    // common logic for flush and close
    private void flush(boolean isEnd) throws JMSIOException
    {
      // A full buffer is sent as is; a partial one is trimmed into a new array so the fragment
      // length equals the bytes written, e.g. size 8 with 3 buffered sends a 3-byte array. An
      // empty buffer still sends a zero-length fragment.
      if (m_bufferPos == m_bufferSize)
      {
        try { m_sender.sendFragment(m_buffer, isEnd); }
        catch (JMSException e) { throw new JMSIOException(e); }
        
        m_bufferPos = 0;
      }
      else
      {
        byte[] result = new byte[m_bufferPos];
        System.arraycopy(m_buffer, 0, result, 0, m_bufferPos);
        try { m_sender.sendFragment(result, isEnd); }
        catch (JMSException e) { throw new JMSIOException(e); }

        m_bufferPos = 0;
      }
    }
    
    private void clear()
    {
      m_buffer = new byte[m_bufferSize];
      m_bufferPos = 0;
    }

    /**
     * The flush comes first so the final fragment carries the end flag; when the sender is stopped
     * the stream returns without closing the sender.
     */
    public void close() throws JMSIOException
    {
      flush(true);  // end of part

      if (m_sender.isStopped())
      {
        return;
      }

      try { m_sender.close(false); }
      catch (JMSException e) { throw new JMSIOException(e); }
    }
  }

  /**
   * A debug name is passed to DebugObject only when global debugging is on.
   */
  public SCSenderState(ChannelSender sender, StreamChannel channel)
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "SCSenderState" : null);
    m_sender = sender;
    m_channel = channel;
  }

  /**
   * Window and fragment size cannot change once this state is in use; both setters always throw.
   */
  public void setWindowSize(int size) throws JMSException
  {
    throw JMSExceptionUtil.createJMSException(
      prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"), null);
  }

  public void setFragmentSize(int size) throws JMSException
  {
    throw JMSExceptionUtil.createJMSException(
      prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"), null);
  }

  /**
   * With no sender set the retry settings are dropped without error.
   */
  public void setRetryInterval(long milliseconds) throws JMSException
  {
    if (m_sender != null)
      m_sender.setRetryInterval(milliseconds);
  }

  public void setRetryCount(int count) throws JMSException
  {
    if (m_sender != null)
      m_sender.setRetryCount(count);
  }

  public void continueTransfer() throws JMSException
  {
    m_sender.continueTransfer();
  }

  public void revertAfterContinueTransferFailed() throws JMSException
  {
    m_sender.revertAfterContinueTransferFailed();
  }

  /**
   * Throws a JMSException, not an assertion, when a sender is asked to complete the connect.
   */
  public void completeConnect() throws JMSException
  {
    throw JMSExceptionUtil.createJMSException(
       prAccessor.getString("COMPLETE_CONNECT_ON_SENDER"), null);
  }
 
  public void internalCompleteConnection() 
  {
    m_isConnected = true;
  }
  
  /**
   * Unlike the receiver state, this does not notify the sender; it only sets the flag.
   */
  public void connectionEstablished() 
  {
    internalCompleteConnection();
  }
    
  public void preSend()
  {
   
  }
  
  /**
   * preReceive fails with an assertion while preSend is an accepted no-op, so this state only
   * allows the send direction.
   */
  public void preReceive()
  {
    throw new EAssertFailure(prAccessor.getString("SET_AS_RECEIVE_AFTER_SEND"));
  }
  
  public void sendControlMessage(Message msg) throws JMSException
  {
    m_sender.sendControlMessage(msg);
  }
  
  public void sendErrorMessage(Message msg) throws JMSException
  {
    m_sender.sendErrorMessage(msg);
  }
  
  public OutputStream getChannelOutputStream(int bufferSize) throws JMSException
  {
    return  new ChannelOutputStream(bufferSize);
  }
  
  public InputStream getChannelInputStream( ) throws JMSException
  {
    throw new EAssertFailure("You can not get an input stream on the send "+
      "side of a channel");
  }
  
  /**
   * The flag is cleared only after the sender's close returns without throwing.
   */
  public void close(boolean informRemote) throws JMSException
  {
    m_sender.close(informRemote);
    m_isConnected = false;
  }
  
  public void cancel(boolean informRemote) throws JMSException
  {
    m_sender.cancel(informRemote);
    m_isConnected = false;
  }
  
  public void setListener(InternalChannelListener listener)
  {
    m_sender.setListener(listener);
  }
  
  public StreamMessage getRemoteInformation() throws JMSException
  {
    return m_sender.getRemoteInformation();
  }
  
  public void setRemoteInformation(progress.message.jimpl.StreamMessage info, 
                                   boolean isDupDetect)
    throws JMSException
  {
    throw new EAssertFailure("Unable to set remote information on sender!");
  }

  public void remoteInformationSet(StreamMessage msg)
  {
    m_sender.remoteInformationSet(msg);
  }  
  
  public void sendReply(StreamMessage msg) throws JMSException
  {
    m_sender.sendReply(msg);
  }
  
  public void stop()
  {
    m_sender.stop();
  }
  
  public void start()
  {
    m_sender.start();
  }
  
  public void setSequenceNumber(int number)
  {
    m_sender.setSequenceNumber(number);
  }
  
  public void setSender(ChannelSender cs)
  {
    m_sender = cs;
  }
  
  public void setReceiver(ChannelReceiver cr)
  {
    throw new EAssertFailure("You can not setReceiver() on a sender");
  }
  
  public void sendSynAck() throws JMSException
  {
    throw new EAssertFailure("You can not send a SynAck from a sender");
  }
  
  public void sendSynAck(boolean isDupDetect) throws JMSException
  {
    throw new EAssertFailure("You can not send a SynAck from a sender");
  }

  public void sendAckSynAck() throws JMSException
  {
    m_sender.sendAckSynAck();
  }
  
  public void sendComplete(boolean isDupDetect) throws JMSException
  {
    throw new EAssertFailure("You can not send a complete message from a sender");
  }
  
  public void traverse(ChannelVisitor v) throws JMSException
  {
    m_sender.traverse(v);
  }

  /**
   * Returns the code that setNextState maps back to this object.
   */
  public int getCurrentState()
  {
    return 0;
  }

  // states: 0 sender, 2 retry timeout, 3 disconnect
  public SCState setNextState(int state)
  {
    // Code 2 builds a retry-timeout state from this state and the sender; code 3 builds a
    // disconnect state for the channel; any other code, including the receiver's 1, is an
    // assertion failure.
    switch (state)
    {
      case 0:
        return this;
      case 2:
        return new SCSenderRetryTimeoutState(this, m_sender);
      case 3:
        return new SCDisconnectState(m_channel, true);
      default:
        throw new EAssertFailure("Invalid State Transition");
      
    }
  }
}
