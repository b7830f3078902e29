package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.ReadOnlyException;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Type of typed attribute sets: a name and the ordered attribute names such a set may hold.
 */
final class AttributeSetType implements IAttributeSetType, Serializable
{
    private static final long serialVersionUID = 0L;

    private final String m_name;
    private final ArrayList m_attributeNames = new ArrayList();
    /**
     * Only addAttributeName checks this, and setReadOnly can set it either way.
     */
    private boolean m_readOnly;

    AttributeSetType(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Adds a name; adding a name already there does nothing.
     */
    public void addAttributeName(String attributeName) throws ReadOnlyException, ConfigException
    {
        if (m_readOnly)
            throw new ReadOnlyException();
        if (attributeName == null || attributeName.length() == 0)
            throw new ConfigException("Attribute name cannot be null or 0 length.");
        if (EntityName.containsAnyChar(attributeName, AttributeSet.RESERVED_CHARACTERS))
            throw new ConfigException("Invalid name '" + attributeName + "'. Attribute and type names cannot contain the characters: "
                                      + AttributeSet.RESERVED_CHARACTERS);
        // Duplicates are ignored, so a name keeps the position it was first added at.
        if (!m_attributeNames.contains(attributeName))
            m_attributeNames.add(attributeName);
    }

    public String[] getAttributeNames()
    {
        // A new array, so changing it leaves the type alone.
        return (String[]) m_attributeNames.toArray(new String[m_attributeNames.size()]);
    }

    boolean hasAttribute(String attributeName)
    {
        return m_attributeNames.contains(attributeName);
    }

    TypedAttSet createTypedSet()
    {
        return new TypedAttSet(this);
    }

    void setReadOnly(boolean readOnly)
    {
        m_readOnly = readOnly;
    }

    int estimateSize()
    {
        // A fixed 32 plus the estimates for the name and the name list.
        return 32 + Util.estimateSize(m_name) + Util.estimateArrayListSize(m_attributeNames);
    }

    /**
     * Same name and same attribute names in the same order.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AttributeSetType))
            return false;
        AttributeSetType other = (AttributeSetType) obj;
        return m_name.equals(other.m_name) && m_attributeNames.equals(other.m_attributeNames);
    }

    @Override
    public int hashCode()
    {
        // Hash by name only; this agrees with equals, since equal types share a name.
        return m_name.hashCode();
    }
}
