package com.bradetec.mf.common.config.query;

import java.io.Serializable;

/**
 * The SELECT clause: the attributes to keep in each selected element. No names keeps only the
 * elements' identities.
 */
public final class Select implements Serializable
{
    private static final long serialVersionUID = 0L;

    /**
     * Held, not copied; the name replacer passes this same Select object into its new query.
     */
    private final AttributeName[] m_attributes;

    public Select(AttributeName[] attributes)
    {
        m_attributes = attributes;
    }

    public AttributeName[] getAttributes()
    {
        return m_attributes;
    }
}
