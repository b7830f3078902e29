package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.Serializable;

/**
 * The ORDERED BY clause of a query: the comparator that orders the results.
 */
public final class OrderedBy implements Serializable
{
    private static final long serialVersionUID = 0L;

    /**
     * This is Serializable through ElementComparator, so the clause can travel with the query.
     */
    private final ElementComparator<IDirElement> m_comparator;

    public OrderedBy(ElementComparator<IDirElement> comparator)
    {
        m_comparator = comparator;
    }

    public ElementComparator<IDirElement> getComparator()
    {
        return m_comparator;
    }
}
