package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mf.common.MFException;
import com.bradetec.mq.common.runtime.IDestination;
import com.bradetec.mq.common.runtime.IMessageHeader;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.client.prAccessor;
import progress.message.util.EPropertyCheckFailed;
import progress.message.util.PropertyChecker;

public class MessageHeader implements IMessageHeader, Serializable
{
    static final long serialVersionUID = 7959210244105569514L;
	private static final short CURRENT_VERSION = 0;
    /**
     * The properties map is shared with the caller, not copied; every property getter reads
     * straight from it.
     */
    private Hashtable m_properties;
    /**
     * The constructor takes the concrete token type, but the field holds the interface type so
     * that readObject can assign any deserialized token.
     */
    private IMessageHeaderToken m_token;
    /**
     * Each has-flag tracks whether its field is non-null, so serialization can skip nulls that
     * writeUTF or writeObject would otherwise have to handle.
     */
    private boolean m_hasCorrelationID = false;
    private String m_correlationID;
    private int m_deliveryMode;
    private long m_expiration;
    private boolean m_hasMessageID = false;
    private String  m_messageID;
    private int m_priority;
    private boolean m_redelivered;
    private long m_timestamp;
    private boolean m_hasType = false;
    private String m_type;
    private boolean m_hasReplyTo = false;
    private IDestination m_replyTo;
    private boolean m_hasDestination = false;
    private IDestination m_destination;
    private String m_brokerName;
    
    
	public MessageHeader(MessageHeaderToken token, Hashtable properties) {
		m_properties = properties;
		m_token = token;
	}

	public IMessageHeaderToken getToken() throws MFException {
		return m_token;
	}
	
	/**
     * Get the <code>boolean</code> property with the given name.
     *
     * @param  name   the name of the Boolean property.
     *
     * @return The value of the <b>boolean</b> property with the given name.
     *
     * @exception MFException 	if this message does  not contain the 
     * 		specified property or if the value of the named property cannot
     * 		be converted to a <code>boolean</code>.
     **/
    public boolean getBooleanProperty (String name)
        throws MFException
    {
		// A missing name yields null from the map, and PropertyChecker decides whether null
		// converts or fails. Every failure is reported with the same conversion message.
		Object property = m_properties.get(name);
		try {
			return PropertyChecker.checkBooleanProperty( property );
		} catch(EPropertyCheckFailed e){
			throw new MFException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
		}
    }   
 

    /**
     * Get the <code>byte</code> property with the given name.
     *
     * @param  name  the name of the <b>byte</b> property.
     *
     * @return the value of the <b>byte</b> property with the given name.
     *
     * @exception MFException		if this message does  not contain the 
     * 		specified property or if the value of the named property cannot
     * 		be converted to a <b>byte</b>.
     **/
    public byte getByteProperty (String name)
        throws MFException
    {
		Object property = m_properties.get(name);
		try {
			return PropertyChecker.checkByteProperty( property );
		} catch(EPropertyCheckFailed e){
			throw new MFException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
		}
    }


    /**
     * Get the <code>double</code> property with the given name.
     *
     * @param  name    the name of the <b>double</b> property.
     *
     * @return the value of the <b>double</b> property with the given name.
     *
     * @exception MFException		if this message does  not contain the 
     * 		specified property or if the value of the named property cannot
     * 		be converted to a <b>double</b>.
     **/
    public double getDoubleProperty (String name)
        throws MFException
    {
		Object property = m_properties.get(name);
		try {
			return PropertyChecker.checkDoubleProperty( property );
		} catch(EPropertyCheckFailed e){
			throw new MFException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
		}
		
    }


    /**
     * Get the <code>float</code> property with the given name.
     *
     * @param  name    the name of the <b>float</b> property.
     *
     * @return the value of the <b>float</b> property with the given name.
     *
     * @exception MFException    if this message does  not contain the 
     * 		specified property or if the value of the named property cannot
     * 		be converted to a <b>float</b>.
     **/
    public float getFloatProperty (String name)
	throws MFException
    {
		Object property = m_properties.get(name);
		try {
			return PropertyChecker.checkFloatProperty( property );
		} catch(EPropertyCheckFailed e){
			throw new MFException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
		}
    }


