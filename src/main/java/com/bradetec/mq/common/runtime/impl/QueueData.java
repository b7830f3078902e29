package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IQueueData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class QueueData implements IQueueData, Serializable {
	private static final long serialVersionUID = 0L;

	// NOTE: when adding new data members to this class or modifying
	// existing data members you MUST bump the "CURRENT_VERSION"
	// and modify the "writeObject" and "readObject" methods as necessary

	private static final short CURRENT_VERSION = 1;
	// version history
	private static final short VERSION_TOTALSIZE = 1; // total size added
	private static final short VERSION_PRE_TOTALSIZE = 0; // all versions prior
													// to total size


    public static final int SYSTEM_QUEUE_TYPE    = 0x0001;
    /**
     * Type flags are single bits and may be combined in one mask, e.g. 0x0003 is both system and
     * temporary.
     */
    public static final int TEMPORARY_QUEUE_TYPE = 0x0002; 
    public static final int CLUSTERED_QUEUE_TYPE = 0x0004; 
    public static final int GLOBAL_QUEUE_TYPE    = 0x0008;
    public static final int PENDING_QUEUE_TYPE   = 0x0010;
    
    // For queues that can only accept one receiver
    public static final int EXCLUSIVE_QUEUE_TYPE = 0x0020;

      
	// if "CURRENT_VERSION" is modifed then 
	// check "VERSION_*" for any structural
	// differences
	private short m_version;

	private String m_queueName;
	private int m_queueTypeMask;
	private int m_messageCount;
	private long m_messagesSize; // total size of messages

	public QueueData()
	{}
	
	public QueueData(String queueName,
	          int queueTypeMask,
	          int messageCount,
              long messagesSize)
	{
		// Instances built here always carry the current version, so hasTotalMessageSize() returns
		// true for them.
		m_version = CURRENT_VERSION;
		m_queueName = queueName;
		m_queueTypeMask = queueTypeMask;
		m_messageCount = messageCount;
		m_messagesSize = messagesSize;
	}
    
	public String getQueueName()
	{
		return m_queueName;
	}
    
    
    public boolean isSystemQueue()
    {
    	// Bits 0x0020 and below never reach the sign bit, so "> 0" behaves like "!= 0" for these
    	// flags.
    	return (m_queueTypeMask & SYSTEM_QUEUE_TYPE) > 0;
    }
    
    public boolean isTemporaryQueue()
    {
    	return (m_queueTypeMask & TEMPORARY_QUEUE_TYPE) > 0;
    }
    
    public boolean isClusteredQueue()
    {
    	return (m_queueTypeMask & CLUSTERED_QUEUE_TYPE) > 0;
    }
    
    
    public boolean isGlobalQueue()
    {
    	return (m_queueTypeMask & GLOBAL_QUEUE_TYPE) > 0;
    }
    
    
    public boolean isExclusiveQueue()
    {
    	return (m_queueTypeMask & EXCLUSIVE_QUEUE_TYPE) > 0;
    }
    

	public int getMessageCount()
	{
		return m_messageCount;
	}

	public long getTotalMessageSize()
	{
		return m_messagesSize;
	}
	
	
	/**
	 * hasTotalMessageSize indicates whether getTotalMessageSize() will return 
	 * a meaningful value, i.e. whether the data version includes the total size.
	 * 
	 * @return indicates if this object will return a meaningful total size.
	 */
	public boolean hasTotalMessageSize() {
		// The no-arg constructor leaves m_version at 0, so such an instance reports no total size
		// until readObject sets a version.
		return m_version >= VERSION_TOTALSIZE ;
	}

	//
	// Custom Serializable I/F implementation 
	//
	private void writeObject(ObjectOutputStream s)
	throws IOException
	{
		s.writeShort(m_version);
		s.writeUTF(m_queueName);
		s.writeInt(m_queueTypeMask);
		s.writeInt(m_messageCount);
		// The long is written only for version 1 or later, so a version 0 instance round-trips
		// without the size field.
		if (hasTotalMessageSize())
			s.writeLong(m_messagesSize);
	}

	
	private void readObject(ObjectInputStream s)
	throws IOException, ClassNotFoundException
	{
		m_version = s.readShort();
		m_queueName = s.readUTF();
		m_queueTypeMask = s.readInt();
		m_messageCount = s.readInt();
		// The same check as in writeObject keeps the two in step: a version 0 stream carries no
		// long here, and m_messagesSize stays 0.
		if (hasTotalMessageSize())
			m_messagesSize = s.readLong();
	}
}
