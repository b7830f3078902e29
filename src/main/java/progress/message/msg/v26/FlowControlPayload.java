package progress.message.msg.v26;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import progress.message.msg.IFlowControlHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;

/**
 * flow control message payload
 */

final class FlowControlPayload extends Payload implements IFlowControlHandle 
{
  /**
   * size of the payload - in binary, NOT the same as
   * the memory size of the payload
   */
  static final int FLOW_CONTROL_PAYLOAD_LEN = 1;

  /**
   * One byte is the whole wire format, so FLOW_CONTROL_PAYLOAD_LEN equals 1.
   */
  private byte m_priority;

  static final int s_fcMemSize = 
    MemoryUtil.estimateBaseSize(FlowControlPayload.class);
	
  /**
   * debug method - dump Message contents 
   */
  protected void dump()
  {
    PrintStream log = SessionConfig.getLog();
    synchronized( log )
    {
       log.println( "Min priority: " + m_priority );
    }
  }

  public FlowControlPayload (Mgram m)
  {
    super (m);
  }

  // tells us whether or not we can sync () this payload
  //
  protected boolean isDirty()
  {
    // The single field is written directly to the stream, so there is never pending state to sync.
    return false;
  }

  protected int memoryLength()
  {
    return s_fcMemSize;
  }

  protected void initPayloadFromStream (InputStream is, StreamUtilCounter c)
    throws IOException, EMgramFormatError
  {
    m_priority = StreamUtil.readByte (is);
  }
	
  protected byte[] toByteArray()
  {
    byte[] result = new byte[FLOW_CONTROL_PAYLOAD_LEN];
    result[0] = m_priority;
    return result;
  }

  protected void syncPayload()
  {
  }

  public void writeToStream (OutputStream os) throws IOException
  {
    // OutputStream.write(int) writes only the low eight bits, so the sign of the byte is preserved
    // on the wire.
    os.write (m_priority);
  }

  public int length()
  {
    return FLOW_CONTROL_PAYLOAD_LEN;
  }
	
  public byte getMinPriority ()
  {
    return m_priority;
  }

  public void setMinPriority (byte priority)
  {
    m_priority = priority;
  }
	
  // static location to set minimum priority
  //
  static void setMinPriority (byte priority, byte[] payload)
  {
    // This patches the priority in an already serialized payload array, which must be at least one
    // byte long.
    payload[0] = priority;
  }

  /**
   * get a handle for this class
   */
  public IFlowControlHandle getFlowControlHandle()
  {
    return this;
  }

  public HashMap getPayloadProperties()
  {
    HashMap result = new HashMap();
    result.put( "FC_MIN_PRIORITY", new Byte( m_priority ) );
    return result;
  }

  public void setPayloadProperties( HashMap map )
  {
    // The key must be present with a Byte value; otherwise a NullPointerException or
    // ClassCastException is thrown.
    m_priority = ( (Byte) map.get( "FC_MIN_PRIORITY" ) ).byteValue();
  }
}
