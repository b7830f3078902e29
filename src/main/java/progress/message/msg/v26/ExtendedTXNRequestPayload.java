/*
 * Transaction request payload holding an operation code, flag bits, a reply tracking value, a
 * transaction id, a client id and an Xid. After the parent reads the raw payload,
 * initRemainingPayload decodes these fields from the parent's input handle. syncPayload encodes
 * them through the output handle and then lets the parent finish. Both sides use the same order
 * (int op, short flags, int reply tracking, int tid, long client id, Xid body), so a field added
 * to one must be added to the other at the same position.
 */
package progress.message.msg.v26;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;

import progress.message.msg.IExtendedTXNRequestHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.xa.XidImpl;
import progress.message.zclient.EMgramFormatError;

/**
 * message payload
 */

final class ExtendedTXNRequestPayload extends DefaultPayload 
  implements IExtendedTXNRequestHandle
{    
  public ExtendedTXNRequestPayload (Mgram m){
	super(m);
  }
	
  protected void initPayloadFromStream (InputStream is, StreamUtilCounter c)
    throws IOException, EMgramFormatError 
  {
    // This must run first, because the parent loads the bytes that getPayloadInputStreamHandle
    // later reads from.
    super.initPayloadFromStream (is,c);
    initRemainingPayload();
  }
  
  public void initRemainingPayload() throws IOException {
    DataInput dis = getPayloadInputStreamHandle ();
    m_op               = dis.readInt ();
    m_flags            = dis.readShort ();
    m_replyTracking    = dis.readInt ();
    m_tid              = dis.readInt ();
    m_clientId         = dis.readLong ();
    m_xid  = new XidImpl ();
    m_xid.readbody (dis);
  }

	
  protected void syncPayload() {
    // Once the fields have been encoded, later calls return straight away, without writing them
    // again or calling the parent's syncPayload.
    if (m_syncd) return;
    try {
      DataOutput dos = getPayloadOutputStreamHandle ();
      dos.writeInt (m_op);
      dos.writeShort (m_flags);
      dos.writeInt (m_replyTracking);
      dos.writeInt (m_tid);
      dos.writeLong (m_clientId);
      m_xid.writebody (dos);
    }
    catch (IOException ioe) {
      ioe.printStackTrace ();
    }
    m_syncd = true;
    super.syncPayload ();
  }
  
  
  public int getOp (){
    return m_op;
  }

  public void setOp (int op){
    m_op = op;
  }

  public boolean isChained ()
  {
    // Tests bit 0x0001 of m_flags; for flags value 3 both this and isXonce return true.
    return (m_flags & EXTENDED_TX_REQUEST_MASK_CHAINED) == EXTENDED_TX_REQUEST_MASK_CHAINED;
  }
  
  public void setChained (boolean chained)
  {
    if (chained)
      m_flags |= EXTENDED_TX_REQUEST_MASK_CHAINED;
    else
      m_flags &= ~EXTENDED_TX_REQUEST_MASK_CHAINED;
  }

  public String opStr ()
  {
    switch (m_op){
      case 0: return "start";
      case 1: return "end";
      case 2: return "prepare";
      case 3: return "commit";
      case 4: return "join";
      case 5: return "resume";
      case 6: return "suspend";
      case 7: return "abort";
      default:
        return "??? " + m_op + " ???";
    }
  }

  public boolean isXonce ()
  {
    return (m_flags & EXTENDED_TX_REQUEST_MASK_XONCE) == EXTENDED_TX_REQUEST_MASK_XONCE;
  }
  
  public void setXonce (boolean xo)
  {
    if (xo)
      m_flags |= EXTENDED_TX_REQUEST_MASK_XONCE;
    else
      m_flags &= ~EXTENDED_TX_REQUEST_MASK_XONCE;
  }
  
  public int getReplyTracking (){
    return m_replyTracking;
  }
  
  
  public int getTID (){
    return m_tid;
  }
  
  public long getClientId (){
    return m_clientId;
  }
  
  public XidImpl getXid (){
    return m_xid;
  }
  
  public void setReplyTracking (int replyTracking){
    m_replyTracking = replyTracking;
  }
  
  public void setTID (int tid){
    m_tid = tid;
  }
  
  public void setClientId (long clientId){
    m_clientId = clientId;
  }
  
  public void setXid (XidImpl xid){
    m_xid = xid;
  }
  
  
  /**
   * get a handle for this class
   */
  public IExtendedTXNRequestHandle getExtendedTXNRequestHandle()
  {
    return this;
  }

  
  public String summaryString ()
  {
    
    String chained = ",chained";
    if ( ! isChained ()) chained = "";
    String xo = ",xo";
    if ( ! (isXonce ())) xo = "";
    // Reply tracking is widened to long and masked so it prints as unsigned; for example, -1 shows
    // as 4294967295.
    return "tid=" + m_tid + ",cid=" + m_clientId + 
      ",replyTracking=" + (0x00000000ffffffffL & m_replyTracking) +
      ",flags=" + m_flags +
      "(" + opStr () + chained + xo + ")" ;
  }
  
  boolean m_syncd = false;
  private short m_flags;
  private int m_op;
  private int m_replyTracking = 0;
  /**
   * Stays -1 until it is set or read from the stream.
   */
  private int m_tid  = -1;
  private long m_clientId;
  private XidImpl m_xid;
  
  /**
   * Bit 0 marks chained and bit 1 marks xonce; the two are independent and can both be set.
   */
  private static short EXTENDED_TX_REQUEST_MASK_CHAINED = 0x0001;
  private static short EXTENDED_TX_REQUEST_MASK_XONCE = 0x0002;
  
}
