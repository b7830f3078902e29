package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mf.common.IXMLFragment;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MessageHeaderToken implements IMessageHeaderToken, IXMLFragment,
		Serializable {
	private static final short CURRENT_VERSION = 0;
    static final long serialVersionUID = -9032176428737541547L;

	private String m_messageID;
	private String m_originationBroker;
	private long m_clientId;
    private boolean m_hasOriginationBroker = false;
	
	public MessageHeaderToken(String messageID, long clientId, 
			String originationBroker) {
		m_messageID = messageID;
		m_originationBroker = originationBroker;
		// The flag is set only from this constructor argument; it makes the null broker case
		// serializable.
		if (m_originationBroker != null) {
			m_hasOriginationBroker = true;
		}
		m_clientId = clientId;
	}
	
    /**
     * Returns a formatted string representation of this token.
     * 
     * @return a list of the name-value pairs which represent this class,
     * in string format
     */
    public String toString ()
    {
    	StringBuffer sb = new StringBuffer();
		sb.append("[messageID=").append(m_messageID).append(']');
		sb.append("originationBroker=").append(m_originationBroker);
		sb.append(",clientID=").append(m_clientId);

		return sb.toString();
    }
    
    /**
     * Returns an xml representation of this token
     *
     * @return xml fragment
     */
    public String toXMLFragment ()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<messageHeaderToken>");
        // The values are not XML-escaped, and a null broker is written as the text "null".
        sb.append("<messageID>").append(m_messageID).append("</messageID>");
        sb.append("<originationBroker>").append(m_originationBroker).append("</originationBroker>");
        sb.append("<clientID>").append(m_clientId).append("</clientID>");
        sb.append("</messageHeaderToken>");
        return sb.toString();
    }
	
    /**
     * Get the ID of the message associated with this token
     *
     * @return message ID
     */	
    public String getJMSMessageID()
    {
        return m_messageID;
    }

	/**
	 * Get the ID of the client that sent this message
	 * 
	 * @return client ID
	 */
    public long getClientId()
    {
        return m_clientId;
    }
  
    
	/**
	 * Get the origination broker name that created this message/token pair
	 * 
	 * @return name of broker where this message came from
	 */
	public String getOriginationBroker()
	{
		return m_originationBroker;
	}
	
	
	private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeShort(CURRENT_VERSION);
        // A null message ID makes writeUTF throw, because only the broker field has a presence
        // flag.
        stream.writeUTF(m_messageID);
    	stream.writeBoolean(m_hasOriginationBroker);
    	if (m_hasOriginationBroker) {
        	stream.writeUTF(m_originationBroker);
    	}
        stream.writeLong(m_clientId);
    }
	
	private void readObject(ObjectInputStream stream)
		throws IOException, ClassNotFoundException {
        // For an unrecognized version nothing is read, and the fields keep their Java defaults.
        switch (stream.readShort())
        {
    		case CURRENT_VERSION:
		        m_messageID = stream.readUTF();
		        m_hasOriginationBroker = stream.readBoolean();
		        if (m_hasOriginationBroker) {
			        m_originationBroker = stream.readUTF();
		        }
		        m_clientId = stream.readLong();
		        break;

            default:
                 break;
        }
    }
	
}
