package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.view.ILink;
import com.bradetec.mf.common.view.IViewAttributes;
import com.bradetec.mf.common.view.ViewException;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A link of the view: an attribute set in its folder's set, naming the stored element (or, for a
 * complex link, an element in the storage directory) it stands for.
 */
final class Link implements ILink
{
    private final IAttributeSet m_set;
    private final IAttributeSetType m_linkType;
    private final String m_linkedObjectName;

    /**
     * @param create true to create the link's entry in parentSet, false for an existing one
     */
    Link(IAttributeSet parentSet, IAttributeSetType linkType, String name, String linkedObjectName, boolean create)
        throws ConfigException
    {
        m_linkType = linkType;
        // The linked name comes from the caller and is not read back from the stored entry.
        m_linkedObjectName = linkedObjectName;
        if (create)
        {
            // Unlike Folder.link, this makes no check for an existing entry of that name.
            IAttributeSet link = parentSet.createAttributeSet(name.toLowerCase());
            link.setIntegerAttribute(ViewConstants.TYPE_ATTR, ViewConstants.LINK_TYPE);
            link.setStringAttribute(ViewConstants.ORIGINAL_NAME, name);
            link.setStringAttribute(ViewConstants.ATTR_LINKOBJECT, linkedObjectName);
            m_set = link;
        }
        else
        {
            m_set = Folder.lookup(parentSet, name);
            if (m_set == null)
                throw new ViewException("Link " + name + " doesn't exist.");
        }
    }

    public String getName()
    {
        return (String) m_set.getAttribute(ViewConstants.ORIGINAL_NAME);
    }

    public String getLinkedObjectName()
    {
        return m_linkedObjectName;
    }

    public boolean isComplex()
    {
        // Only the exact string "true" counts. A missing attribute means the link is not complex.
        return "true".equals(m_set.getAttribute(ViewConstants.ATTR_COMPLEX));
    }

    public void setComplex() throws ConfigException
    {
        m_set.setStringAttribute(ViewConstants.ATTR_COMPLEX, "true");
    }

    public IViewAttributes getAttributes()
    {
        return new ViewElementAttributes(m_set, m_linkType);
    }

    /**
     * The attributes of a complex link, kept as name, value pairs.
     */
    public HashMap getComplexAttributes()
    {
        HashMap attributes = new HashMap();
        IAttributeList values = (IAttributeList) m_set.getAttribute(ViewConstants.ATTRS_VALUES);
        if (values == null)
            return attributes;
        // Items run name, value, name, value. An odd trailing item has no value and is skipped, so
        // 5 items give 2 entries.
        for (int i = 0; i + 1 < values.getCount(); i += 2)
            attributes.put(values.getItem(i), values.getItem(i + 1));
        return attributes;
    }

    /**
     * Replaces the attributes of a complex link; values must be strings.
     */
    public void setComplexAttributes(HashMap attributes) throws ConfigException
    {
        // The old list is deleted first, so the new pairs replace the old ones instead of adding
        // to them.
        if (m_set.getAttribute(ViewConstants.ATTRS_VALUES) != null)
            m_set.deleteAttribute(ViewConstants.ATTRS_VALUES);
        IAttributeList values = m_set.createAttributeList(ViewConstants.ATTRS_VALUES);
        Iterator entries = attributes.keySet().iterator();
        while (entries.hasNext())
        {
            // Keys must be strings, or the cast fails.
            String name = (String) entries.next();
            Object value = attributes.get(name);
            // On a non-string value the old values are already gone and earlier pairs already
            // written.
            if (!(value instanceof String))
                throw new ConfigException("Only string attributes are supported; " + name + " is not a string.");
            values.addStringItem(name);
            values.addStringItem((String) value);
        }
    }
}
