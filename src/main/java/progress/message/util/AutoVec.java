package progress.message.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A vector indexed by small ints that grows as needed: setting an element past the end extends
 * it, and reading past the end gives null. Empty slots hold null.
 */
public class AutoVec implements Cloneable
{
    private Object[] m_data = new Object[8];
    private int m_size;

    /** The length: one more than the highest index ever set. */
    public synchronized int size()
    {
        return m_size;
    }

    public synchronized Object elementAt(int i)
    {
        // A negative index reads as null here, while setElementAt with one throws.
        return (i >= 0 && i < m_size) ? m_data[i] : null;
    }

    public synchronized void setElementAt(Object o, int i)
    {
        if (i >= m_data.length)
        {
            // The new length is at least i+1 and at least double, so a far index needs one copy
            // and sequential sets copy rarely.
            Object[] n = new Object[Math.max(i + 1, m_data.length * 2)];
            // Only the first m_size slots can hold elements, so only those are copied.
            System.arraycopy(m_data, 0, n, 0, m_size);
            m_data = n;
        }
        m_data[i] = o;
        // Setting null never shrinks the size, so size() can exceed numElements().
        if (i >= m_size)
            m_size = i + 1;
    }

    /** The lowest index holding null (possibly size()). */
    public synchronized int getFirstEmpty()
    {
        for (int i = 0; i < m_size; i++)
            if (m_data[i] == null)
                return i;
        return m_size;
    }

    /** How many slots hold an element. */
    public synchronized int numElements()
    {
        int n = 0;
        for (int i = 0; i < m_size; i++)
            if (m_data[i] != null)
                n++;
        return n;
    }

    /** The elements that are set, in index order (a snapshot). */
    public synchronized Enumeration elements()
    {
        // The snapshot is taken under the lock, so the enumeration does not see later changes.
        final Object[] snap = new Object[numElements()];
        int k = 0;
        for (int i = 0; i < m_size; i++)
            if (m_data[i] != null)
                snap[k++] = m_data[i];
        return new Enumeration()
        {
            int m_i = 0;
            public boolean hasMoreElements() { return m_i < snap.length; }
            public Object nextElement()
            {
                if (m_i >= snap.length)
                    throw new NoSuchElementException();
                return snap[m_i++];
            }
        };
    }

    /** A copy with the same elements (the elements are shared). */
    public synchronized Object clone()
    {
        AutoVec c = new AutoVec();
        // Copying the array keeps later sets on either vector from showing in the other.
        c.m_data = m_data.clone();
        c.m_size = m_size;
        return c;
    }
}
