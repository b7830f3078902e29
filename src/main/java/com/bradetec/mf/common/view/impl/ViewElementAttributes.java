package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.view.IViewAttributes;

import java.util.HashMap;

/**
 * Meta attributes of a folder or link entry: the values are kept in the entry's ATTRS_VALUES list
 * at the positions of their names in the defined names (type).
 */
final class ViewElementAttributes implements IViewAttributes
{
    private final IAttributeSet m_entry;
    private final IAttributeSetType m_type;

    ViewElementAttributes(IAttributeSet entry, IAttributeSetType type)
    {
        m_entry = entry;
        m_type = type;
    }

    public void setAttribute(String name, String value) throws ConfigException
    {
        String[] names = m_type.getAttributeNames();
        int position = -1;
        for (int i = 0; i < names.length; i++)
        {
            // The loop does not stop at a match, so if a name were listed twice, the last position
            // would win.
            if (names[i].equals(name))
                position = i;
        }
        if (position < 0)
            throw new ConfigException(name + " is not a defined meta attribute.");
        IAttributeList values = (IAttributeList) m_entry.getAttribute(ViewConstants.ATTRS_VALUES);
        if (values == null)
            values = m_entry.createAttributeList(ViewConstants.ATTRS_VALUES);
        // Pads with empty strings up to the position. With no list and position 2, the result is
        // ["", "", value].
        while (values.getCount() <= position)
            values.addStringItem("");
        // Null is stored as an empty string, which getAttributes treats as unset.
        values.setNewStringItem(position, value == null ? "" : value);
    }

    public HashMap getAttributes()
    {
        HashMap attributes = new HashMap();
        IAttributeList values = (IAttributeList) m_entry.getAttribute(ViewConstants.ATTRS_VALUES);
        if (values == null)
            return attributes;
        String[] names = m_type.getAttributeNames();
        // Stops at the shorter of names and values. Empty strings and non-string items are left
        // out.
        for (int i = 0; i < names.length && i < values.getCount(); i++)
        {
            Object value = values.getItem(i);
            if (value instanceof String && ((String) value).length() > 0)
                attributes.put(names[i], value);
        }
        return attributes;
    }
}
