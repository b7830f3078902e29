package com.bradetec.mf.common.config.query;

import java.io.Serializable;

/**
 * The WHERE clause: an element is selected when all its expressions hold.
 */
public final class Where implements Serializable
{
    private static final long serialVersionUID = 0L;

    /**
     * An empty array selects every element that is not deleted.
     */
    private final BooleanExpression[] m_expressions;

    public Where(BooleanExpression[] expressions)
    {
        m_expressions = expressions;
    }

    public BooleanExpression[] getExpressions()
    {
        return m_expressions;
    }
}
