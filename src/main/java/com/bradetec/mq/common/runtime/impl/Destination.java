package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IDestination;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A destination in management data: either its full name, or the routing and subject bytes of a
 * message header, from which JMSObjectFactory rebuilds the JMS destination.
 */
public class Destination implements IDestination, Serializable
{
    static final long serialVersionUID = 4188279640713893512L;

	private static final short CURRENT_VERSION = 0;

	private String m_destination;
	private String m_routing;
	private byte[] m_subject;

	/**
	 * Named form: routing and subject stay null.
	 */
	public Destination(String destination)
	{
		m_destination = destination;
	}

	/**
	 * Header form: the full name stays null, so getDestination returns null.
	 */
	public Destination(String routing, byte[] subject)
	{
		m_routing = routing;
		m_subject = subject;
	}

	/**
	 * @return the full name, or null when this destination is held as routing and subject
	 */
	public String getDestination()
	{
		return m_destination;
	}

	public String getRouting()
	{
		return m_routing;
	}

	public byte[] getSubject()
	{
		return m_subject;
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
        // All three fields are written, nulls included, so either form survives the round trip.
        stream.writeShort(CURRENT_VERSION);
        stream.writeObject(m_destination);
        stream.writeObject(m_routing);
        stream.writeObject(m_subject);
	}

	private void readObject(ObjectInputStream stream)
	throws IOException, ClassNotFoundException {
        // Under an unknown version nothing more is read, and all three fields stay null.
        switch (stream.readShort())
        {
    		case CURRENT_VERSION:
		        m_destination = (String) stream.readObject();
		        m_routing = (String) stream.readObject();
		        m_subject = (byte[]) stream.readObject();
		        break;

            default:
                 break;
        }
	}
}
