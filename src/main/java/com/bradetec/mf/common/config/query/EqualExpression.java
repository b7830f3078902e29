package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.Reference;

/**
 * The attribute equals a value. A reference attribute is compared by the name it refers to.
 */
public final class EqualExpression extends BooleanExpression
{
    private static final long serialVersionUID = 0L;

    private final Object m_value;

    public EqualExpression(AttributeName attributeName, Object value)
    {
        super(attributeName);
        m_value = value;
    }

    public Object getValue()
    {
        return m_value;
    }

    public boolean evaluate(Object attributeValue)
    {
        // Null matches only null: a missing attribute equals a null value and nothing else.
        if (attributeValue == null || m_value == null)
            return attributeValue == m_value;
        if (attributeValue instanceof Reference && m_value instanceof String)
            return ((Reference) attributeValue).getElementName().equals(m_value);
        // Otherwise class matters as it does in equals, e.g. Integer 5 does not equal Long 5.
        return attributeValue.equals(m_value);
    }
}
