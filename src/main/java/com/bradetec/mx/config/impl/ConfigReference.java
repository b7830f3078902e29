package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigElement;

/**
 * A reference from an attribute to another config element, by name. The element is loaded
 * through the config server when the attribute is read.
 */
public class ConfigReference
{
    private final String m_elementName;
    private final ConfigServer m_configServer;
    private IConfigElement m_owner;

    public ConfigReference(String elementName, ConfigServer configServer)
    {
        m_elementName = elementName;
        m_configServer = configServer;
    }

    public String getElementName()
    {
        return m_elementName;
    }

    /** The referenced element, loaded if needed (null when it does not exist). */
    public IConfigElement getConfigElement() throws ConfigServiceException
    {
        // Unlike getLocalConfigElement(), a missing server is an error here rather than a null
        // result.
        if (m_configServer == null)
            throw new ConfigServiceException("cr-no-config-server", new Object[] { m_elementName });
        return m_configServer.loadConfigElement(m_elementName);
    }

    /** The referenced element if this server already holds it, else null. */
    public IConfigElement getLocalConfigElement() throws ConfigServiceException
    {
        return (m_configServer == null) ? null : m_configServer.loadLocalConfigElement(m_elementName);
    }

    public void setOwner(IConfigElement owner)
    {
        m_owner = owner;
    }

    /**
     * Equality and hash use the element name alone; the server and owner are ignored, so
     * references to one name from different servers are equal.
     */
    public boolean equals(Object obj)
    {
        return obj instanceof ConfigReference && m_elementName.equals(((ConfigReference) obj).m_elementName);
    }

    public int hashCode()
    {
        return m_elementName.hashCode();
    }

    public String toString()
    {
        return m_elementName;
    }
}
