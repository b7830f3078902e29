package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigType;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

/**
 * The descriptions of the members of a map or list attribute, by member name. Stored in the
 * directory as one attribute set per member.
 */
public class AttributeDescriptionMapImpl implements Cloneable
{
    /**
     * A TreeMap keeps names sorted, so toAttributeSet, clone and toString all run in name order.
     */
    private TreeMap m_descriptions = new TreeMap();
    private ConfigServer m_configServer;

    protected AttributeDescriptionMapImpl(ConfigServer configServer)
    {
        m_configServer = configServer;
    }

    protected AttributeDescriptionMapImpl(IAttributeSet descriptions, ConfigServer configServer)
    {
        m_configServer = configServer;
        for (Iterator i = descriptions.getAttributes().keySet().iterator(); i.hasNext(); )
        {
            String name = (String) i.next();
            Object value = descriptions.getAttribute(name);
            // Only nested attribute sets become member descriptions; other attributes in the set
            // are skipped.
            if (value instanceof IAttributeSet)
                m_descriptions.put(name, new AttributeDescriptionImpl((IAttributeSet) value, configServer));
        }
    }

    public int size()
    {
        return m_descriptions.size();
    }

    public IAttributeDescription getAttributeDescription(String name)
    {
        return (IAttributeDescription) m_descriptions.get(name);
    }

    public void setAttributeDescription(String name, IAttributeDescription description) throws ConfigServiceException
    {
        // A null name or description is rejected here. The name, possibly null, is the message
        // argument.
        if (name == null || description == null)
            throw new ConfigServiceException("ad-map-set-null", new Object[] { name });
        m_descriptions.put(name, description);
    }

    public IAttributeDescription removeAttributeDescription(String name) throws ConfigServiceException
    {
        // An absent name returns null and does not throw, despite the declared exception.
        return (IAttributeDescription) m_descriptions.remove(name);
    }

    public Set getAttributeDescriptionNames()
    {
        // This is a read-only view: it shows later additions and removals, but callers cannot
        // change the map through it.
        return Collections.unmodifiableSet(m_descriptions.keySet());
    }

    /**
     * The description at a path of member names; inside lists and unenumerated maps a path
     * component is an index or key and leads to the single entry description.
     */
    public IAttributeDescription getAttributeDescription(IConfigPath path)
    {
        // A null or empty path gives null rather than an error.
        if (path == null || path.size() == 0)
            return null;
        IAttributeDescription desc = getAttributeDescription(path.getFirstComponent());
        // With exactly one entry, any unknown first component resolves to it. A path whose first
        // component is "3" therefore reaches the sole entry description. With two or more entries,
        // the same path gives null.
        if (desc == null && m_descriptions.size() == 1)
            desc = (IAttributeDescription) m_descriptions.values().iterator().next();
        // The walk stops at the first component with no description, so a gap anywhere yields
        // null.
        for (int i = 1; desc != null && i < path.size(); i++)
            desc = Util.memberDescription(path.getComponent(i), desc);
        return desc;
    }

    public void setAttributeDescription(IConfigPath path, IAttributeDescription description) throws ConfigServiceException
    {
        // A one-component path is set directly in this map.
        if (path.size() == 1)
        {
            setAttributeDescription(path.getFirstComponent(), description);
            return;
        }
        // The parent is found by the same walk, including the single-entry fallback. Only
        // AttributeDescriptionImpl can hold nested members, and a null parent fails the same test.
        IAttributeDescription parent = getAttributeDescription(path.subPath(0, path.size() - 1));
        if (!(parent instanceof AttributeDescriptionImpl))
            throw new ConfigServiceException("ad-map-path-not-found", new Object[] { path.toString() });
        ((AttributeDescriptionImpl) parent).setAttributeDescription(path.getLastComponent(), description);
    }

    public IAttributeDescription removeAttributeDescription(IConfigPath path) throws ConfigServiceException
    {
        if (path.size() == 1)
            return removeAttributeDescription(path.getFirstComponent());
        IAttributeDescription parent = getAttributeDescription(path.subPath(0, path.size() - 1));
        // Unlike set, a missing parent gives null here instead of an exception.
        if (!(parent instanceof AttributeDescriptionImpl))
            return null;
        return ((AttributeDescriptionImpl) parent).removeAttributeDescription(path.getLastComponent());
    }

    public void toAttributeSet(IAttributeSet attrSet)
    {
        try
        {
            for (Iterator i = m_descriptions.keySet().iterator(); i.hasNext(); )
            {
                String name = (String) i.next();
                ((AttributeDescriptionImpl) m_descriptions.get(name)).toAttributeSet(attrSet.createAttributeSet(name));
            }
        }
        catch (Exception e)
        {
            // toAttributeSet declares no checked exception, so every failure surfaces unchecked
            // with the cause attached.
            throw new ConfigServiceRuntimeException("ad-map-to-attr-set-failed", e);
        }
    }

    protected void setOwner(IConfigType configType) throws ConfigServiceException
    {
        // Descriptions of other classes are left without an owner.
        for (Iterator i = m_descriptions.values().iterator(); i.hasNext(); )
        {
            Object desc = i.next();
            if (desc instanceof AttributeDescriptionImpl)
                ((AttributeDescriptionImpl) desc).setOwner(configType);
        }
    }

    public Object clone()
    {
        try
        {
            // The shallow copy keeps sharing m_configServer. The TreeMap is replaced so the copies
            // share no entries.
            AttributeDescriptionMapImpl copy = (AttributeDescriptionMapImpl) super.clone();
            copy.m_descriptions = new TreeMap();
            for (Iterator i = m_descriptions.keySet().iterator(); i.hasNext(); )
            {
                String name = (String) i.next();
                // Each description is copied through its public clone, so nested members are
                // copied as well.
                copy.m_descriptions.put(name, ((IAttributeDescription) m_descriptions.get(name)).clone());
            }
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            // This class implements Cloneable, so Object.clone does not throw here. Wrapping keeps
            // clone() free of checked exceptions.
            throw new ConfigServiceRuntimeException("ad-map-clone-failed", e);
        }
    }

    public String toString(int indent)
    {
        StringBuffer buffer = new StringBuffer();
        for (Iterator i = m_descriptions.keySet().iterator(); i.hasNext(); )
        {
            String name = (String) i.next();
            // Each level adds four spaces; indent 2 puts eight spaces before the name.
            for (int j = 0; j < indent; j++)
                buffer.append("    ");
            buffer.append(name).append(" = ");
            Object desc = m_descriptions.get(name);
            // A nested description is rendered at the same indent and then trimmed, so its text
            // starts right after " = ".
            buffer.append(desc instanceof AttributeDescriptionImpl ? ((AttributeDescriptionImpl) desc).toString(indent).trim() : String.valueOf(desc));
            buffer.append("\n");
        }
        return buffer.toString();
    }
}
