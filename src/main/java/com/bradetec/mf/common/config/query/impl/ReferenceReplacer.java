package com.bradetec.mf.common.config.query.impl;

import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.IReplaceRef;
import com.bradetec.mf.common.config.query.BooleanExpression;
import com.bradetec.mf.common.config.query.EqualExpression;
import com.bradetec.mf.common.config.query.From;
import com.bradetec.mf.common.config.query.FromElementList;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.Where;

/**
 * Rewrites the element names of a query (FROM element names, and reference values
 * compared in WHERE) through a name replacer, e.g. from logical to storage names.
 */
public final class ReferenceReplacer
{
    private ReferenceReplacer()
    {
    }

    /**
     * A new query with the names replaced; the given query is left unchanged.
     */
    public static Query replaceReferences(Query query, IReplaceRef replacer)
    {
        // Select and OrderedBy are shared with the given query, not copied.
        Query result = new Query().setSelect(query.getSelect()).setOrderedBy(query.getOrderedBy());
        From from = query.getFrom();
        // Only element lists are rewritten; type and folder sources pass through unchanged.
        if (from instanceof FromElementList)
        {
            String[] names = ((FromElementList) from).getElementNames();
            String[] replaced = new String[names.length];
            // Replaced in order, so replaced[i] stands for names[i].
            for (int i = 0; i < names.length; i++)
                replaced[i] = replacer.replace(names[i]);
            from = new FromElementList(replaced);
        }
        // a FromDirectory names a storage directory (a type's storage hint) and is kept as it is
        result.setFrom(from);

        Where where = query.getWhere();
        // A query without WHERE keeps none.
        if (where != null)
        {
            BooleanExpression[] expressions = where.getExpressions();
            BooleanExpression[] replaced = new BooleanExpression[expressions.length];
            for (int i = 0; i < expressions.length; i++)
            {
                // Other expressions are shared as they are; only an equality against a Reference
                // gets a new expression.
                replaced[i] = expressions[i];
                if (expressions[i] instanceof EqualExpression
                    && ((EqualExpression) expressions[i]).getValue() instanceof Reference)
                {
                    Reference value = (Reference) ((EqualExpression) expressions[i]).getValue();
                    replaced[i] = new EqualExpression(expressions[i].getAttributeName(), replacer.replace(value));
                }
            }
            where = new Where(replaced);
        }
        return result.setWhere(where);
    }
}
