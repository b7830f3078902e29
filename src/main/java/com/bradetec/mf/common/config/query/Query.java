package com.bradetec.mf.common.config.query;

import java.io.Serializable;

/**
 * A query of directory elements: FROM where, WHERE which hold, SELECT which attributes, ORDERED BY.
 * The setters return this query, so a query is built in one expression.
 */
public final class Query implements Serializable
{
    private static final long serialVersionUID = 0L;

    private From m_from;
    private Where m_where;
    private Select m_select;
    private OrderedBy m_orderedBy;

    public Query setFrom(From from)
    {
        m_from = from;
        return this;
    }

    public From getFrom()
    {
        return m_from;
    }

    public Query setWhere(Where where)
    {
        m_where = where;
        return this;
    }

    public Where getWhere()
    {
        return m_where;
    }

    public Query setSelect(Select select)
    {
        m_select = select;
        return this;
    }

    public Select getSelect()
    {
        return m_select;
    }

    public Query setOrderedBy(OrderedBy orderedBy)
    {
        m_orderedBy = orderedBy;
        return this;
    }

    public OrderedBy getOrderedBy()
    {
        return m_orderedBy;
    }
}
