package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.runtime.IContainerIdentity;

/**
 * The identity of a container, read from its configuration element (attributes DOMAIN_NAME and
 * CONTAINER_NAME).
 */
public class ContainerIdentity implements IContainerIdentity
{
    private static final long serialVersionUID = -4302213093613871066L;

    private String m_domainName;
    private String m_containerName;
    private IElementIdentity m_configIdentity;

    public ContainerIdentity(IElement containerConfig)
    {
        IAttributeSet attributes = containerConfig.getAttributes();
        // The casts expect both attributes to be strings when present.
        m_domainName = (String) attributes.getAttribute("DOMAIN_NAME");
        m_containerName = (String) attributes.getAttribute("CONTAINER_NAME");
        // Both names are required, since the canonical name, equality and hashCode are built from
        // them.
        if (m_domainName == null || m_containerName == null)
        {
            throw new IllegalArgumentException("The container configuration " + containerConfig.getIdentity().getName()
                + " must have a DOMAIN_NAME and a CONTAINER_NAME");
        }
        m_configIdentity = containerConfig.getIdentity();
    }

    public String getDomainName()
    {
        return m_domainName;
    }

    public String getContainerName()
    {
        return m_containerName;
    }

    public String getNodeName()
    {
        // The last '@' splits off the node: "web@node1" gives "node1", "a@b@c" gives "c", and no
        // '@' gives null.
        int at = m_containerName.lastIndexOf('@');
        return at < 0 ? null : m_containerName.substring(at + 1);
    }

    public String getCanonicalName()
    {
        // Keeps any "@<node>" suffix, so the same container on two nodes has two names.
        return m_domainName + '.' + m_containerName;
    }

    public IElementIdentity getConfigIdentity()
    {
        return m_configIdentity;
    }

    public boolean equals(Object obj)
    {
        return obj instanceof IContainerIdentity && getCanonicalName().equals(((IContainerIdentity) obj).getCanonicalName());
    }

    public int hashCode()
    {
        return getCanonicalName().hashCode();
    }

    public String toString()
    {
        return getCanonicalName();
    }
}