    /**
     * Get the <code>int</code> property with the given name.
     *
     * @param  name    the name of the <b>int</b> property.
     *
     * @return the value of the <b>int</b> property with the given name.
     *
     * @exception MFException		if this message does  not contain the 
     * 		specified property or if the value of the named property cannot
     * 		be converted to an <b>int</b>.
     **/
    public int getIntProperty (String name)
        throws MFException
    {
		Object property = m_properties.get(name);
		try {
			return PropertyChecker.checkIntProperty( property );
		} catch(EPropertyCheckFailed e){
			throw new MFException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
		}
    }
    
    
    /**
     * Get the correlation ID for the message.
     * 
     * @return The correlation ID of this message as a <code>String</code> object.
     * 
     * @exception MFException
     * 
     */
    public String getJMSCorrelationID () throws MFException 
    {
        return m_correlationID;
    }
    
    
    
    /**
     * Set the correlation ID for the message.
     * 
     * @param correlationID the correlation ID
     */
    public void setJMSCorrelationID (String correlationID)
    {
    	m_correlationID = correlationID;
		if (correlationID != null) {
			m_hasCorrelationID = true;
		} else {
			m_hasCorrelationID = false;			
		}
    }
    
    
    /**
     * Get the correlation ID as an array of bytes for the message.
     * 
     * @return The correlation ID of a message as an array of bytes.
     * 
     * @exception MFException
     */
    public byte [] getJMSCorrelationIDAsBytes ( ) throws MFException 
    {
        if (m_hasCorrelationID)
        {
            // getBytes uses the platform default charset, so the bytes for non-ASCII IDs can
            // differ between JVMs.
            return m_correlationID.getBytes();
        }
        return null;
    }
    
 
    /**  
     * Get the <code>DeliveryMode</code> value specified for this message.
     * 
     * @return The <code>DeliveryMode</code> of the message.
     * 
     * @exception MFException
     */
    public int getJMSDeliveryMode () throws MFException 
    {
        return m_deliveryMode;
    }
    

    /**  
     * Set the <code>DeliveryMode</code> value specified for this message.
     * 
     * @param deliveryMode the <code>DeliveryMode</code> of the message.
     */
    public void setJMSDeliveryMode (int deliveryMode)
    {
        m_deliveryMode = deliveryMode;
    }
    
    
    /**
     * Get the <code>Destination</code> for this message. 
     * @return The <code>Destination</code> for this message.
     * 
     * @exception MFException
     */
    public IDestination getJMSDestination () throws MFException 
    {
        return m_destination;
    }
    
    
    /**
     * Set the <code>Destination</code> for this message. 
     * @param dest The <code>Destination</code> for this message.
     */
    public void setJMSDestination (IDestination dest)
    {
    	m_destination = dest;
		if (dest != null) {
			m_hasDestination = true;
		} else {
			m_hasDestination = false;			
		}
    }
    
    
    /**
     * Get the <code>Expiration</code> value for this message. 
     * @return The <code>Expiration</code> value for this message
     * 
     * @exception MFException
     */
    public long getJMSExpiration () throws MFException 
    {
        return m_expiration;
    }

    
    /**
     * Set the <code>Expiration</code> value for this message. 
     * @param expiration the expiration header value
     */
    public void setJMSExpiration (long expiration)
    {
        m_expiration = expiration;
    }        
    
    
    /**
     * Gets the value of the JMSMessageID.
     * 
     * @return The <code>JMSMessageID</code> of this message.
     * 
     * @exception MFException
     */
    public String getJMSMessageID () throws MFException 
    {
        // When no ID is set, this returns "ID:null" rather than null.
        return "ID:" + m_messageID;
   } 
    
