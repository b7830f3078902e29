package com.bradetec.mf.common.config.query.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.Select;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Applies a SELECT clause: removes from an element the attributes no selected name reaches. A
 * selected name keeps its whole value, and the sets on its path keep only what is selected
 * below them. The element's system attributes are always kept.
 */
public final class ElementSelection
{
    private static final String SYSTEM_ATTRIBUTES = "_MF_SYSTEM_ATTRIBUTES";

    /**
     * Tree of the selected names: component to subtree; an empty subtree marks a selected value.
     */
    private final HashMap m_selected = new HashMap();

    public ElementSelection(Select select)
    {
        AttributeName[] names = select.getAttributes();
        for (int i = 0; i < names.length; i++)
        {
            HashMap level = m_selected;
            for (int c = 0; c < names[i].getComponentCount(); c++)
            {
                Object component = names[i].getComponent(c);
                // A list position ends the path: the list above it is kept whole, because
                // positions are not tracked.
                if (!(component instanceof String))
                    break;
                HashMap next = (HashMap) level.get(component);
                if (next == null)
                {
                    next = new HashMap();
                    level.put(component, next);
                }
                else if (next.isEmpty())
                    break;   // a shorter name already keeps all of it
                // Clearing makes this name keep the whole value and drops any longer names already
                // recorded under it.
                if (c == names[i].getComponentCount() - 1)
                    next.clear();
                level = next;
            }
        }
    }

    /**
     * Prunes a writable element in place.
     */
    public void removeUnselectedAttributes(IElement element) throws ConfigException
    {
        prune(element.getAttributes(), m_selected, true);
    }

    private static void prune(IAttributeSet set, HashMap selected, boolean top) throws ConfigException
    {
        HashMap attributes = set.getAttributes();
        Iterator names = attributes.keySet().iterator();
        while (names.hasNext())
        {
            String name = (String) names.next();
            // Only at the top level; a nested set with this name is pruned like any other.
            if (top && name.equals(SYSTEM_ATTRIBUTES))
                continue;
            HashMap below = (HashMap) selected.get(name);
            if (below == null)
                set.deleteAttribute(name);
            else if (!below.isEmpty() && attributes.get(name) instanceof IAttributeSet)
                prune((IAttributeSet) attributes.get(name), below, false);
        }
    }
}
