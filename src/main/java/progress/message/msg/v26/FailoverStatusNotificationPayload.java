/*
 * Failover status notification that holds a state int and three URL arrays (redundant, local and
 * standby), and caches their encoded form in m_payload. Each setter and each stream decode marks
 * the object dirty. syncPayload rebuilds the cache only when dirty, and length, toByteArray and
 * writeToStream call sync() first so they read fresh bytes. The encoded form is the state, then an
 * array-count int, and, when that count is nonzero, a length-prefixed list of UTF local URLs
 * followed by one of standby URLs. Redundant URLs are not encoded and move only through the
 * properties map.
 */
package progress.message.msg.v26;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;

/**
 * Failover Status Notification Payload
 */

final class FailoverStatusNotificationPayload extends Payload
  implements IFailoverStatusNotificationHandle
{  
  public FailoverStatusNotificationPayload (Mgram m)
  {
    super (m);
  }

  protected void dump()
  {
    PrintStream log = SessionConfig.getLog();
    synchronized( log )
    {
      log.println( "STATE: " + getState() );
      for( int i = 0 ; i < m_urls.length ; i++ )
	log.println( "REDUNDANT URL: " + m_urls[i] );
      for (int i = 0; i < m_localURLs.length; i++)
        log.println( "LOCAL URL: " + m_localURLs[i] );
      for (int i = 0; i < m_standbyURLs.length; i++)
        log.println( "STANDBY URL: " + m_standbyURLs[i] );
    }
  }

  // tells us whether or not we can sync () this payload
  //
  protected boolean isDirty()
  {
    return m_isDirty;
  }
  
  protected int memoryLength()
  {
    return s_fsnPayloadMemSize;
  }

  protected void initPayloadFromStream (InputStream is, StreamUtilCounter c)
    throws IOException, EMgramFormatError
  {
    m_state = StreamUtil.readInt (is);
    // A zero count means no URL lists follow; any positive count means the local list and the
    // standby list both follow.
    int arrayCount = StreamUtil.readInt (is);
    if (arrayCount > 0) 
    {
      int count = StreamUtil.readInt (is);
      m_localURLs = readURLs (is, count);
      count = StreamUtil.readInt (is);
      m_standbyURLs = readURLs (is, count);
    }

    // Marked dirty because the bytes just read are not kept; the next sync re-encodes the payload
    // from the decoded fields.
    m_isDirty = true;
  }	

  /**
   * Reads UTF strings one after another into a new array; a count of zero gives an empty array,
   * not null.
   */
  private static String[] readURLs (InputStream is, int count) throws IOException
  {
    if (count < 0)
      throw new IOException ("Invalid URL count: " + count);
    ArrayList list = new ArrayList ();
    try 
    {
      for (int i = 0; i < count; i++)
        list.add (StreamUtil.readUTF (is));
    }
    catch (IOException ioe) 
    { }
    return (String[]) list.toArray (new String[list.size ()]);
  }
		
  protected byte[] toByteArray()
  {
    sync ();

    // Returns a copy, so callers cannot change the cached bytes behind the dirty flag.
    byte[] result = new byte[m_payload.length];
    System.arraycopy (m_payload, 0, result, 0, m_payload.length);

    return result;
  }

  protected void syncPayload ()
  {
    if (! m_isDirty)
      return;
		
    ByteArrayOutputStream baos = new ByteArrayOutputStream ();
    try 
    {
      StreamUtil.writeInt (m_state, baos);
      // Writes 2 as the array count when either list is set, which matches the reader, since it
      // only tests the count for being above zero.
      if (m_localURLs != null || m_standbyURLs != null) 
      {
        StreamUtil.writeInt (2, baos);
        StreamUtil.writeInt (m_localURLs.length, baos);
        for (int i = 0; i < m_localURLs.length; i++)
          StreamUtil.writeUTF (m_localURLs[i], baos);
        StreamUtil.writeInt (m_standbyURLs.length, baos);
        for (int i = 0; i < m_standbyURLs.length; i++)
          StreamUtil.writeUTF (m_standbyURLs[i], baos);
      }
      else 
      {
        StreamUtil.writeInt (0, baos);          
      }
    }
    catch (IOException ioe) 
    { }

    m_payload = baos.toByteArray ();
    // Cleared only after m_payload has been replaced, so later syncs skip the work until a setter
    // changes a field.
    m_isDirty = false;
  }

  public void writeToStream (OutputStream os) throws IOException
  {
    sync ();
    os.write (m_payload);
  }

  public int length()
  {
    sync ();      
    return m_payload.length ;
  }

  public void setState (int state)
  {
    m_state = state;
    m_isDirty = true;
  }
	
  public int getState ()
  {
    return m_state;
  }
	
  public void setRedundantURLs (String[] urls)
  {
    m_urls = urls;
    m_isDirty = true;
  }
	
  public String[] getRedundantURLs ()
  {
    return m_urls;	
  }

  public void setLocalURLs (String[] localURLs)
  {
    m_localURLs = localURLs;
    m_isDirty = true;
  }

  public String[] getLocalURLs ()
  {
    return m_localURLs;
  }

  public void setStandbyURLs (String[] standbyURLs)
  {
    m_standbyURLs = standbyURLs;
    m_isDirty = true;
  }

  public String[] getStandbyURLs ()
  {
    return m_standbyURLs;
  }

  public String summaryString ()
  {
    StringBuffer sb = new StringBuffer ();
    sb.append ("state="+m_state);
    // Each URL section appears only when its array is non-null and non-empty, so state 2 with
    // local URLs {a,b} and nothing else gives "state=2,local=a,b".
    if (m_urls != null && m_urls.length > 0)
    {
      sb.append (",redundants=");
      for (int i = 0; i < m_urls.length; i++) 
      {
        if (i > 0)
          sb.append (",");
        sb.append(m_urls[i]);
      }
    }
    if (m_localURLs != null && m_localURLs.length > 0) 
    {
      sb.append (",local=");
      for (int i = 0; i < m_localURLs.length; i++) 
      {
        if (i > 0)
          sb.append (",");
        sb.append (m_localURLs[i]);
      }
    }
    if (m_standbyURLs != null && m_standbyURLs.length > 0) 
    {
      sb.append (",standby=");
      for (int i = 0; i < m_standbyURLs.length; i++) 
      {
        if (i > 0)
          sb.append (",");
        sb.append (m_standbyURLs[i]);
      }
    }
    return sb.toString ();
  }

  /**
   * get a handle for this class
   */
  public IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle()
  {
    return this;
  }

  public HashMap getPayloadProperties()
  {
    HashMap result = new HashMap();
    // The cached bytes and the dirty flag travel with the fields, so a receiver that gets a dirty
    // flag of false reuses the bytes without re-encoding; local and standby URLs are not in the
    // map.
    result.put( "FSN_IS_DIRTY", new Boolean( m_isDirty ) );
    result.put( "FSN_PAYLOAD", m_payload );
    result.put( "FSN_STATE", new Integer( m_state ) );
    result.put( "FSN_URLS", m_urls );

    return result;
  }

  public void setPayloadProperties( HashMap map )
  {
    // FSN_IS_DIRTY and FSN_STATE must be present because their values are unboxed; missing payload
    // or URL entries simply become null.
    m_isDirty = ( (Boolean) map.get( "FSN_IS_DIRTY" ) ).booleanValue();
    m_payload = (byte[]) map.get( "FSN_PAYLOAD" );
    m_state = ( (Integer) map.get( "FSN_STATE" ) ).intValue();
    m_urls = (String[]) map.get( "FSN_URLS" );
  }

  private int m_state;
  private String[] m_urls;
  private String[] m_localURLs;
  private String[] m_standbyURLs;
  /**
   * Starts true so that the first length or write encodes the fields even if no setter has run.
   */
  private boolean m_isDirty = true;
  private byte[] m_payload = null;

  static final int s_fsnPayloadMemSize = 
    MemoryUtil.estimateBaseSize(FailoverStatusNotificationPayload.class);	
}
