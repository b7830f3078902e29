package progress.message.msg.v26;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.MgramDeliveryContext;
import progress.message.util.EAssertFailure;
import progress.message.util.MemoryUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISubject;
import progress.message.zclient.prAccessor;

/**
 * A dynamic header (contains message digest )
 */
abstract public class DynamicHeader implements Cloneable, IMgramConverterHandle.IDynamicHeader
{
  /**
   * the size of an empty instance of this class 
   */
  static final int s_dhMemSize = 
    MemoryUtil.estimateBaseSize(DynamicHeader.class);

  // is the dynamic header dirty?
  //
  abstract boolean isDirty();

  /**
   * the Mgram that this is for 
   */
  protected Mgram m_mgram;

  /**
   * Clone an object wrt to a specific Mgram
   */
  public Object clone (Mgram m) throws CloneNotSupportedException
  {
    // Object.clone copies every field, so only the owning Mgram needs to be replaced; any arrays a
    // subclass holds stay shared with the source.
    DynamicHeader dh = (DynamicHeader) super.clone ();
    dh.m_mgram = m;
    return dh;
  }

  /**
   * same as clone (Mgram)
   */
  public Object shallowClone (Mgram m) throws CloneNotSupportedException
  {
    // Because this calls clone(Mgram), a subclass that overrides clone(Mgram) also changes what
    // shallowClone returns.
    return clone (m);
  }

  /**
   * creates an empty dynamic header 
   */
  DynamicHeader (Mgram m)
  {
    m_mgram = m;
  }

  /**
   * creates a dynamic header for the given Mgram; dh is not copied
   */
  DynamicHeader (DynamicHeader dh, Mgram m)
  {
    // The dh argument is not read, so nothing carries over from it; subclasses must copy their own
    // state.
    m_mgram = m;
  }

  /**
   * init a dynamic header from a stream
   */
  void initDynamicHeaderFromStream (InputStream is, IMessageProtection secAlgo, 
    ClientSecurityContext ctx) throws IOException
  {
    // dynamic headers must implement this method
    //
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * length of message including dynamic header
   */
  public int getMessageLength()
  {
    // The base class supports none of these accessors: each one throws EAssertFailure unless a
    // subclass overrides it, so a missing override fails loudly instead of returning zero or null.
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * length of message including dynamic header
   */
   public void setMessageLength (int messageLength)
   {
     throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
   }


  /**
   * message padding 
   */
  public int getMessagePad()
  {
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   *  get message protection 
   */
  IMessageProtection getMessageProtection ()
  {
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   *  get flags 
   */
  public byte getSecurity ()
  {
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * get the message key
   *
   * this should never be called after the Message has been marked read-only
   */
  public byte[] getMessageKey ()
  {
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }


  /**
   * get the digest 
   *
   * this should never be called after the Message has been marked read-only
   */
  public byte[] getDigest ()
  {
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * set the digest
   *
   *  this should never be called after the Message has been marked read-only
   */
  public void setMessageDigest (byte[] digest)
  {
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }

  /** 
   * convert to byte array
   *
   * at return, sync will have been called since the dynamic header will be
   * ready to send on the wire
   */
  public byte[] toByteArray()
  {
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }

  /** 
   * convert to byte array
   * @param alg message protection
   */
  byte[] toByteArray (IMessageProtection alg)
  {
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }
  
  /** 
   * length (in bytes) of the dynamic header
   */
  int length() 
  {
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }

  // get the memory length of this dynamic header
  //
  int memoryLength()
  {
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }

  // reduce memory usage
  //
  void saveMemory()
  {
  }

  // set the security attribute from a byte
  //
  void setSecurityAttributeByte (byte val)
  {
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * set the message key
   *
   * this should never be called after the Message has been marked read-only
   */
  public void setMessageKey (byte[] key)
  {
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * set the message padding 
   *
   * this should never be called after the Message has been marked read-only
   */
  void setMessagePad (int pad)
  {
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }

  // write to a stream
  //
  void writeToStream (OutputStream dos, IMessageProtection algo, 
    MgramDeliveryContext ctx) throws IOException
  {
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }

  // write to a stream
  //
  public void writeToStream (OutputStream dos, IMessageProtection algo, 
    byte[] messageKey,
    byte[] digest, MgramDeliveryContext ctx) throws IOException
  {
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }


  // write to a stream (skip digest and key)
  //
  void writeToStream (OutputStream dos,MgramDeliveryContext ctx) throws IOException
  {
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }

  // dump the contents 
  //
  abstract void dump();

  // abstract method that indicates how to protect the payload
  // and its key information.  
  //
  abstract void protect();

  // abstract clone method that means DO NOT CALL protect ()
  // on the payload
  //
  abstract Object protectedClone (Mgram m) throws CloneNotSupportedException;

  // this is to force a sync ()
  //
  final void sync ()
  {
    // A clean header skips the resync, so calling sync repeatedly costs nothing until something
    // changes.
    if (isDirty())
    {
      // The Mgram's cached memory length is reset before the resync, so the size recomputed next
      // reflects the rebuilt header.
      m_mgram.resetCachedDynamicHeaderMemLen();
      syncDynamicHeader ();
    }
  }

  // this is to sync the dynamic header when something changes in the mgram
  //
  abstract void syncDynamicHeader ();

  // get the other part of the dynamic header
  //
  DynamicHeader getSecureDynamicHeader (IMessageProtection algo)
  {
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }
  
  // get the other part of the dynamic header
  //
  DynamicHeader getNonSecureDynamicHeader ()
  {
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * Subject access is not supported at this level and throws like the other unimplemented
   * operations.
   */
  public void setSubject (ISubject s)
  {
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }

  public ISubject getSubject ()
  {
    throw new EAssertFailure (prAccessor.getString("INVALID_OPERATION"));
  }	
}
