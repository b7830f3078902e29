package com.bradetec.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.IAgentQueue;
import progress.message.jclient.Message;
import progress.message.zclient.EMsgTooBigException;
import progress.message.zclient.SessionConfig;

/**
 * Base class that represents the outbound HTTP response as an JMS message
 */
public abstract class HttpOutResponse extends Http2Mgram
{

  /**
   * Table to track related properties (headers) for an outbound HTTP response.
   * This is a table of Strings
   */
  private Hashtable  table              = new Hashtable();

  /**
   * HTTP response code.
   */
  private int        responseCode       = -1;

  /**
   * HTTP response message.
   */
  private String     responseMessage    = null;

  /**
   *  Undelivered message reason code
   */
  private int m_undeliverdReason = -1;
  
  /**
   * undelivered explanation description
   */
  private String m_undeliverdExplanation = null;

  private boolean m_isInternal = true;

  public boolean isInternal()
  {
    return m_isInternal;
  }
  public void setIsInternal(boolean isInteranl)
  {
    m_isInternal = isInteranl;
  }
  /**
   * Returns the String header property (actually just a Stored
   * Hashtable property) for the given property name, or throws an
   * exception if the name is not found and the "required" argument is
   * true.
   */
  public String getProperty(String name, boolean required)
      throws PropertyMissingException
  {
    String s = (String) table.get(name);
    if (required && s == null)
      throw new PropertyMissingException(name);

    return s;
  }

  /**
   * Returns the int header property for the given property name, or
   * throws an exception if the name is not found and the "required"
   * argument is true.
   */
  public int getPropertyInt(String name, boolean required)
      throws PropertyMissingException, PropertyBadValueException
  {
    String s = (String) table.get(name);
    if (required && s == null)
      throw new PropertyMissingException(name);
    if (s == null) return -1;
    try
    {
      return Integer.parseInt(s);
    }
    catch (Exception ex)
    {
      throw new PropertyBadValueException(name, s);
    }
  }

  /**
   * Returns the long header property for the given property name, or
   * throws an exception if the name is not found and the "required"
   * argument is true.
   */
  public long getPropertyLong(String name, boolean required)
      throws PropertyMissingException, PropertyBadValueException
  {
    String s = (String) table.get(name);
    if (required && s == null)
      throw new PropertyMissingException(name);
    if (s == null) return -1;
    try
    {
      return Long.parseLong(s);
    }
    catch (Exception ex)
    {
      throw new PropertyBadValueException(name, s);
    }
  }

  /**
   * Returns the boolean header property for the given property name,
   * or throws an exception if the name is not found and the "required"
   * argument is true.
   */
  public Boolean getPropertyBoolean(String name, boolean required)
      throws PropertyMissingException, PropertyBadValueException
  {
    String s = (String) table.get(name);
    if (required && s == null)
      throw new PropertyMissingException(name);
    if (s == null) return null;
    try
    {
      return Boolean.valueOf(s);
    }
    catch (Exception ex)
    {
      throw new PropertyBadValueException(name, s);
    }
  }

  public Hashtable getPropertySet() { return table; }

  /**
   * Sets the specific HTTP response property (header) in the table.  These
   * are
   * later copied into actual JMS Message properties.
   */
  public void setProperty(String key, String value)
  {
    table.put(key, value);
  }

  /**
   * Returns the HTTP response code (from a HTTP header), or -1 if
   * there is no HTTP response code (e.g., incoming HTTP requests
   * won't have a response code).
   */
  public int getResponseCode() { return responseCode; }

  /**
   * Sets the HTTP response code (from a HTTP header), if needed.
   * Just a convenience function.
   */
  public void setResponseCode(int code) { this.responseCode = code; }

  /**
   * Returns the HTTP response message (from a HTTP header), or null if
   * there is no HTTP response message (e.g., incoming HTTP requests
   * won't have a response message).
   */
  public String getResponseMessage()
  {
    return responseMessage;
  }

  /**
   * Sets the HTTP response message (from a HTTP header), if needed.  Just a
   * convenience function.
   */
  public void setResponseMessage(String msg) { this.responseMessage = msg; }

  /**
   *  Return undelivered message reason code
   */
  public int getUndeliverdReason() { return(m_undeliverdReason); }
  /**
   *  Set undelivered message reason code
   */
  public void setUndeliverdReason(int reason) {m_undeliverdReason = reason;}

  /**
   *  Return undelivered message explanation text 
   */
  public String getUndeliverdExplanation() { return(m_undeliverdExplanation); }
  /**
   *  Set the undelivered message explanation text
   */
  public void setUndeliverdExplanation(String text) {m_undeliverdExplanation = text;}

