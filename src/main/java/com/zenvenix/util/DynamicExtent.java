package com.zenvenix.util;

import com.zenvenix.imp.Segment;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * The objects of one type in a segment, seen as a collection; it is read each time it is
 * iterated, so it always shows the segment's current contents.
 */
public class DynamicExtent extends AbstractCollection {
    private final Segment segment;
    private final Class elementType;

    public DynamicExtent(Segment segment, Class elementType) {
        this.segment = segment;
        this.elementType = elementType;
    }

    /**
     * Each call starts a new iterator from the segment.
     */
    public Iterator iterator() {
        return segment.getObjects(elementType);
    }

    /**
     * Walks the whole extent on every call. If the segment changes between calls, the result can
     * change too.
     */
    public int size() {
        int n = 0;
        for (Iterator i = iterator(); i.hasNext(); i.next()) {
            n++;
        }
        return n;
    }
}
