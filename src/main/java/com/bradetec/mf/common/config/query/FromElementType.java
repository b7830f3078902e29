package com.bradetec.mf.common.config.query;

/**
 * FROM all elements of one element type.
 */
public final class FromElementType extends From
{
    private static final long serialVersionUID = 0L;

    private final String m_type;

    public FromElementType(String type)
    {
        // Passed through as it is when a query's names are replaced.
        m_type = type;
    }

    public String getType()
    {
        return m_type;
    }
}
