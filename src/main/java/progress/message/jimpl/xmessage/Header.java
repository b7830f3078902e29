package progress.message.jimpl.xmessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.jimpl.JMSExceptionUtil;

/**
 * Header implements the message part header. 
 * 
 */
public class Header implements progress.message.jclient.Header, Cloneable
{
  /** Content Type of part. */
  private String     m_contentType;
  
  /** Id of part. */
  private String     m_contentId;
  
  /** Fields. */
  private Hashtable  m_fields = new Hashtable();
  
  /** Read Only. */
  private boolean    m_readOnly = false;

  private String	m_contentXType;

  private Part m_parentPart;
  
  /** 
   * CTOR
   */
  Header()
  {
    // do nothing
  }
  
  /** 
   * CTOR.
   * @param contentType_  -- MIME type
   */
  Header(String contentType_)
  {
    m_contentType = contentType_;
  }
  
  /** 
   * CTOR.
   * @param contentType_  -- MIME type
   * @param contentId_ -- MIME content id
   * @param XType_  -- MIMEX extended type
   */
  Header(String contentType_, String contentId_, String XType_)
  {
    m_contentType = contentType_;
    m_contentId = contentId_;
    m_contentXType = XType_;
  }

  /**
   * Get the value of the Content-ID field of this <code>Part</code>.
   * @return  the value of the Content-ID field of this <code>Part</code>
   */
  public String getContentId()
  {
    return m_contentId;
  }

