package com.bradetec.mf.common.config.query;

/**
 * FROM the named elements.
 */
public final class FromElementList extends From
{
    private static final long serialVersionUID = 0L;

    private final String[] m_elementNames;

    public FromElementList(String[] elementNames)
    {
        // The array is held, not copied; the name replacer builds a new one.
        m_elementNames = elementNames;
    }

    public String[] getElementNames()
    {
        return m_elementNames;
    }
}
