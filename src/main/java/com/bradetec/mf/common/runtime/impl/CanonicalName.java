package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.runtime.ICanonicalName;

/**
 * Implementation of {@link ICanonicalName}. The canonical name is "<domain>.<container>:ID=<component>";
 * the domain name ends at the first '.'.
 */
public class CanonicalName implements ICanonicalName
{
    private static final long serialVersionUID = -8446323372870318529L;

    /**
     * Appended even when the component name is empty, so a parsed namespace "d.c" prints as
     * "d.c:ID=".
     */
    private static final String ID_DELIMITER = ":ID=";

    private String m_domainName;
    private String m_containerName;
    private String m_componentName;

    public CanonicalName(String domainName, String containerName, String componentName)
    {
        if (domainName == null || containerName == null || componentName == null)
        {
            throw new IllegalArgumentException("Domain, container and component names cannot be null");
        }
        m_domainName = domainName;
        m_containerName = containerName;
        m_componentName = componentName;
    }

    /**
     * @param canonicalName "<domain>.<container>:ID=<component>", or a container's namespace
     *        "<domain>.<container>" (the component name is then empty)
     */
    public CanonicalName(String canonicalName)
    {
        // Null input leaves idIndex and end at -1, so the check below throws
        // IllegalArgumentException.
        int idIndex = canonicalName == null ? -1 : canonicalName.indexOf(ID_DELIMITER);
        int end = idIndex < 0 && canonicalName != null ? canonicalName.length() : idIndex;
        // The first '.' ends the domain and later dots belong to the container name;
        // "dom.cont:ID=comp" gives dot 3 and end 8.
        int dotIndex = end < 0 ? -1 : canonicalName.indexOf('.');
        // Rejects a missing or leading '.', and a first '.' that occurs only in the component
        // part.
        if (dotIndex < 1 || dotIndex > end)
        {
            throw new IllegalArgumentException("Invalid canonical name: " + canonicalName);
        }
        m_domainName = canonicalName.substring(0, dotIndex);
        m_containerName = canonicalName.substring(dotIndex + 1, end);
        m_componentName = idIndex < 0 ? "" : canonicalName.substring(idIndex + ID_DELIMITER.length());
    }

    public String getDomainName()
    {
        return m_domainName;
    }

    public String getContainerName()
    {
        return m_containerName;
    }

    public String getComponentName()
    {
        return m_componentName;
    }

    public String getCanonicalName()
    {
        return m_domainName + '.' + m_containerName + ID_DELIMITER + m_componentName;
    }

    /**
     * Equal to any ICanonicalName with the same full text; hashCode uses that text too.
     */
    public boolean equals(Object obj)
    {
        return obj instanceof ICanonicalName && getCanonicalName().equals(((ICanonicalName) obj).getCanonicalName());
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
