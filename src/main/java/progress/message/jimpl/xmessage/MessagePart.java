package progress.message.jimpl.xmessage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;

import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Message;
import progress.message.jimpl.Topic;
import progress.message.msg.IMgram;
import progress.message.util.TypedInputStream;
import progress.message.util.TypedOutputStream;
import progress.message.zclient.Envelope;

class MessagePart extends Part implements progress.message.jclient.MessagePart
{

  /** the inner sonic message. */
  private Message m_message;


  MessagePart()
  {
    super();
  }

  MessagePart(javax.jms.Message msg, String type) throws JMSException
  {
    super(msg, type);
    m_message = (Message)msg;
  }

  /**
   * For marshal the inner sonic message into the messagePart's
   * mime content.
   * precondition:
   * message is not null.
   * @exception JMSException is thrown if an exception is raised during
   * marshal.
   */
  void marshalMessage() throws JMSException
  {
    doMarshalIfNecessary(); // marshal the message first.
    OutputStream os = getOutputStream();
    writeMgram(os);
  }

  /**
   * Write the message to the output stream.
   * @param os the outputstream this message is written to.
   * @throws JMSException if an I/O error occurs
   */
  void writeMgram(OutputStream os) throws JMSException
  {
    try
    {
      // The envelope and mgram are synced after being set non-secure so that the bytes written
      // reflect the current message state.
      Envelope env = m_message.getEnvelope();
      env.setNonSecure();
      env.syncEnvelopeData();
      IMgram mgram = env.getMgram();
      mgram.sync();
      mgram.writeMgramToStream(os);
      return;
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * For unmarshal the message's internal sonic message from its
   * mime content and then create the message instance.
   */
  void unpackMessage() throws JMSException
  {
    InputStream is = getInputStream();
    m_message = readMgram(is);
  }

  /**
   * Read the message from the input stream. Construct an Envelope object
   * using the mgram, and then construct a Message object using the Envelope.
   * The Envelope is non-secure.
   *
   * @param  is  the input stream.
   * @return the message from the input stream.
   * @exception JMSException if any error occurs.
   */
  Message readMgram(InputStream is) throws JMSException
  {
    Message msg = null;
    try
    {
      IMgram mgram =
        progress.message.msg.MgramFactory.getMgramFactory().createMgram(is);
      Envelope env = new Envelope(mgram, false, null, null);
      env.setNonSecure();
      msg = Message.createMessage(env);
      // A message read from the stream is returned with both properties and body read-only.
      msg.setPropertiesReadOnly(true);
      msg.setBodyReadOnly(true);
      return msg;
    }
    catch (progress.message.zclient.EMgramFormatError emfe)
    {
      throw JMSExceptionUtil.createJMSException(emfe);
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * get the messagePart's internal message.
   */
  public javax.jms.Message getMessage()
  {
    return m_message;
  }

  /**
   * clone the object.
   */
  public Object clone()
  {
    MessagePart part = (MessagePart)super.clone();
    // The inner message is cloned as well, so the clone does not share m_message. This throws if
    // m_message is null, as it is after the no-argument constructor until content is unpacked.
    part.m_message = (Message)m_message.protectedClone();
    return part;
  }

  private void doMarshalIfNecessary() throws JMSException
  {
    // marshal the message only when its envelope has no body yet.
    try {
      // A null or empty body triggers marshal, so a message whose body really is empty is
      // marshalled again on every call. Any failure, including a null envelope, is rethrown as a
      // JMSException.
      byte[] body = m_message.getEnvelope().getMessage().getBody();
      if (body == null || body.length == 0) {
        m_message.marshal();
      }
    } catch (Exception e) {
      throw JMSExceptionUtil.createJMSException(e);
    }

  }

  //headers
  // JMSBodyType- short
  // JMsExtendedType-string
  // body-int,byte[];

  /**
   * marshal the inner sonic message into the messagePart's content.
   */
  void marshalMessage(ObjectOutput out) throws JMSException
  {
    try
    {
      // first, set readonly to false
      setReadOnly(false);

      TypedOutputStream os =
        new TypedOutputStream(new DataOutputStream(getOutputStream()));

      // first, let message to marshal itself
      doMarshalIfNecessary();

      progress.message.zclient.Envelope env = m_message.getEnvelope();
      // The write order here is the wire format read back by unpackMessage(ObjectInput);
      // reordering or adding fields breaks reading of existing content.
      os.writeShort(env.getBodyType());

      String extendedType = "";
      if (m_message.getExtendedType() != null)
      {
        extendedType = m_message.getExtendedType();
      }

      os.writeString(extendedType);

      int tableSize = 0;
      byte[] body = env.getMessage().getBody();
      // A null body is written as length 0, which the reader turns back into a null body.
      if (body == null)
      {
        os.writeInt(tableSize);
      }
      else
      {
        os.writeInt(body.length);
        if (body.length > 0)
        {
          os.writeBytes(body);
        }
      }

      //JMSHeadersTable
      Hashtable JMSHeaders = buildJMSHeaders(m_message);
      if (JMSHeaders == null)
      {
        tableSize = 0;
      }
      else
      {
        tableSize = JMSHeaders.size();
      }

      os.writeInt(tableSize);
      if (tableSize > 0)
      {
        String key;
        Object obj;
        // Hashtable enumeration order is not fixed, but the reader dispatches on each key, so
        // order does not matter.
        Enumeration keys = JMSHeaders.keys();
        while (keys.hasMoreElements())
        {
          key = (String)keys.nextElement();
          os.writeString(key);
          obj = JMSHeaders.get(key);
          os.writeObject(obj);
        }
      }
      //Properties
      Hashtable properties = m_message.getProperties();
      if (properties == null)
      {
        tableSize = 0;
      }
      else
      {
        tableSize = properties.size();
      }

      os.writeInt(tableSize);

      if (tableSize > 0)
      {
        String key;
        Object obj;
        Enumeration keys = properties.keys();
        while (keys.hasMoreElements())
        {
          key = (String)keys.nextElement();
          os.writeString(key);
          obj = properties.get(key);
          os.writeObject(obj);
        }
      }
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  /**
   * For unmarshal the message's internal sonic message from its
   * content and then create the message instance.
   */
  void unpackMessage(ObjectInput in) throws JMSException
  {
    try
    {
      TypedInputStream is = new TypedInputStream(
                              new DataInputStream(getInputStream()));

      // The read order must match marshalMessage(ObjectOutput) exactly: body type, extended type,
      // body length and bytes, header count and pairs, then property count and pairs.
      short JMSBodyType = is.readShort();
      String JMSExtendedType = is.readString();
      int bodySize = is.readInt();
      byte[] body = null;
      // A body length of zero or less leaves the body null, so an empty body comes back as null
      // rather than as an empty array.
      if (bodySize > 0)
      {
        body = readBody(is, bodySize);
      }

      Envelope env = new Envelope(
                       new progress.message.zclient.Message(body));

      env.setBodyType(JMSBodyType);
      // An empty string on the wire means no extended type was set, so an extended type of ""
      // cannot be told apart from none.
      if (!JMSExtendedType.equals(""))
      {
        env.setExtendedType(JMSExtendedType);
      }

      // The message must exist before the header and property tables are read, since setJMSHeaders
      // and setProperties write into m_message.
      m_message = Message.createMessage(env);

      //JMS, Properties, the order cannot change
      int JMSHeadersSize = is.readInt();
      if (JMSHeadersSize > 0)
      {
        setJMSHeaders(JMSHeadersSize, is);
      }

      int propertiesSize = is.readInt();
      if (propertiesSize > 0)
      {
        setProperties(propertiesSize, is);
      }

      // The read-only state of the rebuilt message follows this part's m_readOnly flag.
      internalSetContent(m_message, null);
      m_message.setPropertiesReadOnly(m_readOnly);
      m_message.setBodyReadOnly(m_readOnly);
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }

  }

  /**
   * Read a body of the given size from the stream in chunks, so that
   * the buffer only grows with the bytes actually present.
   */
  private static byte[] readBody(TypedInputStream is, int size)
  throws IOException
  {
    // The body is read in chunks of at most 8192 bytes so that memory grows only as bytes actually
    // arrive, not up front from the declared size. For example, a size of 20000 is read as 8192,
    // 8192 and then 3616 bytes.
    int chunkSize = Math.min(size, 8192);
    ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = size;
    while (remaining > 0)
    {
      int n = Math.min(remaining, chunk.length);
      // Only the final, shorter piece needs its own array, because readBytes fills the whole array
      // it is given.
      byte[] piece = (n == chunk.length) ? chunk : new byte[n];
      is.readBytes(piece);
      buf.write(piece, 0, n);
      remaining -= n;
    }
    return buf.toByteArray();
  }

  /**
   * build JMS Headers for this message into hash table.
   * CorrelationID null string
   * DeliveryMode
   * Destination
   * Expiration
   * MessageID null string
   * Priority
   * Redeliverd
   * ReplyTo
   * Timestamp
   * Type
   */
  Hashtable buildJMSHeaders(Message message) throws JMSException
  {
    if (message == null)
    {
      return null;
    }

    Hashtable JMSHeaders = new Hashtable();

    try
    {
      // Null string headers are left out of the table, so on read they keep the new message's
      // defaults.
      if (message.getJMSCorrelationID() != null)
      {
        JMSHeaders.put("JMSCorrelationID", message.getJMSCorrelationID());
      }

      JMSHeaders.put("JMSDeliveryMode",
                     Integer.valueOf(message.getJMSDeliveryMode()));

      Destination dest = message.getJMSDestination();
      if (dest != null)
      {
        String destString = dest.toString();
        // queues are marked with a "$Q." prefix
        if (dest instanceof Queue)
        {
          destString = "$Q." + destString;
        }
        JMSHeaders.put("JMSDestination", destString);
      }
      JMSHeaders.put("JMSExpiration",
                     Long.valueOf(message.getJMSExpiration()));

      if (message.getJMSMessageID() != null)
      {
        JMSHeaders.put("JMSMessageID", message.getJMSMessageID());
      }

      JMSHeaders.put("JMSPriority",
                     Integer.valueOf(message.getJMSPriority()));

      JMSHeaders.put("JMSRedelivered",
                     Boolean.valueOf(message.getJMSRedelivered()));

      Destination replyTo = message.getJMSReplyTo();
      if (replyTo != null)
      {
        String replyToString = replyTo.toString();
        // queues are marked with a "$Q." prefix
        if (replyTo instanceof Queue)
        {
          replyToString = "$Q." + replyToString;
        }
        JMSHeaders.put("JMSReplyTo", replyToString);
      }

      JMSHeaders.put("JMSTimestamp",
                     Long.valueOf(message.getJMSTimestamp()));

      if (message.getJMSType() != null)
      {
        JMSHeaders.put("JMSType", message.getJMSType());
      }

    }
    catch (JMSException e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }
    return JMSHeaders;
  }

  /**
   * recreate the JMS Headers from Part content.
   */
  void setJMSHeaders(int headerSize, TypedInputStream in)
  throws JMSException
  {
    String key = "";
    Object value;

    try
    {
      for (int i = 0; i < headerSize; i++)
      {
        // The value is always read, even for an unknown key, to keep the stream aligned. Unknown
        // keys are then ignored.
        key = in.readString();
        value = in.readObject();

        // A value of the wrong type makes the cast throw, and the exception is rethrown as a
        // JMSException by the catch below.
        if (key.equals("JMSCorrelationID"))
        {
          m_message.setJMSCorrelationID((String)value);
        }
        else if (key.equals("JMSDeliveryMode"))
        {
          m_message.setJMSDeliveryMode(((Integer)value).intValue());
        }
        else if (key.equals("JMSDestination"))
        {
          String JMSDestination = (String)value;

          // a "$Q." prefix marks a queue
          if (JMSDestination.startsWith("$Q."))
          {
            m_message.setJMSDestination(new progress.message.jimpl.Queue(
                                          JMSDestination.substring("$Q.".length()),
                                          true));
          }
          else
          {
            m_message.setJMSDestination(new Topic(JMSDestination, true));
          }
        }
        else if (key.equals("JMSExpiration"))
        {
          m_message.setJMSExpiration(((Long)value).longValue());
        }
        else if (key.equals("JMSMessageID"))
        {
          m_message.setJMSMessageID((String)value);
        }
        else if (key.equals("JMSPriority"))
        {
          m_message.setJMSPriority(((Integer)value).intValue());
        }
        else if (key.equals("JMSRedelivered"))
        {
          m_message.setJMSRedelivered(
            ((Boolean)value).booleanValue(), true);
        }
        else if (key.equals("JMSReplyTo"))
        {
          String JMSReplyTo = (String)value;
          // a "$Q." prefix marks a queue
          if (JMSReplyTo.startsWith("$Q."))
          {
            m_message.setJMSReplyTo(new progress.message.jimpl.Queue(
                                          JMSReplyTo.substring("$Q.".length()),
                                          true));
          }
          else
          {
            m_message.setJMSReplyTo(new Topic(JMSReplyTo, true));
          }
        }
        else if (key.equals("JMSTimestamp"))
        {
          m_message.setJMSTimestamp(((Long)value).longValue());
        }
        else if (key.equals("JMSType"))
        {
          m_message.setJMSType((String)value);
        }
      }
    }
    catch (IOException ie)
    {
      throw JMSExceptionUtil.createJMSException(ie);
    }
    catch (Exception e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }

  }

  /**
   * set Properties of the parsed properties entries.
   */
  void setProperties(int propertiesSize, TypedInputStream in)
  throws JMSException
  {
    String key = "";
    Object value;
    try
    {
      for (int i = 0; i < propertiesSize; i++)
      {
        key = in.readString();
        value = in.readObject();
        m_message.setObjectProperty(key, value);
      }
    }
    catch (IOException ie)
    {
      throw JMSExceptionUtil.createJMSException(ie);
    }
    catch (Exception e)
    {
      throw JMSExceptionUtil.createJMSException(e);
    }

  }
} //end class
