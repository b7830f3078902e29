package com.zenvenix;

import java.util.Enumeration;

/**
 * Provides an interface for obtaining a sequence of root objects
 * together with their names.
 */
public abstract class DatabaseRootEnumeration implements Enumeration {

    /**
     * This constructor should never be called by applications.
     */
    protected DatabaseRootEnumeration() {
    }

    /**
     * Retrieves the name of the next root.
     * @see DatabaseRootEnumeration#nextElement()
     * @return the name of the next root object in this enumeration.
     */
    public abstract String nextName();

    /**
     * Tests to see if there remain any objects in the enumeration.
     * <p>
     * Specified by java.util.Enumeration
     * @return true if there remain any objects in the enumeration.
     */
    public abstract boolean hasMoreElements();

    /**
     * Retrieves the next root object for inclusion in an enumeration.
     * <p>
     * Specified by java.util.Enumeration
     * @return the next root object in this enumeration.
     */
    public abstract Object nextElement();
}
