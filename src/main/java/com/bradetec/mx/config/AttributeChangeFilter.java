package com.bradetec.mx.config;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Lets through the updates of an element that touch one of the enabled attributes (an enabled
 * path, a path under it, or a map or list that holds it); every other kind of change passes.
 */
public class AttributeChangeFilter implements IConfigChangeFilter
{
    /**
     * Holds the paths as strings, so two paths are treated as equal when their dotted forms are
     * equal.
     */
    private final Set m_enabled = new HashSet();

    public void enableAttribute(IConfigPath attributeName)
    {
        m_enabled.add(attributeName.toString());
    }

    public boolean isConfigChangeEnabled(ConfigChange change)
    {
        // Adds, deletes, renames and updates whose changed attributes are unknown always pass.
        if (change.getChangeType() != ConfigChange.ELEMENT_UPDATED || change.getChangedAttributes() == null)
            return true;
        for (Iterator i = change.getChangedAttributes().iterator(); i.hasNext(); )
        {
            String changed = i.next().toString();
            for (Iterator e = m_enabled.iterator(); e.hasNext(); )
            {
                String enabled = (String) e.next();
                // Tried both ways: a changed path under an enabled one matches, and so does a
                // changed map or list that holds an enabled path.
                if (covers(enabled, changed) || covers(changed, enabled))
                    return true;
            }
        }
        // Also reached when no attribute is enabled or the update changed none.
        return false;
    }

    private static boolean covers(String parent, String child)
    {
        // The empty path covers everything. "A.B" covers "A.B" and "A.B.C" but not "A.BC".
        return parent.length() == 0 || child.equals(parent) || child.startsWith(parent + ".");
    }

    /**
     * Two filters are equal when they enable the same paths.
     */
    public boolean equals(Object obj)
    {
        return obj instanceof AttributeChangeFilter && m_enabled.equals(((AttributeChangeFilter) obj).m_enabled);
    }

    public int hashCode()
    {
        return m_enabled.hashCode();
    }
}
