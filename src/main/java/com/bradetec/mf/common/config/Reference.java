package com.bradetec.mf.common.config;

import java.io.Serializable;

/**
 * Implements a reference to an XML element type, an analog of a XML IDREF type.
 */
public class Reference implements Serializable
{
    /**
     * Fixed version id; changing the fields breaks compatibility with data already serialized.
     */
    private static final long serialVersionUID = 0;

    /**
     * Constructs a Reference object with a specified referenced element name.
     *
     * @param elementName non-null element name
     */
    public Reference(String elementName)
    {
        m_elementName = elementName;
    }

    String m_elementName;

    /**
     * Gets referenced element name.
     *
     * @return non-null element name
     */
    public String getElementName() { return m_elementName; }

    @Override
    public String toString()
    {
        return m_elementName;
    }

    @Override
    public boolean equals(Object obj)
    {
        // The instanceof test already rejects null; equality uses the element name only.
        if (obj == null || !(obj instanceof Reference))
            return false;
        else
            return getElementName().equals(((Reference)obj).getElementName());
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals; assumes a non-null element name.
        return getElementName().hashCode();
    }
}