  /**
   * Read and return contents of given input stream into a byte array.
   * Note that this method is assuming the caller is responsible for
   * closing the input stream.
   */
  protected byte[] contentFromStream(InputStream in, int length)
    throws IOException
  {
    byte[] content   = null;

    if ((in != null) && length != 0) 
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      byte[] buf = new byte[1024];
      int totalRead = 0;
      int len=0;

      // A length of 0 never reaches this loop and yields an empty array; a negative length reads
      // until end of stream, limited only by MAX_MSG_SIZE.
      while ((len = in.read(buf, 0, buf.length)) >= 0)
      {
        out.write(buf, 0, len);

        totalRead += len;

        // With a known length, reading stops once that many bytes have arrived, so a stream that
        // stays open after the body does not block the read.
        if ((length > 0) && (totalRead >= length))
        {
          break;
        }

        // Checked after each chunk, so up to one buffer (1024 bytes) past MAX_MSG_SIZE may be read
        // before the exception; a MAX_MSG_SIZE of 0 or less disables the limit.
        if ((SessionConfig.MAX_MSG_SIZE > 0) 
            && (totalRead > SessionConfig.MAX_MSG_SIZE))
        {
          // The reported size is the requested length, which is -1 when the length was not given.
          throw new EMsgTooBigException(length, SessionConfig.MAX_MSG_SIZE);
        }
      }
   
      int outSize = out.size();

      // Only an exact -1 makes the count of bytes read the Content-Length property, e.g. 2500
      // bytes read gives "2500"; other negative values leave the header alone.
      if (length == -1)
      {
        setProperty("Content-Length", Integer.toString(outSize));

        HttpConstants.DEBUG("Outbound handler setting CONTENT_LENGTH for fault response, length =  " + outSize, 1);
      }  

      // The last chunk can overshoot the requested length, e.g. length 1500 with two 1024-byte
      // reads gives 2048 bytes, cut back here to 1500.
      if ((length > 0) && (outSize > length))
      {
        // truncate

        byte[] toobig = out.toByteArray();

        content = new byte[length];

        System.arraycopy(toobig, 0, content, 0, length);
      }
      else
      {
        content = out.toByteArray();
      }

      // new String uses the platform default charset, so this debug text may not match the
      // declared encoding.
      HttpConstants.DEBUG("Outbound response handler read from input stream, content: \n" +
                           new String(content), 1);
    }
    else
    {
      content = new byte[0];
    }

