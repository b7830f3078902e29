package com.bradetec.mf.jmx.client;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * The address a JMX client connects with: the connection environment of the management broker
 * ("ConnectionURLs", "DefaultUser", "DefaultPassword", ...), the management node, and the
 * identity of the container whose MBean server is addressed.
 */
public class JMSConnectorAddress implements Serializable
{
    private static final long serialVersionUID = 2914436658123301711L;

    private Hashtable m_env;
    private String m_serverIdentity;
    private String m_managementNode;

    public JMSConnectorAddress(Hashtable env)
    {
        if (env == null)
        {
            throw new IllegalArgumentException("The connection environment cannot be null");
        }
        // A shallow copy, so later changes to the caller's table do not change this address. The
        // keys and values are shared.
        m_env = (Hashtable) env.clone();
    }

    public Hashtable getEnv()
    {
        // This returns the address's own table, so changes made through it alter equals and
        // hashCode.
        return m_env;
    }

    public String getServerIdentity()
    {
        return m_serverIdentity;
    }

    public void setServerIdentity(String serverIdentity)
    {
        m_serverIdentity = serverIdentity;
    }

    public String getManagementNode()
    {
        return m_managementNode;
    }

    public void setManagementNode(String managementNode)
    {
        m_managementNode = managementNode;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof JMSConnectorAddress))
        {
            return false;
        }
        JMSConnectorAddress other = (JMSConnectorAddress) obj;
        return m_env.equals(other.m_env)
            && equal(m_serverIdentity, other.m_serverIdentity)
            && equal(m_managementNode, other.m_managementNode);
    }

    public int hashCode()
    {
        // The management node is left out of the hash. That still agrees with equals, since equal
        // addresses share env and identity.
        return m_env.hashCode() ^ (m_serverIdentity == null ? 0 : m_serverIdentity.hashCode());
    }

    private static boolean equal(Object a, Object b)
    {
        // Two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }
}
