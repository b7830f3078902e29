package com.bradetec.mf.common.config.query.impl;

import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.query.BooleanExpression;
import com.bradetec.mf.common.config.query.Where;

/**
 * Evaluates a WHERE clause on an element.
 */
public final class ElementEvaluation
{
    private ElementEvaluation()
    {
    }

    /**
     * True when every expression of where holds for the element; a deleted element never matches.
     */
    public static boolean evaluate(IElement element, Where where)
    {
        // Checked before any expression, so a deleted element fails even an empty WHERE.
        if (element.isDeleted())
            return false;
        BooleanExpression[] expressions = where.getExpressions();
        for (int i = 0; i < expressions.length; i++)
        {
            // A missing attribute is evaluated as null.
            Object value = element.getAttribute(expressions[i].getAttributeName());
            if (!expressions[i].evaluate(value))
                return false;
        }
        return true;
    }
}
