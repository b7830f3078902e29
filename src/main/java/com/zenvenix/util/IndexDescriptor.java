package com.zenvenix.util;

import java.io.Serializable;

/**
 * Describes an index of a collection: the class of its elements, the path of the indexed member
 * (such as "address.city"), whether it is ordered and whether it allows duplicate keys.
 */
public class IndexDescriptor implements Serializable {

    /**
     * Changing this value stops earlier serialized descriptors from being read.
     */
    static final long serialVersionUID = 1L;

    private final Class elementClass;
    private final String pathString;
    private final boolean ordered;
    private final boolean duplicates;

    public IndexDescriptor(Class elementClass, String pathString, boolean ordered, boolean duplicates) {
        this.elementClass = elementClass;
        this.pathString = pathString;
        this.ordered = ordered;
        this.duplicates = duplicates;
    }

    public IndexDescriptor(Path path, boolean ordered, boolean duplicates) {
        this(path.getElementType(), path.getPathString(), ordered, duplicates);
    }

    public Class elementClass() {
        return elementClass;
    }

    public String pathString() {
        return pathString;
    }

    public boolean ordered() {
        return ordered;
    }

    public boolean duplicates() {
        return duplicates;
    }

    /**
     * An index serves every use this descriptor serves when it is on the same path, for the same
     * element class or a superclass of it, and ordered whenever the other one is.
     */
    public boolean isSupersetOf(IndexDescriptor other) {
        // The duplicates flag is not compared. For example, an ordered index of Object on "name"
        // serves an unordered request for String on "name".
        return pathString.equals(other.pathString)
                && elementClass.isAssignableFrom(other.elementClass)
                && (ordered || !other.ordered);
    }

    public boolean equals(Object o) {
        if (!(o instanceof IndexDescriptor)) {
            return false;
        }
        IndexDescriptor d = (IndexDescriptor) o;
        // Element classes are compared by identity, so they must be the same Class object.
        return elementClass == d.elementClass && pathString.equals(d.pathString)
                && ordered == d.ordered && duplicates == d.duplicates;
    }

    public int hashCode() {
        // The flags are left out of the hash. This still agrees with equals, because equal
        // descriptors have the same class and path.
        return elementClass.hashCode() ^ pathString.hashCode();
    }

    public String toString() {
        return "IndexDescriptor(" + elementClass.getName() + ", " + pathString
                + (ordered ? ", ordered" : "") + (duplicates ? ", duplicates" : "") + ")";
    }
}
