package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.runtime.ICollectiveOpStatus;

/**
 * Implementation of {@link ICollectiveOpStatus}; a result with a throwable is a failure.
 */
public class CollectiveOpStatus implements ICollectiveOpStatus
{
    private static final long serialVersionUID = 7162309442950838815L;

    private String[] m_componentNames;
    private Object[] m_returnValues;
    private Throwable[] m_throwables;
    private int m_count;

    /**
     * The capacity fixes how many results can be added; it cannot grow.
     */
    public CollectiveOpStatus(int capacity)
    {
        m_componentNames = new String[capacity];
        m_returnValues = new Object[capacity];
        m_throwables = new Throwable[capacity];
    }

    public synchronized void addResult(String componentName, Object returnValue, Throwable throwable)
    {
        // Adding past the capacity throws rather than overwriting earlier results.
        if (m_count == m_componentNames.length)
        {
            throw new IllegalStateException("All " + m_count + " results are set");
        }
        m_componentNames[m_count] = componentName;
        m_returnValues[m_count] = returnValue;
        m_throwables[m_count] = throwable;
        m_count++;
    }

    public synchronized int getCount()
    {
        return m_count;
    }

    public synchronized String getComponentName(int index)
    {
        checkIndex(index);
        return m_componentNames[index];
    }

    /**
     * Success means no throwable was recorded; a null return value still counts as success.
     */
    public synchronized boolean operationIsSuccessful(int index)
    {
        checkIndex(index);
        return m_throwables[index] == null;
    }

    public synchronized Object getReturnValue(int index)
    {
        checkIndex(index);
        return m_returnValues[index];
    }

    public synchronized Throwable getThrowable(int index)
    {
        checkIndex(index);
        return m_throwables[index];
    }

    private void checkIndex(int index)
    {
        // Bounds are the results added so far, not the capacity, so unfilled slots are never read.
        if (index < 0 || index >= m_count)
        {
            throw new IndexOutOfBoundsException("No result " + index + " of " + m_count);
        }
    }
}
