package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.IReplaceRef;

/**
 * Replaces element names through the logical name space: logical to storage names, or storage to
 * logical names. A logical name without storage becomes "/NO_STORAGE:" + name; a storage name
 * without a logical name stays as it is.
 */
public final class NameReplacer implements IReplaceRef
{
    static final String NO_STORAGE_PREFIX = "/NO_STORAGE:";

    private final boolean m_fromLogical;
    private final LogicalNameSpace m_nameSpace;

    NameReplacer(boolean fromLogical, LogicalNameSpace nameSpace)
    {
        m_fromLogical = fromLogical;
        m_nameSpace = nameSpace;
    }

    /**
     * Only the element name carries over to the new Reference.
     */
    public Reference replace(Reference ref)
    {
        return new Reference(replace(ref.getElementName()));
    }

    public String replace(String name)
    {
        if (name == null)
            return null;
        String replaced = null;
        try
        {
            // Any failure of the lookup is treated like a missing mapping.
            replaced = m_fromLogical ? m_nameSpace.storageFromLogical(name) : m_nameSpace.logicalFromStorage(name);
        }
        catch (Exception e)
        {
            replaced = null;
        }
        if (replaced != null)
            return replaced;
        // For example, a logical "Q1" without storage becomes "/NO_STORAGE:Q1".
        return m_fromLogical ? NO_STORAGE_PREFIX + name : name;
    }
}
