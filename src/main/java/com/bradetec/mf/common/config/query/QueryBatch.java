package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.Serializable;

/**
 * One batch of query results. A batch handed back to the directory service is filled with the
 * next results.
 */
public final class QueryBatch implements Serializable
{
    private static final long serialVersionUID = 0L;

    private IDirElement[] m_elements;

    /**
     * @param previous the batch these results follow (may be null)
     */
    public QueryBatch(IDirElement[] elements, QueryBatch previous)
    {
        m_elements = elements;
    }

    public IDirElement[] getElements()
    {
        return m_elements;
    }

    /**
     * Takes the next results.
     */
    public void next(IDirElement[] elements)
    {
        // Replaces the batch's elements rather than adding to them; earlier results are no longer
        // reachable through this batch.
        m_elements = elements;
    }
}
