package com.zenvenix;

import java.util.Enumeration;

/**
 * Provides an interface to obtain a sequence of
 * <code>Segment</code>s from an opened database.
 */
public abstract class DatabaseSegmentEnumeration implements Enumeration {

    /**
     * This constructor should never be called by applications.
     */
    protected DatabaseSegmentEnumeration() {
    }

    /**
     * Specified by java.util.Enumeration
     * @return <code>true</code> if there are more segments to
     * return.
     */
    public abstract boolean hasMoreElements();

    /**
     * Retrieves the next segment for inclusion in an
     * enumeration.
     * <p>
     * Specified by java.util.Enumeration
     * @return the next
     * <code>Segment</code> in this enumeration.
     */
    public abstract Object nextElement();

    /**
     * Retrieves the next segment for inclusion in an
     * enumeration.
     * @return the next
     * <code>Segment</code> in this enumeration.
     */
    public abstract Segment nextSegment();
}
