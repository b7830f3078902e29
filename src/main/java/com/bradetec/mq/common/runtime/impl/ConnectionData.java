package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IConnectionData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One connection of a broker. The ID parts depend on the type: an application connection has
 * {connectID}, a cluster connection {peer broker}, a routing connection {node, broker}.
 */
public class ConnectionData implements IConnectionData, Serializable
{
    static final long serialVersionUID = -5164329873651250416L;

	private static final short CURRENT_VERSION = 0;

    /**
     * Bit flags that the mask may combine. Each getter below tests its bit alone, e.g. mask 0x0005
     * is both an application and a routing connection.
     */
    public static final int APPLICATION_CONNECTION_TYPE = 0x0001;
    public static final int CLUSTER_CONNECTION_TYPE     = 0x0002;
    public static final int ROUTING_CONNECTION_TYPE     = 0x0004;

	private String m_user;
	private String[] m_id;
	private String m_host;
	private int m_connectionTypeMask;
	private long m_connectionMemberRef;

	public ConnectionData(String user, String[] id, String host, int connectionTypeMask,
	                      long connectionMemberRef)
	{
		m_user = user;
		m_id = id;
		m_host = host;
		m_connectionTypeMask = connectionTypeMask;
		m_connectionMemberRef = connectionMemberRef;
	}

	public String getUser()
	{
		return m_user;
	}

	public String getHost()
	{
		return m_host;
	}

	public boolean isApplicationConnection()
	{
		return (m_connectionTypeMask & APPLICATION_CONNECTION_TYPE) != 0;
	}

	public boolean isClusterConnection()
	{
		return (m_connectionTypeMask & CLUSTER_CONNECTION_TYPE) != 0;
	}

	public boolean isRoutingConnection()
	{
		return (m_connectionTypeMask & ROUTING_CONNECTION_TYPE) != 0;
	}

	/**
	 * m_id[0] holds the connect ID, the node or the peer broker, depending on the type.
	 */
	public String getConnectID()
	{
		return isApplicationConnection() ? m_id[0] : null;
	}

	public String getNode()
	{
		return isRoutingConnection() ? m_id[0] : null;
	}

	/**
	 * Routing is tested before cluster, so a mask with both bits returns m_id[1]. A routing
	 * connection needs at least two ID parts, or this throws ArrayIndexOutOfBoundsException.
	 */
	public String getBroker()
	{
		if (isRoutingConnection())
			return m_id[1];
		return isClusterConnection() ? m_id[0] : null;
	}

	public Long getConnectionMemberRef()
	{
		// A new Long is boxed on each call from the primitive field.
		return Long.valueOf(m_connectionMemberRef);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[user=").append(m_user).append(",host=").append(m_host).append(",id=");
		// The parts are joined with '/', e.g. {"N1", "B1"} prints as id=N1/B1.
		for (int i = 0; i < m_id.length; i++)
			sb.append(i == 0 ? "" : "/").append(m_id[i]);
		return sb.append(",type=").append(m_connectionTypeMask).append(']').toString();
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeShort(CURRENT_VERSION);
        stream.writeObject(m_user);
        stream.writeObject(m_id);
        stream.writeObject(m_host);
        stream.writeInt(m_connectionTypeMask);
        stream.writeLong(m_connectionMemberRef);
	}

	private void readObject(ObjectInputStream stream)
	throws IOException, ClassNotFoundException {
        // Under an unknown version nothing more is read. The fields stay null and 0, and
        // getConnectID and the other ID getters then return null.
        switch (stream.readShort())
        {
    		case CURRENT_VERSION:
		        m_user = (String) stream.readObject();
		        m_id = (String[]) stream.readObject();
		        m_host = (String) stream.readObject();
		        m_connectionTypeMask = stream.readInt();
		        m_connectionMemberRef = stream.readLong();
		        break;

            default:
                 break;
        }
	}
}
