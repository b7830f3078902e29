package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;

import java.util.ArrayList;

/**
 * A list of elements that keeps the estimated size of its content, so that a reply can be cut
 * before it grows too large to send.
 */
public class SizedArrayList extends ArrayList
{
    private int m_estimatedContentSize;

    public boolean add(Object o)
    {
        m_estimatedContentSize += estimateSize(o);
        return super.add(o);
    }

    public Object set(int index, Object o)
    {
        Object old = super.set(index, o);
        // Takes off the replaced element's estimate so the total follows the content: replacing
        // "abc" (6) with "abcde" (10) adds 4.
        m_estimatedContentSize += estimateSize(o) - estimateSize(old);
        return old;
    }

    public int getEstimatedContentSize()
    {
        return m_estimatedContentSize;
    }

    private static int estimateSize(Object o)
    {
        if (o instanceof Element)
            return ((Element)o).estimateSize();
        if (o instanceof DeltaElement)
            return ((DeltaElement)o).estimateSize();
        // Strings count two bytes per char; null counts 0 and any other object a flat 64.
        if (o instanceof String)
            return 2 * ((String)o).length();
        return o == null ? 0 : 64;
    }
}