    public void setJMSMessageID (String messageID)
    {
    	m_messageID = messageID;
		if (messageID != null) {
			m_hasMessageID = true;
		} else {
			m_hasMessageID = false;			
		}
   }
    
    
    /**
     * Get the <code>JMSPriority</code> value for this message. 
     * @return The <code>JMSPriority</code> value for this message. 
     * 
     * @exception MFException
     */
    public int getJMSPriority () throws MFException 
    {
        return m_priority;
    }

    
    /**
     * Set the <code>JMSPriority</code> value for this message. 
     * @param priority The <code>JMSPriority</code> value for this message. 
     */
    public void setJMSPriority (int priority)
    {
        m_priority = priority;
    }

      
    /**
     * Get the redelivered state of this message. 
     * @return The redelivered state for this message. 
     * 
     * @exception MFException
     */
    public boolean getJMSRedelivered () throws MFException 
    {
        return m_redelivered;
    }

    
    /**
     * Has no effect; the redelivered state is not changed.
     * @param redelivered ignored
     */
    public void setJMSRedelivered (boolean redelivered)
    {
     }

    
    

    /**
     * Get the <code>JMSReplyTo</code> value for this message. 
     * @return The <code>JMSReplyTo</code> value for this message. 
     * 
     * @exception MFException
     */
    public IDestination getJMSReplyTo () throws MFException 
    {
        return m_replyTo;
    }

    
    /**
     * Set the <code>JMSReplyTo</code> value for this message. 
     * @param dest The <code>JMSReplyTo</code> value for this message. 
     */
    public void setJMSReplyTo (IDestination dest)
    {
    	m_replyTo = dest;
		if (dest != null) {
			m_hasReplyTo = true;
		} else {
			m_hasReplyTo = false;			
		}
   }
    

    /**
     * Get the <code>JMSTimestamp</code> value for this message. 
     * @return The <code>JMSTimestamp</code> value for this message. 
     * 
     * @exception MFException
     */
   public long getJMSTimestamp () throws MFException 
    {
        return m_timestamp;
    }

    
    /**
     * Set the <code>JMSTimestamp</code> value for this message. 
     * @param timestamp The <code>JMSTimestamp</code> value for this message. 
     */
   public void setJMSTimestamp (long timestamp)
    {
        m_timestamp = timestamp;
    }

   
   

    /**
     * Get the <code>JMSType</code> value for this message. 
     * @return The <code>JMSType</code> value for this message. 
     * 
     * @exception MFException
     */
   public String getJMSType () throws MFException 
    {
        return m_type;
    }

   
    /**
     * Set the <code>JMSType</code> value for this message. 
     * @param type The <code>JMSType</code> value for this message. 
     */
    public void setJMSType (String type)
    {
    	m_type = type;
		if (type != null) {
			m_hasType = true;
		} else {
			m_hasType = false;			
		}
}

    /**
     * Get the <code>long</code> property with the given name.
     *
     * @param  name   the name of the <b>long</b> property.
     *
     * @return The value of the <b>long</b> property with the given name.
     *
     * @exception MFException		if this message does  not contain the 
     * 		specified property or if the value of the named property cannot
     * 		be converted to a <b>long</b>.
     **/
    public long getLongProperty (String name)
        throws MFException
    {
		Object property = m_properties.get(name);
		try {
			return PropertyChecker.checkLongProperty( property );
		} catch(EPropertyCheckFailed e){
			throw new MFException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
		}
    }


    /**
     * Get the <code>Object</code> property with the given name.
     *
     * @param name The name of the <code>Object</code> property.
     * 
     * @return The <b>java</b> object property value with the given name,
     * or <code>null</code> if the property does not exist.
     * 
     * @exception MFException
     * 
     **/
    public Object getObjectProperty (String name)
        throws MFException
    {
		return m_properties.get(name);
    }

    
    /**
     * Return an Enumeration of all the property names.
     *
     * @return An enumeration of all the names of property values.
     * 
     * @exception MFException
     */
    public Enumeration getPropertyNames ()
        throws MFException
    {
        return m_properties.keys();
    }


    /**
     * Get the <code>short</code> property with the given name.
     *
     * @param  name  the name of the <b>short</b> property.
     *
     * @return The value of the <b>short</b> property with the given name.
     *
     * @exception MFException		if this message does  not contain the 
     * 		specified property or if the value of the named property cannot
     * 		be converted to a <b>short</b>.
     **/
    public short getShortProperty (String name)
        throws MFException
    {
		Object property = m_properties.get(name);
		try {
			return PropertyChecker.checkShortProperty( property );
		} catch(EPropertyCheckFailed e){
			throw new MFException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
		}
    }


