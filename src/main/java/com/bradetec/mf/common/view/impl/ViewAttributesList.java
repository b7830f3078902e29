package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.ReadOnlyException;

import java.util.ArrayList;

/**
 * The meta attribute names defined for folders or for links, kept as a string list in the view's
 * top-level set. A Boolean at the end of the list marks it as set up; names added later go before
 * that marker.
 */
final class ViewAttributesList implements IAttributeSetType
{
    private final IAttributeSet m_topSet;
    private final String m_listName;

    ViewAttributesList(IAttributeSet topSet, String listName)
    {
        m_topSet = topSet;
        m_listName = listName;
        // The list is created at once so later reads find it. If creating fails, it is left out
        // here, and addAttributeName tries again.
        if (m_topSet.getAttribute(listName) == null)
        {
            try
            {
                m_topSet.createAttributeList(listName);
            }
            catch (Exception e)
            {
                // a read-only view without the list: it has no names
            }
        }
    }

    public String getName()
    {
        return m_listName;
    }

    public void addAttributeName(String attributeName) throws ReadOnlyException, ConfigException
    {
        IAttributeList list = (IAttributeList) m_topSet.getAttribute(m_listName);
        if (list == null)
            list = m_topSet.createAttributeList(m_listName);
        int count = list.getCount();
        // A name already in the list is not added a second time.
        for (int i = 0; i < count; i++)
        {
            if (attributeName.equals(list.getItem(i)))
                return;
        }
        // Keeps the Boolean marker last: [a, b, TRUE] plus c gives [a, b, c, TRUE].
        if (count > 0 && list.getItem(count - 1) instanceof Boolean)
            list.insertStringItem(count - 1, attributeName);
        else
            list.addStringItem(attributeName);
    }

    public String[] getAttributeNames()
    {
        IAttributeList list = (IAttributeList) m_topSet.getAttribute(m_listName);
        ArrayList names = new ArrayList();
        if (list != null)
        {
            for (int i = 0; i < list.getCount(); i++)
            {
                // Only strings count, so the marker is left out. These positions match the value
                // positions in ViewElementAttributes only while the marker stays last.
                if (list.getItem(i) instanceof String)
                    names.add(list.getItem(i));
            }
        }
        return (String[]) names.toArray(new String[names.size()]);
    }
}
