/*
 * Holds a snapshot of one subscriber: client and subscription names, durability, whether it is a
 * connection consumer, the pending message count and size, its destination and an optional
 * connection member reference. The full constructor wraps the raw subject bytes in a Destination,
 * and getTopicName turns that destination into a full name through JMSObjectFactory. Serialization
 * is hand-written: writeObject emits a version short and then every field in a fixed order, and
 * readObject consumes them in that same order, accepting streams that end before the final
 * connection member reference.
 */
package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.ISubscriberData;
import com.bradetec.mq.common.runtime.JMSObjectFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

public class SubscriberData 
	implements ISubscriberData, Serializable
{
    static final long serialVersionUID = -212987638287163571L;

	//
	// NOTE: when adding new data members to this class or modifying
	// existing data members you MUST bump the "CURRENT_VERSION"
	// and modify the "writeObject" and "readObject" methods as necessary
	//
	private static final short CURRENT_VERSION = 1;
	/**
	 * Transient because writeObject writes it by hand; the initializer means even an instance
	 * built with the no-arg constructor serializes as version 1.
	 */
	private transient short m_version = CURRENT_VERSION;
 	
	private String m_clientID;
	private String m_subscriptionName;
	private long m_messageCount;
    private long m_messageSize;
	private boolean m_isDurable;
	private boolean m_isConnectionConsumer;
	private transient Destination m_destination;
	/**
	 * Boxed and null by default so that a stream lacking this trailing object leaves it null,
	 * which readObject allows.
	 */
	private Long m_connectionMemberRef = null;


	public SubscriberData()
	{}

	public SubscriberData(String clientID,
		                  String subscriptionName,
		                  byte[] subject,
		                  boolean isDurable,
		                  boolean isConnectionConsumer,
		                  long messageCount,
                          long messageSize,
                          long connectionMemberRef)
	{
		m_clientID = clientID;
		m_subscriptionName = subscriptionName;
		// Routing is passed as null; only the subject bytes are kept.
		m_destination = new Destination(null, subject);
		m_messageCount = messageCount;
        m_messageSize = messageSize;
		m_isDurable = isDurable;
		m_isConnectionConsumer = isConnectionConsumer;		    
        m_connectionMemberRef = new Long(connectionMemberRef);
	}
	
	public String getClientID()
	{
		return m_clientID;
	}
	
	public String getSubscriptionName()
	{
		return m_subscriptionName;
	}

	public long getMessageCount()
	{
		return m_messageCount;
	}

    public long getMessageSize()
    {
        return m_messageSize;
    }

	public boolean isConnectionConsumer()
	{
		return m_isConnectionConsumer;
	}

	public boolean isDurable()
	{
		return m_isDurable;
	}
	
	public String getTopicName()
	{
		progress.message.jimpl.Destination wrapper = (progress.message.jimpl.Destination)
			JMSObjectFactory.createJMSDestination(m_destination);
		if (wrapper != null)
		{
			return wrapper.getFullName();
		}

		return null;
	}

    public Destination getDestination() {
        return m_destination;
    }
    
    public Long getConnectionMemberRef()
    {
        return m_connectionMemberRef;
    }

	//
	// Custom Serializable I/F implementation 
	//
	private void writeObject(ObjectOutputStream s)
	throws IOException
	{
		// The write order here is the layout; readObject must read the same fields in the same
		// order, so any change has to be made in both methods.
		s.writeShort(m_version);
		s.writeUTF(m_clientID);
		s.writeUTF(m_subscriptionName);
		s.writeObject(m_destination);
		s.writeBoolean(m_isDurable);
		s.writeBoolean(m_isConnectionConsumer);
		s.writeLong(m_messageCount);
		s.writeLong(m_messageSize);
		s.writeObject(m_connectionMemberRef);
	}

	
	private void readObject(ObjectInputStream s)
	throws IOException, ClassNotFoundException
	{
		// The version is stored but not used to choose a layout; every field up to the message
		// size is read unconditionally.
		m_version = s.readShort();
		m_clientID = s.readUTF();
		m_subscriptionName = s.readUTF();
		m_destination = (Destination)s.readObject();
		m_isDurable = s.readBoolean();
		m_isConnectionConsumer = s.readBoolean();
		m_messageCount = s.readLong();
		m_messageSize = s.readLong();
		// older streams end before the connection member reference
		try
        {
            // An OptionalDataException with eof set means the custom data ended here, so the
            // reference stays null; any other OptionalDataException means the stream layout
            // differs and is rethrown.
            m_connectionMemberRef = (Long)s.readObject();
        }
        catch (OptionalDataException e)
        {
            if (!e.eof)
            {
                throw e;
            }
        }
	}
}
