package progress.message.jimpl.xmessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;

import progress.message.client.prAccessor;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Message;
import progress.message.zclient.Envelope;

/**
 * The is the implemntation for MultipartMessage interface. 
 *
 */
public class MultipartMessage extends Message
  implements progress.message.jclient.MultipartMessage
{
  /** 
   * The version is written ahead of the part count. The in and out streams
   * are the envelope's message. 
   */
  private int m_version = 1;
  /**
   * m_parts stays null until a part is added or the body is unpacked. m_partCount is kept equal to
   * its size and is valid even before unpacking.
   */
  private Vector m_parts; 
  private int m_partCount;
  private ObjectInput m_in;
  private ObjectOutput m_out;
  /**
   * True when the envelope body no longer reflects m_parts and marshal must rewrite it.
   */
  private boolean m_dirty = false;

  //it is used for indication whether m_parts needs to unpack.
  private boolean m_needUnpack = false;
  
  /**
   * default constructor for client side to create new MultipartMessage
   */
  public MultipartMessage() throws JMSException
  {
    super();
    setExtendedType("x-sonicmq-multipart");
    
    m_in = null;
    // A new message only writes. m_needUnpack stays false, so the parts are never read from m_in.
    m_out = getEnvelope().getMessage(); 
    m_dirty = true;
  }

  /**
   * constructor for both client and server for construct MuliPartMessage from 
   * an envelope object.
   * Only the version and part count are read here; the parts are
   * unpacked on first access.
   */
  public MultipartMessage(Envelope envelope) throws JMSException 
  {
    super(envelope);
    //message should point to first byte. 
    if (m_zenvelope.getMessage().cap() != 0)
    {
      try 
      {
        m_zenvelope.getMessage().gotoByte(0);
      }
      catch (IOException ioe)
      {
        throw JMSExceptionUtil.createJMSException(ioe);
      } 
    }
    
    m_out = null;
    m_in = getEnvelope().getMessage(); 
    try
    {
      // Only the two leading ints are read here. The headers and contents stay in m_in until a
      // part is first needed.
      m_version = m_in.readInt(); 
      m_partCount = m_in.readInt();  
      m_needUnpack = true;  
      
      m_dirty = false; //marshal is not needed.
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * Return the number of parts in this MultipartMessage.
   */  
  public int getPartCount() throws JMSException
  {
    return m_partCount;
  }

  /**
   * retrive a part at a particular index.
   * Preconditioin
   * the mime content has been parsed, so the part's header 
   * and content are set. 
   */
  public progress.message.jclient.Part 
    getPart(int index) throws JMSException
  {
    if (m_needUnpack)
    {
      unpackPartsContentsIfNecessary();
    }

    Object part = null;

    try
    {
      // Vector throws ArrayIndexOutOfBoundsException for a bad index; it is rethrown as a
      // JMSException.
      part = m_parts.elementAt(index);
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw JMSExceptionUtil.createJMSException(
        prAccessor.getString("INVALID_INDEX") 
        + e.getMessage(), e);
    }

    return (progress.message.jclient.Part)part;
  }

  /**
   * retrieve a part with a particular CID. 
   */
  public progress.message.jclient.Part getPart(String cid)
    throws JMSException
  {
    if (m_needUnpack)
    {
      unpackPartsContentsIfNecessary();
    }

    // The first part whose content id equals cid wins. Parts without a content id never match.
    for (int i = 0; i < m_partCount; i++)
    {
      Part part = (Part)m_parts.elementAt(i);
      progress.message.jclient.Header header = part.getHeader();
      if (header.getContentId() != null &&
          header.getContentId().equals(cid))
      {
        return part;
      }
    }

    // A missing cid throws rather than returning null.
    throw JMSExceptionUtil.createJMSException(
      prAccessor.getString("PART_NOT_EXIST"), null);
  }

  /**
   * Determine if there's a part with a particular CID. 
   */
  public boolean doesPartExist(String cid) throws JMSException
  {
    try
    {
      // getPart(String) throws when no part has the cid, so that exception turns into false.
      if (getPart(cid) != null)
      {
        return true;
      }
    }
    catch (javax.jms.JMSException e)
    {
    }
    return false;
  }

  /**
   * Retrive the message in a part at a particular index.
   * Preconditioin
   * the mime content has been parsed, so the part's header 
   * and content are set. 
   */
  public javax.jms.Message 
    getMessageFromPart(int index) 
    throws JMSException
  {
    Part part = (Part)getPart(index);

    if (part.isMessagePart())
    {
      return ((MessagePart)part).getMessage();
    }
    
    throw JMSExceptionUtil.createJMSException(
      prAccessor.getString("NOT_MESSAGE"), null);
  }

  /**
   * Retrive the message in a part with a particular CID.
   * Preconditioin
   * the mime content has been parsed, so the part's header 
   * and content are set. 
   */
  public javax.jms.Message 
    getMessageFromPart(String cid) 
    throws JMSException
  {
    Part part = (Part)getPart(cid);

    if (part.isMessagePart())
    {
      return ((MessagePart)part).getMessage();
    }
    
    throw JMSExceptionUtil.createJMSException(
      prAccessor.getString("NOT_MESSAGE"), null);
  }

  /**
   * Check to see if the part at a particular index in
   * this MultipartMessage contains a message.
   * @param index the index of the part being checked
   * to see if it contains a message.
   * @return true if the part contains a message.
   */  
  public boolean isMessagePart(int index) throws JMSException
  {
    Part part = (Part)getPart(index);
    if (part instanceof MessagePart)
    {
      return true;
    }

    return part.isMessagePart();
  }

  /**
   * Check to see if the part with a particular CID
   * contains a message.
   * @param cid the identifier of the part being checked
   * to see if it contains a message.
   * @return true if the part contains a message.
   */
  public boolean isMessagePart(String cid) throws JMSException
  {
    Part part = (Part)getPart(cid);

    if (part == null)
    {
      throw JMSExceptionUtil.createJMSException(
        prAccessor.getString("PART_NOT_EXIST"), null);
    }

    if (part instanceof MessagePart)
    {
      return true;
    }

    return part.isMessagePart();
  }

  /**
   * remove a part at a particular index.
   */
  public void removePart(int index) throws JMSException
  {
    if (isReadOnly())
    {
      throw new
        javax.jms.MessageNotWriteableException("");
    }

    if (m_needUnpack)
    {
      unpackPartsContentsIfNecessary();
    }

    try
    {
      m_parts.removeElementAt(index);
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw JMSExceptionUtil.createJMSException(
        prAccessor.getString("INVALID_INDEX") 
        + e.getMessage(), e);
    }
    // The count drops only after the removal succeeds, keeping it equal to m_parts.size().
    m_partCount--;
    m_dirty = true;
  }

  /**
   * remove a part with a particular CID. 
   */
  public void removePart(String cid) throws JMSException
  {
    if (isReadOnly())
    {
      throw new
        javax.jms.MessageNotWriteableException("");
    }

    if (m_needUnpack)
    {
      unpackPartsContentsIfNecessary();
    }

    for (int i = 0; i < m_partCount; i++)
    {
      Part part = (Part)m_parts.elementAt(i);
      progress.message.jclient.Header header = part.getHeader();
      if (header.getContentId() != null &&
          header.getContentId().equals(cid))
      {
        try
        {
          m_parts.removeElementAt(i);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
          throw JMSExceptionUtil.createJMSException(
            prAccessor.getString("INVALID_INDEX") 
            + e.getMessage(), e);
        }
        m_partCount--;
        m_dirty = true;
        return;
      }
    }

    throw JMSExceptionUtil.createJMSException(
      prAccessor.getString("PART_NOT_EXIST"), null);
  }

  /**
   * add a part at the last.
   */
  public void addPart(progress.message.jclient.Part part) throws JMSException
  {
    internalAddPart(part, -1);
  }


  /**
   * add a part at a particular index.
   */
  public void addPartAt(progress.message.jclient.Part part, int index)
    throws JMSException
  {
    // Negative indexes are rejected because internalAddPart takes -1 to mean append.
    if (index < 0)
    {
      throw new JMSException(
        prAccessor.getString("INVALID_INDEX"));
    }

    internalAddPart(part, index);
  }

  /**
   * internal method to add a part into this multipartmessage.
   * @param part the part to be added into this mulipartmessage.
   * @param index the index at where to add. 
   */
  private void internalAddPart(progress.message.jclient.Part part, int index)
    throws JMSException 
  {
    if (isReadOnly())
    {
      throw new javax.jms.MessageNotWriteableException("");
    }

    if (m_needUnpack)
    {
      // Unpacking replaces m_parts with a fresh Vector, so it must happen before the new part goes
      // in, or the new part would be lost.
      unpackPartsContentsIfNecessary();
    }

    //check if cid already exist. if it is not null, then it means that
    //the cid exist. 
    String cid = part.getHeader().getContentId();
    // Duplicate content ids are rejected. Parts without a content id are not checked.
    if (cid != null)
    {
      Part aPart = null;
      try
      {
        // getPart throws when the cid is absent; swallowing that leaves aPart null.
        aPart = (Part)getPart(cid);
      }
      catch (javax.jms.JMSException e)
      {
      }
      if (aPart != null)
      {
        throw JMSExceptionUtil.createJMSException(
          prAccessor.getString("PART_EXISTS"), null);
      }
    }

    if (m_parts == null)
    {
      m_parts = new Vector();
    }

    //this is for the parts that has message as its content. 
    ((Part)part).setParentMM(this); 

    if (index < 0)
    {
      m_parts.addElement(part);
    }
    else 
    {
      try
      {
        // An index equal to the size appends; a larger one throws.
        m_parts.insertElementAt(part, index);
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
        throw JMSExceptionUtil.createJMSException(
          prAccessor.getString("INVALID_INDEX") 
          + e.getMessage(), e);
      }
    }
    m_partCount++;
    m_dirty = true;
  }

 
  /**
   * create a new part that does not have any contents.
   */
  public progress.message.jclient.Part createPart()
  {
    return new Part();
  }

  /**
   * create a new part that contains the DH content.
   */
  public progress.message.jclient.Part 
    createPart(javax.activation.DataHandler handler)
    throws JMSException
  {
    return new Part(handler);
  }

  /**
   * create a new part that contains an object of the given type.
   * @param object the content of the part.
   * @param type the content type of the part.
   * @exception javax.jms.JMSException if the part cannot be
   * created. 
   */
  public progress.message.jclient.Part createPart(Object object, String type)
    throws JMSException
  {
    return new Part(object, type);
  }

  /**
   * create a messagePart that has a Sonic message in it.
   */
   public progress.message.jclient.Part createMessagePart(javax.jms.Message msg)
     throws JMSException
   {
     // The first matching type chooses the content type, so a message implementing several of
     // these interfaces gets the earliest. javax.jms.Message catches every other message; only
     // null reaches the final else.
     if (msg instanceof javax.jms.BytesMessage)
     {
       return new MessagePart(msg, 
                              "application/x-sonicmq-bytesmessage");
     }
     else if (msg instanceof javax.jms.MapMessage)
     {
       return new MessagePart(msg, 
                             "application/x-sonicmq-mapmessage");
     }
     else if (msg instanceof progress.message.jclient.MultipartMessage)
     {
       return new MessagePart(msg, 
                              "application/x-sonicmq-multipartmessage");
     }
     else if (msg instanceof javax.jms.ObjectMessage)
     {
       return new MessagePart(msg, 
                              "application/x-sonicmq-objectmessage");
     }
     else if (msg instanceof javax.jms.StreamMessage)
     {
       return new MessagePart(msg, 
                              "application/x-sonicmq-streammessage");
     }
     else if (msg instanceof javax.jms.TextMessage)
     {
       return new MessagePart(msg, 
                              "application/x-sonicmq-textmessage");
     }
     else if (msg instanceof progress.message.jclient.XMLMessage)
     {
       return new MessagePart(msg, 
                              "application/x-sonicmq-xmlmessage");
     }
     else if (msg instanceof javax.jms.Message)
     {
       return new MessagePart(msg, 
                             "application/x-sonicmq-message");
     }
     else
     {
       throw new javax.jms.MessageFormatException(
         prAccessor.getString("MSG_INVALID_BODY_TYPE"));
     }
   }

  /**
   * check to see if it's readonly?
   */
  public boolean isReadOnly() throws JMSException
  {
    return super.isBodyReadOnly();
  }

  /**
   * Take the message body and all its parts out of read-only mode.
   *
   * @exception JMSException if JMS fails to make this Multipartmessage 
   * body writable.
   */
  public void clearReadOnly() throws JMSException
  {
    super.setBodyReadOnly(false);

    // Parts that are still packed are skipped. Unpacking later copies isReadOnly(), which is now
    // false.
    if (null == m_parts)
    {
        return;
    }

    for (int i = 0; i < m_parts.size(); i++)
    {
        Part apart = (Part)getPart(i);
        apart.setReadOnly(false);
    }
  }

  /**
   * Return the format type for MultipartMessage which is
   * "x-sonicmq-multipart".
   * @return the format type
   */
  public String getProfileName() throws JMSException
  {
    return "x-sonicmq-multipart";
  }

  /**
   * marshal the MultipartMessage into the envelope's message body.
   * the order of the marshaled components
   * 1. version
   * 2. partCount
   * 3. all part headers
   * 4. for each part: if it is a messagePart, the inner message,
   *    then the part's content
   */
  public void marshal() throws JMSException
  {
    if (!m_dirty)
    {
        //nothing changed since the last marshal. 
        return;
    }

    //set envelope.
    m_out = getEnvelope().getMessage();
    ((progress.message.zclient.Message)m_out).setBody(null);

    try
    {
      // This layout must match what the envelope constructor and unpackPartsContentsIfNecessary
      // read: version, count, all headers, then the contents.
      m_out.writeInt(m_version); 
      m_out.writeInt(m_partCount);
    
      if (m_partCount == 0)
      {
        // An empty message is just the two ints, and m_parts may be null here.
        return;
      }

      Part apart;
      Enumeration parts = m_parts.elements();

      //write out the headers
      while (parts.hasMoreElements())
      {
        apart = (Part)parts.nextElement();
        apart.marshalHeader(m_out);
      }
    
      //now write out content.  
      parts = m_parts.elements();
      while (parts.hasMoreElements())
      {
        apart = (Part)parts.nextElement();
        if (apart.isMessagePart())
        {
          MessagePart msgPart = (MessagePart)apart;
          msgPart.marshalMessage(m_out);
        }
        apart.marshalPart(m_out);
      }
      
      // Reached only after every part is written. An IOException leaves the message dirty.
      m_dirty = false;
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * get the body size of this multipart-message.
   * @return the size of the multipart-message
   *
   * @exception JMSException if the content of part couldn't not marshal.
   */
  public int getBodySize() throws JMSException
  {
      if (m_needUnpack)
      {
          // Unpacking reads through m_in, so the message is marked dirty and the next marshal
          // rebuilds the body from m_parts.
          unpackPartsContentsIfNecessary();
          //make sure after calling this method to get the body of the message,
          //the message is marked as dirty. 
          m_dirty = true;
      }
      return super.getBodySize();
  }
  
  
  /**
   * unpack parsed all contents in this MultipartMessage.
   *
   */
  private void unpackPartsContentsIfNecessary() 
    throws JMSException
  {
    // Only a message built from an envelope has an input stream.
    if (m_in == null)
    {
      throw JMSExceptionUtil.createJMSException(
        prAccessor.getString("NO_INPUTSTREAM"), null);
    }

    // Replaces any existing parts vector.
    m_parts = new Vector();

    //read all header
    for (int i = 0; i < m_partCount; i++)
    {
      Header header = new Header();
      Part part = null;
      header.unpack(m_in); 

      if (header.isSonicmqMessageType())
      {
        part = new MessagePart();
      }
      else
      {
        part = new Part();
      }
      header.setParentPart(part);
      part.setHeader(header);
      m_parts.addElement(part);
    }

    for (int i = 0; i < m_partCount; i++)
    {
      Part part = (Part)m_parts.elementAt(i);
      part.setParentMM(this);
      part.unpackContent(m_in); //must unpack content first. 
      // A part takes the message's read-only state as it is at unpack time.
      part.setReadOnly(isReadOnly());

      //create the message.
      if (part.isMessagePart())
      {
        ((MessagePart)part).unpackMessage(m_in);
      }
    }
    // Set only after every part has been read.
    m_needUnpack = false;
  }

  
  /** (non-Javadoc)
   * @see progress.message.jclient.Message#clearBody()
   */
  public void clearBody() throws JMSException {
      super.clearBody();
      // Drops the parts and any pending unpack, so the old packed body is never read afterwards.
      m_parts = null;
      m_partCount = 0;
      m_dirty = true;
      m_needUnpack = false; 
  }
    
  /**
   * Clone this message. Deep copy for bodies
   */ 
  public Object clone()
  {
    MultipartMessage msg = (MultipartMessage)super.clone();
    cloneInternal(msg);
    return msg;
  }

  /**
   * Clone this message. Deep copy for bodies
   */ 
  public Object protectedClone()
  {
    MultipartMessage msg = (MultipartMessage)super.protectedClone();
    cloneInternal(msg);
    return msg;
  }

  /*
   * copies the parts into the cloned message and points its streams
   * at the clone's envelope.
   */
  private void cloneInternal(MultipartMessage msg)
  {
    if (null != m_parts)
    {
      // Each part is copied and re-parented to the clone, so the two messages share no part
      // objects.
      msg.m_parts = new Vector();

      for (int i = 0; i < m_partCount; i++)
      {
        Part part = (Part)m_parts.elementAt(i);
        Part copy = null;
        if (part.isMessagePart())
        {
          copy = (Part)((MessagePart)part).clone();
        }
        else
        {
          copy = (Part)(part.clone());
        }

        msg.m_parts.addElement(copy);
        copy.setParentMM(msg);
      }
    }
      // super.clone copies the stream fields, so the clone's stream is pointed at the clone's own
      // envelope.
      if (null != msg.m_in)
      {
          msg.m_in = msg.getEnvelope().getMessage();
      }

      if (null != msg.m_out)
      {
          msg.m_in = msg.getEnvelope().getMessage();
      }
  } 


  /**
   * Lets code in this package force or suppress the next marshal.
   */
  void setDirty(boolean dirty)
  {
    m_dirty = dirty;
  }
}

/** end of file MultipartMessage.java **/
