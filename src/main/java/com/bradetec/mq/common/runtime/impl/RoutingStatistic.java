package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IRoutingStatistic;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class RoutingStatistic
    implements IRoutingStatistic, Serializable
{
    static final long serialVersionUID = -6989068317713551212L;

	//
	// NOTE: when adding new data members to this class or modifying
	// existing data members you MUST bump the "CURRENT_VERSION"
	// and modify the "writeObject" and "readObject" methods as necessary
	//
	private static final short CURRENT_VERSION = 0;
	private String m_node;
    private int   m_messageCount;

    /**
     * There is no no-arg constructor, so deserialization depends on the nearest non-serializable
     * superclass (Object) and never runs this one.
     */
    public RoutingStatistic(String node)
    {
        m_node = node;
    }

    public void addMessageCount(int delta)
    {
        // No overflow check: an int sum past Integer.MAX_VALUE wraps to a negative count.
        m_messageCount += delta;
    }
    
    public int getMessageCount()
    {
        return m_messageCount;
    }

    public String getRoutingNodeName()
    {
        return m_node;
    }

	//
	// Custom Serializable I/F implementation 
	//
	private void writeObject(ObjectOutputStream s)
	throws IOException
	{
		// always writes most recent version
		s.writeShort(CURRENT_VERSION);
		s.writeUTF(m_node);
		s.writeInt(m_messageCount);
	}

	
	private void readObject(ObjectInputStream s)
	throws IOException, ClassNotFoundException
	{
		short version = s.readShort();
		
		switch (version)
		{
			// An unrecognized version matches no case and leaves m_node null and the count 0.
			case CURRENT_VERSION:
				m_node = s.readUTF();
				m_messageCount = s.readInt();
				break;

			// other versions go here
		}
	}	
}
