/*
 * Carries an error report as two ints, a code and extra info, in a fixed 8-byte payload. The
 * stream reader, the stream writer and toByteArray all handle the code first and the info second,
 * so the three must keep that order. Nothing is cached, so the payload is never dirty and syncing
 * has no work to do.
 */
package progress.message.msg.v26;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import progress.message.msg.IErrorHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;

final class ErrorPayload extends Payload implements IErrorHandle
{
  private int m_errCode;
  private int m_errInfo;

  static final int s_errPayloadMemSize = 
    MemoryUtil.estimateBaseSize(ErrorPayload.class);

   /**
   * debug method - dump Message contents 
   */
  protected void dump()
  {
    PrintStream log = SessionConfig.getLog();
    synchronized( log )
    {
       log.println( "Error Code: " + getErrCode() );
       log.println( "Error Info: " + getErrInfo() );
    }
  }

  public ErrorPayload (Mgram m)
  {
    super (m);
  }

  // tells us whether or not we can sync () this payload
  //
  protected boolean isDirty()
  {
    // Always false because there is no cached byte form to rebuild; toByteArray and writeToStream
    // encode straight from the two fields.
    return false;
  }

  protected int memoryLength()
  {
    return s_errPayloadMemSize;
  }
  
  protected void initPayloadFromStream (InputStream is, StreamUtilCounter c)
    throws IOException, EMgramFormatError
  {
    m_errCode = StreamUtil.readInt (is);
    m_errInfo = StreamUtil.readInt (is);
  }
  
  protected byte[] toByteArray()
  {
    // The code goes at offset 0 and the info at offset 4, filling exactly the 8 bytes that
    // length() reports.
    byte[] result = new byte[ERROR_PAYLOAD_LEN];
    ArrayUtil.writeInt (result, 0, m_errCode);
    ArrayUtil.writeInt (result, 4, m_errInfo);
    return result;
  }
  
  protected void syncPayload()
  {
  }
  
  public void writeToStream (OutputStream os) throws IOException
  {
    StreamUtil.writeInt (m_errCode, os);
    StreamUtil.writeInt (m_errInfo, os);
  }
  
  public int length()
  {
    return ERROR_PAYLOAD_LEN;
  }
  
  // set the error info 
  //
  public void setErrInfo (int errInfo)
  {
    m_errInfo = errInfo;
  }
  
  public int getErrInfo()
  {
    return m_errInfo;
  }
  
  public void setErrCode (int errCode)
  {
    m_errCode = errCode;
  }

  public int getErrCode()
  {
    return m_errCode;
  }

  /**
   * get a handle for this class
   */
  public IErrorHandle getErrorHandle()
  {
    return this;
  }

  public HashMap getPayloadProperties()
  {
    HashMap result = new HashMap();
    // These keys match the ones read back by setPayloadProperties, so the map round-trips both
    // fields.
    result.put( "ERR_CODE", new Integer( m_errCode ) );
    result.put( "ERR_INFO", new Integer( m_errInfo ) );
    
    return result;
  }

  public void setPayloadProperties( HashMap map )
  {
    // Both keys must be present with Integer values, since a missing key unboxes null and throws
    // NullPointerException.
    m_errCode = ( (Integer) map.get( "ERR_CODE" ) ).intValue();
    m_errInfo = ( (Integer) map.get( "ERR_INFO" ) ).intValue();
  }

  /**
   * Two 4-byte ints, the code then the info.
   */
  private static final int ERROR_PAYLOAD_LEN = 8;
}
