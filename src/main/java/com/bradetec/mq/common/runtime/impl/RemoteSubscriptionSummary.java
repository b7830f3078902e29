package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IRemoteSubscriptionSummary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Represents summary subscription information (message counts) for
 * a remote node.
 */
public class RemoteSubscriptionSummary 
	implements IRemoteSubscriptionSummary, Serializable
{
    static final long serialVersionUID = -1946989810585556025L;

	//
	// NOTE: when adding new data members to this class or modifying
	// existing data members you MUST bump the "CURRENT_VERSION"
	// and modify the "writeObject" and "readObject" methods as necessary
	//
	private static final short CURRENT_VERSION = 0;
	private String m_nodeName;
	private long m_messageCount;
	private long m_messageSize;
	/**
	 * Defaults to true, so the three-argument constructor and the no-arg constructor both report a
	 * remote subscription.
	 */
	private boolean m_hasRemoteSubscription = true;


    public RemoteSubscriptionSummary()
    {}
    
	public RemoteSubscriptionSummary(String nodeName, long messageCount, long messageSize)
	{
		m_nodeName = nodeName;
		m_messageCount = messageCount;
		m_messageSize = messageSize;
	}
    
	public RemoteSubscriptionSummary(String nodeName, long messageCount, long messageSize, boolean hasRemoteSubscription) {
        m_nodeName = nodeName;
        m_messageCount = messageCount;
        m_messageSize = messageSize;
        m_hasRemoteSubscription = hasRemoteSubscription;
    }

    public String getNodeName()
	{
		return m_nodeName;
	}

	public long getMessageCount()
	{
		return m_messageCount;
	}

	public long getMessageSize()
	{
		return m_messageSize;
	}

	public boolean hasRemoteSubscription()
	{
	    return m_hasRemoteSubscription;
	}

	//
	// Custom Serializable I/F implementation 
	//
	private void writeObject(ObjectOutputStream s)
	throws IOException
	{
		// always writes most recent version
		s.writeShort(CURRENT_VERSION);
		s.writeUTF(m_nodeName);
		s.writeLong(m_messageCount);
		s.writeLong(m_messageSize);
		// Written after the two counts; readObject must read it in the same position.
		s.writeBoolean(m_hasRemoteSubscription);
	}

	
	private void readObject(ObjectInputStream s)
	throws IOException, ClassNotFoundException
	{
		short version = s.readShort();
		
		switch (version)
		{
			// Fields are read in the exact order writeObject wrote them; an unknown version leaves
			// them at their field defaults, so the flag stays true.
			case CURRENT_VERSION:
				m_nodeName = s.readUTF();
				m_messageCount = s.readLong();
				m_messageSize = s.readLong();
				m_hasRemoteSubscription = s.readBoolean();

				break;

			// other versions go here
		}
	}	
}
