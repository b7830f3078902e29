package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IReliableSequenceData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Represents a reliable sequence and its count of outstanding messages.
 */
public class ReliableSequenceData 
	implements IReliableSequenceData, Serializable
{
    static final long serialVersionUID = -1946989810585556025L;

	//
	// NOTE: when adding new data members to this class or modifying
	// existing data members you MUST bump the "CURRENT_VERSION"
	// and modify the "writeObject" and "readObject" methods as necessary
	//
	private static final short CURRENT_VERSION = 0;
	private String m_id;
	private long m_outstandingMessageCount;


    public ReliableSequenceData()
    {}

	public ReliableSequenceData(String id,
                         long outstandingMessageCount)
	{
		m_id = id;
		m_outstandingMessageCount = outstandingMessageCount;
	}
    
	public String getIdentifier()
	{
		return m_id;
	}

	public long getOutstandingMessageCount()
	{
		return m_outstandingMessageCount;
	}

	//
	// Custom Serializable I/F implementation 
	//
	private void writeObject(ObjectOutputStream s)
	throws IOException
	{
		// always writes most recent version
		s.writeShort(CURRENT_VERSION);
		// writeUTF throws NullPointerException on a null id, so an instance serialized this way
		// needs a non-null identifier.
		s.writeUTF(m_id);
		s.writeLong(m_outstandingMessageCount);
	}

	
	private void readObject(ObjectInputStream s)
	throws IOException, ClassNotFoundException
	{
		short version = s.readShort();
		
		switch (version)
		{
			// An unknown version matches no case, so the fields keep their defaults (null id,
			// count 0), and any bytes written after the version are left unread.
			case CURRENT_VERSION:
				m_id = s.readUTF();
				m_outstandingMessageCount = s.readLong();

				break;

			// other versions go here
		}
	}	
}
