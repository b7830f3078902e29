package com.bradetec.mf.mgmtapi.runtime.impl;

import com.bradetec.mf.jmx.client.JMSConnectorClient;

import javax.management.ObjectName;

/**
 * Base of the runtime proxies: the connector every call goes through and the name of the one
 * remote MBean the proxy stands for.
 */
public abstract class AbstractProxy
{
    protected final JMSConnectorClient m_connector;
    protected final ObjectName m_objectName;

    protected AbstractProxy(JMSConnectorClient connector, ObjectName objectName)
    {
        // Both arguments are checked here. A proxy without a connector or name then fails at
        // construction, not at its first remote call.
        if (connector == null)
        {
            throw new IllegalArgumentException("The connector cannot be null");
        }
        if (objectName == null)
        {
            throw new IllegalArgumentException("The object name cannot be null");
        }
        m_connector = connector;
        m_objectName = objectName;
    }

    /**
     * @return the name of the remote MBean this proxy calls
     */
    public ObjectName getObjectName()
    {
        return m_objectName;
    }

    public String toString()
    {
        // The text is the proxy's class name followed by the MBean name in brackets, so it
        // identifies the proxy type and the target.
        return getClass().getName() + '[' + m_objectName + ']';
    }
}