    /**
     * Get the <code>String</code> property with the given name.
     *
     * @param  name the name of the <b>String</b> property.
     *
     * @return The value of the <b>String</b> property with the given name.
     *
     * @exception MFException		if this message does  not contain the 
     * 		specified property or if the value of the named property cannot
     * 		be converted to a <b>String</b>.
     **/
    public String getStringProperty (String name)
        throws MFException
    {
		Object property = m_properties.get(name);
		try {
			return PropertyChecker.checkStringProperty( property );
		} catch(EPropertyCheckFailed e){
			throw new MFException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
		}
    }

    
    /**
     * Get the <code>String</code> name of the broker .
     *
     * @return The value of the <b>String</b> broker name .
     *
     * @exception MFException
     **/
    public String getBrokerName () throws MFException
    {
        return m_brokerName;		
    }


    /**
     * Set the <code>String</code> name of the broker .
     *
     * @param name The value of the <b>String</b> broker name .
     **/
    public void setBrokerName (String name)
    {
        m_brokerName = name;
    }

    
    /**
     * Check is a property with the given name exists.
     *
     * @param  name   the name of the property to check.
     *
     * @return <code>true</code> if the property exists.
     *
     * @exception MFException
     */
    public boolean propertyExists (String name)
        throws MFException
    {
    	// Hashtable.containsKey throws NullPointerException for a null name.
    	return m_properties.containsKey(name);
    }
    
	/**
	 * Each optional field is written as a boolean flag followed by the value only when the flag is
	 * true, and readObject must mirror this order exactly.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeShort(CURRENT_VERSION);

        stream.writeBoolean(m_hasCorrelationID);
    	if (m_hasCorrelationID) {
	        stream.writeUTF(m_correlationID);
        }
        
        stream.writeInt(m_deliveryMode);
        stream.writeLong(m_expiration);
        stream.writeBoolean(m_hasMessageID);
    	if (m_hasMessageID) {
	        stream.writeUTF(m_messageID);
        }
        stream.writeInt(m_priority);
        stream.writeBoolean(m_redelivered);
        stream.writeLong(m_timestamp);
        stream.writeBoolean(m_hasType);
    	if (m_hasType) {
	        stream.writeUTF(m_type);
        }
        
        stream.writeBoolean(m_hasReplyTo);
    	if (m_hasReplyTo) {
	        stream.writeObject(m_replyTo);
        }

        stream.writeBoolean(m_hasDestination);
    	if (m_hasDestination) {
	        stream.writeObject(m_destination);
        }
        
        // The broker name is written with no presence flag, so a null broker name is written
        // as an empty string.
        stream.writeUTF(m_brokerName != null ? m_brokerName : "");

        stream.writeObject(m_token);
        
        stream.writeObject(m_properties);
    }

	private void readObject(ObjectInputStream stream)
		throws IOException, ClassNotFoundException {
        // An unknown version reads nothing further, leaving all fields at their defaults,
        // including a null properties map that makes the property getters throw.
        switch (stream.readShort())
        {
    		case CURRENT_VERSION:
                m_hasCorrelationID = stream.readBoolean();
                if (m_hasCorrelationID) {
                    m_correlationID = stream.readUTF();
                }
                m_deliveryMode = stream.readInt();
                m_expiration = stream.readLong();
		        m_hasMessageID = stream.readBoolean();
                if (m_hasMessageID) {
                    m_messageID = stream.readUTF();
                }
                m_priority = stream.readInt();
                m_redelivered = stream.readBoolean();
                m_timestamp = stream.readLong();
		        m_hasType = stream.readBoolean();
                if (m_hasType) {
	                m_type = stream.readUTF();
                }
		        m_hasReplyTo = stream.readBoolean();
                if (m_hasReplyTo) {
	                m_replyTo = (IDestination) stream.readObject();
                }
		        m_hasDestination = stream.readBoolean();
                if (m_hasDestination) {
	                m_destination = (IDestination) stream.readObject();
                }
                m_brokerName = stream.readUTF();
		        m_token = (IMessageHeaderToken) stream.readObject();
		        m_properties = (Hashtable) stream.readObject();
		        break;

            default:
                 break;
        }
    }
}