    return content;
  }

  /**
   * Process the normal given content-length or, when the content
   * length isn't given (in other words, a length of "-1" is specified),
   * read the (generic) "content" stream until it returns "-1" when reading
   * from it to ensure entire contents were read.  Create the appropriate JMS
   * Message body from the content being read in.
   */
  protected void handleSinglepartContent(InputStream content, int contentLength)
      throws PropertyBadValueException, JMSException, MessageHandlingException,
       UnsupportedEncodingException,
       EMsgTooBigException
  {
    byte[] buffer = null;

    try
    {
      buffer = contentFromStream(content, contentLength);
    }
    catch (EMsgTooBigException ex)
    {
      throw ex;
    }
    catch (IOException ex)
    {
      throw new MessageHandlingException(ex.getMessage());
    }

    super.handleSinglepartContent(buffer);
  }


   /**
    * Process the content as appropriate for a single-part
    * or multi-part response, after checking its length against the
    * maximum message size.
    */
   public void handleContent(InputStream content, int length)
       throws PropertyBadValueException, JMSException, MessageHandlingException,
         EMsgTooBigException
   {
      // Only a declared length is checked here; a length of -1 is limited while reading in
      // contentFromStream.
      if ((SessionConfig.MAX_MSG_SIZE > 0) && (length > SessionConfig.MAX_MSG_SIZE))
      {
        throw new EMsgTooBigException(length, SessionConfig.MAX_MSG_SIZE);
      }

     try
     {
         handleEncodedContent(content, length);
     }
     catch (UnsupportedEncodingException ex)
     {
       throw new MessageHandlingException(ex.getMessage());
     }
   }

  public void handleEncodedContent(InputStream content, int length)
      throws PropertyBadValueException, JMSException, MessageHandlingException,
         UnsupportedEncodingException,
         EMsgTooBigException
  {
    // Multipart content ignores the given length and goes to handleMultipartContent.
    if (m_multipart)
    {
      handleMultipartContent(content);
    }
    else
    {
      handleSinglepartContent(content, length);
    }
  }

    
   /**
   * Iterate through all of the properties in the internal table (HTTP
   * headers and a couple other properties),
   * and set the applicable ones as
   * JMS Message properties.
   */
  protected void handleCopyAllProperties()
  {
    for (Enumeration elements = table.keys(); elements.hasMoreElements();)
    {
      String element = (String) elements.nextElement();

      try
      {
        // Each property is set on its own, so one failure is logged and the rest are still copied.
        if (!isIgnoredHTTPProperty(element))
        {
          m_message.setStringProperty(element, (String) table.get(element));
        }
      }
      catch (Exception ex)
      {
        // there shouldn't be any exception thrown, but catch just in case
        HttpConstants.DEBUG(ex, 0);
      }
    }

    // now set the standard, "assumed" stuff

    try
    {
      // Always set, even when no code was given, in which case it holds -1.
      m_message.setIntProperty("X-HTTP-ResponseCode", responseCode);
      if (responseMessage != null)
      {
        m_message.setStringProperty("X-HTTP-ResponseMessage", responseMessage);
      }
      
      // Only positive reason codes are copied; the -1 default leaves the property unset.
      if (m_undeliverdReason > 0)
      {
        m_message.setIntProperty("JMS_SonicMQ_undeliveredReasonCode", m_undeliverdReason);
      }
      
      if (m_undeliverdExplanation != null)
      {
        m_message.setStringProperty("JMS_SonicMQ_undeliveredExplanationText", m_undeliverdExplanation);
      }
    }
    catch (Exception ex)
    {
      // there shouldn't be any exception thrown, but catch just in case
      HttpConstants.DEBUG(ex, 0);
    }
  }

  /**
   * Set the remaining JMS (not routed to the HTTP table) message
   * properties, that a HTTP message would have.  NOTE: The table
   * values of JMS properties are not necessarily kept in this table,
   * but passed through the arguments (which are retrieved elsewhere).
   */
  public void setMessageProperties(
      String destination,
      String deliveryMode,
      int priority,
      long timeToLive,
      String correlation_id,
      boolean preserveUndeliv,
      boolean notifyUndeliv,
      String replyToType,
      String replyTo)
  {
    try
    {
        // "$Q." marks a queue; anything else is treated as a topic.
        if (destination.startsWith("$Q."))
        {
          String qname = destination.substring("$Q.".length());

          int ind = qname.indexOf("::");
          if (ind != -1)
          {
            String node = qname.substring(0, ind);
            // A "node::queue" name naming this routing node is stripped to the plain queue only
            // when the rest holds another "::" or names a local, non-global queue; otherwise the
            // node prefix is kept.
            if (node != null && node.equals(Config.ROUTING_NODE_NAME))
            {
              String queue = qname.substring(ind+2);
              boolean hasAnotherNode = queue.indexOf("::") != -1;
              if (!hasAnotherNode)
              {
                //try and find the queue in local queue
                IAgentQueue iaq = AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue(queue);
                if (iaq != null && !iaq.isGlobal())
                {
                  qname = queue;
                }
              }
              else
              {
                qname = queue;
              }
            }
          }
          handleDestination(qname, null, true);
        }
        else
        {
          String tname = destination;

          int ind = tname.indexOf("::");
          if (ind != -1)
          {
            String node = tname.substring(0, ind);
            if (node != null && node.equals(Config.ROUTING_NODE_NAME))
            {
              tname = tname.substring(ind+2);
            }
          }

          handleDestination(null, tname, true);
        }

      handleDeliveryMode(deliveryMode, "deliveryMode");
      handlePriority(priority, "priority");
      // Set here and not with the table, so that handleCopyAllProperties, run afterwards, can
      // overwrite it if the table holds the same key.
      m_message.setIntProperty("X-HTTP-ContentLength", getContentLength());
      handleTimeToLive(timeToLive);
      handleCorrelationID(correlation_id);
      handlePreserveUndeliv(preserveUndeliv);
      handleNotifyUndeliv(notifyUndeliv);
      handleDestinationUndeliv(replyToType, replyTo);
    }
    catch (Exception ex)
    {
      // there shouldn't be any exception thrown, but catch just in case
      HttpConstants.DEBUG(ex, 0);
    }

    // Runs outside the try, so table headers are copied even when a destination or property step
    // fails.
    handleCopyAllProperties();
  }

  /**
   * Create a JMS Message for the contents of this response,
   * including the content type and marshalled contents.
   */
   public Message createMessage(Hashtable contentMaps)
   {
      try
      {
    // Content-Type chooses the JMS message type; on any failure null is returned in place of a
    // half-built message.
    super.createMessage(contentTypeToMessageType(getContentType(), contentMaps),
      "Content-Type");
   }
      catch (Exception ex)
      {
         // on failure no message is kept
         m_message = null;
      }

      return m_message;
   }


  /**
   * Get the content's character set encoding from the Content-Type
   * header, or null if there is no content type.
   */
  public String getCharacterEncoding()
      throws UnsupportedEncodingException
  {
    // Cached after the first lookup, so later Content-Type changes are not picked up once a
    // charset is found.
    if (m_charset != null)
    {
      return m_charset;
    }

    // get the encoding from the Content-Type
    String contentType = getContentType();

    if (contentType == null)
      return null;

    m_charset = HttpHelper.extractCharset(contentType);

    return m_charset;
  }

  /**
   * Build the response from the given URL connection.
   */
  public abstract void buildResponse(HttpOutResponse resp,
      URLConnection con, HttpOutboundHandler handler)
    throws HttpServiceException;

  /**
   * Save the given headers into the property table.
   */
  protected void saveUndeliveredHeaders(Hashtable undeliveredTable)
  {
    for (Enumeration elements = undeliveredTable.keys(); elements.hasMoreElements();)
    {
      String element = (String) elements.nextElement();

      try
      {
        // Existing keys are overwritten by the undelivered values.
        table.put(element, (String)undeliveredTable.get(element));
      }
      catch (Exception ex)
      {
        // there shouldn't be any exception thrown, but catch just in case
        HttpConstants.DEBUG(ex, 0);
      }
    }
  }
}
