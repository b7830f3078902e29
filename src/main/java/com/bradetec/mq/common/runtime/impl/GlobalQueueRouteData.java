package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mf.common.IXMLFragment;
import com.bradetec.mq.common.runtime.IGlobalQueueRouteData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Encapsulates the real name of a global queue which is installed on a routing node,
 * and the name of that routing node.
 * 
 */
public class GlobalQueueRouteData implements IGlobalQueueRouteData, IXMLFragment, Serializable
{
	/**
	 * With a UID of 0, a mismatch is caught only if the other side also declares a different UID.
	 */
	private static final long serialVersionUID = 0L;
	private static final short CURRENT_VERSION = 0;

	private String m_routingNode;
	private String m_globalQueueName;


	/**
	 * Create an instance used for serialization or creating the hashtables for
	 * broker queries.
	 */
	public GlobalQueueRouteData()
	{
	}

	/**
	 * Create an instance of <code>GlobalQueueRouteData</code>.
	 *
	 * @param routingNode
	 * 		the name of the routing node on which this global queue is installed
	 * @param globalQueueName
	 * 		the name of this global queue.
	 */
	public GlobalQueueRouteData (String routingNode, String globalQueueName)
	{
		m_routingNode = routingNode;
		m_globalQueueName = globalQueueName;
	}

	/**
	 * Returns a formatted string representation of this global queue route data.
	 * 
	 * @return a list of the name-value pairs which represent this class,
	 * in string format
	 */
	public String toString ()
	{
    	StringBuffer sb = new StringBuffer();
		sb.append("[node=").append(m_routingNode).append(']');
		sb.append("globalQueue=").append(m_globalQueueName);
		return sb.toString();
	}

    /**
     * Returns an xml representation of this global queue data
     *
     * @return xml fragment
     */
    public String toXMLFragment ()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<globalQueueRouteData>");
        // The names are appended without XML escaping, so '<' or '&' in a name yields malformed
        // XML.
        sb.append("<node>").append(m_routingNode).append("</node>");
        sb.append("<globalQueue>").append(m_globalQueueName).append("</globalQueue>");
        sb.append("</globalQueueRouteData>");
        return sb.toString();
    }

	/**
	 * Get the name of the routing node on which this global queue is installed.
	 * 
	 * @return name of routing node on which this global queue is installed
	 */
	public String  getRoutingNode()
	{
		return m_routingNode;
	}

	/**
	 * Get the real name of this global queue.
	 * 
	 * @return name of global queue
	 */
	public String  getGlobalQueueName()
	{
		return m_globalQueueName;
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
        // writeUTF throws NullPointerException on a null, so both names must be set before
        // serializing.
        stream.writeShort(CURRENT_VERSION);
        stream.writeUTF(m_routingNode);
        stream.writeUTF(m_globalQueueName);
}

	private void readObject(ObjectInputStream stream)
		throws IOException, ClassNotFoundException {

        // An unknown version falls to the default branch, which reads nothing more. The fields
        // stay null, and any remaining bytes in this object's data are skipped by the stream.
        switch (stream.readShort())
        {
    		case CURRENT_VERSION:
		        m_routingNode = stream.readUTF();
		        m_globalQueueName = stream.readUTF();
		        break;

            default:
                 break;
        }

    }

}