  /**
   * Sets the value of Content-ID field of this <code>Part</code>.
   * @param   cid  Content-ID value
   * @throws  JMSException if an internal error occurs
   * @throws  MessageNotWriteableException if <code>Part</code> is not in 
   *          write mode
   */
  public void setContentId(String cid) 
    throws JMSException, MessageNotWriteableException
  {
    if (m_readOnly)
      throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
    // An unchanged value returns before the duplicate check, so reassigning the current id never
    // throws and does not mark the message dirty. The read-only check above still applies.
    if(m_contentId == null && cid == null || m_contentId != null && m_contentId.equals(cid))
    {
      return;
    }
    // Only a non-null id is checked against the parent part. Clearing the id is always allowed,
    // and a header without a parent part accepts any id.
    if(cid != null && isContentIdAlreadyExist(cid))
    {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("CID_ALREADY_EXISTS"), null);
    }
    this.m_contentId = cid;
    // The owning message is marked dirty only when this header belongs to a part that is attached
    // to one.
    if (m_parentPart != null && m_parentPart.getParentMM() != null) {
  	  m_parentPart.getParentMM().setDirty(true);
  	}
  }

  /**
   * Sets the value of the Content-Type field of this <code>Part</code>.
   * @param  type  Content-Type value
   * @throws JMSException if an internal error occurs
   * @throws  MessageNotWriteableException if <code>Part</code> is not in write mode
   */
  public void setContentType(String type)
    throws JMSException, MessageNotWriteableException
  {
    if (m_readOnly)
      throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
    m_contentType = type;
    if (m_parentPart != null && m_parentPart.getParentMM() != null) {
      m_parentPart.getParentMM().setDirty(true);
    }
  }

  /**
   * Get the value of the Content-Type field of this <code>Part</code>.
   * @return  the value of the Content-Type field of this <code>Part</code>
   */
  public String getContentType()
  {
    return m_contentType;
  }

  /**
   * Returns an Enumeration of Strings of all the header names.
   * @return  an Enumeration of Strings of all the header names.
   */
  public Enumeration getHeaderFieldNames()
  {
    Vector fieldNames = new Vector();
    // Content-Type and Content-ID come first, and only when set. The order of the remaining names
    // follows the hash table and is not fixed.
    if(m_contentType != null)
    {
      fieldNames.add("Content-Type");
    }
    if(m_contentId != null)
    {
      fieldNames.add("Content-ID");
    }
    fieldNames.addAll(m_fields.keySet());
    return fieldNames.elements();
  }

  /**
   * Get the value of the specified field.
   * @param name_  the name of the header field
   * @return  the header field.  Returns null if no such field.
   */
  public String getHeaderField(String name_)
  {
    return getHeaderField(name_, null);
  }

  /**
   * Get the value of the specified field.
   * @param name_  the name of the header field
   * @return  the header field.  Returns supplied default value if no 
   *          such field.
   */
  public String getHeaderField(String name_, String default_)
  {
    Object fieldValue = null;
    // Names are matched case-sensitively, and name_ must not be null. Any other spelling, such as
    // "content-type", is looked up as an ordinary field.
    if(name_.equals("Content-Type"))
    {
      fieldValue = getContentType();
    }
    else if(name_.equals("Content-ID"))
    {
      fieldValue = getContentId();
    }
    else
    {
      fieldValue = m_fields.get(name_);
    }
    if(fieldValue == null)
    {
      return default_;
    }
    if(fieldValue instanceof String)
    {
      return (String) fieldValue;
    }
    // A non-String value yields null rather than the default.
    return null;
  }

  /**
   * Sets the value of the specified field. 
   * @param name_  the field name
   * @param value_  the field value
   * @throws JMSException if an internal error occurs
   * @throws MessageNotWriteableException if attempting to set header in 
   *         read only mode
   */
  public void setHeaderField(String name_, String value_)
    throws JMSException
  {
    // The two dedicated names go through their own setters, which apply the read-only check
    // themselves.
    if(name_.equals("Content-Type"))
    {
      setContentType(value_);
      return;
    }
    else if(name_.equals("Content-ID"))
    {
      setContentId(value_);
      return;
    }
    if (m_readOnly)
      throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
    // Null is never stored; it removes the field instead. marshal relies on that, because writeUTF
    // cannot write null.
    if(value_ == null)
    {
      if(m_fields.get(name_) != null) 
        m_fields.remove(name_);
    }
    else
    {
      m_fields.put(name_, value_);
    }
    if (m_parentPart != null && m_parentPart.getParentMM() != null) {
      m_parentPart.getParentMM().setDirty(true);
    }
  }

  /**
   * Removes the value of the specified field.
   * @param name_  the field name
   * @throws JMSException if an internal error occurs
   * @throws MessageNotWriteableException if attempting to set header in 
   *         read only mode
   */
  public void removeHeaderField(String name_)
    throws JMSException
  {
    if(name_.equals("Content-Type"))
    {
      setContentType(null);
      return;
    }
    else if(name_.equals("Content-ID"))
    {
      setContentId(null);
      return;
    }
    if (m_readOnly)
      throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
    m_fields.remove(name_);
    if (m_parentPart != null && m_parentPart.getParentMM() != null) {
      m_parentPart.getParentMM().setDirty(true);
    }
  }

  /**
   * Removes all the header values.
   * @throws JMSException if an internal error occurs
   * @throws MessageNotWriteableException if attempting to set header in 
   *         read only mode
   */
  public void removeAllHeaders() 
    throws JMSException
  {
    if (m_readOnly)
      throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
    // Only custom fields are cleared. Content type, id and extended type remain.
    m_fields.clear();
    if (m_parentPart != null && m_parentPart.getParentMM() != null) {
      m_parentPart.getParentMM().setDirty(true);
    }
  }


  /**
   * Marshal header to provided stream.
   * @param out_  output stream to marshal content to
   * @throws JMSException if an internal error occurs
   */
  void marshal(ObjectOutput out_) throws JMSException 
  {
    try 
    {
      // transfer type and id to a copy of the fields
      Hashtable fields = (Hashtable) m_fields.clone();
      if(m_contentType != null)
      {
        // The three dedicated values travel as ordinary entries under these reserved keys. unpack
        // moves them back, so a custom field with one of these names comes back as that dedicated
        // value.
        fields.put("CONTENT_TYPE", m_contentType);
      }
      if(m_contentId != null)
      {
        fields.put("CONTENT_ID", m_contentId);
      }
      if(m_contentXType != null)
      {
        fields.put("CONTENT_XTYPE", m_contentXType);
      }
      // Layout is the entry count, then key and value pairs, each written with writeUTF. A string
      // over 65535 encoded bytes fails with an IOException, which is rethrown as a JMSException.
      out_.writeInt(fields.size());
      Enumeration   keys  = fields.keys();
      while(keys.hasMoreElements())
      {
        String key = (String) keys.nextElement();
        out_.writeUTF(key);
        out_.writeUTF((String)fields.get(key));
      }
    } 
    catch (IOException e) 
    {
      // rethrow as JMS exception
      throw JMSExceptionUtil.createJMSException(e);
    } 
  }

  /** 
   * Unpack header from input stream.
   * @param in_  input stream
   * @throws JMSException if an internal error occurs
   */
  void unpack(ObjectInput in_) throws JMSException 
  {
    try 
    {
      // Entries are added to the current state, which is not cleared first. A count of zero or
      // less reads nothing, and a short stream ends in an EOFException rethrown as a JMSException.
      int size = in_.readInt();
      for(int i = 0 ; i < size ; ++i)
      {
        String  key   = in_.readUTF();
        Object  value = in_.readUTF();
        // check for content type and id
        if(key.equals("CONTENT_TYPE"))
        {
          m_contentType = (String) value;
        }
        else if(key.equals("CONTENT_ID"))
        {
          m_contentId = (String) value;
        }
        else if(key.equals("CONTENT_XTYPE"))
        {
          m_contentXType = (String) value;
        }
        else
        {
          m_fields.put(key, value);
        }
      }
    } 
    catch (IOException e) 
    {
      // rethrow as JMS exception
      throw JMSExceptionUtil.createJMSException(e);
    } 
  }

  /**
   * Set the read only flag
   * @param readOnly read only flag
   */
  void setReadOnly(boolean readOnly)
  {
    m_readOnly = readOnly;
  }
  
  /**
   * A quick check to ensure MIME type is sonicmq message.
   * @return true if header Content-Type is sonicmq-message
   */
  boolean isSonicmqMessageType()
  {
    if(m_contentType == null)
    {
      return false;
    }
    // This is an exact, case-sensitive match against the eight listed types. A value with
    // parameters after the type does not match.
    if(!m_contentType.equals("application/x-sonicmq-message")    &&
       !m_contentType.equals("application/x-sonicmq-bytesmessage")  &&
       !m_contentType.equals("application/x-sonicmq-mapmessage")  &&
       !m_contentType.equals("application/x-sonicmq-objectmessage")  &&
       !m_contentType.equals("application/x-sonicmq-streammessage")  &&
       !m_contentType.equals("application/x-sonicmq-textmessage")  &&
       !m_contentType.equals("application/x-sonicmq-xmlmessage")  &&
       !m_contentType.equals("application/x-sonicmq-multipartmessage"))
    {
      return false;
    }
    return true;
  }

  /**
   * Deep-ish clone of Header.
   * @return cloned Header
   */
  public Object clone()
  {
    try 
    {
      Header header = (Header) super.clone();
      // The table is copied, but its String entries are shared, which is enough because they are
      // immutable. The parent part reference is shared too, so edits on the clone still mark the
      // original parent message dirty.
      header.m_fields = (Hashtable)m_fields.clone();
      return header;
    } 
    catch (CloneNotSupportedException e) 
    {
      // should not be possible
      throw new InternalError(e.getMessage());
    }
  }
  

  /**
   * Return the MIMEX-Enhanced Content-Type field of this <code>Part</code>.
   */
  String getXType()
  {
  	return m_contentXType;
  }

  /**
   * Set the MIMEX-Enhanced Content-Type of this <code>Part</code>.
   */
  void setXType(String xType)
  {
  	// Unlike the public setters, this ignores read-only mode and does not mark the message dirty.
  	m_contentXType = xType;
  }


  /**
   * Return the parent part if any.
   */
  Part getParentPart() 
  {
  	return m_parentPart;
  }
  
  /**
   * Sets the parent part.
   */
   void setParentPart(Part parentPart) 
  {
  	m_parentPart = parentPart;
  }
  
  /**
   * Check to see if the content id already exists with in this domain
   * @param contentId the id to check
   * @return true if exists
   */
  private boolean isContentIdAlreadyExist(String contentId)
  {
    if(m_parentPart == null)
    {
      // A header with no parent part has nothing to collide with.
      return false;
    }
    return m_parentPart.isContentIdAlreadyExist(contentId);
    
  }

}
