package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mf.common.IXMLFragment;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.JMSObjectFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Provides details about a specific durable subscription.
 *
 */
public class DurableSubscriptionData implements IDurableSubscriptionData, IXMLFragment, Serializable {
	/**
	 * The explicit UID keeps streams written by earlier builds readable as long as writeObject and
	 * readObject keep the same field order.
	 */
	static final long serialVersionUID = -1946989810585556025L;
	private static final short CURRENT_VERSION = 1;
	/**
	 * This is a shared static SimpleDateFormat with no locking, so concurrent toString or
	 * toXMLFragment calls on different instances use one formatter at the same time.
	 */
	private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();

	static {
		// The two-digit year pattern means a value such as 0 is shown in the local zone, for
		// example "70-01-01 00:00:00" in UTC.
		SIMPLE_DATE_FORMAT.applyPattern("yy-MM-dd HH:mm:ss");
	}

	// internal version #
	private transient short m_version = CURRENT_VERSION;
    private String m_clientID;
    private String m_subscriptionName;
    private String m_topicName;
    private String m_user;
    private String m_selector;
    private boolean m_selectorAtBroker;
    private long m_messageCount;
    private long m_messageSize;
    private long m_lastConnectedTime;
    private boolean m_isConnectionConsumer;
	/**
	 * This is transient because writeObject writes either this object or a topic name string,
	 * depending on m_version.
	 */
	private transient Destination m_destination;

	/**
	 * Create an instance used for serialization or creating the hashtables for
	 * broker queries.
	 */
	public DurableSubscriptionData()
	{
	}

	/**
	 * Create an instance of <code>DurableSubscriptionData</code>.
	 *
	 * @param user
	 * the user name associated with this durable subscription
	 * @param clientID
	 * ID of client associated with this durable subscription
	 * @param subscriptionName
	 * the name of the subscription
	 * @param subject
	 * the subscribed topic
	 * @param selector
	 * the message selector, or null
	 * @param isSelectorAtBroker
	 * whether the selector is applied at the broker
	 * @param isConnectionConsumer
	 * whether this durable subscription is created for a ConnectionConsumer
	 * @param messageCount
	 * the number of messages in the broker for this durable subscription
	 * @param messageSize
	 * the size of the messages in the broker for this durable subscription
	 * @param lastConnectedTime
	 * the last time the subscription was connected, or -1 if it is connected
	 */
    public DurableSubscriptionData (String user, String clientID, String subscriptionName,
    		byte[] subject, String selector, boolean isSelectorAtBroker, boolean isConnectionConsumer, long messageCount, long messageSize, long lastConnectedTime)
    {
        m_clientID = clientID;
        m_subscriptionName = subscriptionName;
		// The topic name is never stored here; m_topicName stays null, and getTopicName derives
		// the name from this destination.
		m_destination = new Destination(null, subject);
        m_messageCount = messageCount;
        m_messageSize = messageSize;
        m_isConnectionConsumer = isConnectionConsumer;
        m_user = user;
        m_lastConnectedTime = lastConnectedTime;
        m_selector = selector;
        m_selectorAtBroker = isSelectorAtBroker;
    }

	/**
	 * Returns a formatted string representation of this durable
	 * subscription data.
	 * 
	 * @return a list of the name-value pairs which represent this class,
	 * in string format
	 */
	public String toString ()
	{
    	StringBuffer sb = new StringBuffer();
		sb.append("[user=").append(m_user).append(']');
		sb.append("subscriptionName=").append(m_subscriptionName);
        // This prints m_topicName, which neither constructor nor readObject ever sets, so the
        // topic shows as "null".
        sb.append(",topic=").append(m_topicName);
		sb.append(",clientID=").append(m_clientID);
        sb.append(",selector=").append(m_selector);
        sb.append(",selectorAtBroker=").append(m_selectorAtBroker);
		sb.append(",messageCount=").append(m_messageCount);
		sb.append(",messageSize=").append(m_messageSize);
		// A value of -1 means the subscription is currently connected; any other value is
		// formatted as epoch milliseconds.
		sb.append(",lastConnectedTime=").append(m_lastConnectedTime == -1 ? "Connected" : SIMPLE_DATE_FORMAT.format(new Date(m_lastConnectedTime)));
		sb.append(",isConnectionConsumer=").append(m_isConnectionConsumer);

		return sb.toString();
	}

