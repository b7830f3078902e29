package com.bradetec.mf.common.config.query;

import java.io.Serializable;

/**
 * A condition of a WHERE clause on an attribute of the element.
 */
public abstract class BooleanExpression implements Serializable
{
    private static final long serialVersionUID = 0L;

    private final AttributeName m_attributeName;

    protected BooleanExpression(AttributeName attributeName)
    {
        m_attributeName = attributeName;
    }

    /**
     * Held as given, not cloned, so appending components to it later changes what this expression
     * reads.
     */
    public AttributeName getAttributeName()
    {
        return m_attributeName;
    }

    /**
     * True when the attribute's value (null when the element lacks it) meets the condition.
     */
    public abstract boolean evaluate(Object attributeValue);
}
