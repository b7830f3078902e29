package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.runtime.ICanonicalName;

/**
 * The identity of a running component: its canonical name and the identity of the configuration
 * it was loaded from.
 */
public class ComponentIdentity implements ICanonicalName
{
    private static final long serialVersionUID = 5064386262931405544L;

    private ICanonicalName m_name;
    private IElementIdentity m_configIdentity;

    /**
     * The name getters delegate to name, so it must not be null.
     */
    public ComponentIdentity(ICanonicalName name, IElementIdentity configIdentity)
    {
        m_name = name;
        m_configIdentity = configIdentity;
    }

    public String getDomainName()
    {
        return m_name.getDomainName();
    }

    public String getContainerName()
    {
        return m_name.getContainerName();
    }

    public String getComponentName()
    {
        return m_name.getComponentName();
    }

    public String getCanonicalName()
    {
        return m_name.getCanonicalName();
    }

    public IElementIdentity getConfigIdentity()
    {
        return m_configIdentity;
    }

    /**
     * Same text as getCanonicalName, without the config identity.
     */
    public String toString()
    {
        return m_name.getCanonicalName();
    }
}