    /**
     * Returns an xml representation of this durable subscription
     *
     * @return xml fragment
     */
    public String toXMLFragment ()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<durableSubscriptionData>");
        // escapeXML returns null for a null field, and StringBuffer.append writes a null as the
        // text "null" inside the element.
        sb.append("<user>").append(escapeXML(m_user)).append("</user>");
        sb.append("<subscriptionName>").append(escapeXML(m_subscriptionName)).append("</subscriptionName>");
        // The topic name is derived from the destination through getTopicName.
        sb.append("<topic>").append(escapeXML(getTopicName())).append("</topic>");
        sb.append("<clientID>").append(escapeXML(m_clientID)).append("</clientID>");
        sb.append("<selector>").append(escapeXML(m_selector)).append("</selector>");
        sb.append("<selectorAtBroker>").append(m_selectorAtBroker).append("</selectorAtBroker>");
        sb.append("<messageCount>").append(m_messageCount).append("</messageCount>");
        sb.append("<messageSize>").append(m_messageSize).append("</messageSize>");
        sb.append("<lastConnectedTime>").append(m_lastConnectedTime == -1 ? "Connected" : SIMPLE_DATE_FORMAT.format(new Date(m_lastConnectedTime))).append("</lastConnectedTime>");
        sb.append("<isConnectionConsumer>").append(m_isConnectionConsumer).append("</isConnectionConsumer>");
        sb.append("</durableSubscriptionData>");
        return sb.toString();
    }

    // escapes XML markup characters; null stays null
    private static String escapeXML(String value)
    {
        if (value == null) {
            return null;
        }
        // The initial capacity is the input length; each escaped character adds 3 or 4 more, and
        // the buffer grows as needed.
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                // Quotes are not escaped, so the result is only fit for element text and not for
                // attribute values.
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '&':
                    escaped.append("&amp;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }


    /**
     * Get the ID of the client which is associated with this durable subscription
     *
     * @return ID of the client
     */	
    public String getClientID()
    {
        return m_clientID;
    }

	/**
	 * Get the name of the durable subscription
	 * 
	 * @return name of durable subscription
	 */
    public String  getSubscriptionName()
    {
        return m_subscriptionName;
    }
  
	/**
	 * Get the user name that is associated with this durable subscription
	 * 
	 * @return user name
	 */
    public String  getUser()
    {
        return m_user;
    }

	/**
	 * Get the number of messages in this durable subscription
	 * 
	 * @return message count
	 */
    
    public long getMessageCount()
    {
        return m_messageCount;
    }

    /**
     * Get the size of the messages in this durable subscription
     * 
     * @return total message size
     */    
    public long getMessageSize()
    {
        return m_messageSize;
    }

    /**
     * Get the last time this durable subscription was connected,
     * or -1 if it is connected
     * 
     * @return last connected time
     */    
    public long getLastConnectedTime()
    {
        return m_lastConnectedTime;
    }

    /**
     * Return whether this durable subscription is for a Connection Consumer
     * 
     * @return whether the subscription is for a Connection Consumer
     */    
    public boolean isConnectionConsumer()
    {
        return m_isConnectionConsumer;
    }

    public String getSelector() {
    	return m_selector;
    }
    
    public boolean isSelectorAtBroker() {
    	return m_selectorAtBroker;
    }
    
    public String getTopicName() {
    	// The destination is rebuilt through JMSObjectFactory on every call, and this returns null
    	// when the factory yields null.
    	progress.message.jimpl.Destination dest = (progress.message.jimpl.Destination) JMSObjectFactory.createJMSDestination(m_destination);
    	if (dest == null) {
    		return null;
    	}

    	return dest.getFullName(); 
	}
    
    public Destination getDestination() {
		return m_destination;
	}

	/**
	 * The field order here must match readObject exactly, because every value is written by hand
	 * with no field names.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
        // The version is written first because readObject uses it to choose between the string
        // layout and the object layout for the destination.
        stream.writeShort(m_version);
        // writeUTF throws NullPointerException on a null argument, so clientID, subscriptionName
        // and user must be non-null to serialize.
        stream.writeUTF(m_clientID);
        stream.writeUTF(m_subscriptionName);

    	// for versioning
    	if (m_version <= 0) {
    		// Version 0 streams carry the topic as a UTF string, so a null topic name fails here.
    		stream.writeUTF(getTopicName());
    	} else {
    		stream.writeObject(m_destination);		
    	}
    	
        stream.writeUTF(m_user);
        stream.writeBoolean(m_isConnectionConsumer);
        stream.writeLong(m_messageCount);
        stream.writeLong(m_messageSize);
        stream.writeLong(m_lastConnectedTime);
		stream.writeBoolean(m_selectorAtBroker);
        
        // A presence flag comes before the selector because writeUTF cannot encode a null.
        if (m_selector != null)
        {
	    	// optional selector
        	stream.writeBoolean(true);
	        stream.writeUTF(m_selector);
        } else {
	    	stream.writeBoolean(false);
        }
	}

	private void readObject(ObjectInputStream stream)
	throws IOException, ClassNotFoundException {
        // m_version keeps the stream's version, so a version 0 object is written back in the
        // version 0 layout.
        m_version = stream.readShort();
        m_clientID = stream.readUTF();
        m_subscriptionName = stream.readUTF();

        if (m_version <= 0)
        {
	        // Version 0 streams hold only the full topic name, and a Destination is rebuilt from
	        // that name.
	        m_destination = new Destination(stream.readUTF());
        } else {
	        m_destination = (Destination) stream.readObject();
        }

        // The topic name is not stored; it is derived from m_destination when needed.
        m_topicName = null;
        m_user = stream.readUTF();
        m_isConnectionConsumer = stream.readBoolean();
        m_messageCount = stream.readLong();
        m_messageSize = stream.readLong();
        m_lastConnectedTime = stream.readLong();
        m_selectorAtBroker = stream.readBoolean();

        boolean hasSelector = stream.readBoolean();
        if (hasSelector) {
            m_selector = stream.readUTF();
        } else {
            m_selector = null;
        }

	}

}
