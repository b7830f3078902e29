package com.bradetec.mf.common.config.query;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A compound attribute name: an optional element name and a path of components, each an
 * attribute name (String) or a list position (Integer). setNextComponent appends to this name
 * and returns it, so callers that keep the original clone it first.
 */
public final class AttributeName implements Serializable
{
    private static final long serialVersionUID = 0L;

    private String m_elementName;
    private ArrayList m_components = new ArrayList();

    /**
     * An empty name: the top-level attribute set.
     */
    public AttributeName()
    {
    }

    /**
     * A name with one attribute component.
     */
    public AttributeName(String component)
    {
        m_components.add(component);
    }

    /**
     * A name of an element (isElementName true) or with one attribute component (false).
     */
    public AttributeName(String name, boolean isElementName)
    {
        // Builds either an element-only name or a one-component name, never both.
        if (isElementName)
            m_elementName = name;
        else
            m_components.add(name);
    }

    public String getElementName()
    {
        return m_elementName;
    }

    public void setElementName(String elementName)
    {
        m_elementName = elementName;
    }

    public int getComponentCount()
    {
        return m_components.size();
    }

    /**
     * The component at index: a String, or an Integer for a list position.
     */
    public Object getComponent(int index)
    {
        return m_components.get(index);
    }

    public AttributeName setNextComponent(String component)
    {
        m_components.add(component);
        return this;
    }

    public AttributeName setNextComponent(int position)
    {
        // Stored as an Integer so that getComponent tells list positions from attribute names.
        m_components.add(new Integer(position));
        return this;
    }

    public AttributeName createClone()
    {
        AttributeName clone = new AttributeName();
        clone.m_elementName = m_elementName;
        // A new list, so appending to the clone leaves this name unchanged; the components
        // themselves are shared.
        clone.m_components.addAll(m_components);
        return clone;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AttributeName))
            return false;
        AttributeName other = (AttributeName) obj;
        // Components compare by class too: position 0 and the attribute name "0" differ.
        if (m_elementName == null ? other.m_elementName != null : !m_elementName.equals(other.m_elementName))
            return false;
        return m_components.equals(other.m_components);
    }

    @Override
    public int hashCode()
    {
        // Agrees with equals: the same element name and components give the same hash.
        return (m_elementName == null ? 0 : m_elementName.hashCode()) * 31 + m_components.hashCode();
    }

    /**
     * The element name followed by the components, each after a "|"; e.g. "/a/e|SET|0|ATT".
     */
    @Override
    public String toString()
    {
        // Not unique: a position and a String of the same digits print alike, and a missing
        // element name prints as nothing.
        StringBuffer buffer = new StringBuffer(m_elementName == null ? "" : m_elementName);
        for (int i = 0; i < m_components.size(); i++)
            buffer.append('|').append(m_components.get(i));
        return buffer.toString();
    }
}
